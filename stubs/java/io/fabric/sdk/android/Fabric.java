// Stand-in for io.fabric.sdk.android.Fabric (Fabric SDK, not served by any registry): starts the
// given kits once per process; reporting goes to the Android log.
package io.fabric.sdk.android;

import android.content.Context;
import android.util.Log;

import java.util.Arrays;

public class Fabric {
    private static Fabric singleton;

    private final Kit[] kits;

    private Fabric(Kit[] kits) {
        this.kits = kits;
    }

    public static synchronized Fabric with(Context context, Kit... kits) {
        if (singleton == null) {
            singleton = new Fabric(kits);
            Log.i("Fabric", "Started with " + Arrays.toString(singleton.kits));
        }
        return singleton;
    }
}
