package br.com.lanlelio.smartcanvas.activities;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.view.View;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity.PermissionsRequest;
import org.robolectric.shadows.ShadowLooper;

import java.lang.reflect.Field;

import java.util.concurrent.Callable;

import br.com.lanlelio.smartcanvas.AppTest;
import br.com.lanlelio.smartcanvas.gcpnext.R;
import br.com.lanlelio.smartcanvas.helpers.GoogleLoginHelper;
import br.com.lanlelio.smartcanvas.managers.UserManager;
import br.com.lanlelio.smartcanvas.utils.ClickGuardUtils;
import br.com.lanlelio.smartcanvas.views.ResizableNavigationView;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class LoginActivityTest extends AppTest {

    /** A fresh install: the managers, the sign-in client and the click guard are process-wide, so an earlier test's state goes. */
    @Before
    public void freshStart() throws Exception {
        UserManager.getInstance(RuntimeEnvironment.getApplication()).clearUser();
        GoogleLoginHelper.getInstance().disconnect();
        Field guard = ClickGuardUtils.class.getDeclaredField("guardedUntil");
        guard.setAccessible(true);
        guard.setLong(null, 0);
    }

    @Test
    public void startShowsLoginScreen() {
        LoginActivity activity = Robolectric.buildActivity(LoginActivity.class).setup().get();
        ShadowLooper.idleMainLooper();
        assertTrue(activity.findViewById(R.id.button_anonymous_login).isShown());
    }

    @Test
    public void anonymousLoginOpensCardsList() throws Exception {
        assertNotNull(loginAnonymously());
    }

    @Test
    public void googleSignInOpensCardsListWithTheAccount() throws Exception {
        addGoogleAccount("ana@backend.example", "Ana Lima");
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
        addGoogleAccount("nobody", null); // an account the backend can't resolve to an e-mail
        final LoginActivity login = signInWithGoogle();
        assertEquals(login.getString(R.string.general_error_try_again), waitFor(new Callable<String>() {
            @Override
            public String call() {
                TextView text = (TextView) login.findViewById(android.support.design.R.id.snackbar_text);
                return text == null ? null : text.getText().toString();
            }
        }));
    }

    /** The device's Google account, in the AccountManager of the context the sign-in client was built with. */
    private static void addGoogleAccount(String email, String name) {
        AccountManager accounts = AccountManager.get(GoogleLoginHelper.getInstance().getApiClient().getContext());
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
        shadowOf(login).getNextStartedActivity(); // the system's permission dialog
        shadowOf(login.getApplication()).grantPermissions(request.requestedPermissions);
        login.onRequestPermissionsResult(request.requestCode, request.requestedPermissions,
                new int[] { PackageManager.PERMISSION_GRANTED, PackageManager.PERMISSION_GRANTED });
        return login;
    }
}
