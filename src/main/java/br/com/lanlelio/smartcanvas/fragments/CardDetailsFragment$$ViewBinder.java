/*
 * Attaches the card details fragment's scrolling container through ButterKnife, layered on the
 * base fragment binder so inherited fields are bound first and released first.
 */
package br.com.lanlelio.smartcanvas.fragments;

import android.view.View;

import br.com.lanlelio.smartcanvas.fragments.base.BaseFragment$$ViewBinder;
import br.com.lanlelio.smartcanvas.gcpnext.R;
import br.com.lanlelio.smartcanvas.views.MovableRecyclerView;

import butterknife.ButterKnife;

public class CardDetailsFragment$$ViewBinder<T extends CardDetailsFragment> extends BaseFragment$$ViewBinder<T> {
  @Override public void bind(final ButterKnife.Finder finder, final T target, Object source) {
    super.bind(finder, target, source);

    View view;
    // findRequiredView fails with the quoted field description if the layout has no view with this
    // id; castView then narrows it to MovableRecyclerView.
    view = finder.findRequiredView(source, R.id.card_details_main_container, "field 'mMainContainer'");
    target.mMainContainer = (MovableRecyclerView) finder.castView(view, R.id.card_details_main_container, "field 'mMainContainer'");
  }

  @Override public void unbind(T target) {
    super.unbind(target);

    target.mMainContainer = null;
  }
}
