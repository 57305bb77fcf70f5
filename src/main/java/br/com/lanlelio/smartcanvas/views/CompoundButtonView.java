/*
 * Builds a horizontal, clickable row out of an optional left icon, a text view and an optional
 * right icon, all created in code at construction. Each child is built through
 * ThemedLayoutInflateUtils from this view's own attribute set. Each child also duplicates the
 * parent's state and isn't clickable, so the row acts as one button. Styleable indexes read: 0
 * size, 1 text visibility, 2 activated, 3 spacing, 4 left drawable, 5 right drawable. setActivated
 * passes the activated state down to each child that exists.
 */
package br.com.lanlelio.smartcanvas.views;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;

import br.com.lanlelio.smartcanvas.R;
import br.com.lanlelio.smartcanvas.helpers.AppHelper;
import br.com.lanlelio.smartcanvas.utils.ThemedLayoutInflateUtils;
import br.com.lanlelio.smartcanvas.views.hacks.CompoundTextViewHack;

public class CompoundButtonView extends LinearLayout {

    private ThemedLayoutInflateUtils mThemedLayoutInflateUtils;

    private CompoundTextViewHack mTextView;
    private ImageButton mDrawableLeft;
    private ImageButton mDrawableRight;

    public CompoundButtonView(Context context) {
        super(context);
        initView(null, 0);
    }

    public CompoundButtonView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initView(attrs, 0);
    }

    public CompoundButtonView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        initView(attrs, defStyle);
    }

    private void initView(AttributeSet attrs, int defStyle) {
        // The current activity's themed inflater is used when there is one; otherwise a fresh
        // ThemedLayoutInflateUtils is created.
        mThemedLayoutInflateUtils = AppHelper.getCurrentActivity() != null ?
                AppHelper.getCurrentActivity().getThemedLayoutInflater() :
                new ThemedLayoutInflateUtils();

        final TypedArray a = getContext().obtainStyledAttributes(attrs, R.styleable.CompoundButtonView, defStyle, 0);

        // One size serves as the width and height of both icons and the height of the text; it
        // defaults to MATCH_PARENT.
        final int size = a.getLayoutDimension(0, LayoutParams.MATCH_PARENT);
        final LayoutParams sizeParams = new LayoutParams(size, size);
        sizeParams.gravity = Gravity.CENTER;

        // A weight of 1.0 makes the text take the width left over between the icons.
        final LayoutParams textParams = new LayoutParams(LayoutParams.WRAP_CONTENT, size, 1.0f);
        textParams.gravity = Gravity.CENTER;

        // Padding is halved where neighbours meet. Example: with 8 px, the left icon gets 8,8,4,8,
        // the text 4,8,4,8 and the right icon 4,8,8,8, giving 8 px between icon and text. Odd
        // values lose a pixel to integer division: 7 gives 3.
        final int smallSpacing = a.getDimensionPixelSize(3, getResources().getDimensionPixelSize(br.com.lanlelio.smartcanvas.gcpnext.R.dimen.spacing_tiny));

        // Null when no left drawable is set, so every later use checks for null.
        mDrawableLeft = getImageButton(a.getDrawable(4), attrs);
        if (mDrawableLeft != null) {
            mDrawableLeft.setPadding(smallSpacing, smallSpacing, smallSpacing / 2, smallSpacing);
            // The child mirrors the parent's pressed and focused state but takes no clicks, so
            // touches reach the row itself.
            mDrawableLeft.setDuplicateParentStateEnabled(true);
            mDrawableLeft.setClickable(false);
            addView(mDrawableLeft, sizeParams);
        }

        mTextView = getTextView(attrs);
        if (mTextView != null) {
            mTextView.setPadding(smallSpacing / 2, smallSpacing, smallSpacing / 2, smallSpacing);
            mTextView.setDuplicateParentStateEnabled(true);
            mTextView.setClickable(false);
            addView(mTextView, textParams);
        }

        mDrawableRight = getImageButton(a.getDrawable(5), attrs);
        if (mDrawableRight != null) {
            mDrawableRight.setPadding(smallSpacing / 2, smallSpacing, smallSpacing, smallSpacing);
            mDrawableRight.setDuplicateParentStateEnabled(true);
            mDrawableRight.setClickable(false);
            addView(mDrawableRight, sizeParams);
        }

        // This runs after the children exist and overrides the visibility set in getTextView; the
        // text is shown unless the attribute is false.
        setTextVisibility(a.getBoolean(1, true));
        // Called only after the children exist, so the initial state reaches each of them.
        setActivated(a.getBoolean(2, false));
        a.recycle();

        setClickable(true);
        setGravity(Gravity.CENTER);
        setOrientation(HORIZONTAL);
        // Children can't take focus, so the row is focused as a single control.
        setDescendantFocusability(FOCUS_BLOCK_DESCENDANTS);
    }

    private ImageButton getImageButton(Drawable drawable, AttributeSet attrs) {
        if (drawable != null) {
            ImageButton view = (ImageButton) mThemedLayoutInflateUtils.createViewFromClass(
                    getContext(),
                    this,
                    ImageButton.class,
                    attrs
            );

            if (view != null) {
                // The drawable is non-null on this branch, so this always sets VISIBLE.
                view.setVisibility(drawable != null ? VISIBLE : GONE);
                view.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
                view.setImageDrawable(drawable);
                // Removes the child's own background so only the row's background shows.
                view.setBackgroundDrawable(null);
            }

            // The theme is applied after the setup above, and the result is cast back to
            // ImageButton.
            return (ImageButton) mThemedLayoutInflateUtils.applyThemeToView(
                    getContext(),
                    this,
                    view,
                    attrs
            );
        } else {
            return null;
        }
    }

    private CompoundTextViewHack getTextView(AttributeSet attrs) {
        CompoundTextViewHack view = (CompoundTextViewHack) mThemedLayoutInflateUtils.createViewFromClass(
                getContext(),
                this,
                CompoundTextViewHack.class,
                attrs
        );

        if (view != null) {
            // Provisional: initView's setTextVisibility call replaces this visibility right after
            // construction.
            view.setVisibility(view.getText() != null ? VISIBLE : GONE);
            view.setBackgroundDrawable(null);
        }

        return (CompoundTextViewHack) mThemedLayoutInflateUtils.applyThemeToView(
                getContext(),
                this,
                view,
                attrs
        );
    }

    public CharSequence getText() {
        // Null when the text view couldn't be created.
        return mTextView != null ? mTextView.getText() : null;
    }

    public void setText(CharSequence text) {
        if (mTextView != null) {
            mTextView.setText(text);
        }
    }

    public boolean isTextVisible() {
        return mTextView != null && mTextView.getVisibility() == View.VISIBLE;
    }

    public void setTextVisibility(boolean visible) {
        if (mTextView != null) {
            mTextView.setVisibility(visible ? VISIBLE : GONE);
        }
    }

    @Override
    public boolean isActivated() {
        return super.isActivated();
    }

    @Override
    public void setActivated(boolean activated) {
        // The activated state is set on the row and then passed to each child that exists, so
        // their state-based drawables follow it.
        super.setActivated(activated);

        if (mDrawableLeft != null) {
            mDrawableLeft.setActivated(activated);
        }

        if (mDrawableRight != null) {
            mDrawableRight.setActivated(activated);
        }

        if (mTextView != null) {
            mTextView.setActivated(activated);
        }
    }
}
