package br.com.lanlelio.smartcanvas.activities;

import android.app.Activity;
import android.content.Intent;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Scanner;
import java.util.concurrent.Callable;

import br.com.lanlelio.smartcanvas.AppTest;
import br.com.lanlelio.smartcanvas.activities.base.BaseActivity;
import br.com.lanlelio.smartcanvas.gcpnext.R;
import br.com.lanlelio.smartcanvas.managers.UserManager;
import br.com.lanlelio.smartcanvas.views.CardView;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class CardsDetailsActivityTest extends AppTest {

    static <T extends View> T find(View root, Class<T> type) {
        if (type.isInstance(root) && root.isShown()) return type.cast(root);
        if (root instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
                T found = find(((ViewGroup) root).getChildAt(i), type);
                if (found != null) return found;
            }
        return null;
    }

    static <T extends View> T waitForView(final Activity activity, final Class<T> type) throws Exception {
        return waitFor(new Callable<T>() {
            @Override
            public T call() {
                return find(activity.getWindow().getDecorView(), type);
            }
        });
    }

    /** The cards list, reached by an anonymous login, or straight from the login screen once a user is kept. */
    static CardsListActivity cardsList() throws Exception {
        if (!UserManager.getInstance(RuntimeEnvironment.getApplication()).isLogged()) return loginAnonymously();
        Intent next = nextStarted(Robolectric.buildActivity(LoginActivity.class).setup().get());
        return Robolectric.buildActivity(CardsListActivity.class, next).setup().get();
    }

    /** Logs in, taps the first card of Schedule and opens the details screen it starts. */
    static CardsDetailsActivity openFirstCard() throws Exception {
        CardsListActivity list = cardsList();
        CardView card = waitForView(list, CardView.class);
        assertNotNull(card);
        card.findViewById(R.id.card_view_container).performClick();
        Intent next = nextStarted(list);
        assertNotNull(next);
        assertEquals(CardsDetailsActivity.class.getName(), next.getComponent().getClassName());
        return Robolectric.buildActivity(CardsDetailsActivity.class, next).setup().get();
    }

    /** Taps a toolbar menu item of the activity once it shows and is enabled. */
    static void clickMenu(Activity activity, final int id) throws Exception {
        final Toolbar toolbar = find(activity.getWindow().getDecorView(), Toolbar.class);
        MenuItem item = waitFor(new Callable<MenuItem>() {
            @Override
            public MenuItem call() {
                MenuItem item = toolbar.getMenu().findItem(id);
                return item != null && item.isVisible() && item.isEnabled() ? item : null;
            }
        });
        assertNotNull(item);
        toolbar.getMenu().performIdentifierAction(id, 0);
    }

    /** The card as the server renders it for the app's user. */
    static String serverCard(BaseActivity activity, String mnemonic) throws Exception {
        HttpURLConnection c = (HttpURLConnection) new URL("https://backend.example/api/demo/v1/cards/" + mnemonic).openConnection();
        c.setRequestProperty("X-Auth-Token", activity.getCurrentUser().getAuthToken());
        if (c.getResponseCode() != 200) return "";
        try (Scanner in = new Scanner(c.getInputStream(), "UTF-8")) {
            return in.useDelimiter("\\A").next();
        }
    }

    static void waitForServer(final BaseActivity activity, final String mnemonic, final String part) throws Exception {
        assertNotNull(waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() throws Exception {
                return serverCard(activity, mnemonic).contains(part);
            }
        }));
    }

    @Test
    public void likeFromDetailsReachesServer() throws Exception {
        CardsDetailsActivity details = openFirstCard();
        clickMenu(details, R.id.action_like);
        waitForServer(details, "opening-keynote", "\"like\":true");
    }

    @Test
    public void pinFromSearchedListReachesBookmarks() throws Exception {
        cardsList();
        Intent search = new Intent(RuntimeEnvironment.getApplication(), CardsSearchActivity.class).putExtra(CardsSearchActivity.EXTRA_QUERY, "pipelines");
        CardsSearchActivity list = Robolectric.buildActivity(CardsSearchActivity.class, search).setup().get();
        CardView card = waitForView(list, CardView.class);
        final View pin = card.findViewById(R.id.card_pin_action);
        pin.performClick();
        waitForServer(list, "user/pins", "\"mnemonic\":\"data-pipelines\"");
        assertTrue(pin.isActivated() && pin.isEnabled());
    }

    @Test
    public void shareSendsTheCardsUrl() throws Exception {
        CardsDetailsActivity details = openFirstCard();
        clickMenu(details, R.id.action_share);
        Intent chooser = nextStarted(details);
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertTrue(send.getStringExtra(Intent.EXTRA_TEXT).contains("/card/opening-keynote"));
    }

    @Test
    public void tapOpensDetails() throws Exception {
        CardsDetailsActivity details = openFirstCard();
        assertNotNull(waitForView(details, br.com.lanlelio.smartcanvas.views.CardContentsView.class));
    }
}
