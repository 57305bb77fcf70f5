/*
 * Looks up the view with id smart_card_view in the holder's view and stores it in the card
 * holder's mCardView field.
 */
package br.com.lanlelio.smartcanvas.adapters.lists;

import android.view.View;

import br.com.lanlelio.smartcanvas.gcpnext.R;
import br.com.lanlelio.smartcanvas.views.CardView;

import butterknife.ButterKnife;

public class CardsListAdapter$CardViewHolder$$ViewBinder<T extends br.com.lanlelio.smartcanvas.adapters.lists.CardsListAdapter.CardViewHolder> implements ButterKnife.ViewBinder<T> {
  @Override
  public void bind(final ButterKnife.Finder finder, final T target, Object source) {
    View view;
    view = finder.findRequiredView(source, R.id.smart_card_view, "field 'mCardView'");
    // findRequiredView fails when the id is missing from the layout, so every card layout needs
    // this view.
    target.mCardView = finder.castView(view, R.id.smart_card_view, "field 'mCardView'");
  }

  @Override
  public void unbind(T target) {
    // Clears the reference so the holder stops pointing at the view.
    target.mCardView = null;
  }
}
