/*
 * Runs a circular reveal of an inner container, growing from the center of a floating action
 * button (or a floating menu's toggle button) out to the container's farthest corner, and
 * shrinking back again. Call setButton, setFab or setFam before expandFab or contractFab, because
 * both read the button directly. mFabType records the expanded or contracted state and
 * mAnimatingFab records whether an animation is running. On Lollipop and later, the platform
 * reveal runs together with a background color animation. Earlier versions use the io.codetail
 * support reveal with no color change. Children added after inflation are placed in the inner
 * container.
 */
package br.com.lanlelio.smartcanvas.views;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.AnimatorSet;
import android.animation.ArgbEvaluator;
import android.animation.ObjectAnimator;
import android.annotation.TargetApi;
import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;

import br.com.lanlelio.smartcanvas.gcpnext.R;

import com.github.clans.fab.FloatingActionButton;
import com.github.clans.fab.FloatingActionMenu;

import io.codetail.animation.SupportAnimator;

import java.lang.reflect.Field;

import org.apache.commons.lang3.reflect.FieldUtils;

/**
 * Floating Action Button Reveal Layout
 * A container view that creates an expand/contract effect
 * with a floating action button / floating menu toggle button.
 */
public class FABRevealLayout extends FrameLayout {

    /**
     * Duration in milliseconds, used when the layout attribute gives none.
     */
    private static final int DEFAULT_ANIMATION_DURATION = 300;

    /**
     * mFabType value meaning contracted: the button is shown and the container is hidden.
     */
    private static final int FAB_CIRCLE = 0;

    /**
     * mFabType value meaning expanded: the container covers the area.
     */
    private static final int FAB_EXPAND = 1;

    /**
     * Inflated in init. It holds the added children and the background color, and it is the view
     * that the reveal clips.
     */
    private LinearLayout mFabExpandLayout;

    /**
     * Button whose window position and size set the reveal's center and small radius.
     */
    private FloatingActionButton mFab;

    /**
     * Changed right away by show, hide, expandFab and contractFab, so it already holds the target
     * state while an animation runs.
     */
    @Fab
    private int mFabType = FAB_CIRCLE;

    /**
     * True from the start of an expand or contract until its end handler runs.
     */
    private boolean mAnimatingFab = false;

    /**
     * Called only when an expand ends, never after a contract.
     */
    private OnFabAnimationEndListener mListener;

    /**
     * Set only by loadAttributes, so it stays 0 when the one-argument constructor is used.
     */
    private int mAnimationDuration;

    /**
     * Reused buffers, so center allocates nothing. center returns mFABCenter itself, so a later
     * call overwrites the values a caller holds.
     */
    private int[] mFABRootPosition = new int[2];

    private int[] mFABPosition = new int[2];

    private float[] mFABCenter = new float[2];

    /**
     * Start color for the expand and final color for the contract. It is unboxed on Lollipop and
     * later, so it must be set first; setFab and setFam set it.
     */
    private Integer mStartColor;

    /**
     * Optional. When null, the background animates from the start color to the same color, so it
     * stays unchanged.
     */
    private Integer mEndColor;

    /**
     * Marker annotation with no members, placed on mFabType.
     */
    private @interface Fab {
    }

    /**
     * Skips loadAttributes, so the container keeps its inflated background and gravity.
     */
    public FABRevealLayout(Context context) {
        super(context);
        init();
    }

    public FABRevealLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
        loadAttributes(context, attrs);
    }

    public FABRevealLayout(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init();
        loadAttributes(context, attrs);
    }

    /**
     * inflate attaches the layout through the overridden addView while mFabExpandLayout is still
     * null, so the inflated layout becomes a direct child of this frame.
     */
    private void init() {
        inflate(getContext(), R.layout.view_circular_review, this);
        mFabExpandLayout = (LinearLayout) findViewById(R.id.container);
    }

    /**
     * Falls back to the theme's colorPrimary for the background. Styleable indices are 0 for the
     * color, 1 for the duration and 2 for the orientation, which defaults to 1 (centered).
     */
    private void loadAttributes(Context context, AttributeSet attrs) {
        TypedValue typedValue = new TypedValue();
        context.getTheme().resolveAttribute(android.support.v7.appcompat.R.attr.colorPrimary, typedValue, true);

        int orientation;
        TypedArray attributes = getContext().getTheme().obtainStyledAttributes(attrs,
                br.com.lanlelio.smartcanvas.R.styleable.FABRevealLayout, 0, 0);
        try {
            setColor(attributes.getColor(0, typedValue.data));
            mAnimationDuration = attributes.getInteger(1,
                    DEFAULT_ANIMATION_DURATION);
            orientation = attributes.getInteger(2, 1);
        } finally {
            attributes.recycle();
        }

        mFabExpandLayout.setGravity(getGravity(orientation));
    }

    /**
     * Accepts only these two button types and throws for any other view.
     */
    public void setButton(View v) {
        if (v instanceof FloatingActionButton) {
            setFab((FloatingActionButton) v);
        }
        if (v instanceof FloatingActionMenu) {
            setFam((FloatingActionMenu) v);
        }

        if (!(v instanceof FloatingActionButton) && !(v instanceof FloatingActionMenu)) {
            throw new UnsupportedOperationException("Button is not FAB ou FAM!");
        }
    }

    /**
     * Uses the button's pressed color as the default start color.
     */
    public void setFab(FloatingActionButton fab) {
        try {
            mFab = fab;
        } catch (Exception e) {
            e.printStackTrace();
        }
        // default start color
        setStartColor(fab.getColorPressed());
    }

    public void setFam(FloatingActionMenu fam) {
        try {
            // the menu's toggle button is private, so it is read by reflection
            Field field = FieldUtils.getField(fam.getClass(), "mMenuButton", true);
            mFab = (FloatingActionButton) field.get(fam);
        } catch (Exception e) {
            e.printStackTrace();
        }
        // default start color
        setStartColor(fam.getMenuButtonColorNormal());
    }

    public void setStartColor(int startColor) {
        mStartColor = startColor;
    }

    public void setEndColor(int endColor) {
        mEndColor = endColor;
    }

    /**
     * Maps 0 to START, 1 to CENTER_HORIZONTAL and any other value to END, then always adds
     * CENTER_VERTICAL. For example, 2 gives END | CENTER_VERTICAL.
     */
    private int getGravity(int buttonGravity) {
        int gravity;
        switch (buttonGravity) {
            case 0:
                gravity = Gravity.START;
                break;
            case 1:
                gravity = Gravity.CENTER_HORIZONTAL;
                break;
            default:
                gravity = Gravity.END;
                break;
        }
        gravity |= Gravity.CENTER_VERTICAL;
        return gravity;
    }

    /**
     * Reads the container's background and gives transparent when it is missing or not a plain
     * color.
     */
    public int getColor() {
        // A missing or non-color drawable gives TRANSPARENT.
        Drawable bg = mFabExpandLayout.getBackground();
        return bg != null && bg instanceof ColorDrawable ?
                ((ColorDrawable) bg).getColor() : Color.TRANSPARENT;
    }

    public void setColor(int color) {
        mFabExpandLayout.setBackgroundColor(color);
    }

    /**
     * Each addView overload routes children into the container once it exists. Otherwise the child
     * is added to this frame.
     */
    public void addView(View child) {
        if (canAddViewToContainer()) {
            mFabExpandLayout.addView(child);
        } else {
            super.addView(child);
        }
    }

    public void addView(View child, int width, int height) {
        if (canAddViewToContainer()) {
            mFabExpandLayout.addView(child, width, height);
        } else {
            super.addView(child, width, height);
        }
    }

    public void addView(View child, ViewGroup.LayoutParams params) {
        if (canAddViewToContainer()) {
            mFabExpandLayout.addView(child, params);
        } else {
            super.addView(child, params);
        }
    }

    public void addView(View child, int index, ViewGroup.LayoutParams params) {
        if (canAddViewToContainer()) {
            mFabExpandLayout.addView(child, index, params);
        } else {
            super.addView(child, index, params);
        }
    }

    /**
     * Hides the container with no animation and marks the state contracted, so a later contractFab
     * does nothing and expandFab runs.
     */
    public void hide() {
        mFabExpandLayout.setVisibility(INVISIBLE);
        mFabType = FAB_CIRCLE;
    }

    /**
     * Shows the container with no animation and marks the state expanded, so a later expandFab
     * does nothing.
     */
    public void show() {
        mFabExpandLayout.setVisibility(VISIBLE);
        mFabType = FAB_EXPAND;
    }

    private boolean canAddViewToContainer() {
        return mFabExpandLayout != null;
    }

    /**
     * Does nothing when already expanded, even if a contract is still animating. Passing true
     * makes the frame take touches for as long as it is expanded.
     */
    public void expandFab(boolean hideCurrentActionButton) {
        if (!isFabExpanded()) {
            if (hideCurrentActionButton) {
                lockScreen();
            }

            this.setVisibility(VISIBLE);
            mFabType = FAB_EXPAND;
            mAnimatingFab = true;

            float[] point = center(mFab);
            int cx = (int) centerX(point);
            int cy = (int) centerY(point);
            // getFabSizePx returns an int and the division is integer division. For example, a
            // 56x56 button gives 28, and a 57-pixel average also gives 28.
            float startRadius = getFabSizePx(mFab) / 2;
            float gridSize = calculateStartRadius(cx, cy);

            // Alpha 0 before visibility keeps the full container from flashing until the
            // animator's start handler sets alpha 1.
            mFabExpandLayout.setAlpha(0);
            mFabExpandLayout.setVisibility(View.VISIBLE);

            // The button hides while the container covers its place. Its translation and alpha are
            // reset here and restored to full alpha at the end of a contract.
            mFab.setVisibility(INVISIBLE);
            mFab.setTranslationX(0);
            mFab.setTranslationY(0);
            mFab.setAlpha(1);

            if (android.os.Build.VERSION.SDK_INT < android.os.Build.VERSION_CODES.LOLLIPOP) {
                expandPreLollipop(cx, cy, startRadius, gridSize);
            } else {
                int bgEndColor = mEndColor != null ? mEndColor : mStartColor;
                expandLollipop(cx, cy, startRadius, gridSize, mStartColor, bgEndColor);
            }
        }
    }

    /**
     * Runs the expand in reverse, from the corner radius down to the button radius. The color goes
     * from the end color (or the start color when no end color is set) back to the start color.
     */
    public void contractFab(boolean unlockCurrentActionButton) {
        if (isFabExpanded()) {
            if (unlockCurrentActionButton) {
                unlockScreen();
            }

            this.setVisibility(VISIBLE);
            mFabType = FAB_CIRCLE;
            mAnimatingFab = true;

            // The button is visible but transparent during the shrink. contractAnimationEnd sets
            // its alpha back to 1.
            mFab.setAlpha(0);
            mFab.setVisibility(View.VISIBLE);

            float[] point = center(mFab);
            int cx = (int) centerX(point);
            int cy = (int) centerY(point);
            float endRadius = getFabSizePx(mFab) / 2;
            float gridSize = calculateStartRadius(cx, cy);

            if (android.os.Build.VERSION.SDK_INT < android.os.Build.VERSION_CODES.LOLLIPOP) {
                contractPreLollipop(cx, cy, gridSize, endRadius);
            } else {
                int startColor = mEndColor != null ? mEndColor : mStartColor;
                contractLollipop(cx, cy, gridSize, endRadius, startColor, mStartColor);
            }
        }
    }

    public boolean isFabAnimating() {
        return mAnimatingFab;
    }

    public boolean isFabExpanded() {
        return mFabType == FAB_EXPAND;
    }

    /**
     * A clickable frame consumes touch events, so views beneath it get none while the screen is
     * locked.
     */
    public void lockScreen() {
        setClickable(true);
        setFocusable(true);
        setFocusableInTouchMode(true);
    }

    public void unlockScreen() {
        setClickable(false);
        setFocusable(false);
        setFocusableInTouchMode(false);
    }

    /**
     * The reveal and the color change share one duration. The start handler makes the container
     * opaque, and the end handler sets the final color exactly once the animation has finished.
     */
    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    private void expandLollipop(int cx, int cy, float startRadius, float gridSize, final int startColor, final int endColor) {
        Animator toolbarExpandRevealAnim = android.view.ViewAnimationUtils.createCircularReveal(mFabExpandLayout, cx, cy, startRadius, gridSize);
        toolbarExpandRevealAnim.setDuration(mAnimationDuration);

        Animator toolbarExpandColorAnim = ObjectAnimator.ofObject(mFabExpandLayout, "backgroundColor", new ArgbEvaluator(), startColor, endColor);
        toolbarExpandColorAnim.setDuration(mAnimationDuration);

        AnimatorSet toolbarExpandAnim = new AnimatorSet();
        toolbarExpandAnim.playTogether(toolbarExpandRevealAnim, toolbarExpandColorAnim);
        toolbarExpandAnim.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationStart(Animator animation) {
                super.onAnimationStart(animation);
                mFabExpandLayout.setAlpha(1);
                setColor(startColor);
            }

            @Override
            public void onAnimationEnd(Animator animation) {
                super.onAnimationEnd(animation);
                expandAnimationEnd();
                setColor(endColor);
            }
        });
        toolbarExpandAnim.start();
    }

    /**
     * Runs only the reveal, so the background keeps the color last given to setColor.
     */
    private void expandPreLollipop(int cx, int cy, float startRadius, float gridSize) {
        SupportAnimator toolbarExpandRevealAnim = io.codetail.animation.ViewAnimationUtils.createCircularReveal(mFabExpandLayout, cx, cy, startRadius, gridSize);
        toolbarExpandRevealAnim.setDuration(mAnimationDuration);
        toolbarExpandRevealAnim.addListener(new SupportAnimator.AnimatorListener() {
            @Override
            public void onAnimationStart() {
                mFabExpandLayout.setAlpha(1);
            }

            @Override
            public void onAnimationEnd() {
                expandAnimationEnd();
            }

            @Override
            public void onAnimationCancel() {

            }

            @Override
            public void onAnimationRepeat() {

            }
        });
        toolbarExpandRevealAnim.start();
    }

    /**
     * Here startRadius is the corner distance and endRadius is the button radius, which shrinks
     * the visible circle.
     */
    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    private void contractLollipop(int cx, int cy, float startRadius, float endRadius, final int startColor, final int endColor) {
        Animator toolbarContractRevealAnim = android.view.ViewAnimationUtils.createCircularReveal(mFabExpandLayout, cx, cy, startRadius, endRadius);
        toolbarContractRevealAnim.setDuration(mAnimationDuration);

        Animator toolbarContractColorAnim = ObjectAnimator.ofObject(mFabExpandLayout, "backgroundColor", new ArgbEvaluator(), startColor, endColor);
        toolbarContractColorAnim.setDuration(mAnimationDuration);

        AnimatorSet toolbarContractAnim = new AnimatorSet();
        toolbarContractAnim.playTogether(toolbarContractRevealAnim, toolbarContractColorAnim);
        toolbarContractAnim.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationStart(Animator animation) {
                super.onAnimationStart(animation);
                setColor(startColor);
            }

            @Override
            public void onAnimationEnd(Animator animation) {
                super.onAnimationEnd(animation);
                contractAnimationEnd();
                setColor(endColor);
            }
        });
        toolbarContractAnim.start();
    }

    /**
     * Nothing is done when the animation starts. The button stays transparent until the end
     * handler runs.
     */
    private void contractPreLollipop(int cx, int cy, float startRadius, float endRadius) {
        SupportAnimator toolbarContractAnim = io.codetail.animation.ViewAnimationUtils.createCircularReveal(mFabExpandLayout, cx, cy, startRadius, endRadius);
        toolbarContractAnim.setDuration(mAnimationDuration);
        toolbarContractAnim.addListener(new SupportAnimator.AnimatorListener() {
            @Override
            public void onAnimationStart() {

            }

            @Override
            public void onAnimationEnd() {
                contractAnimationEnd();
            }

            @Override
            public void onAnimationCancel() {

            }

            @Override
            public void onAnimationRepeat() {

            }
        });
        toolbarContractAnim.start();
    }

    /**
     * Clears the animating flag before notifying the listener, so isFabAnimating already reads
     * false inside the callback.
     */
    private void expandAnimationEnd() {
        mAnimatingFab = false;
        if (mListener != null) {
            mListener.onFabAnimationEnd();
        }
        this.setVisibility(VISIBLE);
    }

    /**
     * Alpha goes to 0, the container is hidden, and alpha is then restored to 1. This way a later
     * show(), which only changes visibility, displays it opaque. The whole frame also becomes
     * invisible.
     */
    private void contractAnimationEnd() {
        mFab.setAlpha(1);
        mFabExpandLayout.setAlpha(0);
        mAnimatingFab = false;
        mFabExpandLayout.setVisibility(INVISIBLE);
        mFabExpandLayout.setAlpha(1);
        this.setVisibility(INVISIBLE);
    }

    /**
     * Distance from (cx, cy) to the container's farthest corner. For a 1080x400 container with
     * center (980, 200) it is hypot(980, 200), about 1000.2.
     */
    private float calculateStartRadius(int cx, int cy) {
        return (float) Math.hypot(Math.max(cx, mFabExpandLayout.getWidth() - cx),
                Math.max(cy, mFabExpandLayout.getHeight() - cy));
    }

    /**
     * Average of width and height, or 0 for null. It is also 0 before layout has measured the
     * view.
     */
    private int getFabSizePx(View fab) {
        return fab != null ? (fab.getWidth() + fab.getHeight()) / 2 : 0;
    }

    /**
     * With a container at window position (0, 200) and a 56x56 button at (950, 500), the relative
     * position is (950, 300) and the center is (978, 328). A null view returns the previous
     * center, which starts at (0, 0).
     */
    private float[] center(View view) {
        if (view != null) {
            mFabExpandLayout.getLocationInWindow(mFABRootPosition);
            view.getLocationInWindow(mFABPosition);
            // Makes the position relative to the container instead of the window, removing the
            // status bar and any other offset.
            mFABPosition[0] = mFABPosition[0] - mFABRootPosition[0];
            mFABPosition[1] = mFABPosition[1] - mFABRootPosition[1];
            mFABCenter[0] = mFABPosition[0] + view.getWidth() / 2.0f;
            mFABCenter[1] = mFABPosition[1] + view.getHeight() / 2.0f;
        }
        return mFABCenter;
    }

    private float centerX(float[] center) {
        return center[0];
    }

    private float centerY(float[] centre) {
        return centre[1];
    }

    /**
     * Replaces any earlier listener. Pass null to stop notifications.
     */
    public void setFabAnimationEndListener(OnFabAnimationEndListener eventListener) {
        mListener = eventListener;
    }

    public interface OnFabAnimationEndListener {
        void onFabAnimationEnd();
    }
}
