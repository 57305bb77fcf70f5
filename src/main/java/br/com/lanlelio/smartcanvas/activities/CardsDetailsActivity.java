/*
 * Shows a swipeable pager of card detail pages built from a card list held in a shared-memory
 * cache entry passed by intent. onCreate reads the cache entries and origin flags from the intent
 * and resolves a start position. loadCardsList then either hands the cached list to showCards,
 * which creates the pager adapter, or shows an unavailable snackbar. mCurrentCardIndex is the
 * shared state: set from saved data or from the tapped card, updated by onPageSelected, saved in
 * onSaveInstanceState, and read by the page callbacks getCurrentPage, getCurrentCard and
 * isCurrentCard. A "Card Opened" tracking event is sent from onCreate when a single card is
 * cached.
 */
package br.com.lanlelio.smartcanvas.activities;

import android.os.Bundle;
import android.support.v4.view.ViewPager;
import android.support.v7.app.ActionBar;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.ViewGroup;

import br.com.lanlelio.smartcanvas.activities.base.BaseActivity;
import br.com.lanlelio.smartcanvas.adapters.pagers.CardsDetailsPagerAdapter;
import br.com.lanlelio.smartcanvas.fragments.CardDetailsFragment;
import br.com.lanlelio.smartcanvas.fragments.base.BaseFragment;
import br.com.lanlelio.smartcanvas.gcpnext.R;
import br.com.lanlelio.smartcanvas.helpers.AppHelper;
import br.com.lanlelio.smartcanvas.helpers.TrackerHelper;
import br.com.lanlelio.smartcanvas.models.cards.Card;
import br.com.lanlelio.smartcanvas.models.cards.collections.Cards;
import br.com.lanlelio.smartcanvas.tracker.Tracker;
import br.com.lanlelio.smartcanvas.utils.DepthPageTransformerUtils;
import br.com.lanlelio.smartcanvas.utils.SharedMemoryUtils;
import br.com.lanlelio.smartcanvas.views.BlankStateView;
import br.com.lanlelio.smartcanvas.views.ToolbarView;

import butterknife.Bind;

import java.util.HashMap;

public class CardsDetailsActivity extends BaseActivity implements ViewPager.OnPageChangeListener, CardDetailsFragment.CardDetailPagerCallback, BaseFragment.OnBlankStateCallback {

    public static final String EXTRA_CARDS_CACHED_KEY = "cards_cached_key";
    public static final String EXTRA_CARD_CACHED_KEY = "card_cached_key";
    public static final String EXTRA_OPENED_FROM_NOTIFICATION = "opened_from_notification";
    public static final String EXTRA_OPENED_FROM_MATCHES = "opened_from_matches";
    public static final String EXTRA_OPENED_FROM_SEARCH = "opened_from_search";
    /**
     * Key used both in the saved-state bundle and in this activity's own intent, so the pager
     * position survives recreation.
     */
    private static final String PRIVATE_EXTRA_CURRENT_POSITION = "current_position";
    protected @Bind(R.id.cards_details_view_pager) ViewPager mCardsViewPager;
    /**
     * Pager position; Integer.MIN_VALUE means no position is known yet, and showCards must derive
     * one.
     */
    private int mCurrentCardIndex;
    /**
     * Cache handles for the whole card list and for the single opened card; either may be null or
     * report exists() as false, which hasCards and hasCard check.
     */
    private SharedMemoryUtils.SharedMemoryEntry<Cards> mCardsCachedEntry;
    private SharedMemoryUtils.SharedMemoryEntry<Card> mCardCachedEntry;
    private CardsDetailsPagerAdapter mViewPagerAdapter;
    private boolean mOpenedFromNotification;
    private boolean mOpenedFromSearch;
    private boolean mOpenedFromMatches;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_cards_details);

        // The casts are unchecked; a missing extra leaves the field null, so hasCards or hasCard
        // return false.
        mCardsCachedEntry = (SharedMemoryUtils.SharedMemoryEntry<Cards>) getIntent().getSerializableExtra(EXTRA_CARDS_CACHED_KEY);
        mCardCachedEntry = (SharedMemoryUtils.SharedMemoryEntry<Card>) getIntent().getSerializableExtra(EXTRA_CARD_CACHED_KEY);
        mOpenedFromNotification = getIntent().getBooleanExtra(EXTRA_OPENED_FROM_NOTIFICATION, false);
        mOpenedFromMatches = getIntent().getBooleanExtra(EXTRA_OPENED_FROM_MATCHES, false);
        mOpenedFromSearch = getIntent().getBooleanExtra(EXTRA_OPENED_FROM_SEARCH, false);

        mCardsViewPager.setPageTransformer(true, new DepthPageTransformerUtils());
        mCardsViewPager.setOnPageChangeListener(this);
        // mViewPagerAdapter stays null until showCards succeeds, so getCurrentFragment returns
        // null until then.
        mCardsViewPager.setAdapter(null);

        // Later sources win: first the sentinel, then the saved bundle, then the intent extra that
        // onSaveInstanceState also writes. On a first launch without that extra the value stays
        // Integer.MIN_VALUE, and showCards looks up the card's position instead.
        mCurrentCardIndex = Integer.MIN_VALUE;
        mCurrentCardIndex = savedInstanceState != null ? savedInstanceState.getInt(PRIVATE_EXTRA_CURRENT_POSITION, mCurrentCardIndex) : mCurrentCardIndex;
        mCurrentCardIndex = getIntent().getIntExtra(PRIVATE_EXTRA_CURRENT_POSITION, mCurrentCardIndex);

        loadCardsList();

        // Tracking
        if (hasCard()) {
            Card card = getCard();

            // The origin flags come from the intent; onStop clears the notification one, so an
            // activity recreated after a stop reports "From push notification" as false.
            HashMap<String, String> properties = TrackerHelper.getTrackingProperties(card);
            properties.put("From push notification", String.valueOf(mOpenedFromNotification));
            properties.put("From search", String.valueOf(mOpenedFromSearch));
            properties.put("From matches", String.valueOf(mOpenedFromMatches));

            Tracker.getInstance().trackEvent("[TW16] Card Opened", properties);
        }
    }

    @Override
    public void onStart() {
        super.onStart();

        // Clears the new-card notification flag on each start while the screen is still marked as
        // opened from a notification.
        if (mOpenedFromNotification)
            getConfigManager().setNewCardNotification(false);
    }

    @Override
    public void onStop() {
        super.onStop();

        // Clearing both the field and the intent extra means only the first onStart resets the
        // new-card notification setting; a later start or a recreated activity sees false.
        mOpenedFromNotification = false;
        getIntent().putExtra(EXTRA_OPENED_FROM_NOTIFICATION, false);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        // Written to both places because onCreate reads the intent after the bundle, so the intent
        // value takes precedence.
        outState.putInt(PRIVATE_EXTRA_CURRENT_POSITION, mCurrentCardIndex);
        getIntent().putExtra(PRIVATE_EXTRA_CURRENT_POSITION, mCurrentCardIndex);

        super.onSaveInstanceState(outState);
    }

    @Override
    protected void configToolbar(ActionBar actionBar, ToolbarView toolbarView) {
        actionBar.setDisplayShowTitleEnabled(false);

        actionBar.setDisplayShowHomeEnabled(true);
        actionBar.setDisplayHomeAsUpEnabled(true);
        actionBar.setHomeButtonEnabled(true);

        toolbarView.setNavigationIcon(R.drawable.ic_action_back);
        toolbarView.setTitle(R.string.card_details_screen_name);

        // Both handlers act on the page the adapter reports as current; before showCards has set
        // an adapter, or if that page is not a CardDetailsFragment, the exception is caught and
        // only printed.
        toolbarView.configView(new ToolbarView.ToolbarTitleViewCallback() {
            @Override
            public void onToolbarClicked(ToolbarView toolbarView) {
                try {
                    CardDetailsFragment cardDetailsFragment = (CardDetailsFragment) mViewPagerAdapter.getCurrentFragment();
                    cardDetailsFragment.scrollListToTop(true);
                }
                catch (Exception ex) {
                    ex.printStackTrace();
                }
            }

            @Override
            public void onToolbarLongClicked(ToolbarView toolbarView) {
                try {
                    CardDetailsFragment cardDetailsFragment = (CardDetailsFragment) mViewPagerAdapter.getCurrentFragment();
                    cardDetailsFragment.scrollListToTop(true);
                    // A long click also refreshes that page's content after scrolling it to the
                    // top.
                    cardDetailsFragment.onFragmentRefresh(true);
                }
                catch (Exception ex) {
                    ex.printStackTrace();
                }
            }
        });
    }

    @Override
    public void refresh() {
        expandToolbar(true);

        loadCardsList();
    }

    @Override
    public BaseFragment getCurrentFragment() {
        // Null until showCards has created an adapter.
        return mViewPagerAdapter != null ? (CardDetailsFragment) mViewPagerAdapter.getCurrentFragment() : null;
    }

    private boolean hasCards() {
        return mCardsCachedEntry != null && mCardsCachedEntry.exists();
    }

    /**
     * Only valid after hasCards returns true, since the entry is dereferenced directly.
     */
    private Cards getCards() {
        return mCardsCachedEntry.getValue();
    }

    private boolean hasCard() {
        return mCardCachedEntry != null && mCardCachedEntry.exists();
    }

    private Card getCard() {
        return mCardCachedEntry.getValue();
    }

    private void loadCardsList() {
        if (hasCards()) {
            Log.d(getClass().getSimpleName(), "Loading From Cache: " + mCardsCachedEntry.getKey());
            showCards(getCards());
        }
        else {
            Log.e(getClass().getSimpleName(), "Loading From Cache: EMPTY_CACHE");
            showSnackbar(getString(R.string.card_details_unavailable));

            AppHelper.logMessage("CardsDetailsActivity.loadCardsList(): hasCards() is false.");
        }
    }

    private void showCards(Cards cards) {

        // The start position is resolved only once: the cached card's position in the list, or
        // else the first page. Because the result replaces the sentinel, later refresh calls keep
        // this index instead of looking the card up again.
        if (mCurrentCardIndex == Integer.MIN_VALUE) {
            if (cards != null && hasCard())
                mCurrentCardIndex = cards.indexOf(getCard());
            else
                mCurrentCardIndex = 0;
        }

        // Example: a list of 5 cards accepts indexes 0 to 4; an index of 5 or any negative index
        // falls through to the snackbar and no adapter is set.
        if (cards != null && mCurrentCardIndex >= 0 && mCurrentCardIndex < cards.size()) {
            Log.d(getClass().getSimpleName(), "Showing Card: " + mCurrentCardIndex);

            // A new adapter is built on every call, so a refresh replaces the previous pages;
            // setCurrentItem with false jumps straight to the page without a scroll animation.
            mViewPagerAdapter = new CardsDetailsPagerAdapter(getSupportFragmentManager(), cards);
            mCardsViewPager.setAdapter(mViewPagerAdapter);
            mCardsViewPager.setCurrentItem(mCurrentCardIndex, false);
            mViewPagerAdapter.notifyDataSetChanged();
        }
        else {
            Log.e(getClass().getSimpleName(), "Showing Card: NO_CARD");
            showSnackbar(getString(R.string.card_details_unavailable));

            AppHelper.logMessage("CardsDetailsActivity.showCards(): received null or empty cards list.");
        }
    }

    @Override
    public int getCurrentPage() {
        return mCurrentCardIndex;
    }

    @Override
    public Card getCurrentCard() {
        Cards cards = getCards();
        // Null whenever the index is outside the list, including the Integer.MIN_VALUE sentinel.
        Card currentCard = cards != null && mCurrentCardIndex >= 0 && mCurrentCardIndex < cards.size() ? cards.get(mCurrentCardIndex) : null;
        return currentCard;
    }

    @Override
    public boolean isCurrentCard(Card card) {
        Card currentCard = getCurrentCard();
        // Matches by id, and treats either side being null as no match.
        return currentCard != null && card != null && currentCard.getId() == card.getId();
    }

    @Override
    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
    }

    @Override
    public void onPageSelected(int position) {
        // Keeps the index in step with swipes, so it is what gets saved and what the page
        // callbacks report.
        mCurrentCardIndex = position;
    }

    @Override
    public void onPageScrollStateChanged(int state) {
    }

    @Override
    public BlankStateView getEmptyState(ViewGroup container) {
        // Reuses the container when it is already a blank-state view; otherwise inflates a new one
        // without attaching it, leaving placement to the caller.
        BlankStateView blankStateView =
                container instanceof BlankStateView ? (BlankStateView) container : (BlankStateView) LayoutInflater.from(this).inflate(R.layout.view_blank_state, container, false);

        blankStateView.setBlankState(R.drawable.ic_blank_empty_card, R.string.card_details_empty);

        return blankStateView;
    }

    @Override
    public BlankStateView getErrorState(ViewGroup container) {
        BlankStateView blankStateView =
                container instanceof BlankStateView ? (BlankStateView) container : (BlankStateView) LayoutInflater.from(this).inflate(R.layout.view_blank_state, container, false);

        // Unlike the empty state, the error state also passes a retry label.
        blankStateView.setBlankState(R.drawable.ic_blank_error, R.string.card_details_unavailable, R.string.general_retry);

        return blankStateView;
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean isConsumed;
        switch (item.getItemId()) {
            case android.R.id.home:
                // Up navigation uses the same slide animation as onBackPressed.
                navigateUpToParent();
                overridePendingTransition(R.anim.slide_in_left, R.anim.slide_out_right);
                isConsumed = true;
                break;
            default:
                isConsumed = super.onOptionsItemSelected(item);
                break;
        }
        return isConsumed;
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        overridePendingTransition(R.anim.slide_in_left, R.anim.slide_out_right);
    }
}
