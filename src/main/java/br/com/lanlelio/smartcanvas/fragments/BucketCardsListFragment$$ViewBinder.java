/*
 * ButterKnife binder for BucketCardsListFragment. bind lets the BaseFragment binder attach its
 * views first, then finds the list container and stores it in mCardsRecyclerView as a
 * MovableRecyclerView; unbind clears the base bindings, then nulls that field.
 */
package br.com.lanlelio.smartcanvas.fragments;

import android.view.View;

import br.com.lanlelio.smartcanvas.fragments.base.BaseFragment$$ViewBinder;
import br.com.lanlelio.smartcanvas.gcpnext.R;
import br.com.lanlelio.smartcanvas.views.MovableRecyclerView;

import butterknife.ButterKnife;

public class BucketCardsListFragment$$ViewBinder<T extends BucketCardsListFragment> extends BaseFragment$$ViewBinder<T> {
  @Override public void bind(final ButterKnife.Finder finder, final T target, Object source) {
    super.bind(finder, target, source);

    View view;
    // findRequiredView fails when the layout lacks this id, and the description string names the
    // field in that error.
    view = finder.findRequiredView(source, R.id.bucket_cards_list_container, "field 'mCardsRecyclerView'");
    target.mCardsRecyclerView = (MovableRecyclerView) finder.castView(view, R.id.bucket_cards_list_container, "field 'mCardsRecyclerView'");
  }

  @Override public void unbind(T target) {
    super.unbind(target);

    target.mCardsRecyclerView = null;
  }
}
