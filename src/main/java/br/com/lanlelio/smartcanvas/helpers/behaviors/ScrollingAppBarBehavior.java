/*
 * An AppBarLayout behavior that lets the app bar react to touches, nested scrolls and flings only
 * while scrolling is enabled. The scroll type decides whether it is enabled: always, never, or
 * only when the list's contents do not fit on screen. For the last case, a cached flag is computed
 * from the RecyclerView layout manager's height, the attached children's heights and the toolbar
 * height. The flag is computed lazily on the first intercepted touch. setViews and setScrollType
 * force it to be recomputed.
 */
package br.com.lanlelio.smartcanvas.helpers.behaviors;

import android.content.Context;
import android.support.design.widget.AppBarLayout;
import android.support.design.widget.CoordinatorLayout;
import android.support.v7.widget.RecyclerView;
import android.util.AttributeSet;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;

import br.com.lanlelio.smartcanvas.helpers.ConstantsHelper;
import br.com.lanlelio.smartcanvas.views.ToolbarView;

public class ScrollingAppBarBehavior extends AppBarLayout.Behavior {

    private ToolbarView toolbar;
    private RecyclerView.LayoutManager layoutManager;
    /**
     * Cached result of isScrollNeeded. Null means not known yet: either never computed, or the
     * recycler had no positive height at the time, so the next intercepted touch tries again.
     */
    private transient Boolean scrollEnabled = null;
    private ScrollType scrollType = ConstantsHelper.defaultScrollType;

    @Override
    public boolean onInterceptTouchEvent(CoordinatorLayout parent, AppBarLayout child, MotionEvent ev) {
        return interceptScrollTouch(parent, (AppBarLayout)child, ev);
    }

    public ScrollingAppBarBehavior() {}

    public ScrollingAppBarBehavior(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public boolean interceptScrollTouch(CoordinatorLayout parent, AppBarLayout child, MotionEvent ev) {

        // Computes the cache only while it is still null, so later touches reuse it until setViews
        // or setScrollType forces a refresh.
        updateScrollEnabled(false);

        return isScrollEnabled() && super.onInterceptTouchEvent(parent, child, ev);
    }

    @Override
    public boolean onStartNestedScroll(CoordinatorLayout parent, AppBarLayout child, View directTargetChild, View target, int nestedScrollAxes) {
        return isScrollEnabled() && super.onStartNestedScroll(parent, child, directTargetChild, target, nestedScrollAxes);
    }

    @Override
    public boolean onNestedFling(CoordinatorLayout coordinatorLayout, AppBarLayout child, View target, float velocityX, float velocityY, boolean consumed) {
        return isScrollEnabled() && super.onNestedFling(coordinatorLayout, child, target, velocityX, velocityY, consumed);
    }

    public void updateScrollEnabled(boolean forceUpdate) {
        if (forceUpdate || scrollEnabled == null) {
            scrollEnabled = isScrollNeeded();
            Log.i(getClass().getSimpleName(), "SCROLL_ENABLED_UPDATED: " + isScrollEnabled());
        }
    }

    public void setViews(ToolbarView appBar, RecyclerView.LayoutManager layoutManager) throws Exception {
        this.scrollEnabled = null;
        this.toolbar = appBar;
        this.layoutManager = layoutManager;

        updateScrollEnabled(true);
    }

    public boolean isScrollEnabled() {

        boolean scrollEnabled;

        if (scrollType != null) {
            switch (scrollType) {
                case ALWAYS_SCROLL:
                    scrollEnabled = true;
                    break;
                case NEVER_SCROLL:
                    scrollEnabled = false;
                    break;
                case SCROLL_IF_CONTENTS_NOT_FIT_IN_SCREEN:
                default:
                    // An unknown (null) cache counts as disabled, so the bar stays fixed until the
                    // layout has a measurable height.
                    scrollEnabled = this.scrollEnabled != null && this.scrollEnabled;
            }
        }
        else {
            scrollEnabled = false;
        }

        return scrollEnabled;
    }

    public Boolean itemsFitInScreen() {

        Boolean itemsFitInScreen = null;

        int recyclerHeight = getRecyclerHeight();

        if (recyclerHeight > 0) {
            // Every item is attached only when the adapter count equals the laid-out child count;
            // 20 items with 8 children means some are off screen. This line runs only after a
            // positive height, which implies a non-null layout manager.
            itemsFitInScreen = layoutManager.getItemCount() == layoutManager.getChildCount();
        }

        return itemsFitInScreen;
    }

    public Boolean contentsFitInScreen() {

        Boolean contentsFitInScreen = null;

        int recyclerHeight = getRecyclerHeight();

        if (recyclerHeight > 0) {
            // With a 1000 px recycler, a 150 px toolbar and 700 px of content, 850 < 1000, so the
            // contents fit. A missing toolbar counts as -1.
            contentsFitInScreen = (getContentHeight() + getToolbarHeight() < recyclerHeight);
        }

        return contentsFitInScreen;
    }

    public Boolean isScrollNeeded() {

        Boolean scrollNeeded = null;

        Boolean itemsFitInScreen = itemsFitInScreen();
        Boolean contentsFitInScreen = contentsFitInScreen();

        if (itemsFitInScreen != null && contentsFitInScreen != null) {
            // Scroll is needed when either test fails. A null from either test (no positive
            // height) makes the result null.
            scrollNeeded = new Boolean(!itemsFitInScreen || !contentsFitInScreen);
        }

        return scrollNeeded;
    }

    public int getRecyclerHeight() {
        return layoutManager != null? layoutManager.getHeight() : -1;
    }

    public int getToolbarHeight() {
        return toolbar != null? toolbar.getHeight() : -1;
    }

    public int getContentHeight() {

        int contentHeight = -1;

        if (layoutManager != null) {
            contentHeight = 0;
            // Sums decorated heights, so item decorations such as dividers count, and skips null
            // children.
            for (int i = 0; i <= layoutManager.getChildCount(); i++) {
                View child = layoutManager.getChildAt(i);
                if (child != null) {
                    contentHeight += layoutManager.getDecoratedMeasuredHeight(child);
                }
            }
        }

        return contentHeight;
    }

    public ScrollType getScrollType() {
        return scrollType;
    }

    public void setScrollType(ScrollType scrollType) {
        this.scrollType = scrollType;
        updateScrollEnabled(true);
    }

    public enum ScrollType {

        ALWAYS_SCROLL,
        NEVER_SCROLL,
        SCROLL_IF_CONTENTS_NOT_FIT_IN_SCREEN,
        ;

    }

}
