/*
 * Shows one text block as a title, a summary and a body, using child views that must come from
 * this layout's XML. setBlockText stores the block and listener, then refreshContent fills or
 * hides each part; until onFinishInflate has found the children, it retries every 256 ms. The body
 * is rendered from markup with this view as image getter and tag handler, then its hashtags are
 * linked with this view as the click target, which passes clicks on to the stored listener. Images
 * first show a placeholder and are swapped for the loaded bitmap by setting the body text again.
 */
package br.com.lanlelio.smartcanvas.views;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.LevelListDrawable;
import android.text.Editable;
import android.text.Html;
import android.util.AttributeSet;
import android.util.Log;
import android.widget.LinearLayout;
import android.widget.TextView;

import br.com.lanlelio.smartcanvas.gcpnext.R;
import br.com.lanlelio.smartcanvas.helpers.ImagesLoaderHelper;
import br.com.lanlelio.smartcanvas.managers.ThemeManager;
import br.com.lanlelio.smartcanvas.models.cards.Content;
import br.com.lanlelio.smartcanvas.models.cards.base.BlockContentText;
import br.com.lanlelio.smartcanvas.models.themes.Theme;
import br.com.lanlelio.smartcanvas.utils.TextUtils;

import org.apache.commons.lang3.StringUtils;
import org.xml.sax.XMLReader;

public class BlockTextView extends LinearLayout implements Html.ImageGetter, Html.TagHandler, TextUtils.HashtagInterface {

    //==============================================================================================
    // OnBlockContentTextActionsClickListener
    //==============================================================================================

    public interface OnBlockContentTextActionsClickListener {

        /**
         * Receives the view, the block it shows and the hashtag text; it is only called when a
         * listener was passed to setBlockText.
         */
        void onHashtagClicked(BlockTextView blockTextView, BlockContentText blockText, String hashtag);
    }

    //==============================================================================================
    // ATTRIBUTES
    //==============================================================================================

    private boolean mViewInflated = false;

    /**
     * May be null, in which case hashtag clicks are ignored.
     */
    private OnBlockContentTextActionsClickListener mTextActionsClickCallback;

    /**
     * When null, refreshContent hides the whole view instead of filling the children.
     */
    private BlockContentText mTextBlock;

    /**
     * These three stay null until initView runs after inflation, so no config method may run
     * before mViewInflated is true.
     */
    private TextView mTitle;
    private TextView mSummary;
    private TextView mContent;

    //==============================================================================================
    // CONSTRUCTORS
    //==============================================================================================

    public BlockTextView(Context context) {
        super(context);
    }

    public BlockTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public BlockTextView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    //==============================================================================================
    // INIT VIEW
    //==============================================================================================

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        // findViewById only succeeds once the XML children have been added, which is why setup
        // waits for this callback rather than the constructors.
        initView();
        mViewInflated = true;
    }

    /**
     * Init content view
     */
    private void initView() {
        mTitle = (TextView) findViewById(R.id.block_text_title);
        mSummary = (TextView) findViewById(R.id.block_text_summary);
        mContent = (TextView) findViewById(R.id.block_text_content);

        // apply theme
        mContent.setLinkTextColor(ThemeManager.getInstance().getTheme().getSecondaryColorFromHue(Theme.Hue.A200).getColor());

        // Flag
        mViewInflated = true;
    }

    //==============================================================================================
    // GETTERS
    //==============================================================================================

    public BlockContentText getBlockText() {
        return this.mTextBlock;
    }

    //==============================================================================================
    // SETTERS
    //==============================================================================================

    public void setBlockText(BlockContentText blockTextToDisplay, OnBlockContentTextActionsClickListener onTextActionsClickCallback) {
        // The listener is stored before the refresh so clicks on the newly linked hashtags reach
        // the new listener.
        this.mTextActionsClickCallback = onTextActionsClickCallback;
        this.mTextBlock = blockTextToDisplay;
        this.refreshContent();
    }

    //==============================================================================================
    // UI INTERACTIONS
    //==============================================================================================

    /**
     * Refresh the displayed contents of the view
     */
    public void refreshContent() {
        // Before inflation the child TextViews are null, so filling them now would throw.
        if (this.mViewInflated) {
            if (this.mTextBlock != null) {
                setVisibility(VISIBLE);
                configContent();
            } else {
                setVisibility(GONE);
            }
        } else {
            // Each retry reads mTextBlock again, so the block set most recently is the one shown
            // once inflation finishes.
            postDelayed(new Runnable() {
                @Override
                public void run() {
                    refreshContent();
                }
            }, 256);
        }
    }

    /**
     * Display the entire text information on screen
     */
    private void configContent() {
        if (this.mTextBlock != null) {
            // titulo
            configTitle();

            // texto
            configSummary();

            // texto completo
            setText();
        }
    }

    private void configTitle() {

        // texto
        final String titleStr = this.mTextBlock.getContentTitle();
        // A null, empty or whitespace-only title such as "  " hides the title view instead of
        // leaving a blank line.
        this.mTitle.setText(titleStr);
        this.mTitle.setVisibility(StringUtils.isBlank(titleStr) ? GONE : VISIBLE);
    }

    private void configSummary() {
        // The block must also be a Content, or this cast throws ClassCastException.
        boolean isAutoGeneratedSummary = ((Content)this.mTextBlock).isAutoGeneratedSummary();
        final String summaryStr = this.mTextBlock.getContentSummary();
        if (!isAutoGeneratedSummary){
            this.mSummary.setText(summaryStr);
            this.mSummary.setVisibility(StringUtils.isBlank(summaryStr) ? GONE : VISIBLE);
        } else {
            // don't display an auto generated summary
            this.mSummary.setText(null);
            this.mSummary.setVisibility(GONE);
        }
    }

    private void setText() {
        final String contentStr = this.mTextBlock.getContentText();

        if (!StringUtils.isBlank(contentStr)) {
            // Markup is rendered first, calling getDrawable for images and handleTag for unknown
            // tags, and hashtags are linked on the rendered result, with this view receiving the
            // clicks.
            this.mContent.setText(TextUtils.linkHashtags(getContext(), TextUtils.toSpanned(contentStr, this, this), this));
            this.mContent.setVisibility(VISIBLE);
        } else {
            this.mContent.setVisibility(GONE);
        }
    }

    //==============================================================================================
    // HTML.IMAGEGETTER
    //==============================================================================================

    @Override
    public Drawable getDrawable(String source) {
        Log.d(getClass().getSimpleName(), "getDrawable: " + source);

        // Level 0 holds the placeholder and level 1 will hold the loaded bitmap. Returning this
        // wrapper at once lets layout size the image from the placeholder while the load runs.
        final LevelListDrawable drawable = new LevelListDrawable();

        final Drawable empty = getResources().getDrawable(R.drawable.placeholder_default);

        drawable.addLevel(0, 0, empty);
        drawable.setBounds(0, 0, empty.getIntrinsicWidth(), empty.getIntrinsicHeight());

        drawable.setLevel(0);

        // The placeholder resource must be a bitmap drawable for this cast to succeed.
        final ImagesLoaderHelper.Image sourceImage = new ImagesLoaderHelper.Image(source).setPlaceholder((BitmapDrawable) empty);

        ImagesLoaderHelper.loadImage(getContext(), sourceImage, new ImagesLoaderHelper.ImageLoaderCallback() {
            @Override
            public void onImageLoaded(ImagesLoaderHelper.Image imageRequest, Bitmap loadedImage) {
                // The identity check ties the callback to this request; a null bitmap leaves the
                // placeholder showing.
                if (sourceImage == imageRequest && loadedImage != null) {

                    BitmapDrawable sourceDrawable = new BitmapDrawable(getResources(), loadedImage);

                    drawable.addLevel(1, 1, sourceDrawable);
                    // Bounds follow the bitmap's pixel size, so an 800x600 image gets bounds of
                    // 800 by 600.
                    drawable.setBounds(0, 0, loadedImage.getWidth(), loadedImage.getHeight());

                    drawable.setLevel(1);

                    // Setting the same text again makes the TextView measure and draw the spans
                    // again with the new bounds and level.
                    BlockTextView.this.mContent.setText(BlockTextView.this.mContent.getText());
                }
            }

            @Override
            public void onImageLoadError(ImagesLoaderHelper.Image imageRequest, Exception error) {
                // On error the drawable stays at level 0, showing the placeholder.
                if (sourceImage == imageRequest && error != null) {
                    // nothing to do here
                }
            }
        });

        return drawable;
    }

    //==============================================================================================
    // HTML.TAGHANDLER
    //==============================================================================================

    @Override
    public void handleTag(boolean opening, String tag, Editable output, XMLReader xmlReader) {
        // Only logs, so tags Html does not handle add no formatting of their own.
        Log.d(getClass().getSimpleName(), "handleTag: " + tag + " | OPENING: " + opening);
    }

    //==============================================================================================
    // TEXTUTILS HASHTAG INTERFACE
    //==============================================================================================

    @Override
    public void onHashtagClicked(String hashtag) {
        // Without a stored listener the click is dropped.
        if (this.mTextActionsClickCallback != null) {
            this.mTextActionsClickCallback.onHashtagClicked(this, this.mTextBlock, hashtag);
        }
    }
}
