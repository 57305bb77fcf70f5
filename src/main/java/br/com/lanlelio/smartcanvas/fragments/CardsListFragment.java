package br.com.lanlelio.smartcanvas.fragments;

import android.content.Intent;
import android.os.Bundle;
import android.support.design.widget.AppBarLayout;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.StaggeredGridLayoutManager;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.DecelerateInterpolator;
import android.view.animation.OvershootInterpolator;
import android.widget.ImageButton;

import br.com.lanlelio.smartcanvas.activities.CardCommentsActivity;
import br.com.lanlelio.smartcanvas.activities.CardCreateActivity;
import br.com.lanlelio.smartcanvas.activities.CardsDetailsActivity;
import br.com.lanlelio.smartcanvas.adapters.lists.CardsListAdapter;
import br.com.lanlelio.smartcanvas.adapters.lists.SectionedCardsListAdapter;
import br.com.lanlelio.smartcanvas.adapters.lists.base.BaseRecyclerViewAdapter;
import br.com.lanlelio.smartcanvas.fragments.base.CategoryBaseFragment;
import br.com.lanlelio.smartcanvas.gcpnext.R;
import br.com.lanlelio.smartcanvas.helpers.AppHelper;
import br.com.lanlelio.smartcanvas.helpers.ConstantsHelper;
import br.com.lanlelio.smartcanvas.helpers.DateHelper;
import br.com.lanlelio.smartcanvas.helpers.HttpHelper;
import br.com.lanlelio.smartcanvas.helpers.TrackerHelper;
import br.com.lanlelio.smartcanvas.managers.CardsManager;
import br.com.lanlelio.smartcanvas.managers.JobsManager;
import br.com.lanlelio.smartcanvas.managers.jobs.CardActivityJob;
import br.com.lanlelio.smartcanvas.models.cards.Bucket;
import br.com.lanlelio.smartcanvas.models.cards.Card;
import br.com.lanlelio.smartcanvas.models.cards.base.BlockContent;
import br.com.lanlelio.smartcanvas.models.cards.collections.Buckets;
import br.com.lanlelio.smartcanvas.models.cards.collections.Cards;
import br.com.lanlelio.smartcanvas.models.cards.helpers.PostCardHelper;
import br.com.lanlelio.smartcanvas.models.menus.Category;
import br.com.lanlelio.smartcanvas.tracker.Tracker;
import br.com.lanlelio.smartcanvas.utils.EmailUtils;
import br.com.lanlelio.smartcanvas.utils.PhoneUtils;
import br.com.lanlelio.smartcanvas.utils.ShareUtils;
import br.com.lanlelio.smartcanvas.utils.SharedMemoryUtils;
import br.com.lanlelio.smartcanvas.utils.SpaceDividerItemDecorationUtils;
import br.com.lanlelio.smartcanvas.utils.WindowUtils;
import br.com.lanlelio.smartcanvas.views.CardView;
import br.com.lanlelio.smartcanvas.views.MovableRecyclerView;
import br.com.lanlelio.smartcanvas.views.PullToRefreshLayout;

import butterknife.Bind;
import butterknife.ButterKnife;

import java.util.HashMap;
import java.util.TimeZone;

import jp.wasabeef.recyclerview.adapters.AnimationAdapter;
import jp.wasabeef.recyclerview.adapters.SlideInBottomAnimationAdapter;
import jp.wasabeef.recyclerview.animators.BaseItemAnimator;
import jp.wasabeef.recyclerview.animators.ScaleInAnimator;

import org.apache.commons.lang3.ObjectUtils;
import org.apache.commons.lang3.StringUtils;

/**
 * TOPIC WALL | Generic Contents List Fragment
 */
public class CardsListFragment extends CategoryBaseFragment implements SwipeRefreshLayout.OnRefreshListener, br.com.lanlelio.smartcanvas.adapters.lists.SectionedCardsListAdapter.SeparatorsInterface, BaseRecyclerViewAdapter.GenericViewHolderInterfaceUpdater, CardsManager.BackgroundExecutor<Buckets>, CardView.CardActionCallback {

    //
    private static final String PRIVATE_EXTRA_LAYOUT_MANAGER_STATE = "layout_manager_state_(%s)";

    public static final String EXTRA_CARDS_QUERY = "cards_query";
    public static final String EXTRA_CARDS_VIEW_TYPE = "cards_view_type";
    public static final String EXTRA_FOOTER_VIEW_HOLDER = "footer_view_holder";
    public static final String EXTRA_SHOW_REFRESH_FOOTER = "show_refresh_footer";
    public static final String EXTRA_SHOW_STICKY_HEADERS = "show_sticky_headers";

    // ---------------------------------------------------------------------------------------------

    @Bind(R.id.cards_swipe_container)
    protected PullToRefreshLayout mSwipeLayout;

    @Bind(R.id.cards_list_container)
    protected MovableRecyclerView mCardsRecyclerView;

    protected BaseRecyclerViewAdapter.FooterViewHolder mFooterViewHolder;
    protected RefreshCardsViewHolder mRefreshContentViewHolder;

    protected String mCardsQuery;
    protected Buckets mBuckets;
    protected Cards mCards;

    protected CardView.CardViewType mCardViewType;
    protected CardsListAdapter mCardsListAdapter;
    protected SectionedCardsListAdapter mSectionedCardsListAdapter;
    protected CardView.CardActionCallback mCardsActionCallback;

    /**
     * Event Handler: Fragment Created
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {

        // Attached Activity Overrides
        super.onCreate(savedInstanceState);

        // Load the CardsAdapter Footer, if any...
        if (getArguments().containsKey(EXTRA_FOOTER_VIEW_HOLDER)) {
            // A footer given through the arguments takes precedence over the refresh footer. It
            // must be Serializable to travel in the Bundle.
            BaseRecyclerViewAdapter.GenericViewHolderInterface footerViewHolderInterface = (BaseRecyclerViewAdapter.GenericViewHolderInterface) getArguments().getSerializable(EXTRA_FOOTER_VIEW_HOLDER);
            // mRefreshContentViewHolder stays null on this path, so the adapter gets only this
            // footer.
            mFooterViewHolder = new BaseRecyclerViewAdapter.GenericFooterHolder(getBaseActivity(), this, footerViewHolderInterface);

        } else if (getArguments().getBoolean(EXTRA_SHOW_REFRESH_FOOTER, false)) {
            // Inflated without attaching to a parent. RefreshCardsViewHolder then replaces the
            // layout params with RecyclerView ones.
            mRefreshContentViewHolder = new RefreshCardsViewHolder(LayoutInflater.from(getBaseActivity()).inflate(R.layout.view_refresh_cards, mCardsRecyclerView, false));

        } else {

            // No Footer
            mRefreshContentViewHolder = null;
        }
    }

    /**
     * Event Handler: View Creation
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        //
        // Inflate the main layout

        View view = super.createView(R.layout.fragment_cards_list, inflater, container);

        //
        // Initialize the SwipePullToRefreshControl
        //
        if (getCurrentTheme() != null) {

            // Pull-to-refresh is wired only when a theme exists; without one, swipes trigger no
            // refresh.
            mSwipeLayout.setOnRefreshListener(this);
            mSwipeLayout.setTheme(getCurrentTheme());
        }

        //
        // Configuring the ListView
        //
        mCardsRecyclerView.addItemDecoration(SpaceDividerItemDecorationUtils.getSpaceInstance(getBaseActivity()));
        // Item changes must not resize the RecyclerView itself, or fixed-size layout would be
        // wrong.
        mCardsRecyclerView.setHasFixedSize(true);

        // Tension 1 gives a mild overshoot. All four animation durations below use the same
        // default resource.
        BaseItemAnimator scaleInAnimator = new ScaleInAnimator(new OvershootInterpolator(1f));
        scaleInAnimator.setAddDuration(getResources().getInteger(R.integer.animation_time_default));
        scaleInAnimator.setRemoveDuration(getResources().getInteger(R.integer.animation_time_default));
        scaleInAnimator.setMoveDuration(getResources().getInteger(R.integer.animation_time_default));
        scaleInAnimator.setChangeDuration(getResources().getInteger(R.integer.animation_time_default));

        mCardsRecyclerView.setItemAnimator(scaleInAnimator);

        //
        // Set the Layout Manager
        //
        if (!ConstantsHelper.usesStaggeredGrid) {

            // Prepare the ListView LayoutManager
            configLayoutManager(mCardsRecyclerView, true);
        }

        //
        // Redefine the Default Category
        //
        this.mCategory = (Category) getArguments().getSerializable("cards_category");
        // Without an explicit view type, full cards are used; this selects the layout map in
        // getLayoutMap().
        this.mCardViewType = (getArguments().containsKey(EXTRA_CARDS_VIEW_TYPE) ? (CardView.CardViewType) getArguments().getSerializable(EXTRA_CARDS_VIEW_TYPE) : CardView.CardViewType.FullCard);
        // When the argument is absent, the current mCardsQuery is kept.
        this.mCardsQuery = getArguments().getString(EXTRA_CARDS_QUERY, mCardsQuery);

        // return the new View
        return view;
    }

    /**
     * Event Handler: The UI can be updated now
     */
    @Override
    public void onStart() {

        // Update the User Interface
        super.onStart();

        // Enable the Controls
        setCardActionsEnabled(true);
        // Re-enabled on every start. onOffsetChanged may disable it again while the AppBar is
        // collapsed.
        mSwipeLayout.setEnabled(true);
        mSwipeLayout.setRefreshing(false);

        //
        // Rearrange the Recycler Cards List
        //
        if (mCardsListAdapter != null) {
            // An existing adapter is refreshed before the query check below, which may rebuild
            // everything.
            updateCardsList(true);
        }

        // Force the Query Update
        loadCards(getDefaultQuery(), false);

        // Process the Returned Buckets and Update the UI
        mBuckets = processResult(mBuckets);

        // Register the AppBar Offset Changes Listener
        final AppBarLayout appBarLayout = getAppBarLayout();
        // Added here and removed in onStop, so each start/stop pair registers the listener exactly
        // once.
        if (appBarLayout != null) {
            appBarLayout.addOnOffsetChangedListener(this);
        }
    }

    /**
     * Event Handler: The UI is not available anymore
     */
    @Override
    public void onStop() {

        //
        // Handle the finishing of the Fragment
        //

        // Attached Activity Overrides
        super.onStop();

        // Unregister ourselves from the Cancel Callbacks of the last HTTP Call
        mLastCall = getCardsManager().setCancelCallback(mLastCall, null);

        // Clear the Momentum and Stop the Controls
        setCardActionsEnabled(false);
        // Disabled on stop, so no swipe starts a load while the fragment is not visible.
        mSwipeLayout.setEnabled(false);
        mSwipeLayout.setRefreshing(false);

        // Unregister the AppBar Offset Changes Listener
        final AppBarLayout appBarLayout = getAppBarLayout();
        if (appBarLayout != null) {
            appBarLayout.removeOnOffsetChangedListener(this);
        }
    }

    /**
     * Event Handler: Activity Destroyed
     */
    @Override
    public void onDestroy() {

        // Attached Activity Overrides
        super.onDestroy();
    }

    /**
     * Event Handler - Activity State to be Saved
     * <p>
     * <p/>
     * Saves the Layout Manager State before saving the Fragment State into <code>savedState</code>.
     *
     * @param savedState Bundle receiving the State
     */
    @Override
    public void onSaveInstanceState(Bundle savedState) {

        // Saves the Layout Manager State
        saveLayoutManagerState(mCardsQuery, getLayoutManager(mCardsRecyclerView));

        // Save the new State
        super.onSaveInstanceState(savedState);
    }

    /**
     * Event Handler: Create the Options Menu
     */
    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {

        //
        // Create the Options Menu
        //
        super.onCreateOptionsMenu(menu, inflater);
    }

    /**
     * Returning false lets the activity or other fragments handle every menu item.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        // No Menu Item is Handled Here
        return false;
    }

    /**
     * Event Handler: Prepare the Options Menu
     */
    @Override
    public void onPrepareOptionsMenu(Menu menu) {

        //
        // Prepare the Options Menu
        //

        if (isAdded()) {

            // Attached Activity Overrides
            super.onPrepareOptionsMenu(menu);
        }
    }

    /**
     * Event Handler: AppBarLayout.OnOffsetChangedListener Interface Required Method
     *
     * @param appBar
     * @param verticalOffset
     */
    @Override
    public void onOffsetChanged(AppBarLayout appBar, int verticalOffset) {

        //
        // Only allow the Pull to Refresh when the AppBar is fully expanded
        //
        mSwipeLayout.setEnabled(verticalOffset == 0);
    }

    /**
     * Event Handler: Fragment Lifecycle - Fragment Refresh Event
     *
     * @param refreshIfPossible
     */
    @Override
    public void onFragmentRefresh(Boolean refreshIfPossible) {

        // A null value means neither reload nor refresh; true forces a new load.
        if (refreshIfPossible != null) {

            // Try to Reload or Refresh the Topic Content
            loadCards(mCardsQuery, refreshIfPossible);
        }
    }

    /**
     * IListener: SwipeRefreshLayout.OnRefreshListener.onRefresh()
     */
    @Override
    public void onRefresh() {
        // Every exception is logged and swallowed, so a failed refresh never crashes the screen.
        try {

            // Restore the Toolbar AppBar
            scrollScreenToTop(false);

            if (mBuckets != null) {

                // Already-loaded content is updated in place; otherwise a full forced load runs.
                refreshCards();
            } else {

                loadCards(mCardsQuery, true);
            }
        } catch (Exception ex) {

            //
            // Catches all the Exceptions before they crash the Whole Application Flow
            //

            ex.printStackTrace();
            AppHelper.logException(ex);
        }
    }

    /**
     * On Reload Clicked
     */
    private void onReload() {

        // Restore the Toolbar AppBar
        scrollScreenToTop(false);

        // Force the Buckets Reload
        if (mBuckets != null) mBuckets.clear();
        // clear() empties the same instances held by the adapter and passed to SharedMemoryUtils,
        // not just these references.
        if (mCards != null) mCards.clear();

        mBuckets = null;
        mCards = null;

        //
        // Clear the Current Bucket List View
        //
        configBucketsListView(mBuckets, mCards);

        // Retrieve a New List of Cards
        loadCards(mCardsQuery, true);
    }

    /**
     * Retrieve the Default Query that should be loaded by the TopicWall.
     * Return the default Query defined in the Arguments or by this Category, if any...
     *
     * @return
     */
    public String getDefaultQuery() {
        // A category of type QUERY builds the query itself. Otherwise the argument query is used,
        // falling back to mCardsQuery.
        return (mCategory != null && mCategory.getHrefType() == Category.HrefType.QUERY ?
                mCategory.getParametrizedQuery(getContext(), getAuthUser(), mSubCategory) : getArguments().getString(EXTRA_CARDS_QUERY, mCardsQuery));
    }

    /**
     * Retrieves a Cards Query Command to Be Loaded
     */
    @Override
    public void configQuery() {

        //
        // Use the Indicated Query or Default Query based on the Current Home Filter
        //
        mCardsQuery = getDefaultQuery();
    }

    /**
     * updateCardsList
     *
     * @param updateContents
     */
    public synchronized void updateCardsList(boolean updateContents) {

        //
        // Check the Current Display Mode
        //
        if (mBuckets != null) {

            // Reads mCards whenever mBuckets is set; both are assigned together by the load
            // callback.
            if (!mBuckets.isVoid() && !mCards.isEmpty()) {

                hideBlankState();
            } else {

                showEmptyState();
            }
        }

        //
        // Rearrange the Recycler Cards List
        //
        if (updateContents && mCardsListAdapter != null) {

            // The guard checks mCardsListAdapter but uses the sectioned adapter. Both are created
            // together in configBucketsListView and cleared together in loadCards.
            mSectionedCardsListAdapter.setCards(mCards);
            updateAppBarBehavior(mCardsRecyclerView);
        }
    }

    /**
     * Retrieves the List of Current Buckets
     *
     * @return
     */
    public Buckets getBuckets() {

        //
        // Return the current Buckets
        //
        return mBuckets;
    }

    /**
     * Prepare the Cards Layout to the Map.
     *
     * @return
     */
    public HashMap<BlockContent.BlockContentCategory, Integer> getLayoutMap() {

        //
        // Configuring the Cards ListAdapter based on the Current Category Preferences
        //
        HashMap<BlockContent.BlockContentCategory, Integer> layoutMap = new HashMap<BlockContent.BlockContentCategory, Integer>();

        // Populate the new Layout Map
        switch (mCardViewType) {

            // Mini cards use horizontal layouts. Company uses the same layout in both modes.
            case MiniCard: {

                layoutMap.put(BlockContent.BlockContentCategory.Person, new Integer(R.layout.view_card_horizontal_person));
                layoutMap.put(BlockContent.BlockContentCategory.Image, new Integer(R.layout.view_card_horizontal_image));
                layoutMap.put(BlockContent.BlockContentCategory.Attachment, new Integer(R.layout.view_card_horizontal_attachment));
                layoutMap.put(BlockContent.BlockContentCategory.Text, new Integer(R.layout.view_card_horizontal_text));
                layoutMap.put(BlockContent.BlockContentCategory.Event, new Integer(R.layout.view_card_horizontal_event));
                layoutMap.put(BlockContent.BlockContentCategory.Company, new Integer(R.layout.view_card_company));
            }
            break;
            case FullCard: {

                layoutMap.put(BlockContent.BlockContentCategory.Person, new Integer(R.layout.view_card_vertical_person));
                layoutMap.put(BlockContent.BlockContentCategory.Image, new Integer(R.layout.view_card_vertical_image));
                layoutMap.put(BlockContent.BlockContentCategory.Attachment, new Integer(R.layout.view_card_vertical_attachment));
                layoutMap.put(BlockContent.BlockContentCategory.Text, new Integer(R.layout.view_card_vertical_text));
                layoutMap.put(BlockContent.BlockContentCategory.Event, new Integer(R.layout.view_card_vertical_event));
                layoutMap.put(BlockContent.BlockContentCategory.Company, new Integer(R.layout.view_card_company));
            }
            break;
            // Any other view type yields an empty map.
            default:
                break;
        }

        //
        // Return the Populated Layout Map
        //
        return layoutMap;
    }

    /**
     * Cards ActionCallback
     *
     * @param callback
     */
    public void setCardsActionCallback(CardView.CardActionCallback callback) {

        //
        // Update the Callback, which may be null, thats okay...
        //
        this.mCardsActionCallback = callback;
    }

    /**
     * Adiciona um Novo Card de Acordo Com o Bucket Referenciado
     *
     * @param card
     */
    public void addCard(Card card, int index) {
        try {

            // Retrieve the Card's Bucket
            Bucket bucket = card.getBucket();

            // Checks if the Card is already Loaded in the List
            Cards cards = bucket.getCards();
            // A duplicate card is not inserted again, but the list is still refreshed.
            if (!cards.contains(card)) {

                // An out-of-range index or a card without a bucket throws. The exception is only
                // printed and the list is not refreshed.
                cards.add(index, card);
            }

            // Refresh the List
            updateCardsList(true);

        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Exclui um Card de Acordo Com o Bucket Referenciado
     *
     * @param card
     */
    public void removeCard(Card card) {
        try {

            // Retrieve the Card's Bucket
            Bucket bucket = card.getBucket();

            // Checks if the Card is already Loaded in the List
            Cards cards = bucket.getCards();
            // Removing a card that is not present only refreshes the list.
            if (cards.contains(card)) {

                cards.remove(card);
            }

            // Refresh the List
            updateCardsList(true);
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Config Buckets ListView
     *
     * @param cards
     */
    public void configBucketsListView(Buckets buckets, Cards cards) {

        //
        // Initialize the Bucket List Adapter
        //
        if (mCardsListAdapter != null) {
            // The old adapter is detached from the RecyclerView before the new pair is built.
            mCardsListAdapter = null;
            mCardsRecyclerView.setAdapter(null);
        }

        // Create a New Instance of the CardsAdapter
        mCardsListAdapter = new CardsListAdapter(getBaseActivity(), null, ObjectUtils.firstNonNull(new BaseRecyclerViewAdapter.FooterViewHolder[]{mFooterViewHolder, mRefreshContentViewHolder}), getLayoutMap(), mCardViewType, cards, 2048, this);
        // Sticky headers default to on. Passing null as the separator source turns separators off.
        mSectionedCardsListAdapter = new SectionedCardsListAdapter(mCardsRecyclerView, mCardsListAdapter, getArguments().getBoolean(EXTRA_SHOW_STICKY_HEADERS, true) ? this : null);

        // Animate
        AnimationAdapter animationAdapter = new SlideInBottomAnimationAdapter(mSectionedCardsListAdapter);
        // The slide-in uses twice the default animation time.
        animationAdapter.setDuration(getResources().getInteger(R.integer.animation_time_default) * 2);
        animationAdapter.setInterpolator(new DecelerateInterpolator());
        // Items animate only on their first appearance, not on every rebind while scrolling.
        animationAdapter.setFirstOnly(true);

        // Refresh the ListView
        mCardsRecyclerView.setAdapter(animationAdapter);
        // The RecyclerView gets the animation wrapper, but change notifications go through the
        // sectioned adapter it wraps.
        mSectionedCardsListAdapter.notifyDataSetChanged();

        // Update the AppBar Behavior according to the Recycler Layout State
        updateAppBarBehavior(mCardsRecyclerView);
    }

    /**
     * Retrieves a Callback to be Invoked when the User Requires a List of Cards
     *
     * @param clearContents
     * @return
     */
    public CardsManager.BucketsListCallback getLoadCardsCallback(final boolean clearContents) {

        //
        // Return the Instance of the CardsList Callback
        //
        return new CardsManager.BucketsListCallback() {

            @Override
            public void onBucketsRetrieved(String query, Buckets buckets) {

                // Save the Retrieved Topics Collection
                if (query.equalsIgnoreCase(mCardsQuery)) {
                    mBuckets = buckets;
                    // mCards is assigned together with mBuckets. updateCardsList and
                    // viewSeparatorIsVisible read both together.
                    mCards = mBuckets.getAllCards(true);
                }

                // Checks if we are still available to Update the Activity Elements
                if (isAdded() && query.equalsIgnoreCase(mCardsQuery)) {

                    //
                    // Re-enable the Input Controls
                    //
                    setLoadingState(false);

                    //
                    // Initialize the Bucket List Adapter
                    //
                    configBucketsListView(mBuckets, mCards);

                    //
                    // Checks the User's Cards Result Count
                    //
                    HashMap<String, String> properties = new HashMap<>();
                    // Tracking uses mCardsQuery, which equals the callback query apart from letter
                    // case after the check above.
                    properties.put("Terms", mCardsQuery);
                    properties.put("Term length", String.valueOf(mCardsQuery.length()));
                    properties.put("# Results", String.valueOf(mCards.size()));

                    Tracker.getInstance().trackEvent("[TW16] Search", properties);

                    // Check the Current Display Mode
                    if (mBuckets == null) {

                        showErrorState();
                    } else if (!mBuckets.isVoid() && !mCards.isEmpty()) {

                        hideBlankState();
                    } else {

                        showEmptyState();
                    }

                    // Hide the Content Reload Button
                    mSwipeLayout.setRefreshing(false);
                    mSwipeLayout.setEnabled(true);
                }

                // Log the new Topics Cycle Retrieved
                try {
                    // Formatting the bucket date may throw, so logging is isolated and can never
                    // abort the callback.
                    Log.d(this.getClass().getSimpleName(), "Buckets Loaded! -> " + DateHelper.formatDate(mBuckets.getDate(), 1, TimeZone.getDefault()));
                } catch (Exception e) {
                }
            }

            @Override
            public void onError(HttpHelper.HttpCall call, Exception ex) {

                // Only handle the Current Call
                if (call == mLastCall) {

                    //
                    // Gear down the Application...
                    //
                    mBuckets = null;
                    mCards = null;

                    // Checks if we are still available to Update the Activity Elements
                    if (isAdded()) {

                        //
                        // Re-enable the Input Controls
                        //
                        setLoadingState(false);

                        // Go to the Main View
                        configBucketsListView(mBuckets, mCards);

                        // Notify the user about the error
                        showErrorState();
                        mSwipeLayout.setRefreshing(false);
                        mSwipeLayout.setEnabled(true);

                        // On a forced load with no blank state showing, the "unavailable" text is
                        // used. Every other case gets the generic load error text.
                        showSnackbar(clearContents && !hasBlankState() ? getString(R.string.cards_list_unavailable) : getString(R.string.snackbar_load_error));
                    }
                }

                // Log the Error Occurred
                try {
                    Log.e(this.getClass().getSimpleName(), "Loading Buckets Failed...", ex);
                } catch (Exception e) {
                }
            }

            @Override
            public void onCancel(HttpHelper.HttpCall call) {

                //
                // Re-enable the Application if it's the Current Call...
                //
                if (call == mLastCall && isAdded()) {

                    //
                    // Re-enable the Input Controls
                    //
                    setLoadingState(false);

                    // Go to the Main View
                    configBucketsListView(mBuckets, mCards);

                    // Notify the user about the error
                    if (mBuckets == null) {

                        showErrorState();
                    } else if (!mBuckets.isVoid() && !mCards.isEmpty()) {

                        hideBlankState();
                    } else {

                        showEmptyState();
                    }

                    // Disable the SwipeRefreshLayout
                    setLoadingState(false);
                    mSwipeLayout.setRefreshing(false);
                    mSwipeLayout.setEnabled(true);
                }

                // Log the Cancelation
                try {
                    Log.w(this.getClass().getSimpleName(), "Loading Buckets Canceled...");
                } catch (Exception e) {
                }
            }
        };
    }

    /**
     * Reports false while the RecyclerView is not bound, so card actions are ignored.
     */
    private synchronized boolean isCardActionsEnabled() {

        // Check if the Recycler is Enabled / Disabled
        return mCardsRecyclerView != null ? mCardsRecyclerView.isEnabled() : false;
    }

    private synchronized void setCardActionsEnabled(boolean enabled) {

        // A delay of -1 means apply immediately on the calling thread.
        setCardActionsEnabled(enabled, -1);
    }

    /**
     * A delay of 0 or more always posts to the main thread, even a delay of 0. The posted task
     * then re-enters the immediate path.
     */
    private synchronized void setCardActionsEnabled(final boolean enabled, long delay) {

        // Enable/Disable Recycler Data Fetch
        if (delay >= 0) {

            // Enable the Recycler List
            AppHelper.postToMainThreadDelayed(new Runnable() {

                @Override
                public void run() {

                    setCardActionsEnabled(enabled);
                }
            }, delay);
        } else if (mCardsRecyclerView != null) {

            // Enable the Recycler List
            mCardsRecyclerView.setEnabled(enabled);
        }
    }

    /**
     * Retrieves a Callback to be Invoked when the User Requires a List of Cards
     *
     * @return
     */
    public CardsManager.BucketsListCallback getRefreshCardsCallback() {

        //
        // Return the Instance of the CardsList Callback
        //
        return new CardsManager.BucketsListCallback() {

            @Override
            public void onBucketsRetrieved(String query, Buckets buckets) {

                // Save the Retrieved Topics Collection
                if (query.equalsIgnoreCase(mCardsQuery)) {
                    mBuckets = buckets;
                    // Refresh replaces the contents of the existing Cards object instead of assigning
                    // a new one. Holders of that instance, such as the adapter, see the new cards.
                    // mCards must already be non-null here.
                    mCards.replaceAll(mBuckets.getAllCards(true));
                }

                // Checks if we are still available to Update the Activity Elements
                if (isAdded() && query.equalsIgnoreCase(mCardsQuery)) {

                    // Re-enable the Input Controls
                    setLoadingState(false);

                    // Refresh the Cards Listview
                    mSectionedCardsListAdapter.setCards(mCards);

                    // Update the AppBar Behavior according to the Recycler Layout State
                    updateAppBarBehavior(mCardsRecyclerView);

                    // Show the Topic List
                    if (mBuckets == null) {

                        showErrorState();
                    } else if (!mBuckets.isVoid() && !mCards.isEmpty()) {

                        hideBlankState();
                    } else {

                        showEmptyState();
                    }

                    // Hide the Progress Button
                    mSwipeLayout.setRefreshing(false);
                }

                // Log the new Topics Cycle Retrieved
                try {

                    Log.d(this.getClass().getSimpleName(), "Buckets Refreshed! -> " + DateHelper.formatDate(mBuckets.getDate(), 1, TimeZone.getDefault()));
                } catch (Exception e) {
                }
            }

            @Override
            public void onError(HttpHelper.HttpCall call, Exception ex) {

                // Checks if it's the Current Call and we are still available to Update the Activity Elements
                if (call == mLastCall && isAdded()) {

                    // Re-enable the Input Controls
                    setLoadingState(false);

                    // Refresh the Cards Listview
                    mCardsListAdapter.notifyDataSetChanged();

                    // Update the AppBar Behavior according to the Recycler Layout State
                    updateAppBarBehavior(mCardsRecyclerView);

                    // Notify the user about the error
                    if (mBuckets != null && !mBuckets.isVoid() && mCards != null && !mCards.isEmpty()) {

                        hideBlankState();
                    } else {

                        showErrorState();
                    }

                    // Hide the Progress Button
                    mSwipeLayout.setRefreshing(false);

                    // Show the Error in the SnackBar
                    showSnackbar(!hasBlankState() ? getString(R.string.cards_list_unavailable) : "");
                }

                // Log the Error Occurred
                try {
                    Log.e(this.getClass().getSimpleName(), "Refreshing Buckets Failed...", ex);
                } catch (Exception e) {
                }
            }

            @Override
            public void onCancel(HttpHelper.HttpCall call) {

                // Checks if it's the Current Call and we are still available to Update the Activity Elements
                if (call == mLastCall && isAdded()) {

                    // Re-enable the Input Controls
                    setLoadingState(false);

                    // Refresh the Cards Listview
                    mCardsListAdapter.notifyDataSetChanged();

                    // Update the AppBar Behavior according to the Recycler Layout State
                    updateAppBarBehavior(mCardsRecyclerView);

                    // Notify the user about the error
                    if (mBuckets != null && !mBuckets.isVoid() && mCards != null && !mCards.isEmpty()) {

                        hideBlankState();
                    } else {

                        showErrorState();
                    }

                    // Hide the Progress Button
                    mSwipeLayout.setRefreshing(false);
                }

                // Log the Cancelation
                try {
                    Log.w(this.getClass().getSimpleName(), "Refreshing Buckets Canceled...");
                } catch (Exception e) {
                }
            }
        };
    }

    /**
     * Obtem Todos os Cards Para o Query Especificado
     */
    public void loadCards(final String query, final boolean clearContents) {

        // Do nothing if not Attached
        if (!isAdded()) return;

        // Gets the Load CallBack Method for the following Data Fetch
        final CardsManager.BucketsListCallback loadCallback = getLoadCardsCallback(clearContents);

        //
        // Checks if the Contents must be Updated Instead...
        //
        if (clearContents || mNeedUpdateContents || mBuckets == null || !StringUtils.equals(query, mCardsQuery)) {

            // Toggle the Controls State
            setLoadingState(!StringUtils.isBlank(query));

            //
            // Loads the New Cards Collection
            //
            mCardsQuery = query;

            // Hide the Home Reload Button and Stop any BackgroundTask
            hideBlankState();
            mSwipeLayout.setRefreshing(false);
            mSwipeLayout.setEnabled(false);

            //
            // Get a Reference to the List of Buckets
            //
            mCards = null;
            // Both collections are dropped before the fetch. Until a callback arrives, the rest of
            // the fragment sees a "nothing loaded" state.
            mBuckets = null;

            //
            // Clear the Current Bucket List View
            //
            if (mCardsListAdapter != null) {
                mCardsListAdapter.clearCards(false);
                mCardsListAdapter = null;
            }

            //
            // Clear the Current Bucket List View
            //
            if (mSectionedCardsListAdapter != null) {
                mSectionedCardsListAdapter.setAdapters(null, null);
                mSectionedCardsListAdapter = null;
            }

            // Clears the Recycler List
            mCardsRecyclerView.invalidateItemDecorations();
            mCardsRecyclerView.setAdapter(null);
            mCardsRecyclerView.removeAllViews();

            // The layout manager is rebuilt only when usesStaggeredGrid is set. Otherwise the
            // current manager is kept and only the adapter is cleared.
            configLayoutManager(mCardsRecyclerView, ConstantsHelper.usesStaggeredGrid);

            // Unset the Forced Sync
            mNeedUpdateContents = false;

            //
            // Initialize the Bucket List Adapter
            //
            if (isLocalCards(mCategory)) {

                loadLocalCards(getCategory(), loadCallback);
            } else {

                // Force a Blocking Fetch
                mLastCall = getCardsManager().setCancelCallback(mLastCall, null);
                // The previous call first loses its cancel callback before mLastCall is replaced.
                // A result callback is passed only when isLoading() is true. With null, this load
                // reports nothing back to the fragment.
                mLastCall = getCardsManager().loadBuckets(mCardsQuery, 2048, (isLoading() ? loadCallback : null), clearContents, this);
            }
        }
    }

    /**
     * Tenta Fazer um Refresh da Lista de Cards
     */
    public void refreshCards() {

        // Do nothing if not Attached
        if (!isAdded()) return;

        // Use a New Callback
        final CardsManager.BucketsListCallback refreshCallback = getRefreshCardsCallback();

        //
        // Checks if the Cards List was not loaded Yet...
        //
        if (isLoading() || isLocalCards(mCategory)) {

            // Stop Refreshing...
            hideBlankState();
            // Local categories and in-progress loads are never refreshed remotely; the spinner is
            // simply stopped.
            mSwipeLayout.setRefreshing(false);
        } else {

            hideBlankState();
            // The spinner stays on until one of the refresh callbacks turns it off.
            mSwipeLayout.setRefreshing(true);

            // Load Using a Callback
            mLastCall = getCardsManager().setCancelCallback(mLastCall, null);
            // With nothing loaded, a new empty Buckets is sent so the update always has a
            // collection to merge into.
            mLastCall = getCardsManager().updateBuckets(mCardsQuery, 2048, (mBuckets != null ? mBuckets : new Buckets()), refreshCallback, this);
        }
    }

    /**
     * Verifies if the Indicated Category is a Local CarsList and thus should not 'Update' the List
     *
     * @param category
     * @return
     */
    public boolean isLocalCards(Category category) {

        //
        // Verifies if the Given Category is Available Locally and thus should not Load from a Remote Source
        //
        boolean isLocal = false;
        if (category != null) {
            try {
                // Any exception from isLocal() is treated as "not local", so the category loads
                // remotely.
                if (category.isLocal()) {
                    isLocal = true;
                }
            } catch (Exception e) {
            }
        }
        return isLocal;
    }

    /**
     * Obtem uma Coleção Local de Cards, ao invés de Recuperar Remotamente
     *
     * @param category
     */
    public void loadLocalCards(final Category category, final CardsManager.BucketsListCallback loadCallback) {

        //
        // Finds the Selected Buckets List
        //
        setLoadingState(true);
        // Local objects are read off the main thread. Every callback and UI change is posted back
        // to the main thread.
        AppHelper.runInBackground(new Runnable() {

            @Override
            public void run() {
                try {

                    // Try and Load The Buckets
                    final Buckets buckets = (category != null ? category.getLocalObjects(Buckets.class) : null);

                    // When the category yields no Buckets, nothing is posted and no callback runs.
                    if (buckets != null) {

                        AppHelper.postToMainThread(new Runnable() {

                            @Override
                            public void run() {

                                setLoadingState(false);
                                try {

                                    // Invokes the Callback with the Loaded Cards
                                    mCardsQuery = "###";
                                    // mCardsQuery was set to the same "###" value just before. The
                                    // callback's query comparison therefore passes and the UI is
                                    // updated.
                                    loadCallback.onBucketsRetrieved(mCardsQuery, buckets);
                                } catch (Exception e) {

                                    // The call is null here. The load callback's onError only acts
                                    // when mLastCall is also null.
                                    loadCallback.onError(null, e);
                                }
                            }
                        });
                    }
                } catch (final Exception e) {

                    AppHelper.postToMainThread(new Runnable() {

                        @Override
                        public void run() {

                            setLoadingState(false);
                            loadCallback.onError(null, e);
                        }
                    });
                }
            }
        });
    }

    /**
     * JobsProcessor: CardsManager.BackgroundExecutor<Buckets> Interface Required Method
     *
     * @param result
     * @return
     */
    @Override
    public Buckets processResult(Buckets result) {

        //
        // Prepare and Filter the Buckets List
        //
        return (result != null ? result.filterAndFormatBuckets(mCategory, mCategory != null ? mCategory.getScreenType() : Category.ScreenType.CARDS_SEARCH) : result);
    }

    /**
     * Scrolls the Screen to the Top Element in the List
     */
    @Override
    public void scrollScreenToTop(boolean smoothScroll) {
        // Exceptions are swallowed, for example when no layout manager is attached yet and
        // getLayoutManager() returns null.
        try {

            //
            // Scrolls the ListView to Position Zero
            //
            RecyclerView.LayoutManager layoutManager = mCardsRecyclerView.getLayoutManager();

            if (smoothScroll) {

                // The smooth scroll targets position 0 with no RecyclerView.State.
                layoutManager.smoothScrollToPosition(mCardsRecyclerView, null, 0);
            } else {

                layoutManager.scrollToPosition(0);
            }
        } catch (Exception e) {

            //
            // Catches all the Exceptions before they crash the Whole Application Flow
            //

            e.printStackTrace();
        }
    }

    /**
     * Verifies if the Toolbar can Be Auto Scrolled Up the Screen
     *
     * @return
     */
    @Override
    public boolean isToolbarScrollable() {

        //
        // Allows the Toolbar to Scroll Up
        //
        return true;
    }

    /**
     * Configures the Layout Manager for the RecyclerView
     *
     * @param recyclerView
     */
    protected void configLayoutManager(RecyclerView recyclerView, boolean forceUpdate) {

        //
        // Configures the Layout Manager for the RecyclerView. This Algorithm works based on the Preset LayoutManager Type.
        //

        //
        // Configure a New Layout Manager
        //
        RecyclerView.LayoutManager layoutManager = null;

        // Tests if the Current Layout Manager Should be Reused
        if ((layoutManager = getLayoutManager(recyclerView)) != null) {

            // Keep the Current Layout Manager unless an Update is Forced
            if (!forceUpdate) {

                // Reuse Instead of Creating a New Layout Manager
                return;
            } else {

                // Discard the Current Layout Manager
                layoutManager.onDetachedFromWindow(recyclerView);
                // The old manager is detached from the window before the RecyclerView drops it.
                layoutManager = null;

                // Unsets the View's Layout Manager
                recyclerView.setLayoutManager(null);
            }
        }

        //
        // Check if we are using a Linear Layout Manager instead
        //
        if (ConstantsHelper.gridLayoutManagerClass == LinearLayoutManager.class) {

            // Create a New LinearLayoutManager
            LinearLayoutManager llm = new LinearLayoutManager(getBaseActivity(), LinearLayoutManager.VERTICAL, false);
            llm.setSmoothScrollbarEnabled(true);
            // Each check below compares against gridLayoutManagerClass. When none matches,
            // layoutManager stays null and the RecyclerView is left without one.
            layoutManager = llm;
        }

        //
        // Check if we are using a Grid Layout Manager instead
        //
        if (ConstantsHelper.gridLayoutManagerClass == GridLayoutManager.class) {

            // Create a New GridLayoutManager
            GridLayoutManager glm = new GridLayoutManager(getBaseActivity(), WindowUtils.getInstance(getBaseActivity()).getLayoutForCategory(mCategory), GridLayoutManager.VERTICAL, false);
            // The span count for the grid comes from WindowUtils for the current category; the
            // staggered grid below uses the same value.
            glm.setSmoothScrollbarEnabled(true);
            layoutManager = glm;
        }

        //
        // Check if we are using a Staggered Grid Layout Manager instead
        //
        if (ConstantsHelper.gridLayoutManagerClass == StaggeredGridLayoutManager.class) {

            // Create a New StaggeredGridLayoutManager
            StaggeredGridLayoutManager sglm = new StaggeredGridLayoutManager(WindowUtils.getInstance(getBaseActivity()).getLayoutForCategory(mCategory), StaggeredGridLayoutManager.VERTICAL);
            sglm.setReverseLayout(false);
            // After the checks, saved state for mCardsQuery is restored into the new manager
            // before it is attached. The saved state is then removed from the Intent, so it
            // applies only once.
            layoutManager = sglm;
        }

        // Retrieves the Restored Saved State to the Layout Manager
        restoreLayoutManagerState(mCardsQuery, layoutManager);

        // Sets the Layout Manager for the Given RecyclerView
        recyclerView.setLayoutManager(layoutManager);

        // Removes the Stored Layout State
        removeLayoutManagerState(mCardsQuery);
    }

    /**
     * Retrieves the current <code>LayoutManager</code> for the given <code>RecyclerView</code>
     *
     * @param recyclerView
     * @return
     */
    protected RecyclerView.LayoutManager getLayoutManager(RecyclerView recyclerView) {

        //
        // Retrieves the Current Layout Manager for the given RecyclerView
        //
        return (recyclerView != null ? recyclerView.getLayoutManager() : null);
    }

    /**
     * Saves the Layout Manager State for the given Query
     *
     * @param savingQuery
     */
    protected void saveLayoutManagerState(String savingQuery, RecyclerView.LayoutManager layoutManager) {

        //
        // Tries to Save the Current Layout State...
        //

        // Create a New Local Key, to be Applied to the Labels
        String layoutStateKey = String.format(PRIVATE_EXTRA_LAYOUT_MANAGER_STATE, savingQuery);

        // State to be saved
        try {

            // Senders
            getIntent().putExtra(layoutStateKey, layoutManager.onSaveInstanceState());
        } catch (Exception ex) {

            // A null layout manager or missing Intent is only logged, so saving state never
            // interrupts onSaveInstanceState.
            ex.printStackTrace();
        }
    }

    /**
     * Restores the Layout Manager State saved for the given Query
     *
     * @param loadingQuery
     */
    protected void restoreLayoutManagerState(String loadingQuery, RecyclerView.LayoutManager layoutManager) {

        //
        // Tries to Load the Current Layout State and Restore it...
        //

        // Retrieve a New Instance of the Saved Bundle
        String layoutStateKey = String.format(PRIVATE_EXTRA_LAYOUT_MANAGER_STATE, loadingQuery);

        // State to be retrieved
        try {

            // Retreivers
            layoutManager.onRestoreInstanceState(getIntent().getParcelableExtra(layoutStateKey));
        } catch (Exception ex) {

            // A missing or incompatible saved state is only logged; the manager keeps its default
            // position.
            ex.printStackTrace();
        }
    }

    /**
     * Saved states are keyed per query in the Activity Intent extras. For example, query "abc"
     * uses key "layout_manager_state_(abc)", and a null query uses "layout_manager_state_(null)".
     */
    protected void removeLayoutManagerState(String loadedQuery) {

        //
        // Tries to Remove the Stored Layout State...
        //

        // Remove the Locally the State from the Intent
        String layoutStateKey = String.format(PRIVATE_EXTRA_LAYOUT_MANAGER_STATE, loadedQuery);

        // State to be removed
        try {

            // Removal
            getIntent().removeExtra(layoutStateKey);
        } catch (Exception ex) {

            ex.printStackTrace();
        }
    }

    /**
     * UserActionCallback
     */
    protected class UserActionCallback implements JobsManager.CardsJobsCallback<JobsManager.CardActivityJobIndicator> {

        /**
         * The view and card are captured at construction. Later job updates are matched against
         * this card with equals().
         */
        protected final CardView mCardView;
        protected final Card mCard;

        protected boolean mHasSnackbarFeedback;

        /**
         * UserActionCallback
         *
         * @param cardView
         */
        public UserActionCallback(CardView cardView) {
            super();

            // Store the Card Reference
            this.mCardView = cardView;
            // The card is read from the view once, when the callback is created.
            this.mCard = cardView.getCard();
        }

        /**
         * onUserActionRequested
         *
         * @param cardAction
         */
        public UserActionCallback onUserActionRequested(CardActivityJob.CardActivityAction cardAction) {

            //
            // Force the UI to be Updated
            //
            Log.d(UserActionCallback.class.getSimpleName(), "onUserActionRequested: " + mCard.toString());
            // A snackbar is shown on success only when the action's button is not visible on the
            // card view.
            this.mHasSnackbarFeedback = !mCardView.isUserActionVisible(cardAction);

            // DELETE removes the card from the sectioned adapter immediately. Every other action
            // only redraws the list.
            if (CardsListFragment.this.isAdded()) {

                // Disable the Button while the Action is Visible
                if (cardAction.equals(CardActivityJob.CardActivityAction.DELETE)) {

                    // Remove from the Cards List
                    CardsListFragment.this.mSectionedCardsListAdapter.removeCard(mCard);
                } else {

                    // Update the Current List
                    CardsListFragment.this.mCardsListAdapter.notifyDataSetChanged();
                }

                // Update the Indicator Buttons
                mCardView.setUserActionEnabled(cardAction, false);
            }

            // Return ourselves
            return this;
        }

        /**
         * onJobStatusUpdated
         *
         * @param jobIndicator
         * @throws Exception
         */
        @Override
        public void onJobStatusUpdated(JobsManager.CardActivityJobIndicator jobIndicator) throws Exception {
            // The error is included in this log only for the ERROR status.
            Log.i(UserActionCallback.class.getSimpleName(), "onJobStatusUpdated -> " + jobIndicator.getStatus() + " | ERROR -> " + (jobIndicator.getStatus() == JobsManager.JobStatusIndicator.JobStatus.ERROR ? jobIndicator.getError() : "NULL"));

            //
            // Updates the UI
            //
            CardActivityJob jobManager = jobIndicator.getJob();
            Card card = jobManager.getCard();
            CardActivityJob.CardActivityAction cardAction = jobManager.getCardAction();

            // Only a PERSISTED status for this same card re-enables the button and refreshes the
            // list without reloading contents.
            if (CardsListFragment.this.isAdded()) {

                // Test for Equality
                if (jobIndicator.getStatus() == JobsManager.JobStatusIndicator.JobStatus.PERSISTED && mCard.equals(card)) {

                    // Enable the Button
                    mCardView.setUserActionEnabled(cardAction, true);

                    // Update the Indicator Buttons
                    mCardView.updateActionButton(cardAction);

                    // Refresh the List
                    CardsListFragment.this.updateCardsList(false);
                }
            }
        }

        /**
         * onJobTerminated
         *
         * @param jobIndicator
         * @throws Exception
         */
        @Override
        public void onJobTerminated(JobsManager.CardActivityJobIndicator jobIndicator) throws Exception {
            // Here the error is included in the log only for the CANCELED status.
            Log.i(UserActionCallback.class.getSimpleName(), "onJobTerminated -> " + jobIndicator.getStatus() + " | ERROR -> " + (jobIndicator.getStatus() == JobsManager.JobStatusIndicator.JobStatus.CANCELED ? jobIndicator.getError() : "NULL"));

            //
            // Updates the UI
            //
            CardActivityJob jobManager = jobIndicator.getJob();
            Card card = jobManager.getCard();
            CardActivityJob.CardActivityAction cardAction = jobManager.getCardAction();

            // Update the UI Accordingly
            switch (jobIndicator.getStatus()) {

                // A success shows a snackbar only when the fragment is still added and the job's
                // card equals the captured one.
                case SUCCESS: {

                    // Test for Equality
                    if (CardsListFragment.this.isAdded() && mCard.equals(card)) {

                        // User Interface
                        if (cardAction == CardActivityJob.CardActivityAction.PIN) {

                        } else if (cardAction == CardActivityJob.CardActivityAction.UNPIN) {

                        }

                        // Update the Cards Adapter
                        switch (cardAction) {

                            case ADD_LIKE: {

                                if (mHasSnackbarFeedback) {

                                    // Send a Snack Bar Message to the User
                                    CardsListFragment.this.showSnackbar(R.string.snackbar_liked_message);
                                }
                            }
                            break;
                            case REMOVE_LIKE: {

                                if (mHasSnackbarFeedback) {

                                    // Send a Snack Bar Message to the User
                                    CardsListFragment.this.showSnackbar(R.string.snackbar_undo_liked_message);
                                }
                            }
                            break;
                            case ADD_DISLIKE: {

                                if (mHasSnackbarFeedback) {

                                    // Send a Snack Bar Message to the User
                                    CardsListFragment.this.showSnackbar(R.string.snackbar_disliked_message);
                                }
                            }
                            break;
                            case REMOVE_DISLIKE: {

                                if (mHasSnackbarFeedback) {

                                    // Send a Snack Bar Message to the User
                                    CardsListFragment.this.showSnackbar(R.string.snackbar_undo_disliked_message);
                                }
                            }
                            break;
                            case PIN: {

                                if (mHasSnackbarFeedback) {

                                    // Send a Snack Bar Message to the User
                                    CardsListFragment.this.showSnackbar(R.string.snackbar_added_to_bookmarks_message);
                                }
                            }
                            break;
                            case UNPIN: {

                                if (mHasSnackbarFeedback) {

                                    // Send a Snack Bar Message to the User
                                    CardsListFragment.this.showSnackbar(R.string.snackbar_removed_from_bookmarks_message);
                                }
                            }
                            break;
                            case DELETE: {

                                // Verify if the Message Must Be Displayed
                                if (mHasSnackbarFeedback) {

                                    // Send a Snack Bar Message to the User
                                    CardsListFragment.this.showSnackbar(R.string.snackbar_deleted_message);
                                }
                            }
                            break;
                            default:
                                break;
                        }
                    }
                }
                break;
                case CANCELED: {

                    // Report the Exception
                    Exception exception = jobIndicator.getError();
                    // For CANCELED, the job's error must be non-null to be printed.
                    exception.printStackTrace();

                    Log.e(this.getClass().getSimpleName(), "onException: " + mCard.toString());
                }
                break;
                default:
                    break;
            }
        }
    }

    /**
     * getUserActionCallback
     *
     * @return
     */
    protected UserActionCallback getUserActionCallback(CardView cardView) {

        //
        // Loads a New Instance of the Callback, ONLY On-Demand!
        //
        return new UserActionCallback(cardView);
    }

    /**
     * Event Handler - Card Was Clicked/Touched
     *
     * @param clickedCard Card that Was Touched
     * @return
     */
    @Override
    public boolean openCard(CardView cardView, Card clickedCard) {

        //
        // Updates the UI
        //

        // Refresh the Await Indicator
        mSwipeLayout.setRefreshing(false);

        //
        // Opens the Selected Card Detail Activity
        //
        if (isCardActionsEnabled() && (mCardsActionCallback == null || !mCardsActionCallback.openCard(cardView, clickedCard))) {

            // Disable the Card Touch
            setCardActionsEnabled(false);

            //
            // Determines if the Category provides its own Click Action...
            //
            Runnable proxyClickAction = null;

            // Call the Click Action
            if (mCategory != null) proxyClickAction = mCategory.getClickAction(getBaseActivity(), clickedCard);

            //
            // Checks if there is a Action to be Executed Directly...
            //
            if (proxyClickAction != null) {

                // Invoke the Proxy
                AppHelper.postToMainThread(proxyClickAction);
            } else {

                // Current List of Cards
                Cards shortList = mCards;

                // If none, executes the common Intent...
                Intent intent = new Intent(getBaseActivity(), CardsDetailsActivity.class);

                // The cards and the clicked card are passed as SharedMemoryUtils keys rather than
                // as Intent payloads.
                intent.putExtra("cards_cached_key", SharedMemoryUtils.SharedMemoryEntry.storeGlobal(shortList));
                intent.putExtra("card_cached_key", SharedMemoryUtils.SharedMemoryEntry.storeGlobal(clickedCard));

                Bundle arguments = getArguments();
                // Origin flags are forwarded from the fragment arguments and default to false.
                intent.putExtra("opened_from_notification", arguments.getBoolean("opened_from_notification", false));
                intent.putExtra("opened_from_matches", arguments.getBoolean("opened_from_matches", false));
                intent.putExtra("opened_from_search", arguments.getBoolean("opened_from_search", false));

                // ActionBar Control
                intent.putExtra("android.support.PARENT_ACTIVITY", getBaseActivity().getClass().getName());

                // Open the CardsDetailsActivity
                startActivity(intent);

                //
                // Activity Transitions - Right to Left
                //
                mBaseActivity.overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_left);
            }

            //
            // Enable the Card Again
            //
            setCardActionsEnabled(true, 500);
        }

        // Card Was Touched
        return true;
    }

    /**
     * Event Handler - Card Comments Were Clicked/Touched
     *
     * @param clickedCard Card that Was Touched
     * @return
     */
    @Override
    public boolean openCardComments(CardView cardView, Card clickedCard, boolean createMode, boolean updateMode) {

        //
        // Updates the UI
        //

        // Refresh the Await Indicator
        mSwipeLayout.setRefreshing(false);

        //
        // Opens the Selected Card Comments Activity
        //
        if (isCardActionsEnabled() && (mCardsActionCallback == null || !mCardsActionCallback.openCardComments(cardView, clickedCard, createMode, updateMode))) {

            // Disable the Card Touch
            setCardActionsEnabled(false);

            //
            // Opens the Selected Card Comments Activity
            //
            Intent intent = new Intent(getBaseActivity(), CardCommentsActivity.class);
            // Only the clicked card is passed to the comments screen, as a shared-memory key.
            intent.putExtra("card_cached_key", SharedMemoryUtils.SharedMemoryEntry.storeGlobal(clickedCard));

            // Flags to be Set
            intent.putExtra("comment_create_mode", createMode);
            // updateMode is sent under "comment_view_last_mode".
            intent.putExtra("comment_view_last_mode", updateMode);

            // ActionBar Control
            intent.putExtra("android.support.PARENT_ACTIVITY", getBaseActivity().getClass().getName());

            // Open the CardCommentsActivity
            CardsListFragment.this.startActivity(intent);

            //
            // Activity Transitions - Right to Left
            //
            mBaseActivity.overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_left);

            //
            // Enable the Card Again
            //
            setCardActionsEnabled(true, 500);
        }

        // Card Was Touched
        return true;
    }

    /**
     * Event Handler - Card Like Was Clicked/Touched
     *
     * @param clickedCard Card that Was Touched
     * @return
     */
    @Override
    public boolean toggleLikeCard(CardView cardView, Card clickedCard, boolean showSnackbar) {

        //
        // Requests the Job Upon the Card to be Like
        //

        // Un/Like this card
        if (isCardActionsEnabled() && (mCardsActionCallback == null || !mCardsActionCallback.toggleLikeCard(cardView, clickedCard, showSnackbar))) {

            // Disable the Card Touch
            setCardActionsEnabled(false);

            //
            // Checks the Current Like State of the Card...
            //
            if (clickedCard.getUserActivity().isLike()) {

                // Request Job
                JobsManager jobsManager = CardsListFragment.this.getJobsManager();
                // onUserActionRequested runs while the arguments are evaluated. The card UI is
                // therefore updated before the job is queued.
                jobsManager.enqueueCardActivity(CardActivityJob.CardActivityAction.REMOVE_LIKE, clickedCard, getUserActionCallback(cardView).onUserActionRequested(CardActivityJob.CardActivityAction.REMOVE_LIKE));
            } else {

                // Only adding a like is tracked; removing one is not.
                HashMap<String, String> properties = TrackerHelper.getTrackingProperties(clickedCard);
                properties.put("Card State", "Closed");

                Tracker.getInstance().trackEvent("[TW16] Card Loved", properties);

                // Request Job
                JobsManager jobsManager = CardsListFragment.this.getJobsManager();
                // Same order as above: UI update first, then enqueue.
                jobsManager.enqueueCardActivity(CardActivityJob.CardActivityAction.ADD_LIKE, clickedCard, getUserActionCallback(cardView).onUserActionRequested(CardActivityJob.CardActivityAction.ADD_LIKE));
            }

            // Unlike opening a card, actions are re-enabled right after enqueueing, with no delay.
            setCardActionsEnabled(true);
        }

        // Card Like Was Touched
        return true;
    }

    /**
     * Event Handler - Card Dislike Was Clicked/Touched
     *
     * @param clickedCard Card that Was Touched
     * @return
     */
    @Override
    public boolean toggleDislikeCard(CardView cardView, Card clickedCard, boolean showSnackbar) {

        //
        // Requests the Job Upon the Card to be Dislike
        //
        if (isCardActionsEnabled() && (mCardsActionCallback == null || !mCardsActionCallback.toggleDislikeCard(cardView, clickedCard, showSnackbar))) {

            // Disable the Card Touch
            setCardActionsEnabled(false);

            // Un/Dislike this card
            if (clickedCard.getUserActivity().isDislike()) {

                // Request Job
                JobsManager jobsManager = CardsListFragment.this.getJobsManager();
                // The dislike state decides between the remove and add actions; neither path is
                // tracked.
                jobsManager.enqueueCardActivity(CardActivityJob.CardActivityAction.REMOVE_DISLIKE, clickedCard, getUserActionCallback(cardView).onUserActionRequested(CardActivityJob.CardActivityAction.REMOVE_DISLIKE));
            } else {

                // Request Job
                JobsManager jobsManager = CardsListFragment.this.getJobsManager();
                jobsManager.enqueueCardActivity(CardActivityJob.CardActivityAction.ADD_DISLIKE, clickedCard, getUserActionCallback(cardView).onUserActionRequested(CardActivityJob.CardActivityAction.ADD_DISLIKE));
            }

            setCardActionsEnabled(true);
        }

        // Card Dislike Was Touched
        return true;
    }

    /**
     * Event Handler - Card Favorite Was Clicked/Touched
     *
     * @param clickedCard Card that Was Touched
     * @return
     */
    @Override
    public boolean togglePinCard(CardView cardView, Card clickedCard, boolean showSnackbar) {

        //
        // Requests the Job Upon the Card to be Pinned
        //

        if (isCardActionsEnabled() && (mCardsActionCallback == null || !mCardsActionCallback.togglePinCard(cardView, clickedCard, showSnackbar))) {

            // Disable the Card Touch
            setCardActionsEnabled(false);

            // Un/Pin this card
            if (clickedCard.getUserActivity().isPin()) {

                // Request Job
                JobsManager jobsManager = CardsListFragment.this.getJobsManager();
                // Only pinning is tracked; unpinning is not.
                jobsManager.enqueueCardActivity(CardActivityJob.CardActivityAction.UNPIN, clickedCard, getUserActionCallback(cardView).onUserActionRequested(CardActivityJob.CardActivityAction.UNPIN));
            } else {

                // Registra o Evento
                HashMap<String, String> properties = TrackerHelper.getTrackingProperties(clickedCard);
                properties.put("Card State", "Closed");

                Tracker.getInstance().trackEvent("[TW16] Card Bookmarked", properties);

                // Request Job
                JobsManager jobsManager = CardsListFragment.this.getJobsManager();
                jobsManager.enqueueCardActivity(CardActivityJob.CardActivityAction.PIN, clickedCard, getUserActionCallback(cardView).onUserActionRequested(CardActivityJob.CardActivityAction.PIN));
            }

            setCardActionsEnabled(true);
        }

        // Card Favorite Was Touched
        return true;
    }

    /**
     * Event Handler - Card Share Was Clicked/Touched
     *
     * @param clickedCard Card that Was Touched
     * @return
     */
    @Override
    public boolean shareCard(CardView cardView, Card clickedCard) {

        //
        // Opens the Share Menu to Permit the User to Share the Content Elsewhere
        //
        if (isCardActionsEnabled() && (mCardsActionCallback == null || !mCardsActionCallback.shareCard(cardView, clickedCard))) {

            // Registra o Evento
            HashMap<String, String> properties = TrackerHelper.getTrackingProperties(clickedCard);
            // The share is tracked before the share UI opens.
            properties.put("Card State", "Closed");

            Tracker.getInstance().trackEvent("[TW16] Card Shared", properties);

            // Disable the Card Touch
            setCardActionsEnabled(false);

            // Use a Share Utility to Do the Core Job...
            ShareUtils.shareCard(getActivity(), clickedCard);

            // Update the Shares Count
            CardsListFragment.this.mCardsListAdapter.notifyDataSetChanged();

            // Enable the CardView Again
            setCardActionsEnabled(true);
        }

        // Card Share Was Touched
        return true;
    }

    /**
     * Event Handler - Card Action Was Clicked/Touched
     *
     * @param clickedCard Card that Was Touched
     * @return
     */
    @Override
    public boolean dialPhone(CardView view, Card clickedCard) {

        //
        // Update the Current Dialog Phone Operation for the Selected Card
        //
        PhoneUtils.dialCardPhone(getContext(), clickedCard);

        // Card Action Was Touched
        return true;
    }

    /**
     * Event Handler - Card Action Was Clicked/Touched
     *
     * @param clickedCard Card that Was Touched
     * @return
     */
    @Override
    public boolean sendEmail(CardView view, Card clickedCard) {

        //
        // Update the Current Send Email Operation for the Selected Card
        //
        EmailUtils.sendCardEmail(getContext(), clickedCard);

        // Card Action Was Touched
        return true;
    }

    /**
     * Event Handler - Card Action Was Clicked/Touched
     *
     * @param clickedCard Card that Was Touched
     * @return
     */
    @Override
    public boolean editCard(CardView view, Card clickedCard) {

        Category.PostCardConfiguration createCardConfiguration = new Category.PostCardConfiguration();

        createCardConfiguration.setActivityTitle(getString(R.string.create_card_title_edit));
        createCardConfiguration.setHashtags(clickedCard.getCategoryNames());
        // A photo is required only when the card's categories include "photos".
        createCardConfiguration.setIsPhotoRequired(clickedCard.getCategoryNames().contains("photos"));

        //
        // Update the Current Edit Operation for the Selected Card
        //
        PostCardHelper postCard = new PostCardHelper(createCardConfiguration, clickedCard.unloadCard());

        Intent newIntent = new Intent(getBaseActivity(), CardCreateActivity.class);
        newIntent.putExtra("create_card_configuration", createCardConfiguration);
        // The post data travels as a shared-memory key; the configuration is put into the Intent
        // directly.
        newIntent.putExtra("post_card_cached_key", SharedMemoryUtils.SharedMemoryEntry.storeGlobal(postCard));

        // ActionBar Control
        newIntent.putExtra("android.support.PARENT_ACTIVITY", getBaseActivity().getClass().getName());

        // Open the Create Card Details Activity
        CardsListFragment.this.startActivity(newIntent);

        //
        // Activity Transitions - Right to Left
        //
        mBaseActivity.overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_left);

        // Card Action Was Touched
        return true;
    }

    /**
     * Event Handler - Card Action Was Clicked/Touched
     *
     * @param clickedCard Card that Was Touched
     * @return
     */
    @Override
    public boolean deleteCard(CardView view, Card clickedCard) {

        //
        // Request the Card to be Discarded
        //
        JobsManager jobsManager = CardsListFragment.this.getJobsManager();
        // Unlike the toggles, this runs without checking isCardActionsEnabled() or
        // mCardsActionCallback.
        jobsManager.delete(clickedCard, getUserActionCallback(view).onUserActionRequested(CardActivityJob.CardActivityAction.DELETE));

        // Card Action Was Touched
        return true;
    }

    /**
     * getSeparatorId
     *
     * @param card
     * @return
     */
    @Override
    public int getSeparatorId(Card card) {

        //
        // Retrieves the Separator ID to be Used to Store the Separator in the List
        //
        try {

            // A null card is treated like a card without a bucket rather than throwing.
            Bucket bucket = (card != null ? card.getBucket() : null);

            // Cards with no bucket, or with a hidden bucket, get -1 and so never share an id with
            // a visible bucket.
            if (bucket != null && bucket.isVisible()) {

                // Card's Bucket Hashcode
                String bucketName = bucket.getFormattedName();
                // Hashes the formatted bucket name, so cards in buckets with equal names share one
                // separator id. The expression below clears the sign bit, so any visible bucket
                // gets a positive id. For example, a hash of -5 becomes 2147483643. A masked
                // result of 0 only comes from a hash of 0 (mapped to 1) or Integer.MIN_VALUE
                // (mapped to 2).
                int bucketId = bucketName.hashCode();

                // Make sure the Bucket id is Positive
                return ((bucketId & Integer.MAX_VALUE) != 0 ? (bucketId & Integer.MAX_VALUE) : (bucketId == 0 ? 1 : 2));
            }

            // No View
            return -1;
        } catch (Exception e) {

            // Report the ERROR
            e.printStackTrace();
            // Integer.MIN_VALUE marks a failure and can never equal -1 or any positive bucket id.
            return Integer.MIN_VALUE;
        }
    }

    /**
     * getSeparatorTitle
     *
     * @param card
     * @return
     */
    @Override
    public String getSeparatorTitle(Card card) {

        //
        // Retrieves the Separator Title to be Displayed in the List
        //
        try {

            // Uses the same visibility test as getSeparatorId, so titles and ids agree on which
            // cards get a separator.
            Bucket bucket = (card != null ? card.getBucket() : null);

            if (bucket != null && bucket.isVisible()) {

                // Card's Bucket Name
                return bucket.getFormattedName();
            } else {

                // An empty title means there is no visible bucket; null is returned only when
                // reading the bucket throws.
                return "";
            }
        } catch (Exception e) {

            // Report the ERROR
            e.printStackTrace();

            return null;
        }
    }

    /**
     * onSeparatorClicked
     *
     * @param separator
     */
    @Override
    public void onSeparatorClicked(SectionedCardsListAdapter.Section separator) {

        //
        // Separator Clicks are Ignored
        //
    }

    /**
     * viewSeparatorIsVisible
     *
     * @param separatorView
     * @return
     */
    @Override
    public boolean viewSeparatorIsVisible(View separatorView) {

        //
        // Returns the Current UI Controller State
        //
        return !(mBuckets == null || mBuckets.isVoid() || mCards == null || mCards.isEmpty());
    }

    /**
     * RefreshCardsViewHolder
     */
    public class RefreshCardsViewHolder extends BaseRecyclerViewAdapter.FooterViewHolder {

        /**
         * Bound by the generated ViewBinder in the constructor below.
         */
        @Bind(R.id.reload_button)
        protected ImageButton mRefreshContentButton;

        //
        // Default Override Constructor
        //
        public RefreshCardsViewHolder(View refreshContentView) {
            // The view gets RecyclerView layout params, full width and content height.
            super(refreshContentView);

            // Butterknife Injection
            ButterKnife.bind(this, refreshContentView);

            // Initialize the ViewHolder
            refreshContentView.setLayoutParams(new RecyclerView.LayoutParams(RecyclerView.LayoutParams.MATCH_PARENT, RecyclerView.LayoutParams.WRAP_CONTENT));

            // Add some Event Listeners
            mRefreshContentButton.setOnClickListener(new View.OnClickListener() {

                // A click empties the current data and starts a new forced load.
                @Override
                public void onClick(View view) {

                    // Verify if the Right Button Was Hit
                    if (mRefreshContentButton == view) {

                        // Restore the AppBar Expanded State
                        expandToolbar(true);

                        // Reloads the Current Contents
                        onReload();
                    }
                }
            });

            // A long click refreshes in place when data exists, and otherwise loads.
            mRefreshContentButton.setOnLongClickListener(new View.OnLongClickListener() {

                @Override
                public boolean onLongClick(View view) {

                    // Verify if the Right Button Was Hit
                    if (mRefreshContentButton == view) {

                        // Restore the AppBar Expanded State
                        expandToolbar(true);

                        // Refreshes the Current Contents
                        onRefresh();
                    }

                    // Return Tests
                    return mRefreshContentButton == view;
                }
            });
        }

        /**
         * The footer is visible only when buckets and cards are non-empty, the same rule used for
         * separators.
         */
        @Override
        public void configFooterHolder(View footerView) {

            //
            // Updates the content button visibility
            //
            footerView.setVisibility(viewSeparatorIsVisible(footerView) ? View.VISIBLE : View.GONE);
        }
    }

    /**
     * Callback to react on bucket clicks.
     */
    public interface BucketClickCallback {

        /**
         * Returning true from openBucket reports that the bucket click was handled.
         */
        public boolean openBucket(final Bucket bucket);
    }
}
