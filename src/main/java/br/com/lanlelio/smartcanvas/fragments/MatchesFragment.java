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
import br.com.lanlelio.smartcanvas.helpers.TrackerHelper;
import br.com.lanlelio.smartcanvas.managers.CardsManager;
import br.com.lanlelio.smartcanvas.managers.JobsManager;
import br.com.lanlelio.smartcanvas.managers.MatchesManager;
import br.com.lanlelio.smartcanvas.managers.jobs.CardActivityJob;
import br.com.lanlelio.smartcanvas.models.cards.Bucket;
import br.com.lanlelio.smartcanvas.models.cards.Card;
import br.com.lanlelio.smartcanvas.models.cards.base.BlockContent;
import br.com.lanlelio.smartcanvas.models.cards.collections.Buckets;
import br.com.lanlelio.smartcanvas.models.cards.collections.Cards;
import br.com.lanlelio.smartcanvas.models.cards.helpers.MatchesCardsHelper;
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
import br.com.lanlelio.smartcanvas.views.ToolbarView;

import butterknife.Bind;
import butterknife.ButterKnife;

import java.util.HashMap;
import java.util.TimeZone;

import jp.wasabeef.recyclerview.adapters.AnimationAdapter;
import jp.wasabeef.recyclerview.adapters.SlideInBottomAnimationAdapter;
import jp.wasabeef.recyclerview.animators.BaseItemAnimator;
import jp.wasabeef.recyclerview.animators.ScaleInAnimator;

public class MatchesFragment extends CategoryBaseFragment
		implements SwipeRefreshLayout.OnRefreshListener, SectionedCardsListAdapter.SeparatorsInterface,
			CardsManager.BackgroundExecutor<Buckets>, CardView.CardActionCallback {

	// Constants
	public static final String EXTRA_CARDS_VIEW_TYPE = "cards_view_type";
	public static final String EXTRA_SHOW_REFRESH_FOOTER = "show_refresh_footer";
	public static final String EXTRA_SHOW_STICKY_HEADERS = "show_sticky_headers";
	/**
	 * Formatted with the query. A null query yields "layout_manager_state_(null)", which is the
	 * single key save, restore and remove use here.
	 */
	private static final String PRIVATE_EXTRA_LAYOUT_MANAGER_STATE = "layout_manager_state_(%s)";

	// Fields
	private RefreshCardsViewHolder mRefreshContentViewHolder;

	@Bind(R.id.cards_swipe_container)
	protected PullToRefreshLayout mSwipeLayout;

	@Bind(R.id.matches_container)
	protected MovableRecyclerView mCardsRecyclerView;

	protected CardsListAdapter mCardsListAdapter;
	protected SectionedCardsListAdapter mSectionedCardsListAdapter;

	protected CardView.CardViewType mCardViewType;
	protected CardView.CardActionCallback mCardsActionCallback;

	protected MatchesCardsHelper mMatchesCardsHelper;

	protected Buckets mBuckets;
	protected Cards mCards;

	// Methods
	@Override
	public void onCreate(Bundle savedInstanceState) {

		// Super Method Call
		super.onCreate(savedInstanceState);

		// Setting Refresh View Holder
		if(getArguments().getBoolean(EXTRA_SHOW_REFRESH_FOOTER, false)) {

			// Inflated without attaching to a parent. RefreshCardsViewHolder sets its own
			// LayoutParams for that reason.
			mRefreshContentViewHolder = new RefreshCardsViewHolder(
				LayoutInflater.from(getBaseActivity()).inflate(R.layout.view_refresh_cards, mCardsRecyclerView, false)
			);

		} else {

			mRefreshContentViewHolder = null;

		}

	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

		//region Inflating and Binding Views
		// Inflating View
		View view = createView(R.layout.fragment_matches, inflater, container);
		//endregion

		//region Setting Up SwipeLayout
		if(getCurrentTheme() != null) {

			mSwipeLayout.setOnRefreshListener(this);
			mSwipeLayout.setTheme(getCurrentTheme());

		}
		//endregion

		//region Setting Up RecyclerView Container
		// Setting Space Item Decoration
		mCardsRecyclerView.addItemDecoration(SpaceDividerItemDecorationUtils.getSpaceInstance(getBaseActivity()));

		// Setting RecyclerView Has Fixed Size
		mCardsRecyclerView.setHasFixedSize(true);

		// Adding Item Animator
		BaseItemAnimator mItemAnimator = new ScaleInAnimator(new OvershootInterpolator(1));

		mItemAnimator.setAddDuration(getResources().getInteger(R.integer.animation_time_default));
		mItemAnimator.setRemoveDuration(getResources().getInteger(R.integer.animation_time_default));
		mItemAnimator.setMoveDuration(getResources().getInteger(R.integer.animation_time_default));
		mItemAnimator.setChangeDuration(getResources().getInteger(R.integer.animation_time_default));

		mCardsRecyclerView.setItemAnimator(mItemAnimator);

		// Configuring LayoutManager
		if(!ConstantsHelper.usesStaggeredGrid) configLayoutManager(mCardsRecyclerView, true);
		//endregion

		//region Getting Filter and Configuration Fields
		mCategory = (Category) getArguments().getSerializable("cards_category");
		// A missing view type argument falls back to FullCard.
		mCardViewType = getArguments().containsKey(EXTRA_CARDS_VIEW_TYPE)
				? (CardView.CardViewType) getArguments().getSerializable(EXTRA_CARDS_VIEW_TYPE)
				: CardView.CardViewType.FullCard;
		//endregion

		// Returning View
		return view;

	}

	/**
	 * Runs on every return to the screen. It re-applies the category filter to the buckets already
	 * held, and loadCards(false) fetches only if no data is present or an update is flagged.
	 */
	@Override
	public void onStart() {

		// Super Method Call
		super.onStart();

		// Enabling Card Actions
		setCardActionsEnabled(true);

		// Configuring Toolbar
		ToolbarView toolbar = mBaseActivity.getToolbarView();

		if(toolbar != null && mCategory != null)
			toolbar.setTitle(mCategory.getMenuTitle());

		// Configuring Swipe Layout
		mSwipeLayout.setEnabled(true);
		mSwipeLayout.setRefreshing(false);

		// Updating Previous Cards List
		if(mCardsListAdapter != null) updateCardsList(true);

		// Loading Matches Cards
		loadCards(false);

		// Updating Buckets
		mBuckets = processResult(mBuckets);

		// Setting AppBarLayout Listener
		AppBarLayout mAppBarLayout = getAppBarLayout();

		if(mAppBarLayout != null)
			mAppBarLayout.addOnOffsetChangedListener(this);

	}

	/**
	 * Cancels the outstanding request and blocks card actions and pulls while the fragment is
	 * stopped.
	 */
	@Override
	public void onStop() {

		// Super Method Call
		super.onStop();

		// Cancelling Last Request
		mLastCall = getCardsManager().setCancelCallback(mLastCall, null);

		// Disabling Card Actions
		setCardActionsEnabled(false);

		// Configuring Swipe Layout
		mSwipeLayout.setEnabled(false);
		mSwipeLayout.setRefreshing(false);

		// Removing AppBarLayout Listener
		AppBarLayout mAppBarLayout = getAppBarLayout();

		if(mAppBarLayout != null)
			mAppBarLayout.removeOnOffsetChangedListener(this);

	}

	@Override
	public void onDestroy() {

		// Super Method Call
		super.onDestroy();

	}

	/**
	 * The layout state goes into the hosting Intent's extras rather than outState.
	 * configLayoutManager reads it back and then removes it.
	 */
	@Override
	public void onSaveInstanceState(Bundle outState) {

		// Saving Current Layout State
		saveLayoutManagerState(null, getLayoutManager(mCardsRecyclerView));

		// Super Method Call
		super.onSaveInstanceState(outState);

	}

	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {

		// Super Method Call
		super.onCreateOptionsMenu(menu, inflater);

	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {

		// Item Not Handled
		return false;

	}

	@Override
	public void onPrepareOptionsMenu(Menu menu) {

		// Is Activity Alive?
		if(!isAdded()) return;

		// Super Method Call
		super.onPrepareOptionsMenu(menu);

    }

	/**
	 * Pull-to-refresh is enabled only while the app bar is fully expanded (offset 0), so a
	 * downward drag on a collapsed bar scrolls instead of refreshing.
	 */
	@Override
	public void onOffsetChanged(AppBarLayout appBarLayout, int offset) {

		// Configuring Swipe Layout
		mSwipeLayout.setEnabled(offset == 0);

	}

	@Override
	public void onFragmentRefresh(Boolean reload) {

		// Reloading Matches Cards
		if(reload != null) loadCards(reload);

	}

	@Override
	public void onRefresh() {

		// Failures are logged and never propagated out of the refresh listener.
		try {

			// Scrolling RecyclerView to Top
			scrollScreenToTop(false);

			// Loading Matches Cards
			if(mMatchesCardsHelper != null)
				refreshCards();

			else loadCards(true);

		} catch(Exception e) {

			e.printStackTrace();
			AppHelper.logException(e);

		}

	}

	/**
	 * Drops all loaded data and empties the list before a forced full load. It also runs the
	 * reload footer's tap action.
	 */
	private void onReload() {

		// Scrolling RecyclerView to Top
		scrollScreenToTop(false);

		// Checking Previous Data
		if(mBuckets != null) mBuckets.clear();
		if(mCards != null) mCards.clear();

		// Resetting Data References
		mBuckets = null;
		mCards = null;

		// Clearing ListView
		configBucketsListView(null, null);

		// Loading Matches Cards
		loadCards(true);

	}



	@Override
	public void configQuery() {

	}



	/**
	 * Update Cards List
	 *
	 * @param updateAdapter - If True, Refreshes Cards List Adapter
	 */
	public synchronized void updateCardsList(boolean updateAdapter) {

		// Configuring ListView
		if(mBuckets != null) {

			if(mBuckets.isVoid() || mCards.isEmpty()) showEmptyState();
			else hideBlankState();

		}

		// Updating ListView
		if(updateAdapter && mCardsListAdapter != null) {

			// Both adapters are created together in configBucketsListView and cleared together in
			// loadCards. Checking mCardsListAdapter therefore stands for both.
			mSectionedCardsListAdapter.setCards(mCards);

			// Updating AppBar Behavior
			updateAppBarBehavior(mCardsRecyclerView);

		}

	}

	public Buckets getBuckets() {

		return mBuckets;

	}

	public HashMap<BlockContent.BlockContentCategory, Integer> getLayoutMap() {

		HashMap<BlockContent.BlockContentCategory, Integer> layoutMap = new HashMap<>();

		// Only FullCard and MiniCard are mapped. Any other view type gets an empty map.
		switch(mCardViewType) {

			case FullCard:

				layoutMap.put(BlockContent.BlockContentCategory.Person, R.layout.view_card_vertical_person);
				layoutMap.put(BlockContent.BlockContentCategory.Image, R.layout.view_card_vertical_image);
				layoutMap.put(BlockContent.BlockContentCategory.Attachment, R.layout.view_card_vertical_attachment);
				layoutMap.put(BlockContent.BlockContentCategory.Text, R.layout.view_card_vertical_text);
				layoutMap.put(BlockContent.BlockContentCategory.Event, R.layout.view_card_vertical_event);

				break;

			case MiniCard:

				layoutMap.put(BlockContent.BlockContentCategory.Person, R.layout.view_card_horizontal_person);
				layoutMap.put(BlockContent.BlockContentCategory.Image, R.layout.view_card_horizontal_image);
				layoutMap.put(BlockContent.BlockContentCategory.Attachment, R.layout.view_card_horizontal_attachment);
				layoutMap.put(BlockContent.BlockContentCategory.Text, R.layout.view_card_horizontal_text);
				layoutMap.put(BlockContent.BlockContentCategory.Event, R.layout.view_card_horizontal_event);

				break;

		}

		return layoutMap;

	}

	public void setCardsActionCallback(CardView.CardActionCallback callback) {

		mCardsActionCallback = callback;

	}

	/**
	 * A card already in its bucket is not inserted twice. A position outside the bucket's list
	 * throws, the exception is only printed, and the list is not refreshed.
	 */
	public void addCard(Card card, int position) {

		try {

			// Inserting Card into Bucket
			Bucket bucket = card.getBucket();

			Cards cards = bucket.getCards();

			if(!cards.contains(card))
				cards.add(position, card);

			// Updating List
			updateCardsList(true);

		} catch(Exception e) {

			e.printStackTrace();

		}

	}

	/**
	 * Cards missing from their bucket are left alone. The list is refreshed either way unless an
	 * exception is thrown.
	 */
	public void removeCard(Card card) {

		try {

			// Removing Card From Bucket
			Bucket bucket = card.getBucket();

			Cards cards = bucket.getCards();

			if(cards.contains(card))
				cards.remove(card);

			// Updating List
			updateCardsList(true);

		} catch(Exception e) {

			e.printStackTrace();

		}

	}

	public Card getCardById(long id) {

		// Returns null before the first successful load.
		return mCards != null ? mCards.findById(id) : null;

	}



	// Async Methods
	/**
	 * Get Matches Manager Load Cards Callback
	 */
	public MatchesManager.MatchesManagerCallback getLoadCardsCallback(final boolean forceUpdate) {

		// Creating Callback
		return new MatchesManager.MatchesManagerCallback() {

			// The fields are updated even when the fragment is detached, so the data is there when
			// the view returns. UI work runs only while it is added.
			@Override
			public void onSuccess(MatchesCardsHelper matchesCardsHelper) {

				// Updating Fields
				mMatchesCardsHelper = matchesCardsHelper;

				mBuckets = mMatchesCardsHelper.getBuckets();
				mCards = mBuckets.getAllCards(true);

				// Checking Current Activity Status
				if(isAdded()) {

					// Updating Fragment Status
					setLoadingState(false);

					// Configuring List
					configBucketsListView(mBuckets, mCards);

					// Checking If Buckets is Defined
					if(mBuckets == null)
						showErrorState();

					// Checking Loaded Buckets
					else if(!mBuckets.isVoid() && !mCards.isEmpty())
						hideBlankState();

					else showEmptyState();

					// Accepting Scroll Refresh Again
					mSwipeLayout.setRefreshing(false);
					mSwipeLayout.setEnabled(true);

				}

				// Printing Into Log
				try {

					// Logging is wrapped so that a missing date or a formatting failure cannot
					// break the callback.
					Log.d(getClass().getSimpleName(), "Matches Loaded! -> " + DateHelper.formatDate(mBuckets.getDate(), 1, TimeZone.getDefault()));

				} catch(Exception e) {

				}

			}

			@Override
			public void onError(Exception error) {

				// Updating Fields
				mMatchesCardsHelper = null;

				mBuckets = null;
				mCards = null;

				// Checking Current Activity Status
				if(isAdded()) {

					// Updating Fragment Status
					setLoadingState(false);

					// Configuring List
					configBucketsListView(mBuckets, mCards);
					showErrorState();

					// Accepting Scroll Refresh Again
					mSwipeLayout.setRefreshing(false);
					mSwipeLayout.setEnabled(true);

					// Showing Error Message
					showSnackbar(forceUpdate && !hasBlankState() ? getString(R.string.cards_list_unavailable) : getString(R.string.snackbar_load_error));

				}

				// Printing Into Log
				try {

					Log.e(getClass().getSimpleName(), "Loading Matches Failed...", error);

				} catch(Exception e) {

				}

			}

		};

	}

	/**
	 * Get Matches Manager Refresh Cards Callback
	 */
	public MatchesManager.MatchesManagerCallback getRefreshCardsCallback() {

		// Creating Callback
		return new MatchesManager.MatchesManagerCallback() {

			@Override
			public void onSuccess(MatchesCardsHelper matchesCardsHelper) {

				// Updating Fields
				mMatchesCardsHelper = matchesCardsHelper;

				// The existing Cards instance is refilled rather than replaced, and the sectioned
				// adapter is updated in place without rebuilding the adapters.
				mBuckets = mMatchesCardsHelper.getBuckets();
				mCards.replaceAll(mBuckets.getAllCards(true));

				// Checking Current Activity Status
				if(isAdded()) {

					// Updating Fragment Status
					setLoadingState(false);

					// Updating Cards List
					mSectionedCardsListAdapter.setCards(mCards);

					// Updating AppBar Behavior
					updateAppBarBehavior(mCardsRecyclerView);

					// Checking If Buckets is Defined
					if(mBuckets == null)
						showErrorState();

					// Checking Loaded Buckets
					else if(!mBuckets.isVoid() && !mCards.isEmpty())
						hideBlankState();

					else showEmptyState();

					// Accepting Scroll Refresh Again
					mSwipeLayout.setRefreshing(false);

				}

				// Printing Into Log
				try {

					Log.d(getClass().getSimpleName(), "Matches Refreshed! -> " + DateHelper.formatDate(mBuckets.getDate(), 1, TimeZone.getDefault()));

				} catch(Exception e) {

				}

			}

			// A failed refresh keeps the previous data. The error state shows only when nothing
			// usable is loaded.
			@Override
			public void onError(Exception error) {

				// Checking Current Activity Status
				if(isAdded()) {

					// Updating Fragment Status
					setLoadingState(false);

					// Updating Cards List
					mCardsListAdapter.notifyDataSetChanged();

					// Updating AppBar Behavior
					updateAppBarBehavior(mCardsRecyclerView);

					// Checking Loaded Buckets
					if(mBuckets == null || mBuckets.isVoid()
							|| mCards == null || mCards.isEmpty())
						showErrorState();

					else hideBlankState();

					// Accepting Scroll Refresh Again
					mSwipeLayout.setRefreshing(false);

					// Showing Error Message
					showSnackbar(!hasBlankState() ? getString(R.string.cards_list_unavailable) : "");

				}

				// Printing Into Log
				try {

					Log.e(getClass().getSimpleName(), "Refreshing Matches Failed...", error);

				} catch(Exception e) {

				}

			}

		};

	}

	/**
	 * Fetches only when forced, when flagged by mNeedUpdateContents, or when nothing is loaded and
	 * no load is running. Otherwise the call does nothing.
	 */
	public void loadCards(boolean forceUpdate) {

		// Checking Current Activity Status
		if(isAdded()) {

			// Getting Callback Instance
			MatchesManager.MatchesManagerCallback callback = getLoadCardsCallback(forceUpdate);

			// Validating Arguments
			if(forceUpdate || mNeedUpdateContents
					|| (mBuckets == null && !isLoading())) {

				// Updating Fragment Status
				setLoadingState(true);
				hideBlankState();

				// Stopping Refresh Animation
				mSwipeLayout.setRefreshing(false);

				// Disabling Scroll Events
				mSwipeLayout.setEnabled(false);

				// Cleaning RecyclerContainer Fields
				mCards = null;
				mBuckets = null;

				// Cleaning RecyclerContainer Views
				if(mCardsListAdapter != null) {

					mCardsListAdapter.clearCards(false);
					mCardsListAdapter = null;

				}

				if(mSectionedCardsListAdapter != null) {

					mSectionedCardsListAdapter.setAdapters(null, null);
					mSectionedCardsListAdapter = null;

				}

				mCardsRecyclerView.invalidateItemDecorations();
				mCardsRecyclerView.setAdapter(null);
				mCardsRecyclerView.removeAllViews();

				// Configuring Layout Manager
				configLayoutManager(mCardsRecyclerView, ConstantsHelper.usesStaggeredGrid);

				// Disabling Update Flag
				mNeedUpdateContents = false;

				// Loading Matches Cards
				mLastCall = getMatchesManager().cancelCall(mLastCall, null);
				mLastCall = getMatchesManager().loadMatches(callback);

			}

		}

	}

	public void refreshCards() {

		// Checking Current Activity Status
		if(isAdded()) {

			// Getting Callback Instance
			MatchesManager.MatchesManagerCallback callback = getRefreshCardsCallback();

			// Currently Loading Content?
			if(!isLoading()) {

				// Hiding Blank State
				hideBlankState();

				// Showing Refresh Animation
				mSwipeLayout.setRefreshing(true);

				// Refreshing Matches Cards
				mLastCall = getMatchesManager().cancelCall(mLastCall, null);
				// The refresh reuses the helper from the last successful load.
				mLastCall = getMatchesManager().loadMatches(mMatchesCardsHelper, callback);

			}

		}

	}

	/**
	 * The result is filtered by the current category. It comes back unchanged when it or the
	 * category is null.
	 */
	@Override
	public Buckets processResult(Buckets result) {

		// Formatting Buckets & Cards
		return result != null && mCategory != null ? result.filterAndFormatBuckets(mCategory) : result;

	}

	/**
	 * Errors such as a missing layout manager are printed and swallowed.
	 */
	@Override
	public void scrollScreenToTop(boolean smooth) {

		try {

			// Scrolling To Top
			RecyclerView.LayoutManager mLayoutManager = mCardsRecyclerView.getLayoutManager();

			if(smooth) {

				mLayoutManager.smoothScrollToPosition(mCardsRecyclerView, null, 0);

			} else {

				mLayoutManager.scrollToPosition(0);

			}

		} catch(Exception e) {

			e.printStackTrace();

		}

	}

	@Override
	public boolean isToolbarScrollable() {

		return true;

	}



	// Layout Methods
	protected void configLayoutManager(RecyclerView recyclerView, boolean forceUpdate) {

		// Defining Final Layout Manager
		RecyclerView.LayoutManager finalLayoutManager = getLayoutManager(recyclerView);
		Category.ScreenType screenType;

		if(mCategory != null)
			screenType = mCategory.getScreenType();
		else screenType = Category.ScreenType.CARDS_LIST;

		// Configuring and Attaching Layout Manager
		if(finalLayoutManager != null) {

			// Already Created One?
			if(forceUpdate) {

				// Detaching View
				finalLayoutManager.onDetachedFromWindow(recyclerView);
				finalLayoutManager = null;

				// Detaching Layout Manager
				recyclerView.setLayoutManager(null);

			} else {

				return;

			}

		}

		// Using Linear Layout Manager?
		if(ConstantsHelper.gridLayoutManagerClass == LinearLayoutManager.class) {

			// Configuring Layout Manager
			LinearLayoutManager linearLayoutManager = new LinearLayoutManager(getBaseActivity(), LinearLayoutManager.VERTICAL, false);

			linearLayoutManager.setSmoothScrollbarEnabled(true);

			// Defining Variable
			finalLayoutManager = linearLayoutManager;

		}

		// Using Grid Layout Manager?
		if(ConstantsHelper.gridLayoutManagerClass == GridLayoutManager.class) {

			// Configuring Layout Manager
			GridLayoutManager gridLayoutManager = new GridLayoutManager(getBaseActivity(), WindowUtils.getInstance(getBaseActivity()).getLayoutForScreenType(screenType), GridLayoutManager.VERTICAL, false);

			gridLayoutManager.setSmoothScrollbarEnabled(true);

			// Defining Variable
			finalLayoutManager = gridLayoutManager;

		}

		// Using Staggered Grid Layout Manager?
		if(ConstantsHelper.gridLayoutManagerClass == StaggeredGridLayoutManager.class) {

			// Configuring Layout Manager
			StaggeredGridLayoutManager staggeredGridLayoutManager = new StaggeredGridLayoutManager(WindowUtils.getInstance(getBaseActivity()).getLayoutForScreenType(screenType), StaggeredGridLayoutManager.VERTICAL);

			// Disabling Reverse Layout
			staggeredGridLayoutManager.setReverseLayout(false);

			// Defining Variable
			finalLayoutManager = staggeredGridLayoutManager;

		}

		// Restoring Saved Layout State
		restoreLayoutManagerState(null, finalLayoutManager);

		// Attaching Layout Manager
		recyclerView.setLayoutManager(finalLayoutManager);

		// Cleaning Saved Layout State
		removeLayoutManagerState(null);

	}

	protected RecyclerView.LayoutManager getLayoutManager(RecyclerView recyclerView) {

		return recyclerView != null ? recyclerView.getLayoutManager() : null;

	}

	protected void saveLayoutManagerState(String query, RecyclerView.LayoutManager layoutManager) {

		// Defining Layout Manager State Key
		final String LAYOUT_MANAGER_STATE_KEY = String.format(PRIVATE_EXTRA_LAYOUT_MANAGER_STATE, query);

		// Saving Layout Manager State
		try {

			getIntent().putExtra(LAYOUT_MANAGER_STATE_KEY, layoutManager.onSaveInstanceState());

		} catch(Exception e) {

			e.printStackTrace();

		}

	}

	protected void restoreLayoutManagerState(String query, RecyclerView.LayoutManager layoutManager) {

		// Defining Layout Manager State Key
		final String LAYOUT_MANAGER_STATE_KEY = String.format(PRIVATE_EXTRA_LAYOUT_MANAGER_STATE, query);

		// Loading Previous Layout State
		try {

			layoutManager.onRestoreInstanceState(getIntent().getParcelableExtra(LAYOUT_MANAGER_STATE_KEY));

		} catch(Exception e) {

			e.printStackTrace();

		}

	}

	protected void removeLayoutManagerState(String query) {

		// Defining Layout Manager State Key
		final String LAYOUT_MANAGER_STATE_KEY = String.format(PRIVATE_EXTRA_LAYOUT_MANAGER_STATE, query);

		// Clearing Previous Saved Instance
		try {

			getIntent().removeExtra(LAYOUT_MANAGER_STATE_KEY);

		} catch(Exception e) {

			e.printStackTrace();

		}

	}



	// Card Actions
	private synchronized boolean isCardActionsEnabled() {

		// The RecyclerView's enabled flag doubles as the gate for every card action. Before the
		// view is bound, actions count as disabled.
		return mCardsRecyclerView != null ? mCardsRecyclerView.isEnabled() : false;

	}

	private synchronized void setCardActionsEnabled(boolean enabled) {

		// A delay of -1 means the flag is applied at once.
		setCardActionsEnabled(enabled, -1);

	}

	/**
	 * Any delay of 0 or more posts to the main thread. The posted task calls the one-argument
	 * overload, so it applies the flag and never re-posts.
	 */
	private synchronized void setCardActionsEnabled(final boolean enabled, final long delay) {

		// Checking if a Delay Was Defined
		if(delay >= 0) {

			// Performing Action with Delay
			AppHelper.postToMainThreadDelayed(new Runnable() {

				@Override
				public void run() {

					setCardActionsEnabled(enabled);

				}

			}, delay);

		} else {

			// Performing Action Without Delay
			if(mCardsRecyclerView != null)
				mCardsRecyclerView.setEnabled(enabled);

		}

	}

	protected UserActionCallback getUserActionCallback(CardView cardView) {

		return new UserActionCallback(cardView);

	}

	protected class UserActionCallback implements JobsManager.CardsJobsCallback<JobsManager.CardActivityJobIndicator> {

		// Fields
		protected final CardView mCardView;
		protected final Card mCard;

		protected boolean mHasSnackbarFeedback;


		// Methods
		public UserActionCallback(CardView cardView) {

			// Setting Variables
			mCardView = cardView;
			mCard = cardView.getCard();

		}

		/**
		 * Snackbar feedback is used only when the card view does not show this action itself. The
		 * action button stays disabled until the job is persisted.
		 */
		public UserActionCallback onUserActionRequested(CardActivityJob.CardActivityAction cardAction) {

			// Printing Into Log
			Log.d(UserActionCallback.class.getSimpleName(), "onUserActionRequested: " + mCard.toString());

			// Defining Variables
			mHasSnackbarFeedback = !mCardView.isUserActionVisible(cardAction);

			// Defining Behavior for Actions
			if(isAdded()) {

				// Delete?
				if(cardAction.equals(CardActivityJob.CardActivityAction.DELETE))
					mSectionedCardsListAdapter.removeCard(mCard);

				else mCardsListAdapter.notifyDataSetChanged();

				// Updating View
				mCardView.setUserActionEnabled(cardAction, false);

			}

			// Returning Callback
			return this;

		}

		@Override
		public void onJobStatusUpdated(JobsManager.CardActivityJobIndicator jobIndicator) throws Exception {

			// Printing Into Log
			Log.i(UserActionCallback.class.getSimpleName(), "onJobStatusUpdated -> " + jobIndicator.getStatus() + " | ERROR -> " + (jobIndicator.getStatus() == JobsManager.JobStatusIndicator.JobStatus.ERROR ? jobIndicator.getError() : "NULL"));

			// Defining Variables
			CardActivityJob cardActivityJob = jobIndicator.getJob();

			final Card card = cardActivityJob.getCard();
			final CardActivityJob.CardActivityAction cardAction = cardActivityJob.getCardAction();

			// Checking Persisted Job for Displayed Card
			if(isAdded() && jobIndicator.getStatus() == JobsManager.JobStatusIndicator.JobStatus.PERSISTED
					&& mCard.equals(card)) {

				// Updating View
				mCardView.setUserActionEnabled(cardAction, true);
				mCardView.updateActionButton(cardAction);

				// Updating Display
				updateCardsList(false);

			}

		}

		@Override
		public void onJobTerminated(JobsManager.CardActivityJobIndicator jobIndicator) throws Exception {

			// Printing Into Log
			Log.i(UserActionCallback.class.getSimpleName(), "onJobTerminated -> " + jobIndicator.getStatus() + " | ERROR -> " + (jobIndicator.getStatus() == JobsManager.JobStatusIndicator.JobStatus.CANCELED ? jobIndicator.getError() : "NULL"));

			// Defining Variables
			CardActivityJob cardActivityJob = jobIndicator.getJob();

			final Card card = cardActivityJob.getCard();
			final CardActivityJob.CardActivityAction cardAction = cardActivityJob.getCardAction();

			// Defining Behavior for Actions
			switch(jobIndicator.getStatus()) {

				// Feedback runs only for the card this callback was created for and only while the
				// fragment is added.
				case SUCCESS:

					// Checking Displayed Card
					if(isAdded() && mCard.equals(card)) {

						// Event Category? (No Tracking)
						if(card.getMainCategory() == BlockContent.BlockContentCategory.Event) {

						}

						// Bookmark Actions (No Tracking)
						if(cardAction != CardActivityJob.CardActivityAction.PIN
								&& cardAction == CardActivityJob.CardActivityAction.UNPIN) {

						}

						// Listening to Card Actions Feedback
						View.OnClickListener mUndoButtonClickListener = new View.OnClickListener() {
							@Override
							public void onClick(View view) {

								// Defining Behavior
								switch(cardAction) {

									case ADD_LIKE:
									case REMOVE_LIKE:

										toggleLikeCard(mCardView, mCard, mHasSnackbarFeedback);
										break;

									case ADD_DISLIKE:
									case REMOVE_DISLIKE:

										toggleDislikeCard(mCardView, mCard, mHasSnackbarFeedback);
										break;

									case PIN:
									case UNPIN:

										togglePinCard(mCardView, mCard, mHasSnackbarFeedback);
										break;

								}

							}
						};

						// Defining Behavior
						switch(cardAction) {

							case ADD_LIKE:

								// Showing Feedback
								if(mHasSnackbarFeedback)
									showSnackbar(R.string.snackbar_liked_message);

								break;

							case REMOVE_LIKE:

								// Showing Feedback
								if(mHasSnackbarFeedback)
									showSnackbar(R.string.snackbar_undo_liked_message);

								break;

							case ADD_DISLIKE:

								// Showing Feedback
								if(mHasSnackbarFeedback)
									showSnackbar(R.string.snackbar_disliked_message);

								break;

							case REMOVE_DISLIKE:

								// Showing Feedback
								if(mHasSnackbarFeedback)
									showSnackbar(R.string.snackbar_undo_disliked_message);

								break;

							case PIN:

								// Showing Feedback
								if(mHasSnackbarFeedback)
									showSnackbar(R.string.snackbar_added_to_bookmarks_message);

								break;

							case UNPIN:

								// Showing Feedback
								if(mHasSnackbarFeedback)
									showSnackbar(R.string.snackbar_removed_from_bookmarks_message);

								break;

							case DELETE:

								// Showing Feedback
								if(mHasSnackbarFeedback)
									showSnackbar(R.string.snackbar_deleted_message);

								break;

						}

					}

					break;

				// A cancelled job logs its error and shows nothing to the user.
				case CANCELED:

					// Printing Stack Trace
					Exception exception = jobIndicator.getError();

					exception.printStackTrace();
					Log.e(getClass().getSimpleName(), "onException: " + mCard.toString());

					break;

			}

		}

	}



	// CardViewHolder Actions
	@Override
	public boolean openCard(CardView cardView, Card card) {

		// Stopping Refresh Animation
		mSwipeLayout.setRefreshing(false);

		// Checking Card Actions State
		if(!isCardActionsEnabled()
				|| (mCardsActionCallback != null && mCardsActionCallback.openCard(cardView, card))) return true;

		// Disabling Card Actions
		setCardActionsEnabled(false);

		// Storing Global References
		Cards cards = mCards;

		// Starting Card Details Activity
		Intent intent = new Intent(getBaseActivity(), CardsDetailsActivity.class);

		// Large objects are stored in shared memory and only their keys are put in the Intent.
		intent.putExtra("cards_cached_key", SharedMemoryUtils.SharedMemoryEntry.storeGlobal(cards));
		intent.putExtra("card_cached_key", SharedMemoryUtils.SharedMemoryEntry.storeGlobal(card));
		intent.putExtra("opened_from_matches", getArguments().getBoolean("opened_from_matches", true));
		intent.putExtra("android.support.PARENT_ACTIVITY", getBaseActivity().getClass().getName());

		// Running Card Details Activity
		startActivity(intent);
		mBaseActivity.overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_left);

		// Scheduling to Enable Card Actions
		setCardActionsEnabled(true, 500);

		// Returning Flag
		return true;

	}

	@Override
	public boolean openCardComments(CardView cardView, Card card, boolean createMode, boolean viewLast) {

		// Stopping Refresh Animation
		mSwipeLayout.setRefreshing(false);

		// Checking Card Actions State
		if(!isCardActionsEnabled()
				|| (mCardsActionCallback != null && mCardsActionCallback.openCardComments(cardView, card, createMode, viewLast))) return true;

		// Disabling Card Actions
		setCardActionsEnabled(false);

		// Starting Comment Card Activity
		Intent intent = new Intent(getBaseActivity(), CardCommentsActivity.class);

		intent.putExtra("card_cached_key", SharedMemoryUtils.SharedMemoryEntry.storeGlobal(card));
		intent.putExtra("comment_create_mode", createMode);
		intent.putExtra("comment_view_last_mode", viewLast);
		intent.putExtra("android.support.PARENT_ACTIVITY", getBaseActivity().getClass().getName());

		// Running Comments Activity
		startActivity(intent);
		mBaseActivity.overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_left);

		// Scheduling to Enable Card Actions
		setCardActionsEnabled(true, 500);

		// Returning Flag
		return true;

	}

	@Override
	public boolean toggleLikeCard(CardView cardView, Card card, boolean showFeedback) {

		// Checking Card Actions State
		if(!isCardActionsEnabled()
				|| (mCardsActionCallback != null
				&& mCardsActionCallback.toggleLikeCard(cardView, card, showFeedback))) return true;

		// Disabling Card Actions
		setCardActionsEnabled(false);

		// Defining Behavior
		if(card.getUserActivity().isLike()) {

			// Removing Like
			getJobsManager().enqueueCardActivity(CardActivityJob.CardActivityAction.REMOVE_LIKE, card, getUserActionCallback(cardView).onUserActionRequested(CardActivityJob.CardActivityAction.REMOVE_LIKE));

		} else {

			// Tracking Action
			HashMap<String, String> trackingProperties = TrackerHelper.getTrackingProperties(card);
			trackingProperties.put("Card State", "Closed");

			Tracker.getInstance().trackEvent("[TW16] Card Loved", trackingProperties);

			// Adding Like
			getJobsManager().enqueueCardActivity(CardActivityJob.CardActivityAction.ADD_LIKE, card, getUserActionCallback(cardView).onUserActionRequested(CardActivityJob.CardActivityAction.ADD_LIKE));

		}

		// Enabling Card Actions
		setCardActionsEnabled(true);

		// Returning Flag
		return true;

	}

	@Override
	public boolean toggleDislikeCard(CardView cardView, Card card, boolean showFeedback) {

		// Checking Card Actions State
		if(!isCardActionsEnabled()
				|| (mCardsActionCallback != null
				&& mCardsActionCallback.toggleDislikeCard(cardView, card, showFeedback))) return true;

		// Disabling Card Actions
		setCardActionsEnabled(false);

		// Defining Behavior
		if(card.getUserActivity().isDislike()) {

			// Removing Dislike
			getJobsManager().enqueueCardActivity(CardActivityJob.CardActivityAction.REMOVE_DISLIKE, card, getUserActionCallback(cardView).onUserActionRequested(CardActivityJob.CardActivityAction.REMOVE_DISLIKE));

		} else {

			// Adding Dislike
			getJobsManager().enqueueCardActivity(CardActivityJob.CardActivityAction.ADD_DISLIKE, card, getUserActionCallback(cardView).onUserActionRequested(CardActivityJob.CardActivityAction.ADD_DISLIKE));

		}

		// Enabling Card Actions
		setCardActionsEnabled(true);

		// Returning Flag
		return true;

	}

	@Override
	public boolean togglePinCard(CardView cardView, Card card, boolean showFeedback) {

		// Checking Card Actions State
		if(!isCardActionsEnabled()
				|| (mCardsActionCallback != null
				&& mCardsActionCallback.togglePinCard(cardView, card, showFeedback))) return true;

		// Disabling Card Actions
		setCardActionsEnabled(false);

		// Defining Behavior
		if(card.getUserActivity().isPin()) {

			// Removing Pin
			getJobsManager().enqueueCardActivity(CardActivityJob.CardActivityAction.UNPIN, card, getUserActionCallback(cardView).onUserActionRequested(CardActivityJob.CardActivityAction.UNPIN));

		} else {

			// Tracking Action
			HashMap<String, String> trackingProperties = TrackerHelper.getTrackingProperties(card);
			trackingProperties.put("Card State", "Closed");

			Tracker.getInstance().trackEvent("[TW16] Card Bookmarked", trackingProperties);

			// Adding Pin
			getJobsManager().enqueueCardActivity(CardActivityJob.CardActivityAction.PIN, card, getUserActionCallback(cardView).onUserActionRequested(CardActivityJob.CardActivityAction.PIN));

		}

		// Enabling Card Actions
		setCardActionsEnabled(true);

		// Returning Flag
		return true;

	}

	@Override
	public boolean shareCard(CardView cardView, Card card) {

		// Checking Card Actions State
		if(!isCardActionsEnabled()
				|| (mCardsActionCallback != null
				&& mCardsActionCallback.shareCard(cardView, card))) return true;

		// Tracking Action
		HashMap<String, String> trackingProperties = TrackerHelper.getTrackingProperties(card);
		trackingProperties.put("Card State", "Closed");

		Tracker.getInstance().trackEvent("[TW16] Card Shared", trackingProperties);

		// Disabling Card Actions
		setCardActionsEnabled(false);

		// Sharing Card
		ShareUtils.shareCard(getActivity(), card);

		mCardsListAdapter.notifyDataSetChanged();

		// Enabling Card Actions
		setCardActionsEnabled(true);

		// Returning Flag
		return true;

	}

	@Override
	public boolean dialPhone(CardView cardView, Card card) {

		// Open Phone App
		PhoneUtils.dialCardPhone(getContext(), card);

		// Returning Flag
		return true;

	}

	@Override
	public boolean sendEmail(CardView cardView, Card card) {

		// Open Email App
		EmailUtils.sendCardEmail(getContext(), card);

		// Returning Flag
		return true;

	}

	@Override
	public boolean editCard(CardView cardView, Card card) {

		Category.PostCardConfiguration postCardConfiguration = new Category.PostCardConfiguration();
		postCardConfiguration.setActivityTitle(getString(R.string.create_card_title_edit));
		postCardConfiguration.setHashtags(card.getCategoryNames());
		// A photo is required only when the card's category names include "photos".
		postCardConfiguration.setIsPhotoRequired(card.getCategoryNames().contains("photos"));


		PostCardHelper mPostCardHelper = new PostCardHelper(postCardConfiguration, card.unloadCard());

		// Starting Edit Card Activity
		Intent intent = new Intent(getBaseActivity(), CardCreateActivity.class);

		intent.putExtra("create_card_configuration", postCardConfiguration);
		intent.putExtra("post_card_cached_key", SharedMemoryUtils.SharedMemoryEntry.storeGlobal(mPostCardHelper));
		intent.putExtra("android.support.PARENT_ACTIVITY", getBaseActivity().getClass().getName());

		// Running Create/Edit Card Activity
		startActivity(intent);
		mBaseActivity.overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_left);

		// Returning Flag (Consumed)
		return true;

	}

	/**
	 * Unlike the other actions, delete is not gated on the card-actions flag.
	 */
	@Override
	public boolean deleteCard(CardView cardView, Card card) {

		// Deleting Card
		getJobsManager().delete(card, getUserActionCallback(cardView).onUserActionRequested(CardActivityJob.CardActivityAction.DELETE));

		// Returning Flag (Consumed)
		return true;

	}



	// List View Methods
	/**
	 * Setup Buckets RecyclerView Adapters
	 *
	 * @param buckets Buckets
	 * @param cards Cards
	 */
	public void configBucketsListView(Buckets buckets, Cards cards) {

		// Cleaning Current Adapter
		if(mCardsListAdapter != null) {

			mCardsListAdapter = null;

			mCardsRecyclerView.setAdapter(null);

		}

		// Creating Adapters
		mCardsListAdapter = new CardsListAdapter(getBaseActivity(), null, mRefreshContentViewHolder, getLayoutMap(), mCardViewType, cards, 2048, this);

		// Sticky headers default to on. The fragment itself supplies separator ids and titles.
		mSectionedCardsListAdapter = new SectionedCardsListAdapter(mCardsRecyclerView, mCardsListAdapter, getArguments().getBoolean(EXTRA_SHOW_STICKY_HEADERS, true) ? this : null);

		// Creating Animation Adapter
		AnimationAdapter mAnimationAdapter = new SlideInBottomAnimationAdapter(mSectionedCardsListAdapter);

		mAnimationAdapter.setDuration(getResources().getInteger(R.integer.animation_time_default) * 2);
		mAnimationAdapter.setInterpolator(new DecelerateInterpolator());
		// Items animate only on their first appearance, not when they are rebound after scrolling.
		mAnimationAdapter.setFirstOnly(true);

		// Attaching Animation Adapter
		mCardsRecyclerView.setAdapter(mAnimationAdapter);

		// Refreshing Layout
		mSectionedCardsListAdapter.notifyDataSetChanged();

		// Updating AppBar Behavior
		updateAppBarBehavior(mCardsRecyclerView);

	}

	@Override
	public int getSeparatorId(Card card) {

		// Defining field
		int separatorId;

		try {

			// Getting Card Bucket
			Bucket bucket = card != null ? card.getBucket() : null;

			if(bucket != null && bucket.isVisible()) {

				// Defining Bucket ID (Positive and Non-Zero)
				int bucketHash = bucket.getFormattedName().hashCode();
				// Masking with 0x7FFFFFFF clears the sign bit, so the id is never negative. For
				// example, a hash of -5 (0xFFFFFFFB) becomes 2147483643. Two names whose masked
				// hashes are equal share one separator.
				int bucketId = bucketHash & 0x7FFFFFFF;
				// The mask gives 0 only for hashes 0 and Integer.MIN_VALUE. They map to 1 and 2 so
				// that a visible bucket never gets id 0.
				separatorId = bucketId != 0 ? bucketId : (bucketHash == 0 ? 1 : 2);

			} else {

				// -1 marks a card with no bucket or a hidden bucket. Visible buckets always get
				// positive ids.
				separatorId = -1;

			}

		} catch (Exception e) {

			e.printStackTrace();
			// Integer.MIN_VALUE is kept for failures, so it never collides with -1 or with a
			// bucket id.
			separatorId = Integer.MIN_VALUE;

		}

		return separatorId;

	}

	@Override
	public String getSeparatorTitle(Card card) {

		// Defining field
		String separatorTitle = null;

		try {

			// Getting Card Bucket
			Bucket bucket = card != null ? card.getBucket() : null;

			if(bucket != null && bucket.isVisible()) {

				// Defining Bucket Title
				separatorTitle = bucket.getFormattedName();

			} else {

				// Hidden or missing buckets get an empty title. The title stays null only when an
				// exception was thrown.
				separatorTitle = "";

			}

		} catch (Exception e) {

			e.printStackTrace();

		}

		return separatorTitle;

	}

	@Override
	public void onSeparatorClicked(SectionedCardsListAdapter.Section separatorView) {


	}

	/**
	 * Footer shown after the cards. A tap clears everything and reloads, while a long press
	 * refreshes in place.
	 */
	public class RefreshCardsViewHolder extends BaseRecyclerViewAdapter.FooterViewHolder {

		// Fields and Views
		@Bind(R.id.reload_button) protected ImageButton mRefreshContentButton;


		// Methods
		public RefreshCardsViewHolder(View itemView) {

			// Super Method Call
			super(itemView);

			// Binding View Fields
			ButterKnife.bind(this, itemView);

			// Defining Layout Parameters
			itemView.setLayoutParams(new RecyclerView.LayoutParams(RecyclerView.LayoutParams.MATCH_PARENT, RecyclerView.LayoutParams.WRAP_CONTENT));

			// Adding Listeners
			mRefreshContentButton.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {

					// Checking Source
					if(mRefreshContentButton == v) {

						// Expanding Toolbar
						expandToolbar(true);

						// Reloading Cards
						onReload();

					}

				}

			});

			mRefreshContentButton.setOnLongClickListener(new View.OnLongClickListener() {

				@Override
				public boolean onLongClick(View v) {

					// Checking Source
					if(mRefreshContentButton == v) {

						// Expanding Toolbar
						expandToolbar(true);

						// Refreshing Cards
						onRefresh();

					}

					// Returning flag
					return mRefreshContentButton == v;

				}

			});

		}

		/**
		 * The footer shows only when there is at least one bucket with cards.
		 */
		@Override
		public void configFooterHolder(View footerView) {

			// Showing Footer Only When Cards Are Loaded
			footerView.setVisibility(mBuckets != null && !mBuckets.isVoid()
					&& mCards != null && !mCards.isEmpty() ? View.VISIBLE : View.GONE);

		}

	}

	public interface BucketClickCallback {

		boolean openBucket(Bucket bucket);

	}

}
