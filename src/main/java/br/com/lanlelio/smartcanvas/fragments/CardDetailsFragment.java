/*
 * Shows one card's full contents as the header row of a recycler list, with its related cards
 * below, and handles the card actions (open, comments, like, dislike, pin, share, edit, delete)
 * raised from the header, the related cards and the options menu. onCreate reads the card from a
 * shared memory entry in the arguments and builds the header holder. onCreateView sets up the list
 * and adapters and starts loading when needed; the load callbacks swap in the loaded card,
 * reconfigure the adapters and switch between content, empty and error states. The list's enabled
 * flag is the shared lock that keeps card actions from firing twice, and UserActionCallback
 * disables a menu item while its background job runs. onStart and onStop attach and detach an app
 * bar listener that keeps the loading spinner's bottom margin in step with the collapsing toolbar.
 */
package br.com.lanlelio.smartcanvas.fragments;

import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Rect;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.support.design.widget.AppBarLayout;
import android.support.v7.view.menu.MenuItemImpl;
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
import android.view.ViewTreeObserver;
import android.view.animation.DecelerateInterpolator;
import android.widget.ProgressBar;

import br.com.lanlelio.smartcanvas.activities.CardCommentsActivity;
import br.com.lanlelio.smartcanvas.activities.CardCreateActivity;
import br.com.lanlelio.smartcanvas.activities.CardsDetailsActivity;
import br.com.lanlelio.smartcanvas.activities.CardsSearchActivity;
import br.com.lanlelio.smartcanvas.activities.ImageViewerActivity;
import br.com.lanlelio.smartcanvas.adapters.lists.CardsListAdapter;
import br.com.lanlelio.smartcanvas.adapters.lists.SectionedCardsListAdapter;
import br.com.lanlelio.smartcanvas.adapters.lists.base.BaseRecyclerViewAdapter;
import br.com.lanlelio.smartcanvas.fragments.base.BaseFragment;
import br.com.lanlelio.smartcanvas.gcpnext.R;
import br.com.lanlelio.smartcanvas.helpers.AppHelper;
import br.com.lanlelio.smartcanvas.helpers.ConstantsHelper;
import br.com.lanlelio.smartcanvas.helpers.HttpHelper;
import br.com.lanlelio.smartcanvas.helpers.TrackerHelper;
import br.com.lanlelio.smartcanvas.managers.CardsManager;
import br.com.lanlelio.smartcanvas.managers.JobsManager;
import br.com.lanlelio.smartcanvas.managers.jobs.CardActivityJob;
import br.com.lanlelio.smartcanvas.models.cards.Card;
import br.com.lanlelio.smartcanvas.models.cards.UserActivity;
import br.com.lanlelio.smartcanvas.models.cards.base.BlockContent;
import br.com.lanlelio.smartcanvas.models.cards.base.BlockContentAttachment;
import br.com.lanlelio.smartcanvas.models.cards.base.BlockContentImage;
import br.com.lanlelio.smartcanvas.models.cards.base.BlockContentText;
import br.com.lanlelio.smartcanvas.models.cards.collections.Cards;
import br.com.lanlelio.smartcanvas.models.cards.helpers.PostCardHelper;
import br.com.lanlelio.smartcanvas.models.menus.Category;
import br.com.lanlelio.smartcanvas.models.themes.CustomColor;
import br.com.lanlelio.smartcanvas.models.user.User;
import br.com.lanlelio.smartcanvas.tracker.Tracker;
import br.com.lanlelio.smartcanvas.utils.DialogUtils;
import br.com.lanlelio.smartcanvas.utils.EmailUtils;
import br.com.lanlelio.smartcanvas.utils.PhoneUtils;
import br.com.lanlelio.smartcanvas.utils.ShareUtils;
import br.com.lanlelio.smartcanvas.utils.SharedMemoryUtils;
import br.com.lanlelio.smartcanvas.utils.SpaceDividerItemDecorationUtils;
import br.com.lanlelio.smartcanvas.utils.WindowUtils;
import br.com.lanlelio.smartcanvas.views.CardContentsView;
import br.com.lanlelio.smartcanvas.views.CardView;
import br.com.lanlelio.smartcanvas.views.MovableRecyclerView;

import butterknife.Bind;
import butterknife.ButterKnife;

import java.util.HashMap;

import jp.wasabeef.recyclerview.adapters.AlphaInAnimationAdapter;
import jp.wasabeef.recyclerview.adapters.AnimationAdapter;
import jp.wasabeef.recyclerview.adapters.SlideInBottomAnimationAdapter;

import org.apache.commons.lang3.ObjectUtils;

public class CardDetailsFragment extends BaseFragment implements CardView.CardActionCallback {

   /**
    * Argument and intent-extra key for a SharedMemoryUtils entry wrapping a Card;
    * getCardFromArguments reads it back, and openCard and openCardComments write it for the next
    * screen.
    */
   public static final String EXTRA_CARD_CACHED_KEY = "card_cached_key";
   /**
    * Holds the card contents header followed by related mini cards; its enabled state also serves
    * as the gate for card actions (see isCardActionsEnabled), and the binder nulls it on unbind.
    */
   @Bind(R.id.card_details_main_container)
   protected MovableRecyclerView mMainContainer;

   /**
    * Set when a network load starts; cleared by onCardLoaded and onError, and by onCancel only
    * when the canceled call is the latest one.
    */
   protected boolean isLoading;
   /**
    * The card on screen; onCardLoaded replaces it with whatever it receives, which can be null,
    * and the header holder, menus and action handlers all read it.
    */
   protected Card mCard;
   /**
    * Latest request returned by CardsManager.loadCard; while it is pending, loadCard starts no
    * second request, and onStop replaces it with what setCancelCallback returns.
    */
   protected HttpHelper.HttpCall mLastCall;
   /**
    * Both adapters are built once, on the first configAdapter call; later loads only replace the
    * sectioned adapter's bucket of related cards.
    */
   protected CardsListAdapter mCardsListAdapter;
   protected SectionedCardsListAdapter mSectionedCardsListAdapter;
   /**
    * Created in onCreate, before any view exists, so configAdapter can hand it to the list adapter
    * as the header.
    */
   private CardContentViewHolder mCardContentViewHolder;
   /**
    * Turns the app bar's scroll offset into the loading spinner's bottom margin; attached in
    * onStart, detached in onStop, and also called directly by adjustLoadingPosition.
    */
   protected AppBarLayout.OnOffsetChangedListener mOnAppBarOffsetChangedListener;

   @Override
   public void onCreate(Bundle savedInstanceState) {
      super.onCreate(savedInstanceState);

      // Inflated without attaching it to a parent; the view only reaches the list through the
      // adapter it is given in configAdapter.
      LayoutInflater inflater = LayoutInflater.from(getBaseActivity());
      mCardContentViewHolder = new CardContentViewHolder(inflater.inflate(R.layout.view_card_contents, mMainContainer, false));
      // Any failure reading the card, such as null arguments or a missing entry, ends the fragment
      // through finish; mCard then stays null, which onCreateView and onStart both check before
      // using it.
      try {
         mCard = getCardFromArguments(getArguments());

      } catch (Exception e) {
         e.printStackTrace();
         finish();
      }

      mOnAppBarOffsetChangedListener = new AppBarLayout.OnOffsetChangedListener() {
         private ViewGroup.MarginLayoutParams mLayoutParams;
         // Starts at -1 so the first real offset (0 when the bar is fully expanded, negative while
         // it collapses) always updates the margins; repeats of the same offset are skipped.
         private int mLastVerticalOffset = -1;

         @Override
         public void onOffsetChanged(AppBarLayout appBarLayout, int verticalOffset) {
            if (appBarLayout != null && mLastVerticalOffset != verticalOffset) {
               mLastVerticalOffset = verticalOffset;
               updateLoadingMargins(mMainLoading, getTopMargin(appBarLayout, verticalOffset), getBottomMargin(appBarLayout, verticalOffset));
            }
         }

         // Caches the spinner's layout params on first use and returns the cached object
         // afterwards, whatever view is passed, so the cache fits only while mMainLoading stays
         // the same view.
         private ViewGroup.MarginLayoutParams getLoadingLayoutParams(final ProgressBar loading) {
            if (mLayoutParams == null && loading != null) {
               mLayoutParams = (ViewGroup.MarginLayoutParams) loading.getLayoutParams();
            }
            return mLayoutParams;
         }

         // The top margin is fixed at 0; only the bottom margin follows the app bar.
         private int getTopMargin(AppBarLayout appBarLayout, int verticalOffset) {
            return 0;
         }

         // Scroll range plus the zero-or-negative offset is the part of the bar still showing: a
         // 200 px range at offset -50 gives a 150 px bottom margin, falling to 0 when fully
         // collapsed.
         private int getBottomMargin(AppBarLayout appBarLayout, int verticalOffset) {
            return appBarLayout.getTotalScrollRange() + verticalOffset;
         }

         // Changes the margins on the existing params object without calling setLayoutParams, so
         // the requestLayout in redraw is what makes the new margins take effect.
         private void updateLoadingMargins(final ProgressBar loading, int topMargin, int bottomMargin) {
            ViewGroup.MarginLayoutParams params = getLoadingLayoutParams(loading);
            if (params != null) {
               params.topMargin = topMargin;
               params.bottomMargin = bottomMargin;
            }
            redraw(loading);
         }

         private void redraw(final ProgressBar loading) {
            if (loading != null) {
               loading.postInvalidate();

               // isInLayout is not available on the oldest platforms, so layout is only requested
               // on API 19 and up, and skipped while a layout pass is already running; older
               // versions get only the invalidate.
               if (Build.VERSION.SDK_INT >= 19 && !loading.isInLayout()) {
                  loading.requestLayout();
               }
            }
         }
      };
   }

   @Override
   public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
      // createView comes from the base fragment; mMainContainer is used straight after it, so the
      // container must already be bound when it returns.
      View view = createView(R.layout.fragment_card_details, inflater, container);

      // CardView rows get half a separator on each side, so two neighbours add up to one full gap;
      // any other row, such as the contents header, gets negative half-space side insets that
      // widen it past the card columns and no vertical gap.
      mMainContainer.addItemDecoration(new SpaceDividerItemDecorationUtils(
            new SpaceDividerItemDecorationUtils.SpaceDividerProvider() {
               private final int sSpace = getResources().getDimensionPixelSize(R.dimen.card_space_separator);
               private final int sHalfSpace = getResources().getDimensionPixelSize(R.dimen.card_half_space_separator);

               @Override
               public void setDividerSpace(Rect outRect, View view, RecyclerView parent) {
                  if (view instanceof CardView) {
                     outRect.top = sHalfSpace;
                     outRect.bottom = sHalfSpace;
                     outRect.left = sHalfSpace;
                     outRect.right = sHalfSpace;
                  } else {
                     outRect.top = 0;
                     outRect.bottom = 0;
                     outRect.left = -sHalfSpace;
                     outRect.right = -sHalfSpace;
                  }
               }
            }
      ));
      // Tells RecyclerView that adapter changes never change the list's own size, so it can skip
      // remeasuring the list on item updates.
      mMainContainer.setHasFixedSize(true);
      // forceUpdate true asks for a fresh layout manager chosen from ConstantsHelper.
      configLayoutManager(mMainContainer, true);

      // Removes itself on the first layout pass after the fragment is attached;
      // removeGlobalOnLayoutListener is the older name of the same call, used below API 16.
      mMainContainer.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
         @Override
         public void onGlobalLayout() {
            if (isAdded()) {
               if (Build.VERSION.SDK_INT < 16) {
                  //noinspection deprecation
                  mMainContainer.getViewTreeObserver().removeGlobalOnLayoutListener(this);
               } else {
                  mMainContainer.getViewTreeObserver().removeOnGlobalLayoutListener(this);
               }
            }
         }
      });

      // With a card, the adapters are built now and the card is either shown at once (already
      // loaded) or fetched; with no card the list is left without an adapter.
      if (mCard != null) {
         configAdapter(mCard);
         mCardsListAdapter.notifyDataSetChanged();

         loadCardIfNeeded(mCard, false);
      }
      return view;
   }

   @Override
   public void onStart() {
      super.onStart();

      // Applies the current offset once and then follows app bar scrolling until onStop.
      startAdjustingLoadingPosition(getAppBarLayout());

      if (mCard != null) {
         configMenus();
         configRelatedCardsIndicator();
      }

      // Rebinding here refreshes the related rows and the header after the fragment returns to the
      // foreground.
      if (mSectionedCardsListAdapter != null) {
         mSectionedCardsListAdapter.notifyDataSetChanged();
      }

      if (mCardContentViewHolder != null) {
         // true makes the header set the card again instead of only refreshing its current
         // contents.
         mCardContentViewHolder.updateContents(true);
      }

      // Re-opens the action gate that onStop closed.
      setCardActionsEnabled(true);
   }

   @Override
   public void onStop() {
      super.onStop();

      stopAdjustingLoadingPosition(getAppBarLayout());

      // Hands the current call to CardsManager with a null callback and keeps the call it returns
      // as mLastCall.
      mLastCall = getCardsManager().setCancelCallback(mLastCall, null);

      // Closes the action gate while the fragment is stopped.
      setCardActionsEnabled(false);
   }

   @Override
   public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
      inflater.inflate(R.menu.menu_card_details, menu);

      // The menu is filled before super runs, so the base class receives a menu that already holds
      // these items.
      super.onCreateOptionsMenu(menu, inflater);
   }

   @Override
   public boolean onOptionsItemSelected(final MenuItem item) {
      // Reported as handled for every id, including ones the switch ignores; false only when there
      // is no card or the item is disabled.
      boolean handled = true;

      if (mCard != null && item.isEnabled()) {
         switch (item.getItemId()) {
            case R.id.action_like: {
               // The cast needs AppCompat's menu item class; a snackbar is asked for only when the
               // item is not shown as a toolbar action button, that is, when it sits in the
               // overflow menu.
               toggleLikeCard(null, mCard, !((MenuItemImpl) item).isActionButton());
               break;
            }
            case R.id.action_dislike: {
               toggleDislikeCard(null, mCard, !((MenuItemImpl) item).isActionButton());
               break;
            }
            case R.id.action_pin: {
               togglePinCard(null, mCard, !((MenuItemImpl) item).isActionButton());
               break;
            }
            case R.id.action_share: {
               shareCard(null, mCard);
               break;
            }
            case R.id.action_edit: {
               editCard(null, mCard);
               break;
            }
            case R.id.action_delete: {
               deleteCard(null, mCard);
               break;
            }
            default: {
               break;
            }
         }

      } else {
         handled = false;
      }

      return handled;
   }

   @Override
   public void onPrepareOptionsMenu(Menu menu) {
      // Skipped while detached, because getCurrentTheme, getUser and the card fields are read only
      // while attached.
      if (isAdded()) {
         super.onPrepareOptionsMenu(menu);

         final CustomColor toolbarColor = getCurrentTheme().getToolbarColor();
         if (toolbarColor != null) {
            toolbarColor.getContrast();
         }

         final boolean person = mCard != null && mCard.getMainCategory() == BlockContent.BlockContentCategory.Person;
         final UserActivity userActivity = mCard != null ? mCard.getUserActivity() : null;
         // Can be null; edit, delete and the logged-in pin rule all treat a null user as not
         // allowed.
         final User user = getUser();

         // The same rules as the card's action buttons (CardView.configUserActionButtons).
         menu.findItem(R.id.action_like).setVisible(!person && userActivity != null)
               .setTitle(userActivity != null && userActivity.isLike() ? R.string.menu_liked : R.string.menu_like);
         menu.findItem(R.id.action_dislike).setVisible(!person && userActivity != null)
               .setTitle(userActivity != null && userActivity.isDislike() ? R.string.menu_disliked : R.string.menu_dislike);
         // Person cards always allow pinning; other cards need a logged-in user; every toggle item
         // also needs the card's user activity record.
         menu.findItem(R.id.action_pin).setVisible(userActivity != null && (person || user != null && user.isLogged()))
               .setTitle(userActivity != null && userActivity.isPin() ? R.string.menu_remove_from_bookmarks : R.string.menu_add_to_bookmarks);
         menu.findItem(R.id.action_share).setVisible(mCard != null && !person);
         menu.findItem(R.id.action_edit).setVisible(mCard != null && user != null && mCard.isEditable(user));
         menu.findItem(R.id.action_delete).setVisible(mCard != null && user != null && mCard.isDeletable(user));
      }
   }

   @Override
   public void onFragmentShow() {
      Log.d(getClass().getSimpleName(), "onFragmentShow");

      // Showing or hiding may happen while the app bar is at any offset, so the spinner margin is
      // re-synced without waiting for a scroll event.
      adjustLoadingPosition(getAppBarLayout());
   }

   @Override
   public void onFragmentHide() {
      Log.d(getClass().getSimpleName(), "onFragmentHide");

      adjustLoadingPosition(getAppBarLayout());
   }

   @Override
   public void onFragmentRefresh(Boolean reload) {
      // A null reload counts as false, so a refresh reuses an already loaded card instead of
      // fetching it again.
      loadCardIfNeeded(mCard, reload != null ? reload : false);

      adjustLoadingPosition(getAppBarLayout());

      updateAppBarBehavior(mMainContainer);
   }

   /**
    * GridLayoutManager extends LinearLayoutManager and takes the first branch; any other manager,
    * or none, leaves the list where it is, and exceptions are only logged.
    */
   public void scrollListToTop(boolean smoothScrollToTop) {
      try {
         RecyclerView.LayoutManager layoutManager = mMainContainer.getLayoutManager();

         if (layoutManager instanceof LinearLayoutManager) {
            LinearLayoutManager linearLayoutManager = (LinearLayoutManager) layoutManager;

            if (smoothScrollToTop) {
               linearLayoutManager.smoothScrollToPosition(mMainContainer, null, 0);

            } else {
               linearLayoutManager.scrollToPositionWithOffset(0, 0);
            }

         } else if (layoutManager instanceof StaggeredGridLayoutManager) {
            StaggeredGridLayoutManager staggeredGridLayoutManager = (StaggeredGridLayoutManager) layoutManager;

            if (smoothScrollToTop) {
               staggeredGridLayoutManager.smoothScrollToPosition(mMainContainer, null, 0);

            } else {
               staggeredGridLayoutManager.scrollToPositionWithOffset(0, 0);
            }
         }

      } catch (Exception e) {
         e.printStackTrace();
      }
   }

   /**
    * An already loaded card is not fetched again; it goes straight into the loaded callback, which
    * replaces mCard with it and rebuilds the views.
    */
   public void updateCard(Card card) {
      loadCardIfNeeded(card, false);
   }

   /**
    * Passes the behavior's current offset directly to the listener, which ignores it when it
    * equals the last offset it handled.
    */
   private void adjustLoadingPosition(AppBarLayout appBarLayout) {
      if (appBarLayout != null) {
         mOnAppBarOffsetChangedListener.onOffsetChanged(appBarLayout, getAppBarBehavior().getTopAndBottomOffset());
      }
   }

   /**
    * Syncs the margin once before registering, so the spinner is placed correctly even if the bar
    * never scrolls.
    */
   private void startAdjustingLoadingPosition(AppBarLayout appBarLayout) {
      if (appBarLayout != null) {
         adjustLoadingPosition(appBarLayout);

         appBarLayout.addOnOffsetChangedListener(mOnAppBarOffsetChangedListener);
      }
   }

   /**
    * Syncs one last time with the current offset before the listener stops receiving updates.
    */
   private void stopAdjustingLoadingPosition(AppBarLayout appBarLayout) {
      if (appBarLayout != null) {
         adjustLoadingPosition(appBarLayout);

         appBarLayout.removeOnOffsetChangedListener(mOnAppBarOffsetChangedListener);
      }
   }

   /**
    * The first call builds the adapter chain: CardsListAdapter (header holder plus the card's
    * related cards as mini cards, using getLayoutMap) inside SectionedCardsListAdapter, inside a
    * slide-in and then an alpha-in animation adapter. Later calls reuse that chain and only swap
    * the related cards and refresh the header.
    */
   private void configAdapter(Card card) {
      if (mCardsListAdapter == null) {
         // card may be null on the first call, in which case the adapter gets a null related list.
         mCardsListAdapter = new CardsListAdapter(getBaseActivity(), mCardContentViewHolder, null, getLayoutMap(),
               CardView.CardViewType.MiniCard, card != null ? card.getRelatedCards() : null, 4, this);
         mSectionedCardsListAdapter = new SectionedCardsListAdapter(mMainContainer, mCardsListAdapter, null);

         AnimationAdapter animationAdapter = new SlideInBottomAnimationAdapter(mSectionedCardsListAdapter);
         // Runs the slide animation for twice the app's default animation time.
         animationAdapter.setDuration(getResources().getInteger(R.integer.animation_time_default) * 2);
         animationAdapter.setInterpolator(new DecelerateInterpolator());
         // setFirstOnly animates each row only the first time it is shown, starting after the
         // given position, so the top of the list does not slide in again on every bind.
         animationAdapter.setStartPosition(1);
         animationAdapter.setFirstOnly(true);

         mMainContainer.setAdapter(new AlphaInAnimationAdapter(animationAdapter));

      } else {
         mSectionedCardsListAdapter.setBucket(card.getRelatedCards());

         // false keeps the current header view and refreshes its contents instead of setting the
         // card again.
         mCardContentViewHolder.updateContents(false);
      }

      updateAppBarBehavior(mMainContainer);
   }

   /**
    * Returns the host activity when it implements CardDetailPagerCallback, otherwise null; load
    * callbacks use it to ignore results for a card that is no longer the current one.
    */
   private CardDetailPagerCallback getCardDetailPagerCallback() {
      return mBaseActivity instanceof CardDetailPagerCallback ? ((CardDetailPagerCallback) mBaseActivity) : null;
   }

   /**
    * Maps each content category to the horizontal mini card layout used for related rows; a new
    * map is built on each call.
    */
   private HashMap<BlockContent.BlockContentCategory, Integer> getLayoutMap() {
      HashMap<BlockContent.BlockContentCategory, Integer> layoutMap = new HashMap<>();
      layoutMap.put(BlockContent.BlockContentCategory.Person, Integer.valueOf(R.layout.view_card_horizontal_person));
      layoutMap.put(BlockContent.BlockContentCategory.Image, Integer.valueOf(R.layout.view_card_horizontal_image));
      layoutMap.put(BlockContent.BlockContentCategory.Attachment, Integer.valueOf(R.layout.view_card_horizontal_attachment));
      layoutMap.put(BlockContent.BlockContentCategory.Text, Integer.valueOf(R.layout.view_card_horizontal_text));
      layoutMap.put(BlockContent.BlockContentCategory.Event, Integer.valueOf(R.layout.view_card_horizontal_event));

      return layoutMap;
   }

   private void configMenus() {
      // Invalidating makes the activity run onPrepareOptionsMenu again, which recomputes every
      // item's visibility and title from mCard.
      getBaseActivity().supportInvalidateOptionsMenu();
   }

   /**
    * Toggles only the item that matches the action pair (like, dislike or pin); DELETE and any
    * other action change no item but still trigger a menu refresh.
    */
   private void setMenuState(final Menu menu, final Card card, final CardActivityJob.CardActivityAction userAction, final boolean enabled) {
      switch (userAction) {
         case ADD_LIKE:
         case REMOVE_LIKE: {
            menu.findItem(R.id.action_like).setEnabled(enabled);
            break;
         }
         case ADD_DISLIKE:
         case REMOVE_DISLIKE: {
            menu.findItem(R.id.action_dislike).setEnabled(enabled);
            break;
         }
         case PIN:
         case UNPIN: {
            menu.findItem(R.id.action_pin).setEnabled(enabled);
            break;
         }
         default: {
            break;
         }
      }

      configMenus();
   }

   /**
    * Three states: GONE while there is no loaded card, INVISIBLE (space kept) when a loaded card
    * has no related cards, VISIBLE otherwise.
    */
   private void configRelatedCardsIndicator() {
      if (mCard != null && mCard.isLoaded()) {
         mCardContentViewHolder.setRelatedCardsIndicatorVisibility(mCard.getRelatedCards().isEmpty() ? View.INVISIBLE : View.VISIBLE);
      } else {
         mCardContentViewHolder.setRelatedCardsIndicatorVisibility(View.GONE);
      }
   }

   /**
    * Builds one callback for this request, capturing card and the pager callback, then fetches the
    * card when forced or not yet loaded, or delivers it synchronously; a null card does nothing,
    * and a synchronous failure goes to onError with a null call.
    */
   private void loadCardIfNeeded(final Card card, final boolean forceUpdate) {
      final CardDetailPagerCallback cardDetailPagerCallback = getCardDetailPagerCallback();
      final CardsManager.CardCallback loadCardCallback = new CardsManager.CardCallback() {
         @Override
         public void onCardLoaded(Card loadedCard) throws Exception {
            isLoading = false;

            // mCard is replaced even when the fragment is detached, so a result that arrives late
            // still becomes the card used the next time the views are built.
            mCard = loadedCard;

            if (isAdded()) {
               configAdapter(loadedCard);

               mCardContentViewHolder.setLoadingVisibility(View.GONE);

               // A null or still unloaded result shows the empty state instead of the contents.
               if (loadedCard != null && loadedCard.isLoaded()) {
                  hideBlankState();
               } else {
                  showEmptyState();
               }
               mMainContainer.setVisibility(View.VISIBLE);
               setLoadingState(false);

               configMenus();
               configRelatedCardsIndicator();
            }

            try {
               Log.d(getClass().getSimpleName(), "Card Content Loaded!");

            } catch (Exception ignored) {

            }
         }

         @Override
         public void onCancel(HttpHelper.HttpCall call) {
            // Only the latest request counts: cancelling an older call leaves isLoading and the
            // views as they are, though the log line below still runs.
            if (call == mLastCall) {
               isLoading = false;

               if (isAdded()) {
                  // Inside a pager, a result for a card that is no longer the current one is
                  // dropped without touching the views.
                  if (cardDetailPagerCallback != null && !cardDetailPagerCallback.isCurrentCard(card)) {
                     return;
                  }

                  configAdapter(card);

                  mCardContentViewHolder.setLoadingVisibility(View.GONE);

                  // A cancel still shows contents when an earlier load left a loaded card in
                  // mCard; otherwise the error state is shown.
                  if (mCard != null && mCard.isLoaded()) {
                     hideBlankState();
                  } else {
                     showErrorState();
                  }
                  mMainContainer.setVisibility(View.VISIBLE);
                  setLoadingState(false);

                  configMenus();
                  configRelatedCardsIndicator();
               }
            }

            try {
               Log.w(getClass().getSimpleName(), "Loading Card Content Canceled...");

            } catch (Exception ignored) {

            }
         }

         @Override
         public void onError(HttpHelper.HttpCall call, Exception error) {
            isLoading = false;

            if (isAdded()) {
               if (cardDetailPagerCallback != null && !cardDetailPagerCallback.isCurrentCard(card)) {
                  return;
               }

               // For local cards, a failed fetch falls back to mCard.loadCard and the success
               // path; if that also throws, the error UI below is shown instead.
               if (mCard.isLocal()) {
                  try {
                     onCardLoaded(mCard.loadCard());
                     return;

                  } catch (Exception e) {
                     e.printStackTrace();
                  }
               }

               configAdapter(card);

               mCardContentViewHolder.setLoadingVisibility(View.GONE);

               showErrorState();
               mMainContainer.setVisibility(View.VISIBLE);
               setLoadingState(false);
               // When a blank state is showing, the snackbar gets an empty string; otherwise it
               // reports the card as unavailable.
               showSnackbar(!hasBlankState() ? getString(R.string.card_details_unavailable) : "");

               configMenus();
               configRelatedCardsIndicator();
            }

            try {
               Log.e(getClass().getSimpleName(), "Loading Card Content Error!", error);

            } catch (Exception ignored) {

            }
         }
      };

      if (card != null) {
         // Example: a card already loaded with forceUpdate false skips the network and calls
         // onCardLoaded with the same object.
         if (forceUpdate || !card.isLoaded()) {
            loadCard(card, forceUpdate, loadCardCallback);

         } else {
            try {
               loadCardCallback.onCardLoaded(card);

            } catch (Exception e) {
               loadCardCallback.onError(null, e);
            }
         }
      }
   }

   /**
    * Starts a request only while attached and when no call is pending: it hides the blank state
    * and the list, shows the loading state, and asks CardsManager for the card with its related
    * cards and one comment. processResult runs before the callback and formats the result for the
    * opened-card screen.
    */
   private void loadCard(final Card card,
                         final boolean forceUpdate,
                         final CardsManager.CardCallback loadCallback) {
      Log.i(getClass().getSimpleName(), "Loading Card: " + (card != null ? card.getMnemonic() : "NULL"));

      if (isAdded()) {
         if (mLastCall == null || !mLastCall.isPending()) {
            isLoading = true;

            configMenus();
            configRelatedCardsIndicator();

            mCardContentViewHolder.setLoadingVisibility(View.GONE);
            
            hideBlankState();
            mMainContainer.setVisibility(View.GONE);
            setLoadingState(true);

            // Event cards request no related cards and have any returned ones cleared in
            // processResult; other cards request 4.
            int relatedLimit = card.getMainCategory() == BlockContent.BlockContentCategory.Event ? 0 : 4;
            int commentsLimit = 1;

            mLastCall = getCardsManager().loadCard(card.getMnemonic(), relatedLimit, commentsLimit, loadCallback, forceUpdate,
                  new CardsManager.BackgroundExecutor<Card>() {
                     @Override
                     public Card processResult(Card loadedCard) {
                        // A null result passes through unchanged, and the callback then handles it
                        // as an empty card.
                        loadedCard = loadedCard != null ? loadedCard.filterAndFormatCard(
                              null, Category.ScreenType.CARD_OPENED) : loadedCard;
                        if (loadedCard != null) {
                           if (card.getMainCategory() == BlockContent.BlockContentCategory.Event) {
                              loadedCard.clearRelatedCards();
                           } else {
                              loadedCard.filterAndFormatRelatedCards(
                                    null, Category.ScreenType.CARDS_RELATED);
                           }
                        }
                        return loadedCard;
                     }
                  });
         } else {
            // Avoid executing two loading operations at the same time!
            if (card != null && card.isLoaded()) {
               // While a call is pending, a second request only re-delivers the given card, and
               // only when it is already loaded; otherwise the request is dropped.
               try {
                  loadCallback.onCardLoaded(card);

               } catch (Exception e) {
                  loadCallback.onError(null, e);
               }
            }
         }
      }
   }

   /**
    * Throws, and the callers catch it, when arguments are null or the entry is missing, because
    * both are used without a check; the cast is unchecked.
    */
   private Card getCardFromArguments(final Bundle arguments) throws Exception {
      final SharedMemoryUtils.SharedMemoryEntry<Card> cardSharedMemoryEntry = (SharedMemoryUtils.SharedMemoryEntry<Card>) arguments.getSerializable(EXTRA_CARD_CACHED_KEY);
      return cardSharedMemoryEntry.getValue();
   }

   /**
    * Chooses the manager from ConstantsHelper.gridLayoutManagerClass: a vertical linear list, or a
    * grid or staggered grid whose column count comes from WindowUtils for the opened-card screen.
    * If the class matches none of the three, null is set and the list has no layout manager.
    */
   protected void configLayoutManager(RecyclerView recyclerView, boolean forceUpdate) {
      RecyclerView.LayoutManager layoutManager = null;

      if (layoutManager != null) {
         if (forceUpdate) {
            layoutManager.onDetachedFromWindow(recyclerView);
            layoutManager = null;
            recyclerView.setLayoutManager(layoutManager);

         } else {
            return;
         }
      }

      // Matched by exact class identity, so a subclass stored in the constant matches none of the
      // three branches.
      if (ConstantsHelper.gridLayoutManagerClass == LinearLayoutManager.class) {
         LinearLayoutManager llm = new LinearLayoutManager(
               getBaseActivity(), LinearLayoutManager.VERTICAL, false);
         llm.setSmoothScrollbarEnabled(true);

         layoutManager = llm;
      }
      if (ConstantsHelper.gridLayoutManagerClass == GridLayoutManager.class) {
         GridLayoutManager glm = new GridLayoutManager(getBaseActivity(),
               WindowUtils.getInstance(getBaseActivity()).getLayoutForScreenType(Category.ScreenType.CARD_OPENED),
               LinearLayoutManager.VERTICAL, false);
         glm.setSmoothScrollbarEnabled(true);

         layoutManager = glm;
      }
      if (ConstantsHelper.gridLayoutManagerClass == StaggeredGridLayoutManager.class) {
         StaggeredGridLayoutManager sglm = new StaggeredGridLayoutManager(WindowUtils.getInstance(getBaseActivity())
               .getLayoutForScreenType(Category.ScreenType.CARD_OPENED), StaggeredGridLayoutManager.VERTICAL);
         sglm.setReverseLayout(false);

         layoutManager = sglm;
      }

      recyclerView.setLayoutManager(layoutManager);
   }

   // ---------------
   // CARD ACTIONS
   // ---------------

   private synchronized boolean isCardActionsEnabled() {
      // The list's enabled state is the action lock; before the view is bound or after unbind
      // nulls it, actions count as disabled.
      return mMainContainer != null ? mMainContainer.isEnabled() : false;
   }

   private synchronized void setCardActionsEnabled(final boolean enabled) {
      // A delay of -1 means apply at once, with no posting.
      setCardActionsEnabled(enabled, -1);
   }

   /**
    * Any non-negative delay, 0 included, reposts to the main thread and applies the value there;
    * synchronized covers only this call, not the later run.
    */
   private synchronized void setCardActionsEnabled(final boolean enabled, final long delay) {
      if (delay >= 0) {
         AppHelper.postToMainThreadDelayed(new Runnable() {
            @Override
            public void run() {
               setCardActionsEnabled(enabled);
            }
         }, delay);

      } else {
         if (mMainContainer != null) {
            mMainContainer.setEnabled(enabled);
         }
      }
   }

   /**
    * Closes the gate before starting the activity and reopens it 500 ms later, so a second tap in
    * that window opens nothing; returns true even when the tap was ignored.
    */
   @Override
   public boolean openCard(CardView cardView, Card card) {
      if (isCardActionsEnabled()) {
         setCardActionsEnabled(false);

         // The list sent along is mCard's related cards, not the tapped card's, and the tapped
         // card travels as its own entry.
         final Cards relatedCards = mCard.getRelatedCards().getCards();

         Intent intent = new Intent(getBaseActivity(), CardsDetailsActivity.class);
         intent.putExtra("cards_cached_key", SharedMemoryUtils.SharedMemoryEntry.storeGlobal(relatedCards));
         intent.putExtra(CardDetailsFragment.EXTRA_CARD_CACHED_KEY, SharedMemoryUtils.SharedMemoryEntry.storeGlobal(card));
         // Forwards this activity's own parent extra, so the new screen has the same up target.
         intent.putExtra("android.support.PARENT_ACTIVITY", getBaseActivity().getIntent().getStringExtra(
               "android.support.PARENT_ACTIVITY"));
         startActivity(intent);
         mBaseActivity.overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_left);

         setCardActionsEnabled(true, 500);
      }
      return true;
   }

   @Override
   public boolean openCardComments(CardView cardView, Card card, boolean createComment, boolean viewLast) {
      boolean result = true;
      try {
         setCardActionsEnabled(false);

         Intent intent = new Intent(getBaseActivity(), CardCommentsActivity.class);
         intent.putExtra(CardDetailsFragment.EXTRA_CARD_CACHED_KEY, SharedMemoryUtils.SharedMemoryEntry.storeGlobal(card));
         intent.putExtra("comment_create_mode", createComment);
         intent.putExtra("comment_view_last_mode", viewLast);
         intent.putExtra("android.support.PARENT_ACTIVITY", getBaseActivity().getClass().getName());
         startActivity(intent);
         mBaseActivity.overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_left);

         setCardActionsEnabled(true, 500);

      } catch (Exception e) {
         e.printStackTrace();
         result = false;
      }

      return result;
   }

   @Override
   public boolean toggleLikeCard(CardView view, Card card, boolean showSnackbar) {
      boolean result = true;
      try {
         if (isCardActionsEnabled()) {
            setCardActionsEnabled(false);

            if (card.getUserActivity().isLike()) {
               getJobsManager().removeLike(card,
                     new UserActionCallback(mMenu, card).hasSnackbar(showSnackbar).onUserActionRequested(CardActivityJob.CardActivityAction.REMOVE_LIKE));
            } else {
               HashMap<String, String> properties = TrackerHelper.getTrackingProperties(card);
               properties.put("Card State", "Opened");
               Tracker.getInstance().trackEvent("[TW16] Card Loved", properties);

               getJobsManager().addLike(card,
                     new UserActionCallback(mMenu, card).hasSnackbar(showSnackbar).onUserActionRequested(CardActivityJob.CardActivityAction.ADD_LIKE));
            }

            setCardActionsEnabled(true);
         }
      } catch (Exception e) {
         e.printStackTrace();
         result = false;
      }

      return result;
   }

   @Override
   public boolean toggleDislikeCard(CardView cardView, Card card, boolean showSnackbar) {
      boolean result = true;
      try {
         if (isCardActionsEnabled()) {
            setCardActionsEnabled(false);

            if (card.getUserActivity().isDislike()) {
               getJobsManager().removeDislike(card,
                     new UserActionCallback(mMenu, card).hasSnackbar(showSnackbar).onUserActionRequested(CardActivityJob.CardActivityAction.REMOVE_DISLIKE));
            } else {
               getJobsManager().addDislike(card,
                     new UserActionCallback(mMenu, card).hasSnackbar(showSnackbar).onUserActionRequested(CardActivityJob.CardActivityAction.ADD_DISLIKE));
            }

            setCardActionsEnabled(true);
         }
      } catch (Exception e) {
         e.printStackTrace();
         result = false;
      }
      return result;
   }

   @Override
   public boolean togglePinCard(CardView cardView, Card card, boolean showSnackbar) {
      boolean result = true;
      try {
         if (isCardActionsEnabled()) {
            setCardActionsEnabled(false);

            if (card.getUserActivity().isPin()) {
               getJobsManager().unpin(card,
                     new UserActionCallback(mMenu, card).hasSnackbar(showSnackbar).onUserActionRequested(CardActivityJob.CardActivityAction.UNPIN));
            } else {
               HashMap<String, String> properties = TrackerHelper.getTrackingProperties(card);
               properties.put("Card State", "Opened");
               Tracker.getInstance().trackEvent("[TW16] Card Bookmarked", properties);

               getJobsManager().pin(card,
                     new UserActionCallback(mMenu, card).hasSnackbar(showSnackbar).onUserActionRequested(CardActivityJob.CardActivityAction.PIN));
            }

            setCardActionsEnabled(true);
         }
      } catch (Exception e) {
         e.printStackTrace();
         result = false;
      }
      return result;
   }

   @Override
   public boolean shareCard(CardView cardView, Card card) {
      boolean result = true;
      try {
         if (isCardActionsEnabled()) {
            HashMap<String, String> properties = TrackerHelper.getTrackingProperties(card);
            properties.put("Card State", "Opened");
            Tracker.getInstance().trackEvent("[TW16] Card Shared", properties);

            setCardActionsEnabled(false);

            ShareUtils.shareCard(getActivity(), card);

            setCardActionsEnabled(true);
         }

      } catch (Exception e) {
         e.printStackTrace();
         result = false;
      }

      return result;
   }

   @Override
   public boolean dialPhone(CardView view, Card card) {
      boolean success = true;
      try {
         // Returns false only if the phone helper throws; the gate is not checked.
         PhoneUtils.dialCardPhone(getContext(), card);

      } catch (Exception e) {
         e.printStackTrace();
         success = false;
      }
      return success;
   }

   @Override
   public boolean sendEmail(CardView view, Card card) {
      boolean success = true;
      try {
         EmailUtils.sendCardEmail(getContext(), card);

      } catch (Exception e) {
         e.printStackTrace();
         success = false;
      }
      return success;
   }

   @Override
   public boolean editCard(CardView view, Card card) {
      boolean success = true;
      try {
         Category.PostCardConfiguration postCardConfiguration = new Category.PostCardConfiguration();
         postCardConfiguration.setActivityTitle(getString(R.string.create_card_title_edit));
         postCardConfiguration.setHashtags(card.getCategoryNames());
         postCardConfiguration.setIsPhotoRequired(card.getCategoryNames().contains("photos"));

         PostCardHelper postCard = new PostCardHelper(postCardConfiguration, card);

         Intent intent = new Intent(getBaseActivity(), CardCreateActivity.class);
         intent.putExtra("create_card_configuration", postCardConfiguration);
         intent.putExtra("post_card_cached_key", SharedMemoryUtils.SharedMemoryEntry.storeGlobal(postCard));
         intent.putExtra("android.support.PARENT_ACTIVITY", getBaseActivity().getClass().getName());
         startActivity(intent);
         mBaseActivity.overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_left);

      } catch (Exception e) {
         e.printStackTrace();
         success = false;
      }
      return success;
   }

   @Override
   public boolean deleteCard(CardView view, final Card card) {
      boolean success = true;
      try {
         DialogUtils
            .getInstance(getContext())
            .createConfirmationDialog(R.string.delete_card_dialog_title,
               getResources().getString(R.string.delete_card_dialog_message),
               new DialogInterface.OnClickListener() {
                  @Override
                  public void onClick(DialogInterface dialog, int which) {
                     dialog.dismiss();

                     switch (which) {
                        case DialogInterface.BUTTON_POSITIVE: {
                           getJobsManager().delete(card,
                                 new UserActionCallback(mMenu, card)
                                       .onUserActionRequested(CardActivityJob.CardActivityAction.DELETE));
                           break;
                        }
                     }
                  }
               }, new DialogInterface.OnCancelListener() {
                  @Override
                  public void onCancel(DialogInterface dialog) {
                     dialog.dismiss();
                  }
               }
            )
         .show();

      } catch (Exception e) {
         e.printStackTrace();
         success = false;
      }
      return success;
   }

   // ---------------
   // INNER CLASSES & INTERFACES
   // ---------------

   public class CardContentViewHolder extends BaseRecyclerViewAdapter.HeaderViewHolder implements CardContentsView.CardCommentsCallback,
         CardContentsView.CardContentActionsCallback, CardContentsView.CardContentCallback {
      @Bind(R.id.card_details_content_container)
      protected CardContentsView mContent;

      /**
       * Binds mContent and registers this holder as its media, action and comment callback, so
       * taps inside the contents reach the fragment's handlers; the content's loading indicator
       * starts hidden.
       */
      public CardContentViewHolder(View cardContentView) {
         super(cardContentView);

         ButterKnife.bind(this, cardContentView);

         mContent.setContentMediaCallback(this);
         mContent.setContentActionsCallback(this);
         mContent.setCardCommentsCallback(this);

         setLoadingVisibility(View.GONE);
      }

      @Override
      public void configHeaderHolder(View view) {
         // Reads the fragment's current mCard each time the adapter binds the header.
         mContent.setCard(mCard);

         // Falls back to the layout manager's default params when the view has none yet, so the
         // list must already have a layout manager.
         ViewGroup.LayoutParams layoutParams = mContent.getLayoutParams() != null ?
               mContent.getLayoutParams() : mMainContainer.getLayoutManager().generateDefaultLayoutParams();
         layoutParams.width = WindowUtils.getCurrent().getScreenWidth();
         layoutParams.height = ViewGroup.LayoutParams.MATCH_PARENT;
         mContent.setLayoutParams(layoutParams);

         // The whole header stays GONE until a loaded card is present.
         itemView.setVisibility(mCard != null && mCard.isLoaded() ? View.VISIBLE : View.GONE);
      }

      public void updateContents(final boolean forceReload) {
         try {
            // Both arguments are evaluated before firstNonNull runs, so the arguments are read on
            // every call even when mCard is set, and a failure there lands in the catch with the
            // unavailable snackbar.
            mCard = ObjectUtils.firstNonNull(mCard, getCardFromArguments(getArguments()));

            hideBlankState();
            if (mCard != null) {
               if (mCard.isValid() && mCard.isLoaded()) {
                  if (forceReload) {
                     mContent.setCard(mCard);
                  } else {
                     mContent.refreshAllContents();
                  }

               } else {
                  // An invalid or unloaded card shows the fragment's main spinner instead of the
                  // contents.
                  mMainLoading.setVisibility(View.VISIBLE);
               }

            } else {
               showSnackbar(getString(R.string.card_details_unavailable));

               AppHelper.logMessage("CardsDetailsFragment.updateContents(boolean forceReload): mCard is invalid.");
            }

         } catch (Exception e) {
            e.printStackTrace();
            showSnackbar(getString(R.string.card_details_unavailable));

            AppHelper.logError("CardsDetailsFragment.updateContents(boolean forceReload)!", e);
         }
      }

      public void setLoadingVisibility(int visibility) {
         mContent.setLoadingVisibility(visibility);
      }

      public void setRelatedCardsIndicatorVisibility(int visibility) {
         mContent.setRelatedCardsIndicatorVisibility(visibility);
      }

      public int getWidth() {
         return itemView.getWidth();
      }

      public int getHeight() {
         return itemView.getHeight();
      }

      @Override
      public void openCardImage(BlockContentImage block) {
         try {
            Intent intent = new Intent(getBaseActivity(), ImageViewerActivity.class);
            intent.putExtra("block_cached_key", SharedMemoryUtils.SharedMemoryEntry.storeGlobal(block));
            intent.putExtra("android.support.PARENT_ACTIVITY", getBaseActivity().getClass().getName());
            startActivity(intent);
            mBaseActivity.overridePendingTransition(R.anim.fade_in, R.anim.fade_out);

         } catch (Exception e) {
            e.printStackTrace();
         }
      }

      /**
       * Web-like block types open their own URL in a viewing app, Location opens nothing, and
       * every other type opens the card's share URL; failures such as no app able to handle the
       * URL are only logged.
       */
      @Override
      public void openCardAttachment(BlockContentAttachment block) {
         Intent intent = null;
         try {
            switch (block.getContentBlockType()) {
               case Article:
               case Youtube:
               case Vimeo:
               case Drive:
               case Tableau:
               case Iframe: {
                  intent = new Intent(Intent.ACTION_VIEW);
                  intent.setData(Uri.parse(block.getUrlLink()));
                  break;
               }
               case Location: {
                  break;
               }
               default: {
                  intent = new Intent(Intent.ACTION_VIEW);
                  intent.setData(Uri.parse(block.getCard().getShareUrl()));
                  break;
               }
            }

            if (intent != null) {
               intent.putExtra("android.support.PARENT_ACTIVITY", getBaseActivity().getClass().getName());
               startActivity(intent);
               mBaseActivity.overridePendingTransition(R.anim.fade_in, R.anim.fade_out);
            }

         } catch (Exception e) {
            e.printStackTrace();
         }
      }

      @Override
      public void openCardText(BlockContentText block) {
         try {
            Intent intent = new Intent(Intent.ACTION_VIEW);
            intent.setData(Uri.parse(block.getCard().getShareUrl()));
            intent.putExtra("android.support.PARENT_ACTIVITY", getBaseActivity().getClass().getName());
            startActivity(intent);
            mBaseActivity.overridePendingTransition(R.anim.fade_in, R.anim.fade_out);

         } catch (Exception e) {
            e.printStackTrace();
         }
      }

      @Override
      public void showMoreComments(Card card, boolean scrollToButton) {
         // scrollToButton is passed on as the view-last flag, and the comment screen opens in read
         // mode.
         openCardComments(null, card, false, scrollToButton);
      }

      @Override
      public void createComment(Card card) {
         // Opens the comments in create mode, scrolled to the last comment.
         openCardComments(null, card, true, true);
      }

      @Override
      public void dialPhone(BlockContent block, String phone) {
         // Delegates to the fragment's card-level dialPhone with the block's card.
         CardDetailsFragment.this.dialPhone(null, block.getCard());
      }

      @Override
      public void sendEmail(BlockContent block, String email) {
         CardDetailsFragment.this.sendEmail(null, block.getCard());
      }

      @Override
      public void openHashtag(BlockContent block, String hashtag) {
         // Opens card search with the hashtag as the query.
         Intent intent = new Intent(CardDetailsFragment.this.getBaseActivity(), CardsSearchActivity.class);
         intent.putExtra("query", hashtag);
         intent.putExtra("android.support.PARENT_ACTIVITY", getBaseActivity().getClass().getName());
         startActivity(intent);
      }
   }

   /**
    * One instance per requested action: onUserActionRequested disables the matching menu item at
    * once, onJobStatusUpdated re-enables it when the job reaches PERSISTED for the same card, and
    * onJobTerminated shows feedback or, for DELETE, closes the activity.
    */
   private class UserActionCallback implements JobsManager.CardsJobsCallback<JobsManager.CardActivityJobIndicator> {
      /**
       * False by default; only the like, dislike and pin toggles set it, so delete never shows a
       * snackbar.
       */
      protected boolean mHasSnackbarFeedback;
      /**
       * The fragment's menu as it was when the action started; this field hides the fragment's own
       * mMenu inside the class.
       */
      protected final Menu mMenu;
      /**
       * The card the action was started for; job updates for any card not equal to it are ignored.
       */
      protected final Card mCard;

      public UserActionCallback(Menu menu, Card card) {
         mMenu = menu;
         mCard = card;
      }

      public UserActionCallback hasSnackbar(boolean hasSnackbarFeedback) {
         mHasSnackbarFeedback = hasSnackbarFeedback;
         return this;
      }

      /**
       * Returns this so the call chains straight into the JobsManager call that queues the job.
       */
      public UserActionCallback onUserActionRequested(final CardActivityJob.CardActivityAction userAction) {
         setMenuState(mMenu, mCard, userAction, false);
         return this;
      }

      @Override
      public void onJobStatusUpdated(JobsManager.CardActivityJobIndicator jobIndicator) throws Exception {
         Log.i(UserActionCallback.class.getSimpleName(), "onJobStatusUpdated -> " + jobIndicator.getStatus() + " | ERROR -> " + (jobIndicator.getStatus() == JobsManager.JobStatusIndicator.JobStatus.ERROR ? jobIndicator.getError() : "NULL"));

         CardActivityJob jobManager = jobIndicator.getJob();
         Card card = jobManager.getCard();
         CardActivityJob.CardActivityAction cardAction = jobManager.getCardAction();

         // Only PERSISTED updates for this card count; for DELETE the content is hidden with
         // INVISIBLE and the loading state is shown while the removal finishes.
         if (isAdded() && jobIndicator.getStatus() == JobsManager.JobStatusIndicator.JobStatus.PERSISTED
               && mCard.equals(card)) {
            setMenuState(mMenu, card, cardAction, true);

            if (cardAction == CardActivityJob.CardActivityAction.DELETE) {
               mCardContentViewHolder.setLoadingVisibility(View.INVISIBLE);
               mMainContainer.setVisibility(View.INVISIBLE);
               setLoadingState(true);
            }
         }
      }

      @Override
      public void onJobTerminated(JobsManager.CardActivityJobIndicator jobIndicator) throws Exception {
         Log.i(UserActionCallback.class.getSimpleName(), "onJobTerminated -> " + jobIndicator.getStatus() + " | ERROR -> " + (jobIndicator.getStatus() == JobsManager.JobStatusIndicator.JobStatus.CANCELED ? jobIndicator.getError() : "NULL"));

         CardActivityJob jobManager = jobIndicator.getJob();
         Card card = jobManager.getCard();
         CardActivityJob.CardActivityAction cardAction = jobManager.getCardAction();

         // Only SUCCESS and CANCELED are handled; any other terminal status does nothing.
         switch (jobIndicator.getStatus()) {
            case SUCCESS: {
               if (isAdded() && mCard.equals(card)) {
                  if (card.getMainCategory() == BlockContent.BlockContentCategory.Event) {
                  }

                  // Each toggle shows its snackbar only when feedback was asked for; DELETE always
                  // finishes the host activity with a fade-out exit.
                  switch (cardAction) {
                     case ADD_LIKE: {
                        if (mHasSnackbarFeedback) {
                           showSnackbar(getString(R.string.snackbar_liked_message));
                        }
                        break;
                     }
                     case REMOVE_LIKE: {
                        if (mHasSnackbarFeedback) {
                           showSnackbar(getString(R.string.snackbar_undo_liked_message));
                        }
                        break;
                     }
                     case ADD_DISLIKE: {
                        if (mHasSnackbarFeedback) {
                           showSnackbar(getString(R.string.snackbar_disliked_message));
                        }
                        break;
                     }
                     case REMOVE_DISLIKE: {
                        if (mHasSnackbarFeedback) {
                           showSnackbar(getString(R.string.snackbar_undo_disliked_message));
                        }
                        break;
                     }
                     case PIN: {
                        if (mHasSnackbarFeedback) {
                           showSnackbar(getString(R.string.snackbar_added_to_bookmarks_message));
                        }
                        break;
                     }
                     case UNPIN: {
                        if (mHasSnackbarFeedback) {
                           showSnackbar(getString(R.string.snackbar_removed_from_bookmarks_message));
                        }
                        break;
                     }
                     case DELETE: {
                        getBaseActivity().finish();
                        getBaseActivity().overridePendingTransition(0, R.anim.fade_out);
                        break;
                     }
                  }
               }
               break;
            }
            case CANCELED: {
               Exception exception = jobIndicator.getError();
               exception.printStackTrace();
               Log.e(getClass().getSimpleName(), "onException: " + mCard.toString());

               // A canceled DELETE reverses the persisted-state changes so the card contents show
               // again.
               if (cardAction == CardActivityJob.CardActivityAction.DELETE) {
                  mCardContentViewHolder.setLoadingVisibility(View.GONE);
                  mMainContainer.setVisibility(View.VISIBLE);
                  setLoadingState(false);
               }
               break;
            }
         }
      }
   }

   /**
    * Lets load callbacks ask the host whether a card is still the current page and drop results
    * for one that is not.
    */
   public interface CardDetailPagerCallback {
      Card getCurrentCard();
      int getCurrentPage();
      boolean isCurrentCard(Card card);
   }
}
