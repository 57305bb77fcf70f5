/*
 * Finds the reload button in the footer holder's view, stores it in the holder's field, and sets
 * that field back to null on unbind.
 */
package br.com.lanlelio.smartcanvas.fragments;

import android.view.View;

import br.com.lanlelio.smartcanvas.gcpnext.R;

import butterknife.ButterKnife;

public class CardsListFragment$RefreshCardsViewHolder$$ViewBinder<T extends br.com.lanlelio.smartcanvas.fragments.CardsListFragment.RefreshCardsViewHolder> implements ButterKnife.ViewBinder<T> {
  @Override public void bind(final ButterKnife.Finder finder, final T target, Object source) {

    View view;
    // If reload_button is missing from the layout, this lookup fails and names the quoted field.
    view = finder.findRequiredView(source, R.id.reload_button, "field 'mRefreshContentButton'");
    target.mRefreshContentButton = finder.castView(view, R.id.reload_button, "field 'mRefreshContentButton'");
  }

  @Override public void unbind(T target) {

    target.mRefreshContentButton = null;
  }
}
