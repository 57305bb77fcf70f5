/*
 * Extends the swipe-to-refresh layout with three adjustments: horizontal drags past the touch slop
 * are left to children, a ChildScrollListener may decide whether the child can still scroll up,
 * and setRefreshing calls made before the first measure are held back. The held value lives in
 * mPreMeasureRefreshing and is applied once, from the first onMeasure, after which setRefreshing
 * passes straight through.
 */
package br.com.lanlelio.smartcanvas.views;

import android.content.Context;
import android.support.v4.widget.SwipeRefreshLayout;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;

import br.com.lanlelio.smartcanvas.models.themes.Theme;

import org.apache.commons.lang3.reflect.FieldUtils;

public class PullToRefreshLayout extends SwipeRefreshLayout {

    // Fields
    // -----------------------------------------------------------------------------------------------------------------
    private float mPrevX;// save previous coordinates of event
    private ChildScrollListener mChildScrollListener;
    private int mTouchSlop;// minimal swipe to fire the event
    private boolean mMeasured = false;// prevent pre-loading before measuring correctly
    private boolean mPreMeasureRefreshing = false;// temporary prevent pre-loading before measuring correctly

    // Overrides
    // -----------------------------------------------------------------------------------------------------------------

    public PullToRefreshLayout(Context context) {
        super(context);
        initView();
    }

    public PullToRefreshLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        initView();
    }

    // Custom
    // -----------------------------------------------------------------------------------------------------------------

    private void initView() {
        // Touch slop is the platform's distance in pixels a touch may move before it counts as a
        // drag.
        mTouchSlop = ViewConfiguration.get(getContext()).getScaledTouchSlop();
        try {
            // Reads the parent class's private spinner view by reflection and raises it above the
            // content; if the field is absent the error is printed and the layout works without
            // it.
            View progress = (View) FieldUtils.readField(this, "mCircleView", true);
            progress.bringToFront();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void setTheme(Theme iTheme) {
        if (iTheme != null) {
            PullToRefreshLayout.this.setColorSchemeColors(iTheme.getAccentColor().getColor());
        }
    }

    // Add custom swipe availability to target view
    public void setChildScrollListener(ChildScrollListener iChildScrollListener) {
        mChildScrollListener = iChildScrollListener;
    }

    public interface ChildScrollListener {
        boolean canChildScrollUp();
    }

    @Override
    public boolean canChildScrollUp() {
        // True means the child can still scroll up, so a pull does not start a refresh; any
        // exception from the listener or the parent yields false.
        boolean result = false;

        try {

            if (mChildScrollListener != null) {
                result = mChildScrollListener.canChildScrollUp();
            } else {
                result = super.canChildScrollUp();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        return result;
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent iMotionEvent) {
        switch (iMotionEvent.getAction()) {
            case MotionEvent.ACTION_DOWN:
                mPrevX = iMotionEvent.getX();
                break;

            case MotionEvent.ACTION_MOVE:
                final float eventX = iMotionEvent.getX();
                float xDiff = Math.abs(eventX - mPrevX);

                // Example: down at x=100 and a move to x=130 with a slop of 24 gives a difference
                // of 30, so the gesture is not intercepted; only horizontal distance is checked.
                if (xDiff > mTouchSlop) {
                    // detect horizontal movement
                    return false;
                }
                break;
        }

        return super.onInterceptTouchEvent(iMotionEvent);
    }

    @Override
    public void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        try {
            super.onMeasure(widthMeasureSpec, heightMeasureSpec);

            if (!mMeasured) {
                // mMeasured is set before the call so setRefreshing forwards to the parent instead
                // of storing again; only the last value set before measuring is applied.
                mMeasured = true;
                setRefreshing(mPreMeasureRefreshing); // call again with the value kept before measuring
            }
        } catch (Exception iE) {
            iE.printStackTrace();
        }
    }

    @Override
    public void setRefreshing(boolean iRefreshing) {
        if (mMeasured) {
            super.setRefreshing(iRefreshing);
        } else {
            // Before the first measure only the latest request is kept, e.g. true then false
            // results in false.
            mPreMeasureRefreshing = iRefreshing;
        }
    }
}
