/*
 * Binds the header holder's CardContentsView field from the inflated card contents layout and
 * nulls it on unbind; unlike the fragment binder, it has no parent binder to call first.
 */
package br.com.lanlelio.smartcanvas.fragments;

import android.view.View;

import br.com.lanlelio.smartcanvas.gcpnext.R;
import br.com.lanlelio.smartcanvas.views.CardContentsView;

import butterknife.ButterKnife;

public class CardDetailsFragment$CardContentViewHolder$$ViewBinder<T extends CardDetailsFragment.CardContentViewHolder> implements ButterKnife.ViewBinder<T> {
  @Override public void bind(final ButterKnife.Finder finder, final T target, Object source) {
    View view;
    view = finder.findRequiredView(source, R.id.card_details_content_container, "field 'mContent'");
    target.mContent = (CardContentsView) finder.castView(view, R.id.card_details_content_container, "field 'mContent'");
  }

  @Override public void unbind(T target) {
    target.mContent = null;
  }
}
