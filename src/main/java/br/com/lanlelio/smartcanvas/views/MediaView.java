/*
 * Shows the thumbnail of one content block inside a percent-sized container, with optional video
 * and GIF badges and a loading spinner. Styled attributes are read first, then the layout is
 * inflated and the thumbnail's percent size is set, which also fixes the indicator icons. setBlock
 * stores the block with its loading, priority and after-error options, and refreshContent calls
 * showThumbnail. showThumbnail picks the badges and image URL by content category and hands them
 * to loadThumbnail, which either starts a Glide bitmap request or, with no URL, applies the stored
 * AfterErrorBehavior.
 */
package br.com.lanlelio.smartcanvas.views;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.TransitionDrawable;
import android.support.percent.PercentFrameLayout;
import android.support.percent.PercentLayoutHelper;
import android.util.AttributeSet;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ProgressBar;

import br.com.lanlelio.smartcanvas.gcpnext.R;
import br.com.lanlelio.smartcanvas.models.cards.base.BlockContent;
import br.com.lanlelio.smartcanvas.models.cards.base.BlockContentAttachment;
import br.com.lanlelio.smartcanvas.models.cards.base.BlockContentEvent;
import br.com.lanlelio.smartcanvas.models.cards.base.BlockContentImage;
import br.com.lanlelio.smartcanvas.models.cards.base.BlockContentPerson;
import br.com.lanlelio.smartcanvas.utils.ResourceUtils;

import com.bumptech.glide.Glide;
import com.bumptech.glide.Priority;
import com.bumptech.glide.request.RequestListener;
import com.bumptech.glide.request.target.Target;

public class MediaView extends FrameLayout {

    // Fields
    // -----------------------------------------------------------------------------------------------------------------
    private PercentFrameLayout mMediaContainer;
    private ImageView mThumbnailView;
    private ImageView mVideoIndicator;
    private ImageView mGifIndicator;
    private ProgressBar mThumbnailLoading;
    // states
    private BlockContent mBlockContent;
    // properties
    private boolean mFillWidth;
    /**
     * With mFillWidth, sets whether the thumbnail spans the full height of its percent container;
     * a side left unfilled is derived from the aspect ratio.
     */
    private boolean mFillHeight;
    private boolean mSmallIndicators;
    private float mMediaAspectRatio;
    /**
     * mShowLoading and mPriority are replaced on each setBlock call and are read only when a URL
     * is loaded.
     */
    private boolean mShowLoading;
    private Priority mPriority;

    private AfterErrorBehavior mAfterErrorBehavior;

    // Collapse: Set visibility gone
    // CollapseParent: Set parent visibility gone
    // Placeholder: keep view with placeholder
    public enum AfterErrorBehavior {
        Collapse,
        CollapseParent,
        Placeholder
    }

    // Constructors
    // -----------------------------------------------------------------------------------------------------------------

    public MediaView(Context context) {
        // No attributes are read here, so every flag stays false and mMediaAspectRatio stays 0
        // when initView applies them.
        super(context);
        initView();
    }

    public MediaView(Context context, AttributeSet attrs) {
        super(context, attrs);
        // initAttrs must come before initView, which reads mSmallIndicators to pick the indicator
        // icons and mMediaAspectRatio to size the thumbnail.
        initAttrs(context, attrs);
        initView();
    }

    public MediaView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initAttrs(context, attrs);
        initView();
    }

    // Custom
    // -----------------------------------------------------------------------------------------------------------------

    private void initAttrs(Context context, AttributeSet attrs) {
        // Values below are read by index into the MediaView styleable array, so each index must
        // match that array's order.
        TypedArray attributes = context.obtainStyledAttributes(attrs, br.com.lanlelio.smartcanvas.R.styleable.MediaView, 0, 0);

        try {
            mFillWidth = attributes.getBoolean(3, false);
            mFillHeight = attributes.getBoolean(2, false);
            mSmallIndicators = attributes.getBoolean(0, false);
            // getFraction with base and pbase of 1 returns the fraction as a plain float, e.g. a
            // value of 150% gives 1.5; the resource fraction is the fallback when the attribute is
            // absent.
            mMediaAspectRatio = attributes.getFraction(1, 1, 1,
                    getResources().getFraction(R.fraction.card_list_image_aspect_ratio, 1, 1));


        } catch (Exception e) {
            mFillWidth = false;
            mFillHeight = false;
            mSmallIndicators = false;
            mMediaAspectRatio = getResources().getFraction(R.fraction.card_list_image_aspect_ratio, 1, 1);
        } finally {
            // TypedArray instances must be recycled after use; the finally block does this on both
            // the success and the failure path.
            attributes.recycle();
        }
    }

    private void initView() {
        // Inflates the layout straight into this view as its children, so the findViewById lookups
        // below search that layout.
        inflate(getContext(), R.layout.view_media, this);
        mMediaContainer = (PercentFrameLayout) findViewById(R.id.media_container);
        mThumbnailView = (ImageView) findViewById(R.id.media_image_thumbnail);
        mVideoIndicator = (ImageView) findViewById(R.id.media_video_indicator);
        // Mini or full icons are chosen once here and are not reapplied later.
        mVideoIndicator.setImageDrawable(getResources().getDrawable(mSmallIndicators ? R.drawable.ic_video_indicator_mini : R.drawable.ic_video_indicator));
        mGifIndicator = (ImageView) findViewById(R.id.media_gif_indicator);
        mGifIndicator.setImageDrawable(getResources().getDrawable(mSmallIndicators ? R.drawable.ic_gif_indicator_mini : R.drawable.ic_gif_indicator));
        mThumbnailLoading = (ProgressBar) findViewById(R.id.media_thumbnail_loading);

        // config width and height
        configWidthAndHeight(mThumbnailView, mMediaAspectRatio);
    }

    /**
     * Edits the child's PercentFrameLayout parameters in place; they take effect at its next
     * measure. A percent of -1 leaves that side unset, so it is computed from the other side and
     * aspectRatio: fill width only, a 300 px container and ratio 1.5 give 300 by 200 px. Other
     * parameter types fail the cast and only log.
     */
    private void configWidthAndHeight(View child, float aspectRatio) {
        try {
            PercentFrameLayout.LayoutParams imageLp = (PercentFrameLayout.LayoutParams) child.getLayoutParams();
            PercentLayoutHelper.PercentLayoutInfo imageLpInfo = imageLp.getPercentLayoutInfo();
            imageLpInfo.heightPercent = mFillHeight ? 1f : -1f;
            imageLpInfo.widthPercent = mFillWidth ? 1f : -1f;
            imageLpInfo.aspectRatio = aspectRatio;
        } catch (Exception ex) {
            Log.e(getClass().getSimpleName(), ex.getMessage(), ex);
        }
    }

    public Drawable getDrawable() {
        return mBlockContent != null && mThumbnailView != null ? mThumbnailView.getDrawable() : null;
    }

    public BlockContent getBlock() {
        return mBlockContent;
    }

    /**
     * All four values are stored before refreshContent so showThumbnail and loadThumbnail see the
     * new block, priority and behaviour.
     */
    public void setBlock(BlockContent iBlock, boolean showLoading, AfterErrorBehavior afterErrorBehavior, Priority priority) {
        mAfterErrorBehavior = afterErrorBehavior;
        mShowLoading = showLoading;
        mBlockContent = iBlock;
        mPriority = priority;
        refreshContent();
    }

    /**
     * A null block hides the whole view; otherwise the view is shown and the thumbnail reloaded,
     * with requestLayout and invalidate so size and drawing follow the new content.
     */
    public void refreshContent() {
        requestLayout();

        if (mBlockContent != null) {
            setVisibility(View.VISIBLE);
            showThumbnail();
        } else {
            setVisibility(View.GONE);
        }

        invalidate();
    }

    private void showThumbnail() {
        if (mBlockContent != null) {
            final int placeholder = ResourceUtils.getInstance().getPlaceholderResId(mBlockContent);

            // Each branch sets both badges and passes the category's URL to loadThumbnail; only
            // Image can show the GIF badge and only Youtube and Vimeo attachments show the video
            // badge.
            switch (mBlockContent.getContentCategory()) {
                case Text:
                    mVideoIndicator.setVisibility(View.INVISIBLE);
                    mGifIndicator.setVisibility(View.INVISIBLE);
                    // Text blocks have no image, so the null URL sends them to the after-error
                    // behaviour.
                    loadThumbnail(null, placeholder);
                    break;

                case Image:
                    mVideoIndicator.setVisibility(View.INVISIBLE);
                    mGifIndicator.setVisibility(((BlockContentImage) mBlockContent).getImageType() == BlockContentImage.ImageType.GIF ? View.VISIBLE : View.INVISIBLE);
                    loadThumbnail(((BlockContentImage) mBlockContent).getThumbnailUrl(), placeholder);
                    break;

                case Attachment:
                    // Attachment block types not listed here change neither the badges nor the
                    // thumbnail.
                    switch (mBlockContent.getContentBlockType()) {

                        case Youtube:
                        case Vimeo:
                            mVideoIndicator.setVisibility(View.VISIBLE);
                            mGifIndicator.setVisibility(View.INVISIBLE);
                            loadThumbnail(((BlockContentAttachment) mBlockContent).getThumbnailUrl(), placeholder);
                            break;

                        case Tableau:
                        case Iframe:
                        case Article:
                        case Location:
                        case Drive:
                            mVideoIndicator.setVisibility(View.INVISIBLE);
                            mGifIndicator.setVisibility(View.INVISIBLE);
                            loadThumbnail(((BlockContentAttachment) mBlockContent).getThumbnailUrl(), placeholder);
                            break;

                    }
                    break;

                case Person:
                    mVideoIndicator.setVisibility(View.INVISIBLE);
                    mGifIndicator.setVisibility(View.INVISIBLE);
                    loadThumbnail(((BlockContentPerson) mBlockContent).getPersonCoverUrl(), placeholder);
                    break;

                case Event:
                    mVideoIndicator.setVisibility(View.INVISIBLE);
                    mGifIndicator.setVisibility(View.INVISIBLE);
                    loadThumbnail(((BlockContentEvent) mBlockContent).getThumbnailUrl(), placeholder);
                    break;
            }

        }
    }

    /**
     * A non-null URL starts a Glide request and shows this view and its parent; a null URL applies
     * mAfterErrorBehavior. Public, so it can also be called outside showThumbnail.
     */
    public void loadThumbnail(String iImageUrl, int placeHolderResId) {
        if (iImageUrl != null) {

            // glide load
            RequestListener<String, Bitmap> listener = new RequestListener<String, Bitmap>() {
                // Returning false from either callback lets Glide carry on with its normal
                // handling, such as showing the error drawable.
                @Override
                public boolean onException(Exception e, String model, Target<Bitmap> target, boolean isFirstResource) {
                    // Clears the thumbnail's background, not this view's, through the two-argument
                    // method below.
                    setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT), false);

                    mThumbnailLoading.setVisibility(View.GONE);
                    return false;
                }

                @Override
                public boolean onResourceReady(Bitmap resource, String model, Target<Bitmap> target, boolean isFromMemoryCache, boolean isFirstResource) {
                    mThumbnailLoading.setVisibility(View.GONE);
                    return false;
                }
            };

            // The spinner shows only when setBlock asked for it; both listener callbacks hide it
            // again when the request ends.
            mThumbnailLoading.setVisibility(mShowLoading ? View.VISIBLE : View.GONE);
            setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT), false);

            mThumbnailView.setScaleType(ImageView.ScaleType.CENTER_CROP);

            // Glide decodes to a Bitmap, center-crops it and shows the placeholder while loading
            // and again on error, at the priority passed to setBlock.
            Glide.with(getContext())
                    .load(iImageUrl)
                    .asBitmap()
                    .placeholder(placeHolderResId)
                    .error(placeHolderResId)
                    .priority(mPriority)
                    .centerCrop()
                    .listener(listener)
                    .into(mThumbnailView);
            // Makes this view and its parent visible again, undoing an earlier Collapse or
            // CollapseParent from a null URL.
            setVisibility(View.VISIBLE);
            ((ViewGroup) getParent()).setVisibility(View.VISIBLE);

            mThumbnailView.postInvalidate();
        } else {
            // setBlock must run first, since switching on a null behaviour throws
            // NullPointerException. Placeholder clears any earlier request and shows the
            // placeholder, and visibility stays as it is.
            switch (mAfterErrorBehavior) {
                case Placeholder:
                    Glide.clear(mThumbnailView);
                    mThumbnailView.setImageResource(placeHolderResId);
                    break;
                case Collapse:
                    setVisibility(View.GONE);
                    break;
                case CollapseParent:
                    ((ViewGroup) getParent()).setVisibility(View.GONE);

            }
        }
    }

    /**
     * Hides the indicators and the loading and clears the thumbnail image.
     */
    public void clearThumbnail() {
        // Uses GONE rather than INVISIBLE; the next showThumbnail and loadThumbnail calls set the
        // badges and spinner again.
        if (mThumbnailView != null) {
            mVideoIndicator.setVisibility(View.GONE);
            mGifIndicator.setVisibility(View.GONE);
            mThumbnailLoading.setVisibility(View.GONE);
            mThumbnailView.setImageDrawable(null);
            mThumbnailView.destroyDrawingCache();
        }
    }

    protected void computeBackground(Bitmap iBitmap) {
    }

    /**
     * With animate, cross-fades from the thumbnail's current background to the new drawable over
     * animation_time_short milliseconds, set as the image drawable.
     */
    protected void setImage(Drawable iDrawable, boolean animate) {
        if (animate) {
            TransitionDrawable transition = new TransitionDrawable(new Drawable[]{mThumbnailView.getBackground(), iDrawable});
            transition.setCrossFadeEnabled(true);
            mThumbnailView.setImageDrawable(transition);
            transition.startTransition(getResources().getInteger(R.integer.animation_time_short));
        } else {
            mThumbnailView.setBackgroundDrawable(iDrawable);
        }
    }

    /**
     * Two-argument variant acting on the thumbnail view: with animate it cross-fades from the
     * current background to the new one over animation_time_short milliseconds, otherwise it
     * replaces the background at once.
     */
    protected void setBackgroundDrawable(Drawable iDrawable, boolean animate) {
        if (animate) {
            TransitionDrawable transition = new TransitionDrawable(new Drawable[]{mThumbnailView.getBackground(), iDrawable});
            transition.setCrossFadeEnabled(true);
            mThumbnailView.setBackgroundDrawable(transition);
            transition.startTransition(getResources().getInteger(R.integer.animation_time_short));
        } else {
            mThumbnailView.setBackgroundDrawable(iDrawable);
        }
    }
}
