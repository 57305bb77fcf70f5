/*
 * Connects CardsDetailsActivity's pager field to its layout: bind lets the base binder run first,
 * then looks up the required cards_details_view_pager view and casts it into mCardsViewPager,
 * while unbind clears that field after the base fields.
 */
package br.com.lanlelio.smartcanvas.activities;

import android.support.v4.view.ViewPager;
import android.view.View;

import br.com.lanlelio.smartcanvas.activities.base.BaseActivity$$ViewBinder;
import br.com.lanlelio.smartcanvas.gcpnext.R;

import butterknife.ButterKnife;

public class CardsDetailsActivity$$ViewBinder<T extends CardsDetailsActivity> extends BaseActivity$$ViewBinder<T> {
	@Override public void bind(final ButterKnife.Finder finder, final T target, Object source) {
		super.bind(finder, target, source);

		View view;
		view = finder.findRequiredView(source, R.id.cards_details_view_pager, "field 'mCardsViewPager'");
		target.mCardsViewPager = finder.<ViewPager>castView(view, R.id.cards_details_view_pager, "field 'mCardsViewPager'");
	}

	@Override public void unbind(T target) {
		super.unbind(target);

		target.mCardsViewPager = null;
	}
}
