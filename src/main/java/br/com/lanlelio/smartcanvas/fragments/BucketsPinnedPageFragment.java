/*
 * Shows the pinned (bookmarked) cards as tabbed buckets and reuses the loading, paging and
 * blank-state handling of BucketsPageFragment. loadCards either rebuilds the view from cached
 * buckets or clears the pager and asks CardsManager for a fresh load. refreshCards asks
 * CardsManager to update the current buckets while they stay on screen. Each request returns an
 * HttpCall that is stored in mLastCall, and the matching callback writes its result into mBuckets.
 * Cancel and error results then change the screen only if they belong to that latest call.
 */
package br.com.lanlelio.smartcanvas.fragments;

import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;

import br.com.lanlelio.smartcanvas.gcpnext.R;
import br.com.lanlelio.smartcanvas.helpers.DateHelper;
import br.com.lanlelio.smartcanvas.helpers.HttpHelper;
import br.com.lanlelio.smartcanvas.managers.CardsManager;
import br.com.lanlelio.smartcanvas.models.cards.base.BaseCardModel;
import br.com.lanlelio.smartcanvas.models.cards.collections.Buckets;
import br.com.lanlelio.smartcanvas.views.ToolbarView;

import java.util.TimeZone;

public class BucketsPinnedPageFragment extends BucketsPageFragment {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = super.onCreateView(inflater, container, savedInstanceState);
        return v;
    }


    @Override
    public void onStart() {
        super.onStart();
        ToolbarView toolbar = mBaseActivity.getToolbarView();
        if (toolbar != null) {
            // The toolbar may be absent, so the title is set only when the activity returns one.
            toolbar.setTitle(getString(R.string.menu_bookmarks));
        }
    }

    @Override
    public void onStop() {
        super.onStop();
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Returning false leaves every menu item unhandled here, so the activity or other
        // fragments can still act on it.
        return false;
    }

    @Override
    public void onPrepareOptionsMenu(Menu menu) {
        // Menu preparation can arrive while the fragment is detached, so the base preparation runs
        // only while it is attached.
        if (isAdded()) {
            super.onPrepareOptionsMenu(menu);
        }
    }

    public CardsManager.PinnedCardsBucketsListCallback getLoadPinnedCardsCallback(final boolean forceUpdate) {
        // Captured by the anonymous callback so onError can tell a forced reload from a normal one
        // when it picks the snackbar text.
        final boolean mustRefresh = forceUpdate;
        return new CardsManager.PinnedCardsBucketsListCallback() {
            @Override
            public void onBucketsRetrieved(final Buckets result) throws Exception {
                // No mLastCall check here, so any retrieved result replaces mBuckets, and the view
                // updates only while attached.
                mBuckets = result;
                if(isAdded()) {
                    setLoadingState(false);
                    configBucketsViewPagerAndTabs(mBuckets);
                    // null means the load failed, a void bucket set means nothing is pinned, and
                    // anything else hides the blank view.
                    if (mBuckets == null) {
                        showErrorState();
                    } else if (mBuckets.isVoid()) {
                        showEmptyState();
                    } else {
                        hideBlankState();
                    }
                    mSwipeLayout.setRefreshing(false);
                }

                // Logging sits in its own try so a null mBuckets or a date-format failure never
                // escapes the callback.
                try {
                    Log.d(getClass().getSimpleName()
                            , "Buckets Loaded! -> " + DateHelper.formatDate(mBuckets.getDate(), 1, TimeZone.getDefault()));
                } catch (Exception ee) {
                }
            }

            @Override
            public void onCancel(HttpHelper.HttpCall call) {
                // Only the latest request may touch the screen, so a cancelled call that a newer
                // one has replaced only logs.
                if (call == mLastCall) {
                    mBuckets = processResult(mBuckets);
                    if(isAdded()) {
                        setLoadingState(false);
                        configBucketsViewPagerAndTabs(mBuckets);
                        if (mBuckets == null) {
                            showErrorState();
                        } else if (mBuckets.isVoid()) {
                            showEmptyState();
                        } else {
                            hideBlankState();
                        }
                        mSwipeLayout.setRefreshing(false);
                    }
                }

                try {
                    Log.w(getClass().getSimpleName()
                            , "Loading Buckets Canceled...");
                } catch (Exception ee) {
                }
            }

            @Override
            public void onError(HttpHelper.HttpCall call, Exception e) {
                if (call == mLastCall) {
                    mBuckets = processResult(mBuckets);
                    if(isAdded()) {
                        setLoadingState(false);
                        configBucketsViewPagerAndTabs(mBuckets);
                        showErrorState();
                        mSwipeLayout.setRefreshing(false);
                        // A forced reload with no blank state showing gets the search-unavailable
                        // message, and every other case gets the generic load error.
                        showSnackbar((mustRefresh && !hasBlankState()) ? getString(R.string.cards_search_unavailable) : getString(R.string.snackbar_load_error));
                    }
                }

                try {
                    Log.e(getClass().getSimpleName()
                            , "Loading Buckets Failed...", e);
                } catch (Exception ee) {
                }
            }
        };
    }

    public CardsManager.PinnedCardsBucketsListCallback getRefreshPinnedCardsCallback() {
        return new CardsManager.PinnedCardsBucketsListCallback() {
            @Override
            public void onBucketsRetrieved(final Buckets result) throws Exception {
                mBuckets = result;
                if(isAdded()) {
                    setLoadingState(false);
                    mSwipeLayout.setRefreshing(false);
                    // A refresh keeps the existing pager and updates its tabs in place instead of
                    // rebuilding them as the load callbacks do.
                    updateBucketsViewPagerAndTabs();
                    if (mBuckets == null) {
                        showErrorState();
                    } else if (mBuckets.isVoid()) {
                        showEmptyState();
                    } else {
                        hideBlankState();
                    }
                }
                try {
                    Log.d(getClass().getSimpleName()
                            , "Buckets Refreshed! -> " + DateHelper.formatDate(mBuckets.getDate(), 1, TimeZone.getDefault()));
                } catch (Exception ee) {
                }
            }

            @Override
            public void onCancel(HttpHelper.HttpCall call) {
                if (call == mLastCall) {
                    mBuckets = processResult(mBuckets);
                    if(isAdded()) {
                        setLoadingState(false);
                        mSwipeLayout.setRefreshing(false);
                        updateBucketsViewPagerAndTabs();
                        // Unlike a cancelled load, a cancelled refresh shows the error view for
                        // empty buckets as well as for null ones.
                        if (mBuckets == null || mBuckets.isVoid()) {
                            showErrorState();
                        } else {
                            hideBlankState();
                        }
                    }
                }

                try {
                    Log.w(getClass().getSimpleName()
                            , "Refreshing Buckets Canceled...");
                } catch (Exception ee) {
                }
            }

            @Override
            public void onError(HttpHelper.HttpCall call, Exception e) {
                if (call == mLastCall) {
                    mBuckets = processResult(mBuckets);
                    if(isAdded()) {
                        setLoadingState(false);
                        mSwipeLayout.setRefreshing(false);
                        updateBucketsViewPagerAndTabs();
                        // After a failed refresh, buckets that are present but hold no cards also
                        // count as an error, using getAllCardsCount(true).
                        if (mBuckets == null || mBuckets.isVoid() || mBuckets.getAllCardsCount(true) == 0) {
                            showErrorState();
                        } else {
                            hideBlankState();
                        }
                        // The text is empty when a blank state is showing, so only a failure over
                        // visible cards names the search as unavailable.
                        showSnackbar(!hasBlankState() ? getString(R.string.cards_search_unavailable) : "");
                    }
                }

                try {
                    Log.e(getClass().getSimpleName()
                            , "Refreshing Buckets Failed...", e);
                } catch (Exception ee) {
                }
            }
        };
    }

    @Override
    public void loadCards(String query, boolean forceReload) {
        if(isAdded()) {
            // Load pinned Cards
            CardsManager.PinnedCardsBucketsListCallback callback = getLoadPinnedCardsCallback(forceReload);
            // The cached path needs three things: the reload is not forced, no content update is
            // flagged and buckets already exist. Example: with forceReload=false,
            // mNeedUpdateContents=false and buckets loaded, no request is sent, and the spinner
            // shows only if the previous call is still pending.
            if (!forceReload && !mNeedUpdateContents && mBuckets != null) {
                setLoadingState(mLastCall != null && mLastCall.isPending());
                updateCardsLocally();
            } else {
                setLoadingState(true);
                hideBlankState();
                // Passing null clears the pager before the new load, and swiping is disabled until
                // the callback rebuilds the pager.
                configBucketsViewPagerAndTabs(null);
                mSwipeLayout.setEnabled(false);
                mNeedUpdateContents = false;

                // The previous call gets a null callback before the new request replaces it, so
                // its late result is not delivered to this fragment through the old callback.
                mLastCall = getCardsManager()
                        .setCancelCallback(mLastCall, null);
                mLastCall = getCardsManager()
                        .loadPinnedCardsBuckets(isLoading() ? callback : null, forceReload, this);
            }
            mSwipeLayout.setRefreshing(false);

        }
    }

    @Override
    public void refreshCards() {
        if(isAdded()) {
            CardsManager.PinnedCardsBucketsListCallback callback = getRefreshPinnedCardsCallback();
            // A refresh is skipped while a load is running, but the swipe indicator is still
            // switched on below.
            if(!isLoading()) {
                hideBlankState();
                mLastCall = getCardsManager()
                        .setCancelCallback(mLastCall, null);
                mLastCall = getCardsManager()
                        .updatePinnedCardsBuckets((mBuckets != null ? mBuckets : new Buckets()), callback, this);
            }
            mSwipeLayout.setRefreshing(true);
        }
    }

    @Override
    public void updateCardsLocally() {
        try {
            // Deleted models are filtered out first, and CardsManager then merges in the pinned
            // cards. The result becomes the new mBuckets.
            mBuckets = getCardsManager().addPinnedCards(BaseCardModel.filterDeletedModels(mBuckets));

            // The adapter exists only after the pager has been configured, so the refresh is
            // skipped before that.
            if (mViewPagerAdapter != null)
                mViewPagerAdapter.refreshBuckets(mBuckets);

            if (mBuckets == null)
                showErrorState();
            else if (mBuckets.isVoid())
                showEmptyState();
            else
                hideBlankState();

        } catch (Exception e) {
            // Any failure while merging or redrawing is printed and swallowed, so mBuckets and the
            // view may keep their earlier state.
            e.printStackTrace();
        }
    }
}
