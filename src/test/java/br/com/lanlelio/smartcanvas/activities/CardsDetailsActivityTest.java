/*
 * Exercises the card details screen and the screens it leads to, and supplies the shared helpers
 * the other activity tests rely on. The helpers log in (optionally as a moderator, by changing the
 * device id first), open a search or the first card, tap toolbar menu items, and read a card
 * straight from the backend with the user's auth token. Each test acts through the UI, takes the
 * Intent a tap started, and builds the next activity from it with Robolectric. The effect is then
 * confirmed on screen or by polling the server until it shows the change.
 */
package br.com.lanlelio.smartcanvas.activities;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.pm.PackageManager;
import android.os.Environment;
import android.os.SystemClock;
import android.provider.Settings;
import android.support.v4.view.ViewPager;
import android.widget.TextView;
import android.content.Intent;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.graphics.drawable.Drawable;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.io.File;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Scanner;
import java.util.ArrayList;
import java.util.concurrent.Callable;

import br.com.lanlelio.smartcanvas.AppTest;
import br.com.lanlelio.smartcanvas.StartApp;
import br.com.lanlelio.smartcanvas.activities.base.BaseActivity;
import br.com.lanlelio.smartcanvas.gcpnext.R;
import br.com.lanlelio.smartcanvas.helpers.HttpHelper;
import br.com.lanlelio.smartcanvas.utils.DeviceUtils;
import br.com.lanlelio.smartcanvas.views.BlankStateView;
import br.com.lanlelio.smartcanvas.views.BlockImageView;
import br.com.lanlelio.smartcanvas.views.CardContentsView;
import br.com.lanlelio.smartcanvas.views.CardView;
import br.com.lanlelio.smartcanvas.views.ToolbarView;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class CardsDetailsActivityTest extends AppTest {

    /** The first shown view of the type under the root, or null. */
    static <T extends View> T find(View root, Class<T> type) {
        // The class serves as the predicate for AppTest.find. type.cast passes a null result
        // through, so the method returns null when no such view is shown.
        return type.cast(AppTest.find(root, type::isInstance));
    }

    static <T extends View> T waitForView(Activity activity, Class<T> type) throws Exception {
        // Same lookup, but it waits through await until such a view shows anywhere in the
        // activity.
        return type.cast(await(activity, type::isInstance));
    }

    /** Logs in anonymously on the device the server knows as a moderator's. */
    static CardsListActivity loginAsModerator() throws Exception {
        // The ANDROID_ID is written before DeviceUtils.init runs again, so the login that follows
        // reports the id the server treats as a moderator's.
        Settings.Secure.putString(RuntimeEnvironment.getApplication().getContentResolver(), Settings.Secure.ANDROID_ID, "moderator-device");
        DeviceUtils.init(RuntimeEnvironment.getApplication());
        return loginAnonymously();
    }

    static CardsSearchActivity search(String query) {
        return searchScreen(query).get();
    }

    static ActivityController<CardsSearchActivity> searchScreen(String query) {
        // The query travels as an extra, and setup() brings the search screen to resumed. The
        // controller form lets callers drive its lifecycle.
        Intent search = new Intent(RuntimeEnvironment.getApplication(), CardsSearchActivity.class).putExtra(CardsSearchActivity.EXTRA_QUERY, query);
        return Robolectric.buildActivity(CardsSearchActivity.class, search).setup();
    }

    /** Taps the first card of the list and opens the details screen it starts. */
    static CardsDetailsActivity tapFirstCard(BaseActivity list) throws Exception {
        // The click goes to the card's container view. The details screen is then built from the
        // Intent the list started.
        waitForView(list, CardView.class).findViewById(R.id.card_view_container).performClick();
        return Robolectric.buildActivity(CardsDetailsActivity.class, nextStarted(list)).setup().get();
    }

    /** Logs in, taps the first card of Schedule's first day and opens the details screen it starts. */
    static CardsDetailsActivity openFirstCard() throws Exception {
        CardsListActivity list = loginAnonymously();
        // the shown card whose texts hold the title (the pager also holds the next day's page)
        View card = await(list, v -> v instanceof CardView && StartApp.texts(v, new ArrayList<String>()).contains("Opening keynote"));
        // Fails early if no card with that title showed, and checks that the tap targets the
        // details activity before building it.
        assertNotNull(card);
        card.findViewById(R.id.card_view_container).performClick();
        Intent next = nextStarted(list);
        assertNotNull(next);
        assertEquals(CardsDetailsActivity.class.getName(), next.getComponent().getClassName());
        return Robolectric.buildActivity(CardsDetailsActivity.class, next).setup().get();
    }

    /** Taps a toolbar menu item of the activity once it shows and is enabled. */
    static void clickMenu(Activity activity, final int id) throws Exception {
        // Takes the first shown Toolbar in the window by type. This is the toolbar whose menu is
        // polled below.
        final Toolbar toolbar = find(activity.getWindow().getDecorView(), Toolbar.class);
        MenuItem item = waitFor(new Callable<MenuItem>() {
            @Override
            public MenuItem call() {
                MenuItem item = toolbar.getMenu().findItem(id);
                // Returns null until the item exists and is both visible and enabled, so waitFor
                // keeps polling while the menu is still loading.
                return item != null && item.isVisible() && item.isEnabled() ? item : null;
            }
        });
        assertNotNull(item);
        // performIdentifierAction runs the item as a tap would, dispatching it to the activity's
        // menu handling.
        toolbar.getMenu().performIdentifierAction(id, 0);
    }

    /** The card as the server renders it for the app's user. */
    static String serverCard(BaseActivity activity, String mnemonic) throws Exception {
        // Reads the card straight from the backend as the app's user, not through the app. Any
        // status other than 200 yields an empty string, which the delete test uses to tell that a
        // card is gone.
        HttpURLConnection c = (HttpURLConnection) new URL("https://backend.example/api/demo/v1/cards/" + mnemonic).openConnection();
        c.setRequestProperty("X-Auth-Token", activity.getCurrentUser().getAuthToken());
        if (c.getResponseCode() != 200) return "";
        try (Scanner in = new Scanner(c.getInputStream(), "UTF-8")) {
            // The \A delimiter matches only at the start of input, so next() returns the whole
            // response body as one token.
            return in.useDelimiter("\\A").next();
        }
    }

    /**
     * Polls the server's rendering of the card until it contains the given fragment. It fails
     * through assertNotNull if the fragment never appears.
     */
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
        // Liking from the details menu must reach the server, whose JSON for the card then shows
        // the like flag as true.
        clickMenu(details, R.id.action_like);
        waitForServer(details, "opening-keynote", "\"like\":true");
    }

    @Test
    public void pinFromSearchedListReachesBookmarks() throws Exception {
        loginAnonymously();
        CardsSearchActivity list = search("pipelines");
        CardView card = waitForView(list, CardView.class);
        final View pin = card.findViewById(R.id.card_pin_action);
        ImageView icon = (ImageView) pin.findViewById(R.id.view_card_button_image);
        assertNotNull(icon.getDrawable());
        // For a state-list background, getCurrent returns the drawable for the current state.
        // Keeping it lets the test show that the pin tap changed the button's state.
        Drawable plain = icon.getBackground().getCurrent();
        pin.performClick();
        // The server's pin list must name the pinned card. The button must then be activated,
        // still enabled, and drawing a different background.
        waitForServer(list, "user/pins", "\"mnemonic\":\"data-pipelines\"");
        assertTrue(pin.isActivated() && pin.isEnabled());
        assertNotSame(plain, icon.getBackground().getCurrent());
        // The pinned card must also appear in the home screen's Bookmarks section.
        CardsListActivity home = CardsListActivityTest.home();
        CardsListActivityTest.pick(home, R.id.menu_bookmarks);
        assertTrue(CardsListActivityTest.waitForText(home, "Building data pipelines"));
    }

    @Test
    public void shareSendsTheCardsUrl() throws Exception {
        CardsDetailsActivity details = openFirstCard();
        clickMenu(details, R.id.action_share);
        // Sharing starts a chooser that wraps the ACTION_SEND Intent in EXTRA_INTENT. Its text
        // must carry the card's path.
        Intent chooser = nextStarted(details);
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertTrue(send.getStringExtra(Intent.EXTRA_TEXT).contains("/card/opening-keynote"));
    }

    @Test
    public void tapOpensDetailsAndSwipeShowsTheNextCard() throws Exception {
        final CardsDetailsActivity details = openFirstCard();
        assertNotNull(waitForView(details, CardContentsView.class));
        final ViewPager pager = find(details.getWindow().getDecorView(), ViewPager.class);
        // Moving the pager to the next page must make that page's card the current card, with more
        // than one page laid out.
        pager.setCurrentItem(1);
        assertNotNull(waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return "data-pipelines".equals(details.getCurrentCard().getMnemonic()) && pager.getChildCount() > 1;
            }
        }));
    }

    @Test
    public void deleteAfterConfirmRemovesTheCardAndCloses() throws Exception {
        loginAsModerator();
        // A moderator opens the searched card, deletes it and confirms. The server must then stop
        // serving it (serverCard returns empty) and the details screen must be finishing.
        final CardsDetailsActivity details = tapFirstCard(search("lost"));
        clickMenu(details, R.id.action_delete);
        pressDialogButton(DialogInterface.BUTTON_POSITIVE);
        assertNotNull(waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() throws Exception {
                return serverCard(details, "lost-and-found").isEmpty() && details.isFinishing();
            }
        }));
    }

    @Test
    public void cardGoneFromServerShowsUnavailable() throws Exception {
        CardsListActivity list = loginAsModerator();
        CardsSearchActivity found = search("umbrellas");
        assertNotNull(waitForView(found, CardView.class));
        // The card is deleted on the server directly, after the search already listed it. Opening
        // it afterwards must show the blank state with the unavailable message.
        HttpURLConnection c = (HttpURLConnection) new URL("https://backend.example/api/demo/v1/cards/1303").openConnection();
        c.setRequestMethod("DELETE");
        c.setRequestProperty("X-Auth-Token", list.getCurrentUser().getAuthToken());
        assertEquals(200, c.getResponseCode());
        BlankStateView blank = waitForView(tapFirstCard(found), BlankStateView.class);
        assertEquals(RuntimeEnvironment.getApplication().getString(R.string.card_details_unavailable), find(blank, TextView.class).getText().toString());
    }

    @Test
    public void imageOpensViewerThatDownloads() throws Exception {
        loginAnonymously();
        CardsDetailsActivity details = tapFirstCard(search("hall"));
        // Tapping the image block must start the image viewer, which is then built from that
        // Intent.
        waitForView(details, BlockImageView.class).performClick();
        Intent viewer = nextStarted(details);
        assertEquals(ImageViewerActivity.class.getName(), viewer.getComponent().getClassName());
        ImageViewerActivity activity = Robolectric.buildActivity(ImageViewerActivity.class, viewer).setup().get();
        clickMenu(activity, R.id.action_download_photo);
        // Robolectric does not answer permission requests by itself. The test grants the requested
        // permission in the shadow app and feeds the result to the activity by hand.
        String permission = shadowOf(activity).getLastRequestedPermission().requestedPermissions[0];
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(permission);
        activity.onRequestPermissionsResult(100, new String[]{permission}, new int[]{PackageManager.PERMISSION_GRANTED});
        // The download is done once the public Pictures directory lists at least one file.
        final File pictures = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES);
        assertNotNull(waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return pictures.list() != null && pictures.list().length > 0;
            }
        }));
    }

    /** Leaving the image viewer and coming back keeps the photo's gestures: a tap still toggles the toolbar. */
    @Test
    public void viewerPhotoTakesTapsAfterLeavingAndComingBack() throws Exception {
        loginAnonymously();
        CardsDetailsActivity details = tapFirstCard(search("hall"));
        waitForView(details, BlockImageView.class).performClick();
        ActivityController<ImageViewerActivity> viewer = Robolectric.buildActivity(ImageViewerActivity.class, nextStarted(details)).setup();
        // A full pause, stop, restart and resume cycle stands for leaving the viewer and coming
        // back before the photo is touched.
        viewer.pause().stop().restart().resume();
        final ImageViewerActivity activity = viewer.get();
        assertNotNull(waitFor(() -> activity.mPhotoView.getDrawable() != null));
        final BaseActivity.ToolbarVisibilityState before = activity.getLegacyToolbarVisibilityState();
        long t = SystemClock.uptimeMillis();
        // A down and an up at the same point 50 ms apart form a tap. The toolbar state must then
        // differ from the state recorded before it.
        activity.mPhotoView.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 50, 50, 0));
        activity.mPhotoView.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, 50, 50, 0));
        assertNotNull(waitFor(() -> activity.getLegacyToolbarVisibilityState() != before));
    }

    @Test
    public void toolbarLongPressReloadsTheCardFromTheServer() throws Exception {
        final CardsDetailsActivity details = openFirstCard();
        assertNotNull(waitForView(details, CardContentsView.class));
        // Pins the card on the server through HttpHelper, outside the app. Only a reload can show
        // the pin, which the toolbar long press must trigger.
        assertEquals(200, HttpHelper.executeCall(HttpHelper.pinCardCall("101")).code());
        find(details.getWindow().getDecorView(), ToolbarView.class).performLongClick();
        assertNotNull(waitFor(() -> details.getCurrentCard().getUserActivity().isPin()));
    }

    @Test
    public void personBlockMailsAndDials() throws Exception {
        loginAnonymously();
        final CardsDetailsActivity details = tapFirstCard(search("Data engineer"));
        // The test waits for the person block's email row, then requires the pin action to be
        // visible and the share action hidden for this card.
        assertNotNull(waitFor(() -> details.findViewById(R.id.block_person_email) != null && details.findViewById(R.id.block_person_email).isShown()));
        final Menu menu = find(details.getWindow().getDecorView(), Toolbar.class).getMenu();
        assertNotNull(waitFor(() -> menu.findItem(R.id.action_pin).isVisible()));
        assertFalse(menu.findItem(R.id.action_share).isVisible());
        details.findViewById(R.id.block_person_email).performClick();
        // Each contact tap starts a chooser that wraps the real Intent in EXTRA_INTENT. The mail
        // Intent's address is checked, and the phone tap must wrap an ACTION_DIAL with the number.
        Intent mail = nextStarted(details).getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("ana@backend.example", mail.getData().getSchemeSpecificPart());
        details.findViewById(R.id.block_person_phone).performClick();
        Intent dial = nextStarted(details).getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_DIAL, dial.getAction());
        assertEquals("tel:555-0100", dial.getDataString());
    }

    @Test
    public void locationWithoutMapStillShowsItsName() throws Exception {
        loginAnonymously();
        CardsDetailsActivity details = tapFirstCard(search("streaming"));
        // A location block with no map must still show the location's name as text.
        assertNotNull(await(details, text("Room 3, second floor")));
    }
}
