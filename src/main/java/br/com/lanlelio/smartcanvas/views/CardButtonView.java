/*
 * A card button that inflates its own layout of an image, a text label and a full-size Button
 * called ripple, which actually receives touches and clicks. The image and text come from the
 * CardButtonView styled attributes, index 0 for the drawable and index 1 for the text, and are
 * themed by a ThemedLayoutInflateUtils. The click listener is attached to ripple, along with a
 * touch listener that moves its ripple hotspot to the finger. The activated state is copied onto
 * the image and text so their state-based drawables follow the button.
 */
package br.com.lanlelio.smartcanvas.views;

import android.annotation.TargetApi;
import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.RelativeLayout;
import android.widget.TextView;

import br.com.lanlelio.smartcanvas.gcpnext.R;
import br.com.lanlelio.smartcanvas.helpers.AppHelper;
import br.com.lanlelio.smartcanvas.utils.ThemedLayoutInflateUtils;

public class CardButtonView extends RelativeLayout {

    private ThemedLayoutInflateUtils mThemedLayoutInflateUtils;
    private Button mRipple;
    private ImageButton mImageButton;
    private TextView mTextView;

    public CardButtonView(Context context) {
        super(context);
        initView(null, 0);
    }

    public CardButtonView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initView(attrs, 0);
    }

    public CardButtonView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        initView(attrs, defStyle);
    }

    @TargetApi(21)
    public CardButtonView(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
        initView(attrs, defStyleAttr);
    }

    private void initView(AttributeSet attrs, int defStyle) {

        // Uses the current activity's themed inflater helper when an activity is known, otherwise
        // a fresh instance.
        mThemedLayoutInflateUtils = (AppHelper.getCurrentActivity() != null)
                ? AppHelper.getCurrentActivity().getThemedLayoutInflater() : new ThemedLayoutInflateUtils();

        // Inflate the root layout
        inflate(getContext(), R.layout.view_card_button, this);

        mRipple = (Button) findViewById(R.id.ripple);

        mImageButton = (ImageButton) findViewById(R.id.view_card_button_image);
        mTextView = (TextView) findViewById(R.id.view_card_button_text);

        // Load attributes
        final TypedArray a = getContext().obtainStyledAttributes(
                attrs, br.com.lanlelio.smartcanvas.R.styleable.CardButtonView, defStyle, 0);

        // Update image if necessary
        Drawable drawable = a.getDrawable(0);
        // The image is only replaced and themed when the attribute supplied a drawable; otherwise
        // the layout's own image stays.
        if (drawable != null) {
            mImageButton.setImageDrawable(drawable);
            mThemedLayoutInflateUtils.applyThemeToView(getContext(), this, mImageButton, attrs);
        }

        // Update TextView if necessary
        String buttonText = a.getString(1);
        // A missing text attribute gives an empty label rather than null.
        mTextView.setText((buttonText != null) ? buttonText : "");
        mThemedLayoutInflateUtils.applyThemeToView(getContext(), this, mTextView, attrs);

        // The root takes clicks but not focus, and its children cannot take focus either.
        setClickable(true);
        setFocusable(false);
        setDescendantFocusability(FOCUS_BLOCK_DESCENDANTS);

        a.recycle();

        invalidate();
    }

    public CharSequence getText() {
        return mTextView.getText();
    }

    public void setText(CharSequence text) {
        // Null is shown as an empty label.
        mTextView.setText((text != null) ? text : "");
        // request the view to be redrawn
        invalidate();
    }

    public void setTextVisibility(boolean visible) {
        mTextView.setVisibility(visible ? VISIBLE : GONE);
        invalidate();
    }

    public boolean isTextVisible() {
        return mTextView.getVisibility() == View.VISIBLE;
    }

    @Override
    public boolean isActivated() {
        return super.isActivated();
    }

    @Override
    public void setActivated(boolean activated) {
        super.setActivated(activated);
        // The children are activated too, so their selectors switch along with the root's.
        mImageButton.setActivated(activated);
        mTextView.setActivated(activated);
        invalidate();
    }

    @Override
    public void setOnClickListener(OnClickListener l) {
        // The listener goes to ripple, not to this layout, because ripple covers the button and
        // gets the touches.
        mRipple.setOnClickListener(l);
        mRipple.setOnTouchListener(new OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                if (Build.VERSION.SDK_INT >= 21) {
                    mRipple.getBackground().setHotspot(event.getX(), event.getY());
                }
                // Returning false leaves the touch to the Button's normal handling, so the click
                // still fires.
                return false;
            }
        });
    }

    @Override
    public boolean performClick() {
        // Returns false when no listener has been set, rather than running the root's own click
        // handling.
        return mRipple.hasOnClickListeners() ? mRipple.performClick() : false;
    }
}
