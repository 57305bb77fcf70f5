/*
 * Shows a web page inside the app in a WebView, with a progress indicator, a toolbar title, back
 * navigation through page history and an option to open the page in an external browser. onCreate
 * resolves the starting address into mUrl. onStart configures the WebView, attaches the two client
 * classes and loads mUrl. The page client overwrites mUrl on every navigation, so refresh, the
 * open-in-browser action and a later onStart all act on the last page reached rather than the
 * first. A blank address ends the activity with an error message instead of loading anything.
 */
package br.com.lanlelio.smartcanvas.activities;

import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.widget.NestedScrollView;
import android.support.v7.app.ActionBar;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ProgressBar;

import br.com.lanlelio.smartcanvas.activities.base.BaseActivity;
import br.com.lanlelio.smartcanvas.fragments.base.BaseFragment;
import br.com.lanlelio.smartcanvas.gcpnext.R;
import br.com.lanlelio.smartcanvas.helpers.AppHelper;
import br.com.lanlelio.smartcanvas.models.cards.base.BlockContent;
import br.com.lanlelio.smartcanvas.models.cards.base.BlockContentAttachment;
import br.com.lanlelio.smartcanvas.models.menus.Category;
import br.com.lanlelio.smartcanvas.utils.SharedMemoryUtils;
import br.com.lanlelio.smartcanvas.views.ToolbarView;

import butterknife.Bind;

import org.apache.commons.lang3.StringUtils;

public class UrlViewerActivity extends BaseActivity {

    public static final String EXTRA_CATEGORY = "category";
    public static final String EXTRA_URL = "url";
    public static final String EXTRA_BLOCK_CACHED_KEY = "block_cached_key";

    /**
     * The generated binder fills in these views; mUrlLoading may be null when the layout lacks it.
     */
    @Bind(R.id.content_browser)
    protected WebView mWebView;
    @Bind(R.id.browser_container)
    protected NestedScrollView mWebViewContainer;
    @Bind(R.id.url_loading)
    protected ProgressBar mUrlLoading;

    private Category mCategory;
    private String mUrl;

    /**
     * ******************************************************************************
     *
     * LIFECYCLE
     *
     * ******************************************************************************
     */

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_url_viewer);

        this.mCategory = (Category) getIntent().getSerializableExtra(EXTRA_CATEGORY);
        // A LINK category's URL takes precedence. Otherwise the address comes from the intent
        // extras and may be null, which loadUrl later treats as invalid.
        this.mUrl = this.mCategory != null && this.mCategory.getHrefType() == Category.HrefType.LINK ? this.mCategory.getUrl() : getUrl(getIntent());
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    @Override
    public void onStart() {
        super.onStart();

        if(this.mCategory != null) {
            ToolbarView toolbarView = getToolbarView();
            if(toolbarView != null) {
                toolbarView.setTitle(this.mCategory.getMenuTitle());
            }
        }

        // Configurations
        this.mWebView.getSettings().setDisplayZoomControls(false);
        // Settings are applied on every start, before the clients are attached and the page is
        // loaded. The on-screen zoom buttons are hidden, while pinch zoom stays available through
        // the built-in controls.
        this.mWebView.getSettings().setBuiltInZoomControls(true);
        this.mWebView.getSettings().setJavaScriptEnabled(true);
        this.mWebView.getSettings().setDomStorageEnabled(true);
        this.mWebView.getSettings().setAppCacheEnabled(true);
        this.mWebView.getSettings().setSaveFormData(true);
        this.mWebView.getSettings().setSupportZoom(true);

        // Clients
        this.mWebView.setWebViewClient(new SmartWebViewClient());
        // New client instances on every start also reset SmartWebViewClient's redirect-tracking
        // flags.
        this.mWebView.setWebChromeClient(new SmartWebChromeClient());

        // Load
        loadUrl(this.mUrl);
    }

    @Override
    public void onStop() {
        super.onStop();
        // Stops any load in progress when the activity leaves the foreground; onStart loads mUrl
        // again on return.
        this.mWebView.stopLoading();
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);

        Log.i(getClass().getSimpleName(), "onConfigurationChanged: " + newConfig.orientation);
    }

    @Override
    protected void configToolbar(ActionBar actionBar, ToolbarView toolbarView) {
        toolbarView.setEnabled(true);
        actionBar.setDisplayShowTitleEnabled(false);
        actionBar.setDisplayShowHomeEnabled(true);
        actionBar.setDisplayHomeAsUpEnabled(true);
        actionBar.setHomeButtonEnabled(true);
    }

    /**
     * ******************************************************************************
     *
     * PUBLIC
     *
     * ******************************************************************************
     */

    @Override
    public void refresh() {
        expandToolbar(true);
        loadUrl(this.mUrl);
    }

    @Override
    public BaseFragment getCurrentFragment() {
        return null;
    }

    /**
     * ******************************************************************************
     *
     * MENU
     *
     * ******************************************************************************
     */

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {

        // The menu holding the open-in-browser action is inflated only when the address is not
        // blank.
        if(!StringUtils.isBlank(this.mUrl)) {
            getMenuInflater().inflate(R.menu.menu_url_viewer, menu);
        }

        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case android.R.id.home:
                navigateUpToParent();
                overridePendingTransition(R.anim.fade_in, R.anim.fade_out);
                break;

            case R.id.action_open_in_browser:
                // Opens the current page, which may differ from the first one. The activity stays
                // open because finishActivity is false.
                setLoadingVisibility(View.GONE);
                openInBrowser(this.mUrl, false);
                break;

            default:
                return super.onOptionsItemSelected(item);
        }

        return true;
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public void onBackPressed() {
        // Back first walks the WebView's history and leaves the activity only when there is no
        // earlier page.
        if (this.mWebView.canGoBack()) {
            this.mWebView.goBack();
        } else {
            super.onBackPressed();
            overridePendingTransition(R.anim.fade_in, R.anim.fade_out);
        }
    }

    /**
     * ******************************************************************************
     *
     * PRIVATE
     *
     * ******************************************************************************
     */

    protected String getUrl(Intent intent) {
        // Reads extras from the activity's own intent. When both the cached block key and the url
        // extra are present, the url extra wins because it is read last. Any exception along the
        // way, such as the cached value not being an attachment, yields null.
        String url = null;

        try {
            if (getIntent().hasExtra(EXTRA_BLOCK_CACHED_KEY)) {
                SharedMemoryUtils.SharedMemoryEntry<BlockContent> blockCachedKey = (SharedMemoryUtils.SharedMemoryEntry<BlockContent>) getIntent().getSerializableExtra(EXTRA_BLOCK_CACHED_KEY);
                BlockContent blockContent = blockCachedKey.getValue();
                url = ((BlockContentAttachment) blockContent).getUrlLink();
            }

            if (getIntent().hasExtra(EXTRA_URL)) {
                url = getIntent().getStringExtra(EXTRA_URL);
            }
        } catch (Exception e) {
            e.printStackTrace();
            url = null;
        }

        return url;
    }

    private void loadUrl(String url) {

        // A null, empty or whitespace-only address is rejected: the error is logged, a snackbar is
        // requested and the activity finishes with a fade.
        if (!StringUtils.isBlank(url)) {
            setLoadingVisibility(View.VISIBLE);
            this.mWebView.loadUrl(this.mUrl);
        } else {
            AppHelper.logMessage("UrlViewerActivity.loadUrl() received null or blank url");
            setLoadingVisibility(View.GONE);
            showSnackbar(getString(R.string.url_invalid_error));

            finish();
            overridePendingTransition(R.anim.fade_in, R.anim.fade_out);
        }
    }

    private void openInBrowser(String url, boolean finishActivity) {
        setLoadingVisibility(View.GONE);

        // A null address skips launching the ACTION_VIEW intent, but the finish step below still
        // runs when it is requested.
        if (url != null) {
            Intent i = new Intent(Intent.ACTION_VIEW);
            i.setData(Uri.parse(url));
            startActivity(i);
        }

        if (finishActivity) {
            finish();
            overridePendingTransition(R.anim.fade_in, R.anim.fade_out);
        }
    }

    private void setLoadingVisibility(int visibility) {
        if (this.mUrlLoading != null) {
            this.mUrlLoading.setVisibility(visibility);
        }
    }

    /**
     * ******************************************************************************
     *
     * INNER CLASSES
     *
     * ******************************************************************************
     */

    private class SmartWebViewClient extends WebViewClient {

        /**
         * mLoadingFinished and mRedirect together decide which onPageFinished call is the final
         * one for a navigation. mTimeLastPage and mTimeNow record System.nanoTime at page start
         * and at the final finish.
         */
        boolean mLoadingFinished = true;
        boolean mRedirect = false;
        long mTimeLastPage;
        long mTimeNow;

        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {

            // Each link followed in the page updates the activity's address and is loaded in this
            // same WebView. Returning true tells the WebView the load has already been handled.
            UrlViewerActivity.this.mUrl = url;

            // A new load requested while the previous one has not finished is marked as a
            // redirect.
            if (!this.mLoadingFinished) {
                this.mRedirect = true;
            }

            this.mLoadingFinished = false;
            view.loadUrl(url);

            return true;
        }

        @Override
        public void onPageStarted(WebView view, String url, Bitmap favicon) {

            UrlViewerActivity.this.mUrl = url;

            this.mLoadingFinished = false;
            this.mTimeLastPage = System.nanoTime();

            // Clean/display
            UrlViewerActivity.this.mUrlLoading.setVisibility(View.VISIBLE);
            // Each page start shows the indicator and scrolls the surrounding container back to
            // the top.
            UrlViewerActivity.this.mWebViewContainer.scrollTo(0, 0);
        }

        @Override
        public void onPageFinished(WebView view, String url) {

            UrlViewerActivity.this.mUrl = url;

            // Example: page A starts, then redirects to B before finishing, so mRedirect is true.
            // A's finish leaves mLoadingFinished false and clears mRedirect. B's finish then sets
            // mLoadingFinished and schedules the indicator to be hidden.
            if (!this.mRedirect) {
                this.mLoadingFinished = true;
            }

            if (this.mLoadingFinished && !this.mRedirect) {
                this.mTimeNow = System.nanoTime();

                // Hide the progress bar shortly after the final page has loaded
                Handler handler = new Handler();
                // The Handler binds to the looper of the thread running this callback. INVISIBLE
                // keeps the bar's layout space, unlike the GONE that setLoadingVisibility uses.
                handler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        UrlViewerActivity.this.mUrlLoading.setVisibility(View.INVISIBLE);
                    }
                }, 500);

            } else {
                this.mRedirect = false;
            }
        }
    }

    /**
     * Feeds the page's load progress straight into the indicator and logs each page title.
     */
    private class SmartWebChromeClient extends WebChromeClient {

        @Override
        public void onProgressChanged(WebView view, int progress) {
            // WebView reports progress as a value from 0 to 100.
            UrlViewerActivity.this.mUrlLoading.setProgress(progress);
        }

        @Override
        public void onReceivedTitle(WebView view, String title) {
            Log.i(UrlViewerActivity.class.getSimpleName(), "TITLE: " + title);
        }
    }
}
