// Stand-in for com.google.android.gms.gcm.GcmPubSub (Google Play services, not served by any
// registry): there is no push server to subscribe to; whoever delivers a push starts the app's
// listener service with the message's topic as its "from" extra.
package com.google.android.gms.gcm;

import android.content.Context;
import android.os.Bundle;

import java.io.IOException;

public class GcmPubSub {

    public static GcmPubSub getInstance(Context context) {
        return new GcmPubSub();
    }

    public void subscribe(String registrationToken, String topic, Bundle extras) throws IOException {
    }
}
