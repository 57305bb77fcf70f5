/*
 * Gets the instance ID push token, stores it on the current user, queues an upload job when
 * needed, and subscribes the token to the tenant broadcast topic. On success or failure it records
 * the outcome in the default shared preferences under sentTokenToServer, then sends a local
 * registrationComplete broadcast. InstanceIDListenerService starts it when the token is refreshed.
 */
package br.com.lanlelio.smartcanvas.services.notifications;

import android.app.IntentService;
import android.content.Intent;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;

import br.com.lanlelio.smartcanvas.helpers.AppHelper;
import br.com.lanlelio.smartcanvas.managers.ConfigManager;
import br.com.lanlelio.smartcanvas.managers.UserManager;
import br.com.lanlelio.smartcanvas.managers.jobs.GCMTokenUploaderJob;
import br.com.lanlelio.smartcanvas.models.user.User;

import com.google.android.gms.gcm.GcmPubSub;
import com.google.android.gms.iid.InstanceID;

import java.io.IOException;

public class RegistrationIntentService extends IntentService {
    private static final String logTag = RegistrationIntentService.class.getSimpleName();
    /**
     * Built once at class load from the tenant id; topics lists every topic the token joins.
     */
    private static final String broadcastTopic = String.format("sc-%s-broadcast", AppHelper.getTenantId());
    private static final String[] topics = {broadcastTopic};

    public RegistrationIntentService() {
        super(logTag);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(this);

        try {
            // Locks on the static tag string so overlapping runs in this process do not interleave
            // the save, upload and subscribe steps.
            synchronized (logTag) {
                InstanceID instanceID = InstanceID.getInstance(this);
                // getToken blocks on the network, which the IntentService worker thread allows; a
                // failure lands in the catch and records sentTokenToServer as false.
                String token = instanceID.getToken("YOUR_GCM_SENDER_ID"
                        , "GCM"
                        , null);

                // Save and upload only when not yet registered or the token changed
                if (!ConfigManager.getInstance().getGcmTokenUploaded() || !token.equals(getSavedGcmToken())) {
                    // The save runs before the upload because the job is built from the stored
                    // user, which must already carry the new token.
                    saveGcmToken(token);
                    uploadGcmToken(token);
                }

                // Subscription runs on every pass, even when the token is unchanged.
                subscribeTopics(token);

                sharedPreferences.edit().putBoolean("sentTokenToServer", true).apply();
            }
        } catch (Exception e) {
            Log.d(logTag, "Failed To Complete Token Refresh", e);
            sharedPreferences.edit().putBoolean("sentTokenToServer", false).apply();
        }

        // Sent after both success and failure, so listeners must read sentTokenToServer to learn
        // the result.
        Intent registrationComplete = new Intent("registrationComplete");
        LocalBroadcastManager.getInstance(this).sendBroadcast(registrationComplete);
    }

    private void uploadGcmToken(final String token) {
        UserManager userManager = UserManager.getInstance(this);
        User user = userManager.getUser();

        GCMTokenUploaderJob gcmTokenUploaderJob = new GCMTokenUploaderJob(user);
        Log.i(RegistrationIntentService.logTag, "Uploading GCM Token: " + gcmTokenUploaderJob.getJobKey());
        AppHelper.getJobManager().addJob(gcmTokenUploaderJob);
    }

    /**
     * With no stored user this throws NullPointerException, which the caller's catch turns into a
     * failed registration.
     */
    private void saveGcmToken(final String token) {
        Log.i(logTag, "Saving GCM Token");
        UserManager userManager = UserManager.getInstance(this);
        User user = userManager.getUser();
        user.setGCMToken(token);
        user.save(userManager);
    }

    private String getSavedGcmToken() {
        Log.i(logTag, "Getting Saved GCM Token");
        UserManager userManager = UserManager.getInstance(this);
        User user = userManager.getUser();

        return user.getGCMToken();
    }

    /**
     * Each topic is prefixed with /topics/; an IOException stops the loop and marks the
     * registration as failed.
     */
    private void subscribeTopics(String token) throws IOException {
        for (String topic : topics) {
            GcmPubSub pubSub = GcmPubSub.getInstance(this);
            pubSub.subscribe(token, "/topics/" + topic, null);
        }
    }
}
