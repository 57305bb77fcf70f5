/*
 * Shows one comment as an avatar loaded with Glide, author name, formatted date, an expandable
 * body, a delete button and a saving spinner. Child views are looked up once in onFinishInflate.
 * setComment stores the comment and per-user flags and then calls refreshContent, which binds
 * everything. If inflation hasn't finished yet, refreshContent re-posts itself every 256 ms until
 * it has. Deletion itself happens elsewhere: the delete button forwards to the
 * CommentActionCallback given through setCommentCallback, and only for a persisted comment whose
 * viewer is its owner or a moderator.
 */
package br.com.lanlelio.smartcanvas.views;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import br.com.lanlelio.smartcanvas.gcpnext.R;
import br.com.lanlelio.smartcanvas.helpers.AppHelper;
import br.com.lanlelio.smartcanvas.managers.ThemeManager;
import br.com.lanlelio.smartcanvas.models.cards.Comment;
import br.com.lanlelio.smartcanvas.models.themes.Theme;
import br.com.lanlelio.smartcanvas.models.user.User;

import com.bumptech.glide.Glide;

import de.hdodenhof.circleimageview.CircleImageView;

public class CommentView extends RelativeLayout {

    /**
     * Loaded once at class initialization and shared by every instance as the avatar placeholder
     * while Glide loads the real image.
     */
    private static final Drawable AUTHOR_PLACEHOLDER = AppHelper.getResources().getDrawable(R.drawable.ic_placeholder_author);

    private Comment mComment;
    private boolean mIsExpandable;
    private boolean mIsExpandableOnClick;
    private boolean mCollapsedStatus;
    private boolean mIsOwner;
    private boolean mIsModerator;
    private boolean mIsPublisher;
    /**
     * When false, the spinner stays hidden even for a comment that isn't persisted yet.
     */
    private boolean mCheckLoadingStatus;
    /**
     * Kept so refreshContent can attach the same listener to the body's inner text view as well as
     * to this view.
     */
    private OnClickListener mOnClickListener;

    private CircleImageView mCommentAuthorImageView;
    private TextView mCommentAuthorName;
    private ExpandableTextView mCommentBlock;
    private TextView mCommentDate;
    private ImageButton mDeleteButton;
    private ProgressBar mSavingLoading;
    private CommentActionCallback mCommentCallback;

    /**
     * Stays false until onFinishInflate has looked up the children; refreshContent checks it
     * because the child fields are null before then.
     */
    private boolean mViewInflated;

    public CommentView(Context context) {
        super(context);

        mViewInflated = false;
    }

    public CommentView(Context context, AttributeSet attrs) {
        super(context, attrs);

        mViewInflated = false;
    }

    public CommentView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);

        mViewInflated = false;
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();

        // initView has to run before the flag is set, so a retry of refreshContent that sees the
        // flag always finds the children assigned.
        initView();
        mViewInflated = true;
    }

    @Override
    public void setOnClickListener(OnClickListener mOnClickListener) {
        this.mOnClickListener = mOnClickListener;
        // Stored before passing on, but it reaches the comment body only on the next
        // refreshContent, so set it before setComment.
        super.setOnClickListener(this.mOnClickListener);
    }

    private void initView() {
        mCollapsedStatus = true;

        mCommentAuthorImageView = (CircleImageView) findViewById(R.id.comment_author_image);
        mCommentAuthorName = (TextView) findViewById(R.id.comment_author_name);
        mCommentDate = (TextView) findViewById(R.id.comment_date);
        mCommentBlock = (ExpandableTextView) findViewById(R.id.comment_block);
        mCommentBlock.getExpandableTextView().setLinkTextColor(ThemeManager.getInstance().getTheme().getSecondaryColorFromHue(Theme.Hue.A200).getColor());
        // Swaps the indicator's label and icon on each state change; the two drawables are loaded
        // once per listener, not on every toggle.
        mCommentBlock.setOnExpandStateChangeListener(new ExpandableTextView.OnExpandStateChangeListener() {
            private final Drawable mCollapseDrawable = getResources().getDrawable(R.drawable.ic_expandable_collapse);
            private final Drawable mExpandDrawable = getResources().getDrawable(R.drawable.ic_expandable_expand);

            @Override
            public void onExpandStateChanged(ExpandableTextView view, boolean isExpanded) {
                // The indicator must be a ViewGroup holding children with these two ids, or the
                // cast or the lookups fail.
                final ViewGroup toggle = (ViewGroup) view.mExpandCollapseIndicator;
                final TextView toggleText = (TextView) toggle.findViewById(R.id.comment_block_indicator_text);
                toggleText.setText(isExpanded ? R.string.comments_block_collapse : R.string.comments_block_expand);

                final ImageButton toggleButton = (ImageButton) toggle.findViewById(R.id.comment_block_indicator_icon);
                toggleButton.setImageDrawable(isExpanded ? mCollapseDrawable : mExpandDrawable);
            }
        });

        mDeleteButton = (ImageButton) findViewById(R.id.comment_delete_button);

        mSavingLoading = (ProgressBar) findViewById(R.id.comment_saving_loading);
    }

    public Comment getComment() {
        return mComment;
    }

    /**
     * Defaults give no user, so the owner, publisher and moderator flags are all false and the
     * delete button stays hidden.
     */
    public void setComment(Comment comment) {
        setComment(comment, true, true, true, null, false);
    }

    public void setComment(Comment comment, boolean isExpandable, boolean isExpandableOnClick, boolean collapsedStatus) {
        setComment(comment, isExpandable, isExpandableOnClick, collapsedStatus, null, false);
    }

    public void setComment(Comment comment, boolean isExpandable, boolean isExpandableOnClick, boolean collapsedStatus, User user, boolean checkLoadingStatus) {
        mComment = comment;
        mIsExpandable = isExpandable;
        mIsExpandableOnClick = isExpandableOnClick;
        mCollapsedStatus = collapsedStatus;
        // Ownership needs both a comment and a user; if either is null, the result is false.
        mIsOwner = comment != null && user != null ? comment.isOwner(user) : false;
        mIsPublisher = user != null ? user.isPublisher() : false;
        mIsModerator = user != null ? user.isModerator() : false;
        mCheckLoadingStatus = checkLoadingStatus;

        refreshContent();
    }

    public boolean isOwner() {
        return mIsOwner;
    }

    public boolean isModerator() {
        return mIsModerator;
    }

    public boolean isPublisher() {
        return mIsPublisher;
    }

    public void setCommentCallback(CommentActionCallback commentCallback) {
        this.mCommentCallback = commentCallback;
    }

    public void refreshContent() {
        // Example: setComment called before inflation stores its values and then retries every 256
        // ms until onFinishInflate has run.
        if (mViewInflated) {
            if (mComment != null) {
                setVisibility(VISIBLE);

                Glide.with(getContext()).load(mComment.getAuthorAvatarUrl()).placeholder(AUTHOR_PLACEHOLDER).dontAnimate().into(mCommentAuthorImageView);

                mCommentAuthorName.setText(mComment.getAuthorName());
                mCommentDate.setText(mComment.getFormattedCommentDate());

                mCommentBlock.setIsExpandable(mIsExpandable);
                // Without a click listener, tapping the body always toggles expansion; with one,
                // tapping toggles only if isExpandableOnClick was requested.
                mCommentBlock.setIsExpandableOnClick(mIsExpandableOnClick || mOnClickListener == null);
                if (mOnClickListener != null) {
                    mCommentBlock.getExpandableTextView().setOnClickListener(mOnClickListener);
                }

                mCommentBlock.setText(mComment.getBody(), mCollapsedStatus);
                // Visibility is fixed at refresh time, so the click handler checks canDelete again
                // in case the comment's state changed since.
                mDeleteButton.setVisibility(canDelete() ? VISIBLE : GONE);
                mDeleteButton.setOnClickListener(new OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if (canDelete() && mCommentCallback != null) {
                            mCommentCallback.deleteComment(CommentView.this, mComment);
                        }
                    }
                });

                // The spinner shows only when the caller asked for it and the comment isn't
                // persisted yet.
                mSavingLoading.setVisibility(mCheckLoadingStatus && isLoading() ? VISIBLE : GONE);
            } else {
                // A null comment hides the whole row instead of showing empty fields.
                setVisibility(GONE);
            }
        } else {
            //re-run after the view has been inflated
            postDelayed(new Runnable() {
                @Override
                public void run() {
                    refreshContent();
                }
            }, 256L);
        }
    }

    /**
     * Publisher status grants nothing here. Example: a moderator looking at an unsaved comment
     * gets false, because isLoading is true.
     */
    public boolean canDelete() {
        return (mIsModerator || mIsOwner) && !isLoading();
    }

    public boolean isLoading() {
        // A null comment counts as loading, so canDelete is false for it.
        return mComment == null || !mComment.isPersisted();
    }

    public static interface CommentActionCallback {
        /**
         * This view doesn't use the returned boolean.
         */
        boolean deleteComment(CommentView commentView, Comment comment);
    }
}
