/*
 * Binds the card creation screen's layout views to the matching fields of a CardCreateActivity,
 * and clears those fields again on unbind. In bind, the base binder runs first so the inherited
 * views are set before the screen's own. Each view is then looked up by resource id and cast to
 * its field type. In unbind, the base binder again runs first, and then each field assigned in
 * bind is set back to null.
 */
package br.com.lanlelio.smartcanvas.activities;

import android.view.View;

import br.com.lanlelio.smartcanvas.activities.base.BaseActivity$$ViewBinder;
import br.com.lanlelio.smartcanvas.gcpnext.R;

import butterknife.ButterKnife;

public class CardCreateActivity$$ViewBinder<T extends CardCreateActivity> extends BaseActivity$$ViewBinder<T> {
  /**
   * Uses findRequiredView, so a layout that lacks any of these ids fails the whole bind rather
   * than leaving that field null. The quoted text names the field for the resulting error message.
   */
  @Override public void bind(final ButterKnife.Finder finder, final T target, Object source) {
    super.bind(finder, target, source);

    View view;
    // The lookup and cast are separate steps: castView converts the found View to the field's
    // declared type. The same description is repeated so a type mismatch also reports which field
    // it was.
    view = finder.findRequiredView(source, R.id.layout_card_image, "field 'mCardImageContainer'");
    target.mCardImageContainer = finder.castView(view, R.id.layout_card_image, "field 'mCardImageContainer'");
    view = finder.findRequiredView(source, R.id.layout_card_content, "field 'mCardContentContainer'");
    target.mCardContentContainer = finder.castView(view, R.id.layout_card_content, "field 'mCardContentContainer'");
    view = finder.findRequiredView(source, R.id.buttons_container, "field 'mImageButtonsContainer'");
    target.mImageButtonsContainer = finder.castView(view, R.id.buttons_container, "field 'mImageButtonsContainer'");
    view = finder.findRequiredView(source, R.id.add_image, "field 'mInsertImage'");
    target.mInsertImage = finder.castView(view, R.id.add_image, "field 'mInsertImage'");
    view = finder.findRequiredView(source, R.id.retry_image, "field 'mRetryImage'");
    target.mRetryImage = finder.castView(view, R.id.retry_image, "field 'mRetryImage'");
    view = finder.findRequiredView(source, R.id.crop_image, "field 'mCropImage'");
    target.mCropImage = finder.castView(view, R.id.crop_image, "field 'mCropImage'");
    view = finder.findRequiredView(source, R.id.remove_image, "field 'mRemoveImage'");
    target.mRemoveImage = finder.castView(view, R.id.remove_image, "field 'mRemoveImage'");
    view = finder.findRequiredView(source, R.id.selected_image, "field 'mSelectedImageContainer'");
    target.mSelectedImageContainer = finder.castView(view, R.id.selected_image, "field 'mSelectedImageContainer'");
    view = finder.findRequiredView(source, R.id.media_uploading_progress, "field 'mUploadingProgress'");
    target.mUploadingProgress = finder.castView(view, R.id.media_uploading_progress, "field 'mUploadingProgress'");
    view = finder.findRequiredView(source, R.id.media_downloading_loading, "field 'mDownloadingLoading'");
    target.mDownloadingLoading = finder.castView(view, R.id.media_downloading_loading, "field 'mDownloadingLoading'");
    view = finder.findRequiredView(source, R.id.card_title_field, "field 'mCardTitleField'");
    target.mCardTitleField = finder.castView(view, R.id.card_title_field, "field 'mCardTitleField'");
    view = finder.findRequiredView(source, R.id.card_text_field, "field 'mCardTextField'");
    target.mCardTextField = finder.castView(view, R.id.card_text_field, "field 'mCardTextField'");
    view = finder.findRequiredView(source, R.id.post_card_loading_overlay, "field 'mPostingCardOverlay'");
    target.mPostingCardOverlay = finder.castView(view, R.id.post_card_loading_overlay, "field 'mPostingCardOverlay'");
    view = finder.findRequiredView(source, R.id.post_card_loading, "field 'mPostingCardLoading'");
    target.mPostingCardLoading = finder.castView(view, R.id.post_card_loading, "field 'mPostingCardLoading'");
    view = finder.findRequiredView(source, R.id.load_card_loading, "field 'mLoadingCardLoading'");
    target.mLoadingCardLoading = finder.castView(view, R.id.load_card_loading, "field 'mLoadingCardLoading'");
  }

  /**
   * Activity code that runs after this must not touch these views, because each one is now null.
   */
  @Override public void unbind(T target) {
    super.unbind(target);

    target.mCardImageContainer = null;
    target.mCardContentContainer = null;
    target.mImageButtonsContainer = null;
    target.mInsertImage = null;
    target.mRetryImage = null;
    target.mCropImage = null;
    target.mRemoveImage = null;
    target.mSelectedImageContainer = null;
    target.mUploadingProgress = null;
    target.mDownloadingLoading = null;
    target.mCardTitleField = null;
    target.mCardTextField = null;
    target.mPostingCardOverlay = null;
    target.mPostingCardLoading = null;
    target.mLoadingCardLoading = null;
  }
}
