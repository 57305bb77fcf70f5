package br.com.lanlelio.smartcanvas.utils;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Build;
import android.provider.Settings;

import java.util.UUID;

/**
 * The device id and description sent to the backend (x-device-id / x-device-ua headers and the
 * device registration). Both are non-null.
 */
public class DeviceUtils {

    private static DeviceUtils instance;

    private final String deviceId;
    private final String deviceDescription;

    private DeviceUtils(Context context) {
        String id = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
        if (id == null || id.isEmpty()) {
            // No system id: a random one, kept so it stays the same on this install.
            SharedPreferences preferences = context.getSharedPreferences("DeviceUtils", Context.MODE_PRIVATE);
            id = preferences.getString("device_id", null);
            if (id == null) {
                id = UUID.randomUUID().toString();
                preferences.edit().putString("device_id", id).commit();
            }
        }
        deviceId = id;
        deviceDescription = String.format("%s %s (Android %s; API %d)",
                Build.MANUFACTURER, Build.MODEL, Build.VERSION.RELEASE, Build.VERSION.SDK_INT);
    }

    /**
     * Call once from the Application's onCreate, before any request is built.
     */
    public static void init(Context context) {
        instance = new DeviceUtils(context.getApplicationContext());
    }

    public static DeviceUtils getInstance() {
        return instance;
    }

    public String getDeviceId() {
        return deviceId;
    }

    public String getDeviceDescription() {
        return deviceDescription;
    }
}
