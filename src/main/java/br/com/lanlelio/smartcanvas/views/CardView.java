/*
 * Renders one card model inside an inflated layout, either as a full card or as a mini card, and
 * sends taps on its action buttons to a CardActionCallback. setCard stores the card, the view type
 * and the user. It then reuses or builds a SmartCardViewConfiguration that matches that type and
 * the card's main category. loadCard fills the source tag, the action row and the
 * category-specific content through that configurator, but only after onFinishInflate has looked
 * up the child views; earlier calls retry on a 256 ms delay. Each button's enable flag is kept in
 * a view tag, and the action row moves extra buttons into a popup menu when more than four are
 * available. Swipe offsets arrive through onCardDislocated, which fades the overlay and passes the
 * fraction on to the configurator.
 */
package br.com.lanlelio.smartcanvas.views;

import android.content.Context;
import android.content.DialogInterface;
import android.content.res.Resources;
import android.graphics.drawable.Drawable;
import android.support.v7.widget.PopupMenu;
import android.util.AttributeSet;
import android.util.Log;
import android.view.Gravity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import br.com.lanlelio.smartcanvas.gcpnext.R;
import br.com.lanlelio.smartcanvas.helpers.AppHelper;
import br.com.lanlelio.smartcanvas.helpers.DateHelper;
import br.com.lanlelio.smartcanvas.managers.UserManager;
import br.com.lanlelio.smartcanvas.managers.jobs.CardActivityJob;
import br.com.lanlelio.smartcanvas.models.cards.Author;
import br.com.lanlelio.smartcanvas.models.cards.Card;
import br.com.lanlelio.smartcanvas.models.cards.Content;
import br.com.lanlelio.smartcanvas.models.cards.Person;
import br.com.lanlelio.smartcanvas.models.cards.Source;
import br.com.lanlelio.smartcanvas.models.cards.UserActivity;
import br.com.lanlelio.smartcanvas.models.cards.base.BlockContent;
import br.com.lanlelio.smartcanvas.models.cards.base.BlockContent.BlockContentCategory;
import br.com.lanlelio.smartcanvas.models.cards.base.BlockContentAttachment;
import br.com.lanlelio.smartcanvas.models.cards.base.BlockContentCompany;
import br.com.lanlelio.smartcanvas.models.cards.base.BlockContentEvent;
import br.com.lanlelio.smartcanvas.models.cards.base.BlockContentImage;
import br.com.lanlelio.smartcanvas.models.cards.base.BlockContentPerson;
import br.com.lanlelio.smartcanvas.models.cards.base.BlockContentText;
import br.com.lanlelio.smartcanvas.models.user.User;
import br.com.lanlelio.smartcanvas.utils.DialogUtils;
import br.com.lanlelio.smartcanvas.utils.TextUtils;

import com.bumptech.glide.Glide;
import com.bumptech.glide.Priority;

import de.hdodenhof.circleimageview.CircleImageView;

import java.util.ArrayList;
import java.util.List;

import org.apache.commons.lang3.StringUtils;

/**
 * The layout must supply children with the ids looked up in initView and in each configurator's
 * constructor. Every child of the actions container is cast to CardButtonView, so that container
 * may hold only such buttons. As a TopCardDislocationListener, this view receives swipe offsets
 * for the top card of a stack and shows them as overlay fading and a like, dislike or default
 * label.
 */
public class CardView extends FrameLayout implements StackCardsView.TopCardDislocationListener {

    /**
     * Int key under which each like, dislike and pin button stores its enable flag through
     * setTag(int, Object). It comes from String.hashCode, which the language defines, so the key
     * has the same value on every run and both the writer and the reader of the flag agree on it.
     */
    private static final int TAG_USER_ACTION_ENABLE = "USER_ACTION_ENABLE".hashCode();

    /**
     * These placeholders are loaded once, when the class initializes, so AppHelper must already be
     * able to supply Resources at that moment. Every configurator of every card view shares these
     * same Drawable instances as Glide placeholders: authors and persons get their own icons, and
     * companies get the launcher icon.
     */
    private static final Drawable AUTHOR_PLACEHOLDER = AppHelper.getResources().getDrawable(R.drawable.ic_placeholder_author);
    private static final Drawable PERSON_PLACEHOLDER = AppHelper.getResources().getDrawable(R.drawable.ic_placeholder_person);
    private static final Drawable COMPANY_PLACEHOLDER = AppHelper.getResources().getDrawable(R.mipmap.ic_launcher);

    /**
     * Receives the actions a user triggers on this view. The listeners in this class never read
     * the boolean results. The toggle methods always receive userAction true when a button tap
     * calls them, and performCardAction reaches them through the same listeners.
     */
    public interface CardActionCallback {

        /**
         * Called from the like button's listener, and only while the like button's enable flag is
         * true.
         */
        boolean toggleLikeCard(CardView cardView, Card card, boolean userAction);

        /**
         * Called from the dislike button's listener under the same enable-flag rule as like; the
         * dislike button itself is kept GONE by configUserActionButtons.
         */
        boolean toggleDislikeCard(CardView cardView, Card card, boolean userAction);

        /**
         * Called from the pin (bookmark) button's listener, and only while the pin button's enable
         * flag is true.
         */
        boolean togglePinCard(CardView cardView, Card card, boolean userAction);

        /**
         * Reached from the phone button, which is visible only on person cards whose first Person
         * block has a non-blank phone.
         */
        boolean dialPhone(CardView cardView, Card card);

        /**
         * Reached from the mail button, which is visible only on person cards whose first Person
         * block has a non-blank email.
         */
        boolean sendEmail(CardView cardView, Card card);

        /**
         * configUserActionButtons sets the share button GONE on both card paths, so
         * configUserActions leaves it out of both the row and the overflow menu.
         */
        boolean shareCard(CardView cardView, Card card);

        /**
         * Called when the inner card container is tapped; this listener is bound even when the
         * layout has no action buttons.
         */
        boolean openCard(CardView cardView, Card card);

        /**
         * The comments button always passes false for both flags, and it does not check any enable
         * flag before calling.
         */
        boolean openCardComments(CardView cardView, Card card, boolean showCmtCount, boolean focusAddCmt);

        /**
         * Called from the edit button, which is shown only when the card reports itself editable
         * for mUser.
         */
        boolean editCard(CardView cardView, Card card);

        /**
         * Called only after the user presses the positive button of the confirmation dialog opened
         * by the delete button.
         */
        boolean deleteCard(CardView cardView, Card card);
    }

    /**
     * Chooses the family of configurators that setCard builds. Each category has one full-card and
     * one mini-card configurator, and each configurator expects the ids of its own layout.
     */
    public enum CardViewType {
        FullCard,
        MiniCard,
    }

    private Card mCard;
    /**
     * The requested view type. setCard compares it with the current configurator's getCardType to
     * decide whether that configurator can be reused.
     */
    private CardViewType mCardType;
    /**
     * Set to true only after initView has run inside onFinishInflate. While it is false, loadCard
     * reschedules itself, and configUserActionButtons hides the actions row and skips configuring
     * the buttons.
     */
    private boolean mViewInflated = false;
    /**
     * The user passed to setCard, which may be null. getUser falls back to the UserManager user,
     * but the pin visibility check and the edit and delete permission checks read this field
     * directly.
     */
    private User mUser;
    /**
     * The current configurator. It is kept across setCard calls while its type and category still
     * match the request, so the child views it found at construction are reused for the next card.
     */
    private SmartCardViewConfiguration mCardConfiguration;
    /**
     * May be null. Every button listener and the card-body listener check it before calling, so
     * with no callback set, taps have no effect.
     */
    private CardActionCallback mCardCallback;
    private android.support.v7.widget.CardView mCardView;
    private ViewGroup mCardContentContainer;
    private ViewGroup mCardActionsContainer;
    private CardButtonView mCardLikeActionView;
    private CardButtonView mCardDislikeActionView;
    private CardButtonView mCardPinActionView;
    private CardButtonView mCardCommentsActionView;
    private CardButtonView mCardPhoneActionView;
    private CardButtonView mCardMailActionView;
    private CardButtonView mCardShareActionView;
    private CardButtonView mCardEditActionView;
    private CardButtonView mCardDeleteActionView;
    /**
     * Opens mPopupMenu. configUserActions makes it VISIBLE only when the row overflows and sets it
     * GONE otherwise.
     */
    private CardButtonView mCardMoreActionsView;
    /**
     * Holds a menu entry for each action button that overflows the row. configUserActions clears
     * and rebuilds it on every call.
     */
    private PopupMenu mPopupMenu;
    /**
     * True when the actions container exists or all eight named buttons exist. It gates both the
     * button setup and the listener binding.
     */
    private boolean mHasActionButtons;
    private TextView mCardSourceView;
    private TextView mCardTrackView;
    /**
     * Overlay whose alpha onCardDislocated lowers as the card is dragged; it is fully opaque at
     * zero offset.
     */
    private ViewGroup mDislocationContainer;
    private TextView mDislocationTag;

    public CardView(Context context) {
        super(context);
    }

    public CardView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public CardView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    /**
     * The children can be found only once inflation has finished, so the lookups happen here. The
     * flag is set after initView, so when initView calls loadCard for a card that was set early,
     * the flag is still false and loadCard only posts a delayed retry.
     */
    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        initView();
        mViewInflated = true;
    }

    /**
     * A view the layout does not contain leaves its field null. Most later code checks for null,
     * and mHasActionButtons records whether the action row can be driven at all.
     */
    private void initView() {
        mCardView = (android.support.v7.widget.CardView) findViewById(R.id.card_view_container);
        mCardContentContainer = (ViewGroup) findViewById(R.id.card_content_container);
        mCardActionsContainer = (ViewGroup) findViewById(R.id.card_actions_container);
        mCardSourceView = (TextView) findViewById(R.id.card_source);
        mCardTrackView = (TextView) findViewById(R.id.card_track);
        mCardLikeActionView = (CardButtonView) findViewById(R.id.card_like_action);
        mCardPinActionView = (CardButtonView) findViewById(R.id.card_pin_action);
        mCardCommentsActionView = (CardButtonView) findViewById(R.id.card_comments_action);
        mCardPhoneActionView = (CardButtonView) findViewById(R.id.card_phone_action);
        mCardMailActionView = (CardButtonView) findViewById(R.id.card_mail_action);
        mCardShareActionView = (CardButtonView) findViewById(R.id.card_share_action);
        mCardDislikeActionView = (CardButtonView) findViewById(R.id.card_dislike_action);
        mCardEditActionView = (CardButtonView) findViewById(R.id.card_edit_action);
        mCardDeleteActionView = (CardButtonView) findViewById(R.id.card_delete_action);
        mCardMoreActionsView = (CardButtonView) findViewById(R.id.card_more_actions);
        // The popup menu is anchored to the more-actions button and aligned to the right. It is
        // created here even when that button is missing, so later code can always clear its menu.
        mPopupMenu = new PopupMenu(getContext(), mCardMoreActionsView, Gravity.RIGHT);
        mDislocationContainer = (ViewGroup) findViewById(R.id.dislocation_overlay);
        mDislocationTag = (TextView) findViewById(R.id.dislocation_tag);
        // Example: a layout with no actions container but all eight buttons gives true, and so
        // does a layout with the container whatever buttons it holds; a layout with neither gives
        // false, and the row stays hidden.
        mHasActionButtons = (mCardActionsContainer != null || (
                mCardLikeActionView != null && mCardDislikeActionView != null
                        && mCardPinActionView != null && mCardShareActionView != null
                        && mCardCommentsActionView != null && mCardEditActionView != null
                        && mCardDeleteActionView != null && mCardMoreActionsView != null
        ));
        // Starts with every like, dislike and pin button enabled and the overlay at rest:
        // container opaque, tag transparent, default text in blue.
        enableAllUserActions();
        onCardDislocated(0);

        // A card that was set before inflation is loaded here. Because mViewInflated is still
        // false at this point, this call schedules the delayed retry instead of loading directly.
        if (mCard != null) {
            loadCard();
        }

    }

    /**
     * Returns the user given to setCard when there is one, and otherwise asks the UserManager
     * singleton for its current user.
     */
    public User getUser() {
        return (mUser != null ? mUser : UserManager.getInstance().getUser());
    }

    public Card getCard() {
        return mCard;
    }

    /**
     * All three fields are assigned before anything that can throw. So with a null card, mCard is
     * still replaced, and the NullPointerException from getMainCategory is then caught and
     * printed. A new configurator is built only when none exists or the requested type or category
     * differs from the current one. A category that the inner switch does not list leaves the
     * previous configurator in place.
     */
    public void setCard(Card card, CardViewType type, User user) {
        try {
            this.mCard = card;
            this.mCardType = type;
            this.mUser = user;
            // The main category decides which configurator matches, together with the view type.
            // Example: an Image card requested as MiniCard builds an
            // ImageMiniCardViewConfigurator, unless the current configurator already reports
            // MiniCard and Image.
            final BlockContent.BlockContentCategory category = card.getMainCategory();
            if (mCardConfiguration == null || mCardConfiguration.getCardType() != mCardType
                    || mCardConfiguration.getCategory() != category) {
                switch (mCardType) {
                    case MiniCard:
                        switch (category) {
                            case Attachment:
                                mCardConfiguration = new AttachmentMiniCardViewConfigurator(this);
                                break;
                            case Image:
                                mCardConfiguration = new ImageMiniCardViewConfigurator(this);
                                break;
                            case Text:
                                mCardConfiguration = new TextMiniCardViewConfigurator(this);
                                break;
                            case Person:
                                mCardConfiguration = new PersonMiniCardViewConfigurator(this);
                                break;
                            case Event:
                                mCardConfiguration = new EventMiniCardViewConfigurator(this);
                                break;
                            case Company:
                                mCardConfiguration = new CompanyMiniCardViewConfigurator(this);
                                break;
                        }
                        break;
                    case FullCard:
                        switch (category) {
                            case Attachment:
                                mCardConfiguration = new AttachmentFullCardViewConfigurator(this);
                                break;
                            case Image:
                                mCardConfiguration = new ImageFullCardViewConfigurator(this);
                                break;
                            case Text:
                                mCardConfiguration = new TextFullCardViewConfigurator(this);
                                break;
                            case Person:
                                mCardConfiguration = new PersonFullCardViewConfigurator(this);
                                break;
                            case Event:
                                mCardConfiguration = new EventFullCardViewConfigurator(this);
                                break;
                            case Company:
                                mCardConfiguration = new CompanyFullCardViewConfigurator(this);
                                break;
                        }
                        break;
                }
            }
            // Loads immediately if the view is inflated; otherwise loadCard defers itself until it
            // is.
            loadCard();
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    public void setCardCallback(CardActionCallback cardCallback) {
        this.mCardCallback = cardCallback;
    }

    /**
     * Loops over every CardActivityAction value; setUserActionEnabled ignores the actions that
     * have no matching button.
     */
    public void enableAllUserActions() {
        for (CardActivityJob.CardActivityAction userAction : CardActivityJob.CardActivityAction.values()) {
            setUserActionEnabled(userAction, true);
        }
    }

    /**
     * Clears the flag on the like, dislike and pin buttons. Their listeners then ignore taps until
     * the flags are set to true again.
     */
    public void disableAllUserActions() {
        for (CardActivityJob.CardActivityAction userAction : CardActivityJob.CardActivityAction.values()) {
            setUserActionEnabled(userAction, false);
        }
    }

    /**
     * Add and remove share one flag on the like button, and likewise on the dislike button; pin
     * and unpin share the pin button's flag. Any other action, and any missing button, is ignored
     * without error.
     */
    public void setUserActionEnabled(CardActivityJob.CardActivityAction userAction, boolean enabled) {
        switch (userAction) {
            case ADD_LIKE:
            case REMOVE_LIKE:
                if (mCardLikeActionView != null) {
                    configUserActionButtonState(mCardLikeActionView, enabled);
                }
                break;
            case ADD_DISLIKE:
            case REMOVE_DISLIKE:
                if (mCardDislikeActionView != null) {
                    configUserActionButtonState(mCardDislikeActionView, enabled);
                }
                break;
            case PIN:
            case UNPIN:
                if (mCardPinActionView != null) {
                    configUserActionButtonState(mCardPinActionView, enabled);
                }
                break;
        }
    }

    /**
     * The flag is kept as a tag on the button itself, not in a field of this view. Both the writer
     * and the reader lock on the button, so a read and a write of the flag never interleave.
     */
    private void configUserActionButtonState(CardButtonView actionButton, boolean enabled) {
        if (actionButton != null) {
            synchronized (actionButton) {
                actionButton.setTag(TAG_USER_ACTION_ENABLE, new Boolean(enabled));
            }
        }
    }

    /**
     * Returns false for an action with no button mapping, and false when the mapped button is
     * missing from the layout.
     */
    public boolean isUserActionButtonEnabled(CardActivityJob.CardActivityAction userAction) {
        boolean enabled = false;
        switch (userAction) {
            case ADD_LIKE:
            case REMOVE_LIKE:
                if (mCardLikeActionView != null) {
                    enabled = isUserActionButtonEnabled(mCardLikeActionView);
                }
                break;
            case ADD_DISLIKE:
            case REMOVE_DISLIKE:
                if (mCardDislikeActionView != null) {
                    enabled = isUserActionButtonEnabled(mCardDislikeActionView);
                }
                break;
            case PIN:
            case UNPIN:
                if (mCardPinActionView != null) {
                    enabled = isUserActionButtonEnabled(mCardPinActionView);
                }
                break;
        }
        return enabled;
    }

    /**
     * A button whose flag was never written returns null from getTag. Unboxing that null throws,
     * and the catch treats the missing flag as enabled. Example: with no tag the result is true,
     * with a stored false the result is false, and a null button gives false.
     */
    private boolean isUserActionButtonEnabled(CardButtonView actionButton) {
        boolean enabled = false;
        if (actionButton != null) {
            synchronized (actionButton) {
                try {
                    enabled = (Boolean) actionButton.getTag(TAG_USER_ACTION_ENABLE);
                } catch (Exception e) {
                    enabled = true;
                }
            }
        }
        return enabled;
    }

    /**
     * Recomputes the visibility, text and activated state of every button from the current card,
     * then redoes the overflow split. It leaves the listeners as they are, and the action argument
     * does not narrow the update.
     */
    public void updateActionButton(CardActivityJob.CardActivityAction userAction) {
        configUserActions(true, false);
    }

    /**
     * Sets activated and selected together, then refreshes the drawable state so that state-list
     * drawables on the button show the change.
     */
    public void setActionButtonState(CardButtonView actionButton, boolean state) {
        actionButton.setActivated(state);
        actionButton.setSelected(state);
        actionButton.refreshDrawableState();
    }

    /**
     * Needs both inflation and a configurator; with no configurator the call does nothing. The
     * source tag, track label and action row are set up before the category-specific content. This
     * is also the only path that binds the listeners.
     */
    public void loadCard() {
        if (mViewInflated) {
            if (mCardConfiguration != null) {
                configSource(mCard);
                configTrack(mCard);
                configUserActions(true, true);
                mCardConfiguration.configCard(mCard.getMainBlockContent());
            }
        } else {
            // Runs again after 256 ms until onFinishInflate has run. Each retry reads mCard and
            // the configurator as they are when it runs, not as they were when it was posted.
            postDelayed(new Runnable() {
                @Override
                public void run() {
                    loadCard();
                }
            }, 256);
        }
    }

    /**
     * Shows the community source name when it is not blank, and otherwise hides the label; a null
     * source counts as a blank name. It also switches the inner card's top margin between the
     * visible and invisible dimensions, so the card moves down to make room for the tag only while
     * the tag shows.
     */
    protected void configSource(Card card) {
        if (mCardSourceView != null) {
            Source cardSource = card.getSource();
            String communitySourceTxt = (cardSource != null ? cardSource.getCommunitySourceName() : null);
            mCardSourceView.setText(communitySourceTxt != null ? communitySourceTxt : null);
            mCardSourceView.setVisibility(!StringUtils.isBlank(communitySourceTxt) ? View.VISIBLE : View.GONE);
            ((LayoutParams) mCardView.getLayoutParams()).topMargin = getResources().getDimensionPixelSize(
                    StringUtils.isBlank(communitySourceTxt) ?
                    R.dimen.community_tag_margin_invisible : R.dimen.community_tag_margin_visible);
        }
    }

    /**
     * Always hides the track label; the card argument is not read.
     */
    protected void configTrack(Card card) {
        if (mCardTrackView != null) {
            mCardTrackView.setVisibility(View.GONE);
        }
    }

    /**
     * The two flags let a caller refresh the button state without rebinding the listeners. After
     * the optional steps, the overflow split always runs. It counts as available every button that
     * is VISIBLE or INVISIBLE, except the more-actions button.
     */
    protected void configUserActions(boolean configUserActionButtons, boolean configUserActionButtonsCallback) {
        if (configUserActionButtons) {
            configUserActionButtons();
        }
        if (configUserActionButtonsCallback) {
            configUserActionButtonsCallback();
        }
        // Clearing first keeps repeated calls from piling up duplicate menu entries for the same
        // buttons.
        mPopupMenu.getMenu().clear();

        if (mCardActionsContainer != null) {
            List<CardButtonView> availableUserActionButtons = new ArrayList<CardButtonView>(mCardActionsContainer.getChildCount());
            // Buttons set GONE for this card, such as share or the person-only phone and mail on
            // other cards, are left out of both the row and the menu.
            for (int i = 0; i < mCardActionsContainer.getChildCount(); i++) {
                CardButtonView userAction = (CardButtonView) mCardActionsContainer.getChildAt(i);
                if(userAction.getId() != R.id.card_more_actions &&
                    (userAction.getVisibility() == View.VISIBLE || userAction.getVisibility() == View.INVISIBLE)) {
                    availableUserActionButtons.add(userAction);
                }
            }
            // Example: with six available buttons, indexes 0 to 2 stay in the row, and indexes 3
            // to 5 are set GONE and added to the menu in that order. Each entry uses the button's
            // id as item id and its content description as title. With four or fewer available
            // buttons, all of them show and the more button is removed.
            if (availableUserActionButtons.size() > 4) {
                final Menu otherActions = mPopupMenu.getMenu();
                for (CardButtonView userAction : availableUserActionButtons) {
                    // indexOf returns the loop position here, because each child is added to the
                    // list once.
                    int index = availableUserActionButtons.indexOf(userAction);
                    if (index >= 3) {
                        userAction.setVisibility(View.GONE);
                        otherActions.add(Menu.NONE, userAction.getId(), index, userAction.getContentDescription());
                    } else {
                        // Setting VISIBLE here also reveals any of the first three that
                        // configUserActionButtons had left INVISIBLE.
                        userAction.setVisibility(View.VISIBLE);
                    }
                }
                mCardMoreActionsView.setVisibility(View.VISIBLE);
            } else {
                for (CardButtonView userAction : availableUserActionButtons) {
                    userAction.setVisibility(View.VISIBLE);
                }
                mCardMoreActionsView.setVisibility(View.GONE);
            }
        }

    }

    /**
     * The actions container shows, and button states are set, only when the view is inflated and
     * mHasActionButtons holds.
     */
    private void configUserActionButtons() {
        if (mCardActionsContainer != null) mCardActionsContainer.setVisibility(mViewInflated && mHasActionButtons ? View.VISIBLE : View.GONE);
        if (mViewInflated && mHasActionButtons) {
            // Person cards get the bookmark, phone and mail buttons. All other categories get
            // like, bookmark and comments, plus edit and delete when permitted. Share and dislike
            // are configured on both paths but kept GONE, and the comments button is hidden for
            // persons.
            final BlockContentCategory cardCategory = mCard.getMainCategory();
            final UserActivity userActivity = mCard.getUserActivity();
            if (cardCategory == BlockContentCategory.Person) {
                // Like, dislike, edit and delete do not apply to a person card, so they are
                // removed from the row and from the overflow count.
                mCardLikeActionView.setVisibility(View.GONE);
                mCardDislikeActionView.setVisibility(View.GONE);
                mCardEditActionView.setVisibility(View.GONE);
                mCardDeleteActionView.setVisibility(View.GONE);

                // The content description also becomes the overflow menu title, so it follows the
                // current pin state. With no user activity it is null, and the button is hidden.
                mCardPinActionView.setContentDescription(userActivity != null ?
                    getResources().getString(userActivity.isPin() ? R.string.menu_remove_from_bookmarks : R.string.menu_add_to_bookmarks) : null);
                // On person cards, bookmarking needs only activity data, not the logged-in check
                // used for the other categories.
                mCardPinActionView.setVisibility(userActivity != null ? View.VISIBLE : View.GONE);
                mCardPinActionView.setActivated(userActivity != null ? userActivity.isPin() : false);
                // The counter uses -1 when there is no activity data; that value, like 0, produces
                // no text, and the pin counter text is hidden in any case.
                mCardPinActionView.setText(getFormattedCounter(userActivity != null ? userActivity.getPinCounter() : -1));
                mCardPinActionView.setTextVisibility(false);

                mCardCommentsActionView.setContentDescription(userActivity != null ?
                    getResources().getString(R.string.menu_comments) : null);
                // The comments counter text is still filled in, although the button stays hidden
                // on person cards.
                mCardCommentsActionView.setVisibility(View.GONE);
                mCardCommentsActionView.setText(getFormattedCounter(userActivity != null ? userActivity.getCommentsCounter() : -1));
                mCardCommentsActionView.setTextVisibility(true);

                mCardPhoneActionView.setContentDescription(getResources().getString(R.string.menu_phone));
                // Phone and mail both read the first Person block of the card, and each button
                // shows only when its value is not blank.
                mCardPhoneActionView.setVisibility(!StringUtils.isBlank(mCard.getBlock(Person.class, 0).getPersonPhone())
                    ? View.VISIBLE : View.GONE);

                mCardMailActionView.setContentDescription(getResources().getString(R.string.menu_mail));
                mCardMailActionView.setVisibility(!StringUtils.isBlank(mCard.getBlock(Person.class, 0).getPersonEmail())
                    ? View.VISIBLE : View.GONE);

                mCardShareActionView.setContentDescription(getResources().getString(R.string.menu_share));
                mCardShareActionView.setVisibility(View.GONE);
            } else {
                // Phone and mail are person-only actions, so they are removed here.
                mCardPhoneActionView.setVisibility(View.GONE);
                mCardMailActionView.setVisibility(View.GONE);

                mCardLikeActionView.setContentDescription(userActivity != null ?
                    getResources().getString(userActivity.isLike() ? R.string.menu_liked : R.string.menu_like) : null);
                // Like shows whenever activity data exists, whether or not a user is logged in,
                // and its activated state follows isLike.
                mCardLikeActionView.setVisibility(userActivity != null ? View.VISIBLE : View.GONE);
                mCardLikeActionView.setActivated(userActivity != null ? userActivity.isLike() : false);
                mCardLikeActionView.setText(getFormattedCounter(userActivity != null ? userActivity.getLikeCounter() : -1));
                mCardLikeActionView.setTextVisibility(true);

                mCardPinActionView.setContentDescription(userActivity != null ?
                    getResources().getString(userActivity.isPin() ? R.string.menu_remove_from_bookmarks : R.string.menu_add_to_bookmarks) : null);
                // Here bookmarking needs a logged-in user passed to setCard as well as activity
                // data; with a null mUser the button is hidden.
                mCardPinActionView.setVisibility((mUser != null && mUser.isLogged() && userActivity != null) ? View.VISIBLE : View.GONE);
                mCardPinActionView.setActivated(userActivity != null ? userActivity.isPin() : false);
                mCardPinActionView.setText(getFormattedCounter(userActivity != null ? userActivity.getPinCounter() : -1));
                mCardPinActionView.setTextVisibility(false);

                mCardCommentsActionView.setContentDescription(userActivity != null ?
                    getResources().getString(R.string.menu_comments) : null);
                // Comments shows whenever activity data exists, with its count as text.
                mCardCommentsActionView.setVisibility(userActivity != null ? View.VISIBLE : View.GONE);
                mCardCommentsActionView.setText(getFormattedCounter(userActivity != null ? userActivity.getCommentsCounter() : -1));
                mCardCommentsActionView.setTextVisibility(true);

                mCardShareActionView.setContentDescription(getResources().getString(R.string.menu_share));
                mCardShareActionView.setVisibility(View.GONE);

                mCardDislikeActionView.setContentDescription(userActivity != null ?
                    getResources().getString(userActivity.isDislike() ? R.string.menu_disliked : R.string.menu_dislike) : null);
                // Dislike stays GONE, but its description, activated state and counter are still
                // kept in step with the activity data.
                mCardDislikeActionView.setVisibility(View.GONE);
                mCardDislikeActionView.setActivated(userActivity != null ? userActivity.isDislike() : false);
                mCardDislikeActionView.setText(getFormattedCounter(userActivity != null ? userActivity.getDislikeCounter() : -1));
                mCardDislikeActionView.setTextVisibility(false);

                mCardEditActionView.setContentDescription(getResources().getString(R.string.menu_edit));
                // Whether edit and delete show comes from the card's own permission checks for
                // mUser.
                mCardEditActionView.setVisibility(mCard.isEditable(mUser) ? View.VISIBLE : View.GONE);
                mCardEditActionView.setTextVisibility(false);

                mCardDeleteActionView.setContentDescription(getResources().getString(R.string.menu_delete));
                mCardDeleteActionView.setVisibility(mCard.isDeletable(mUser) ? View.VISIBLE : View.GONE);
                mCardDeleteActionView.setTextVisibility(false);
            }
            mCardMoreActionsView.setContentDescription(getResources().getString(R.string.menu_more));
            // INVISIBLE marks the more button as not yet decided. configUserActions then sets it
            // to VISIBLE or GONE according to how many buttons are available.
            mCardMoreActionsView.setVisibility(View.INVISIBLE);
        }
    }

    /**
     * The listeners read mCard and mCardCallback when they are tapped, not when they are bound. So
     * a later setCard or setCardCallback takes effect without rebinding, while loadCard still
     * rebinds on each load.
     */
    private void configUserActionButtonsCallback() {
        if (mViewInflated && mHasActionButtons) {
            mCardLikeActionView.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Taps are ignored while the like flag is false or no callback is set; dislike
                    // and pin below follow the same rule with their own flags.
                    if (isUserActionButtonEnabled(mCardLikeActionView) && mCardCallback != null) {
                        mCardCallback.toggleLikeCard(CardView.this, mCard, true);
                    }
                }
            });

            mCardDislikeActionView.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (isUserActionButtonEnabled(mCardDislikeActionView) && mCardCallback != null) {
                        mCardCallback.toggleDislikeCard(CardView.this, mCard, true);
                    }
                }
            });

            mCardPinActionView.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (isUserActionButtonEnabled(mCardPinActionView) && mCardCallback != null) {
                        mCardCallback.togglePinCard(CardView.this, mCard, true);
                    }
                }
            });

            mCardPhoneActionView.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (isUserActionButtonEnabled(mCardShareActionView) && mCardCallback != null) {
                        mCardCallback.dialPhone(CardView.this, mCard);
                    }
                }
            });

            mCardMailActionView.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (isUserActionButtonEnabled(mCardShareActionView) && mCardCallback != null) {
                            mCardCallback.sendEmail(CardView.this, mCard);
                    }
                }
            });

            mCardShareActionView.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (isUserActionButtonEnabled(mCardShareActionView) && mCardCallback != null) {
                        mCardCallback.shareCard(CardView.this, mCard);
                    }
                }
            });

            // Comments, edit and delete skip the enable flags entirely and need only a non-null
            // callback.
            mCardCommentsActionView.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (mCardCallback != null) {
                        mCardCallback.openCardComments(CardView.this, mCard, false, false);
                    }
                }
            });

            mCardEditActionView.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (mCardCallback != null) {
                        mCardCallback.editCard(CardView.this, mCard);
                    }
                }
            });

            // Deleting waits for a confirmation dialog. Only the positive button calls deleteCard,
            // and the dialog is dismissed on a button press and on cancel alike.
            mCardDeleteActionView.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (mCardCallback != null) {
                        DialogUtils.getInstance(getContext())
                            .createConfirmationDialog(R.string.delete_card_dialog_title,
                                getResources().getString(R.string.delete_card_dialog_message),
                                new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        dialog.dismiss();
                                        if (which == DialogInterface.BUTTON_POSITIVE) {
                                            mCardCallback.deleteCard(CardView.this, mCard);
                                        }
                                    }
                                },
                                new DialogInterface.OnCancelListener() {
                                    @Override
                                    public void onCancel(DialogInterface dialog) {
                                        dialog.dismiss();
                                    }
                                }
                            ).show();
                    }
                }
            });

            // The item listener is set again on each tap before the menu shows. A menu item's id
            // is the id of a button hidden in the overflow, so findViewById finds that button.
            // performClick then runs that button's own listener, including its enable check.
            mCardMoreActionsView.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (mPopupMenu != null) {
                        mPopupMenu.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
                            @Override
                            public boolean onMenuItemClick(MenuItem item) {
                                CardButtonView userAction = (CardButtonView) findViewById(item.getItemId());
                                userAction.performClick();
                                return true;
                            }
                        });
                        mPopupMenu.show();
                    }
                }
            });
        }
        // Bound on every load, even without action buttons, so a tap on the card body always opens
        // the card through the callback when one is set.
        mCardView.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                if (mCardCallback != null) {
                    mCardCallback.openCard(CardView.this, mCard);
                }
            }
        });
        // Giving the container a listener makes it consume taps on its empty area. Such taps are
        // only logged and do not reach views beneath the container.
        if (mCardActionsContainer != null ) {
            mCardActionsContainer.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    Log.i(CardView.class.getSimpleName(), "CLICK_IGNORED!");
                }
            });
        }
    }

    /**
     * Counts the VISIBLE and INVISIBLE children starting from -1, so the result is one less than
     * that number, and -1 when the container is absent. Example: three such children give 2.
     */
    private int getUserActionsAvailableCount() {
        int actionsAvailableCount = -1;
        if (mCardActionsContainer != null) {
            for (int i = 0; i < mCardActionsContainer.getChildCount(); i++) {
                CardButtonView userAction = (CardButtonView) mCardActionsContainer.getChildAt(i);
                if (userAction.getVisibility() == View.VISIBLE || userAction.getVisibility() == View.INVISIBLE)
                    actionsAvailableCount++;
            }
        }
        return actionsAvailableCount;
    }

    /**
     * Values that are not positive give null, so no counter text shows; this includes the -1 used
     * when activity data is missing. TextUtils.formatCount formats every positive value.
     */
    private String getFormattedCounter(int value) {
        return value > 0 ? TextUtils.formatCount(value) : null;
    }

    /**
     * Simulates a tap, so the action goes through the same listener path as a touch: enable flag,
     * callback check and, for delete, the confirmation dialog. Any other action is ignored.
     */
    public void performCardAction(CardActivityJob.CardActivityAction userAction) {
        switch (userAction) {
            case ADD_LIKE:
            case REMOVE_LIKE:
                mCardLikeActionView.performClick();
                break;
            case ADD_DISLIKE:
            case REMOVE_DISLIKE:
                mCardDislikeActionView.performClick();
                break;
            case PIN:
            case UNPIN:
                mCardPinActionView.performClick();
                break;
            case DELETE:
                mCardDeleteActionView.performClick();
                break;
        }
    }

    /**
     * Counts only VISIBLE. A button that is INVISIBLE, GONE or moved into the overflow menu
     * reports false, and so does every action outside like, dislike and pin.
     */
    public boolean isUserActionVisible(CardActivityJob.CardActivityAction userAction) {
        boolean visible = true;
        switch (userAction) {
            case ADD_LIKE:
            case REMOVE_LIKE:
                visible = mCardLikeActionView.getVisibility() == View.VISIBLE;
                break;
            case ADD_DISLIKE:
            case REMOVE_DISLIKE:
                visible = mCardDislikeActionView.getVisibility() == View.VISIBLE;
                break;
            case PIN:
            case UNPIN:
                visible = mCardPinActionView.getVisibility() == View.VISIBLE;
                break;
            default:
                visible = false;
                break;
        }
        return visible;
    }

    /**
     * Treats the offset as a percentage, with alpha equal to its magnitude over 100. Example: -10
     * gives 0.1, overlay alpha 0.9, and tag alpha 0.5 in red with the dislike text. An offset of
     * 30 gives 0.3, overlay 0.7, and tag alpha clamped to 1 in green. An offset of 0 leaves the
     * overlay opaque and the tag transparent, with the default text in blue.
     */
    @Override
    public void onCardDislocated(int dislocation) {
        final float alpha = Math.abs((float) dislocation) / 100;
        if (mDislocationContainer != null) {
            mDislocationContainer.setAlpha(1f - alpha / 1f);
        }

        if (mDislocationTag != null) {
            // The factor of 5 makes the tag fully opaque once the magnitude reaches 20.
            mDislocationTag.setAlpha(Math.min(1f, alpha * 5));
            if (dislocation < 0) {
                mDislocationTag.setText(R.string.make_connections_dislike_overlay);
                mDislocationTag.setTextColor(getResources().getColor(R.color.google_red_light));
            }
            if (dislocation > 0) {
                mDislocationTag.setText(R.string.make_connections_like_overlay);
                mDislocationTag.setTextColor(getResources().getColor(R.color.google_green_light));
            }
            if (dislocation == 0) {
                mDislocationTag.setText(R.string.make_connections_default_overlay);
                mDislocationTag.setTextColor(getResources().getColor(R.color.google_blue_light));
            }
        }

        // The configurator receives the same fraction. Among these configurators, only the full
        // person card overrides the handler, and it fades its cover.
        if (mCardConfiguration != null) {
            mCardConfiguration.onCardDislocated(alpha);
        }
    }

    /**
     * Strategy that fills the category-specific views of a card. setCard compares getCardType and
     * getCategory with the requested values to decide whether the current instance can be reused.
     * configCard is called only from loadCard, with the card's main block content.
     */
    public interface SmartCardViewConfiguration {

        void configCard(BlockContent rootBlockContent);

        CardViewType getCardType();

        BlockContentCategory getCategory();

        void onCardDislocated(float dislocationPercent);
    }

    /**
     * Keeps the owning card view so subclasses can reach its context and resources, and so they
     * can look up their views once in their constructors. Dislocation does nothing here unless a
     * subclass overrides it.
     */
    public static abstract class BaseCardViewConfigurator implements SmartCardViewConfiguration {

        protected CardView mCardView;

        public BaseCardViewConfigurator(CardView cardView) {
            this.mCardView = cardView;
        }

        public Context getContext() {
            return mCardView.getContext();
        }

        public Resources getResources() {
            return getContext().getResources();
        }

        @Override
        public void onCardDislocated(float dislocationPercent) {
        }
    }

    /**
     * Fills the author picture, name and date, the title and the summary from the root text block.
     * Each view is null-checked, so a layout without some of these ids simply skips them.
     */
    public static class TextFullCardViewConfigurator extends BaseCardViewConfigurator {

        private final CircleImageView mCardAuthorImageView;
        private final TextView mCardAuthorNameView;
        private final TextView mCardDateView;
        private final TextView mCardTitleView;
        private final TextView mCardSummaryView;

        public TextFullCardViewConfigurator(CardView cardView) {
            super(cardView);
            mCardAuthorImageView = (CircleImageView) cardView.findViewById(R.id.card_author_image);
            mCardAuthorNameView = (TextView) cardView.findViewById(R.id.card_author_name);
            mCardDateView = (TextView) cardView.findViewById(R.id.card_date);
            mCardTitleView = (TextView) cardView.findViewById(R.id.card_title);
            mCardSummaryView = (TextView) cardView.findViewById(R.id.card_summary);
        }

        @Override
        public CardViewType getCardType() {
            return CardViewType.FullCard;
        }

        @Override
        public BlockContentCategory getCategory() {
            return BlockContentCategory.Text;
        }

        @Override
        public void configCard(BlockContent rootBlockContent) {
            final BlockContentText cardTextContent = (BlockContentText) rootBlockContent;
            final Card card = rootBlockContent.getCard();
            final Author author = card.getAuthor();

            // Fill content info and summary
            final String cardTitle = cardTextContent != null ? cardTextContent.getContentTitle() : null;
            final String cardSummary = cardTextContent != null ? cardTextContent.getContentSummary() : null;
            final String authorDisplayName = author != null ? author.getAuthorName() : null;
            final String cardDate = author != null ? author.getFormattedCardDate() : null;
            // The author name and the date are set only when both views exist.
            if (mCardAuthorNameView != null && mCardDateView != null) {
                mCardAuthorNameView.setText(authorDisplayName);
                mCardDateView.setText(cardDate);
            }
            final String authorImageUrl = author != null ? author.getAuthorPictureUrl() : null;
            if (mCardAuthorImageView != null) {
                Glide.with(getContext())
                        .load(authorImageUrl)
                        .placeholder(AUTHOR_PLACEHOLDER)
                        .dontAnimate()
                        .into(mCardAuthorImageView);
                // Glide loads the URL into the circular view without a transition and shows the
                // author placeholder meanwhile. The view is hidden entirely when the URL is blank.
                mCardAuthorImageView.setVisibility(StringUtils.isBlank(authorImageUrl) ? View.GONE : View.VISIBLE);
            }
            if (mCardTitleView != null) {
                mCardTitleView.setText(cardTitle);
                mCardTitleView.setVisibility(!StringUtils.isBlank(cardTitle) ? View.VISIBLE : View.GONE);
                // The title and summary share a line budget. With both present, each gets 3 lines;
                // a lone title or a lone summary gets 6.
                mCardTitleView.setMaxLines(StringUtils.isBlank(cardSummary) ? 6 : 3);
            }
            if (mCardSummaryView != null) {
                mCardSummaryView.setText(cardSummary);
                mCardSummaryView.setVisibility(!StringUtils.isBlank(cardSummary) ? View.VISIBLE : View.GONE);
                mCardSummaryView.setMaxLines(!StringUtils.isBlank(cardTitle) ? 3 : 6);
            }

        }
    }

    /**
     * Full image card. The title and summary come from the card's first Content block; the image
     * block itself feeds only the MediaView.
     */
    public static class ImageFullCardViewConfigurator extends BaseCardViewConfigurator {

        private final MediaView mCardImageView;
        private final TextView mCardTitleView;
        private final TextView mCardSummaryView;
        private final CircleImageView mCardAuthorImageView;

        public ImageFullCardViewConfigurator(CardView cardView) {
            super(cardView);
            mCardImageView = (MediaView) cardView.findViewById(R.id.card_image);
            mCardTitleView = (TextView) cardView.findViewById(R.id.card_title);
            mCardSummaryView = (TextView) cardView.findViewById(R.id.card_summary);
            mCardAuthorImageView = (CircleImageView) cardView.findViewById(R.id.card_author_image);
        }

        @Override
        public CardViewType getCardType() {
            return CardViewType.FullCard;
        }

        @Override
        public BlockContentCategory getCategory() {
            return BlockContentCategory.Image;
        }

        @Override
        public void configCard(BlockContent rootBlockContent) {
            // Clears the previous thumbnail first, because the same configurator and MediaView are
            // reused for later cards of the same type and category.
            mCardImageView.clearThumbnail();
            final BlockContentImage cardImageContent = (BlockContentImage) rootBlockContent;
            final Card card = rootBlockContent.getCard();
            final Author author = card.getAuthor();
            final String authorImageUrl = author != null ? author.getAuthorPictureUrl() : null;
            if (mCardAuthorImageView != null) {
                Glide.with(getContext())
                        .load(authorImageUrl)
                        .placeholder(AUTHOR_PLACEHOLDER)
                        .dontAnimate()
                        .into(mCardAuthorImageView);
                mCardAuthorImageView.setVisibility(StringUtils.isBlank(authorImageUrl) ? View.GONE : View.VISIBLE);
            }
            BlockContentText cardInfo = ((BlockContentText) card.getBlockContent(BlockContent.BlockContentType.Content, 0));
            // Fill content info and summary
            final String cardTitle = cardInfo != null ? cardInfo.getContentTitle() : null;
            final String cardSummary = cardInfo != null ? cardInfo.getContentSummary() : null;
            if (mCardTitleView != null) {
                mCardTitleView.setText(cardTitle);
                mCardTitleView.setVisibility(!StringUtils.isBlank(cardTitle) ? View.VISIBLE : View.GONE);
            }
            if (mCardSummaryView != null) {
                mCardSummaryView.setText(cardSummary);
                mCardSummaryView.setVisibility(!StringUtils.isBlank(cardSummary) ? View.VISIBLE : View.GONE);
            }
            if (mCardImageView != null) {
                // Passes CollapseParent as the MediaView error behaviour for this image and loads
                // at low Glide priority; the text lines above stay as they were set.
                mCardImageView.setBlock(cardImageContent, true, MediaView.AfterErrorBehavior.CollapseParent, Priority.LOW);
            }
        }
    }

    /**
     * Full person card: the photo, name, role with company, and skills each come from the root
     * person block, and the cover image also comes from that block. This is the only configurator
     * that reacts to swipe dislocation.
     */
    public static class PersonFullCardViewConfigurator extends BaseCardViewConfigurator {

        private final MediaView mCardPersonCoverView;
        private final CircleImageView mCardPersonImageView;
        private final TextView mCardPersonName;
        private final TextView mCardPersonTitleAndCompany;
        private final TextView mCardPersonSkills;

        public PersonFullCardViewConfigurator(CardView cardView) {
            super(cardView);
            mCardPersonCoverView = (MediaView) cardView.findViewById(R.id.card_person_cover);
            mCardPersonImageView = (CircleImageView) cardView.findViewById(R.id.card_person_image);
            mCardPersonName = (TextView) cardView.findViewById(R.id.card_person_name);
            mCardPersonTitleAndCompany = (TextView) cardView.findViewById(R.id.card_person_title_and_company);
            mCardPersonSkills = (TextView) cardView.findViewById(R.id.card_person_skills);
        }

        @Override
        public CardViewType getCardType() {
            return CardViewType.FullCard;
        }

        @Override
        public BlockContentCategory getCategory() {
            return BlockContentCategory.Person;
        }

        @Override
        public void configCard(BlockContent rootBlockContent) {
            mCardPersonCoverView.clearThumbnail();
            final BlockContentPerson cardPersonContent = (BlockContentPerson) rootBlockContent;
            // Requests the person photo URL for size 128, and loads it with the person
            // placeholder.
            final String personImageUrl = cardPersonContent != null ? cardPersonContent.getPersonPhotoUrl(128) : null;
            if (mCardPersonImageView != null) {
                Glide.with(getContext())
                        .load(personImageUrl)
                        .placeholder(PERSON_PLACEHOLDER)
                        .dontAnimate()
                        .into(mCardPersonImageView);
            }
            final String personName = cardPersonContent != null ? cardPersonContent.getPersonName() : null;
            if (mCardPersonName != null) {
                mCardPersonName.setText(personName);
                mCardPersonName.setVisibility(!StringUtils.isBlank(personName) ? View.VISIBLE : View.GONE);
            }
            // Role and company are joined by the separator string from resources, and the line is
            // hidden when the joined result is blank.
            final String personRoleAndCompany = cardPersonContent != null ?
                    cardPersonContent.getPersonTitleAndCompany(getResources()
                            .getString(R.string.general_person_role_and_company_separator)) : null;
            if (mCardPersonTitleAndCompany != null) {
                mCardPersonTitleAndCompany.setText(personRoleAndCompany);
                mCardPersonTitleAndCompany.setVisibility(!StringUtils.isBlank(personRoleAndCompany) ? View.VISIBLE : View.GONE);
            }
            final String personSkills = cardPersonContent != null ?
                    cardPersonContent.getPersonSkills() : null;
            if (mCardPersonSkills != null) {
                mCardPersonSkills.setText(personSkills);
                mCardPersonSkills.setVisibility(!StringUtils.isBlank(personSkills) ? View.VISIBLE : View.GONE);
            }
            if (mCardPersonCoverView != null) {
                // Passes the Placeholder behaviour, in contrast to the CollapseParent used for
                // images and attachments.
                mCardPersonCoverView.setBlock(cardPersonContent, true, MediaView.AfterErrorBehavior.Placeholder, Priority.LOW);
            }
        }

        @Override
        public void onCardDislocated(float dislocationPercent) {
            if (mCardPersonCoverView != null) {
                // The cover fades while the card is swiped. Example: a fraction of 0.3 leaves the
                // cover at alpha 0.7.
                mCardPersonCoverView.setAlpha(1f - dislocationPercent);
            }
        }
    }

    /**
     * Full attachment card. It shows at most one of the title, the summary or the author-and-date
     * row, in that priority order, together with the author picture, the attachment thumbnail and
     * its description.
     */
    public static class AttachmentFullCardViewConfigurator extends BaseCardViewConfigurator {

        private final CircleImageView mCardAuthorImageView;
        private final TextView mCardTitleView;
        private final TextView mCardSummaryView;
        private final ViewGroup mCardAuthorAndDateContainer;
        private final TextView mCardAuthorNameView;
        private final TextView mCardDateView;
        private final MediaView mCardAttachmentThumbView;
        private final TextView mCardAttachmentDescription;

        public AttachmentFullCardViewConfigurator(CardView cardView) {
            super(cardView);

            mCardAuthorImageView = (CircleImageView) cardView.findViewById(R.id.card_author_image);
            mCardTitleView = (TextView) cardView.findViewById(R.id.card_title);
            mCardSummaryView = (TextView) cardView.findViewById(R.id.card_summary);
            mCardAuthorAndDateContainer = (ViewGroup) cardView.findViewById(R.id.card_author_and_date_container);
            mCardAuthorNameView = (TextView) cardView.findViewById(R.id.card_author_name);
            mCardDateView = (TextView) cardView.findViewById(R.id.card_date);
            mCardAttachmentThumbView = (MediaView) cardView.findViewById(R.id.card_attachment_thumbnail);
            mCardAttachmentDescription = (TextView) cardView.findViewById(R.id.card_attachment_description);
        }

        @Override
        public CardViewType getCardType() {
            return CardViewType.FullCard;
        }

        @Override
        public BlockContentCategory getCategory() {
            return BlockContentCategory.Attachment;
        }

        @Override
        public void configCard(BlockContent rootBlockContent) {
            final BlockContentAttachment cardAttachmentContent = (BlockContentAttachment) rootBlockContent;
            final Card card = rootBlockContent.getCard();
            final Author author = card.getAuthor();

            // Fill author pic
            final String authorImageUrl = author != null ? author.getAuthorPictureUrl() : null;
            if (mCardAuthorImageView != null) {
                Glide.with(getContext())
                        .load(authorImageUrl)
                        .placeholder(AUTHOR_PLACEHOLDER)
                        .dontAnimate()
                        .into(mCardAuthorImageView);
                mCardAuthorImageView.setVisibility(StringUtils.isBlank(authorImageUrl) ? View.GONE : View.VISIBLE);
            }

            // Fill content info and summary
            BlockContentText cardInfo = ((BlockContentText) card.getBlockContent(BlockContent.BlockContentType.Content, 0));
            final String cardTitle = cardInfo != null ? cardInfo.getContentTitle() : null;
            final String cardSummary = cardInfo != null ? cardInfo.getContentSummary() : null;
            final String authorDisplayName = author != null ? author.getAuthorName() : null;
            final String cardDate = author != null ? author.getFormattedCardDate() : null;
            if (mCardTitleView != null) {
                mCardTitleView.setText(cardTitle);
                mCardTitleView.setVisibility(!StringUtils.isBlank(cardTitle) ? View.VISIBLE : View.GONE);
            }
            if (mCardSummaryView != null) {
                mCardSummaryView.setText(cardSummary);
                // The summary shows only when the title is blank and the summary is not.
                mCardSummaryView.setVisibility(StringUtils.isBlank(cardTitle)
                        && !StringUtils.isBlank(cardSummary) ? View.VISIBLE : View.GONE);
            }

            // Fill author name and date
            if (mCardAuthorNameView != null && mCardDateView != null) {
                mCardAuthorNameView.setText(authorDisplayName);
                mCardDateView.setText(cardDate);
                // Example: when the title and summary are both blank, the author-and-date row
                // shows. When there is a title, both the summary and the row are hidden.
                mCardAuthorAndDateContainer.setVisibility(StringUtils.isBlank(cardTitle)
                        && StringUtils.isBlank(cardSummary) ? View.VISIBLE : View.GONE);
            }

            // Fill attachment pic and description
            cardAttachmentContent.getThumbnailUrl();
            if (mCardAttachmentThumbView != null) {
                // The thumbnail comes from the attachment block and uses CollapseParent on error.
                mCardAttachmentThumbView.setBlock(cardAttachmentContent, true, MediaView.AfterErrorBehavior.CollapseParent, Priority.LOW);
            }
            final String attachmentDescription = cardAttachmentContent.getDescription();
            if (mCardAttachmentDescription != null) {
                mCardAttachmentDescription.setText(attachmentDescription);
                mCardAttachmentDescription.setVisibility(StringUtils.isBlank(attachmentDescription) ?
                        View.GONE : View.VISIBLE);
            }
        }
    }

    /**
     * Full event card. The title comes from the card's first Content block. The date and the start
     * and end times are formatted through DateHelper in the event's own time zone, and the
     * thumbnail and location come from the event block.
     */
    public static class EventFullCardViewConfigurator extends BaseCardViewConfigurator {

        private final TextView mCardEventName;
        private final TextView mCardEventDate;
        private final TextView mCardEventStartTime;
        private final TextView mCardEventEndTime;
        private final MediaView mCardEventThumbView;
        private final TextView mCardEventLocation;

        public EventFullCardViewConfigurator(CardView cardView) {
            super(cardView);
            mCardEventName = (TextView) cardView.findViewById(R.id.card_event_title);
            mCardEventDate = (TextView) cardView.findViewById(R.id.card_event_date);
            mCardEventStartTime = (TextView) cardView.findViewById(R.id.card_event_start_time);
            mCardEventEndTime = (TextView) cardView.findViewById(R.id.card_event_end_time);
            mCardEventThumbView = (MediaView) cardView.findViewById(R.id.card_event_thumbnail);
            mCardEventLocation = (TextView) cardView.findViewById(R.id.card_event_location);
        }

        @Override
        public CardViewType getCardType() {
            return CardViewType.FullCard;
        }

        @Override
        public BlockContentCategory getCategory() {
            return BlockContentCategory.Event;
        }

        @Override
        public void configCard(BlockContent rootBlockContent) {
            final BlockContentEvent cardEventContent = (BlockContentEvent) rootBlockContent;
            final BlockContentText cardContent = (BlockContentText) rootBlockContent.getCard().getBlock(Content.class, 0);
            final String eventTitle = cardContent != null ? cardContent.getContentTitle() : null;
            if (mCardEventName != null) {
                mCardEventName.setText(eventTitle);
                mCardEventName.setVisibility(!StringUtils.isBlank(eventTitle) ? View.VISIBLE : View.GONE);
            }
            // Any exception thrown while formatting or filling the date views lands in the catch.
            // The catch then hides the date and both time views instead of showing partial values.
            try {
                final String eventTZ = (StringUtils.isNotBlank("PDT"))? String.format(" %s", "PDT") : null;
                final String eventDate = DateHelper.formatDate(
                        cardEventContent.getEventStartDate(),
                        2,
                        cardEventContent.getEventTimeZone());
                final String eventStartTime = DateHelper.formatTime(
                        cardEventContent.getEventStartDate(),
                        3,
                        cardEventContent.getEventTimeZone());
                final String eventEndTime = DateHelper.formatTime(
                        cardEventContent.getEventEndDate(),
                        3,
                        cardEventContent.getEventTimeZone());
                // The date view is made visible again on success, which undoes a GONE that the
                // catch set while an earlier card was shown.
                if (mCardEventDate != null) {
                    mCardEventDate.setVisibility(View.VISIBLE);
                    mCardEventDate.setText(eventDate);
                }
                if (mCardEventStartTime != null && mCardEventEndTime != null) {
                    mCardEventStartTime.setVisibility(View.VISIBLE);
                    mCardEventEndTime.setVisibility(View.VISIBLE);
                    mCardEventStartTime.setText(eventStartTime + eventTZ);
                    mCardEventEndTime.setText(eventEndTime + eventTZ);
                }
            } catch (Exception ex) {
                mCardEventStartTime.setVisibility(View.GONE);
                mCardEventEndTime.setVisibility(View.GONE);
                mCardEventDate.setVisibility(View.GONE);
            }
            cardEventContent.getThumbnailUrl();
            if (mCardEventThumbView != null) {
                mCardEventThumbView.setBlock(cardEventContent, true, MediaView.AfterErrorBehavior.CollapseParent, Priority.LOW);
            }
            final String eventLocation = cardEventContent.getEventLocation();
            if (mCardEventLocation != null) {
                mCardEventLocation.setText(eventLocation);
                // The location is hidden when it is blank.
                mCardEventLocation.setVisibility(!StringUtils.isBlank(eventLocation) ? View.VISIBLE : View.GONE);
            }
        }
    }

    /**
     * Full company card. It loads the company logo with the launcher icon as placeholder, and
     * shows the subtitle only when it is not blank. The logo view stays visible even when there is
     * no URL.
     */
    public static class CompanyFullCardViewConfigurator extends BaseCardViewConfigurator {

        private final ImageView mCardCompanyLogo;
        private final TextView mCardCompanySubtitle;

        public CompanyFullCardViewConfigurator(CardView cardView) {
            super(cardView);
            mCardCompanyLogo = (ImageView) cardView.findViewById(R.id.card_company_logo);
            mCardCompanySubtitle = (TextView) cardView.findViewById(R.id.card_company_subtitle);
        }

        @Override
        public CardViewType getCardType() {
            return CardViewType.FullCard;
        }

        @Override
        public BlockContentCategory getCategory() {
            return BlockContentCategory.Company;
        }

        @Override
        public void configCard(BlockContent rootBlockContent) {
            final BlockContentCompany cardCompanyContent = (BlockContentCompany) rootBlockContent;
            final String companyImageUrl = cardCompanyContent != null ?
                    cardCompanyContent.getCompanyLogoUri() : null;
            if (mCardCompanyLogo != null) {
                Glide.with(getContext())
                        .load(companyImageUrl)
                        .placeholder(COMPANY_PLACEHOLDER)
                        .dontAnimate()
                        .into(mCardCompanyLogo);
            }
            final String companySubtitle = cardCompanyContent != null ?
                    cardCompanyContent.getCompanySubtitle() : null;
            if (mCardCompanySubtitle != null) {
                mCardCompanySubtitle.setText(companySubtitle);
                mCardCompanySubtitle.setVisibility(!StringUtils.isBlank(companySubtitle) ? View.VISIBLE : View.GONE);
            }
        }
    }

    /**
     * Mini text card. Only one of title, summary or date shows, in that priority, next to the
     * author picture and name.
     */
    public static class TextMiniCardViewConfigurator extends BaseCardViewConfigurator {

        private final CircleImageView mCardAuthorImageView;
        private final TextView mCardAuthorNameView;
        private final TextView mCardTitleView;
        private final TextView mCardSummaryView;
        private final TextView mCardDate;

        public TextMiniCardViewConfigurator(CardView cardView) {
            super(cardView);
            mCardAuthorImageView = (CircleImageView) cardView.findViewById(R.id.card_author_image);
            mCardAuthorNameView = (TextView) cardView.findViewById(R.id.card_author_name);
            mCardTitleView = (TextView) cardView.findViewById(R.id.card_title);
            mCardSummaryView = (TextView) cardView.findViewById(R.id.card_summary);
            mCardDate = (TextView) cardView.findViewById(R.id.card_date);
        }

        @Override
        public CardViewType getCardType() {
            return CardViewType.MiniCard;
        }

        @Override
        public BlockContentCategory getCategory() {
            // Returning null means setCard never finds a match for this configurator, so it builds
            // a fresh one on each call for a text mini card.
            return null;
        }

        @Override
        public void configCard(BlockContent rootBlockContent) {
            final BlockContentText cardTextContent = (BlockContentText) rootBlockContent;
            final Card card = rootBlockContent.getCard();
            final Author author = card.getAuthor();

            final String title = cardTextContent != null ? cardTextContent.getContentTitle() : null;
            final String summary = cardTextContent != null ? cardTextContent.getContentSummary() : null;
            final String date = author != null ? author.getFormattedCardDate() : null;
            if (mCardTitleView != null) {
                mCardTitleView.setText(title);
                mCardTitleView.setVisibility(!StringUtils.isBlank(title) ? View.VISIBLE : View.GONE);
            }

            if (mCardSummaryView != null) {
                mCardSummaryView.setText(summary);
                // The summary takes the slot only when the title is blank.
                mCardSummaryView.setVisibility(StringUtils.isBlank(title)
                        && !StringUtils.isBlank(summary) ? View.VISIBLE : View.GONE);
            }

            if (mCardDate != null) {
                mCardDate.setText(date);
                // The date takes the slot only when the title and summary are both blank and the
                // date is not.
                mCardDate.setVisibility(StringUtils.isBlank(title)
                        && StringUtils.isBlank(summary)
                        && !StringUtils.isBlank(date) ? View.VISIBLE : View.GONE);
            }

            // Common data
            final String authorImageUrl = author != null ? author.getAuthorPictureUrl() : null;
            final String authorDisplayName = author != null ? author.getAuthorName() : null;
            if (mCardAuthorImageView != null) {
                Glide.with(getContext())
                        .load(authorImageUrl)
                        .placeholder(AUTHOR_PLACEHOLDER)
                        .dontAnimate()
                        .into(mCardAuthorImageView);
                mCardAuthorImageView.setVisibility(StringUtils.isBlank(authorImageUrl) ? View.GONE : View.VISIBLE);
            }

            if (mCardAuthorNameView != null) {
                mCardAuthorNameView.setText(authorDisplayName);
                // The author name is hidden when it is blank, independently of the title cascade.
                mCardAuthorNameView.setVisibility(!StringUtils.isBlank(authorDisplayName) ? View.VISIBLE : View.GONE);
            }
        }
    }

    /**
     * Mini person card. It fills the same fields as the full person card, but hides blank texts
     * with INVISIBLE, so they keep their space and the layout does not shift from one card to the
     * next.
     */
    public static class PersonMiniCardViewConfigurator extends BaseCardViewConfigurator {

        private final MediaView mCardPersonCoverView;
        private final CircleImageView mCardPersonImageView;
        private final TextView mCardPersonName;
        private final TextView mCardPersonTitleAndCompany;
        private final TextView mCardPersonSkills;

        public PersonMiniCardViewConfigurator(CardView cardView) {
            super(cardView);
            mCardPersonCoverView = (MediaView) cardView.findViewById(R.id.card_person_cover);
            mCardPersonImageView = (CircleImageView) cardView.findViewById(R.id.card_person_image);
            mCardPersonName = (TextView) cardView.findViewById(R.id.card_person_name);
            mCardPersonTitleAndCompany = (TextView) cardView.findViewById(R.id.card_person_title_and_company);
            mCardPersonSkills = (TextView) cardView.findViewById(R.id.card_person_skills);
        }

        @Override
        public CardViewType getCardType() {
            return CardViewType.MiniCard;
        }

        @Override
        public BlockContentCategory getCategory() {
            return BlockContentCategory.Person;
        }

        @Override
        public void configCard(BlockContent rootBlockContent) {
            mCardPersonCoverView.clearThumbnail();
            final BlockContentPerson cardPersonContent = (BlockContentPerson) rootBlockContent;
            final String personImageUrl = cardPersonContent != null ?
                    cardPersonContent.getPersonPhotoUrl(128) : null;
            if (mCardPersonImageView != null) {
                Glide.with(getContext())
                        .load(personImageUrl)
                        .placeholder(PERSON_PLACEHOLDER)
                        .dontAnimate()
                        .into(mCardPersonImageView);
            }

            final String personName = cardPersonContent != null ?
                    cardPersonContent.getPersonName() : null;
            if (mCardPersonName != null) {
                mCardPersonName.setText(personName);
                // INVISIBLE keeps the line's height, unlike the GONE used in the full card.
                mCardPersonName.setVisibility(!StringUtils.isBlank(personName) ? View.VISIBLE : View.INVISIBLE);
            }

            final String personRoleAndCompany = cardPersonContent != null ?
                    cardPersonContent.getPersonTitleAndCompany(getResources()
                            .getString(R.string.general_person_role_and_company_separator)) : null;
            if (mCardPersonTitleAndCompany != null) {
                mCardPersonTitleAndCompany.setText(personRoleAndCompany);
                mCardPersonTitleAndCompany.setVisibility(!StringUtils.isBlank(personRoleAndCompany) ? View.VISIBLE : View.INVISIBLE);
            }

            final String personSkills = cardPersonContent != null ?
                    cardPersonContent.getPersonSkills() : null;
            if (mCardPersonSkills != null) {
                mCardPersonSkills.setText(personSkills);
                mCardPersonSkills.setVisibility(!StringUtils.isBlank(personSkills) ? View.VISIBLE : View.INVISIBLE);
            }

            if (mCardPersonCoverView != null) {
                // Passes the Placeholder error behaviour for the cover; this mini card does not
                // override the swipe handler.
                mCardPersonCoverView.setBlock(cardPersonContent, true, MediaView.AfterErrorBehavior.Placeholder, Priority.LOW);
            }

        }
    }

    /**
     * Mini attachment card. The title, summary and author name form a cascade in which only one
     * shows, alongside the author picture, the attachment thumbnail and its description.
     */
    public static class AttachmentMiniCardViewConfigurator extends BaseCardViewConfigurator {

        private final CircleImageView mCardAuthorImageView;
        private final TextView mCardTitleView;
        private final TextView mCardSummaryView;
        private final TextView mCardAuthorNameView;
        private final MediaView mCardAttachmentThumbView;
        private final TextView mCardAttachmentDescription;

        public AttachmentMiniCardViewConfigurator(CardView cardView) {
            super(cardView);
            mCardAuthorImageView = (CircleImageView) cardView.findViewById(R.id.card_author_image);
            mCardTitleView = (TextView) cardView.findViewById(R.id.card_title);
            mCardSummaryView = (TextView) cardView.findViewById(R.id.card_summary);
            mCardAuthorNameView = (TextView) cardView.findViewById(R.id.card_author_name);
            mCardAttachmentThumbView = (MediaView) cardView.findViewById(R.id.card_attachment_thumbnail);
            mCardAttachmentDescription = (TextView) cardView.findViewById(R.id.card_attachment_description);
        }

        @Override
        public CardViewType getCardType() {
            return CardViewType.MiniCard;
        }

        @Override
        public BlockContentCategory getCategory() {
            // Like the text mini card, a null category makes setCard rebuild this configurator on
            // each call.
            return null;
        }

        @Override
        public void configCard(BlockContent rootBlockContent) {
            final BlockContentAttachment cardAttachmentContent = (BlockContentAttachment) rootBlockContent;
            final Card card = rootBlockContent.getCard();
            final Author author = card.getAuthor();

            // Fill author pic
            final String authorImageUrl = author != null ? author.getAuthorPictureUrl() : null;
            if (mCardAuthorImageView != null) {
                Glide.with(getContext())
                        .load(authorImageUrl)
                        .placeholder(AUTHOR_PLACEHOLDER)
                        .dontAnimate()
                        .into(mCardAuthorImageView);
                mCardAuthorImageView.setVisibility(StringUtils.isBlank(authorImageUrl) ? View.GONE : View.VISIBLE);
            }

            // Fill content info and summary
            BlockContentText blockContent = (BlockContentText) card.getBlockContent(BlockContent.BlockContentType.Content, 0);
            final String title = blockContent != null ? blockContent.getContentTitle() : null;
            final String summary = blockContent != null ? blockContent.getContentSummary() : null;
            final String authorDisplayName = author != null ? author.getAuthorName() : null;
            if (mCardTitleView != null) {
                mCardTitleView.setText(title);
                mCardTitleView.setVisibility(!StringUtils.isBlank(title) ? View.VISIBLE : View.GONE);
            }
            if (mCardSummaryView != null) {
                mCardSummaryView.setText(summary);
                mCardSummaryView.setVisibility(StringUtils.isBlank(title)
                        && !StringUtils.isBlank(summary) ? View.VISIBLE : View.GONE);
            }

            // Fill author name
            if (mCardAuthorNameView != null) {
                mCardAuthorNameView.setText(authorDisplayName);
                // Example: blank title and summary with a non-blank author name show the name. Any
                // title or summary hides it.
                mCardAuthorNameView.setVisibility(StringUtils.isBlank(title)
                        && StringUtils.isBlank(summary)
                        && !StringUtils.isBlank(authorDisplayName) ? View.VISIBLE : View.GONE);
            }

            // Fill attachment pic and description
            cardAttachmentContent.getThumbnailUrl();
            if (mCardAttachmentThumbView != null) {

                mCardAttachmentThumbView.setBlock(cardAttachmentContent, true, MediaView.AfterErrorBehavior.CollapseParent, Priority.LOW);
            }
            final String attachmentDescription = cardAttachmentContent.getDescription();
            if (mCardAttachmentDescription != null) {
                mCardAttachmentDescription.setText(attachmentDescription);
                // The description is hidden when blank, regardless of the cascade above.
                mCardAttachmentDescription.setVisibility(!StringUtils.isBlank(attachmentDescription) ? View.VISIBLE : View.GONE);
            }
        }
    }

    /**
     * Mini event card: the title, start and end times, and location, but no date line and no
     * thumbnail. The times are hidden if formatting fails.
     */
    public static class EventMiniCardViewConfigurator extends BaseCardViewConfigurator {

        private final TextView mCardEventName;
        private final TextView mCardEventLocation;
        private final TextView mCardEventStartDate;
        private final TextView mCardEventEndDate;

        public EventMiniCardViewConfigurator(CardView cardView) {
            super(cardView);
            mCardEventName = (TextView) cardView.findViewById(R.id.card_event_title);
            mCardEventLocation = (TextView) cardView.findViewById(R.id.card_event_location);
            mCardEventStartDate = (TextView) cardView.findViewById(R.id.card_event_start_time);
            mCardEventEndDate = (TextView) cardView.findViewById(R.id.card_event_end_time);
        }

        @Override
        public CardViewType getCardType() {
            return CardViewType.MiniCard;
        }

        @Override
        public BlockContentCategory getCategory() {
            return BlockContentCategory.Event;
        }

        @Override
        public void configCard(BlockContent rootBlockContent) {
            final BlockContentEvent cardEventContent = (BlockContentEvent) rootBlockContent;
            final BlockContentText cardContent = (BlockContentText) rootBlockContent.getCard().getBlock(Content.class, 0);
            final String eventTitle = cardContent != null ? cardContent.getContentTitle() : null;
            if (mCardEventName != null) {
                mCardEventName.setText(eventTitle);
                mCardEventName.setVisibility(!StringUtils.isBlank(eventTitle) ? View.VISIBLE : View.GONE);
            }
            // A failure while formatting the times hides both time views; the title set above and
            // the location set below are not affected.
            try {
                final String eventTZ = (StringUtils.isNotBlank("PDT"))? String.format(" %s", "PDT") : null;
                final String eventStartDate = DateHelper.formatTime(
                        cardEventContent.getEventStartDate(),
                        3,
                        cardEventContent.getEventTimeZone());
                final String eventEndDate = DateHelper.formatTime(
                        cardEventContent.getEventEndDate(),
                        3,
                        cardEventContent.getEventTimeZone());
                if (mCardEventStartDate != null && mCardEventEndDate != null) {
                    mCardEventStartDate.setVisibility(View.VISIBLE);
                    mCardEventEndDate.setVisibility(View.VISIBLE);
                    mCardEventStartDate.setText(eventStartDate + eventTZ);
                    mCardEventEndDate.setText(eventEndDate + eventTZ);
                }
            } catch (Exception ex) {
                mCardEventStartDate.setVisibility(View.GONE);
                mCardEventEndDate.setVisibility(View.GONE);
            }
            final String eventLocation = cardEventContent.getEventLocation();
            if (mCardEventLocation != null) {
                mCardEventLocation.setText(eventLocation);
                mCardEventLocation.setVisibility(!StringUtils.isBlank(eventLocation) ? View.VISIBLE : View.GONE);
            }
        }
    }

    /**
     * Mini company card. It fills the same logo and subtitle as the full company card, from this
     * layout's views.
     */
    public static class CompanyMiniCardViewConfigurator extends BaseCardViewConfigurator {

        private final ImageView mCardCompanyLogo;
        private final TextView mCardCompanySubtitle;

        public CompanyMiniCardViewConfigurator(CardView cardView) {
            super(cardView);
            mCardCompanyLogo = (ImageView) cardView.findViewById(R.id.card_company_logo);
            mCardCompanySubtitle = (TextView) cardView.findViewById(R.id.card_company_subtitle);
        }

        @Override
        public CardViewType getCardType() {
            return CardViewType.MiniCard;
        }

        @Override
        public BlockContentCategory getCategory() {
            return BlockContentCategory.Company;
        }

        @Override
        public void configCard(BlockContent rootBlockContent) {
            final BlockContentCompany cardCompanyContent = (BlockContentCompany) rootBlockContent;
            final String companyImageUrl = cardCompanyContent != null ?
                    cardCompanyContent.getCompanyLogoUri() : null;
            if (mCardCompanyLogo != null) {
                Glide.with(getContext())
                        .load(companyImageUrl)
                        .placeholder(COMPANY_PLACEHOLDER)
                        .dontAnimate()
                        .into(mCardCompanyLogo);
            }
            final String companySubtitle = cardCompanyContent != null ?
                    cardCompanyContent.getCompanySubtitle() : null;
            if (mCardCompanySubtitle != null) {
                mCardCompanySubtitle.setText(companySubtitle);
                mCardCompanySubtitle.setVisibility(!StringUtils.isBlank(companySubtitle) ? View.VISIBLE : View.GONE);
            }
        }
    }

    /**
     * Mini image card. It shows the title, or the summary when the title is blank, then the author
     * picture and name, and finally the image from the root image block.
     */
    public static class ImageMiniCardViewConfigurator extends BaseCardViewConfigurator {

        private final MediaView mCardImageView;
        private final TextView mCardTitleView;
        private final TextView mCardSummaryView;
        private final CircleImageView mCardAuthorImageView;
        private final TextView mCardAuthorNameView;

        public ImageMiniCardViewConfigurator(CardView cardView) {
            super(cardView);
            mCardImageView = (MediaView) cardView.findViewById(R.id.card_image);
            mCardTitleView = (TextView) cardView.findViewById(R.id.card_title);
            mCardSummaryView = (TextView) cardView.findViewById(R.id.card_summary);
            mCardAuthorImageView = (CircleImageView) cardView.findViewById(R.id.card_author_image);
            mCardAuthorNameView = (TextView) cardView.findViewById(R.id.card_author_name);
        }

        @Override
        public CardViewType getCardType() {
            return CardViewType.MiniCard;
        }

        @Override
        public BlockContentCategory getCategory() {
            return BlockContentCategory.Image;
        }

        @Override
        public void configCard(BlockContent rootBlockContent) {
            // The thumbnail is cleared before anything else, because a reused configurator would
            // otherwise keep the previous card's image until the new one loads.
            mCardImageView.clearThumbnail();
            final BlockContentImage cardImageContent = (BlockContentImage) rootBlockContent;
            final Card card = rootBlockContent.getCard();
            final Author author = card.getAuthor();
            BlockContentText cardInfo = ((BlockContentText) card.getBlockContent(BlockContent.BlockContentType.Content, 0));

            // Fill content info and summary
            final String cardTitle = cardInfo != null ? cardInfo.getContentTitle() : null;
            final String cardSummary = cardInfo != null ? cardInfo.getContentSummary() : null;
            if (mCardTitleView != null) {
                mCardTitleView.setText(cardTitle);
                mCardTitleView.setVisibility(!StringUtils.isBlank(cardTitle) ? View.VISIBLE : View.GONE);
            }

            if (mCardSummaryView != null) {
                mCardSummaryView.setText(cardSummary);
                // The summary shows only when the title is blank and the summary is not.
                mCardSummaryView.setVisibility(StringUtils.isBlank(cardTitle)
                        && !StringUtils.isBlank(cardSummary) ? View.VISIBLE : View.GONE);
            }

            // Fill author pic
            final String authorImageUrl = author != null ? author.getAuthorPictureUrl() : null;
            final String authorDisplayName = author != null ? author.getAuthorName() : null;
            if (mCardAuthorImageView != null) {
                Glide.with(getContext())
                        .load(authorImageUrl)
                        .placeholder(AUTHOR_PLACEHOLDER)
                        .dontAnimate()
                        .into(mCardAuthorImageView);
                mCardAuthorImageView.setVisibility(StringUtils.isBlank(authorImageUrl) ? View.GONE : View.VISIBLE);
            }
            if (mCardAuthorNameView != null) {
                mCardAuthorNameView.setText(authorDisplayName);
                mCardAuthorNameView.setVisibility(!StringUtils.isBlank(authorDisplayName) ? View.VISIBLE : View.GONE);
            }

            // Fill card image
            if (mCardImageView != null) {
                // Uses CollapseParent on an image error and loads at low priority, as the full
                // image card does.
                mCardImageView.setBlock(cardImageContent, true, MediaView.AfterErrorBehavior.CollapseParent, Priority.LOW);
            }
        }
    }
}
