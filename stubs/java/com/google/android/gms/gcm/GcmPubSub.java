// Stand-in for com.google.android.gms.gcm.GcmPubSub (Google Play services, not served by any
// registry): subscribing records the topic in SharedPreferences.
package com.google.android.gms.gcm;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;

import java.io.IOException;
import java.util.HashSet;
import java.util.Set;

public class GcmPubSub {
    private static final String PREFS = "com.google.android.gms.gcm";
    private static final String KEY_TOPICS = "topics";

    private final SharedPreferences preferences;

    private GcmPubSub(Context context) {
        preferences = context.getApplicationContext().getSharedPreferences(PREFS, Context.MODE_PRIVATE);
    }

    public static GcmPubSub getInstance(Context context) {
        return new GcmPubSub(context);
    }

    public void subscribe(String registrationToken, String topic, Bundle extras) throws IOException {
        synchronized (GcmPubSub.class) {
            Set<String> topics = new HashSet<>(preferences.getStringSet(KEY_TOPICS, new HashSet<String>()));
            topics.add(topic);
            preferences.edit().putStringSet(KEY_TOPICS, topics).commit();
        }
    }
}
