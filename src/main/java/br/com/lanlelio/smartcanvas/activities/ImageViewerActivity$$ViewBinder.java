/*
 * Binds the viewer activity's views after the base binder has run. The photo view and the video
 * view are looked up as required views and the loading bar as an optional one, and each is cast
 * into the target's matching field. unbind clears those same fields after the base unbind.
 */
package br.com.lanlelio.smartcanvas.activities;

import android.view.View;
import android.widget.ProgressBar;
import android.widget.VideoView;

import br.com.lanlelio.smartcanvas.activities.base.BaseActivity$$ViewBinder;
import br.com.lanlelio.smartcanvas.gcpnext.R;

import butterknife.ButterKnife;

import uk.co.senab.photoview.PhotoView;

public class ImageViewerActivity$$ViewBinder<T extends ImageViewerActivity> extends BaseActivity$$ViewBinder<T> {
  @Override public void bind(final ButterKnife.Finder finder, final T target, Object source) {
    super.bind(finder, target, source);
    View view;
    view = finder.findRequiredView(source, R.id.content_photo, "field 'mPhotoView'");
    target.mPhotoView = finder.castView(view, R.id.content_photo, "field 'mPhotoView'");
    view = finder.findRequiredView(source, R.id.content_gif, "field 'mGifView'");
    target.mGifView = finder.castView(view, R.id.content_gif, "field 'mGifView'");
    // This lookup is optional and passes no description, so a layout without this id leaves
    // mMediaLoading null instead of failing. setLoadingVisibility checks for that null.
    view = finder.findOptionalView(source, R.id.media_loading, null);
    target.mMediaLoading = finder.castView(view, R.id.media_loading, "field 'mMediaLoading'");
  }

  @Override public void unbind(T target) {
    super.unbind(target);
    target.mPhotoView = null;
    target.mGifView = null;
    target.mMediaLoading = null;
  }
}
