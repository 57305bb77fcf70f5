/*
 * Connects the login screen's view fields to views in an inflated layout and clears them again.
 * bind first lets the superclass binder set its own fields, then, for each layout id, looks the
 * view up through the ButterKnife finder, casts it to the field's type and stores it on the
 * target. unbind calls the superclass and then sets the same fields back to null, so the fields
 * are usable only between a bind and the next unbind.
 */
package br.com.lanlelio.smartcanvas.fragments;

import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import br.com.lanlelio.smartcanvas.fragments.base.BaseFragment$$ViewBinder;
import br.com.lanlelio.smartcanvas.gcpnext.R;

import butterknife.ButterKnife;

public class LoginFragment$$ViewBinder<T extends LoginFragment> extends BaseFragment$$ViewBinder<T> {
  /**
   * findRequiredView throws when the id is absent from source, and castView throws when the view's
   * type does not match the field; the quoted field name labels that failure.
   */
  @Override public void bind(final ButterKnife.Finder finder, final T target, Object source) {
    // The superclass binds first, so fields declared on the base fragment are set before this
    // class's fields.
    super.bind(finder, target, source);

    View view;
    view = finder.findRequiredView(source, R.id.login_buttons_container, "field 'mLoginContainer'");
    target.mLoginContainer = finder.castView(view, R.id.login_buttons_container, "field 'mLoginContainer'");
    view = finder.findRequiredView(source, R.id.anonymous_login_container, "field 'mAnonymousLoginContainer'");
    target.mAnonymousLoginContainer = finder.castView(view, R.id.anonymous_login_container, "field 'mAnonymousLoginContainer'");
    view = finder.findRequiredView(source, R.id.google_login_container, "field 'mGoogleLoginContainer'");
    target.mGoogleLoginContainer = finder.castView(view, R.id.google_login_container, "field 'mGoogleLoginContainer'");
    view = finder.findRequiredView(source, R.id.button_anonymous_login, "field 'mAnonymousLoginButton'");
    target.mAnonymousLoginButton = finder.castView(view, R.id.button_anonymous_login, "field 'mAnonymousLoginButton'");
    view = finder.findRequiredView(source, R.id.button_sign_in_google, "field 'mGoogleLoginButton'");
    target.mGoogleLoginButton = finder.castView(view, R.id.button_sign_in_google, "field 'mGoogleLoginButton'");
    view = finder.findRequiredView(source, R.id.settings_loading_block, "field 'mWaitingLogin'");
    target.mWaitingLogin = finder.castView(view, R.id.settings_loading_block, "field 'mWaitingLogin'");
    view = finder.findRequiredView(source, R.id.anonymous_login_loading, "field 'mLoadingAnonymousLogin'");
    target.mLoadingAnonymousLogin = finder.castView(view, R.id.anonymous_login_loading, "field 'mLoadingAnonymousLogin'");
    view = finder.findRequiredView(source, R.id.sign_in_google_loading, "field 'mLoadingGoogleLogin'");
    target.mLoadingGoogleLogin = finder.castView(view, R.id.sign_in_google_loading, "field 'mLoadingGoogleLogin'");
    view = finder.findRequiredView(source, R.id.text_terms_of_use, "field 'mTextTermsOfUse'");
    target.mTextTermsOfUse = finder.castView(view, R.id.text_terms_of_use, "field 'mTextTermsOfUse'");
    // The logo image bound here is the view that LoginFragment makes clickable to open the
    // powered-by link.
    view = finder.findRequiredView(source, R.id.smartcanvas_logo, "field 'mPoweredBySmartCanvas'");
    target.mPoweredBySmartCanvas = finder.castView(view, R.id.smartcanvas_logo, "field 'mPoweredBySmartCanvas'");
    view = finder.findRequiredView(source, R.id.poweredby_container, "field 'mPoweredByContainer'");
    target.mPoweredByContainer = finder.castView(view, R.id.poweredby_container, "field 'mPoweredByContainer'");
  }

  /**
   * The superclass clears its own fields first, and then each field set in bind is nulled.
   * Fragment code that touches one of these views after unbind sees null.
   */
  @Override public void unbind(T target) {
    super.unbind(target);

    target.mLoginContainer = null;
    target.mAnonymousLoginContainer = null;
    target.mGoogleLoginContainer = null;
    target.mAnonymousLoginButton = null;
    target.mGoogleLoginButton = null;
    target.mWaitingLogin = null;
    target.mLoadingAnonymousLogin = null;
    target.mLoadingGoogleLogin = null;
    target.mTextTermsOfUse = null;
    target.mPoweredBySmartCanvas = null;
    target.mPoweredByContainer = null;
  }
}
