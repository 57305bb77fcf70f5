/*
 * Shows the cards of one bucket in a RecyclerView and turns actions on a card into new screens or
 * background jobs. Arguments read in onCreate pick the footer, the bucket (a shared-memory entry
 * plus an index) and optional date separators; onCreateView sets up the list view; onStart builds
 * the adapter chain on first display and refreshes it on later starts. Loading data is left to a
 * CardsListCallback host. Like, dislike, pin and delete go through JobsManager with a
 * UserActionCallback that changes the list before the job runs and shows snackbars when it ends.
 * An optional CardActionCallback may take over each gated action first, and the RecyclerView's
 * enabled flag serves as the gate against repeated taps.
 */
package br.com.lanlelio.smartcanvas.fragments;

import android.content.Intent;
import android.os.Bundle;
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
import br.com.lanlelio.smartcanvas.fragments.base.BaseFragment;
import br.com.lanlelio.smartcanvas.gcpnext.R;
import br.com.lanlelio.smartcanvas.helpers.AppHelper;
import br.com.lanlelio.smartcanvas.helpers.ConstantsHelper;
import br.com.lanlelio.smartcanvas.helpers.DateHelper;
import br.com.lanlelio.smartcanvas.helpers.TrackerHelper;
import br.com.lanlelio.smartcanvas.helpers.behaviors.ScrollingAppBarBehavior;
import br.com.lanlelio.smartcanvas.managers.JobsManager;
import br.com.lanlelio.smartcanvas.managers.jobs.CardActivityJob;
import br.com.lanlelio.smartcanvas.models.cards.Bucket;
import br.com.lanlelio.smartcanvas.models.cards.Card;
import br.com.lanlelio.smartcanvas.models.cards.Event;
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

import butterknife.Bind;
import butterknife.ButterKnife;

import java.util.HashMap;

import jp.wasabeef.recyclerview.adapters.AnimationAdapter;
import jp.wasabeef.recyclerview.adapters.SlideInBottomAnimationAdapter;
import jp.wasabeef.recyclerview.animators.BaseItemAnimator;
import jp.wasabeef.recyclerview.animators.ScaleInAnimator;

import org.apache.commons.lang3.ObjectUtils;
import org.apache.commons.lang3.StringUtils;

/**
 * Card views reach the action methods below through CardsListAdapter, which receives this fragment
 * in configCardsListView; the footer holders are handed this fragment as well.
 */
public class BucketCardsListFragment extends BaseFragment implements BaseRecyclerViewAdapter.GenericViewHolderInterfaceUpdater, CardView.CardActionCallback {

    /**
     * Implemented by the host that owns data loading: refreshCardsList serves a soft refresh and
     * reloadCardsList a hard one, both given the current bucket, which may be null; isLoading
     * decides whether onReload shows the loading state.
     */
    public interface CardsListCallback {
        Category getCategory();

        void refreshCardsList(Bucket bucket);

        void reloadCardsList(Bucket bucket);

        boolean isLoading();
    }

    /**
     * Argument keys read in onCreate and onCreateView. The bucket entry is mandatory, since
     * onCreate calls getValue on it without a null check.
     */
    public static final String EXTRA_BUCKETS_CACHED_KEY = "buckets_cached_key";
    public static final String EXTRA_BUCKET_INDEX = "bucket_index";
    public static final String EXTRA_CARDS_CATEGORY = "cards_category";
    public static final String EXTRA_SHOW_REFRESH_FOOTER = "show_refresh_footer";
    public static final String EXTRA_CARDS_VIEW_TYPE = "cards_view_type";
    public static final String EXTRA_SHOW_SEPARATORS = "show_separators";
    public static final String EXTRA_FOOTER_VIEW_HOLDER = "footer_view_holder";

    /** Holds the Buckets data collection */
    protected Buckets mBuckets;
    /**
     * Position of the shown bucket inside mBuckets; -1 when the argument is missing, which makes
     * getBucket return null and the list show its error state.
     */
    protected int mBucketIndex;
    /**
     * Decides the column count in configLayoutManager and, for PINNED_CARDS_LIST, how pin actions
     * change the list and which snackbars appear.
     */
    protected Category mCategory;

    /**
     * Both adapters are created together in configCardsListView, so code checks mCardsListAdapter
     * for null and then calls mSectionedCardsListAdapter.
     */
    protected CardsListAdapter mCardsListAdapter;
    protected SectionedCardsListAdapter mSectionedCardsListAdapter;
    @Bind(R.id.bucket_cards_list_container)
    protected MovableRecyclerView mCardsRecyclerView;
    /**
     * onCreate creates at most one of these two footers; configCardsListView gives the adapter the
     * first non-null one, or none.
     */
    private RefreshCardsViewHolder mRefreshContentViewHolder;
    private BaseRecyclerViewAdapter.GenericFooterHolder mFooterViewHolder;
    /**
     * Optional outside handler consulted by the gated action methods; when it returns true the
     * fragment does nothing more for that action.
     */
    protected CardView.CardActionCallback mCardsActionCallback;
    /**
     * onRefresh and onReload call this without a null check, so setCardsListCallback must have
     * been called before either runs.
     */
    protected CardsListCallback mCardsListCallback;

    /**
     * Null unless EXTRA_SHOW_SEPARATORS is true, and passed to SectionedCardsListAdapter as it is.
     */
    protected SectionedCardsListAdapter.SeparatorsInterface mSeparatorsInterface;
    /**
     * Set in onCreateView; getLayoutMap switches on it, so configCardsListView must not run before
     * then.
     */
    protected CardView.CardViewType mCardViewType;

    public BucketCardsListFragment() {
        super();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Configurar footer
        if (getArguments().containsKey(EXTRA_FOOTER_VIEW_HOLDER)) {
            // A caller-supplied footer takes precedence: when both footer arguments are given,
            // only the GenericFooterHolder is built.
            BaseRecyclerViewAdapter.GenericViewHolderInterface viewHolderInterface = (BaseRecyclerViewAdapter.GenericViewHolderInterface) getArguments().getSerializable(EXTRA_FOOTER_VIEW_HOLDER);
            mFooterViewHolder = new BaseRecyclerViewAdapter.GenericFooterHolder(getBaseActivity(), this, viewHolderInterface);

        } else if (getArguments().getBoolean(EXTRA_SHOW_REFRESH_FOOTER, false)) {
            // Inflated with attachToRoot false, so the view gets no parent here;
            // RefreshCardsViewHolder's constructor gives it RecyclerView layout params.
            mRefreshContentViewHolder = new RefreshCardsViewHolder(LayoutInflater.from(getBaseActivity()).inflate(R.layout.view_refresh_cards, mCardsRecyclerView, false));

        } else {
            mRefreshContentViewHolder = null;
        }

        // Obter os baldes
        mBucketIndex = getArguments().getInt(EXTRA_BUCKET_INDEX, -1);
        // The bucket collection comes through a shared-memory entry and only the entry sits in the
        // Bundle; a missing entry makes getValue throw a NullPointerException and creation fails.
        SharedMemoryUtils.SharedMemoryEntry<Buckets> bucketSharedMemoryEntry = (SharedMemoryUtils.SharedMemoryEntry<Buckets>) getArguments().getSerializable(EXTRA_BUCKETS_CACHED_KEY);
        mBuckets = (Buckets) bucketSharedMemoryEntry.getValue();

        mCategory = (Category) getArguments().getSerializable(EXTRA_CARDS_CATEGORY);

        if (getArguments().getBoolean(EXTRA_SHOW_SEPARATORS, false)) {
            // Separators group event cards by formatted start date: cards with the same date
            // string get the same positive id, non-event cards get -1, and failures get
            // Integer.MIN_VALUE.
            mSeparatorsInterface = new SectionedCardsListAdapter.SeparatorsInterface() {
                @Override
                public int getSeparatorId(Card card) {
                    try {
                        if (card != null && card.getMainCategory() == BlockContent.BlockContentCategory.Event) {
                            // Any failure while reading the event block or formatting its date
                            // lands in the catch below.
                            Event event = card.getBlock(Event.class, 0);
                            String date = DateHelper.formatDate(event.getEventStartDate(), 3, event.getEventTimeZone());
                            int i = date.hashCode() & Integer.MAX_VALUE; // clear the sign bit so the value is not negative
                            // For a hash of -5 the mask gives 2147483643. Only the hashes 0 and
                            // Integer.MIN_VALUE mask to zero, and they map to 1 and 2.
                            if (i == 0) {
                                i = (date.hashCode() == 0) ? 1 : 2; // avoid returning zero
                            }
                            return i; // positive hashCode distinct from zero

                        } else {
                            return -1; // not an event card
                        }

                    } catch (Exception e) {
                        e.printStackTrace();
                        return Integer.MIN_VALUE; // erroneous number, pick value that's probably never used
                    }
                }

                @Override
                public String getSeparatorTitle(Card card) {
                    try {
                        if (card != null && card.getMainCategory() == BlockContent.BlockContentCategory.Event) {
                            Event event = card.getBlock(Event.class, 0);
                            String date = DateHelper.formatDate(event.getEventStartDate(), 3, event.getEventTimeZone());
                            // The title is the same formatted date used for the id, followed by a
                            // space and the literal PDT suffix.
                            return StringUtils.isBlank("PDT") ? date : String.format("%s %s", date, "PDT");

                        } else {
                            return null;
                        }

                    } catch (Exception e) {
                        e.printStackTrace();
                        return null;
                    }
                }

                // Clicking a separator has no effect.
                @Override
                public void onSeparatorClicked(SectionedCardsListAdapter.Section clickedSeparatorSection) {
                }
            };
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Every following line dereferences mCardsRecyclerView, so createView must leave it bound.
        View rootView = createView(R.layout.fragment_bucket_cards_list, inflater, container);

        mCardsRecyclerView.addItemDecoration(SpaceDividerItemDecorationUtils.getSpaceInstance(getBaseActivity()));

        // Tells RecyclerView that its own size does not depend on the adapter's contents, so item
        // changes need no full relayout.
        mCardsRecyclerView.setHasFixedSize(true);
        // Items scale in with a slight overshoot, and all four animation phases share the default
        // duration resource.
        BaseItemAnimator animator = new ScaleInAnimator(new OvershootInterpolator(1f));

        animator.setAddDuration(getResources().getInteger(R.integer.animation_time_default));
        animator.setRemoveDuration(getResources().getInteger(R.integer.animation_time_default));
        animator.setMoveDuration(getResources().getInteger(R.integer.animation_time_default));
        animator.setChangeDuration(getResources().getInteger(R.integer.animation_time_default));

        mCardsRecyclerView.setItemAnimator(animator);
        // recreate true drops any layout manager the view already has and builds a new one from
        // ConstantsHelper.
        configLayoutManager(mCardsRecyclerView, true);

        // A missing view type falls back to FullCard.
        mCardViewType = getArguments().containsKey(EXTRA_CARDS_VIEW_TYPE) ? (CardView.CardViewType) getArguments().getSerializable(EXTRA_CARDS_VIEW_TYPE) : CardView.CardViewType.FullCard;


        return rootView;
    }

    @Override
    public void onStart() {
        super.onStart();
        // Turns actions back on after onStop disabled the RecyclerView.
        setCardActionsEnabled(true);

        // Atualizar dados dos cartões
        if (mCardsListAdapter != null) {
            // On a restart the adapter already exists and gets the current cards again; on the
            // first start mCardsListAdapter is still null and showCardsList below builds it.
            updateCardsList(true);
        }

        // Mostrar lista de cartões
        showCardsList();
    }

    @Override
    public void onStop() {
        super.onStop();
        // With the list disabled isCardActionsEnabled is false, so gated card actions are ignored
        // while stopped.
        setCardActionsEnabled(false);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Returns false, so this fragment consumes no menu item.
        return false;
    }

    @Override
    public void onPrepareOptionsMenu(Menu menu) {
        // super runs only while the fragment is attached to an activity.
        if (isAdded()) {
            super.onPrepareOptionsMenu(menu);
        }
    }

    @Override
    public void onFragmentShow() {
        // Only logs; the work that depends on visibility happens in showCardsList through
        // isFragmentVisible.
        Log.d(getClass().getSimpleName(), "onFragmentShow");
    }

    @Override
    public void onFragmentHide() {
        Log.d(getClass().getSimpleName(), "onFragmentHide");
    }

    @Override
    public void onFragmentRefresh(Boolean cleanData) {
        // null redisplays the current data without asking the host, true is a hard reload, and
        // false a soft refresh.
        if (cleanData != null) {
            if (cleanData) { // Hard reload
                onReload();
            } else { // Soft reload
                onRefresh();
            }

        } else {
            showCardsList();
        }
    }

    public void onRefresh() {
        // Both reload paths jump to the top without animation before asking the host, passing the
        // current bucket, which may be null.
        scrollListToTop(false);
        mCardsListCallback.refreshCardsList(getBucket());
    }

    public void onReload() {
        scrollListToTop(false);
        mCardsListCallback.reloadCardsList(getBucket());

        // The loading state is shown only if the host still reports a load running once
        // reloadCardsList returns.
        setLoadingState(mCardsListCallback != null && mCardsListCallback.isLoading());
    }

    /** Retorna o balde corrente */
    public Bucket getBucket() {
        // Bounds-checked: with two buckets, index 1 gives the second, while index 2 or -1 gives
        // null.
        return (mBuckets != null && mBucketIndex >= 0 && mBucketIndex < mBuckets.size()) ? mBuckets.get(mBucketIndex) : null;
    }

    public Cards getCards() {
        Bucket bucket = getBucket();
        // Null when there is no current bucket; callers treat null as the error state and an empty
        // Cards as the empty state.
        return bucket != null ? bucket.getCards() : null;
    }

    public void showCardsList() {
        try {
            final Cards cards = getCards();

            // The first call builds the whole adapter chain; later calls only pass the current
            // cards to the sectioned adapter.
            if (mCardsListAdapter == null) {
                configCardsListView(cards);

            } else {
                mSectionedCardsListAdapter.setCards(cards);
            }

            // App bar, toolbar and blank state change only while the fragment is visible; a hidden
            // fragment only gets its data updated.
            if (isFragmentVisible()) {
                updateAppBarBehavior(mCardsRecyclerView);

                // The toolbar is expanded only for the SCROLL_IF_CONTENTS_NOT_FIT_IN_SCREEN scroll
                // type, after updateAppBarBehavior has run on the list.
                if (ConstantsHelper.defaultScrollType == ScrollingAppBarBehavior.ScrollType.SCROLL_IF_CONTENTS_NOT_FIT_IN_SCREEN) {
                    expandToolbar(true);
                }

                // No bucket is an error, an empty bucket shows the empty state, and anything else
                // hides the blank view.
                if (cards == null) {
                    showErrorState();

                } else if (cards.isEmpty()) {
                    showEmptyState();

                } else {
                    hideBlankState();
                }
            }

        } catch (Exception e) {
            // A failure is retried on the main thread after 256 ms, and each failed retry
            // schedules another one.
            e.printStackTrace();
            AppHelper.postToMainThreadDelayed(new Runnable() {
                @Override
                public void run() {
                    showCardsList();
                }
            }, 256);
        }
    }

    /**
     * Synchronized on the fragment like the action-enable methods, so these calls do not run at
     * the same time. With refreshContent false only the blank state changes, which is how a
     * persisted job refreshes the list.
     */
    public synchronized void updateCardsList(boolean refreshContent) {
        final Cards cards = getCards();

        if (cards != null) {
            if (cards.isEmpty()) {
                showEmptyState();
            } else {
                hideBlankState();
            }

            // Without an adapter yet, the cards wait for showCardsList to build it.
            if (refreshContent && mCardsListAdapter != null) {
                mSectionedCardsListAdapter.setCards(cards);
                updateAppBarBehavior(mCardsRecyclerView);
            }

        } else {
            showErrorState();
        }
    }

    public Buckets getBuckets() {
        return mBuckets;
    }

    public void scrollListToTop(boolean smoothScrollToTop) {
        try {
            // Any failure, such as no layout manager set yet, is only printed.
            RecyclerView.LayoutManager layoutManager = mCardsRecyclerView.getLayoutManager();
            if (smoothScrollToTop) {
                layoutManager.smoothScrollToPosition(mCardsRecyclerView, null, 0);
            } else {
                layoutManager.scrollToPosition(0);
            }

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Builds a new map on each call from block category to card layout: FullCard uses the vertical
     * layouts, MiniCard the horizontal ones, and any other view type gives an empty map. A null
     * mCardViewType makes the switch throw.
     */
    public HashMap<BlockContent.BlockContentCategory, Integer> getLayoutMap() {
        HashMap<BlockContent.BlockContentCategory, Integer> map = new HashMap<>();

        switch (mCardViewType) {
            case FullCard:
                // List of card views
                map.put(BlockContent.BlockContentCategory.Person, new Integer(R.layout.view_card_vertical_person));
                map.put(BlockContent.BlockContentCategory.Image, new Integer(R.layout.view_card_vertical_image));
                map.put(BlockContent.BlockContentCategory.Attachment, new Integer(R.layout.view_card_vertical_attachment));
                map.put(BlockContent.BlockContentCategory.Text, new Integer(R.layout.view_card_vertical_text));
                map.put(BlockContent.BlockContentCategory.Event, new Integer(R.layout.view_card_vertical_event));

                break;

            case MiniCard:
                // List of card views
                map.put(BlockContent.BlockContentCategory.Person, new Integer(R.layout.view_card_horizontal_person));
                map.put(BlockContent.BlockContentCategory.Image, new Integer(R.layout.view_card_horizontal_image));
                map.put(BlockContent.BlockContentCategory.Attachment, new Integer(R.layout.view_card_horizontal_attachment));
                map.put(BlockContent.BlockContentCategory.Text, new Integer(R.layout.view_card_horizontal_text));
                map.put(BlockContent.BlockContentCategory.Event, new Integer(R.layout.view_card_horizontal_event));

                break;
        }

        return map;
    }

    public void setCardsListCallback(CardsListCallback cardsListCallback) {
        mCardsListCallback = cardsListCallback;
    }

    public void setCardActionCallback(CardView.CardActionCallback callback) {
        mCardsActionCallback = callback;
    }

    /** Adiciona cartão à lista de cartões e atualiza seu estado */
    public void addCard(Card card, int position) {
        try {
            // Inserts into the card's own bucket, which need not be the one this fragment shows; a
            // card already present is not added twice, yet the list is still refreshed.
            Bucket bucket = card.getBucket();
            Cards cards = bucket.getCards();
            if (!cards.contains(card)) {
                // A card without a bucket ends in the catch, and then the list is not refreshed.
                cards.add(position, card);
            }

            updateCardsList(true);

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /** Remove cartão da lista de cartões e atualiza seu estado */
    public void removeCard(Card card) {
        try {
            // Removing a card that is not present only refreshes the list.
            Bucket bucket = card.getBucket();
            Cards cards = bucket.getCards();
            if (cards.contains(card)) {
                cards.remove(card);
            }

            updateCardsList(true);

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public Card getCardById(long id) {
        Cards cards = getCards();
        // Searches only the current bucket's cards; null when there is no current bucket.
        return cards != null ? cards.findById(id) : null;
    }

    /**
     * With recreate false, an existing layout manager is kept. Otherwise the type named by
     * ConstantsHelper.gridLayoutManagerClass is built, and grid types use the column count for
     * mCategory. A class matching none of the three leaves the list without a layout manager.
     */
    protected void configLayoutManager(RecyclerView recyclerView, boolean recreate) {
        RecyclerView.LayoutManager layoutManager = getLayoutManager(recyclerView);

        // The old manager gets onDetachedFromWindow before the view's manager is set to null, and
        // the local becomes null so the branch below builds a new one.
        if (recreate && layoutManager != null) {
            layoutManager.onDetachedFromWindow(recyclerView);
            layoutManager = null;
            recyclerView.setLayoutManager(layoutManager);
        }

        if (layoutManager == null) {
            // These are separate ifs, but the class can equal only one of the three, so at most
            // one manager is built.
            if (ConstantsHelper.gridLayoutManagerClass == LinearLayoutManager.class) {
                LinearLayoutManager llm = new LinearLayoutManager(getBaseActivity(), LinearLayoutManager.VERTICAL, false);
                llm.setSmoothScrollbarEnabled(true);
                layoutManager = llm;
            }

            if (ConstantsHelper.gridLayoutManagerClass == GridLayoutManager.class) {
                // The column count comes from WindowUtils for mCategory, so the grid can differ
                // between categories.
                GridLayoutManager glm = new GridLayoutManager(getBaseActivity(), WindowUtils.getInstance(getBaseActivity()).getLayoutForCategory(mCategory), GridLayoutManager.VERTICAL, false);
                glm.setSmoothScrollbarEnabled(true);
                layoutManager = glm;
            }

            if (ConstantsHelper.gridLayoutManagerClass == StaggeredGridLayoutManager.class) {
                StaggeredGridLayoutManager cglm = new StaggeredGridLayoutManager(WindowUtils.getInstance(getBaseActivity()).getLayoutForCategory(mCategory), StaggeredGridLayoutManager.VERTICAL);
                cglm.setReverseLayout(false);
                layoutManager = cglm;
            }
        }

        // Also reached with the existing manager when recreate is false, which sets the same
        // instance again.
        recyclerView.setLayoutManager(layoutManager);
    }

    /**
     * Protected lookup used by configLayoutManager, so a subclass can supply the manager to keep.
     */
    protected RecyclerView.LayoutManager getLayoutManager(RecyclerView recyclerView) {
        return recyclerView.getLayoutManager();
    }

    private synchronized boolean isCardActionsEnabled() {
        // The RecyclerView's enabled flag is the gate for card actions; before the view is bound,
        // actions count as disabled.
        return mCardsRecyclerView != null ? mCardsRecyclerView.isEnabled() : false;
    }

    private synchronized void setCardActionsEnabled(final boolean enabled) {
        setCardActionsEnabled(enabled, -1);
    }

    private synchronized void setCardActionsEnabled(final boolean enabled, final long delayMillis) {
        // A non-negative delay posts the change to the main thread and applies it then through the
        // immediate overload, while -1 applies it now; openCardComments, for example, re-enables
        // after 512 ms.
        if (delayMillis >= 0) {
            AppHelper.postToMainThreadDelayed(new Runnable() {
                @Override
                public void run() {
                    setCardActionsEnabled(enabled);
                }
            }, delayMillis);

        } else {
            if (mCardsRecyclerView != null) {
                mCardsRecyclerView.setEnabled(enabled);
            }
        }
    }

    /**
     * Created anew for each user action: onUserActionRequested changes the list at once, then
     * JobsManager reports back through the two job callbacks. UI work is skipped when the fragment
     * is no longer added.
     */
    protected class UserActionCallback implements JobsManager.CardsJobsCallback<JobsManager.CardActivityJobIndicator> {

        final protected Card mCard;
        final protected CardView mCardView;
        /**
         * True when the card view does not show the control for the action, so a snackbar is the
         * only feedback; undo also passes it on as the tracking flag.
         */
        protected boolean mHasSnackbarFeedback;

        public UserActionCallback(CardView cardView) {
            mCardView = cardView;
            mCard = cardView.getCard();
        }

        /**
         * Called inline as the argument of the enqueue call, so the list changes before the job is
         * queued; it returns this so the same object becomes the job callback.
         */
        public UserActionCallback onUserActionRequested(CardActivityJob.CardActivityAction cardAction) {
            Log.d(UserActionCallback.class.getSimpleName(), "onUserActionRequested: " + mCard.toString());
            mHasSnackbarFeedback = !mCardView.isUserActionVisible(cardAction);

            if (isAdded()) {
                // Delete takes the card out of the sectioned adapter at once, whatever the screen
                // type.
                if (cardAction.equals(CardActivityJob.CardActivityAction.DELETE)) {
                    mSectionedCardsListAdapter.removeCard(mCard);

                } else {
                    // On the pinned list, unpin hides the card and pin restores it, so an undo can
                    // bring it back; other actions only redraw the list.
                    if (mCategory.getScreenType() == Category.ScreenType.PINNED_CARDS_LIST) {
                        // Se lista de bookmarks, esconder ou restaurar o cartão no dataset
                        Integer changedPosition = mSectionedCardsListAdapter.getStoredPosition(mCard);

                        if (cardAction.equals(CardActivityJob.CardActivityAction.UNPIN)) {
                            mSectionedCardsListAdapter.hideCard(mCard);

                        } else if (cardAction.equals(CardActivityJob.CardActivityAction.PIN)) {
                            mSectionedCardsListAdapter.restoreCard(mCard);

                        } else {
                            mSectionedCardsListAdapter.notifyDataSetChanged();
                        }

                        // The stored position is only logged.
                        Log.i(UserActionCallback.class.getSimpleName(), "CHANGE_IN_POSITION: " + (changedPosition != null ? changedPosition.toString() : "NULL"));

                    } else {
                        // Informar adapter sobre mudanca no dataset
                        mSectionedCardsListAdapter.notifyDataSetChanged();
                    }
                }

                // Desabilitar ação do Cartão
                mCardView.setUserActionEnabled(cardAction, false);
            }

            return this;
        }

        @Override
        public void onJobStatusUpdated(JobsManager.CardActivityJobIndicator cardActivityJobIndicator) throws Exception {
            Log.i(UserActionCallback.class.getSimpleName(), "onJobStatusUpdated -> " + cardActivityJobIndicator.getStatus() + " | ERROR -> " + (cardActivityJobIndicator.getStatus() == JobsManager.JobStatusIndicator.JobStatus.ERROR ? cardActivityJobIndicator.getError() : "NULL"));
            CardActivityJob job = cardActivityJobIndicator.getJob();
            Card card = job.getCard();
            CardActivityJob.CardActivityAction cardAction = job.getCardAction();

            if (isAdded()) {
                // Only a PERSISTED update for this callback's card turns the action back on and
                // refreshes its button; updateCardsList(false) then only updates the blank state,
                // since onUserActionRequested already changed the list.
                if (cardActivityJobIndicator.getStatus() == JobsManager.JobStatusIndicator.JobStatus.PERSISTED && mCard.equals(card)) {
                    // Update state and enable card activity
                    mCardView.setUserActionEnabled(cardAction, true);
                    mCardView.updateActionButton(cardAction);

                    // Update cards list
                    updateCardsList(false);
                }
            }
        }

        @Override
        public void onJobTerminated(JobsManager.CardActivityJobIndicator cardActivityJobIndicator) throws Exception {
            Log.i(UserActionCallback.class.getSimpleName(), "onJobTerminated -> " + cardActivityJobIndicator.getStatus() + " | ERROR -> " + (cardActivityJobIndicator.getStatus() == JobsManager.JobStatusIndicator.JobStatus.CANCELED ? cardActivityJobIndicator.getError() : "NULL"));
            CardActivityJob job = cardActivityJobIndicator.getJob();
            Card card = job.getCard();
            final CardActivityJob.CardActivityAction cardAction = job.getCardAction();

            // SUCCESS gives feedback, CANCELED only logs the job error, and other statuses do
            // nothing.
            switch (cardActivityJobIndicator.getStatus()) {
                case SUCCESS:
                    if (isAdded() && mCard.equals(card)) {
                        if (cardAction == CardActivityJob.CardActivityAction.PIN) {
                        } else if (cardAction == CardActivityJob.CardActivityAction.UNPIN) {
                        }

                        // O botão de undo executa o oposto à ação ao qual foi dado o feedback
                        View.OnClickListener undoActionClickListener = new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                // Undo calls the same toggle method again; it reads the card's
                                // current state and so enqueues the opposite action.
                                switch (cardAction) {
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

                        // Fornecer feedback para o usuário de acordo com a ação executada
                        switch (cardAction) {
                            case ADD_LIKE:
                                // Mostrar mensagem de like
                                if (mHasSnackbarFeedback) {
                                    showSnackbar(R.string.snackbar_liked_message);
                                }
                                break;
                            case REMOVE_LIKE:
                                // Mostrar mensagem de desfazer like sem undo
                                if (mHasSnackbarFeedback) {
                                    showSnackbar(R.string.snackbar_undo_liked_message);
                                }
                                break;
                            case ADD_DISLIKE:
                                // Mostrar mensagem de not like
                                if (mHasSnackbarFeedback) {
                                    showSnackbar(R.string.snackbar_disliked_message);
                                }
                                break;
                            case REMOVE_DISLIKE:
                                // Mostrar mensagem de desfazer not like sem undo
                                if (mHasSnackbarFeedback) {
                                    showSnackbar(R.string.snackbar_undo_disliked_message);
                                }
                                break;
                            case PIN: {
                                // On the pinned list, PIN and UNPIN always show a snackbar even
                                // when the card view shows the control; elsewhere each action
                                // shows one only when mHasSnackbarFeedback is true.
                                if (mCategory.getScreenType() == Category.ScreenType.PINNED_CARDS_LIST) {
                                    showSnackbar(R.string.snackbar_added_to_bookmarks_message);

                                } else {
                                    // Mostrar mensagem de salvo
                                    if (mHasSnackbarFeedback) {
                                        showSnackbar(R.string.snackbar_added_to_bookmarks_message);
                                    }
                                }
                            }
                            break;
                            case UNPIN:
                                // Only this case attaches the undo listener, as the snackbar's
                                // action.
                                if (mCategory.getScreenType() == Category.ScreenType.PINNED_CARDS_LIST) {
                                    // Se lista de bookmarks, mostrar undo
                                    showSnackbar(R.string.snackbar_removed_from_bookmarks_message, R.string.general_undo, undoActionClickListener);

                                } else {
                                    // Mostrar mensagem de removido
                                    if (mHasSnackbarFeedback) {
                                        showSnackbar(R.string.snackbar_removed_from_bookmarks_message);
                                    }
                                }
                                break;
                            case DELETE:
                                // Mostrar mensagem de excluído
                                if (mHasSnackbarFeedback) {
                                    showSnackbar(R.string.snackbar_deleted_message);
                                }
                                break;
                        }
                    }
                    break;
                case CANCELED: // Ocorreu um erro na Action
                    Exception error = cardActivityJobIndicator.getError();
                    error.printStackTrace();
                    Log.e(UserActionCallback.class.getSimpleName(), "onException: " + mCard.toString());
                    break;
                default:
                    break;
            }
        }
    }

    /**
     * Subclasses can override this to supply their own job callback.
     */
    protected UserActionCallback getUserActionCallback(CardView cardView) {
        return new UserActionCallback(cardView);
    }

    @Override
    public boolean openCard(CardView cardView, Card card) {
        // Runs only when actions are enabled and the outside callback is absent or returns false.
        // Actions are off while the intent starts and come back right after. Always returns true,
        // even when nothing happened.
        if (isCardActionsEnabled() && (mCardsActionCallback == null || !mCardsActionCallback.openCard(cardView, card))) {
            setCardActionsEnabled(false);
            Cards cards = getCards();
            Intent intent = new Intent(getBaseActivity(), CardsDetailsActivity.class);
            // Both the current bucket's cards and the tapped card go through global shared memory;
            // the intent carries only their entries.
            intent.putExtra("cards_cached_key", SharedMemoryUtils.SharedMemoryEntry.storeGlobal(cards));
            intent.putExtra("card_cached_key", SharedMemoryUtils.SharedMemoryEntry.storeGlobal(card));
            Bundle extras = getArguments();
            // Origin flags from this fragment's arguments are passed on, each false when absent.
            intent.putExtra("opened_from_notification", extras.getBoolean("opened_from_notification", false));
            intent.putExtra("opened_from_matches", extras.getBoolean("opened_from_matches", false));
            intent.putExtra("opened_from_search", extras.getBoolean("opened_from_search", false));
            intent.putExtra("android.support.PARENT_ACTIVITY", getBaseActivity().getClass().getName());
            startActivity(intent);
            mBaseActivity.overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_left);
            setCardActionsEnabled(true);
        }
        return true;
    }

    @Override
    public boolean openCardComments(CardView cardView, Card card, boolean createMode, boolean scrollToBottom) {
        if (isCardActionsEnabled() && (mCardsActionCallback == null || !mCardsActionCallback.openCardComments(cardView, card, createMode, scrollToBottom))) {
            setCardActionsEnabled(false);
            Intent intent = new Intent(getBaseActivity(), CardCommentsActivity.class);
            intent.putExtra("card_cached_key", SharedMemoryUtils.SharedMemoryEntry.storeGlobal(card));
            intent.putExtra("comment_create_mode", createMode);
            intent.putExtra("comment_view_last_mode", scrollToBottom);
            intent.putExtra("android.support.PARENT_ACTIVITY", getBaseActivity().getClass().getName());
            startActivity(intent);
            mBaseActivity.overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_left);
            // Unlike openCard, actions come back only after 512 ms, through a delayed post.
            setCardActionsEnabled(true, 512);
        }
        return true;
    }

    @Override
    public boolean toggleLikeCard(CardView cardView, Card card, boolean tracking) {
        if (isCardActionsEnabled() && (mCardsActionCallback == null || !mCardsActionCallback.toggleLikeCard(cardView, card, tracking))) {
            setCardActionsEnabled(false);

            // The current like state picks the opposite job; only adding a like is tracked.
            if (card.getUserActivity().isLike()) { // Desfazer sim
                getJobsManager().enqueueCardActivity(CardActivityJob.CardActivityAction.REMOVE_LIKE, card, getUserActionCallback(cardView).onUserActionRequested(CardActivityJob.CardActivityAction.REMOVE_LIKE));

            } else { // Dar sim
                HashMap<String, String> eventProperties = TrackerHelper.getTrackingProperties(card);
                eventProperties.put("Card State", "Closed");
                Tracker.getInstance().trackEvent("[TW16] Card Loved", eventProperties);
                getJobsManager().enqueueCardActivity(CardActivityJob.CardActivityAction.ADD_LIKE, card, getUserActionCallback(cardView).onUserActionRequested(CardActivityJob.CardActivityAction.ADD_LIKE));
            }

            setCardActionsEnabled(true);
        }
        return true;
    }

    @Override
    public boolean toggleDislikeCard(CardView cardView, Card card, boolean tracking) {
        // Same pattern as toggleLikeCard, without tracking.
        if (isCardActionsEnabled() && (mCardsActionCallback == null || !mCardsActionCallback.toggleDislikeCard(cardView, card, tracking))) {
            setCardActionsEnabled(false);
            if (card.getUserActivity().isDislike()) { // Desfazer não
                getJobsManager().enqueueCardActivity(CardActivityJob.CardActivityAction.REMOVE_DISLIKE, card, getUserActionCallback(cardView).onUserActionRequested(CardActivityJob.CardActivityAction.REMOVE_DISLIKE));

            } else { // Dar não
                getJobsManager().enqueueCardActivity(CardActivityJob.CardActivityAction.ADD_DISLIKE, card, getUserActionCallback(cardView).onUserActionRequested(CardActivityJob.CardActivityAction.ADD_DISLIKE));
            }
            setCardActionsEnabled(true);
        }
        return true;
    }

    @Override
    public boolean togglePinCard(CardView cardView, Card card, boolean tracking) {
        if (isCardActionsEnabled() && (mCardsActionCallback == null || !mCardsActionCallback.togglePinCard(cardView, card, tracking))) {
            setCardActionsEnabled(false);
            // Pinning is tracked; unpinning is not.
            if (card.getUserActivity().isPin()) { // Desfazer salvo
                getJobsManager().enqueueCardActivity(CardActivityJob.CardActivityAction.UNPIN, card, getUserActionCallback(cardView).onUserActionRequested(CardActivityJob.CardActivityAction.UNPIN));

            } else { // Salvar
                HashMap<String, String> eventProperties = TrackerHelper.getTrackingProperties(card);
                eventProperties.put("Card State", "Closed");
                Tracker.getInstance().trackEvent("[TW16] Card Bookmarked", eventProperties);
                getJobsManager().enqueueCardActivity(CardActivityJob.CardActivityAction.PIN, card, getUserActionCallback(cardView).onUserActionRequested(CardActivityJob.CardActivityAction.PIN));
            }
            setCardActionsEnabled(true);
        }
        return true;
    }

    @Override
    public boolean shareCard(CardView cardView, Card card) {
        if (isCardActionsEnabled() && (mCardsActionCallback == null || !mCardsActionCallback.shareCard(cardView, card))) {
            // Tracking happens before the share, and the adapter is redrawn afterwards.
            HashMap<String, String> eventProperties = TrackerHelper.getTrackingProperties(card);
            eventProperties.put("Card State", "Closed");
            Tracker.getInstance().trackEvent("[TW16] Card Shared", eventProperties);
            setCardActionsEnabled(false);
            ShareUtils.shareCard(getActivity(), card);
            mSectionedCardsListAdapter.notifyDataSetChanged();
            setCardActionsEnabled(true);
        }
        return true;
    }

    @Override
    public boolean dialPhone(CardView cardView, Card card) {
        // Phone and email skip both the enable gate and the outside callback.
        PhoneUtils.dialCardPhone(getContext(), card);
        return true;
    }

    @Override
    public boolean sendEmail(CardView cardView, Card card) {
        EmailUtils.sendCardEmail(getContext(), card);
        return true;
    }

    @Override
    public boolean editCard(CardView cardView, Card card) {
        // The edit configuration comes from the card: its category names become hashtags, and a
        // photo is required when they include photos.
        Category.PostCardConfiguration postCardConfiguration = new Category.PostCardConfiguration();
        postCardConfiguration.setActivityTitle(getString(R.string.create_card_title_edit));
        postCardConfiguration.setHashtags(card.getCategoryNames());
        postCardConfiguration.setIsPhotoRequired(card.getCategoryNames().contains("photos"));

        PostCardHelper postCardHelper = new PostCardHelper(postCardConfiguration, card.unloadCard());
        Intent intent = new Intent(getBaseActivity(), CardCreateActivity.class);
        intent.putExtra("create_card_configuration", postCardConfiguration);
        // The helper goes through shared memory, while the configuration travels in the intent
        // itself.
        intent.putExtra("post_card_cached_key", SharedMemoryUtils.SharedMemoryEntry.storeGlobal(postCardHelper));
        intent.putExtra("android.support.PARENT_ACTIVITY", getBaseActivity().getClass().getName());
        startActivity(intent);
        mBaseActivity.overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_left);
        return true;
    }

    @Override
    public boolean deleteCard(CardView cardView, Card card) {
        // Not gated; uses JobsManager.delete instead of enqueueCardActivity, with the DELETE
        // action so the card leaves the list at once and the deleted snackbar can follow.
        getJobsManager().delete(card, getUserActionCallback(cardView).onUserActionRequested(CardActivityJob.CardActivityAction.DELETE));
        return true;
    }

    public void configCardsListView(Cards cards) {
        // recreate false keeps the manager that onCreateView set.
        configLayoutManager(mCardsRecyclerView, false);

        // Three layers: CardsListAdapter renders cards with the layout map and footer,
        // SectionedCardsListAdapter adds separators (none when mSeparatorsInterface is null), and
        // the RecyclerView holds the outer animation adapter.
        mCardsListAdapter = new CardsListAdapter(getBaseActivity(), null, ObjectUtils.firstNonNull(new BaseRecyclerViewAdapter.FooterViewHolder[]{mFooterViewHolder, mRefreshContentViewHolder}), getLayoutMap(), mCardViewType, cards, 2048, this);
        mSectionedCardsListAdapter = new SectionedCardsListAdapter(mCardsRecyclerView, mCardsListAdapter, mSeparatorsInterface);

        AnimationAdapter animationAdapter = new SlideInBottomAnimationAdapter(mSectionedCardsListAdapter);
        animationAdapter.setDuration(getResources().getInteger(R.integer.animation_time_default) * 2);
        animationAdapter.setInterpolator(new DecelerateInterpolator());
        // Items slide in from below over twice the default duration, only the first time each
        // position appears.
        animationAdapter.setFirstOnly(true);

        mCardsRecyclerView.setAdapter(animationAdapter);
    }

    /**
     * An inner, non-static class, so its listeners call the fragment's expandToolbar, onReload and
     * onRefresh directly.
     */
    public class RefreshCardsViewHolder extends BaseRecyclerViewAdapter.FooterViewHolder {

        @Bind(R.id.reload_button)
        protected ImageButton mRefreshContentButton;

        public RefreshCardsViewHolder(View itemView) {
            super(itemView);
            ButterKnife.bind(this, itemView);
            // Full width and wrapped height, since the view was inflated without a parent.
            itemView.setLayoutParams(new RecyclerView.LayoutParams(RecyclerView.LayoutParams.MATCH_PARENT, RecyclerView.LayoutParams.WRAP_CONTENT));

            mRefreshContentButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // A tap triggers a hard reload, a long press a soft refresh.
                    if (mRefreshContentButton == v) {
                        expandToolbar(true);
                        onReload();
                    }
                }
            });

            mRefreshContentButton.setOnLongClickListener(new View.OnLongClickListener() {
                @Override
                public boolean onLongClick(View v) {
                    if (mRefreshContentButton == v) {
                        expandToolbar(true);
                        onRefresh();
                    }
                    // Returning true consumes the long press, so the tap listener does not also
                    // fire.
                    return mRefreshContentButton == v;
                }
            });
        }

        @Override
        public void configFooterHolder(View footerView) {
            // The footer is hidden while the list has no cards.
            footerView.setVisibility(viewSeparatorIsVisible(footerView) ? View.VISIBLE : View.GONE);
        }
    }

    @Override
    public boolean viewSeparatorIsVisible(View footerView) {
        // True only when the current bucket has at least one card; null or empty cards give false.
        Cards cards = getCards();
        return cards != null && !cards.isEmpty();
    }
}
