/*
 * Binds LoginActivity's settings progress bar after the base activity's binder has handled its own
 * views. bind looks up the required view by id and casts it into mSettingsLoading, and unbind
 * clears that field after the base unbind.
 */
package br.com.lanlelio.smartcanvas.activities;

import android.view.View;
import android.widget.ProgressBar;

import butterknife.ButterKnife;

/**
 * Generated class from Butter Knife. Do not modify!
 */
public class LoginActivity$$ViewBinder<T extends br.com.lanlelio.smartcanvas.activities.LoginActivity> extends br.com.lanlelio.smartcanvas.activities.base.BaseActivity$$ViewBinder<T> {
  @Override public void bind(final ButterKnife.Finder finder, final T target, Object source) {
    super.bind(finder, target, source);

    View view;
    view = finder.findRequiredView(source, br.com.lanlelio.smartcanvas.gcpnext.R.id.settings_loading, "field 'mSettingsLoading'");
    target.mSettingsLoading = finder.castView(view, br.com.lanlelio.smartcanvas.gcpnext.R.id.settings_loading, "field 'mSettingsLoading'");
  }

  @Override public void unbind(T target) {
    super.unbind(target);

    // Clearing the field drops the activity's reference to the progress bar.
    target.mSettingsLoading = null;
  }
}
