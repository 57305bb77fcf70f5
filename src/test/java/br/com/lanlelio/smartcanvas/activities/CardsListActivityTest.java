package br.com.lanlelio.smartcanvas.activities;

import android.content.DialogInterface;
import android.content.Intent;
import android.support.design.widget.NavigationView;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import java.util.concurrent.Callable;
import java.util.concurrent.TimeUnit;

import br.com.lanlelio.smartcanvas.AppTest;
import br.com.lanlelio.smartcanvas.gcpnext.R;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class CardsListActivityTest extends AppTest {

    /** True once a shown TextView under the view holds the text. */
    static boolean shows(View view, String text) {
        if (view instanceof TextView && view.isShown() && ((TextView) view).getText().toString().contains(text)) return true;
        if (view instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) if (shows(((ViewGroup) view).getChildAt(i), text)) return true;
        return false;
    }

    static boolean waitForText(final android.app.Activity activity, final String text) throws Exception {
        return waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return shows(activity.getWindow().getDecorView(), text);
            }
        }) != null;
    }

    /** The home screen: through login, or straight on while a user from an earlier test is still signed in. */
    static CardsListActivity home() throws Exception {
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        ShadowLooper.idleMainLooper();
        View anonymous = login.findViewById(R.id.button_anonymous_login);
        if (anonymous != null) {
            anonymous.performClick();
            ShadowLooper.idleMainLooper();
            if (ShadowDialog.getLatestDialog() != null) pressDialogButton(DialogInterface.BUTTON_POSITIVE);
        }
        return Robolectric.buildActivity(CardsListActivity.class, nextStarted(login)).setup().get();
    }


    /** Picks a drawer item and lets its delayed opening run. */
    static void pick(CardsListActivity activity, int menuId) {
        ((NavigationView) activity.findViewById(R.id.menu_drawer)).getMenu().performIdentifierAction(menuId, 0);
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
    }




    @Test
    public void drawerSectionsShowTheirCards() throws Exception {
        CardsListActivity activity = home();
        assertTrue(waitForText(activity, "Opening keynote"));
        assertEquals(2, activity.getTabLayout().getTabCount());
        pick(activity, R.id.menu_speakers);
        assertTrue(waitForText(activity, "Ana Lima"));
        pick(activity, R.id.menu_information);
        assertTrue(waitForText(activity, "Wi-Fi"));
        pick(activity, R.id.menu_maps);
        assertTrue(waitForText(activity, "Level 1"));
    }

    @Test
    public void softwareNoticesOpenInTextViewer() throws Exception {
        CardsListActivity activity = home();
        pick(activity, R.id.menu_software_notices);
        Intent next = nextStarted(activity);
        assertEquals(TextViewerActivity.class.getName(), next.getComponent().getClassName());
        TextViewerActivity viewer = Robolectric.buildActivity(TextViewerActivity.class, next).setup().get();
        assertTrue(waitForText(viewer, "This app uses the following software"));
    }

    @Test
    public void urlViewerLoadsUrlAndClosesOnBlankOne() {
        String url = "https://backend.example/";
        UrlViewerActivity viewer = Robolectric.buildActivity(UrlViewerActivity.class,
                new Intent(RuntimeEnvironment.getApplication(), UrlViewerActivity.class).putExtra("url", url)).setup().get();
        assertEquals(url, shadowOf((WebView) viewer.findViewById(R.id.content_browser)).getLastLoadedUrl());
        UrlViewerActivity blank = Robolectric.buildActivity(UrlViewerActivity.class,
                new Intent(RuntimeEnvironment.getApplication(), UrlViewerActivity.class).putExtra("url", " ")).setup().get();
        assertTrue(blank.isFinishing());
    }
}
