/*
 * Exercises the push path end to end under Robolectric: a user signs in, the registration service
 * started by the cards list is run by hand, and push messages are then delivered straight to
 * NotificationListenerService as intent extras. The tests check the posted notifications, the
 * intent each one opens, the new-card flag in ConfigManager and the highlighted bell in the cards
 * list menu. The helpers are meant to be used in order: loginAndRegister first, then push, then
 * notifications. The ConfigManager and UserManager singletons outlive a test, so their persistent
 * storage is wiped after each one.
 */
package br.com.lanlelio.smartcanvas.services.notifications;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.preference.PreferenceManager;
import android.view.MenuItem;

import com.squareup.okhttp.OkHttpClient;
import com.squareup.okhttp.Request;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.List;
import java.util.concurrent.Callable;

import br.com.lanlelio.smartcanvas.AppTest;
import br.com.lanlelio.smartcanvas.activities.CardsDetailsActivity;
import br.com.lanlelio.smartcanvas.activities.CardsListActivity;
import br.com.lanlelio.smartcanvas.activities.NotificationsActivity;
import br.com.lanlelio.smartcanvas.gcpnext.R;
import br.com.lanlelio.smartcanvas.helpers.HttpHelper;
import br.com.lanlelio.smartcanvas.managers.ConfigManager;
import br.com.lanlelio.smartcanvas.managers.UserManager;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class PushNotificationsTest extends AppTest {

    static final String CARD = "{\"id\":601,\"mnemonic\":\"welcome\",\"title\":\"Welcome\",\"summary\":\"Doors open at 8\","
            + "\"contentProvider\":{\"id\":\"backend-seed\",\"contentId\":\"s601\"},"
            + "\"author\":{\"id\":\"1001\",\"displayName\":\"Moderator\",\"image\":{\"url\":\"https://storage.backend.example/download/storage/v1/b/seed/o/hall.png\"}},"
            + "\"community\":{\"id\":\"event\",\"displayName\":\"Event\"},"
            + "\"attachments\":[{\"type\":\"photo\",\"images\":[{\"url\":\"https://storage.backend.example/download/storage/v1/b/seed/o/map.png\"}]}]}";

    static Context app() {
        return RuntimeEnvironment.getApplication();
    }

    /** Logs in and runs the registration service that the cards list starts; returns the cards list. */
    static CardsListActivity loginAndRegister() throws Exception {
        // loginAnonymously comes from AppTest; it returns the cards list activity whose start
        // queues the registration service.
        CardsListActivity list = loginAnonymously();
        // Robolectric only records started services and does not run them, so the queue is drained
        // until the registration intent appears or nothing is left; other services queued before
        // it are skipped.
        Intent started;
        while ((started = shadowOf((android.app.Application) app()).getNextStartedService()) != null
                && !started.getComponent().getClassName().equals(RegistrationIntentService.class.getName())) { }
        // Null here means the cards list never started RegistrationIntentService, which fails the
        // test before anything else runs.
        assertNotNull(started);
        // Runs the intent service on the recorded intent; the start id of 1 and flags of 0 are
        // arbitrary, since only one command is delivered.
        Robolectric.buildIntentService(RegistrationIntentService.class, started).create().startCommand(0, 1);
        assertNotNull(waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                // Registration is treated as done only when both records agree: the default shared
                // preference flag and ConfigManager's uploaded-token flag must be true.
                return PreferenceManager.getDefaultSharedPreferences(app()).getBoolean("sentTokenToServer", false)
                        && ConfigManager.getInstance(app()).getGcmTokenUploaded();
            }
        }));
        return list;
    }

    /** Delivers a push as the push service does: it starts the listener with the message as extras. */
    static void push(String key, String value) {
        // The extras mirror a topic message: a "from" sender plus one payload key ("card", "match"
        // or "NOTIFICATION" in these tests) holding its value as a string.
        Intent intent = new Intent(app(), NotificationListenerService.class).putExtra("from", "/topics/sc-demo-broadcast").putExtra(key, value);
        // Creating and starting the service by hand delivers the message synchronously on the test
        // thread.
        Robolectric.buildService(NotificationListenerService.class, intent).create().startCommand(0, 1);
    }

    static List<Notification> notifications() throws Exception {
        return waitFor(new Callable<List<Notification>>() {
            @Override
            public List<Notification> call() {
                List<Notification> all = shadowOf((NotificationManager) app().getSystemService(Context.NOTIFICATION_SERVICE)).getAllNotifications();
                // An empty list is turned into null, which is the "nothing yet" value the waitFor
                // call is given.
                return all.isEmpty() ? null : all;
            }
        });
    }

    /** The managers outlive a test: the next one starts with no flags set. */
    @After
    public void clearFlags() {
        // Without this wipe, a flag such as the new-card notification set in one test would still
        // be true at the start of the next.
        ConfigManager.getInstance(app()).removeAllObjectsInPersistentStorage();
    }

    @Test
    public void registrationUploadsTheToken() throws Exception {
        loginAndRegister();
        // The token the device registered with is read from the signed-in user; it must exist
        // before it can be compared.
        String token = UserManager.getInstance(app()).getUser().getGCMToken();
        assertNotNull(token);
        // Asks the subscriptions endpoint, with the user's auth token, which registration token it
        // holds for this user. A match proves the registration service uploaded the token rather
        // than just storing it locally.
        Request request = new Request.Builder().url(HttpHelper.buildSubscriptionsUrl())
                .header("X-Auth-Token", UserManager.getInstance(app()).getUser().getAuthToken()).build();
        String body = new OkHttpClient().newCall(request).execute().body().string();
        assertEquals(token, new JSONObject(body).getString("registrationToken"));
    }

    @Test
    public void cardPushShowsNotificationAndMarksTheBell() throws Exception {
        CardsListActivity list = loginAndRegister();
        push("card", CARD);
        List<Notification> shown = notifications();
        assertNotNull(shown);
        // The card's title, "Welcome" in CARD, becomes the notification title.
        assertEquals("Welcome", shown.get(0).extras.getString(Notification.EXTRA_TITLE));
        // Tapping the notification must open the card's details, with the cards list named as the
        // parent so that Up navigation returns to the list.
        Intent open = shadowOf(shown.get(0).contentIntent).getSavedIntent();
        assertEquals(CardsDetailsActivity.class.getName(), open.getComponent().getClassName());
        assertEquals(CardsListActivity.class.getName(), open.getStringExtra("android.support.PARENT_ACTIVITY"));
        // Receiving a card sets the new-card flag, which is what turns the bell icon on the list's
        // menu to its highlighted drawable.
        assertTrue(ConfigManager.getInstance(app()).getNewCardNotification());
        MenuItem bell = shadowOf(list).getOptionsMenu().findItem(R.id.action_menu_notifications);
        assertEquals(R.drawable.ic_action_notifications_highlighted, shadowOf(bell.getIcon()).getCreatedFromResId());
        // Building the details screen from the notification's own intent proves that the intent
        // carries enough to show the card.
        final CardsDetailsActivity details = Robolectric.buildActivity(CardsDetailsActivity.class, open).setup().get();
        assertNotNull(await(details, text("Welcome")));
    }

    /** A card may come without its author: it shows, with no author photo. */
    @Test
    public void cardPushWithoutAuthorShowsNotification() throws Exception {
        loginAndRegister();
        // Starts from the full CARD and drops only "author", so the author is the only difference
        // from the test above.
        JSONObject card = new JSONObject(CARD);
        card.remove("author");
        push("card", card.toString());
        List<Notification> shown = notifications();
        assertNotNull(shown);
        assertEquals("Welcome", shown.get(0).extras.getString(Notification.EXTRA_TITLE));
    }

    @Test
    public void bellOpensTheListAndClearsTheFlag() throws Exception {
        CardsListActivity list = loginAndRegister();
        push("card", CARD);
        // The result is not checked here; the call just waits until the card notification has been
        // posted before the bell is used.
        notifications();
        // Clicking the bell must start NotificationsActivity, and opening that screen clears the
        // new-card flag.
        shadowOf(list).clickMenuItem(R.id.action_menu_notifications);
        Intent next = nextStarted(list);
        assertEquals(NotificationsActivity.class.getName(), next.getComponent().getClassName());
        final NotificationsActivity screen = Robolectric.buildActivity(NotificationsActivity.class, next).setup().get();
        assertFalse(ConfigManager.getInstance(app()).getNewCardNotification());
        // The received card's title must appear inside the notifications fragment container; it is
        // polled because the list may be filled after setup.
        assertNotNull(waitFor(() -> find(screen.findViewById(R.id.fragment_notifications_container), text("Welcome"))));
    }

    @Test
    public void matchPushShowsMatchNotification() throws Exception {
        loginAndRegister();
        push("match", "{\"person\":{\"alias\":\"ana-lima\",\"email\":\"ana@backend.example\",\"displayName\":\"Ana Lima\",\"tags\":[\"Cloud\"]}}");
        List<Notification> shown = notifications();
        assertNotNull(shown);
        // The expected text is the app's template with its person placeholder replaced by the
        // person's displayName, "Ana Lima".
        assertEquals(app().getString(R.string.match_notification_text).replace("### PERSON ###", "Ana Lima"),
                shown.get(0).extras.getString(Notification.EXTRA_TEXT));
    }

    @Test
    public void malformedPayloadIsDropped() throws Exception {
        loginAndRegister();
        // The first payload is not valid JSON; the second is a plain text notification sent right
        // after it.
        push("card", "{not json");
        push("NOTIFICATION", "Doors open");
        List<Notification> shown = notifications();
        // Exactly one notification means the broken card posted nothing, and the one shown is the
        // plain message.
        assertEquals(1, shown.size());
        assertEquals("Doors open", shown.get(0).extras.getString(Notification.EXTRA_TITLE));
        // The broken card must not set the new-card flag either.
        assertFalse(ConfigManager.getInstance(app()).getNewCardNotification());
    }
}
