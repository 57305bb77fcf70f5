/*
 * Shows a swipeable stack of people cards, loads them in pages of 16 through the matches manager,
 * and hands each like or dislike to the jobs manager, whose result can raise a full-screen match
 * overlay or a notification. onCreate inflates the overlay, onCreateView binds views and attaches
 * the overlay to the activity content, onStart triggers the first load, and onDestroyView detaches
 * the overlay again. mMatchesCardsHelper is the shared state: the load callbacks set it,
 * loadNextCards reads it to decide on paging, and onDepleted or a refresh clears it. mLastCall
 * holds the outstanding request, and each new load cancels it first.
 */
package br.com.lanlelio.smartcanvas.fragments;

import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Rect;
import android.os.Bundle;
import android.support.design.widget.AppBarLayout;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;

import br.com.lanlelio.smartcanvas.activities.CardsDetailsActivity;
import br.com.lanlelio.smartcanvas.activities.base.BaseActivity;
import br.com.lanlelio.smartcanvas.adapters.stacks.CardsStackAdapter;
import br.com.lanlelio.smartcanvas.fragments.base.BaseFragment;
import br.com.lanlelio.smartcanvas.fragments.base.CategoryBaseFragment;
import br.com.lanlelio.smartcanvas.gcpnext.R;
import br.com.lanlelio.smartcanvas.helpers.AppHelper;
import br.com.lanlelio.smartcanvas.managers.JobsManager;
import br.com.lanlelio.smartcanvas.managers.MatchesManager;
import br.com.lanlelio.smartcanvas.models.cards.Card;
import br.com.lanlelio.smartcanvas.models.cards.collections.Cards;
import br.com.lanlelio.smartcanvas.models.cards.helpers.MatchCardHelper;
import br.com.lanlelio.smartcanvas.models.cards.helpers.StackedCardsHelper;
import br.com.lanlelio.smartcanvas.models.menus.Category;
import br.com.lanlelio.smartcanvas.tracker.Tracker;
import br.com.lanlelio.smartcanvas.utils.DialogUtils;
import br.com.lanlelio.smartcanvas.utils.DrawableUtils;
import br.com.lanlelio.smartcanvas.utils.EmailUtils;
import br.com.lanlelio.smartcanvas.utils.NotificationUtils;
import br.com.lanlelio.smartcanvas.utils.PhoneUtils;
import br.com.lanlelio.smartcanvas.utils.SharedMemoryUtils;
import br.com.lanlelio.smartcanvas.utils.WindowUtils;
import br.com.lanlelio.smartcanvas.views.CardView;
import br.com.lanlelio.smartcanvas.views.OverlayMatchView;
import br.com.lanlelio.smartcanvas.views.StackCardsView;

import butterknife.Bind;

import com.github.clans.fab.FloatingActionButton;

import java.util.HashMap;

public class MakeConnectionsFragment extends CategoryBaseFragment implements View.OnClickListener,
        OverlayMatchView.OverlayCallback, StackCardsView.OnCardEventListener {

    /**
     * Argument key for a query string that getDefaultQuery falls back to when the category has no
     * query-type href.
     */
    public static final String EXTRA_CARDS_QUERY = "cards_query";

    /**
     * Cards loaded so far plus paging state; null means nothing is loaded or the first load
     * failed, which is what makes loadCards fetch again.
     */
    protected StackedCardsHelper mMatchesCardsHelper;
    /**
     * Built once in onCreateView and reused: configCardsStack clears and refills it,
     * updateCardsStack replaces its contents.
     */
    protected CardsStackAdapter mViewStackAdapter;

    @Bind(R.id.make_connections_container)
    protected StackCardsView mCardsStackView;

    @Bind(R.id.actions_container)
    protected ViewGroup mActionsContainer;

    @Bind(R.id.action_dislike)
    protected FloatingActionButton mDislikeButton;

    @Bind(R.id.action_like)
    protected FloatingActionButton mLikeButton;

    /**
     * Not part of this fragment's layout: it is inflated in onCreate and added to the activity
     * content in onCreateView, so it covers the whole screen.
     */
    protected OverlayMatchView mMatchOverlayIndicator;

    protected JobsManager mJobsManager;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mJobsManager = JobsManager.getInstance();
        // The root view is passed only to build layout params, and attachToRoot is false, so the
        // overlay is not attached yet.
        mMatchOverlayIndicator = (OverlayMatchView) LayoutInflater.from(getBaseActivity())
                .inflate(R.layout.overlay_match, getBaseActivity().getRootView(), false);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // The bound fields are read right below, so this call has to come before any of them is
        // used.
        final View layout = createView(R.layout.fragment_make_connections, inflater, container);
        // At most 8 cards are drawn at once; loadNextCards uses the same 8 as its refill
        // threshold.
        mCardsStackView.setMaxVisibleCards(8);
        mCardsStackView.setOnCardEventListener(this);
        // Sizes the button bar to fill the space between the bottom of the lowest card and the
        // bottom of the screen.
        mCardsStackView.setOnLayoutListener(new StackCardsView.OnLayoutListener() {

            private int[] mLocation = new int[2];
            private int[] mSize = new int[2];
            private boolean mAlreadySetted = false;
            // Read once when the listener is created, so a later change in screen height is not
            // picked up.
            private int mWindowHeight = WindowUtils.getInstance(getContext()).getScreenHeight();

            @Override
            public void onLayout(StackCardsView scv, Rect scrollPadding) {
            }

            @Override
            public void onMeasure(StackCardsView scv) {
                // Child 0 is taken as the bottom card; with no children it is null and the -1
                // values below are used.
                View bottomCard = scv.getChildAt(0);
                calculatePosition(bottomCard);
                int newHeight = getNewHeight();
                int currentHeight = getCurrentHeight();
                // Shrinking is always applied, growing only until a height has been set once.
                // Example: screen 1920, card top 300, card height 1200 gives 420; a bar of 500 is
                // forced down to 420, while a bar of 380 that was already set stays 380.
                adjustButtonsContainerHeight(newHeight < currentHeight);
            }

            private void calculatePosition(View bottomCard) {
                if (bottomCard != null) {
                    bottomCard.getLocationOnScreen(mLocation);
                    mSize[0] = bottomCard.getWidth();
                    mSize[1] = bottomCard.getHeight();
                } else {
                    // With no card, getNewHeight works out to screen height + 2, since both
                    // subtracted values are -1.
                    mLocation[0] = -1;
                    mLocation[1] = -1;
                    mSize[0] = -1;
                    mSize[1] = -1;
                }
            }

            private void adjustButtonsContainerHeight(boolean forceSetter) {
                if (forceSetter || !mAlreadySetted) {
                    int currentHeight = getCurrentHeight();
                    int newHeight = getNewHeight();
                    // A result of 0 or less, where the card reaches the screen bottom, is ignored,
                    // and an equal height is skipped, so the flag stays unset.
                    if (newHeight > 0 && newHeight != currentHeight) {
                        Log.i(MakeConnectionsFragment.class.getSimpleName(), "SETTING HEIGHT: " + newHeight);
                        mActionsContainer.getLayoutParams().height = newHeight;
                        mAlreadySetted = true;
                    }
                }
            }

            private int getNewHeight() {
                // Space below the card: screen height minus the card's top on screen minus its
                // height.
                return mWindowHeight - mLocation[1] - mSize[1];
            }

            private int getCurrentHeight() {
                // Can hold a layout constant instead of pixels; for WRAP_CONTENT (-2), any
                // positive new height counts as growth and is not forced.
                return mActionsContainer.getLayoutParams().height;
            }

        });

        mDislikeButton.setImageDrawable(DrawableUtils.tintDrawable(getResources().getDrawable(R.drawable.ic_action_dismiss), getResources().getColor(R.color.google_red_light)));
        mDislikeButton.setColorNormalResId(R.color.google_white_light);
        mDislikeButton.setColorPressedResId(R.color.google_white_dark);
        // Both buttons share this fragment's onClick, which tells them apart by comparing view
        // identity.
        mDislikeButton.setOnClickListener(this);

        mLikeButton.setImageDrawable(DrawableUtils.tintDrawable(getResources().getDrawable(R.drawable.ic_action_done), getResources().getColor(R.color.google_white_light)));
        mLikeButton.setColorNormalResId(R.color.google_green_light);
        mLikeButton.setColorPressedResId(R.color.google_green_dark);
        mLikeButton.setOnClickListener(this);

        mViewStackAdapter = new CardsStackAdapter(getContext(), R.layout.view_attendee, CardView.CardViewType.FullCard, null);

        // Adds the overlay full-screen over the activity content. onDestroyView must detach it,
        // because adding a view that still has a parent fails when the view is created again.
        getBaseActivity().addContentView(mMatchOverlayIndicator, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        mMatchOverlayIndicator.setOverlayCallback(this);
        return layout;
    }

    @Override
    public void onStart() {
        // loadCards(false) below fetches only when nothing is loaded, so coming back to this
        // screen keeps the current stack.
        super.onStart();

        //Load Cards
        loadCards(false);

        //Show Presentation
        if (!getMatchesManager().isConnectionsInstructionsPresented()) {
            // The dialog shows on every start until its button is pressed; cancelling it stores
            // false, so it appears again next time.
            showFirstTimeInstructions();
        }
    }

    @Override
    public void onStop() {
        super.onStop();
    }

    @Override
    public void onDestroyView() {
        // The overlay lives in the activity content, not in this fragment's view, so it has to be
        // removed by hand before the view goes.
        ViewGroup overlayParent = (ViewGroup) mMatchOverlayIndicator.getParent();
        if (overlayParent != null) {
            overlayParent.removeView(mMatchOverlayIndicator);
        }
        super.onDestroyView();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    /*
     * Menus
     */

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Returning false leaves every menu item unhandled by this fragment.
        return false;
    }

    @Override
    public void onPrepareOptionsMenu(Menu menu) {
        // The base preparation runs only while the fragment is attached.
        if (isAdded()) {
            super.onPrepareOptionsMenu(menu);
        }
    }

    @Override
    public void onOffsetChanged(AppBarLayout appBarLayout, int i) {
    }

    /*
     * Actions and Events
     */

    @Override
    public void onFragmentRefresh(Boolean scrollToTop) {
        // Null means no reload. Any other value drops the loaded cards and refetches, and because
        // the helper is then null, loadCards fetches whether the flag is true or false.
        if (scrollToTop != null) {
            mMatchesCardsHelper = null;
            loadCards(scrollToTop);
        }
    }

    @Override
    public boolean isLoading() {
        return super.isLoading();
    }

    @Override
    public void setLoadingState(boolean state) {
        super.setLoadingState(state);
        // INVISIBLE keeps both views taking their layout space while loading.
        mCardsStackView.setVisibility(state ? View.INVISIBLE : View.VISIBLE);
        mActionsContainer.setVisibility(state ? View.INVISIBLE : View.VISIBLE);
    }

    @Override
    public void showEmptyState() {
        super.showEmptyState();
        // Only the button bar is hidden here; the stack view keeps its visibility.
        mActionsContainer.setVisibility(View.INVISIBLE);
    }

    @Override
    public void showErrorState() {
        super.showErrorState();
        mActionsContainer.setVisibility(View.INVISIBLE);
    }

    @Override
    public void hideBlankState() {
        super.hideBlankState();
    }

    @Override
    public boolean onBackPressed() {
        boolean intercepted = false;

        // A visible overlay is faded out and the back press is consumed; otherwise it is reported
        // as not intercepted.
        if (isMatchOverlayVisible()) {
            hideMatchOverlay(true);
            intercepted = true;
        }

        return intercepted;
    }

    public String getDefaultQuery() {
        // Uses the category's parametrized query when the category exists and its href type is
        // QUERY. Otherwise it falls back to the EXTRA_CARDS_QUERY argument, or null if that is
        // absent; this path needs arguments to be set.
        return mCategory != null && mCategory.getHrefType() == Category.HrefType.QUERY ? mCategory.getParametrizedQuery(getContext(), getAuthUser(), mSubCategory) : getArguments().getString(EXTRA_CARDS_QUERY, null);
    }

    @Override
    public void configQuery() {
        String query = getDefaultQuery();
        // The query is only logged; loadCards asks for mCategory.getQuery() instead.
        Log.d(getClass().getSimpleName(), String.format("Query %s Not Used!", query));
    }

    /**
     * Callback for a full load. It replaces the helper and rebuilds the stack from scratch, then
     * picks the state: a null helper shows the error state, an empty one the empty state, and
     * otherwise the blank state is hidden.
     */
    public MatchesManager.ConnectionsManagerCallback getLoadCardsCallback() {
        return new MatchesManager.ConnectionsManagerCallback() {

            @Override
            public void onSuccess(StackedCardsHelper cardsHelper) {
                // Stored even when detached, so a later loadCards sees the cards and skips the
                // fetch.
                mMatchesCardsHelper = cardsHelper;

                // View and resource work runs only while attached.
                if (isAdded()) {

                    //Update States
                    setLoadingState(false);

                    //Config Stacked Cards View
                    configCardsStack(mMatchesCardsHelper);

                    //Show States
                    if (mMatchesCardsHelper == null) {
                        showErrorState();
                    } else if (mMatchesCardsHelper.isEmpty()) {
                        showEmptyState();
                    } else {
                        hideBlankState();
                    }
                }

                try {
                    Log.d(getClass().getSimpleName(), "Cards Loaded!");
                } catch (Exception e) {
                    ;
                }
            }

            @Override
            public void onError(Exception error) {
                // Clearing the helper makes the next loadCards retry the fetch.
                mMatchesCardsHelper = null;

                if (isAdded()) {

                    //Update States
                    setLoadingState(false);

                    //Config Stacked Cards View
                    configCardsStack(mMatchesCardsHelper);

                    //Show Error State
                    showErrorState();

                    //Show Error Feedback
                    showSnackbar(!hasBlankState() ? getString(R.string.cards_list_unavailable) : getString(R.string.snackbar_load_error));
                }

                try {
                    Log.e(getClass().getSimpleName(), "Loading Cards Failed...", error);
                } catch (Exception e) {
                    ;
                }
            }
        };
    }

    /**
     * Callback for paging. The returned helper replaces the stored one, and its full card list
     * goes to updateCardsStack, which swaps the adapter contents without setting the adapter
     * again.
     */
    public MatchesManager.ConnectionsManagerCallback getLoadNextCardsCallback() {
        return new MatchesManager.ConnectionsManagerCallback() {

            @Override
            public void onSuccess(StackedCardsHelper cardsHelper) {
                mMatchesCardsHelper = cardsHelper;

                if (isAdded()) {

                    //Updated Stacked Cards View
                    updateCardsStack(mMatchesCardsHelper);

                    //Show States
                    if (mMatchesCardsHelper == null) {
                        showErrorState();
                    } else if (mMatchesCardsHelper.isEmpty()) {
                        showEmptyState();
                    } else {
                        hideBlankState();
                    }
                }

                try {
                    Log.d(getClass().getSimpleName(), "Cards Loaded!");
                } catch (Exception e) {
                    ;
                }
            }

            @Override
            public void onError(Exception error) {
                // On a paging failure the helper is kept, so cards already shown remain; the error
                // state and snackbar appear only when there are no cards at all.
                if (isAdded()) {

                    //Updated Stacked Cards View
                    updateCardsStack(mMatchesCardsHelper);

                    if (mMatchesCardsHelper == null || mMatchesCardsHelper.isEmpty()) {

                        //Show Error State
                        showErrorState();

                        //Show Error Feedback
                        showSnackbar(!hasBlankState() ? getString(R.string.cards_list_unavailable) : getString(R.string.snackbar_load_error));

                    }
                }

                try {
                    Log.e(getClass().getSimpleName(), "Loading Cards Failed...", error);
                } catch (Exception e) {
                    ;
                }
            }
        };
    }

    /**
     * Entry point for a full load. It always hides the overlay and the blank state, but fetches
     * only when refresh is true or nothing is loaded.
     */
    public void loadCards(boolean refresh) {
        if (isAdded()) {
            final MatchesManager.ConnectionsManagerCallback loadCallback = getLoadCardsCallback();

            //Clean Overlays
            hideMatchOverlay(false);

            //Clean Blank State Views
            hideBlankState();

            if (refresh || mMatchesCardsHelper == null) {
                // The previous request is cancelled and the result replaces mLastCall, then 16
                // cards are requested with the category's query. mCategory must be non-null on
                // this path, unlike in getDefaultQuery.
                Log.i(getClass().getSimpleName(), "Loading Cards...");

                //Set Load State
                setLoadingState(true);

                //Clean Current Cards
                mMatchesCardsHelper = null;
                // Passing null empties the adapter and sets it on the stack view again, so old
                // cards are gone while loading.
                configCardsStack(mMatchesCardsHelper);

                //Cancel Last Call
                mLastCall = getMatchesManager().cancelCall(mLastCall, null);

                //Load Cards
                mLastCall = getMatchesManager().loadConnections(mCategory.getQuery(), 16, loadCallback);
            }
        }
    }

    public void loadNextCards(boolean refresh) {
        if (isAdded()) {
            final MatchesManager.ConnectionsManagerCallback loadCallback = getLoadNextCardsCallback();

            //Clean Blank State Views
            hideBlankState();

            // Fetches when forced, or when the helper reports more available, is not already
            // loading, and the stack has 8 or fewer cards left. Example: with 9 remaining nothing
            // is requested; with 8, a page of 16 is requested.
            if (refresh || (mMatchesCardsHelper != null && mMatchesCardsHelper.hasMoreAvailable() && !mMatchesCardsHelper.isLoading() && mCardsStackView.getCardsRemaining() <= 8)) {
                // Since both loads share mLastCall, a paging request also cancels a full load
                // still in flight.
                Log.i(getClass().getSimpleName(), "Loading More Cards...");

                //Cancel Last Call
                mLastCall = getMatchesManager().cancelCall(mLastCall, null);

                //Load Cards
                mLastCall = getMatchesManager().loadConnections(mMatchesCardsHelper, 16, loadCallback);
            }
        }
    }

    /**
     * Clears the adapter, adds all cards if there are any, and sets the adapter on the stack view
     * every time, even for a null helper.
     */
    public void configCardsStack(StackedCardsHelper stackedCardsHelper) {
        Cards cards = stackedCardsHelper != null ? stackedCardsHelper.getCards() : null;
        Log.d(getClass().getSimpleName(), "configCardsStack: " + (cards != null ? cards.size() : "NULL"));
        mViewStackAdapter.clear();
        if (cards != null) {
            mViewStackAdapter.addCards(cards);
        }
        mCardsStackView.setAdapter(mViewStackAdapter);
    }

    /**
     * Unlike configCardsStack, a null helper or card list leaves the adapter untouched, and
     * setAdapter is not called.
     */
    public void updateCardsStack(StackedCardsHelper stackedCardsHelper) {
        Cards cards = stackedCardsHelper != null ? stackedCardsHelper.getCards() : null;
        Log.d(getClass().getSimpleName(), "updateCardsStack: " + (cards != null ? cards.size() : "NULL"));
        if (cards != null) {
            mViewStackAdapter.replaceCards(cards, false);
        }
    }

    @Override
    public void scrollScreenToTop(boolean animated) {
    }

    @Override
    public boolean isToolbarScrollable() {
        return false;
    }

    @Override
    public void OnTouchListener(MatchCardHelper stackedCardHelper) {
        Log.d(MakeConnectionsFragment.class.getSimpleName(), "OnTouchListener: " + stackedCardHelper.getCardStr());
    }

    @Override
    public void OnClickListener(MatchCardHelper stackedCardHelper) {
        Log.d(MakeConnectionsFragment.class.getSimpleName(), "OnClickListener: " + stackedCardHelper.getCardStr());
        Cards cards = mMatchesCardsHelper.getCards();
        Card card = stackedCardHelper.getCard();
        openCard(cards, card);
    }

    @Override
    public void onLike(MatchCardHelper stackedCardHelper) {
        Log.d(MakeConnectionsFragment.class.getSimpleName(), "onLike: " + stackedCardHelper.getCardStr() + " | REMAINING: " + mCardsStackView.getCardsRemaining());
        // Queues the like as a job whose callback later chooses an overlay or a notification, then
        // asks for a next page in case the stack is running low.
        mJobsManager.likeMatch(stackedCardHelper, new MatchAttendeeFeedback(stackedCardHelper));
        loadNextCards(false);
    }

    @Override
    public void onDislike(MatchCardHelper stackedCardHelper) {
        Log.d(MakeConnectionsFragment.class.getSimpleName(), "onDislike: " + stackedCardHelper.getCardStr() + " | REMAINING: " + mCardsStackView.getCardsRemaining());
        mJobsManager.dislikeMatch(stackedCardHelper, new MatchAttendeeFeedback(stackedCardHelper));
        loadNextCards(false);
    }

    @Override
    public void onDepleted() {
        // All cards are swiped. The stack is emptied, the empty state shown, and the helper nulled
        // with any pending request cancelled, so the next loadCards starts from scratch.
        Log.d(MakeConnectionsFragment.class.getSimpleName(), "onDepleted | REMAINING: " + mCardsStackView.getCardsRemaining());
        setLoadingState(false);
        mViewStackAdapter.clear();
        showEmptyState();
        mMatchesCardsHelper = null;
        mLastCall = getMatchesManager().cancelCall(mLastCall, null);
    }

    @Override
    public void closeOverlay() {
        // Clears the overlay's card and fades it out.
        configMatchOverlay(null, false, true);
    }

    @Override
    public void openCard(MatchCardHelper matchCardHelper) {
        // Wrapped so that a missing helper or card is logged instead of crashing the overlay
        // action.
        try {
            Cards currentMatchCards = mMatchesCardsHelper.getCards();
            Card currentMatchHighlightedCard = matchCardHelper.getCard();
            openCard(currentMatchCards, currentMatchHighlightedCard);
        } catch (Exception e) {
            e.printStackTrace();
            AppHelper.logError("Unable to open card!", e);
        }
    }

    @Override
    public void sendMail(MatchCardHelper matchCardHelper) {
        try {
            EmailUtils.sendCardEmail(getContext(), matchCardHelper.getCard());
        } catch (Exception e) {
            e.printStackTrace();
            AppHelper.logError("Unable to open card!", e);
        }
    }

    @Override
    public void callPhone(MatchCardHelper matchCardHelper) {
        try {
            PhoneUtils.dialCardPhone(getContext(), matchCardHelper.getCard());
        } catch (Exception e) {
            e.printStackTrace();
            AppHelper.logError("Unable to open card!", e);
        }
    }

    /*
     * Internal Events
     */

    @Override
    public void onClick(View v) {
        // Both checks run independently, and only one can match a given view.
        if (v == mDislikeButton) {
            mCardsStackView.dislike();
        }
        if (v == mLikeButton) {
            mCardsStackView.like();
        }
    }

    /*
     * Internal Actions
     */

    private void openCard(Cards cards, Card card) {
        final Intent it = new Intent(getBaseActivity(), CardsDetailsActivity.class);
        // Only the keys returned by storeGlobal go into the intent, not the cards themselves.
        it.putExtra("cards_cached_key", SharedMemoryUtils.SharedMemoryEntry.storeGlobal(cards));
        it.putExtra("card_cached_key", SharedMemoryUtils.SharedMemoryEntry.storeGlobal(card));
        it.putExtra("opened_from_matches", true);
        it.putExtra("android.support.PARENT_ACTIVITY", getBaseActivity().getClass().getName());
        startActivity(it);
        // overridePendingTransition applies only when it is called right after startActivity, so
        // this order matters.
        mBaseActivity.overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_left);
    }

    private void showFirstTimeInstructions() {
        DialogUtils.getInstance(getBaseActivity())
                .createDialog(
                        R.string.make_connections_screen_presentation_title,
                        R.layout.dialog_make_connections_instructions,
                        R.string.general_got_it,
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.dismiss();
                                getMatchesManager().setConnectionsInstructionsPresented(true);
                            }
                        }, new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                dialog.dismiss();
                                // Cancelling records false, so the dialog is shown again on the
                                // next onStart.
                                getMatchesManager().setConnectionsInstructionsPresented(false);
                            }
                        }
                )
                .show();
    }

    private void configMatchOverlay(MatchCardHelper stackedCardsHelper) {
        mMatchOverlayIndicator.setStackedCardHelper(stackedCardsHelper, true);
    }

    /**
     * Sets the overlay's card, then shows or hides it; closeOverlay passes null and false to reset
     * it.
     */
    private void configMatchOverlay(MatchCardHelper stackedCardsHelper, boolean isVisible, boolean animated) {
        mMatchOverlayIndicator.setStackedCardHelper(stackedCardsHelper, true);
        setMatchOverlayVisibility(isVisible, animated);
    }

    private void setMatchOverlayVisibility(boolean visible, boolean animated) {
        if (visible) {
            showMatchOverlay(animated);
        } else {
            hideMatchOverlay(animated);
        }
    }

    /**
     * Acts only from INVISIBLE, so a GONE overlay is left alone. The listener keeps the view
     * INVISIBLE during the fade and sets it VISIBLE at the end, so isMatchOverlayVisible stays
     * false until the fade-in completes.
     */
    private synchronized void showMatchOverlay(boolean animated) {
        if (isMatchOverlayInvisible()) {
            if (animated) {
                Animation fadeIn = AnimationUtils.loadAnimation(getContext(), R.anim.fade_in);
                fadeIn.setAnimationListener(new Animation.AnimationListener() {

                    @Override
                    public void onAnimationStart(Animation animation) {
                        mMatchOverlayIndicator.setVisibility(View.INVISIBLE);
                    }

                    @Override
                    public void onAnimationEnd(Animation animation) {
                        mMatchOverlayIndicator.setVisibility(View.VISIBLE);
                    }

                    @Override
                    public void onAnimationRepeat(Animation animation) {
                    }
                });
                mMatchOverlayIndicator.startAnimation(fadeIn);
            } else {
                mMatchOverlayIndicator.setVisibility(View.VISIBLE);
            }
        }
    }

    /**
     * Mirrors showMatchOverlay: the view stays VISIBLE until the fade-out ends, so a second hide
     * call during the fade starts another fade.
     */
    private synchronized void hideMatchOverlay(boolean animated) {
        if (isMatchOverlayVisible()) {
            if (animated) {
                Animation fadeOut = AnimationUtils.loadAnimation(getContext(), R.anim.fade_out);
                fadeOut.setAnimationListener(new Animation.AnimationListener() {

                    @Override
                    public void onAnimationStart(Animation animation) {
                        mMatchOverlayIndicator.setVisibility(View.VISIBLE);
                    }

                    @Override
                    public void onAnimationEnd(Animation animation) {
                        mMatchOverlayIndicator.setVisibility(View.INVISIBLE);
                    }

                    @Override
                    public void onAnimationRepeat(Animation animation) {
                    }
                });
                mMatchOverlayIndicator.startAnimation(fadeOut);
            } else {
                mMatchOverlayIndicator.setVisibility(View.INVISIBLE);
            }
        }
    }

    private OverlayMatchView getMatchOverlay() {
        return mMatchOverlayIndicator;
    }

    private boolean isMatchOverlayVisible() {
        return mMatchOverlayIndicator.getVisibility() == View.VISIBLE;
    }

    private boolean isMatchOverlayInvisible() {
        // Not the opposite of isMatchOverlayVisible: a GONE overlay is neither, so neither show
        // nor hide changes it.
        return mMatchOverlayIndicator.getVisibility() == View.INVISIBLE;
    }

    //
    // Callbacks
    //

    /*
     * Like Dislike Callback
     */

    public class MatchAttendeeFeedback implements JobsManager.CardsJobsCallback<JobsManager.MatchesJobIndicator> {

        /**
         * One instance is made per like or dislike and keeps the swiped card for the job's
         * outcome. As an inner class it also keeps this fragment reachable until the job ends.
         */
        private final MatchCardHelper mStackedCardHelper;
        private final MatchesManager mMatchesManager;

        public MatchAttendeeFeedback(MatchCardHelper stackedCardHelper) {
            // The manager is captured at creation and used for the presented-feedback records.
            mMatchesManager = getMatchesManager();
            mStackedCardHelper = stackedCardHelper;
        }

        public MatchCardHelper getStackedCardHelper() {
            return mStackedCardHelper;
        }

        public Card getCard() {
            return mStackedCardHelper != null ? mStackedCardHelper.getCard() : null;
        }

        // Show UI Helpers

        private BaseActivity getCurrentActivity() {
            // Any failure here yields null, which isSameScreen treats as a different screen.
            BaseActivity currentActivity = null;
            try {
                currentActivity = AppHelper.getCurrentActivity();
            } catch (Exception e) {
                ;
            }
            return currentActivity;
        }

        private BaseFragment getCurrentFragment() {
            BaseFragment currentFragment = null;
            try {
                currentFragment = AppHelper.getCurrentActivity().getCurrentFragment();
            } catch (Exception e) {
                ;
            }
            return currentFragment;
        }

        private boolean isNotTooLate(MatchCardHelper stackedCardsHelper) {
            // The overlay is used only if the job took at most 2000 ms: 1500 gives the overlay,
            // 2500 falls back to a notification.
            return stackedCardsHelper != null && stackedCardsHelper.getExecutionTime() <= 2000L; //2 Seconds
        }

        private boolean isSameScreen() {
            return isSameScreen(getCurrentActivity(), getCurrentFragment());
        }

        private boolean isSameScreen(BaseActivity currentActivity, BaseFragment currentFragment) {
            // Checks only that the current fragment is some MakeConnectionsFragment, not this
            // instance; the activity is only null-checked.
            return currentActivity != null && currentFragment != null && currentFragment instanceof MakeConnectionsFragment;
        }

        private void showFeedback(JobsManager.MatchesJobIndicator matchesJobIndicator) {
            Log.i(getClass().getSimpleName(), "showFeedback: " + matchesJobIndicator.getMatchAction().name());
            MatchCardHelper cardHelper = matchesJobIndicator.getJob().getMatchCardHelper();
            if (cardHelper.getIsMatch()) {
                showMatchFeedback(cardHelper);
            } else {
                showNotMatchFeedback(cardHelper);
            }
        }

        private void showMatchFeedback(MatchCardHelper stackedCardsHelper) {
            // Each match is shown once: it is recorded before display, so a repeated result for
            // the same card is dropped. On this screen and in time it shows the overlay, otherwise
            // a system notification.
            Log.i(getClass().getSimpleName(), "showMatchFeedback: " + stackedCardsHelper.getCardStr());

            //Check if has been presented to user
            if (!mMatchesManager.isMatchFeedbackPresented(stackedCardsHelper)) {

                //Register it was presented to user
                mMatchesManager.addMatchFeedbackPresented(stackedCardsHelper);

                //Show feedback notification
                if (isSameScreen() && isNotTooLate(stackedCardsHelper)) {
                    showMatchOverlayFeedback(stackedCardsHelper);
                } else {
                    showMatchNotificationFeedback(stackedCardsHelper);
                }
            }
        }

        private void showMatchOverlayFeedback(MatchCardHelper stackedCardsHelper) {
            Log.d(getClass().getSimpleName(), "showMatchOverlayFeedback: " + stackedCardsHelper.getCardStr());
            // Shows the overlay of the fragment that created this callback.
            configMatchOverlay(stackedCardsHelper, true, true);
        }

        private void showMatchNotificationFeedback(MatchCardHelper stackedCardsHelper) {
            Log.d(getClass().getSimpleName(), "showMatchNotificationFeedback: " + stackedCardsHelper.getCardStr());
            NotificationUtils.create(AppHelper.getApplication()).showMatchNotification(stackedCardsHelper);
        }

        private void showNotMatchFeedback(MatchCardHelper stackedCardHelper) {
            Log.i(getClass().getSimpleName(), "showNotMatchFeedback: " + stackedCardHelper.getCardStr());
            // A non-match clears the record, so a later match for the same card can be shown
            // again.
            mMatchesManager.removeMatchFeedbackPresented(stackedCardHelper);
        }

        private void showErrorFeedback(Exception error) {
            // The error itself is not used; the snackbar always shows the same message.
            showSnackbar(R.string.make_connections_error);
        }

        // Job Callback

        @Override
        public void onJobStatusUpdated(JobsManager.MatchesJobIndicator jobIndicator) throws Exception {
            Log.i(getClass().getSimpleName(), "onJobStatusUpdated -> " + jobIndicator.getStatus() + " | ERROR -> " + (jobIndicator.getStatus() == JobsManager.JobStatusIndicator.JobStatus.ERROR ? jobIndicator.getError() : "NULL"));
        }

        @Override
        public void onJobTerminated(JobsManager.MatchesJobIndicator jobIndicator) throws Exception {
            Log.i(getClass().getSimpleName(), "onJobTerminated -> " + jobIndicator.getStatus() + " | ERROR -> " + (jobIndicator.getStatus() == JobsManager.JobStatusIndicator.JobStatus.CANCELED ? jobIndicator.getError() : "NULL") + " | TIME: " + jobIndicator.getJob().getExecutionTime());
            // Only SUCCESS (tracking, then feedback) and CANCELED (error snackbar) act; every
            // other status is only logged.
            switch (jobIndicator.getStatus()) {
                case SUCCESS:
                    trackConnectionAction(jobIndicator.getJob().getMatchCardHelper());
                    showFeedback(jobIndicator);
                    break;
                case CANCELED:
                    showErrorFeedback(jobIndicator.getError());
                    break;
                default:
                    break;
            }
        }

        private void trackConnectionAction(MatchCardHelper cardHelper) {
            // Tracking failures are logged and swallowed, so the feedback that follows still runs.
            try {
                HashMap<String, String> eventProps = new HashMap<>();
                eventProps.put("Type", cardHelper.getMatchAction().name());
                eventProps.put("Person Email", cardHelper.getPerson().getEmail());
                eventProps.put("Has Match?", cardHelper.getIsMatch().toString());
                Tracker.getInstance().trackEvent("[TW16] Match Action", eventProps);
            } catch (Exception e) {
                AppHelper.logException(e);
            }
        }

    }

}
