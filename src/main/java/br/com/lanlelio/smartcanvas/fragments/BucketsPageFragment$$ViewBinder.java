/*
 * Binds the two views a BucketsPageFragment needs after the base binder has handled the inherited
 * ones. bind finds each id in the source, requires it to be present and casts it into the target's
 * field. unbind nulls the same fields so the fragment stops holding the views.
 */
package br.com.lanlelio.smartcanvas.fragments;

import android.support.v4.view.ViewPager;
import android.view.View;

import br.com.lanlelio.smartcanvas.fragments.base.BaseFragment$$ViewBinder;
import br.com.lanlelio.smartcanvas.gcpnext.R;
import br.com.lanlelio.smartcanvas.views.PullToRefreshLayout;

import butterknife.ButterKnife;

public class BucketsPageFragment$$ViewBinder<T extends BucketsPageFragment>
        extends BaseFragment$$ViewBinder<T> {

    @Override public void bind(ButterKnife.Finder finder, final T target, Object source) {
        // The superclass binds the inherited fields first, and unbind below keeps the same order.
        super.bind(finder, target, source);

        View view;
        view = finder.findRequiredView(source, R.id.bucket_cards_swipe_container, "field 'mSwipeLayout'");
        target.mSwipeLayout = finder.castView(view, R.id.bucket_cards_swipe_container, "field 'mSwipeLayout'");
        view = finder.findRequiredView(source, R.id.buckets_view_pager, "field 'mBucketsViewPager'");
        target.mBucketsViewPager = finder.castView(view, R.id.buckets_view_pager, "field 'mBucketsViewPager'");
    }

    @Override public void unbind(T target) {
        super.unbind(target);

        target.mSwipeLayout = null;
        target.mBucketsViewPager = null;
    }
}
