package br.com.lanlelio.smartcanvas.views;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.View;
import android.widget.FrameLayout;

import br.com.lanlelio.smartcanvas.gcpnext.R;
import br.com.lanlelio.smartcanvas.models.cards.base.BlockContentAttachment;
import br.com.lanlelio.smartcanvas.models.themes.CustomColor;
import br.com.lanlelio.smartcanvas.models.themes.Theme;
import br.com.lanlelio.smartcanvas.utils.DrawableUtils;
import br.com.lanlelio.smartcanvas.views.hacks.CompoundTextViewHack;

import com.bumptech.glide.Priority;

import org.apache.commons.lang3.StringUtils;

/**
 * BlockAttachmentView custom component. Used as a card block in CardLayout.
 */
public class BlockAttachmentView extends FrameLayout {

    /**
     * Attachment container
     */
    private MediaView mAttachmentContainer;

    /**
     * Attachment description
     */
    private CompoundTextViewHack mAttachmentDescription;

    /**
     * Attachment content block
     */
    private BlockContentAttachment mAttachmentBlock;

    /**
     * Attachment click callback.
     */
    private OnBlockContentAttachmentClickListener mAttachmentClickCallback;

    /**
     * Should show loading when the placeholder or background is shown?
     */
    private boolean mShowLoading;

    /**
     * Flag indicating if the view finished inflating.
     */
    private boolean mViewInflated = false;

    /**
     * Constructor
     *
     * @param context the application context
     */
    public BlockAttachmentView(Context context) {
        super(context);
    }

    /**
     * Constructor
     *
     * @param context the application context
     * @param attrs   the xml attributes
     */
    public BlockAttachmentView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * @param context      the application context
     * @param attrs        the xml attributes
     * @param defStyleAttr the style attributes
     */
    public BlockAttachmentView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    /**
     * Children are bound before the flag is set, so refreshContent and setDescriptionVisibility
     * never touch unbound views.
     */
    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        initView();
        this.mViewInflated = true;
    }

    /**
     * Initializes the view.
     */
    private void initView() {
        mAttachmentContainer = (MediaView) findViewById(R.id.block_attachment_view);
        mAttachmentDescription = (CompoundTextViewHack) findViewById(R.id.block_attachment_description);
    }

    /**
     * Needs inflation to have finished, as the container is bound in onFinishInflate.
     */
    public Drawable getDrawable() {
        return mAttachmentContainer.getDrawable();
    }

    /**
     * Gets the block content attachment object.
     *
     * @return The BlockContentAttachment object.
     * @see br.com.lanlelio.smartcanvas.models.cards.base.BlockContentAttachment
     */
    public BlockContentAttachment getBlockAttachment() {
        return mAttachmentBlock;
    }

    /**
     * Sets the block content attachment object.
     *
     * @param blockAttachment BlockContentAttachment object.
     * @param callback        Callback object to receive the click on the attachment.
     * @see br.com.lanlelio.smartcanvas.models.cards.base.BlockContentAttachment
     */
    public void setBlockAttachment(BlockContentAttachment blockAttachment, final OnBlockContentAttachmentClickListener callback) {
        setBlockAttachment(blockAttachment, callback, false);
    }

    /**
     * Sets the block content attachment object.
     *
     * @param blockAttachment BlockContentAttachment object.
     * @param callback        Callback object to receive the click on the attachment.
     * @param showLoading     Should show a loading view when the attachment container has an attachment set to show?
     * @see br.com.lanlelio.smartcanvas.models.cards.base.BlockContentAttachment
     */
    public void setBlockAttachment(BlockContentAttachment blockAttachment, final OnBlockContentAttachmentClickListener callback, boolean showLoading) {
        // Fields are stored before refreshing, so a refresh deferred until inflation still uses
        // the latest values.
        this.mAttachmentClickCallback = callback;
        this.mShowLoading = showLoading;
        this.mAttachmentBlock = blockAttachment;

        refreshContent();
    }

    public void setDescriptionDrawableIcon(Drawable icon) {

        // newDrawable from the constant state gives a separate instance, so tinting does not
        // change the caller's drawable. A null icon clears the left drawable. Must be called after
        // inflation.
        Drawable tintedIcon = icon != null
                // Do not change the drawable instance
                ? DrawableUtils.tintDrawable(icon.getConstantState().newDrawable(getResources()), CustomColor.Contrast.DARK, Theme.ViewType.SECONDARY)
                : icon;

        mAttachmentDescription.setCompoundDrawablesWithIntrinsicBounds(tintedIcon, null, null, null);
    }

    /**
     * Refreshes the content of the attachment view.
     */
    public void refreshContent() {
        if (mViewInflated) {
            if (this.mAttachmentBlock != null) {
                this.setVisibility(View.VISIBLE);

                showThumbnail();
                showDescription();

                // The listener reads the callback and the block when clicked, so later
                // setBlockAttachment calls take effect without registering it again.
                OnClickListener onClickListener = new OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if (mAttachmentClickCallback != null) {
                            mAttachmentClickCallback.onBlockAttachmentClick(BlockAttachmentView.this, BlockAttachmentView.this.mAttachmentBlock);
                        }
                    }
                };
                // Set on both the inner block and this view so that a click on either one reaches
                // the callback.
                this.findViewById(R.id.block_attachment).setOnClickListener(onClickListener);
                this.setOnClickListener(onClickListener);
            } else {
                // A null block hides the whole view and drops both listeners, so no click is
                // reported for a previous attachment.
                this.setVisibility(View.GONE);
                this.findViewById(R.id.block_attachment).setOnClickListener(null);
                this.setOnClickListener(null);
            }
        } else {
            // wait 256ms
            postDelayed(new Runnable() {
                @Override
                public void run() {
                    refreshContent();
                }
            }, 256);
        }
    }

    /**
     * Set the description's visibility
     *
     * @param visibility View.GONE or View.VISIBLE
     */
    public void setDescriptionVisibility(final int visibility) {
        // A visibility set before inflation is reapplied every 256 ms until the description view
        // exists.
        if (mViewInflated) {
            if (mAttachmentDescription != null) {
                mAttachmentDescription.setVisibility(visibility);
            }
        } else {
            // wait 256ms
            postDelayed(new Runnable() {
                @Override
                public void run() {
                    setDescriptionVisibility(visibility);
                }
            }, 256);
        }
    }

    /**
     * Show the thumbnail
     */
    private void showThumbnail() {
        // A failed load collapses the container. Attachments load at NORMAL priority, images at
        // HIGH.
        mAttachmentContainer.setBlock(mAttachmentBlock, mShowLoading, MediaView.AfterErrorBehavior.Collapse, Priority.NORMAL);
    }

    /**
     * Show the description
     */
    private void showDescription() {
        String description = mAttachmentBlock.getDescription();
        mAttachmentDescription.setText(description);
        // The description is hidden whenever StringUtils.b holds for it.
        mAttachmentDescription.setVisibility(StringUtils.isBlank(description) ? View.GONE : View.VISIBLE);
    }

    /**
     * Click callback for BlockContentAttachment objects.
     */
    public interface OnBlockContentAttachmentClickListener {
        /**
         * BlockContentAttachment click callback.
         *
         * @param sender          The sender view.
         * @param attachmentBlock The attachment block that was clicked.
         */
        void onBlockAttachmentClick(BlockAttachmentView sender, BlockContentAttachment attachmentBlock);
    }
}
