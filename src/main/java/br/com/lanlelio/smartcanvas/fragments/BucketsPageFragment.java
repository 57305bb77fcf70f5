/*
 * Shows the result of a card query as bucket pages in a ViewPager with tabs, inside a
 * pull-to-refresh layout. loadCards either redraws from the held mBuckets or fetches through
 * CardsManager.loadBuckets, and refreshCards updates the held data through updateBuckets, each
 * with its own callback. Callback answers apply only when the id matches mCardsQuery or the call
 * is still mLastCall. processResult turns null or empty data into ERROR_STATE or EMPTY_STATE
 * placeholder buckets, which drive the blank states. Full loads rebuild adapter and tabs,
 * refreshes reuse them, and mCurrentBucketIndex carries the selected page across both and across
 * saved state.
 */
package br.com.lanlelio.smartcanvas.fragments;

import android.os.Bundle;
import android.support.design.widget.AppBarLayout;
import android.support.design.widget.TabLayout;
import android.support.v4.view.ViewPager;
import android.support.v4.widget.SwipeRefreshLayout;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;

import br.com.lanlelio.smartcanvas.adapters.pagers.BucketsPagerAdapter;
import br.com.lanlelio.smartcanvas.fragments.base.CategoryBaseFragment;
import br.com.lanlelio.smartcanvas.gcpnext.R;
import br.com.lanlelio.smartcanvas.helpers.AppHelper;
import br.com.lanlelio.smartcanvas.helpers.DateHelper;
import br.com.lanlelio.smartcanvas.helpers.HttpHelper;
import br.com.lanlelio.smartcanvas.managers.CardsManager;
import br.com.lanlelio.smartcanvas.models.cards.Bucket;
import br.com.lanlelio.smartcanvas.models.cards.collections.Buckets;
import br.com.lanlelio.smartcanvas.models.cards.collections.Cards;
import br.com.lanlelio.smartcanvas.models.menus.Category;
import br.com.lanlelio.smartcanvas.views.CardView;
import br.com.lanlelio.smartcanvas.views.PullToRefreshLayout;

import butterknife.Bind;

import java.util.ListIterator;
import java.util.TimeZone;

import org.apache.commons.lang3.StringUtils;

@SuppressWarnings(value = "unused")
public class BucketsPageFragment extends CategoryBaseFragment implements
        ViewPager.OnPageChangeListener, SwipeRefreshLayout.OnRefreshListener,
        BucketCardsListFragment.CardsListCallback, CardsManager.BackgroundExecutor<Buckets> {

    /**
     * Argument keys read from getArguments(): the card view type as a serializable
     * CardView.CardViewType, whether the pager shows a refresh footer, and the query used when the
     * category supplies none.
     */
    public static final String EXTRA_CARDS_VIEW_TYPE = "cards_view_type";
    public static final String EXTRA_SHOW_REFRESH_FOOTER = "show_refresh_footer";
    public static final String EXTRA_FOOTER_VIEW_HOLDER = "footer_view_holder";
    public static final String EXTRA_CARDS_QUERY = "cards_query";
    /**
     * Key for the selected page index, written both to the saved state and into the arguments.
     */
    private static final String PRIVATE_EXTRA_CURRENT_BUCKET = "current_bucket";
    @Bind(R.id.bucket_cards_swipe_container)
    protected PullToRefreshLayout mSwipeLayout;

    @Bind(R.id.buckets_view_pager)
    protected ViewPager mBucketsViewPager;

    /**
     * Last buckets accepted for mCardsQuery. It is null before any result and after onReload, and
     * may hold only the ERROR_STATE or EMPTY_STATE placeholders made by processResult.
     */
    protected Buckets mBuckets;

    /**
     * Query the held data belongs to; load and refresh answers compare their id with it, ignoring
     * case, to drop answers for older queries.
     */
    protected String mCardsQuery;

    /**
     * Null while no buckets are shown; configBucketsViewPagerAndTabs throws the old one away and
     * builds a new one each time.
     */
    protected BucketsPagerAdapter mViewPagerAdapter;

    /**
     * Selected page. Integer.MIN_VALUE means not chosen yet and becomes 0 on the next
     * configBucketsViewPagerAndTabs.
     */
    protected int mCurrentBucketIndex;

    protected CardView.CardViewType mCardViewType;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {
        View view = createView(R.layout.fragment_buckets_page, inflater, container);

        // Refresh listener, theme and child scroll check are installed only when a theme is
        // present.
        if (getCurrentTheme() != null) {
            mSwipeLayout.setOnRefreshListener(this);
            mSwipeLayout.setTheme(getCurrentTheme());
            mSwipeLayout.setChildScrollListener(new PullToRefreshLayout.ChildScrollListener() {
                @Override
                public boolean canChildScrollUp() {
                    // The current page's list decides: a pull starts only when it is at its top.
                    return getCurrentFragment() != null
                            && getCurrentFragment().mCardsRecyclerView.canScrollVertically(-1);
                }
            });
        }

        mBucketsViewPager.setOnPageChangeListener(this);
        // The pager starts without an adapter; configBucketsViewPagerAndTabs installs one once
        // buckets arrive.
        mBucketsViewPager.setAdapter(null);

        // Resolved in three steps, later ones winning: unset, then the saved bundle, then the
        // arguments. Example: saved 2 and arguments 2 give 2; no bundle but arguments 1 gives 1;
        // neither gives Integer.MIN_VALUE, later turned into 0.
        mCurrentBucketIndex = Integer.MIN_VALUE;
        mCurrentBucketIndex = savedInstanceState != null ?
                savedInstanceState.getInt(PRIVATE_EXTRA_CURRENT_BUCKET, mCurrentBucketIndex)
                : mCurrentBucketIndex;
        mCurrentBucketIndex = getArguments().getInt(PRIVATE_EXTRA_CURRENT_BUCKET,
                mCurrentBucketIndex);

        // Falls back to FullCard when the argument is absent.
        mCardViewType = getArguments().containsKey(EXTRA_CARDS_VIEW_TYPE) ?
                (CardView.CardViewType) getArguments().getSerializable(EXTRA_CARDS_VIEW_TYPE)
                : CardView.CardViewType.FullCard;

        return view;
    }

    @Override
    public void onStart() {
        super.onStart();

        // Pull-to-refresh is enabled on every start and disabled in onStop, with any spinner
        // cleared in both.
        mSwipeLayout.setEnabled(true);
        mSwipeLayout.setRefreshing(false);

        // Either starts a fetch for the default query or, when that query already has data and no
        // forced or pending update, redraws from mBuckets.
        loadCards(getDefaultQuery(), false);
        // Runs after loadCards, whichever branch it took, so mBuckets is not null right after
        // onStart: a null becomes a single ERROR_STATE bucket. A later pull therefore takes the
        // refresh path in onRefresh.
        mBuckets = processResult(mBuckets);
    }

    @Override
    public void onStop() {
        super.onStop();
        mSwipeLayout.setEnabled(false);
        mSwipeLayout.setRefreshing(false);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        // Also copied into the arguments so onCreateView can recover the index when no saved
        // bundle comes back.
        outState.putInt(PRIVATE_EXTRA_CURRENT_BUCKET, mCurrentBucketIndex);
        getArguments().putInt(PRIVATE_EXTRA_CURRENT_BUCKET, mCurrentBucketIndex);
        super.onSaveInstanceState(outState);
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Returns false for every item, so this fragment consumes no menu selection.
        return false;
    }

    @Override
    public void onPrepareOptionsMenu(Menu menu) {
        // Delegates to the superclass only while attached to an activity.
        if (isAdded()) {
            super.onPrepareOptionsMenu(menu);
        }
    }

    @Override
    public void onOffsetChanged(AppBarLayout appBarLayout, int verticalOffset) {
        // Pull-to-refresh works only while the app bar is fully expanded; an offset of 0 enables
        // it and, say, -40 after a partial collapse disables it.
        mSwipeLayout.setEnabled(verticalOffset == 0);
    }

    @Override
    public void onFragmentRefresh(Boolean reload) {
        // A null flag does nothing. Any non-null value resets the page selection and reloads the
        // current query, with the value used as forceUpdate, so false may just redraw local data.
        if (reload != null) {
            mCurrentBucketIndex = Integer.MIN_VALUE;
            loadCards(mCardsQuery, reload);
        }
    }

    @Override
    public boolean isLoading() {
        return super.isLoading();
    }

    @Override
    public void setLoadingState(boolean loading) {
        super.setLoadingState(loading);
        // INVISIBLE keeps the pager's layout space while loading, unlike GONE.
        mBucketsViewPager.setVisibility(loading ? View.INVISIBLE : View.VISIBLE);
    }

    @Override
    public void onRefresh() {
        // With data held, the pull refreshes it through updateBuckets; without any, it forces a
        // full load of the current query.
        try {
            mSwipeLayout.setRefreshing(true);
            if (mBuckets != null) {
                refreshCards();
            } else {
                loadCards(mCardsQuery, true);
            }
        } catch (Exception e) {
            e.printStackTrace();
            AppHelper.logException(e);
        }
    }

    /**
     * Clears the held list, drops the reference and removes adapter and tabs before forcing a full
     * load of the current query.
     */
    public void onReload() {
        if (mBuckets != null) {
            mBuckets.clear();
        }
        mBuckets = null;
        configBucketsViewPagerAndTabs(null);
        loadCards(mCardsQuery, true);
    }

    /**
     * A category whose href type is QUERY builds the query from the context, auth user and
     * sub-category. Any other case reads EXTRA_CARDS_QUERY from the arguments, falling back to the
     * current mCardsQuery, which may be null.
     */
    public String getDefaultQuery() {
        return mCategory != null && mCategory.getHrefType() == Category.HrefType.QUERY ? mCategory
                .getParametrizedQuery(getContext(), getAuthUser(), mSubCategory) : getArguments()
                .getString(EXTRA_CARDS_QUERY, mCardsQuery);
    }

    @Override
    public void configQuery() {
        mCardsQuery = getDefaultQuery();
    }

    /**
     * Callback for a full load; forceUpdate only changes the snackbar text on error. Cancel and
     * error act only when the call is still mLastCall, so answers for a replaced request leave the
     * state alone.
     */
    public CardsManager.BucketsListCallback getLoadCardsCallback(final boolean forceUpdate) {
        return new CardsManager.BucketsListCallback() {
            @Override
            public void onBucketsRetrieved(String id, Buckets buckets) {
                // Results are kept only when the id still matches the current query, and applied
                // to the views only when the fragment is also attached. An answer for an older
                // query changes nothing.
                if (id.equalsIgnoreCase(mCardsQuery)) mBuckets = buckets;
                if (BucketsPageFragment.this.isAdded() && id
                        .equalsIgnoreCase(BucketsPageFragment.this.mCardsQuery)) {
                    BucketsPageFragment.this.setLoadingState(false);
                    // A full load rebuilds adapter and tabs from scratch rather than updating the
                    // old ones.
                    BucketsPageFragment.this.configBucketsViewPagerAndTabs(mBuckets);

                    // null selects the error state, isVoid the empty state, anything else hides
                    // the blank state.
                    if (mBuckets == null) {
                        BucketsPageFragment.this.showErrorState();
                    } else if (mBuckets.isVoid()) {
                        BucketsPageFragment.this.showEmptyState();
                    } else {
                        hideBlankState();
                    }
                    BucketsPageFragment.this.mSwipeLayout.setRefreshing(false);
                }

                // mBuckets may be null or have no date here; any failure while building this log
                // line is swallowed.
                try {
                    Log.d(getClass().getSimpleName(), "Buckets Loaded! -> " + DateHelper
                            .formatDate(mBuckets.getDate(), 1,
                                    TimeZone.getDefault()));
                } catch (Exception ignored) {

                }
            }

            @Override
            public void onCancel(HttpHelper.HttpCall call) {
                // On cancel the held data is kept, passed through processResult and shown again
                // with the blank state chosen from it.
                if (call == mLastCall) {
                    mBuckets = processResult(mBuckets);
                    if (BucketsPageFragment.this.isAdded()) {
                        BucketsPageFragment.this.setLoadingState(false);
                        BucketsPageFragment.this.configBucketsViewPagerAndTabs(mBuckets);
                        if (mBuckets == null) {
                            BucketsPageFragment.this.showErrorState();
                        } else if (mBuckets.isVoid()) {
                            BucketsPageFragment.this.showEmptyState();
                        } else {
                            hideBlankState();
                        }
                        BucketsPageFragment.this.mSwipeLayout.setRefreshing(false);
                    }
                }

                try {
                    Log.w(getClass().getSimpleName(), "Loading Buckets Canceled...");
                } catch (Exception ignored) {

                }
            }

            @Override
            public void onError(HttpHelper.HttpCall call, Exception error) {
                if (call == mLastCall) {
                    // An error discards the held data; processResult then turns the null into a
                    // single ERROR_STATE bucket, and the pager is rebuilt around that placeholder.
                    mBuckets = null;
                    mBuckets = processResult(mBuckets);
                    if (BucketsPageFragment.this.isAdded()) {
                        BucketsPageFragment.this.setLoadingState(false);
                        BucketsPageFragment.this.configBucketsViewPagerAndTabs(mBuckets);
                        BucketsPageFragment.this.showErrorState();
                        BucketsPageFragment.this.mSwipeLayout.setRefreshing(false);
                        // With forceUpdate and no blank state showing, the snackbar says the list
                        // is unavailable; otherwise it shows the generic load error text.
                        BucketsPageFragment.this.showSnackbar(
                                forceUpdate && !BucketsPageFragment.this.hasBlankState() ?
                                        BucketsPageFragment.this
                                                .getString(R.string.cards_list_unavailable)
                                        : BucketsPageFragment.this
                                                .getString(R.string.snackbar_load_error));
                    }
                }

                try {
                    Log.e(getClass().getSimpleName(), "Loading Buckets Failed...", error);
                } catch (Exception ignored) {

                }
            }
        };
    }

    /**
     * Callback for a refresh. Answers update the existing adapter and tabs through
     * updateBucketsViewPagerAndTabs, so the selected page and tab scroll are kept. Unlike a load,
     * an error keeps the held data, and both cancel and error treat void data as an error rather
     * than as empty.
     */
    public CardsManager.BucketsListCallback getRefreshCardsCallback() {
        return new CardsManager.BucketsListCallback() {
            @Override
            public void onBucketsRetrieved(String id, Buckets buckets) {
                if (id.equalsIgnoreCase(mCardsQuery)) mBuckets = buckets;
                if (BucketsPageFragment.this.isAdded() && id
                        .equalsIgnoreCase(BucketsPageFragment.this.mCardsQuery)) {
                    BucketsPageFragment.this.setLoadingState(false);
                    BucketsPageFragment.this.mSwipeLayout.setRefreshing(false);
                    BucketsPageFragment.this.updateBucketsViewPagerAndTabs();
                    if (mBuckets == null) {
                        BucketsPageFragment.this.showErrorState();
                    } else if (mBuckets.isVoid()) {
                        BucketsPageFragment.this.showEmptyState();
                    } else {
                        hideBlankState();
                    }
                }

                try {
                    Log.d(getClass().getSimpleName(), "Buckets Refreshed! -> " + DateHelper
                            .formatDate(mBuckets.getDate(), 1,
                                    TimeZone.getDefault()));
                } catch (Exception ignored) {

                }
            }

            @Override
            public void onCancel(HttpHelper.HttpCall call) {
                if (call == mLastCall) {
                    mBuckets = processResult(mBuckets);
                    if (BucketsPageFragment.this.isAdded()) {
                        BucketsPageFragment.this.setLoadingState(false);
                        BucketsPageFragment.this.mSwipeLayout.setRefreshing(false);
                        BucketsPageFragment.this.updateBucketsViewPagerAndTabs();
                        if (mBuckets == null || mBuckets.isVoid()) {
                            BucketsPageFragment.this.showErrorState();
                        } else {
                            hideBlankState();
                        }
                    }
                }

                try {
                    Log.w(getClass().getSimpleName(), "Refreshing Buckets Canceled...");
                } catch (Exception ignored) {

                }
            }

            @Override
            public void onError(HttpHelper.HttpCall call, Exception error) {
                if (call == mLastCall) {
                    mBuckets = processResult(mBuckets);
                    if (BucketsPageFragment.this.isAdded()) {
                        BucketsPageFragment.this.setLoadingState(false);
                        BucketsPageFragment.this.mSwipeLayout.setRefreshing(false);
                        BucketsPageFragment.this.updateBucketsViewPagerAndTabs();
                        // A collection where getAllCardsCount(true) is 0 also counts as an error
                        // here.
                        if (mBuckets == null || mBuckets.isVoid()
                                || mBuckets.getAllCardsCount(true) == 0) {
                            BucketsPageFragment.this.showErrorState();
                        } else {
                            hideBlankState();
                        }
                        // The unavailable text is shown only when hasBlankState() is false;
                        // otherwise the snackbar gets an empty string.
                        BucketsPageFragment.this.showSnackbar(!BucketsPageFragment.this
                                .hasBlankState() ? BucketsPageFragment.this
                                .getString(R.string.cards_list_unavailable) : "");
                    }
                }

                try {
                    Log.e(getClass().getSimpleName(), "Refreshing Buckets Failed...", error);
                } catch (Exception ignored) {

                }
            }
        };
    }

    /**
     * Acts only while attached with the pager bound, in one of three ways. A null query cancels
     * the pending call and shows nothing. The same query with data held, no force and no pending
     * content update redraws from mBuckets. Anything else starts a fetch. Example: onStart with
     * "q" already in mCardsQuery, mBuckets set, mNeedUpdateContents false redraws locally.
     */
    public void loadCards(String query, boolean forceUpdate) {
        if (isAdded() && mBucketsViewPager != null) {
            final CardsManager.BucketsListCallback loadCardsCallback = getLoadCardsCallback(forceUpdate);

            if (query == null || (!forceUpdate && !mNeedUpdateContents && mBuckets != null
                    && StringUtils.equals(query, mCardsQuery))) {
                if (query == null) {
                    setLoadingState(false);
                    mCardsQuery = query;
                    hideBlankState();
                    mSwipeLayout.setEnabled(true);
                    mLastCall = getCardsManager().setCancelCallback(mLastCall, null);
                } else {
                    // Keeps the loading state only while an earlier call is still pending, then
                    // redraws from the data already held.
                    setLoadingState(mLastCall != null && mLastCall.isPending());
                    updateCardsLocally();
                }
            } else {
                setLoadingState(true);
                // The query is stored before the request so the callback's id check matches this
                // fetch; the pager is emptied and pulling disabled until an answer comes.
                mCardsQuery = query;
                hideBlankState();
                configBucketsViewPagerAndTabs(null);
                mSwipeLayout.setEnabled(false);
                // Consumed here, so the next loadCards with the same query can reuse local data.
                mNeedUpdateContents = false;
                mLastCall = getCardsManager().setCancelCallback(mLastCall, null);
                // isLoading() is read right after setLoadingState(true); when it reports false the
                // load is started with a null callback and no answer reaches this fragment. The
                // returned call becomes mLastCall for the cancel and error checks.
                mLastCall = getCardsManager().loadBuckets(mCardsQuery, 2048,
                        isLoading() ? loadCardsCallback : null, forceUpdate, this);
            }
            // Each branch ends with the pull spinner off; a fetch shows the loading state instead.
            mSwipeLayout.setRefreshing(false);
        }
    }

    public void refreshCards() {
        if (isAdded()) {
            final CardsManager.BucketsListCallback refreshCardsCallback = getRefreshCardsCallback();
            // Ignored while a load is in progress, so a pull then does not start a second request.
            if (!isLoading()) {
                hideBlankState();
                mSwipeLayout.setRefreshing(true);
                mLastCall = getCardsManager().setCancelCallback(mLastCall, null);
                // updateBuckets gets the held buckets, or a new empty collection when none, and
                // its call replaces mLastCall.
                mLastCall = getCardsManager().updateBuckets(mCardsQuery, 2048,
                        mBuckets != null ? mBuckets : new Buckets(), refreshCardsCallback, this);
            }
        }
    }

    public void updateCardsLocally() {
        Log.i(getClass().getSimpleName(), "updateCardsLocally");
        try {
            // Normalises mBuckets and pushes it into the existing adapter; without an adapter only
            // the blank state changes.
            mBuckets = processResult(mBuckets);

            if (mViewPagerAdapter != null) {
                mViewPagerAdapter.refreshBuckets(mBuckets);
            }

            if (mBuckets == null) {
                showErrorState();
            } else if (mBuckets.isVoid()) {
                showEmptyState();
            } else {
                hideBlankState();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public Buckets processResult(Buckets buckets) {
        Buckets list = buckets;
        if (list != null && !isBlankModels(list)) {
            list = list.filterAndFormatBuckets(mCategory,
                    mCategory != null ? mCategory.getScreenType()
                            : Category.ScreenType.CARDS_SEARCH);
        }

        if (list == null) {
            Bucket bucket = new Bucket((Cards) null);
            bucket.setName("ERROR_STATE");
            bucket.setId("ERROR_STATE");

            list = new Buckets(bucket);
        }

        if (list.isEmpty()) {
            Bucket bucket = new Bucket(new Cards());
            bucket.setName("EMPTY_STATE");
            bucket.setId("EMPTY_STATE");

            list.replaceAll(bucket);
        }

        return list;
    }

    /**
     * True only for a non-null, non-void collection whose every bucket id is EMPTY_STATE or
     * ERROR_STATE. Example: [ERROR_STATE] gives true, [EMPTY_STATE, news] gives false, null gives
     * false.
     */
    public boolean isBlankModels(Buckets buckets) {
        boolean blankModels = false;

        if (buckets != null && !buckets.isVoid()) {
            blankModels = true;
            for (Bucket bucket : buckets) {
                if (!bucket.getId().equals("EMPTY_STATE") && !bucket.getId().equals("ERROR_STATE")) {
                    blankModels = false;
                    break;
                }
            }
        }

        return blankModels;
    }

    /**
     * Removes in place through the iterator, which allows removal during the walk, dropping null,
     * deleted and placeholder buckets. The null check comes first so getId is never called on
     * null. Returns the same object, or null for null.
     */
    public Buckets removeBlankModels(Buckets buckets) {
        if (buckets != null) {
            ListIterator<Bucket> bucketListIterator = buckets.listIterator();
            while (bucketListIterator.hasNext()) {
                Bucket bucket = bucketListIterator.next();
                if (bucket == null ||
                        bucket.isDeleted() ||
                        bucket.getId().equals("EMPTY_STATE") ||
                        bucket.getId().equals("ERROR_STATE")) {
                    bucketListIterator.remove();
                }
            }
        }
        return buckets;
    }

    public void configBucketsViewPagerAndTabs(Buckets buckets) {

        Log.d(getClass().getSimpleName(),
                "configBucketsViewPagerAndTabs: " + (buckets != null ? buckets.size() : 0));

        // The first configuration after creation or a reset selects page 0.
        if (mCurrentBucketIndex == Integer.MIN_VALUE) {
            mCurrentBucketIndex = 0;
        }

        if (mViewPagerAdapter != null) {
            // The old adapter is detached and nulled first, so getCurrentFragment returns null
            // until a new one is set.
            mBucketsViewPager.setAdapter(mViewPagerAdapter = null);
        }

        if (buckets != null) {
            Log.d(getClass().getSimpleName(), "Showing Bucket: " + mCurrentBucketIndex);

            mViewPagerAdapter = new BucketsPagerAdapter(getChildFragmentManager(), mCategory,
                    buckets, (CardView.CardViewType) getArguments()
                    .getSerializable(EXTRA_CARDS_VIEW_TYPE),
                    BucketCardsListFragment.class,
                    mCategory.getScreenType() == Category.ScreenType.CALENDAR_EVENTS, mCategory
                    .getFooterViewInterface(getContext()),
                    getArguments().getBoolean(EXTRA_SHOW_REFRESH_FOOTER), BucketsPageFragment.this);
            mBucketsViewPager.setAdapter(mViewPagerAdapter);
            // Clamped to 0..size, e.g. 3 buckets and index 5 give 3; ViewPager then keeps it
            // within its own page count. No smooth scroll.
            mBucketsViewPager
                    .setCurrentItem(Math.max(0, Math.min(buckets.size(), mCurrentBucketIndex)),
                            false);
            mViewPagerAdapter.notifyDataSetChanged();
        } else {
            Log.w(getClass().getSimpleName(), "Showing Bucket: NO_BUCKET");
        }

        // Tabs get the pager only for non-null, non-void buckets, otherwise null. Reselecting the
        // current tab also scrolls that page's list to the top.
        getBaseActivity().setupTabLayout(buckets == null || buckets.isVoid() ? null : mBucketsViewPager,
                new TabLayout.ViewPagerOnTabSelectedListener(mBucketsViewPager) {

            @Override
            public void onTabReselected(TabLayout.Tab tab) {
                super.onTabReselected(tab);
                scrollScreenToTop(true);
            }
        });
    }

    public void updateBucketsViewPagerAndTabs() {
        Log.d(getClass().getSimpleName(), "updateBucketsViewPagerAndTabs: " + isBlankModels(mBuckets));

        // With null or void data, both adapter and pager are treated as null, so tabs are cleared
        // and no page is selected.
        BucketsPagerAdapter bucketsPagerAdapter = mBuckets == null || mBuckets.isVoid() ? null : mViewPagerAdapter;
        ViewPager bucketsViewPager = mBuckets == null || mBuckets.isVoid() ? null : mBucketsViewPager;

        if (bucketsPagerAdapter != null) {
            bucketsPagerAdapter.refreshBuckets(mBuckets);
        }

        // Clamped to 0..size-1, e.g. 4 buckets and index 7 give 3; -1 marks that nothing is
        // selected.
        int currentBucketIndex = mBuckets == null || mBuckets.isVoid() ? -1 : Math
                .max(0, Math.min(mBuckets.size() - 1, mCurrentBucketIndex));
        // Read before setupTabLayout rebuilds the tabs and restored after selecting, so the tab
        // strip does not jump.
        int scrollX = getTabLayout().getScrollX();
        getBaseActivity().setupTabLayout(bucketsViewPager, new TabLayout.ViewPagerOnTabSelectedListener(bucketsViewPager) {

            @Override
            public void onTabReselected(TabLayout.Tab tab) {
                super.onTabReselected(tab);
                scrollScreenToTop(true);
            }
        });

        if (currentBucketIndex != -1) {
            bucketsViewPager.setCurrentItem(currentBucketIndex, false);
            // A missing tab at that index only prints the exception.
            try {
                getTabLayout().getTabAt(currentBucketIndex).select();
                getTabLayout().scrollTo(scrollX, 0);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Null while no adapter exists, such as before the first load or after the pager is cleared.
     */
    public BucketCardsListFragment getCurrentFragment() {
        return mViewPagerAdapter != null ? mViewPagerAdapter.getCurrentFragment() : null;
    }

    @Override
    public void scrollScreenToTop(boolean animate) {
        // A null current fragment throws inside the try and is only printed.
        try {
            getCurrentFragment().scrollListToTop(animate);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public boolean isToolbarScrollable() {
        return true;
    }

    @Override
    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
    }

    @Override
    public void onPageSelected(int position) {
        // Remembered so rebuilds, refreshes and saved state return to this page.
        mCurrentBucketIndex = position;
    }

    @Override
    public void onPageScrollStateChanged(int state) {
    }

    @Override
    public void reloadCardsList(Bucket bucket) {
        // A reload request from any page drops all buckets and reloads, but only when no load is
        // running.
        if (!isLoading()) {
            onReload();
        }
    }

    @Override
    public void refreshCardsList(Bucket bucket) {
        // Refreshes only when not loading and the requesting bucket is still in mBuckets.
        if (!isLoading() && mBuckets != null && mBuckets.contains(bucket)) {
            onRefresh();
        }
    }
}
