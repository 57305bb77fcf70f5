/*
 * Renders one card inside an inflated layout. After inflation finishes, initView binds the child
 * views, and setCard stores the card and calls refreshAllContents. That method fills the author,
 * source, person, image, text, attachment and comment sections in turn. A card whose main category
 * is Person shows only the person block and comments, and the other block sections and the author
 * and source lines are hidden. A refresh needs a card that is valid and loaded, is dropped when it
 * comes within 1024 ms of the last completed one, and is re-posted every 256 ms until the child
 * views are bound. Taps on blocks and comments are forwarded to three callback interfaces, each
 * read at tap time and ignored while unset.
 */
package br.com.lanlelio.smartcanvas.views;

import android.content.Context;
import android.util.AttributeSet;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import br.com.lanlelio.smartcanvas.gcpnext.R;
import br.com.lanlelio.smartcanvas.managers.UserManager;
import br.com.lanlelio.smartcanvas.models.cards.Author;
import br.com.lanlelio.smartcanvas.models.cards.Card;
import br.com.lanlelio.smartcanvas.models.cards.Source;
import br.com.lanlelio.smartcanvas.models.cards.base.BlockContent;
import br.com.lanlelio.smartcanvas.models.cards.base.BlockContent.BlockContentCategory;
import br.com.lanlelio.smartcanvas.models.cards.base.BlockContent.BlockContentType;
import br.com.lanlelio.smartcanvas.models.cards.base.BlockContentAttachment;
import br.com.lanlelio.smartcanvas.models.cards.base.BlockContentImage;
import br.com.lanlelio.smartcanvas.models.cards.base.BlockContentPerson;
import br.com.lanlelio.smartcanvas.models.cards.base.BlockContentText;
import br.com.lanlelio.smartcanvas.models.cards.base.collections.BlocksContent;
import br.com.lanlelio.smartcanvas.models.cards.collections.Comments;
import br.com.lanlelio.smartcanvas.utils.WindowUtils;

import com.bumptech.glide.Glide;

import de.hdodenhof.circleimageview.CircleImageView;

import org.apache.commons.lang3.StringUtils;

/**
 * Expects to be inflated from a layout that contains every child id looked up in initView, because
 * the section methods use the bound views without null checks.
 */
public class CardContentsView extends LinearLayout {

    private static final String TAG = CardContentsView.class.getSimpleName();

    private TextView mAuthor;
    private CircleImageView mAuthorImage;

    private LinearLayout mCommentsContainer;

    /**
     * Card being shown. It is null until setCard, and every section method reads it without a null
     * check, relying on refreshAllContents having checked it first.
     */
    private Card mCard;

    private CommentView mLastCommentView;

    /**
     * Main category cached by setCard. Person switches the layout to the person-only form, and a
     * null category (no card) never matches Person.
     */
    private BlockContentCategory mCardCategory;

    private View mRelatedCardsIndicator;

    private ViewGroup mAuthorContainer;
    private TextView mCardDate;

    private TextView mSource;

    private CommentFieldView mCommentFieldView;

    private FrameLayout mBlockPersonContainer;

    private LinearLayout mBlockImageContainer;

    private View mCommentsSeparator;

    private TextView mCommentsIndicator;

    private LinearLayout mBlockTextContainer;

    /**
     * May be set at any time, because the tap listeners built on each refresh read this field when
     * tapped; a callback assigned after setCard still receives events.
     */
    private CardCommentsCallback mCardCommentsCallback;

    private CardContentCallback mMediaContentCallback;

    private LinearLayout mBlockAttachmentContainer;

    private CardContentActionsCallback mContentActionsCallback;

    private ProgressBar mContentLoading;

    /**
     * Becomes true only in initView, which runs from onFinishInflate; until then
     * refreshAllContents keeps re-posting itself instead of touching unbound views.
     */
    private boolean mViewInitialized;
    /**
     * Time in milliseconds of the last completed refresh, or -1 when none has run, which lets the
     * first refresh bypass the 1024 ms window.
     */
    private long mLastRefresh = -1;

    public CardContentsView(Context context) {
        super(context);
    }

    public CardContentsView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public CardContentsView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        // Resetting to -1 makes the first refresh after inflation run even if one completed less
        // than 1024 ms earlier.
        mLastRefresh = -1;
        initView();
    }

    private void initView() {
        mContentLoading = (ProgressBar) findViewById(R.id.content_loading);

        mAuthorContainer = (ViewGroup) findViewById(R.id.content_author_container);
        mAuthor = (TextView) findViewById(R.id.content_author_name);
        mAuthorImage = (CircleImageView) findViewById(R.id.content_author_photo);

        mCardDate = (TextView) findViewById(R.id.content_card_date);
        mSource = (TextView) findViewById(R.id.content_source);

        mBlockPersonContainer = (FrameLayout) findViewById(R.id.block_person_container);
        mBlockImageContainer = (LinearLayout) findViewById(R.id.block_image_container);
        mBlockTextContainer = (LinearLayout) findViewById(R.id.block_text_container);
        mBlockAttachmentContainer = (LinearLayout) findViewById(R.id.block_attachment_container);

        mCommentsSeparator = findViewById(R.id.separator);
        mCommentsIndicator = (TextView) findViewById(R.id.last_comment_indicator);
        mCommentsContainer = (LinearLayout) findViewById(R.id.last_comments_container);

        mCommentFieldView = (CommentFieldView) findViewById(R.id.comment_field_view);

        mLastCommentView = (CommentView) findViewById(R.id.last_comment);

        mRelatedCardsIndicator = findViewById(R.id.related_cards_indicator);

        mViewInitialized = true;
    }

    /**
     * Get the {@link Card} object
     *
     * @return Card object
     * @see Card
     */
    public Card getCard() {
        return mCard;
    }

    /**
     * Set to display {@link Card} object contents
     *
     * @param card Set the {@link Card} object
     */
    public void setCard(final Card card) {
        // The card is stored before refreshing, so a refresh re-posted while waiting for inflation
        // reads the newest card when it finally runs.
        mCard = card;
        mCardCategory = card != null ? card.getMainCategory() : null;
        // With a null card, or one that is not valid or not loaded, the previous contents stay on
        // screen, because refreshAllContents then does nothing.
        refreshAllContents();
    }

    /**
     * Set the callbacks for handle content actions
     *
     * @param mediaCallback Set the implementation {@link CardContentCallback} for handle callbacks
     * @see CardContentCallback
     */
    public void setContentMediaCallback(final CardContentCallback mediaCallback) {
        mMediaContentCallback = mediaCallback;
    }

    /**
     * Set the callbacks for handle content actions
     *
     * @param actionsCallback Set the implementation {@link CardContentActionsCallback} for handle callbacks
     * @see CardContentActionsCallback
     */
    public void setContentActionsCallback(final CardContentActionsCallback actionsCallback) {
        mContentActionsCallback = actionsCallback;
    }

    /**
     * Set the callbacks for handle card comments actions
     *
     * @param commentsCallback Set the implementation {@link CardCommentsCallback} for handle callbacks
     * @see CardCommentsCallback
     */
    public void setCardCommentsCallback(final CardCommentsCallback commentsCallback) {
        mCardCommentsCallback = commentsCallback;
    }

    /**
     * Set progress content visibility (loading indicator)
     *
     * @param visibility View constant to be set to view's visibility.
     * @see View#GONE
     * @see View#INVISIBLE
     * @see View#VISIBLE
     */
    public void setLoadingVisibility(final int visibility) {
        // Null when called before inflation finishes or when the layout has no content_loading
        // view, and the call is then ignored.
        if (mContentLoading != null) {
            mContentLoading.setVisibility(visibility);
        }
    }

    /**
     * Refresh all display information of the {@link Card} object set by {@link #setCard(Card)}.
     * Refreshes requested less than 1024 ms after the previous one are skipped; while the view is not
     * initialized yet, the refresh is retried later.
     *
     * @see #setCard(Card)
     */
    public void refreshAllContents() {
        // When this condition fails, nothing is rendered and nothing is retried, so a later
        // setCard or refreshAllContents call is needed.
        if (mCard != null && mCard.isValid() && mCard.isLoaded()) {
            if (mViewInitialized) {
                final long currentTime = System.currentTimeMillis();
                // Example: a refresh completes at 5000 ms. A call at 5600 gives 600 < 1024 and is
                // dropped without being deferred, while a call at 6100 gives 1100 and redraws. A
                // new card set inside the window therefore stays undrawn until the next call.
                if (mLastRefresh != -1 && currentTime - mLastRefresh < 1024) {
                    Log.w(TAG, "ALREADY_UPDATED!");
                } else {
                    Log.w(TAG, "UPDATING...");
                    configAuthor();
                    configSource();
                    configBlockContentPerson();
                    configBlockContentImages();
                    configBlockContentTexts();
                    configBlockContentAttachments();
                    configComments();

                    if (mCard.isLoaded()) {
                        // INVISIBLE rather than GONE keeps the indicator's space in the layout, so
                        // cards with and without related cards take the same room.
                        setRelatedCardsIndicatorVisibility(mCard.getRelatedCards().isEmpty() ? INVISIBLE : VISIBLE);
                    } else {
                        setRelatedCardsIndicatorVisibility(GONE);
                    }

                    // Uses the time read before the sections were built, so the 1024 ms window
                    // starts when this refresh began.
                    mLastRefresh = currentTime;
                }
            } else {
                // Retries after 256 ms on the view's message queue and repeats until initView has
                // run; each retry checks the card again first.
                postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        refreshAllContents();
                    }
                }, 256L);
            }
        }
    }

    /**
     * Change visibility of related cards indicator icon
     *
     * @param visibility Int VISIBLE, GONE or INVISIBLE
     * @see View#VISIBLE
     * @see View#GONE
     * @see View#INVISIBLE
     */
    public void setRelatedCardsIndicatorVisibility(final int visibility) {
        if (mRelatedCardsIndicator != null) {
            mRelatedCardsIndicator.setVisibility(visibility);
        }
    }

    private synchronized void configAuthor() {
        final Author author = mCard.getAuthor();

        // Person cards drop the author row even when an author exists. Otherwise picture, name and
        // formatted date are all set again, so no values remain from a previously shown card.
        if (author == null || mCardCategory == BlockContentCategory.Person) {
            mAuthorContainer.setVisibility(GONE);
        } else {
            mAuthorContainer.setVisibility(VISIBLE);
            // Glide loads the picture asynchronously into the circular view and shows the author
            // placeholder drawable if loading fails.
            Glide.with(getContext()).load(author.getAuthorPictureUrl()).error(R.drawable.ic_placeholder_author).into(mAuthorImage);
            mAuthor.setText(author.getAuthorName());
            mCardDate.setText(author.getFormattedCardDate());
        }
    }

    private synchronized void configSource() {
        final Source source = mCard.getSource();

        // Same rule as the author row: hidden for Person cards or when the card has no source.
        if (source == null || mCardCategory == BlockContentCategory.Person) {
            mSource.setVisibility(GONE);
        } else {
            mSource.setVisibility(VISIBLE);
            mSource.setText(source.getCommunitySourceName());
        }
    }

    private synchronized void configBlockContentPerson() {
        // Built on every refresh; email and phone taps are handed to the actions callback together
        // with the person block and the tapped value.
        final BlockPersonView.OnBlockContentPersonActionsClickListener blockContentPersonActionsClickListener =
                new BlockPersonView.OnBlockContentPersonActionsClickListener() {
                    @Override
                    public void onEmailClicked(BlockPersonView personView, BlockContentPerson blockContentPerson, String url) {
                        if (mContentActionsCallback != null) {
                            mContentActionsCallback.sendEmail(blockContentPerson, url);
                        }
                    }

                    @Override
                    public void onPhoneClicked(BlockPersonView personView, BlockContentPerson blockContentPerson, String url) {
                        if (mContentActionsCallback != null) {
                            mContentActionsCallback.dialPhone(blockContentPerson, url);
                        }
                    }
                };

        if (mCardCategory == BlockContentCategory.Person) {
            mBlockPersonContainer.setVisibility(VISIBLE);
            // Clearing first means repeated refreshes replace the person view instead of stacking
            // another copy.
            mBlockPersonContainer.removeAllViews();

            final BlockPersonView blockContentPersonView = (BlockPersonView) LayoutInflater.from(getContext())
                    .inflate(R.layout.view_block_person, mBlockPersonContainer, false);
            // Only the first Person block, index 0, is shown and any further ones are ignored; the
            // cast requires that block to be a BlockContentPerson.
            final BlockContentPerson blockContentPerson = (BlockContentPerson) mCard.getBlockContent(BlockContentCategory.Person, 0);
            blockContentPersonView.setBlockPerson(blockContentPerson, blockContentPersonActionsClickListener, true);
            mBlockPersonContainer.addView(blockContentPersonView);
        } else {
            mBlockPersonContainer.setVisibility(GONE);
        }
    }

    private synchronized void configBlockContentImages() {
        final BlockImageView.OnBlockContentImageClickListener blockContentImageClickListener =
                new BlockImageView.OnBlockContentImageClickListener() {
                    @Override
                    public void onBlockImageClick(BlockImageView imageView, BlockContentImage blockContentImage) {
                        if (mMediaContentCallback != null) {
                            mMediaContentCallback.openCardImage(blockContentImage);
                        }
                    }
                };

        // Non-Person cards get their Image blocks here, while Person cards hide the section.
        if (mCardCategory != BlockContentCategory.Person) {
            final BlocksContent blocksContent;
            blocksContent = mCard.getBlocksContent(BlockContentCategory.Image);

            // The container is rebuilt on each refresh, so its children always mirror the card's
            // current image blocks.
            mBlockImageContainer.removeAllViews();
            for (final BlockContent blockContent : blocksContent) {
                // Every block returned for the Image category must be a BlockContentImage, or the
                // cast throws ClassCastException.
                final BlockContentImage blockContentImage = (BlockContentImage) blockContent;

                final BlockImageView blockContentImageView = (BlockImageView) LayoutInflater.from(getContext())
                        .inflate(R.layout.view_block_image, mBlockImageContainer, false);
                blockContentImageView.setBlockImage(blockContentImage, blockContentImageClickListener, true);

                // Each block is wrapped by two spacers, so two images give six children, with two
                // stacked spacers between the image views.
                mBlockImageContainer.addView(getSeparator(3));
                mBlockImageContainer.addView(blockContentImageView);
                mBlockImageContainer.addView(getSeparator(3));
            }
            // An empty list leaves the container with no children and hides it, so no blank gap
            // remains.
            mBlockImageContainer.setVisibility(blocksContent.isEmpty() ? GONE : VISIBLE);
        } else {
            mBlockImageContainer.setVisibility(GONE);
        }
    }

    private synchronized void configBlockContentTexts() {
        // Hashtag taps in text blocks go to the actions callback with the text block and the
        // tapped value.
        final BlockTextView.OnBlockContentTextActionsClickListener blockContentTextActionsClickListener =
                new BlockTextView.OnBlockContentTextActionsClickListener() {
                    @Override
                    public void onHashtagClicked(final BlockTextView textView,
                                                 final BlockContentText blockContentText, final String url) {
                        if (mContentActionsCallback != null) {
                            mContentActionsCallback.openHashtag(blockContentText, url);
                        }
                    }
                };

        // Text blocks follow the same rebuild-and-space pattern as images, each block being
        // required to be a BlockContentText.
        if (mCardCategory != BlockContentCategory.Person) {
            final BlocksContent blocksContent = mCard.getBlocksContent(BlockContentCategory.Text);
            mBlockTextContainer.removeAllViews();
            for (final BlockContent blockContent : blocksContent) {
                final BlockContentText blockContentText = (BlockContentText) blockContent;

                final BlockTextView blockContentTextView = (BlockTextView) LayoutInflater.from(getContext())
                        .inflate(R.layout.view_block_text, mBlockTextContainer, false);
                blockContentTextView.setBlockText(blockContentText, blockContentTextActionsClickListener);

                mBlockTextContainer.addView(getSeparator(3));
                mBlockTextContainer.addView(blockContentTextView);
                mBlockTextContainer.addView(getSeparator(3));
            }

            mBlockTextContainer.setVisibility(blocksContent.isEmpty() ? GONE : VISIBLE);
        } else {
            mBlockTextContainer.setVisibility(GONE);
        }
    }

    private synchronized void configBlockContentAttachments() {
        // Attachment taps go to the media callback with the tapped attachment block.
        final BlockAttachmentView.OnBlockContentAttachmentClickListener blockContentAttachmentClickListener =
                new BlockAttachmentView.OnBlockContentAttachmentClickListener() {
                    @Override
                    public void onBlockAttachmentClick(BlockAttachmentView attachmentView, BlockContentAttachment blockContentAttachment) {
                        if (mMediaContentCallback != null) {
                            mMediaContentCallback.openCardAttachment(blockContentAttachment);
                        }
                    }
                };

        if (mCardCategory != BlockContentCategory.Person) {
            final BlocksContent blocksContent = mCard.getBlocksContent(BlockContentCategory.Attachment);
            mBlockAttachmentContainer.removeAllViews();
            for (final BlockContent blockContent : blocksContent) {
                final BlockContentAttachment blockContentAttachment = (BlockContentAttachment) blockContent;

                final BlockAttachmentView blockContentAttachmentView = (BlockAttachmentView) LayoutInflater.from(getContext())
                        .inflate(R.layout.view_block_attachment, mBlockAttachmentContainer, false);
                blockContentAttachmentView.setBlockAttachment(blockContentAttachment, blockContentAttachmentClickListener, true);

                // Vimeo and Youtube attachments never show a description; the check at the end of
                // this loop sets the final visibility.
                if (blockContentAttachment.getContentBlockType() == BlockContentType.Vimeo ||
                        blockContentAttachment.getContentBlockType() == BlockContentType.Youtube) {
                    blockContentAttachmentView.setDescriptionVisibility(GONE);
                } else {
                    blockContentAttachmentView.setDescriptionVisibility(VISIBLE);
                }

                // Reads the category from the card rather than the cached field. Event cards mark
                // the description with a location pin, and null clears any icon.
                if (mCard.getMainCategory() == BlockContentCategory.Event) {
                    blockContentAttachmentView.setDescriptionDrawableIcon(getResources()
                            .getDrawable(R.drawable.ic_location_pin));
                } else {
                    blockContentAttachmentView.setDescriptionDrawableIcon(null);
                }

                mBlockAttachmentContainer.addView(getSeparator(3));
                mBlockAttachmentContainer.addView(blockContentAttachmentView);
                mBlockAttachmentContainer.addView(getSeparator(3));

                // Final description rule, applied after the view is added. The description is
                // hidden when it is blank (null, empty or whitespace, per StringUtils.isBlank) or
                // when the attachment is a Vimeo or Youtube video, and shown otherwise. This
                // replaces the setting made earlier in the loop.
                if (StringUtils.isBlank(blockContentAttachment.getDescription()) || blockContentAttachment.getContentBlockType() == BlockContentType.Vimeo
                        || blockContentAttachment.getContentBlockType() == BlockContentType.Youtube) {
                    blockContentAttachmentView.setDescriptionVisibility(View.GONE);
                } else {
                    blockContentAttachmentView.setDescriptionVisibility(View.VISIBLE);
                }
            }

            // Hidden when the card has no attachments, shown otherwise.
            mBlockAttachmentContainer.setVisibility(blocksContent.isEmpty() ? View.GONE : View.VISIBLE);
        } else {
            mBlockAttachmentContainer.setVisibility(View.GONE);
        }
    }

    private void configComments() {
        // The last comment loaded with the card and its indicator open the comments screen; the
        // field, working as a button, opens it to write one.
        final Comments comments = mCard.getComments();
        // A null comment list counts as empty, which hides both the indicator and the last-comment
        // container.
        final boolean hasComments = comments != null && !comments.isEmpty();
        // The separator and the comment field stay visible for every card, so a card without
        // comments still offers a way to write one.
        mCommentsSeparator.setVisibility(View.VISIBLE);
        mCommentsIndicator.setVisibility(hasComments ? View.VISIBLE : View.GONE);
        mCommentsContainer.setVisibility(hasComments ? View.VISIBLE : View.GONE);
        mCommentFieldView.setVisibility(View.VISIBLE);
        // Shows the newest entry, the last in the list: with 3 comments it reads index 2. Null
        // clears the view when there are none.
        mLastCommentView.setComment(hasComments ? comments.get(comments.size() - 1) : null);
        // A new listener replaces the previous one on each refresh; it asks for the full comments
        // screen with forcedUpdate set to true.
        mCommentsIndicator.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                if (mCardCommentsCallback != null) mCardCommentsCallback.showMoreComments(mCard, true);
            }
        });
        // BUTTON mode makes the field non-editable and routes taps on it and on the user photo to
        // onClick below. The current user from UserManager supplies the photo.
        mCommentFieldView.configCommentFieldView(CommentFieldView.FieldType.BUTTON, UserManager.getInstance().getUser(), null,
                new CommentFieldView.CommentFieldViewCallback() {
                    @Override
                    public void onClick(CommentFieldView commentFieldView) {
                        if (mCardCommentsCallback != null) mCardCommentsCallback.createComment(mCard);
                    }

                    @Override
                    public boolean onPost(CommentFieldView commentFieldView, String commentText) {
                        // CommentFieldView calls onPost only for the FIELD type, so in this BUTTON
                        // setup it is not reached. A false result leaves the field text unchanged.
                        return false;
                    }
                });
    }

    /**
     * Builds a full-width spacer view placed around each block view.
     */
    private View getSeparator(final int blockContentSpacing) {
        final View blockContentSeparator = new View(getContext());
        // The height comes from WindowUtils converting blockContentSpacing to pixels for the
        // current window.
        blockContentSeparator.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                WindowUtils.getCurrent().toPixels(1, blockContentSpacing)));
        blockContentSeparator.setBackgroundColor(android.R.color.transparent);

        return blockContentSeparator;
    }

    /**
     * Actions from inside block content: hashtags from text blocks, and phone numbers and email
     * addresses from the person block.
     */
    public interface CardContentActionsCallback {
        void openHashtag(final BlockContent blockContent, final String hashtag);

        void dialPhone(final BlockContent blockContent, final String phone);

        void sendEmail(final BlockContent blockContent, final String email);
    }

    /**
     * Opening media blocks; this view calls it for image and attachment taps.
     */
    public interface CardContentCallback {
        void openCardImage(final BlockContentImage blockContentImage);

        void openCardAttachment(final BlockContentAttachment blockContentAttachment);

        void openCardText(final BlockContentText blockContentText);
    }

    /**
     * Comment navigation: showing the full list for a card and starting a new comment.
     */
    public interface CardCommentsCallback {
        void showMoreComments(final Card card, final boolean forcedUpdate);

        void createComment(final Card card);
    }
}
