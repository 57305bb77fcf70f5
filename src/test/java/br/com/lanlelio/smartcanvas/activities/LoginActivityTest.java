/*
 * Robolectric tests of the login screen and the session that follows: anonymous and Google
 * sign-in, logout, token refresh and session expiry. The app's managers are process-wide and keep
 * the application from the JVM's first test, so screens they start are read through reflection
 * from that application's instrumentation, not from the current activity's shadow. A @Before step
 * resets the sign-in client and clears that instrumentation's recorded starts, so each test sees
 * only its own. The session tests alter the stored tokens through UserManager and then force a
 * reload, watching either for the replayed call or for a return to the login screen.
 */
package br.com.lanlelio.smartcanvas.activities;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Activity;
import android.app.ActivityThread;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.view.View;
import android.support.design.widget.NavigationView;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowActivity.PermissionsRequest;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.util.ReflectionHelpers;

import java.util.ArrayList;
import java.util.concurrent.Callable;
import java.util.concurrent.TimeUnit;

import br.com.lanlelio.smartcanvas.AppTest;
import br.com.lanlelio.smartcanvas.StartApp;
import br.com.lanlelio.smartcanvas.gcpnext.R;
import br.com.lanlelio.smartcanvas.helpers.GoogleLoginHelper;
import br.com.lanlelio.smartcanvas.helpers.HttpHelper;
import br.com.lanlelio.smartcanvas.managers.UserManager;
import br.com.lanlelio.smartcanvas.models.user.User;
import br.com.lanlelio.smartcanvas.views.ResizableNavigationView;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class LoginActivityTest extends AppTest {

    /** The sign-in client is process-wide too (AppTest forgets the user and the click guard), so an earlier test's state goes. */
    @Before
    public void freshStart() throws Exception {
        GoogleLoginHelper.getInstance().disconnect();
        GoogleLoginHelper.getInstance().clearActivityAndCallback(); // an earlier test's login fragment is never destroyed
        // Without this, a start recorded by an earlier test would be read as this test's next
        // screen.
        ReflectionHelpers.callInstanceMethod(managersInstrumentation(), "clearNextStartedActivities");
    }

    @Test
    public void startShowsLoginScreen() throws Exception {
        LoginActivity activity = Robolectric.buildActivity(LoginActivity.class).setup().get();
        ShadowLooper.idleMainLooper();
        assertTrue(activity.findViewById(R.id.button_anonymous_login).isShown());
        assertTrue(activity.findViewById(R.id.smartcanvas_logo).isShown());
        activity.findViewById(R.id.smartcanvas_logo).performClick();
        // The logo opens the powered-by URL, which is checked as the started intent's data.
        assertEquals(activity.getString(R.string.url_powered_by_smartcanvas), nextStarted(activity).getDataString());
    }

    @Test
    public void anonymousLoginOpensCardsList() throws Exception {
        assertNotNull(loginAnonymously());
    }

    @Test
    public void googleSignInOpensCardsListWithTheAccount() throws Exception {
        addGoogleAccount("ana@backend.example", "Ana Lima");
        // The sign-in uses the single account just added, so the header must show its name and
        // e-mail.
        LoginActivity login = signInWithGoogle();
        Intent next = nextStarted(login);
        assertEquals(CardsListActivity.class.getName(), next.getComponent().getClassName());
        CardsListActivity cards = Robolectric.buildActivity(CardsListActivity.class, next).setup().get();
        View header = ((ResizableNavigationView) cards.findViewById(R.id.menu_drawer)).getHeaderView();
        assertEquals("Ana Lima", ((TextView) header.findViewById(R.id.menu_user_name)).getText().toString());
        assertEquals("ana@backend.example", ((TextView) header.findViewById(R.id.menu_user_email)).getText().toString());
    }

    @Test
    public void refusedLoginShowsError() throws Exception {
        // A null display name leaves the account without that user data.
        addGoogleAccount("nobody", null); // an account the backend can't resolve to an e-mail
        assertSnackbar(signInWithGoogle(), R.string.general_error_try_again);
    }

    @Test
    public void logoutRevokesTheTokenAndOpensLogin() throws Exception {
        CardsListActivity cards = loginAnonymously();
        final User user = UserManager.getInstance(cards).getUser();
        ((NavigationView) cards.findViewById(R.id.menu_drawer)).getMenu().performIdentifierAction(R.id.menu_logout, 0);
        // One second on the clock lets the drawer close and the delayed logout item open its
        // confirmation.
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS); // the item opens after the drawer closes
        pressDialogButton(DialogInterface.BUTTON_POSITIVE);
        Intent next = nextStartedByManagers();
        assertEquals(LoginActivity.class.getName(), next.getComponent().getClassName());
        assertFalse(UserManager.getInstance(cards).isLogged());
        assertNotNull(waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() throws Exception {
                // The old user's refresh token is sent again until the server answers 401, which
                // marks it revoked.
                return HttpHelper.executeCall(HttpHelper.refreshTokenCall(user)).code() == 401; // revoked
            }
        }));
    }

    @Test
    public void expiredTokenIsRefreshedAndTheCallReplayed() throws Exception {
        final CardsListActivity cards = loginAnonymously();
        // Only the access token is spoiled, so a refresh can still succeed.
        final String expired = expireSession(false);
        cards.findViewById(R.id.toolbar).performLongClick(); // reloads the list from the backend
        assertNotNull(waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                // Both checks are needed: a new token proves a refresh happened, and the keynote
                // text proves the reload went through afterwards.
                return !expired.equals(UserManager.getInstance(cards).getUser().getAuthToken())
                        && StartApp.texts(cards.getWindow().getDecorView(), new ArrayList<String>()).contains("Opening keynote");
            }
        }));
    }

    @Test
    public void failedRefreshEndsTheSession() throws Exception {
        CardsListActivity cards = loginAnonymously();
        // Spoiling the refresh token as well makes the refresh fail.
        expireSession(true);
        cards.findViewById(R.id.toolbar).performLongClick();
        Intent next = nextStartedByManagers();
        assertEquals(LoginActivity.class.getName(), next.getComponent().getClassName());
        // The intent clears the task, which ends the cards list as the system would; left alive, its failed reload's own
        // snackbar could come after the login screen's and replace it (one snackbar shows at a time, app-wide).
        ((ActivityController<?>) ReflectionHelpers.getField(Shadow.extract(cards), "controller")).pause().stop().destroy();
        assertSnackbar(Robolectric.buildActivity(LoginActivity.class, next).setup().get(), R.string.general_session_expired);
    }

    private static void assertSnackbar(final Activity activity, int message) throws Exception {
        // Polls for the design library's snackbar text view, which stays null until a snackbar
        // shows; if waitFor gives up, the expected text is compared with null and the test fails.
        assertEquals(activity.getString(message), waitFor(new Callable<String>() {
            @Override
            public String call() {
                TextView text = (TextView) activity.findViewById(android.support.design.R.id.snackbar_text);
                return text == null ? null : text.getText().toString();
            }
        }));
    }

    /** The activity the app's managers start next. */
    private static Intent nextStartedByManagers() throws Exception {
        return waitFor(new Callable<Intent>() {
            @Override
            public Intent call() {
                // The call goes through reflection because the shadow is returned as a plain
                // Object.
                return ReflectionHelpers.callInstanceMethod(managersInstrumentation(), "getNextStartedActivity");
            }
        });
    }

    /** The app's managers are process-wide and keep the application of the JVM's first test, whose instrumentation records their starts. */
    private static Object managersInstrumentation() {
        // UserManager's context field holds the first test's application; its base context's main
        // thread owns the instrumentation whose shadow records starts.
        Context app = ReflectionHelpers.getField(UserManager.getInstance(RuntimeEnvironment.getApplication()), "context");
        ActivityThread thread = ReflectionHelpers.getField(((ContextWrapper) app).getBaseContext(), "mMainThread");
        return Shadow.extract(thread.getInstrumentation());
    }

    /** Spoils the stored access token's signature (and drops the refresh token's validity): the token the backend no longer takes. */
    private static String expireSession(boolean refreshTooOld) {
        UserManager users = UserManager.getInstance(RuntimeEnvironment.getApplication());
        User user = users.getUser();
        String token = user.getAuthToken();
        // Keeps everything up to and including the last dot and swaps what follows, so "a.b.c"
        // becomes "a.b.expired"; a token with no dot becomes just "expired".
        user.setAuthToken(token.substring(0, token.lastIndexOf('.') + 1) + "expired");
        if (refreshTooOld) user.setRefreshToken("revoked");
        // Storing the user makes the next backend call send the altered tokens.
        users.setUser(user);
        return user.getAuthToken();
    }

    /** The device's Google account, in the AccountManager of the context the sign-in client was built with. */
    private static void addGoogleAccount(String email, String name) {
        AccountManager accounts = AccountManager.get(GoogleLoginHelper.getInstance().getApiClient().getContext());
        // Clearing earlier accounts of this type leaves only the new one for the sign-in to pick.
        for (Account old : accounts.getAccountsByType("com.google")) accounts.removeAccountExplicitly(old);
        Account account = new Account(email, "com.google");
        shadowOf(accounts).addAccount(account);
        accounts.setUserData(account, "displayName", name);
    }

    /** Opens the login screen, taps the Google button and grants the permissions it asks for. */
    private static LoginActivity signInWithGoogle() {
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        ShadowLooper.idleMainLooper();
        login.findViewById(R.id.button_sign_in_google).performClick();
        PermissionsRequest request = shadowOf(login).getLastRequestedPermission();
        // Takes off the intent that the permission request started, so it is never read as the
        // next screen.
        shadowOf(login).getNextStartedActivity(); // the system's permission dialog
        shadowOf(login.getApplication()).grantPermissions(request.requestedPermissions);
        // Reports the grant back as the system would once its dialog closes, with one granted
        // result for each of two permissions.
        login.onRequestPermissionsResult(request.requestCode, request.requestedPermissions,
                new int[] { PackageManager.PERMISSION_GRANTED, PackageManager.PERMISSION_GRANTED });
        return login;
    }
}
