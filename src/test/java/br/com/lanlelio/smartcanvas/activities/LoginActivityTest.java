package br.com.lanlelio.smartcanvas.activities;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

import br.com.lanlelio.smartcanvas.AppTest;
import br.com.lanlelio.smartcanvas.gcpnext.R;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class LoginActivityTest extends AppTest {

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
}
