/*
 * Binds and releases the activity's comment field for ButterKnife. After the base binder runs,
 * bind looks up the required comment_field_view in the source and casts it into mCommentFieldView.
 * Unbind then clears that reference.
 */
package br.com.lanlelio.smartcanvas.activities;

import android.view.View;

import br.com.lanlelio.smartcanvas.activities.base.BaseActivity$$ViewBinder;
import br.com.lanlelio.smartcanvas.gcpnext.R;
import br.com.lanlelio.smartcanvas.views.CommentFieldView;

import butterknife.ButterKnife;

public class CardCommentsActivity$$ViewBinder<T extends CardCommentsActivity> extends BaseActivity$$ViewBinder<T> {
  @Override public void bind(final ButterKnife.Finder finder, final T target, Object source) {
    super.bind(finder, target, source);

    View view;
    view = (View) finder.findRequiredView(source, R.id.comment_field_view, "field 'mCommentFieldView'");
    target.mCommentFieldView = (CommentFieldView) finder.castView(view, R.id.comment_field_view, "field 'mCommentFieldView'");
  }

  @Override public void unbind(T target) {
    super.unbind(target);

    // Cleared so the target keeps no reference to the view after unbinding.
    target.mCommentFieldView = null;
  }
}
