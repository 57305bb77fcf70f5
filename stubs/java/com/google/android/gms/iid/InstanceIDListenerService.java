// Stand-in for com.google.android.gms.iid.InstanceIDListenerService (Google Play services, not
// served by any registry): a Service whose start means "the token must be refreshed", so each start
// calls onTokenRefresh(), as the push service would.
package com.google.android.gms.iid;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

public class InstanceIDListenerService extends Service {

    public void onTokenRefresh() {
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        onTokenRefresh();
        stopSelf(startId);
        return START_NOT_STICKY;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
