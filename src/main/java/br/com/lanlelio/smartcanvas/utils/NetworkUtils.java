package br.com.lanlelio.smartcanvas.utils;

import android.annotation.TargetApi;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.os.PowerManager;
import android.util.Log;

import br.com.lanlelio.smartcanvas.helpers.AppHelper;

import com.path.android.jobqueue.network.NetworkEventProvider;
import com.path.android.jobqueue.network.NetworkUtil;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;

/**
 * Monitors network connectivity. Holds a singleton instance, and provide methods to initialize it,
 * based on any given {@link Context}.
 */
public class NetworkUtils implements NetworkEventProvider, NetworkUtil {

    private static NetworkUtils instance;

    /**
     * Connect timeout in milliseconds for the availability check, which is five seconds.
     */
    private static final Integer defaultTimeout = 5000;

    private final Context context;
    private ConnectivityManager connectivityManager;
    private List<NetworkEventProvider.Listener> listeners;

    private NetworkUtils(Context context) {
        // Only the application context is kept, so the singleton never holds on to an activity
        // that was passed in.
        this.context = context.getApplicationContext();
        connectivityManager = (ConnectivityManager) this.context.getSystemService(
                Context.CONNECTIVITY_SERVICE);
        listeners = new ArrayList<>();
        // Each constructed instance registers its own receiver, and nothing here unregisters it.
        registerConnectivityReceiver();
    }

    /**
     * Call this method once on your Application's {@code onCreate()} to initialize the instance.
     *
     * @param context Any given Android context to initialize the instance.
     */
    public static void init(Context context) {
        // Replaces any existing instance, whereas getInstance only creates one when none exists.
        instance = new NetworkUtils(context);
    }

    /**
     * Gets the global single instance of the singleton.
     *
     * @return The instance.
     */
    public static NetworkUtils getInstance(Context context) {
        // This is the fallback when init was not called. The context is used only on the first
        // call.
        if (instance == null) {
            instance = new NetworkUtils(context);
        }
        return instance;
    }

    /**
     * Checks whether the device is on IDLE mode.
     *
     * @param context {@code Context}.
     * @return {@code boolean} value of the idle state.
     */
    @TargetApi(Build.VERSION_CODES.M)
    public static boolean isDeviceIdle(Context context) {
        // isDeviceIdleMode exists only from API 23, so older devices are always reported as not
        // idle.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            PowerManager powerManager = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
            return powerManager.isDeviceIdleMode();
        }
        return false;
    }

    /**
     * Creates the filter for connectivity changes and, on API 23+, idle mode changes.
     *
     * @return The {@code IntentFilter} for the connectivity receiver.
     */
    @TargetApi(Build.VERSION_CODES.M)
    private static IntentFilter createIntentFilter() {
        IntentFilter intentFilter = new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            // Idle mode changes also trigger the receiver, so listeners are re-notified when the
            // device enters or leaves idle without a connectivity change.
            intentFilter.addAction(PowerManager.ACTION_DEVICE_IDLE_MODE_CHANGED);
        }
        return intentFilter;
    }

    // Re-registers the listener so it is held only once.
    @Override
    public void setListener(NetworkEventProvider.Listener listener) {
        // Removing first means a listener registered twice is still held, and notified, only once.
        removeListener(listener);
        addListener(listener);
    }

    public synchronized void addListener(NetworkEventProvider.Listener listener) {
        listeners.add(listener);
    }

    public synchronized void removeListener(NetworkEventProvider.Listener listener) {
        listeners.remove(listener);
    }

    /**
     * Usable network means the device is not idle and the active network is connected. Both must
     * hold.
     */
    @Override
    public boolean isConnected(Context context) {
        return !isDeviceIdle(context) && isConnected();
    }

    /**
     * Gets the active {@link NetworkInfo} descriptor.
     *
     * @return Returns a {@code NetworkInfo} object of the active connection.
     */
    public NetworkInfo getActiveNetworkInfo() {
        return connectivityManager.getActiveNetworkInfo();
    }

    /**
     * Indicates whether network connectivity exists.
     *
     * @return {@code boolean} value of the connection state.
     */
    public boolean isConnected() {
        // Any exception while reading network state is treated as disconnected.
        boolean connected = false;
        try {
            NetworkInfo activeNetwork = getActiveNetworkInfo();
            connected = activeNetwork != null && activeNetwork.isConnected();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return connected;
    }

    public void checkInternetAvailability(NetworkAvailabilityListener listener) {
        checkUrlAvailability("http://m.google.com", listener, defaultTimeout);
    }

    /**
     * Checks whether the network has access to a given URL.
     *
     * @param listener A {@link NetworkAvailabilityListener} to dispatch the result.
     * @param connectionTimeout A timeout, in milliseconds.
     */
    public void checkUrlAvailability(final String urlToTest, final NetworkAvailabilityListener listener,
                                     final Integer connectionTimeout) {
        // The request runs on a background thread, and the result is posted back to the main
        // thread.
        AppHelper.runInBackground(new Runnable() {
            public void run() {
                try {
                    URL url = new URL(urlToTest);
                    // Any HTTP response, including error codes such as 404 or 500, reports true.
                    // Only an exception reports false, with code -1.
                    int responseCode = requestResponseCode(url, connectionTimeout);
                    Log.i(NetworkUtils.class.getSimpleName(),
                            "isInternetAvailable: TRUE -> " + responseCode);
                    reportResult(true, responseCode);
                } catch (Exception e) {
                    Log.e(NetworkUtils.class.getSimpleName(),
                            "isInternetAvailable: FALSE -> " + e.getMessage(), e);
                    //noinspection MagicNumber
                    reportResult(false, -1);
                }
            }

            private int requestResponseCode(URL url, Integer timeout) throws IOException {
                @SuppressWarnings("CastToConcreteClass")
                HttpURLConnection urlConnection = (HttpURLConnection) url.openConnection();
                // Only the connect timeout is set here, so reading the response uses the
                // connection's default read timeout.
                try {
                    urlConnection.setConnectTimeout(timeout);
                    return urlConnection.getResponseCode();
                } finally {
                    urlConnection.disconnect();
                }

            }

            private void reportResult(final boolean isNetworkAvailable, final int resultCode) {
                AppHelper.postToMainThread(new Runnable() {
                    public void run() {
                        if (listener != null) {
                            listener.onNetworkAvailabilityChecked(isNetworkAvailable, resultCode,
                                    urlToTest);
                        }
                    }
                });
            }

        });
    }

    private void registerConnectivityReceiver() {
        BroadcastReceiver broadcastReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                if (listeners != null) {
                    for (Listener listener : listeners) {
                        // Each listener receives the combined idle-and-connected result of isConnected(Context), not
                        // the raw broadcast contents.
                        listener.onNetworkChange(isConnected(context));
                    }
                }
            }
        };
        // The receiver is registered on the application context, so it is not tied to any
        // activity's lifetime.
        context.getApplicationContext()
                .registerReceiver(broadcastReceiver, createIntentFilter());
    }

    public interface NetworkAvailabilityListener {
        void onNetworkAvailabilityChecked(boolean isAvailable, int responseCode, String url);
    }

}
