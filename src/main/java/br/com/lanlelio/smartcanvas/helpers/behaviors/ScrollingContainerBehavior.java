/*
 * A scrolling-content behavior that sizes a MATCH_PARENT child below the first AppBarLayout among
 * its dependencies. The child's height allows for the bar's scroll range, so the content grows
 * into the space the bar leaves when it collapses. If that measuring throws, it falls back to the
 * base behavior's measuring. If that also throws, it posts a refresh-screen event on the default
 * EventBus and reports the child as measured.
 */
package br.com.lanlelio.smartcanvas.helpers.behaviors;

import android.content.Context;
import android.support.design.widget.AppBarLayout;
import android.support.design.widget.CoordinatorLayout;
import android.support.v4.view.ViewCompat;
import android.util.AttributeSet;
import android.view.View;

import br.com.lanlelio.smartcanvas.activities.base.BaseActivity;

import de.greenrobot.event.EventBus;

import java.util.List;

public class ScrollingContainerBehavior
        extends AppBarLayout.ScrollingViewBehavior {

    public ScrollingContainerBehavior() {
    }

    public ScrollingContainerBehavior(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    static private AppBarLayout findAppBar(List<View> views) {
        int size = views.size();
        for (int i = 0; i < size; i++) {
            View view = views.get(i);
            if (view instanceof AppBarLayout) {
                return (AppBarLayout) view;
            }
        }
        return null;
    }

    @Override
    public boolean onMeasureChild(CoordinatorLayout parent, View child, int parentWidthMeasureSpec, int widthUsed, int parentHeightMeasureSpec, int heightUsed) {

        // Only MATCH_PARENT (-1) children get a custom height. Other children, a child with no
        // dependencies, or a bar that is missing or not yet laid out return false, so
        // CoordinatorLayout measures the child itself.
        if ((child.getLayoutParams()).height == -1) {

            List<View> list = parent.getDependencies(child);
            if (list.isEmpty()) {
                return false;
            }
            AppBarLayout appBarLayout = findAppBar(list);
            if (appBarLayout != null && ViewCompat.isLaidOut(appBarLayout)) {

                try {
                    if (ViewCompat.getFitsSystemWindows(appBarLayout)) {
                        // Lets the content take window insets too when the app bar does.
                        ViewCompat.setFitsSystemWindows(child, true);
                    }
                    int scrollRange = appBarLayout.getTotalScrollRange();
                    // A 1920 px parent, a 300 px bar and a 200 px range give AT_MOST 1820, so the
                    // content fills the space once the bar collapses.
                    int heightMeasureSpec = View.MeasureSpec.makeMeasureSpec(
                            View.MeasureSpec.getSize(parentHeightMeasureSpec) - appBarLayout.getMeasuredHeight() + scrollRange,
                            View.MeasureSpec.AT_MOST);
                    parent.onMeasureChild(child, parentWidthMeasureSpec, widthUsed, heightMeasureSpec, heightUsed);
                    return true;
                }
                catch (Throwable t) {
                    t.printStackTrace();
                    return measureChildSafely(parent, child, parentWidthMeasureSpec, widthUsed, parentHeightMeasureSpec, heightUsed);
                }
            }
        }

        return false;
    }

    // Falls back to the default measuring; if that fails too, asks the screen to refresh
    private boolean measureChildSafely(CoordinatorLayout parent, View child, int parentWidthMeasureSpec, int widthUsed, int parentHeightMeasureSpec, int heightUsed) {

        boolean measured;

        try {
            measured = super.onMeasureChild(parent, child, parentWidthMeasureSpec, widthUsed, parentHeightMeasureSpec, heightUsed);
        }
        catch (Throwable innerT) {

            innerT.printStackTrace();

            EventBus eventBus = EventBus.getDefault();
            if (eventBus.hasSubscriberForEvent(BaseActivity.EventAction.class)) {
                eventBus.post(BaseActivity.EventAction.refreshScreen());
            }

            // Reports the child as measured so the coordinator does not measure it again this
            // pass. The refresh event is posted only when a subscriber for it exists.
            measured = true;
        }

        return measured;
    }

}
