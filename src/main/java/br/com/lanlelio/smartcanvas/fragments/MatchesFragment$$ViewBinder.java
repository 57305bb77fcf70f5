/*
 * Fills a MatchesFragment's swipe-layout and card-list fields from views found by resource id in
 * the given source, and nulls them on unbind. The parent binder runs first in both passes, so
 * inherited fields are set and cleared as well.
 */
package br.com.lanlelio.smartcanvas.fragments;

import android.view.View;

import br.com.lanlelio.smartcanvas.fragments.base.BaseFragment$$ViewBinder;
import br.com.lanlelio.smartcanvas.gcpnext.R;

import butterknife.ButterKnife;

public class MatchesFragment$$ViewBinder<T extends MatchesFragment> extends BaseFragment$$ViewBinder<T> {
  @Override public void bind(final ButterKnife.Finder finder, final T target, Object source) {
    super.bind(finder, target, source);

    View view;
    // This is a required lookup, so a layout without this id makes the bind fail. The quoted text
    // names the field in that failure.
    view = finder.findRequiredView(source, R.id.cards_swipe_container, "field 'mSwipeLayout'");
    target.mSwipeLayout = finder.castView(view, R.id.cards_swipe_container, "field 'mSwipeLayout'");
    view = finder.findRequiredView(source, R.id.matches_container, "field 'mCardsRecyclerView'");
    target.mCardsRecyclerView = finder.castView(view, R.id.matches_container, "field 'mCardsRecyclerView'");
  }

  @Override public void unbind(T target) {
    super.unbind(target);

    target.mSwipeLayout = null;
    target.mCardsRecyclerView = null;
  }
}
