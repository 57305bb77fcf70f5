/*
 * Shows a plain-text asset in a scrolling text view, with a toolbar title and up navigation.
 * onCreate decides once, from the intent, which asset to show and keeps it in mFile. onStart and
 * refresh both read that asset on the calling thread through ResourceUtils and put its contents in
 * the text view, so the text is read again each time the activity returns to the foreground. The
 * options menu appears only when the resolved file name is valid.
 */
package br.com.lanlelio.smartcanvas.activities;

import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.support.v4.widget.NestedScrollView;
import android.support.v7.app.ActionBar;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.TextView;

import br.com.lanlelio.smartcanvas.activities.base.BaseActivity;
import br.com.lanlelio.smartcanvas.fragments.base.BaseFragment;
import br.com.lanlelio.smartcanvas.gcpnext.R;
import br.com.lanlelio.smartcanvas.models.menus.Category;
import br.com.lanlelio.smartcanvas.utils.FileUtils;
import br.com.lanlelio.smartcanvas.utils.ResourceUtils;
import br.com.lanlelio.smartcanvas.views.ToolbarView;

import butterknife.Bind;

public class TextViewerActivity extends BaseActivity {

    public static final String EXTRA_CATEGORY = "category";
    public static final String EXTRA_FILE_NAME = "file_name";

    /**
     * The generated binder fills in these three views; mUrlLoading may be null because the layout
     * does not have to contain it.
     */
    @Bind(R.id.content_text_container)
    protected TextView mTextView;
    @Bind(R.id.browser_container)
    protected NestedScrollView mTextViewContainer;
    @Bind(R.id.url_loading)
    protected ProgressBar mUrlLoading;

    private Category mCategory;
    private FileUtils.FileName mFile;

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
        setContentView(R.layout.activity_text_viewer);

        this.mCategory = (Category) getIntent().getSerializableExtra(EXTRA_CATEGORY);
        // A category whose href type is LINK supplies its URL as the asset name. In every other
        // case, including a missing category, the name comes from the file_name extra, which may
        // itself be null.
        this.mFile = new FileUtils.FileName(this.mCategory != null && this.mCategory.getHrefType() == Category.HrefType.LINK ? this.mCategory.getUrl() : getFile(getIntent()));
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    @Override
    public void onStart() {
        super.onStart();

        // Only a category extra gives a title; without one the toolbar title is left unchanged.
        if(this.mCategory != null) {
            ToolbarView toolbarView = getToolbarView();
            if(toolbarView != null) {
                toolbarView.setTitle(this.mCategory.getMenuTitle());
            }
        }

        loadText(this.mFile);
    }

    @Override
    public void onStop() {
        super.onStop();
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
        // Expands the toolbar and reads the same asset again; the file chosen in onCreate does not
        // change.
        expandToolbar(true);
        loadText(this.mFile);
    }

    @Override
    public BaseFragment getCurrentFragment() {
        // Returns null because this activity hosts its content directly rather than in a fragment.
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

        // The viewer menu is inflated only for a valid file name; the base class menu is added
        // either way.
        if(this.mFile != null && this.mFile.isValid()) {
            getMenuInflater().inflate(R.menu.menu_text_viewer, menu);
        }

        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case android.R.id.home:
                // Up navigation leaves with the same fade transition as the back button.
                navigateUpToParent();
                overridePendingTransition(R.anim.fade_in, R.anim.fade_out);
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
        super.onBackPressed();
        overridePendingTransition(R.anim.fade_in, R.anim.fade_out);
    }

    /**
     * ******************************************************************************
     *
     * PRIVATE
     *
     * ******************************************************************************
     */

    protected String getFile(Intent intent) {
        // Returns null when the intent is null or carries no file_name extra.
        String file = null;

        if(intent != null) {
            file = intent.getStringExtra(EXTRA_FILE_NAME);
        }

        return file;
    }

    private void loadText(FileUtils.FileName file) {
        setLoadingVisibility(View.VISIBLE);

        // readAsset receives the FileName's path. A null result clears the text view rather than
        // keeping text from an earlier load.
        String fileText = ResourceUtils.getInstance().readAsset(file.getPath());
        if(fileText != null) {
            this.mTextView.setText(fileText);
        } else {
            this.mTextView.setText(null);
        }

        setLoadingVisibility(View.GONE);
    }

    private void setLoadingVisibility(int visibility) {
        // Guards against the optional indicator being absent from the layout.
        if (this.mUrlLoading != null) {
            this.mUrlLoading.setVisibility(visibility);
        }
    }
}
