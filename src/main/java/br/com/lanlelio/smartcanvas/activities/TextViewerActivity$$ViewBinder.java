/*
 * Binds the text viewer's views after the base activity binds its own. The scroll container and
 * text view are required, so binding throws if either id is missing from the layout. The loading
 * indicator is optional and is left null when its id is absent. unbind clears the same three
 * fields after the base unbind runs.
 */
package br.com.lanlelio.smartcanvas.activities;

import android.view.View;

import br.com.lanlelio.smartcanvas.activities.base.BaseActivity$$ViewBinder;
import br.com.lanlelio.smartcanvas.gcpnext.R;

import butterknife.ButterKnife;

public class TextViewerActivity$$ViewBinder<T extends br.com.lanlelio.smartcanvas.activities.TextViewerActivity> extends BaseActivity$$ViewBinder<T> {
    @Override public void bind(ButterKnife.Finder finder, final T target, Object source) {
        super.bind(finder, target, source);

        View view;
        view = finder.findRequiredView(source, R.id.browser_container, "field 'mTextViewContainer'");
        target.mTextViewContainer = finder.castView(view, R.id.browser_container, "field 'mTextViewContainer'");
        view = finder.findRequiredView(source, R.id.content_text_container, "field 'mTextView'");
        target.mTextView = finder.castView(view, R.id.content_text_container, "field 'mTextView'");
        view = finder.findOptionalView(source, R.id.url_loading, null);
        target.mUrlLoading = finder.castView(view, R.id.url_loading, "field 'mUrlLoading'");
    }

    @Override public void unbind(T target) {
        super.unbind(target);

        target.mTextViewContainer = null;
        target.mTextView = null;
        target.mUrlLoading = null;
    }
}
