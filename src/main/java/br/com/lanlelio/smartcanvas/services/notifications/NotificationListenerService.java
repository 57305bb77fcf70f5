/*
 * Receives push messages and turns each recognized bundle key into an action. Card and match
 * payloads are parsed into model objects, shown as system notifications, flagged in ConfigManager
 * and announced on the EventBus. NOTIFICATION, TOAST and LOG carry plain text for a generic
 * notification, a toast or a debug log line. The static notify methods are public, so other
 * callers can run the same show, flag and post path with already parsed objects. Match
 * notifications are deduplicated through MatchesManager: a match is recorded as presented when
 * first shown and rejected afterwards.
 */
package br.com.lanlelio.smartcanvas.services.notifications;

import android.content.Context;
import android.os.Bundle;
import android.util.Log;
import android.widget.Toast;

import br.com.lanlelio.smartcanvas.activities.base.BaseActivity;
import br.com.lanlelio.smartcanvas.helpers.AppHelper;
import br.com.lanlelio.smartcanvas.managers.ConfigManager;
import br.com.lanlelio.smartcanvas.managers.MatchesManager;
import br.com.lanlelio.smartcanvas.managers.UserManager;
import br.com.lanlelio.smartcanvas.models.cards.helpers.MatchCardHelper;
import br.com.lanlelio.smartcanvas.models.notifications.CardNotification;
import br.com.lanlelio.smartcanvas.models.user.User;
import br.com.lanlelio.smartcanvas.utils.NotificationUtils;

import com.google.android.gms.gcm.GcmListenerService;

import de.greenrobot.event.EventBus;

import org.apache.commons.lang3.StringUtils;
import org.json.JSONObject;

public class NotificationListenerService extends GcmListenerService {
    private static final String logTag = NotificationListenerService.class.getSimpleName();

    public static void showNotification(Context context, String data) {
        NotificationUtils notificationUtils = NotificationUtils.create(context);
        notificationUtils.showMessageNotification(data);
    }

    /**
     * onMessageReceived runs on a background thread and Toast needs a thread with a Looper, so the
     * call is posted to the main thread; context and data are final so the Runnable can capture
     * them.
     */
    private static void showToast(final Context context, final String data) {
        AppHelper.postToMainThread(new Runnable() {
            @Override
            public void run() {
                Toast.makeText(context, data, Toast.LENGTH_LONG).show();
            }
        });
    }

    private static void logDebugMessage(final Context context, final String data) {
        Log.d("DEBUG_LOG_MESSAGE", data);
    }

    /**
     * Shows the notification first, then sets the new-card flag and posts the event, so
     * subscribers see the flag already set.
     */
    public static void notifyCard(Context context, CardNotification cardNotification) {
        if (isCardNotificationValid(context, cardNotification)) {
            NotificationUtils notificationUtils = NotificationUtils.create(context);
            notificationUtils.showCardNotification(cardNotification);

            storeCardNotification(context, cardNotification);
        }
    }

    public static void notifyMatch(Context context, MatchCardHelper matchNotification) {
        if (isMatchNotificationValid(context, matchNotification)) {
            NotificationUtils notificationUtils = NotificationUtils.create(context);
            notificationUtils.showMatchNotification(matchNotification);

            storeMatchNotification(context, matchNotification);
        }
    }

    private static boolean isCardNotificationValid(Context context, CardNotification cardNotification) {
        return context != null && cardNotification != null;
    }

    private static boolean isMatchNotificationValid(Context context, MatchCardHelper matchNotification) {
        // A match already recorded as presented is rejected, so each match is shown once.
        return context != null && matchNotification != null && !MatchesManager.getInstance(context).isMatchFeedbackPresented(matchNotification);
    }

    private static void storeCardNotification(Context context, CardNotification cardNotification){
        ConfigManager.getInstance(context).setNewCardNotification( true );

        EventBus.getDefault().post(BaseActivity.EventAction.notificationReceivedAction(cardNotification));
    }

    private static void storeMatchNotification(Context context, MatchCardHelper matchNotification){
        ConfigManager.getInstance(context).setNewMatchNotification( true );
        // Recording the match here is what isMatchNotificationValid checks later; without it a
        // repeated match payload would notify again.
        MatchesManager.getInstance(context).addMatchFeedbackPresented( matchNotification );

        EventBus.getDefault().post(BaseActivity.EventAction.notificationReceivedAction(matchNotification));
    }

    @Override
    public void onMessageReceived(String from, Bundle data) {
        Log.i(logTag, String.format("onMessageReceived: %s (%s)", from, data.toString()));

        Log.i(logTag, "Getting Saved GCM Token");
        UserManager userManager = UserManager.getInstance(this);
        User user = userManager.getUser();

        // Messages are dropped without notice when there is no stored user or the user has no push
        // token yet.
        if (user != null && !StringUtils.isEmpty(user.getGCMToken())) {
            try {
                // Keys are checked separately in a fixed order, so one bundle may trigger several
                // actions; an exception, such as malformed card JSON, skips every later key in the
                // same bundle.
                if (data.containsKey("card")) {
                    String cardRawData = data.getString("card");
                    JSONObject cardJSON = new JSONObject(cardRawData);
                    CardNotification cardNotification = new CardNotification(cardJSON);

                    notifyCard(this, cardNotification);
                }

                if (data.containsKey("match")) {
                    String matchRawData = data.getString("match");
                    JSONObject matchJSON = new JSONObject(matchRawData);
                    MatchCardHelper matchNotification = new MatchCardHelper(matchJSON);

                    notifyMatch(this, matchNotification);
                }

                if (data.containsKey("NOTIFICATION")) {
                    String notificationData = data.getString("NOTIFICATION");
                    showNotification(this, notificationData);
                }

                if (data.containsKey("TOAST")) {
                    String notificationData = data.getString("TOAST");
                    showToast(this, notificationData);
                }

                if (data.containsKey("LOG")) {
                    String logData = data.getString("LOG");
                    logDebugMessage(this, logData);
                }
            } catch (Exception e) {
                Log.e(logTag, "Bundle Content Has Probably Null Or Broken Value(s).", e);
            }
        }
    }
}
