/*
 * Fills and clears the five view fields that BaseActivity marks with @Bind. ButterKnife.bind,
 * called from BaseActivity.setContentView, runs bind on the inflated layout. unbind nulls the same
 * fields so the activity no longer holds those views.
 */
package br.com.lanlelio.smartcanvas.activities.base;

import android.view.View;

import br.com.lanlelio.smartcanvas.gcpnext.R;

import butterknife.ButterKnife;

public class BaseActivity$$ViewBinder<T extends br.com.lanlelio.smartcanvas.activities.base.BaseActivity> implements ButterKnife.ViewBinder<T> {
  @Override
  public void bind(final ButterKnife.Finder finder, final T target, Object source) {
    View view;
    // Each lookup is optional, so a layout without this id leaves the field null instead of
    // throwing. BaseActivity tests several of these fields for null before using them.
    view = finder.findOptionalView(source, R.id.app_bar_layout, null);
    target.mAppBar = finder.castView(view, R.id.app_bar_layout, "field 'mAppBar'");
    view = finder.findOptionalView(source, R.id.toolbar_container, null);
    target.mActionBar = finder.castView(view, R.id.toolbar_container, "field 'mActionBar'");
    view = finder.findOptionalView(source, R.id.tabs_layout, null);
    target.mTabsLayout = finder.castView(view, R.id.tabs_layout, "field 'mTabsLayout'");
    view = finder.findOptionalView(source, R.id.toolbar, null);
    target.mToolbarView = finder.castView(view, R.id.toolbar, "field 'mToolbarView'");
    view = finder.findOptionalView(source, R.id.main_loading, null);
    target.mMainLoading = finder.castView(view, R.id.main_loading, "field 'mMainLoading'");
  }

  @Override
  public void unbind(T target) {
    target.mAppBar = null;
    target.mActionBar = null;
    target.mTabsLayout = null;
    target.mToolbarView = null;
    target.mMainLoading = null;
  }
}
