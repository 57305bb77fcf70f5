// Stand-in for io.fabric.sdk.android.Fabric (Fabric SDK, not served by any registry): there is no
// crash server to start; the kits report to the Android log on their own.
package io.fabric.sdk.android;

import android.content.Context;

public class Fabric {

    public static void with(Context context, Kit... kits) {
    }
}
