package br.com.lanlelio.smartcanvas.utils;

import android.content.Context;
import android.content.DialogInterface;
import android.support.v7.app.AlertDialog;
import android.view.View;

/**
 * Builds the app's alert dialogs; callers show them. Every button reports its own "which"
 * (BUTTON_POSITIVE / BUTTON_NEGATIVE) to the click listener; a null listener just dismisses.
 * A title resource of 0 means no title.
 */
public class DialogUtils {

    private final Context context;

    private DialogUtils(Context context) {
        this.context = context;
    }

    public static DialogUtils getInstance(Context context) {
        return new DialogUtils(context);
    }

    /**
     * Yes/no question: OK is the positive button, Cancel the negative one.
     */
    public AlertDialog createConfirmationDialog(int titleRes, String message,
                                                DialogInterface.OnClickListener onClick,
                                                DialogInterface.OnCancelListener onCancel) {
        return builder(titleRes, message, onCancel)
                .setPositiveButton(android.R.string.ok, onClick)
                .setNegativeButton(android.R.string.cancel, onClick)
                .create();
    }

    public AlertDialog createMessageDialog(int titleRes, String message,
                                           DialogInterface.OnClickListener onClick,
                                           DialogInterface.OnCancelListener onCancel) {
        return createSingleButtonDialog(titleRes, android.R.string.ok, message, onClick, onCancel);
    }

    public AlertDialog createSingleButtonDialog(int titleRes, int buttonRes, String message,
                                                DialogInterface.OnClickListener onClick,
                                                DialogInterface.OnCancelListener onCancel) {
        return builder(titleRes, message, onCancel).setPositiveButton(buttonRes, onClick).create();
    }

    /**
     * The content view with two buttons: acceptRes in the slot acceptWhich (e.g.
     * BUTTON_POSITIVE) and declineRes as the negative button.
     */
    public AlertDialog createViewDialog(int titleRes, View view, int acceptRes, int acceptWhich, int declineRes,
                                        DialogInterface.OnClickListener onClick,
                                        DialogInterface.OnCancelListener onCancel) {
        AlertDialog dialog = builder(titleRes, null, onCancel)
                .setView(view)
                .setNegativeButton(declineRes, onClick)
                .create();
        dialog.setButton(acceptWhich, context.getString(acceptRes), onClick);
        return dialog;
    }

    /**
     * The inflated layout with a single (positive) button.
     */
    public AlertDialog createDialog(int titleRes, int layoutRes, int buttonRes,
                                    DialogInterface.OnClickListener onClick,
                                    DialogInterface.OnCancelListener onCancel) {
        return builder(titleRes, null, onCancel)
                .setView(layoutRes)
                .setPositiveButton(buttonRes, onClick)
                .create();
    }

    private AlertDialog.Builder builder(int titleRes, CharSequence message, DialogInterface.OnCancelListener onCancel) {
        AlertDialog.Builder builder = new AlertDialog.Builder(context)
                .setMessage(message)
                .setOnCancelListener(onCancel);
        if (titleRes != 0) {
            builder.setTitle(titleRes);
        }
        return builder;
    }
}
