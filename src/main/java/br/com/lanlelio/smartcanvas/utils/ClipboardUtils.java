/*
 * Copies plain text to the system clipboard through one shared instance that holds the
 * ClipboardManager, taken from the application context; getInstance creates that instance on first
 * use, and init replaces it on every call.
 */
package br.com.lanlelio.smartcanvas.utils;

import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;

/**
 * Clipboard Utils class
 */
public class ClipboardUtils {

    private static ClipboardUtils instance;

    private final ClipboardManager clipboardManager;

    private ClipboardUtils(Context context) {
        clipboardManager = (ClipboardManager) context.getApplicationContext().getSystemService(Context.CLIPBOARD_SERVICE);
    }

    public static void init(Context context) {
        instance = new ClipboardUtils(context);
    }

    public static ClipboardUtils getInstance(Context context) {
        if (instance == null) {
            init(context);
        }
        return instance;
    }

    public void copyText(String text) {
        // The clip has a null label and replaces whatever the clipboard held.
        clipboardManager.setPrimaryClip(ClipData.newPlainText(null, text));
    }
}
