/*
 * Extends Toolbar with an optional spinner and search field, found among its inflated children by
 * id, and recolors itself and its descendants from a stored CustomColor. XML attributes or the
 * config methods turn these features on; each config method ends in refreshView, which sets
 * visibility and attaches this view as the listener for the spinner, field and clear button.
 * Search text changes, the Enter key and the clear button all report to one
 * SearchFieldViewCallback, while spinner selections are recorded and then forwarded. Once a color
 * is set, every layout pass reapplies it, and the title and subtitle are styled through Toolbar's
 * private text views.
 */
package br.com.lanlelio.smartcanvas.views;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.ColorFilter;
import android.graphics.drawable.Drawable;
import android.support.v7.app.ActionBarDrawerToggle;
import android.support.v7.graphics.drawable.DrawerArrowDrawable;
import android.support.v7.view.menu.ActionMenuItemView;
import android.support.v7.widget.ActionMenuView;
import android.support.v7.widget.Toolbar;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemSelectedListener;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.Spinner;
import android.widget.SpinnerAdapter;
import android.widget.TextView;

import br.com.lanlelio.smartcanvas.R;
import br.com.lanlelio.smartcanvas.helpers.UserDrawableHelper;
import br.com.lanlelio.smartcanvas.models.themes.CustomColor;
import br.com.lanlelio.smartcanvas.models.themes.Theme;
import br.com.lanlelio.smartcanvas.models.themes.Theme.ViewType;
import br.com.lanlelio.smartcanvas.utils.DrawableUtils;
import br.com.lanlelio.smartcanvas.utils.SoftKeyboardUtils;
import br.com.lanlelio.smartcanvas.utils.SoftKeyboardUtils.SoftKeyboardChanged;
import br.com.lanlelio.smartcanvas.utils.ThemedLayoutInflateUtils;

import org.apache.commons.lang3.ObjectUtils;
import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.reflect.FieldUtils;

public class ToolbarView extends Toolbar implements TextWatcher, View.OnClickListener, View.OnKeyListener,
        OnItemSelectedListener, SoftKeyboardChanged {

    /**
     * These flags take effect only when refreshView runs; the setters alone don't change
     * visibility.
     */
    private boolean mHasSpinner;
    private boolean mIsSearchable;
    private String mQuery;

    public interface ToolbarTitleViewCallback {
        void onToolbarClicked(ToolbarView view);

        void onToolbarLongClicked(ToolbarView view);
    }

    public interface SearchFieldViewCallback {
        void onSearch(EditText searchField, String query);
    }

    public static final ViewType DEFAULT_TOOLBAR_TYPE = ViewType.PRIMARY;

    private ToolbarTitleViewCallback mToolbarCallback;
    private SearchFieldViewCallback mSearchCallback;
    /**
     * Updated only when the spinner reports a selection through onItemSelected, not by
     * setSpinnerPosition itself.
     */
    private int mSpinnerPosition;
    private Spinner mSpinner;
    private OnItemSelectedListener mSpinnerCallback;

    private ViewGroup mSearchContainer;
    private EditText mSearchField;
    private ImageView mSearchClearButton;

    private CustomColor mColor;
    private ViewType mDefaultViewType;

    private SoftKeyboardUtils mSoftKeyboard;
    /**
     * Set by the SoftKeyboardChanged callbacks, so it stays false until configSearchView registers
     * this view with a keyboard helper.
     */
    private boolean mKeyboardIsShowing;

    private ActionBarDrawerToggle mActionBarDrawerToggle;

    /**
     * syncState runs right away so the toggle's icon matches the current drawer state.
     */
    public void setDrawerMenuToggle(ActionBarDrawerToggle actionBarDrawerToggle) {
        this.mActionBarDrawerToggle = actionBarDrawerToggle;
        if (mActionBarDrawerToggle != null) {
            mActionBarDrawerToggle.syncState();
        }
    }

    public ToolbarView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init(attrs);
    }

    public ToolbarView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(attrs);
    }

    public ToolbarView(Context context) {
        super(context);
        init(null);
    }

    /**
     * Reads the first two attributes of R.styleable.ToolbarView by position: index 0 sets
     * mIsSearchable and index 1 sets mHasSpinner, both false when absent or when attrs is null.
     */
    private void init(AttributeSet attrs) {
        if (attrs != null) {
            final TypedArray a = getContext().obtainStyledAttributes(attrs, R.styleable.ToolbarView);

            mIsSearchable = a.getBoolean(0, false);
            mHasSpinner = a.getBoolean(1, false);

            a.recycle();
        }
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();

        mSpinner = (Spinner) findViewById(br.com.lanlelio.smartcanvas.gcpnext.R.id.spinner);

        mSearchContainer = (ViewGroup) findViewById(br.com.lanlelio.smartcanvas.gcpnext.R.id.search_container);
        mSearchField = (EditText) findViewById(br.com.lanlelio.smartcanvas.gcpnext.R.id.search_field);
        mSearchClearButton = (ImageView) findViewById(br.com.lanlelio.smartcanvas.gcpnext.R.id.search_clear);

        // refreshView needs the four views looked up above, so config methods and setQuery also
        // depend on inflation having finished.
        refreshView();
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        // Recoloring on every layout once a color exists also tints children added after the last
        // explicit update, such as menu items; it happens before the children are positioned.
        if (mColor != null) {
            updateToolbarColor(true, true);
        }
        super.onLayout(changed, l, t, r, b);
    }

    @Override
    public void setTitle(int resId) {
        setTitle(getContext().getText(resId));
    }

    @Override
    public void setTitle(CharSequence title) {
        super.setTitle(title);

        try {
            // Reads Toolbar's private title view by reflection to set color, a 22-pixel left
            // padding and an 18sp size. If the read fails, the catch falls back to the public
            // color setter only.
            TextView titleTextView = (TextView) FieldUtils.readField(this, "mTitleTextView", true);

            // The title uses the most important contrast color, while the subtitle below uses the
            // default type's color.
            titleTextView.setTextColor(getContrastColor(getDefaultViewType().getMostImportantViewType()));
            titleTextView.setPadding(22, 0, 0, 0);
            titleTextView.setTextSize(18);

        } catch (Exception e) {
            setTitleTextColor(getContrastColor(getDefaultViewType().getMostImportantViewType()));
        }
    }

    @Override
    public void setSubtitle(int resId) {
        setSubtitle(getContext().getText(resId));
    }

    @Override
    public void setSubtitle(CharSequence subtitle) {
        super.setSubtitle(subtitle);
        try {
            TextView subtitleTextView = (TextView) FieldUtils.readField(this, "mSubtitleTextView", true);
            subtitleTextView.setTextColor(getContrastColor(getDefaultViewType()));
            subtitleTextView.setPadding(22, 0, 0, 0);
            subtitleTextView.setTextSize(14);
        } catch (Exception e) {
            setSubtitleTextColor(getContrastColor(getDefaultViewType()));
        }
    }


    /**
     * Colors items but not the background, applies the visibility flags and rewires listeners. The
     * remove-then-add step keeps repeated calls from stacking duplicate TextWatchers on the search
     * field.
     */
    private void refreshView() {
        if (mColor != null) {
            colorizeToolbar(getContrast());
        }

        mSpinner.setVisibility((mHasSpinner ? VISIBLE : GONE));
        mSearchContainer.setVisibility(mIsSearchable ? VISIBLE : GONE);

        // Spinner listeners
        mSpinner.setOnItemSelectedListener(this);

        // Field listeners
        mSearchField.removeTextChangedListener(this);
        mSearchField.addTextChangedListener(this);
        mSearchField.setOnKeyListener(this);
        mSearchField.setFocusable(true);

        mSearchClearButton.setOnClickListener(this);
    }

    /**
     * Disables spinner and search, then routes clicks and long clicks to the callback.
     */
    public void configView(ToolbarTitleViewCallback toolbarViewCallback) {
        setHasSpinner(false);
        setIsSearchable(false);

        mToolbarCallback = toolbarViewCallback;
        setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {
                if (mToolbarCallback != null) {
                    mToolbarCallback.onToolbarClicked(ToolbarView.this);
                }
            }
        });
        setOnLongClickListener(new OnLongClickListener() {

            @Override
            public boolean onLongClick(View v) {
                if (mToolbarCallback != null) {
                    mToolbarCallback.onToolbarLongClicked(ToolbarView.this);
                }

                // The long press is consumed only when a callback exists, so otherwise it passes
                // on.
                return mToolbarCallback != null;
            }
        });

        refreshView();
    }

    /**
     * A null adapter hides the spinner. The position is applied without animation and is skipped
     * when out of range; for example, with 3 items, position 3 is ignored.
     */
    public void configSpinner(BaseAdapter spinnerAdapter, int position, final OnItemSelectedListener spinnerCallback) {
        setHasSpinner(spinnerAdapter != null);

        mSpinner.setAdapter(spinnerAdapter);
        mSpinnerCallback = spinnerCallback;
        setSpinnerPosition(position, false);

        refreshView();

    }

    /**
     * The keyboard helper must be non-null because addListener is called on it directly. The
     * initial query is applied with callCallback set to false.
     */
    public void configSearchView(String initialQuery, SoftKeyboardUtils keyboard, SearchFieldViewCallback searchCallback) {
        setIsSearchable(true);

        mSoftKeyboard = keyboard;
        mSoftKeyboard.addListener(this);

        mSearchCallback = searchCallback;
        setQuery(initialQuery, false);

        refreshView();
    }

    public Spinner getSpinnerView() {
        return mSpinner;
    }

    public void setHasSpinner(boolean visible) {
        this.mHasSpinner = visible;
    }

    public int getSpinnerPosition() {
        return mSpinnerPosition;
    }

    /**
     * Accepts 0 to count−1 only; with no adapter, the call does nothing.
     */
    public void setSpinnerPosition(int position, boolean animate) {
        SpinnerAdapter adapter = mSpinner.getAdapter();
        if (adapter != null && position >= 0 && position < adapter.getCount()) {
            mSpinner.setSelection(position, animate);
        }
    }

    public void setIsSearchable(boolean visible) {
        this.mIsSearchable = visible;
    }

    public boolean isSearchable() {
        return mIsSearchable;
    }


    public EditText getSearchView() {
        return mSearchField;
    }

    public String getQuery() {
        return mQuery;
    }

    /**
     * A null query empties the field, and the clear button is enabled only for a non-blank query.
     */
    public void setQuery(String initialQuery, boolean callCallback) {
        mQuery = initialQuery;
        mSearchField.setText(mQuery);

        if (callCallback && mSearchCallback != null) {
            mSearchCallback.onSearch(mSearchField, mQuery);
        }

        mSearchClearButton.setEnabled(!StringUtils.isBlank(mQuery));

    }


    public void setToolbarTheme(final Theme theme, boolean update) {
        setToolbarColor(theme != null ? theme.getToolbarColor() : CustomColor.GRAY, update);
    }

    public void setToolbarColor(final CustomColor customColor, boolean update) {
        this.mColor = customColor;

        if (update) {
            updateToolbarColor(true, true);
        }
    }

    public void setToolbarDefaultViewType(ViewType viewType, boolean update) {
        this.mDefaultViewType = viewType;

        if (update) {
            updateToolbarColor(true, true);
        }
    }

    /**
     * Background and item coloring can be applied separately. Any exception is printed and
     * swallowed, so the log line appears only on success.
     */
    public void updateToolbarColor(final boolean background, final boolean items) {
        try {
            if (background) {
                setBackgroundColor(getColor());
            }
            if (items) {
                colorizeToolbar(getContrast());
            }
            Log.i(getClass().getSimpleName(), "UPDATING_TOOLBAR_COLOR: " + getCustomColor().getHexColor() + " -> " + getContrast().name());
        } catch (Exception ignored) {
            ignored.printStackTrace();
        }
    }


    public CustomColor getCustomColor() {
        return mColor != null ? mColor : CustomColor.WHITE;
    }

    public int getColor() {
        return getCustomColor().getColor();
    }

    public CustomColor.Contrast getContrast() {
        return getCustomColor().getContrast();
    }

    public ViewType getDefaultViewType() {
        return mDefaultViewType != null ? mDefaultViewType : DEFAULT_TOOLBAR_TYPE;
    }

    public int getContrastColor(ViewType viewType) {
        return getContrast().getContrastColor(viewType);
    }

    @Override
    public void onItemSelected(AdapterView<?> adapterView, View view, int i, long l) {
        // Records the position before forwarding, so getSpinnerPosition is current inside the
        // forwarded callback.
        this.mSpinnerPosition = i;

        if (mSpinnerCallback != null) {
            mSpinnerCallback.onItemSelected(adapterView, view, i, l);
        }
    }

    @Override
    public void onNothingSelected(AdapterView<?> adapterView) {
        if (mSpinnerCallback != null) {
            mSpinnerCallback.onNothingSelected(adapterView);
        }
    }

    /**
     * Both keyboard calls do nothing until configSearchView has supplied a SoftKeyboardUtils.
     */
    public void setSearchFocus(boolean enabled) {
        if (enabled) {
            mSearchField.requestFocus();
            mSearchField.requestFocusFromTouch();
            showKeyboard();
        } else {
            mSearchField.clearFocus();
            hideKeyboard();
        }
    }

    public void showKeyboard() {
        if (mSoftKeyboard != null) {
            mSoftKeyboard.showKeyboard();
        }
    }

    public void hideKeyboard() {
        if (mSoftKeyboard != null) {
            mSoftKeyboard.hideKeyboard();
        }
    }

    public boolean keyboardIsShowing() {
        return mKeyboardIsShowing;
    }

    @Override
    public void onSoftKeyboardHide() {
        mKeyboardIsShowing = false;
    }

    @Override
    public void onSoftKeyboardShow() {
        mKeyboardIsShowing = true;
    }

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {
    }

    /**
     * Every edit reports the whole query. A blank query such as "  " makes the clear button
     * INVISIBLE, keeping its space, and disabled.
     */
    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {
        mQuery = s.toString();

        if (mSearchCallback != null) {
            mSearchCallback.onSearch(mSearchField, mQuery);
        }

        mSearchClearButton.setVisibility(StringUtils.isBlank(mQuery) ? INVISIBLE : VISIBLE);
        mSearchClearButton.setEnabled(!StringUtils.isBlank(mQuery));
    }

    @Override
    public void afterTextChanged(Editable s) {
    }

    @Override
    public boolean onKey(View view, int keyCode, KeyEvent keyEvent) {
        Log.d(getClass().getSimpleName(), String.format("onKey: %d (%s)", keyCode, keyEvent.toString()));

        // Acts on the Enter key-up only, so one press is handled once rather than for both down
        // and up.
        if (keyEvent.getKeyCode() == KeyEvent.KEYCODE_ENTER && keyEvent.getAction() == KeyEvent.ACTION_UP) {
            mQuery = mSearchField.getText().toString();

            if (mSearchCallback != null) {
                mSearchCallback.onSearch(mSearchField, mQuery);
                // Focus is dropped and the keyboard hidden only when a search callback is set.
                setSearchFocus(false);
            }
        }

        // Returning false leaves the key event to the field's default handling.
        return false;
    }

    @Override
    public void onClick(View view) {
        if (view == mSearchClearButton) {
            // Clearing the field reports a null query to the search callback.
            setQuery(null, true);

        }
    }


    /**
     * Recurses through every direct child, then sets title and subtitle to the most important
     * contrast color. It finishes by styling the search field and clear button through
     * ThemedLayoutInflateUtils.
     */
    private void colorizeToolbar(CustomColor.Contrast contrast) {
        int childCount = getChildCount();
        for (int i = 0; i < childCount; i++) {
            final View view = getChildAt(i);
            doColorizing(view, contrast);
        }

        int ctab = contrast.getContrastColor(getDefaultViewType().getMostImportantViewType());
        setTitleTextColor(ctab);
        setSubtitleTextColor(ctab);

        ThemedLayoutInflateUtils.applyContrastToText(mSearchField, getDefaultViewType(), getContrast(), false);
        ThemedLayoutInflateUtils.applyContrastToImage(mSearchClearButton, getDefaultViewType(), getContrast(), true);
    }

    /**
     * The three colors come from this toolbar's default view type, not from the visited view. The
     * instanceof checks are not exclusive: an ImageButton also matches ImageView, and an
     * ActionMenuView is also a ViewGroup, so some views pass through more than one branch.
     */
    private void doColorizing(View view, CustomColor.Contrast contrast) {

        Integer highlighted = contrast.getContrastColor(getCheckedViewType(this));
        Integer color = contrast.getContrastColor(getDefaultViewType(this));
        Integer lessimp = contrast.getContrastColor(getHintViewType(this));

        ColorFilter cf = DrawableUtils.createColorFilter(color);

        if (view instanceof ImageButton) {
            try {
                ((ImageButton) view).getDrawable().setColorFilter(cf);
            } catch (Exception ignored) {
            }
        }

        if (view instanceof ImageView) {
            try {
                // The logo drawable is skipped so it keeps its own colors.
                if (((ImageView) view).getDrawable() != getLogo()) {
                    ((ImageView) view).getDrawable().setColorFilter(cf);
                }
            } catch (Exception ignored) {
            }
        }

        // Enabled text gets the most important contrast color and disabled text the less important
        // one.
        if (view instanceof TextView) {
            ((TextView) view).setTextColor(view.isEnabled() ? highlighted : lessimp);
        }

        if (view instanceof Spinner) {
            ((Spinner) view).getBackground().setColorFilter(cf);
        }

        if (view instanceof ViewGroup) {
            for (int lli = 0; lli < ((ViewGroup) view).getChildCount(); lli++) {
                // Each child is colored in its own try, so one failing child doesn't stop its
                // siblings.
                try {
                    doColorizing(((ViewGroup) view).getChildAt(lli), contrast);
                } catch (Exception ignored) {
                }
            }
        }

        if (view instanceof ActionMenuView) {
            for (int j = 0; j < ((ActionMenuView) view).getChildCount(); j++) {
                View v = ((ActionMenuView) view).getChildAt(j);
                if (!(v instanceof ActionMenuItemView)) {
                    continue;
                }

                ActionMenuItemView mi = (ActionMenuItemView) v;

                try {
                    Drawable[] menuDraws = mi.getCompoundDrawables();
                    for (int i = 0; i < menuDraws.length; i++) {
                        if (menuDraws[i] != null) {
                            final Drawable draw = menuDraws[i];

                            // Only menu icons that are UserDrawableHelper drawables get the color
                            // filter.
                            if ((draw instanceof UserDrawableHelper)) {
                                draw.setColorFilter(DrawableUtils.createColorFilter(color));
                            }
                        }

                    }
                } catch (Exception ignored) {
                }
            }
        }

        if (mActionBarDrawerToggle != null) {
            try {
                // Reads the toggle's private drawables by reflection and uses the first non-null
                // one. A DrawerArrowDrawable is set to white before the color filter is applied
                // over it.
                Object slider = FieldUtils.readField(mActionBarDrawerToggle, "mSlider", true);
                Object mHomeAsUpIndicator = FieldUtils.readField(mActionBarDrawerToggle, "mHomeAsUpIndicator", true);

                Drawable drawable = (Drawable) ObjectUtils.firstNonNull(slider, mHomeAsUpIndicator);
                if (drawable != null) {
                    if (drawable instanceof DrawerArrowDrawable) {
                        ((DrawerArrowDrawable) drawable).setColor(CustomColor.WHITE.getColor());
                    }
                    drawable.setColorFilter(DrawableUtils.createColorFilter(color));
                }
            } catch (Exception ignored) {
                ignored.printStackTrace();
            }

        }
    }

    /**
     * These static helpers map a toolbar's default view type to the checked (most important),
     * default and hint (less important) types used by doColorizing.
     */
    public static ViewType getCheckedViewType(ToolbarView toolbar) {
        return toolbar.getDefaultViewType().getMostImportantViewType();
    }

    public static ViewType getDefaultViewType(ToolbarView toolbar) {
        return toolbar.getDefaultViewType();
    }

    public static ViewType getHintViewType(ToolbarView toolbar) {
        return toolbar.getDefaultViewType().getLessImportantViewType();
    }
}
