package br.com.lanlelio.smartcanvas.utils;

import android.os.SystemClock;
import android.view.View;

/**
 * Click Guard Utils class
 */
public class ClickGuardUtils {

    /**
     * Time after a handled click during which further guarded clicks are ignored.
     */
    private static final long GUARD_MILLIS = 1000;

    private static long guardedUntil;

    /**
     * Ignores clicks while the guard is on. A click that onClicked reports as handled (true) turns
     * the guard on for every guarded listener, so a double tap cannot start two actions.
     */
    public static abstract class GuardedOnClickListener implements View.OnClickListener {

        public abstract boolean onClicked();

        @Override
        public final void onClick(View v) {
            if (SystemClock.elapsedRealtime() < guardedUntil) {
                return;
            }
            if (onClicked()) {
                guardedUntil = SystemClock.elapsedRealtime() + GUARD_MILLIS;
            }
        }
    }
}
