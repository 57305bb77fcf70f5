package br.com.lanlelio.smartcanvas;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.apache.commons.lang3.reflect.FieldUtils;
import org.junit.After;
import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowLooper;

import de.greenrobot.event.EventBus;

import java.lang.reflect.Field;
import java.util.concurrent.Callable;
import java.util.concurrent.TimeUnit;
import java.util.function.Predicate;

import backend.Backend;
import br.com.lanlelio.smartcanvas.activities.CardsListActivity;
import br.com.lanlelio.smartcanvas.activities.LoginActivity;
import br.com.lanlelio.smartcanvas.gcpnext.R;
import br.com.lanlelio.smartcanvas.managers.JobsManager;
import br.com.lanlelio.smartcanvas.managers.MatchesManager;
import br.com.lanlelio.smartcanvas.managers.UserManager;
import br.com.lanlelio.smartcanvas.utils.ClickGuardUtils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

/**
 * Base of the app's tests: the backend stand-in runs for each test class, the app starts as the
 * Android host starts it, and the main looper is run while the app's background work goes on.
 */
public abstract class AppTest {

    @BeforeClass
    public static void startBackend() throws Exception {
        ShadowLog.stream = System.out;
        Backend.start();
    }

    @AfterClass
    public static void stopBackend() throws Exception {
        Backend.stop();
    }

    /** EventBus is static too: a delivery message the last test left in the main looper, whose queue each test empties, would keep its poster waiting for ever. */
    @Before
    public void reviveEventBus() throws Exception {
        FieldUtils.writeField(FieldUtils.readField(EventBus.getDefault(), "mainThreadPoster", true), "handlerActive", false, true);
    }

    /** The app keeps its user, its matches flags (instructions and match feedback shown), and its click guard on a clock each test restarts, in static fields: each test logs in anew. */
    @After
    public void forgetUser() throws Exception {
        UserManager.getInstance().clearUser();
        MatchesManager.getInstance().removeAllObjectsInPersistentStorage();
        Field guard = ClickGuardUtils.class.getDeclaredField("guardedUntil");
        guard.setAccessible(true);
        guard.setLong(null, 0);
        // JobsManager keeps the job queue of the app it was made with: the next test's app brings its own.
        Object jobs = FieldUtils.readStaticField(JobsManager.class, "instance", true);
        if (jobs != null) EventBus.getDefault().unregister(jobs);
        FieldUtils.writeStaticField(JobsManager.class, "instance", null, true);
    }

    /** Keeps the key of the last job whose status of the given kind was posted. */
    public static class JobListener {
        private final Class<? extends JobsManager.JobStatusIndicator> kind;
        public volatile String job;

        public JobListener(Class<? extends JobsManager.JobStatusIndicator> kind) {
            this.kind = kind;
        }

        public void onEvent(JobsManager.JobStatusIndicator<?> indicator) {
            if (kind.isInstance(indicator)) job = indicator.getJob().getJobKey();
        }
    }

    /** Runs the main looper until the value is non-null (background threads and HTTP go on meanwhile), at most 10 s. */
    public static <T> T waitFor(Callable<T> value) throws Exception {
        for (int i = 0; i < 100; i++) {
            // The app's clock (SystemClock, and System.nanoTime in its code and libraries) moves on with the wait.
            ShadowLooper.idleMainLooper(100, TimeUnit.MILLISECONDS);
            T result = value.call();
            if (result != null && !Boolean.FALSE.equals(result)) return result;
            Thread.sleep(100);
        }
        return null;
    }

    /** The first shown view under the root that matches, or null. */
    public static View find(View root, Predicate<View> match) {
        if (root.isShown() && match.test(root)) return root;
        if (root instanceof ViewGroup) for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
            View found = find(((ViewGroup) root).getChildAt(i), match);
            if (found != null) return found;
        }
        return null;
    }

    /** A text view showing exactly this text. */
    public static Predicate<View> text(String text) {
        return v -> v instanceof TextView && text.equals(((TextView) v).getText().toString());
    }

    /** Waits for a shown view of the activity that matches. */
    public static View await(Activity activity, Predicate<View> match) throws Exception {
        return waitFor(() -> find(activity.getWindow().getDecorView(), match));
    }

    /** Presses a button of the dialog shown last. */
    public static void pressDialogButton(int which) {
        ShadowLooper.idleMainLooper();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(which).performClick();
        ShadowLooper.idleMainLooper();
    }

    /** Waits for the activity that the given one starts next. */
    public static Intent nextStarted(final Activity activity) throws Exception {
        return waitFor(new Callable<Intent>() {
            @Override
            public Intent call() {
                return shadowOf(activity).getNextStartedActivity();
            }
        });
    }

    /** Opens the launcher activity, logs in as an anonymous user and opens the cards list it leads to. */
    public static CardsListActivity loginAnonymously() throws Exception {
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        ShadowLooper.idleMainLooper();
        login.findViewById(R.id.button_anonymous_login).performClick();
        pressDialogButton(DialogInterface.BUTTON_POSITIVE);
        Intent next = nextStarted(login);
        assertNotNull(next);
        assertEquals(CardsListActivity.class.getName(), next.getComponent().getClassName());
        return Robolectric.buildActivity(CardsListActivity.class, next).setup().get();
    }
}
