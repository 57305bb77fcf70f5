/*
 * Binds the refresh footer holder's reload button field to the view with that id in the source,
 * and sets the field back to null on unbind.
 */
package br.com.lanlelio.smartcanvas.fragments;

import android.view.View;

import br.com.lanlelio.smartcanvas.gcpnext.R;

import butterknife.ButterKnife;

public class MatchesFragment$RefreshCardsViewHolder$$ViewBinder<T extends MatchesFragment.RefreshCardsViewHolder> implements ButterKnife.ViewBinder<T> {
  @Override public void bind(final ButterKnife.Finder finder, final T target, Object source) {

    View view;
    view = finder.findRequiredView(source, R.id.reload_button, "field 'mRefreshContentButton'");
    // castView hands back the found view typed as the field, which is an ImageButton here.
    target.mRefreshContentButton = finder.castView(view, R.id.reload_button, "field 'mRefreshContentButton'");
  }

  @Override public void unbind(T target) {

    target.mRefreshContentButton = null;
  }
}
