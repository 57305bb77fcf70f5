/*
 * A CoordinatorLayout behavior for a floating action button, a floating action menu or a
 * position-indicator view. For the indicator view, getFamOrFab supplies the real button to move.
 * Snackbars are its only dependencies: when one appears, moves or goes away, the button is
 * translated up by the height of any overlapping Snackbar. Vertical nested scrolls hide the button
 * when content scrolls forward and show it when content scrolls back. The button and menu use
 * their own hide and show calls, while other views get a scale-and-fade animation.
 */
package br.com.lanlelio.smartcanvas.helpers.behaviors;

import android.content.Context;
import android.support.design.widget.CoordinatorLayout;
import android.support.design.widget.Snackbar;
import android.support.v4.view.ViewCompat;
import android.support.v4.view.ViewPropertyAnimatorListener;
import android.support.v4.view.animation.FastOutSlowInInterpolator;
import android.util.AttributeSet;
import android.view.View;
import android.view.animation.Interpolator;

import br.com.lanlelio.smartcanvas.views.hacks.FABPositionIndicatorViewHack;

import com.github.clans.fab.FloatingActionButton;
import com.github.clans.fab.FloatingActionMenu;

import java.util.List;

public class ScrollingFABBehavior extends CoordinatorLayout.Behavior<View> {

    /**
     * Shared by every instance. It is used only for views that are neither a button nor a menu.
     */
    private static final Interpolator interpolator = new FastOutSlowInInterpolator();
    /**
     * True while a generic view's hide or show animation runs, so further scrolling does not
     * restart the hide midway. The button and menu paths never set it.
     */
    private boolean animating;
    /**
     * Last translation applied by this instance. It lets unchanged values be skipped and gives the
     * size of each jump.
     */
    private float lastTranslationY;

    public ScrollingFABBehavior(Context context, AttributeSet attrs) {
    }

    @Override
    public boolean layoutDependsOn(final CoordinatorLayout parent, final View child, final View dependency) {
        // Declaring Snackbars as dependencies is what makes getDependencies return them and
        // triggers the two dependent-view callbacks.
        return dependency instanceof Snackbar.SnackbarLayout;
    }

    @Override
    public boolean onDependentViewChanged(final CoordinatorLayout parent, final View child, final View dependency) {

        if (dependency instanceof Snackbar.SnackbarLayout && (child instanceof FloatingActionButton || child instanceof FloatingActionMenu || child instanceof FABPositionIndicatorViewHack)) {
            updateTranslation(parent, child, dependency);
        }

        return false;
    }

    @Override
    public void onDependentViewRemoved(final CoordinatorLayout parent, final View child, final View dependency) {

        if (dependency instanceof Snackbar.SnackbarLayout && (child instanceof FloatingActionButton || child instanceof FloatingActionMenu || child instanceof FABPositionIndicatorViewHack)) {
            updateTranslation(parent, child, dependency);
        }
    }

    private void updateTranslation(final CoordinatorLayout parent, final View child, final View dependency) {

        final float translationY = computeTranslationY(parent, child);

        View fabToTranslate;
        if (child instanceof FABPositionIndicatorViewHack) {
            // The indicator view only stands in for the real button, which is the view that gets
            // moved.
            fabToTranslate = ((FABPositionIndicatorViewHack)child).getFamOrFab();
        }
        else {
            fabToTranslate = child;
        }

        if (translationY != lastTranslationY) {
            // Stops any running move so that an old animation does not fight the new target.
            ViewCompat.animate(fabToTranslate).cancel();
            // A jump of exactly one Snackbar height is animated, for example from 0 to -144 when a
            // 144 px bar appears. Smaller steps follow the bar while it slides and are applied
            // directly.
            if (Math.abs(translationY - lastTranslationY) == (float) dependency.getHeight()) {
                ViewCompat.animate(fabToTranslate).translationY(translationY).setListener(null);
            }
            else {
                ViewCompat.setTranslationY(fabToTranslate, translationY);
            }
            lastTranslationY = translationY;
        }
    }

    private float computeTranslationY(final CoordinatorLayout parent, final View child) {

        float minOffset = 0.f;
        final List<View> dependencies = parent.getDependencies(child);

        for (int i = 0, size = dependencies.size(); i < size; i++) {
            final View view = dependencies.get(i);
            if (view instanceof Snackbar.SnackbarLayout && parent.doViewsOverlap(child, view))
                minOffset = Math.min(minOffset, ViewCompat.getTranslationY(view) - (float) view.getHeight());
        }

        return minOffset;
    }

    @Override
    public boolean onStartNestedScroll(final CoordinatorLayout coordinatorLayout, final View child, final View directTargetChild, final View target, final int nestedScrollAxes) {

        // Accepts every purely vertical scroll so that onNestedScroll sees all of them. Other axes
        // defer to the base behavior, passing the real button.
        return (nestedScrollAxes == ViewCompat.SCROLL_AXIS_VERTICAL) || super.onStartNestedScroll(coordinatorLayout, child instanceof FABPositionIndicatorViewHack? ((FABPositionIndicatorViewHack)child).getFamOrFab() : child, directTargetChild, target, nestedScrollAxes);
    }

    @Override
    public void onNestedScroll(final CoordinatorLayout coordinatorLayout, final View child, final View target, final int dxConsumed, final int dyConsumed, final int dxUnconsumed, final int dyUnconsumed) {

        super.onNestedScroll(coordinatorLayout, child instanceof FABPositionIndicatorViewHack? ((FABPositionIndicatorViewHack)child).getFamOrFab() : child, target, dxConsumed, dyConsumed, dxUnconsumed, dyUnconsumed);

        View fabToTranslate;
        if (child instanceof FABPositionIndicatorViewHack) {
            fabToTranslate = ((FABPositionIndicatorViewHack)child).getFamOrFab();
        }
        else {
            fabToTranslate = child;
        }

        // The button and menu report their own hidden flags. Other views are judged by visibility,
        // which hideButton sets to GONE.
        boolean shown;
        if (fabToTranslate != null) {
            if (fabToTranslate instanceof FloatingActionButton || fabToTranslate instanceof FloatingActionMenu) {
                if (fabToTranslate instanceof FloatingActionButton) {
                    shown = !((FloatingActionButton)fabToTranslate).isHidden();
                }
                else {
                    shown = !((FloatingActionMenu)fabToTranslate).isMenuButtonHidden();
                }
            }
            else {
                shown = (fabToTranslate.getVisibility() == View.VISIBLE);
            }
        }
        else {
            shown = false;
        }

        // A positive dyConsumed hides a shown button, unless a generic animation is still running.
        // A negative one shows a hidden button. A missing or disabled button is left as it is.
        if (fabToTranslate != null && fabToTranslate.isEnabled()) {
            if (dyConsumed > 0 && !animating && shown) hideButton(fabToTranslate);
            else if (dyConsumed < 0 && !shown) showButton(fabToTranslate);
        }
    }

    private void hideButton(final View fabToTranslate) {
        if (fabToTranslate instanceof FloatingActionButton) {
            FloatingActionButton fab = (FloatingActionButton) fabToTranslate;
            fab.hide(true);
        } else if (fabToTranslate instanceof FloatingActionMenu) {
            FloatingActionMenu fam = (FloatingActionMenu) fabToTranslate;
            fam.hideMenuButton(true);
        } else {
            // Shrinks and fades the view, then sets GONE at the end so it stops taking touches. A
            // cancelled animation leaves it partly scaled but still visible.
            ViewCompat.animate(fabToTranslate).scaleX(0.0f).scaleY(0.0f).alpha(0.0f).setInterpolator(interpolator).withLayer().setListener(new ViewPropertyAnimatorListener() {
                public void onAnimationStart(View view) {
                    animating = true;
                }

                public void onAnimationCancel(View view) {
                    animating = false;
                }

                public void onAnimationEnd(View view) {
                    animating = false;
                    view.setVisibility(View.GONE);
                }
            }).start();
        }
    }

    private void showButton(final View fabToTranslate) {
        if (fabToTranslate instanceof FloatingActionButton) {
            FloatingActionButton fab = (FloatingActionButton) fabToTranslate;
            fab.show(true);
        } else if (fabToTranslate instanceof FloatingActionMenu) {
            FloatingActionMenu fam = (FloatingActionMenu) fabToTranslate;
            fam.showMenuButton(true);
        } else {
            // Makes the view visible at the start, because a hidden generic view is GONE and the
            // scale-up would otherwise not be drawn.
            ViewCompat.animate(fabToTranslate).scaleX(1.0f).scaleY(1.0f).alpha(1.0f).setInterpolator(interpolator).withLayer().setListener(new ViewPropertyAnimatorListener() {
                public void onAnimationStart(View view) {
                    animating = true;
                    view.setVisibility(View.VISIBLE);
                }

                public void onAnimationCancel(View view) {
                    animating = false;
                }

                public void onAnimationEnd(View view) {
                    animating = false;
                }
            }).start();
        }
    }
}
