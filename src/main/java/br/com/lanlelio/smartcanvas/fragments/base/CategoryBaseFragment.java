/*
 * Base for category card screens: it reads the selected Category and SubCategory from the fragment
 * arguments in onCreate, then drives the toolbar title, loading state and app bar offset listener
 * from onStart and onStop. Subclasses decide whether the toolbar scrolls and supply configQuery,
 * which every category setter calls after storing the new values. The setters also write back into
 * the arguments, so a recreated fragment reads the latest selection. EventBus registration and the
 * AppBarLayout listener are added in onStart and removed in onStop, so they are only active while
 * the fragment is started.
 */
package br.com.lanlelio.smartcanvas.fragments.base;

import android.os.Bundle;
import android.support.design.widget.AppBarLayout;
import android.util.Log;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;

import br.com.lanlelio.smartcanvas.helpers.HttpHelper;
import br.com.lanlelio.smartcanvas.managers.CardsManager;
import br.com.lanlelio.smartcanvas.models.menus.Category;
import br.com.lanlelio.smartcanvas.views.ToolbarView;

import de.greenrobot.event.EventBus;

import java.io.Serializable;

/**
 * Base Class to extend Cards Screens
 */
public abstract class CategoryBaseFragment extends BaseFragment
        implements AppBarLayout.OnOffsetChangedListener {

    /**
     * Argument keys holding the Serializable category and subcategory; onCreate reads them and the
     * setters overwrite them.
     */
    public static final String EXTRA_CARDS_CATEGORY = "cards_category";
    public static final String EXTRA_CARDS_SUBCATEGORY = "cards_subcategory";

    /**
     * Last request started for this screen; onStart derives the loading indicator from whether it
     * is still pending.
     */
    protected HttpHelper.HttpCall mLastCall;
    /**
     * Only written here, through requestUpdateContents; it is replaced, not OR-ed, on each call.
     */
    protected boolean mNeedUpdateContents;

    protected Category mCategory;
    protected Category.SubCategory mSubCategory;

    public CategoryBaseFragment() {
        super();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Calls super directly because the overrides below ignore lock and unlock when the toolbar
        // is not scrollable, so a fixed toolbar would otherwise never get locked.
        if(isToolbarScrollable()) {
            super.unlockToolbar();
        } else {
            super.lockToolbar();
        }

        // getArguments() must be non-null here, so the fragment has to be created with an
        // arguments Bundle, even if both extras are absent.
        mCategory = (Category) getArguments().getSerializable(EXTRA_CARDS_CATEGORY);
        mSubCategory = (Category.SubCategory) getArguments().getSerializable(EXTRA_CARDS_SUBCATEGORY);
    }

    @Override
    public void onStart() {
        super.onStart();

        // Register to this fragment as an EventBus subscriber
        // to get broadcasted messages
        EventBus.getDefault().register(this);

        // Update the activity title
        final ToolbarView toolbar = mBaseActivity.getToolbarView();
        if (toolbar != null) {
            // With a category and a subcategory the title is set to null; with only a category it
            // uses the category's menu title; with no category the current title is kept.
            toolbar.setTitle(
                    mCategory != null ? (mSubCategory != null ? null : mCategory.getMenuTitle()) : toolbar.getTitle()
            );
        }

        final AppBarLayout appBarLayout = getAppBarLayout();
        if(appBarLayout != null) {
            appBarLayout.addOnOffsetChangedListener(this);
        }

        // Restores the loading indicator after a stop and restart, for example while a request
        // started earlier is still pending.
        setLoadingState(mLastCall != null && mLastCall.isPending());
    }

    @Override
    public void onStop() {
        super.onStop();

        // Unregister from fragment as an EventBus subscriber
        // to NOT get broadcasted messages
        EventBus.getDefault().unregister(this);

        // The result of setCancelCallback replaces mLastCall, so the next onStart checks that
        // value for a pending call.
        mLastCall = getCardsManager().setCancelCallback(mLastCall, null);

        final AppBarLayout appBarLayout = getAppBarLayout();
        if(appBarLayout != null) {
            appBarLayout.removeOnOffsetChangedListener(this);
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Returning false leaves every menu item unconsumed, so the activity or other fragments
        // can handle it.
        return false;
    }

    @Override
    public void onPrepareOptionsMenu(Menu menu) {
        // Skips the super call when the fragment is not attached to an activity.
        if(isAdded()) {
            super.onPrepareOptionsMenu(menu);
        }
    }

    @Override
    public void onFragmentShow() {
        Log.d(getClass().getSimpleName(), "onFragmentShow");
        if (isAdded()) {
            // The tab layout is cleared both on show and on hide, and only while the fragment is
            // attached.
            getBaseActivity().clearTabLayout();
        }
    }

    @Override
    public void onFragmentHide() {
        Log.d(getClass().getSimpleName(), "onFragmentHide");
        if (isAdded()) {
            getBaseActivity().clearTabLayout();
        }
    }

    /* ************************************************** */
    /* OVERRIDE METHODS
    /* ************************************************** */

    @Override
    public synchronized void lockToolbar() {
        // Lock and unlock do nothing for screens whose toolbar does not scroll.
        if(isToolbarScrollable()) {
            super.lockToolbar();
        }
    }

    @Override
    public synchronized void unlockToolbar() {
        if(isToolbarScrollable()) {
            super.unlockToolbar();
        }
    }

    /* ************************************************** */
    /* ABSTRACT METHODS
    /* ************************************************** */

    /**
     * Returns whether this fragment has a scrollable toolbar or not.
     */
    public abstract boolean isToolbarScrollable();

    /**
     * Configures the content to show.
     */
    public abstract void configQuery();

    /**
     * Scrolls this screen to top.
     */
    public abstract void scrollScreenToTop(boolean setExpanded);

    /* ************************************************** */
    /* EVENTS
    /* ************************************************** */

    public boolean onBackPressed() {
        // False means the back press is not handled here and the caller carries on with its
        // default handling.
        return false;
    }

    /**
     * EventBus calls this on the main thread for each DataUpdated post while registered between
     * onStart and onStop; it only logs the extra, the cached class name or NULL, and the managed
     * flag.
     */
    public void onEventMainThread(CardsManager.DataUpdated<Serializable> newData) {
        Log.i(getClass().getSimpleName(), "DATA_UPDATED: " + newData.getExtra() + " (" +
                (newData.hasCachedData() ? newData.getCachedClass().getSimpleName() : "NULL") + ") -> " + newData.isManaged());
    }

    /* ************************************************** */
    /* GETTER & SETTERS
    /* ************************************************** */

    public Category getCategory() {
        return mCategory;
    }

    public void setCategory(final Category category) {
        // Notifies the need to refresh the content
        getArguments().putSerializable(EXTRA_CARDS_CATEGORY, category);
        // Uses reference comparison, so a distinct but equal Category still requests an update;
        // setting the same instance again passes false and clears a pending request.
        requestUpdateContents(mCategory != category);
        mCategory = category;
        // Runs after the field is assigned so the subclass builds its query from the new category.
        configQuery();
    }

    public Category.SubCategory getSubCategory() {
        return mSubCategory;
    }

    public void setSubCategory(final Category.SubCategory subCategory) {
        // Notifies the need to refresh the content
        getArguments().putSerializable(EXTRA_CARDS_SUBCATEGORY, subCategory);
        requestUpdateContents(mSubCategory != subCategory);
        mSubCategory = subCategory;
        configQuery();
    }

    public void setCategoryAndSubcategory(final Category category, final Category.SubCategory subCategory) {
        getArguments().putSerializable(EXTRA_CARDS_SUBCATEGORY, subCategory);
        getArguments().putSerializable(EXTRA_CARDS_CATEGORY, category);
        // One flag covers both values: it is true if either reference changed, and false only when
        // both are the same instances as before.
        requestUpdateContents(mCategory != category || mSubCategory != subCategory);
        mSubCategory = subCategory;
        mCategory = category;
        configQuery();
    }

    /**
     * Notifies to the current fragment that the content need to be updated.
     */
    public void requestUpdateContents(boolean requestUpdate) {
        // Overwrites the flag; for example, setCategory(a) followed by setCategory(a) leaves it
        // false even though the first call set it true.
        mNeedUpdateContents = requestUpdate;
    }
}
