/*
 * Wraps ThemeManager so a caller receives a single theme result on the main thread. loadTheme and
 * loadThemeIfEmpty each build a list of at most one request, size a CountDownLatch to it, run the
 * request and hand off to awaitResult, which waits in the background and then posts onSuccess or
 * onError. ThemeManager answers through this class's own onSuccess and onError, which store the
 * theme or error in shared fields and count the latch down. Each load call resets theme, error and
 * latch before starting.
 */
package br.com.lanlelio.smartcanvas.helpers;

import android.content.Context;

import br.com.lanlelio.smartcanvas.managers.ThemeManager;
import br.com.lanlelio.smartcanvas.models.themes.Theme;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;

public class SettingsManagerHelper implements ThemeManager.ThemeManagerCallback {

    public interface SettingsCallback {
        public void onSuccess(Theme theme);
        public void onError(Exception error);
    }

    private ThemeManager themeManager;

    private Theme theme;
    private CountDownLatch latch;
    private Exception error;

    public SettingsManagerHelper(Context context) {
        themeManager = ThemeManager.getInstance(context, false);
    }

    public boolean isThemeSet() {
        return themeManager.hasTheme();
    }

    /**
     * Returns this so the call can be chained before a load.
     */
    public SettingsManagerHelper reloadTheme() {
        themeManager.applyPendingTheme(true, true);
        return this;
    }

    /**
     * Refreshes only when a theme already exists, and then fetchPendingTheme's answer replaces it.
     * With no theme the latch starts at zero, so the callback receives onSuccess with null right
     * after the background hop.
     */
    public void loadTheme(SettingsCallback callback) {
        List<Runnable> requests = new ArrayList<>(1);
        error = null;

        theme = themeManager.getTheme();
        if(theme != null) {
            requests.add(new Runnable() {
                @Override
                public void run() {
                    themeManager.fetchPendingTheme(SettingsManagerHelper.this, true);
                }
            });
        }

        // Created before the request runs, so a ThemeManager that answers synchronously still
        // counts down this latch.
        latch = new CountDownLatch(requests.size());
        for(Runnable request : requests) {
            request.run();
        }

        awaitResult(callback);
    }

    /**
     * With a cached theme, the callback receives it without any request; with none, updateTheme is
     * asked for one and its answer is delivered.
     */
    public void loadThemeIfEmpty(SettingsCallback callback) {
        List<Runnable> requests = new ArrayList<>(1);
        error = null;

        theme = themeManager.getTheme();
        if(theme == null) {
            requests.add(new Runnable() {
                @Override
                public void run() {
                    themeManager.updateTheme(SettingsManagerHelper.this, true, true);
                }
            });
        }

        latch = new CountDownLatch(requests.size());
        for(Runnable request : requests) {
            request.run();
        }

        awaitResult(callback);
    }

    /**
     * Ignores answers that arrive before any load has created a latch.
     */
    private synchronized void onRequestDone() {
        if(latch != null) {
            latch.countDown();
        }
    }

    /**
     * Theme and error are read on the main thread after the latch opens, so the values delivered
     * are whatever the ThemeManager answers last stored; a stored error wins over a theme.
     */
    private synchronized void awaitResult(final SettingsCallback callback) {
        if(latch != null) {
            AppHelper.runInBackground(new Runnable() {
                @Override
                public void run() {
                    try {
                        latch.await();
                        AppHelper.postToMainThread(new Runnable() {
                            @Override
                            public void run() {
                                if(error != null) {
                                    if(callback != null) {
                                        callback.onError(error);
                                    }
                                } else {
                                    if(callback != null) {
                                        callback.onSuccess(theme);
                                    }
                                }
                            }
                        });
                    } catch (final InterruptedException e) {
                        AppHelper.postToMainThread(new Runnable() {
                            @Override
                            public void run() {
                                if (callback != null) {
                                    callback.onError(e);
                                }
                            }
                        });
                    }
                }
            });
        }
    }

    @Override
    public void onSuccess(Theme theme) {
        // Replaces the cached theme read at the start of the load.
        this.theme = theme;
        onRequestDone();
    }

    @Override
    public void onError(Exception error) {
        this.error = error;
        onRequestDone();
    }
}
