/*
 * Reacts to a refreshed instance ID token by starting RegistrationIntentService to fetch, store
 * and upload the new token.
 */
package br.com.lanlelio.smartcanvas.services.notifications;

import android.content.Intent;

public class InstanceIDListenerService extends com.google.android.gms.iid.InstanceIDListenerService {
    private static final String logTag = InstanceIDListenerService.class.getSimpleName();

    @Override
    public void onTokenRefresh() {
        Intent intent = new Intent(this, RegistrationIntentService.class);
        startService(intent);
    }
}
