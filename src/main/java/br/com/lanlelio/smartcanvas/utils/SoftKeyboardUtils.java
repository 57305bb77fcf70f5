/*
 * Tracks whether the soft keyboard is shown over an activity's root view. On every global layout
 * pass it measures how much of the root's height the visible window frame leaves uncovered. When
 * that share crosses 15%, the inner listener flips isKeyboardVisible and notifies the registered
 * SoftKeyboardChanged callbacks. showKeyboard and hideKeyboard toggle the input method and use
 * isTransitioning to defer a second toggle until a layout pass has reported the first.
 */
package br.com.lanlelio.smartcanvas.utils;

import android.content.Context;
import android.graphics.Rect;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;

import br.com.lanlelio.smartcanvas.activities.base.BaseActivity;
import br.com.lanlelio.smartcanvas.helpers.AppHelper;

import java.util.ArrayList;
import java.util.List;

/**
 * Software Keyboard Utilities
 */
public class SoftKeyboardUtils {

    // Context and views
    private final Context context;
    private ViewGroup rootView;
    private Rect visibleFrame;

    private List<EditText> editTexts;
    private InputMethodManager inputMethodManager;

    // Movements and positions
    private int[] location;

    // Boolean
    private boolean isKeyboardVisible;
    private boolean isTransitioning;

    private SoftKeyboardChangesListener changesListener;

    /**
     * rootView must be set before makeFocusable and collectEditTexts, which both read it, and
     * changesListener must exist before it is registered on the view tree observer.
     */
    public SoftKeyboardUtils(BaseActivity activity) {
        this.context = activity.getBaseContext();
        rootView = activity.getRootView();
        visibleFrame = new Rect();
        makeFocusable();
        collectEditTexts(this.rootView);
        inputMethodManager = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
        location = new int[2];
        isKeyboardVisible = false;
        isTransitioning = false;
        this.changesListener = new SoftKeyboardChangesListener();
        rootView.getViewTreeObserver().addOnGlobalLayoutListener(this.changesListener);
    }

    /*
        Show/Hide Soft Keyboard
     */

    public void showKeyboard() {
        // Does nothing while the layout listener already counts the keyboard as visible.
        if (!isKeyboardVisible) {
            // isTransitioning is cleared when a layout pass dispatches show or hide, or when
            // this call retries after 256 ms.
            if (isTransitioning) {
                //
                // Keyboard is in a transition, delay execution.
                //
                AppHelper.getMainHandler().postDelayed(new Runnable() {
                    public void run() {
                        isTransitioning = false;
                        // Clearing the flag first lets the retry reach the toggle branch even if
                        // no layout pass reported a change; if the keyboard became visible in the
                        // meantime, the visibility check ends the retry.
                        showKeyboard();
                    }
                }, 256);
            } else {
                //
                // Keyboard is stop, now execute.
                //
                isTransitioning = true;
                // Marking the transition before toggling makes a repeat call before the next
                // layout pass wait instead of toggling again.
                inputMethodManager.toggleSoftInput(0, InputMethodManager.HIDE_IMPLICIT_ONLY);
            }
        }
    }

    /**
     * Mirrors showKeyboard: it acts only while the keyboard counts as visible, retries after 256
     * ms while a toggle is pending, and otherwise marks a transition and toggles.
     */
    public void hideKeyboard() {
        if (isKeyboardVisible) {
            if (isTransitioning) {
                //
                // Keyboard is in a transition, delay execution.
                //
                AppHelper.getMainHandler().postDelayed(new Runnable() {
                    public void run() {
                        isTransitioning = false;
                        hideKeyboard();
                    }
                }, 256);
            } else {
                //
                // Keyboard is stop, now execute.
                //
                isTransitioning = true;
                inputMethodManager.toggleSoftInput(InputMethodManager.SHOW_IMPLICIT, 0);
            }
        }
    }

    /**
     * Add a new listener to SoftKeyboard
     *
     * @param mCallback SoftKeyboardChanges Listener.
     */
    public void addListener(SoftKeyboardChanged mCallback) {
        changesListener.addCallback(mCallback);
    }

    /**
     * Remove the listener of softKeyboard
     *
     * @param mCallback SoftKeyboardChanges Listener.
     */
    public void removeListener(SoftKeyboardChanged mCallback) {
        changesListener.removeCallback(mCallback);
    }

    private void makeFocusable() {
        rootView.setFocusable(true);
        rootView.setFocusableInTouchMode(true);
    }

    /**
     * Finds EditText views.
     */
    private void collectEditTexts(ViewGroup root) {

        // The recursive calls share one list, so it is created only on the first call.
        if (editTexts == null) {
            editTexts = new ArrayList<>();
        }

        final int childCount = root.getChildCount();
        // Depth-first: fields nested in a child group are added before that group's later
        // siblings. A field that is found also gets its cursor made visible.
        for (int i = 0; i <= childCount - 1; i++) {
            final View v = root.getChildAt(i);
            if (v instanceof ViewGroup) {
                collectEditTexts((ViewGroup) v);
            }
            if (v instanceof EditText) {
                final EditText editText = (EditText) v;
                editText.setCursorVisible(true);
                editTexts.add(editText);
            }

        }

    }

    /**
     * Listener for callbacks
     */
    public interface SoftKeyboardChanged {

        void onSoftKeyboardShow();

        void onSoftKeyboardHide();

    }

    /**
     * Reads and writes the outer class's isKeyboardVisible and isTransitioning, so both the
     * toggling methods and this listener must run on the main thread that performs layout.
     */
    private class SoftKeyboardChangesListener implements ViewTreeObserver.OnGlobalLayoutListener {

        private final float threshold;
        private List<SoftKeyboardChanged> callbacks;

        public SoftKeyboardChangesListener() {
            //noinspection MagicNumber
            this.threshold = 0.15F;
            callbacks = new ArrayList<>();
        }

        @Override
        public void onGlobalLayout() {
            // visibleFrame.bottom is the lowest visible pixel of the window. For example, with a
            // root height of 1920 and a frame bottom of 1100, keypadHeight is 820, above 1920 ×
            // 0.15 = 288, so the keyboard counts as open. A frame bottom of 1800 gives 120 and
            // counts as closed.
            rootView.getWindowVisibleDisplayFrame(visibleFrame);

            int screenHeight = rootView.getRootView().getHeight();

            int keypadHeight = screenHeight - visibleFrame.bottom;

            Log.d(getClass().getSimpleName(), "KeypadHeight = " + keypadHeight);

            if (keypadHeight > screenHeight * threshold) {
                // keyboard is opened
                if (!isKeyboardVisible) {
                    // Callbacks fire only when the state changes, not on every layout pass while
                    // the keyboard stays open.
                    dispatchKeyboardShow();
                }
                isKeyboardVisible = true;
            } else {
                // Keyboard is hidden
                if (isKeyboardVisible) {
                    dispatchKeyboardHide();
                }
                isKeyboardVisible = false;
            }
        }

        public void addCallback(SoftKeyboardChanged callback) {
            // The list accepts duplicates: a callback added twice is notified twice, and each
            // remove call takes out one occurrence.
            callbacks.add(callback);
        }

        public void removeCallback(SoftKeyboardChanged callback) {
            callbacks.remove(callback);
        }

        private void dispatchKeyboardHide() {
            Log.i(getClass().getSimpleName(), "callSoftKeyboardHide");
            // Clearing the flag here lets the next show or hide call toggle at once instead of
            // waiting 256 ms.
            isTransitioning = false;
            for (SoftKeyboardChanged listener : callbacks) {
                listener.onSoftKeyboardHide();
            }
        }

        private void dispatchKeyboardShow() {
            Log.i(getClass().getSimpleName(), "callSoftKeyboardShow");
            isTransitioning = false;
            for (SoftKeyboardChanged listener : callbacks) {
                listener.onSoftKeyboardShow();
            }
        }
    }

}
