package br.com.lanlelio.smartcanvas.views;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.View;
import android.widget.LinearLayout;

import br.com.lanlelio.smartcanvas.gcpnext.R;
import br.com.lanlelio.smartcanvas.models.cards.base.BlockContentImage;
import br.com.lanlelio.smartcanvas.utils.WindowUtils;

import com.bumptech.glide.Priority;

/**
 * BlockImageView custom component. Used as a card block in CardLayout.
 */
public class BlockImageView extends LinearLayout {

    /**
     * Image container
     */
    private MediaView mImageContainer;


    /**
     * Image block content
     */
    private BlockContentImage mImageBlock;
    /**
     * Image click callback.
     */
    private OnBlockContentImageClickListener mImageClickCallback;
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
    public BlockImageView(Context context) {
        super(context);
    }

    /**
     * Constructor
     *
     * @param context the application context
     * @param attrs   the xml attributes
     */
    public BlockImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * @param context      the application context
     * @param attrs        the xml attributes
     * @param defStyleAttr the style attributes
     */
    public BlockImageView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    /**
     * Binds the container before setting the flag that refreshContent waits on.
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
        mImageContainer = (MediaView) findViewById(R.id.block_image_view);
    }

    /**
     * Needs inflation to have finished, as the container is bound in onFinishInflate.
     */
    public Drawable getDrawable() {
        return mImageContainer.getDrawable();
    }

    /**
     * Gets the block content image object.
     *
     * @return The BlockContentImage object.
     * @see br.com.lanlelio.smartcanvas.models.cards.base.BlockContentImage
     */
    public BlockContentImage getBlockImage() {
        return mImageBlock;
    }

    /**
     * Sets the block content image object.
     *
     * @param blockImage BlockContentImage object.
     * @param callback   Callback object to receive the click on the image.
     * @see br.com.lanlelio.smartcanvas.models.cards.base.BlockContentImage
     */
    public void setBlockImage(BlockContentImage blockImage, final OnBlockContentImageClickListener callback) {
        setBlockImage(blockImage, callback, false);
    }

    /**
     * Sets the block content image object.
     *
     * @param blockImage  BlockContentImage object.
     * @param callback    Callback object to receive the click on the image.
     * @param showLoading Should show a loading view when the image container has an image set to show?
     * @see br.com.lanlelio.smartcanvas.models.cards.base.BlockContentImage
     */
    public void setBlockImage(BlockContentImage blockImage, final OnBlockContentImageClickListener callback, boolean showLoading) {
        // Stored before refreshing, so a refresh deferred until inflation uses the latest block,
        // callback and loading flag.
        this.mImageClickCallback = callback;
        this.mShowLoading = showLoading;
        this.mImageBlock = blockImage;

        refreshContent();
    }

    /**
     * Refreshes the content of the image view.
     */
    public void refreshContent() {
        if (mViewInflated) {
            this.mImageContainer.getLayoutParams().width = this.mImageContainer.getLayoutParams().width;
            this.mImageContainer.getLayoutParams().height = this.mImageContainer.getLayoutParams().height;

            if (this.mImageBlock != null) {
                this.setVisibility(View.VISIBLE);
                showThumbnail();
                // The listener reads the callback and the block when clicked, so later
                // setBlockImage calls take effect without registering it again.
                OnClickListener onClickListener = new OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if (mImageClickCallback != null) {
                            mImageClickCallback.onBlockImageClick(BlockImageView.this, BlockImageView.this.mImageBlock);
                        }
                    }
                };
                // Set on both the inner block and this view so that a click on either one reaches
                // the callback.
                this.findViewById(R.id.block_image).setOnClickListener(onClickListener);
                this.setOnClickListener(onClickListener);
            } else {
                // A null block hides the view and removes both listeners, so no click is reported
                // for a previous image.
                this.setVisibility(View.GONE);
                this.findViewById(R.id.block_image).setOnClickListener(null);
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
     * Show the thumbnail
     */
    private void showThumbnail() {
        // Images load at HIGH priority and collapse the container if loading fails.
        mImageContainer.setBlock(mImageBlock, mShowLoading, MediaView.AfterErrorBehavior.Collapse, Priority.HIGH);
    }

    /**
     * Click callback for BlockContentImage objects.
     */
    public interface OnBlockContentImageClickListener {
        /**
         * BlockContentImage click callback.
         *
         * @param sender     The sender view.
         * @param imageBlock The image block that was clicked.
         */
        void onBlockImageClick(BlockImageView sender, BlockContentImage imageBlock);
    }
}
