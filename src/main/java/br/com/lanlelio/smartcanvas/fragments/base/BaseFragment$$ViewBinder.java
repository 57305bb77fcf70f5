/*
 * Binds and releases the main_loading view of a BaseFragment: bind looks the view up in the
 * inflated layout and casts it into mMainLoading, and unbind clears the field.
 */
package br.com.lanlelio.smartcanvas.fragments.base;

import android.view.View;

import br.com.lanlelio.smartcanvas.gcpnext.R;

import butterknife.ButterKnife;

/**
 * main_loading is optional: only some fragment layouts have their own loading view.
 */
public class BaseFragment$$ViewBinder<T extends br.com.lanlelio.smartcanvas.fragments.base.BaseFragment> implements ButterKnife.ViewBinder<T> {
  @Override
  public void bind(final ButterKnife.Finder finder, final T target, Object source) {
    View view;
    view = finder.findOptionalView(source, R.id.main_loading, null);
    target.mMainLoading = finder.castView(view, R.id.main_loading, "field 'mMainLoading'");
  }

  @Override
  public void unbind(T target) {
    // Once this runs, setLoadingState in the fragment falls back to the activity's loading state.
    target.mMainLoading = null;
  }
}
