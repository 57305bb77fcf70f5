/*
 * Generated ButterKnife binder for the comments footer holder. bind finds each of the three footer
 * views by id in the source view, casts it to its widget type and stores it in the holder. unbind
 * clears the same three fields. The class has no parent binder, so there is no super call.
 */
package br.com.lanlelio.smartcanvas.fragments;

import android.view.View;
import android.widget.ImageButton;
import android.widget.ProgressBar;
import android.widget.TextView;

import br.com.lanlelio.smartcanvas.gcpnext.R;

import butterknife.ButterKnife;

public class CardCommentsFragment$RefreshCommentsViewHolder$$ViewBinder<T extends br.com.lanlelio.smartcanvas.fragments.CardCommentsFragment.RefreshCommentsViewHolder> implements ButterKnife.ViewBinder<T> {
  @Override public void bind(final ButterKnife.Finder finder, final T target, Object source) {

    View view;
    // findRequiredView fails when an id is missing from the source view, so the footer layout
    // passed to ButterKnife.bind must contain all three ids.
    view = finder.findRequiredView(source, R.id.reload_button, "field 'mRefreshContentButton'");
    target.mRefreshContentButton = (ImageButton) finder.castView(view, R.id.reload_button, "field 'mRefreshContentButton'");
    view = finder.findRequiredView(source, R.id.reloading_progress_bar, "field 'mRefreshingContentLoading'");
    target.mRefreshingContentLoading = (ProgressBar) finder.castView(view, R.id.reloading_progress_bar, "field 'mRefreshingContentLoading'");
    view = finder.findRequiredView(source, R.id.reload_info_text, "field 'mRefreshTextInfo'");
    target.mRefreshTextInfo = (TextView) finder.castView(view, R.id.reload_info_text, "field 'mRefreshTextInfo'");
  }

  @Override public void unbind(T target) {
    target.mRefreshContentButton = null;
    target.mRefreshingContentLoading = null;
    target.mRefreshTextInfo = null;
  }
}
