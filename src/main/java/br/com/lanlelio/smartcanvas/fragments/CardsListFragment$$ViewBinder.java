/*
 * Binds the swipe container and cards recycler view of a CardsListFragment after the base
 * fragment's bindings run, and nulls both fields on unbind.
 */
package br.com.lanlelio.smartcanvas.fragments;

import android.view.View;

import br.com.lanlelio.smartcanvas.fragments.base.BaseFragment$$ViewBinder;
import br.com.lanlelio.smartcanvas.gcpnext.R;

import butterknife.ButterKnife;

public class CardsListFragment$$ViewBinder<T extends br.com.lanlelio.smartcanvas.fragments.CardsListFragment> extends BaseFragment$$ViewBinder<T> {
  @Override public void bind(final ButterKnife.Finder finder, final T target, Object source) {
    // The base binder runs first, so the inherited bindings are in place before these two views
    // are looked up.
    super.bind(finder, target, source);

    View view;
    // findRequiredView fails, naming the quoted field, if the layout lacks this id.
    view = finder.findRequiredView(source, R.id.cards_swipe_container, "field 'mSwipeLayout'");
    target.mSwipeLayout = finder.castView(view, R.id.cards_swipe_container, "field 'mSwipeLayout'");
    view = finder.findRequiredView(source, R.id.cards_list_container, "field 'mCardsRecyclerView'");
    target.mCardsRecyclerView = finder.castView(view, R.id.cards_list_container, "field 'mCardsRecyclerView'");
  }

  @Override public void unbind(T target) {
    super.unbind(target);

    target.mSwipeLayout = null;
    target.mCardsRecyclerView = null;
  }
}
