/*
 * Generated ButterKnife binder: bind runs the base fragment binder, then finds the
 * comments_list_container view in the source, casts it and stores it in the fragment's recycler
 * view field. unbind undoes both steps in the same order.
 */
package br.com.lanlelio.smartcanvas.fragments;

import android.view.View;

import br.com.lanlelio.smartcanvas.fragments.base.BaseFragment$$ViewBinder;
import br.com.lanlelio.smartcanvas.gcpnext.R;
import br.com.lanlelio.smartcanvas.views.MovableRecyclerView;

import butterknife.ButterKnife;

public class CardCommentsFragment$$ViewBinder<T extends br.com.lanlelio.smartcanvas.fragments.CardCommentsFragment> extends BaseFragment$$ViewBinder<T> {
  @Override public void bind(final ButterKnife.Finder finder, final T target, Object source) {
    // The base binder runs first so that inherited view fields are bound as well.
    super.bind(finder, target, source);

    View view;
    view = finder.findRequiredView(source, R.id.comments_list_container, "field 'mCommentsRecyclerView'");
    target.mCommentsRecyclerView = (MovableRecyclerView) finder.castView(view, R.id.comments_list_container, "field 'mCommentsRecyclerView'");
  }

  @Override public void unbind(T target) {
    super.unbind(target);

    target.mCommentsRecyclerView = null;
  }
}
