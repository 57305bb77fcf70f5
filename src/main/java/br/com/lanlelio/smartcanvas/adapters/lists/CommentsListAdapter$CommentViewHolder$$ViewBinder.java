/*
 * Looks up the view with id comment_view in the holder's view and stores it in the comment
 * holder's mCommentView field.
 */
package br.com.lanlelio.smartcanvas.adapters.lists;

import android.view.View;

import br.com.lanlelio.smartcanvas.gcpnext.R;
import br.com.lanlelio.smartcanvas.views.CommentView;

import butterknife.ButterKnife;

public class CommentsListAdapter$CommentViewHolder$$ViewBinder<T extends br.com.lanlelio.smartcanvas.adapters.lists.CommentsListAdapter.CommentViewHolder> implements ButterKnife.ViewBinder<T> {
  @Override
  public void bind(final ButterKnife.Finder finder, final T target, Object source) {
    View view;
    view = finder.findRequiredView(source, R.id.comment_view, "field 'mCommentView'");
    // findRequiredView fails when the id is missing, so the comment layout must contain this view.
    target.mCommentView = finder.castView(view, R.id.comment_view, "field 'mCommentView'");
  }

  @Override
  public void unbind(T target) {
    // Clears the reference so the holder stops pointing at the view.
    target.mCommentView = null;
  }
}
