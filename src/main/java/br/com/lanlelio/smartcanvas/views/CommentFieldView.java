package br.com.lanlelio.smartcanvas.views;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.text.Editable;
import android.text.TextWatcher;
import android.text.method.KeyListener;
import android.util.AttributeSet;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;

import br.com.lanlelio.smartcanvas.gcpnext.R;
import br.com.lanlelio.smartcanvas.helpers.AppHelper;
import br.com.lanlelio.smartcanvas.models.user.User;
import br.com.lanlelio.smartcanvas.utils.SoftKeyboardUtils;
import br.com.lanlelio.smartcanvas.views.hacks.ActionDoneEditTextHack;

import com.bumptech.glide.Glide;

import de.hdodenhof.circleimageview.CircleImageView;

/**
 * A comment input that works either as a button, where taps go to
 * CommentFieldViewCallback.onClick, or as an editable field, where Enter posts through onPost. The
 * layout tag sets the mode at inflation, and configCommentFieldView can change it.
 */
public class CommentFieldView extends LinearLayout
        implements TextWatcher, View.OnClickListener, View.OnKeyListener, SoftKeyboardUtils.SoftKeyboardChanged {

    /**
     * Loaded once when the class is initialized and shared by every instance, so
     * AppHelper.getResources() must be usable before the first CommentFieldView is created.
     */
    private static final Drawable AUTHOR_PLACEHOLDER = AppHelper.getResources()
            .getDrawable(R.drawable.ic_placeholder_author);

    /**
     * The field's original key listener, kept so FIELD mode can restore editing after BUTTON mode
     * removed it.
     */
    private KeyListener mKeyListener;

    private FieldType mCommentViewType = FieldType.BUTTON;

    private CircleImageView mUserImageView;

    private ActionDoneEditTextHack mCommentBlockField;

    private CommentFieldViewCallback mCommentCallback;

    private User mUser;

    private String mCommentText;

    private SoftKeyboardUtils mSoftKeyboard;

    private boolean mKeyboardIsShowing;

    /**
     * Set only after initView, so configView and configField wait until the child views exist.
     */
    private boolean mViewInflated = false;

    public CommentFieldView(Context context) {
        super(context);
    }

    public CommentFieldView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public CommentFieldView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        initView();
        mViewInflated = true;
    }

    private void initView() {
        mUserImageView = (CircleImageView) findViewById(R.id.comment_user_image);
        // The photo and the field both send clicks to onClick, so in BUTTON mode tapping either
        // one triggers the callback.
        mUserImageView.setOnClickListener(this);

        mCommentBlockField = (ActionDoneEditTextHack) findViewById(R.id.comment_block_field);
        mCommentBlockField.addTextChangedListener(this);
        mCommentBlockField.setOnClickListener(this);
        mCommentBlockField.setOnKeyListener(this);
        mCommentBlockField.setFocusable(true);

        mKeyListener = mCommentBlockField.getKeyListener();
        // Reads the mode from the layout tag, matched without regard to case, so "field" and
        // "FIELD" both select FIELD.
        mCommentViewType = FieldType.getSearchType(this);
    }

    /**
     * Get comment user image view
     *
     * @return Will return the user image view
     */
    public ImageView getUserPhotoView() {
        return mUserImageView;
    }

    /**
     * Get comment EditText field
     *
     * @return Will return the comment field
     */
    public EditText getCommentFieldView() {
        return mCommentBlockField;
    }

    /**
     * @return ViewType Field type, {@link FieldType#BUTTON} or {@link FieldType#FIELD}
     */
    public FieldType getCommentViewType() {
        return mCommentViewType;
    }

    /**
     * Config comment field view for {@link CommentFieldViewCallback} callback
     *
     * @param viewType          {@link FieldType} type, field or button. When the type is field, will work as a
     *                          comment field, if is button, will work as {@link CommentFieldViewCallback} callback.
     * @param user              {@link User} object for user data loading
     * @param commentText       Set the initial comment field text
     * @param commentFieldViewCallback {@link CommentFieldViewCallback} callback
     * @see FieldType
     * @see CommentFieldViewCallback
     * @see User
     * @see #configCommentFieldView(FieldType, User, String, SoftKeyboardUtils, CommentFieldViewCallback)
     */
    public void configCommentFieldView(final FieldType viewType, final User user,
                                       final String commentText, final CommentFieldViewCallback commentFieldViewCallback) {
        configCommentFieldView(viewType, user, commentText, null, commentFieldViewCallback);
    }

    /**
     * Config comment field view for {@link CommentFieldViewCallback} callback
     *
     * @param viewType              {@link FieldType} type, field or button. When the type is field, will work as a
     *                              comment field, if is button, will work as {@link CommentFieldViewCallback} callback.
     * @param user                  {@link User} object for user data loading
     * @param commentText           Set the initial comment field text
     * @param softKeyboard          SoftKeyboard Keyboard manager engine
     * @param commentFieldViewCallback {@link CommentFieldViewCallback} callback
     * @see FieldType
     * @see CommentFieldViewCallback
     * @see User
     * @see SoftKeyboardUtils
     * @see #configCommentFieldView(FieldType, User, String, CommentFieldViewCallback)
     */
    public void configCommentFieldView(final FieldType viewType, final User user,
                                       final String commentText, final SoftKeyboardUtils softKeyboard,
                               final CommentFieldViewCallback commentFieldViewCallback) {
        mCommentViewType = viewType;
        mSoftKeyboard = softKeyboard;

        // Keyboard state is tracked only in FIELD mode with a keyboard manager. Otherwise
        // mKeyboardIsShowing stays false, onBackPressed returns false and hideKeyboard does
        // nothing.
        if (mCommentViewType == FieldType.FIELD && mSoftKeyboard != null) {
            mSoftKeyboard.addListener(this);
        }

        mCommentCallback = commentFieldViewCallback;

        // Writes the mode back into the tag, so a later getSearchType reads the same value.
        setTag(mCommentViewType.name());

        mUser = user;
        mCommentText = commentText;

        configField();
        configView();
    }

    /**
     * Get current comment text
     *
     * @return Will return the current comment text
     * @see #getCommentText(boolean)
     */
    public String getCommentText() {
        return getCommentText(false);
    }

    /**
     * Set the new comment field text
     *
     * @param commentText Set the comment text
     * @see #getCommentText()
     */
    public void setCommentText(final String commentText) {
        mCommentText = commentText;
        configView();
    }

    /**
     * Get current comment text
     *
     * @param forceUpdate Does'n care with all {@link TextWatcher} events, get the current EditText value if true. When
     *                    the value is false, will only consider all
     *                    {@link TextWatcher}
     *                    events.
     * @return Will return the current comment text
     * @see #getCommentText()
     */
    public String getCommentText(final boolean forceUpdate) {
        if (forceUpdate) {
            // With forceUpdate the EditText is read directly. Otherwise the value last recorded by
            // onTextChanged or setCommentText is returned.
            mCommentText = mCommentBlockField.getText().toString();
        }
        return mCommentText;
    }

    /**
     * Request focus for comment block field {@link EditText}
     *
     * @param focus Set to focus or not the current comment block field.
     */
    public void setFocus(final boolean focus) {
        if (focus) {
            mCommentBlockField.requestFocus();
            mCommentBlockField.requestFocusFromTouch();
            showKeyboard();
        } else {
            mCommentBlockField.clearFocus();
            hideKeyboard();
        }
    }

    /**
     * When {@code onBackPressed()} events is launched, will consider to keep or not this layout on screen. Will return
     * {@code TRUE} when keep on screen. Don't consider this on {@link FieldType#BUTTON} button type.
     *
     * @return boolean Keep or not this view on back BACK button pressed
     */
    public boolean onBackPressed() {
        boolean keepOnBackPressed = false;

        // True tells the caller to consume Back, so the first Back only closes the keyboard.
        if (mCommentViewType == FieldType.FIELD && mKeyboardIsShowing) {
            hideKeyboard();
            keepOnBackPressed = true;
        }

        return keepOnBackPressed;
    }

    @Override
    public boolean onKeyPreIme(int keyCode, KeyEvent event) {
        // Back is intercepted before the IME handles it, dropping focus and the keyboard. The
        // event then continues through super.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            setFocus(false);
            clearFocus();
        }
        return super.onKeyPreIme(keyCode, event);
    }

    /**
     * Show or request show the keyboard if keyboard is already not showing
     */
    public void showKeyboard() {
        // Skipped while the keyboard is already showing. With no keyboard manager this does
        // nothing.
        if (mSoftKeyboard != null && !mKeyboardIsShowing) {
            mSoftKeyboard.showKeyboard();
        }
    }

    /**
     * Hide or request hide the keyboard if keyboard is already showing
     */
    public void hideKeyboard() {
        if (mSoftKeyboard != null && mKeyboardIsShowing) {
            mSoftKeyboard.hideKeyboard();
        }
    }

    /**
     * Get the current keyboard status, showing or hidden
     *
     * @return boolean true when keyboard is currently showing, otherwise false.
     */
    public boolean keyboardIsShowing() {
        return mKeyboardIsShowing;
    }

    private void configView() {
        if (mViewInflated) {
            // setText fires onTextChanged, so mCommentText becomes the field's text. After
            // setCommentText(null) it reads as "" rather than null.
            mCommentBlockField.setText(mCommentText);

            Glide.with(getContext())
                    .load(mUser != null ? mUser.getPhotoUrl() : null)
                    .placeholder(AUTHOR_PLACEHOLDER)
                    .dontAnimate()
                    .into(mUserImageView);
        } else {
            // Re-posts every 256 ms until onFinishInflate has run. When it finally runs, it uses
            // the latest mCommentText and mUser.
            postDelayed(new Runnable() {
                @Override
                public void run() {
                    configView();
                }
            }, 256L);
        }
    }

    private void configField() {
        if (mViewInflated) {
            switch (mCommentViewType) {
                case BUTTON:
                    // Removing the key listener and focusability makes the field read-only, so
                    // taps reach onClick and it acts as a button.
                    mCommentBlockField.setKeyListener(null);
                    mCommentBlockField.setCursorVisible(false);
                    mCommentBlockField.setPressed(false);
                    mCommentBlockField.setFocusable(false);
                    break;
                case FIELD:
                    // Restores the listener saved in initView. Without it the field would stay
                    // uneditable after a BUTTON configuration.
                    mCommentBlockField.setKeyListener(mKeyListener);
                    mCommentBlockField.setCursorVisible(true);
                    mCommentBlockField.setPressed(true);
                    mCommentBlockField.setFocusable(true);
                    mCommentBlockField.setFocusableInTouchMode(true);
                    break;
            }
        } else {
            postDelayed(new Runnable() {
                @Override
                public void run() {
                    configField();
                }
            }, 256L);
        }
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
    public void onClick(final View view) {
        switch (mCommentViewType) {
            case BUTTON:
                if (mCommentCallback != null) {
                    mCommentCallback.onClick(this);
                }
                break;
            case FIELD:
                // In FIELD mode clicks are left to the EditText itself.
                break;
        }
    }

    @Override
    public void beforeTextChanged(CharSequence charSequence, int start, int count, int after) {
    }

    @Override
    public void onTextChanged(CharSequence charSequence, int start, int before, int count) {
        // Keeps mCommentText in step with every edit, so getCommentText() needs no EditText read.
        mCommentText = charSequence.toString();
    }

    @Override
    public void afterTextChanged(Editable editable) {
    }

    @Override
    public boolean onKey(View view, int keyCode, KeyEvent keyEvent) {

        Log.d(getClass().getSimpleName(), String.format("onKey: %d (%s)", keyCode, keyEvent.toString()));
        // Only the key-up of Enter posts, so one press posts once instead of on both down and up.
        if (keyEvent.getKeyCode() == KeyEvent.KEYCODE_ENTER && keyEvent.getAction() == KeyEvent.ACTION_UP) {
            if (mCommentViewType == FieldType.FIELD) {
                // The text is cleared and focus dropped only when onPost returns true. On false
                // the text stays for another try.
                if (mCommentCallback != null && mCommentCallback.onPost(this, getCommentText(true))) {
                    setCommentText(null);
                    setFocus(false);
                }
            }
        }

        // Returning false leaves the key event to the field's own handling.
        return false;
    }

    public enum FieldType {

        /**
         * Field comment type as a button, will link direct with {@link CommentFieldViewCallback}
         *
         * @see CommentFieldViewCallback
         */
        BUTTON,

        /**
         * Field comment as a field {@link android.view.View.OnKeyListener} for {@link KeyEvent#KEYCODE_ENTER} values.
         * When is pressed, will link direct with {@link CommentFieldViewCallback#onPost(CommentFieldView, String)}
         * method to post the comment text.
         *
         * @see CommentFieldViewCallback
         */
        FIELD;

        /**
         * Get the current comment view type, based on View tag property
         *
         * @param commentFieldView {@link CommentFieldView} comment view
         * @return The comment {@link FieldType} type parsed from the tag, or the view's current type when the tag
         * doesn't match one of the {@link FieldType} values
         * @see CommentFieldViewCallback
         * @see CommentFieldView#getTag()
         */
        private static final FieldType getSearchType(final CommentFieldView commentFieldView) {
            FieldType viewType = null;
            if (commentFieldView != null) {
                final Object viewTag = commentFieldView.getTag();
                if (viewTag != null && viewTag instanceof String) {
                    final String tag = (String) viewTag;
                    if (tag.equalsIgnoreCase(BUTTON.name())) {
                        viewType = BUTTON;
                    } else if (tag.equalsIgnoreCase(FIELD.name())) {
                        viewType = FIELD;
                    }
                }

            }

            // A tag naming neither mode keeps the view's current mode, which is BUTTON unless
            // already changed.
            return viewType != null ? viewType : commentFieldView.mCommentViewType;
        }
    }

    /**
     * A true result from onPost means the comment was accepted, and the field then clears its text
     * and drops focus.
     */
    public interface CommentFieldViewCallback {

        /**
         * When the click event is fired, this method should be called
         *
         * @param commentFieldView {@link CommentFieldView} comment view
         */
        void onClick(final CommentFieldView commentFieldView);

        /**
         * When the return or ime action done event is fired on field type, this method should be called
         *
         * @param commentFieldView {@link CommentFieldView} comment view
         * @param commentText      The comment text
         */
        boolean onPost(final CommentFieldView commentFieldView, final String commentText);
    }
}
