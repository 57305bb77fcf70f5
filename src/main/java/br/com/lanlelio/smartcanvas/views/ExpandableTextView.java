package br.com.lanlelio.smartcanvas.views;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

/**
 * Text that is cut to a few lines while collapsed, with an indicator that expands and collapses
 * it. Inflated from XML: the first child is the TextView, whose maxLines is the collapsed height,
 * and the second child is the indicator.
 */
public class ExpandableTextView extends LinearLayout {

    public interface OnExpandStateChangeListener {
        void onExpandStateChanged(ExpandableTextView view, boolean isExpanded);
    }

    private TextView mTextView;
    protected View mExpandCollapseIndicator;

    private int mCollapsedMaxLines;
    private boolean mIsExpandable = true;
    private boolean mCollapsed = true;
    /**
     * Set when the text or the state changes, so the next measure decides again whether the
     * indicator is needed.
     */
    private boolean mRelayout;
    private OnExpandStateChangeListener mListener;

    private final OnClickListener mToggleListener = new OnClickListener() {
        @Override
        public void onClick(View v) {
            toggle();
        }
    };

    public ExpandableTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(VERTICAL);
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();

        mTextView = (TextView) getChildAt(0);
        mExpandCollapseIndicator = getChildAt(1);
        mCollapsedMaxLines = mTextView.getMaxLines();
        mExpandCollapseIndicator.setOnClickListener(mToggleListener);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        if (!mRelayout) {
            super.onMeasure(widthMeasureSpec, heightMeasureSpec);
            return;
        }
        mRelayout = false;

        // Measures the full text first to know whether it needs more than the collapsed lines.
        mExpandCollapseIndicator.setVisibility(GONE);
        mTextView.setMaxLines(Integer.MAX_VALUE);
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);

        if (!mIsExpandable || mTextView.getLineCount() <= mCollapsedMaxLines) {
            return;
        }

        if (mCollapsed) {
            mTextView.setMaxLines(mCollapsedMaxLines);
        }
        mExpandCollapseIndicator.setVisibility(VISIBLE);
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    }

    public TextView getExpandableTextView() {
        return mTextView;
    }

    public void setOnExpandStateChangeListener(OnExpandStateChangeListener listener) {
        mListener = listener;
    }

    /**
     * A view that is not expandable always shows the whole text and no indicator.
     */
    public void setIsExpandable(boolean isExpandable) {
        mIsExpandable = isExpandable;
        mRelayout = true;
        requestLayout();
    }

    /**
     * When set, tapping the text also expands or collapses it.
     */
    public void setIsExpandableOnClick(boolean isExpandableOnClick) {
        if (isExpandableOnClick) {
            mTextView.setOnClickListener(mToggleListener);
        } else {
            mTextView.setOnClickListener(null);
            mTextView.setClickable(false);
        }
    }

    public void setText(CharSequence text, boolean collapsed) {
        mCollapsed = collapsed;
        mRelayout = true;
        mTextView.setText(text);
        requestLayout();
        notifyExpandState();
    }

    private void toggle() {
        if (mIsExpandable) {
            mCollapsed = !mCollapsed;
            mRelayout = true;
            requestLayout();
            notifyExpandState();
        }
    }

    private void notifyExpandState() {
        if (mListener != null) {
            mListener.onExpandStateChanged(this, !mCollapsed);
        }
    }
}
