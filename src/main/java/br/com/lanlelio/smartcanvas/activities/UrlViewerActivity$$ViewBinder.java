/*
 * Binds the URL viewer's views on top of the base activity's bindings. The scroll container and
 * web view must exist in the layout, or binding throws. The loading indicator is optional and
 * stays null if its id is absent. unbind nulls the three fields so the activity no longer holds
 * references to these views.
 */
package br.com.lanlelio.smartcanvas.activities;

import android.view.View;

import br.com.lanlelio.smartcanvas.activities.base.BaseActivity$$ViewBinder;
import br.com.lanlelio.smartcanvas.gcpnext.R;

import butterknife.ButterKnife;

public class UrlViewerActivity$$ViewBinder<T extends br.com.lanlelio.smartcanvas.activities.UrlViewerActivity> extends BaseActivity$$ViewBinder<T> {
    @Override public void bind(ButterKnife.Finder finder, final T target, Object source) {
        super.bind(finder, target, source);

        View view;
        view = finder.findRequiredView(source, R.id.browser_container, "field 'mWebViewContainer'");
        target.mWebViewContainer = finder.castView(view, R.id.browser_container, "field 'mWebViewContainer'");
        view = finder.findRequiredView(source, R.id.content_browser, "field 'mWebView'");
        target.mWebView = finder.castView(view, R.id.content_browser, "field 'mWebView'");
        view = finder.findOptionalView(source, R.id.url_loading, null);
        target.mUrlLoading = finder.castView(view, R.id.url_loading, "field 'mUrlLoading'");
    }

    @Override public void unbind(T target) {
        super.unbind(target);

        target.mWebViewContainer = null;
        target.mWebView = null;
        target.mUrlLoading = null;
    }
}
