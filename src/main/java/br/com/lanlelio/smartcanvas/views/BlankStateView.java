package br.com.lanlelio.smartcanvas.views;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import br.com.lanlelio.smartcanvas.gcpnext.R;

/**
 * BlankStateView component to be used instead of a listview/gridview when it is empty.
 */
public class BlankStateView extends LinearLayout {

    /**
     * View icon
     */
    private ImageView mIcon;

    /**
     * View text
     */
    private TextView mText;

    /**
     * View action message
     */
    private TextView mAction;

    /**
     * View icon resource
     */
    private int mIconRes;

    /**
     * View text resource
     */
    private int mTextRes;

    /**
     * View action message resource
     */
    private int mActionRes;

    /**
     * Flag indicating if the view finished inflating.
     */
    private boolean mViewInflated = false;

    /**
     * Constructor
     *
     * @param context the application context
     */
    public BlankStateView(Context context) {
        super(context);
    }

    /**
     * Constructor
     *
     * @param context the application context
     * @param attrs   the xml attributes
     */
    public BlankStateView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * @param context      the application context
     * @param attrs        the xml attributes
     * @param defStyleAttr the style attributes
     */
    public BlankStateView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    /**
     * Children only exist after inflation, so they are bound here and only then is the flag set
     * that configView waits on.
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
        mIcon = (ImageView) findViewById(R.id.blank_state_icon);
        mText = (TextView) findViewById(R.id.blank_state_text);
        mAction = (TextView) findViewById(R.id.blank_state_action);
    }

    /**
     * Configures the view.
     */
    private void configView() {

        // Until inflation has finished, the configuration is retried every 256 ms with whatever
        // resource ids are current at that time.
        if (mViewInflated) {
            // Ids of zero or below, such as the -1 used by the overloads, count as absent and are
            // not applied.
            if (mIconRes > 0)
                mIcon.setImageResource(mIconRes);
            if (mTextRes > 0)
                mText.setText(mTextRes);
            if (mActionRes > 0)
                mAction.setText(mActionRes);

            // Visibility is set for every part, so content left from an earlier call is hidden
            // when its id is now absent.
            mIcon.setVisibility(mIconRes > 0 ? VISIBLE : GONE);
            mText.setVisibility(mTextRes > 0 ? VISIBLE : GONE);
            mAction.setVisibility(mActionRes > 0 ? VISIBLE : GONE);
        } else {
            postDelayed(new Runnable() {
                @Override
                public void run() {
                    configView();
                }
            }, 256);
        }

    }

    /**
     * Set the content with a message that has no icon or action.
     *
     * @param textResourceId the text resource
     */
    public void setBlankState(int textResourceId) {
        // -1 marks the icon and the action as absent.
        setBlankState(-1, textResourceId, -1);
    }

    /**
     * Set the content with an icon and text, with no action.
     *
     * @param iconResourceId the icon resource
     * @param textResourceId the text resource
     */
    public void setBlankState(int iconResourceId, int textResourceId) {
        setBlankState(iconResourceId, textResourceId, -1);
    }

    /**
     * Set the content.
     *
     * @param iconResourceId   the icon resource
     * @param textResourceId   the text resource
     * @param actionResourceId action text resource
     */
    public void setBlankState(int iconResourceId, int textResourceId, int actionResourceId) {
        this.mIconRes = iconResourceId;
        this.mTextRes = textResourceId;
        this.mActionRes = actionResourceId;

        configView();
    }

    /**
     * Sets the action for the view.
     *
     * @param callback Callback to handle actions.
     */
    public void setBlankActionCallback(final OnBlankStateActionCallback callback) {
        // mAction is bound in onFinishInflate, so this must be called after inflation. A null
        // callback is accepted and ignored on click.
        this.mAction.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                if (callback != null) {
                    callback.onBlankStateRetryAction(BlankStateView.this);
                }
            }
        });
    }

    /**
     * Get the action resource
     *
     * @return the resource
     */
    public int getActionRes() {
        return mActionRes;
    }

    /**
     * Get the icon resource
     *
     * @return the resource
     */
    public int getIconRes() {
        return mIconRes;
    }

    /**
     * Get the text resource
     *
     * @return the resource
     */
    public int getTextRes() {
        return mTextRes;
    }

    /**
     * BlankStateView action listener.
     */
    public interface OnBlankStateActionCallback {
        void onBlankStateRetryAction(BlankStateView sender);
    }

}
