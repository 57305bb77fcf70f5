/*
 * Robolectric tests that drive the cards list home screen through its drawer, toolbar,
 * pull-to-refresh, search and profile header, asserting on text found in the view tree. The static
 * helpers reach the home screen through the login screen, confirming any dialog on the way, then
 * build each next screen from the intent the previous one recorded through nextStarted. Drawer
 * picks and search typing only act after a delay, so the helpers advance the main looper's clock
 * past it before anything is checked. Text checks poll through waitFor, and a null result counts
 * as no match. Tests that stop the backend restart it in a finally block, so later tests find it
 * running.
 */
package br.com.lanlelio.smartcanvas.activities;

import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.os.SystemClock;
import android.support.design.widget.NavigationView;
import android.support.v4.widget.SwipeRefreshLayout;
import android.view.Menu;
import android.view.MotionEvent;
import android.view.View;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import java.util.concurrent.Callable;
import java.util.concurrent.TimeUnit;

import backend.Backend;
import br.com.lanlelio.smartcanvas.AppTest;
import br.com.lanlelio.smartcanvas.gcpnext.R;
import br.com.lanlelio.smartcanvas.helpers.HttpHelper;
import br.com.lanlelio.smartcanvas.managers.UserManager;
import br.com.lanlelio.smartcanvas.models.menus.Category;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class CardsListActivityTest extends AppTest {

    /** True once a shown TextView under the view holds the text. */
    static boolean shows(View view, String text) {
        // The predicate accepts any TextView whose text contains the string as a substring, so a
        // short title also matches a longer line that holds it.
        return find(view, v -> v instanceof TextView && ((TextView) v).getText().toString().contains(text)) != null;
    }

    /**
     * Searches the activity's whole decor view, so the toolbar, drawer and fragments all count; it
     * gives false instead of throwing when waitFor hands back null.
     */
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
        return homeScreen().get();
    }

    /**
     * Returns the controller rather than the activity, so a test can drive the lifecycle itself.
     * When no anonymous button is found, nothing is clicked and the intent login already started
     * is used.
     */
    static ActivityController<CardsListActivity> homeScreen() throws Exception {
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        // Idling runs the work login posted on start, so its buttons are in place before the
        // lookup.
        ShadowLooper.idleMainLooper();
        View anonymous = login.findViewById(R.id.button_anonymous_login);
        if (anonymous != null) {
            anonymous.performClick();
            ShadowLooper.idleMainLooper();
            // A confirmation may follow the anonymous choice; without pressing it, login would
            // start no next screen.
            if (ShadowDialog.getLatestDialog() != null) pressDialogButton(DialogInterface.BUTTON_POSITIVE);
        }
        // Building from the recorded intent gives the cards list the same extras login sent.
        return Robolectric.buildActivity(CardsListActivity.class, nextStarted(login)).setup();
    }


    /** Picks a drawer item and lets its delayed opening run. */
    static void pick(CardsListActivity activity, int menuId) {
        ((NavigationView) activity.findViewById(R.id.menu_drawer)).getMenu().performIdentifierAction(menuId, 0);
        // One second on the looper's clock covers the drawer's delayed opening of the picked
        // section.
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
    }

    /** Picks the drawer item and opens the screen it starts, which must be the given one. */
    static <T extends android.app.Activity> T openFromDrawer(CardsListActivity activity, int menuId, Class<T> screen) throws Exception {
        pick(activity, menuId);
        Intent next = nextStarted(activity);
        // Comparing class names first makes a wrong destination fail here, before the screen is
        // built.
        assertEquals(screen.getName(), next.getComponent().getClassName());
        return Robolectric.buildActivity(screen, next).setup().get();
    }




    @Test
    public void drawerSectionsShowTheirCards() throws Exception {
        CardsListActivity activity = home();
        assertTrue(waitForText(activity, "Opening keynote"));
        // The schedule's tab strip has to take the toolbar's colour, and its background must be a
        // ColorDrawable or the cast throws.
        assertEquals(2, activity.getTabLayout().getTabCount());
        assertEquals(activity.getToolbarView().getColor(), ((ColorDrawable) activity.getTabLayout().getBackground()).getColor());
        pick(activity, R.id.menu_speakers);
        assertTrue(waitForText(activity, "Ana Lima"));
        pick(activity, R.id.menu_information);
        assertTrue(waitForText(activity, "Umbrellas"));
        pick(activity, R.id.menu_maps);
        assertTrue(waitForText(activity, "Level 1"));
    }


    /** A section picked just before the user leaves: its delayed opening meets the stopped screen, then the destroyed one, and must not throw. */
    @Test
    public void leavingRightAfterADrawerPick() throws Exception {
        // There are no asserts: the test passes if no lifecycle step or delayed opening throws.
        ActivityController<CardsListActivity> screen = homeScreen();
        Menu drawer = ((NavigationView) screen.get().findViewById(R.id.menu_drawer)).getMenu();
        drawer.performIdentifierAction(R.id.menu_speakers, 0);
        // Saving state before stopping follows the system's order, so the pending opening runs
        // after state was saved.
        screen.pause().saveInstanceState(new Bundle()).stop();
        // The delayed opening from the first pick now runs against the stopped screen.
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        screen.restart().resume();
        drawer.performIdentifierAction(R.id.menu_information, 0);
        screen.pause().stop().destroy();
        // The second pick's opening runs only after the screen is destroyed.
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
    }

    /** In portrait the drawer takes the screen's width less the toolbar's height, so the list stays in sight beside it to close it. */
    @Test
    public void drawerLeavesTheListInSight() throws Exception {
        CardsListActivity activity = home();
        int width = activity.findViewById(R.id.menu_drawer).getLayoutParams().width;
        // A fixed pixel width is needed: layout constants such as MATCH_PARENT are negative and
        // fail the first bound. The message shows the actual width.
        assertTrue(String.valueOf(width), width > 0 && width < activity.getResources().getDisplayMetrics().widthPixels);
    }

    /** Each menu preparation themes the toolbar again: that must not nest its drawables deeper each time. */
    @Test
    public void repeatedToolbarThemingKeepsTheHomeScreenResponsive() throws Exception {
        CardsListActivity activity = home();
        // Each pass idles the looper so the menu preparation, and its toolbar theming, runs before
        // the next invalidation; 40 passes give any nesting room to build up.
        for (int i = 0; i < 40; i++) {
            activity.supportInvalidateOptionsMenu();
            ShadowLooper.idleMainLooper();
        }
        // If the theming wrapped the background in other drawables, this cast would throw.
        assertEquals(activity.getToolbarView().getColor(), ((ColorDrawable) activity.getToolbarView().getBackground()).getColor());
    }

    /** Pulls the current section's list down, as a finger would; the spinner's end, which reports the pull, needs real frames. */
    static void pull(CardsListActivity activity) {
        SwipeRefreshLayout list = (SwipeRefreshLayout) activity.findViewById(R.id.bucket_cards_swipe_container);
        long t = SystemClock.uptimeMillis();
        // Every event shares the same timestamp t; the gesture starts at y 100.
        list.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 100, 100, 0));
        // Steps of 40 from 120 give 20 moves, the last at 880, before the release at 900: a drag
        // of 800 pixels.
        for (int y = 120; y <= 900; y += 40) list.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_MOVE, 100, y, 0));
        list.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_UP, 100, 900, 0));
        // Only a drag long enough to trigger a refresh leaves the layout refreshing.
        assertTrue(list.isRefreshing());
        ((SwipeRefreshLayout.OnRefreshListener) activity.getCurrentFragment()).onRefresh();
    }

    @Test
    public void bookmarksShowACardPinnedOnTheServerAfterAPull() throws Exception {
        CardsListActivity activity = home();
        pick(activity, R.id.menu_bookmarks);
        assertTrue(waitForText(activity, activity.getString(R.string.pinned_cards_list_empty)));
        // Pins card 201 straight on the server; the bookmarks list can learn of it only through
        // the pull.
        assertEquals(200, HttpHelper.executeCall(HttpHelper.pinCardCall("201")).code());
        pull(activity);
        assertTrue(waitForText(activity, "Ana Lima"));
    }

    @Test
    public void aboutShowsItsLocalCards() throws Exception {
        CardsListActivity activity = home();
        pick(activity, R.id.menu_about);
        assertTrue(waitForText(activity, "Cards for the event"));
        assertTrue(shows(activity.getWindow().getDecorView(), "Smart Canvas"));
        assertTrue(shows(activity.getWindow().getDecorView(), "About this app"));
    }

    @Test
    public void serverDownShowsErrorStateWithRetry() throws Exception {
        CardsListActivity activity = home();
        Backend.stop();
        try {
            pick(activity, R.id.menu_photos); // a section no test loaded before, so none of it is cached
            assertTrue(waitForText(activity, activity.getString(R.string.cards_list_unavailable)));
            assertTrue(waitForText(activity, activity.getString(R.string.general_retry)));
        } finally {
            Backend.start();
        }
    }

    /** Types into the search field and lets the search's 512 ms pause (on the main looper's clock) run out. */
    static void type(CardsSearchActivity search, String text) {
        ((EditText) search.findViewById(R.id.search_field)).setText(text);
        // 600 ms passes the 512 ms pause, so the typed query is sent.
        ShadowLooper.idleMainLooper(600, TimeUnit.MILLISECONDS);
    }

    @Test
    public void searchListsMatchingCardsOrItsEmptyState() throws Exception {
        CardsListActivity activity = home();
        activity.getToolbarView().getMenu().performIdentifierAction(R.id.action_menu_search, 0);
        // The search screen is built from the intent the toolbar's search item started.
        CardsSearchActivity search = Robolectric.buildActivity(CardsSearchActivity.class, nextStarted(activity)).setup().get();
        type(search, "umbrellas");
        assertTrue(waitForText(search, "Borrow one at the door"));
        type(search, "no such words");
        assertTrue(waitForText(search, search.getString(R.string.cards_search_empty)));
    }

    @Test
    public void searchTypedRightBeforeLeavingRunsOnReturn() throws Exception {
        // Signs in first so that the search screen opened next has a user.
        loginAnonymously();
        ActivityController<CardsSearchActivity> controller = CardsDetailsActivityTest.searchScreen("umbrellas");
        CardsSearchActivity search = controller.get();
        assertTrue(waitForText(search, "Borrow one at the door"));
        ((EditText) search.findViewById(R.id.search_field)).setText("coat");
        // The new text is set but the screen stops before the 512 ms pause ends.
        controller.pause().stop();
        // The pause runs out while the screen is stopped.
        ShadowLooper.idleMainLooper(600, TimeUnit.MILLISECONDS);
        controller.restart().resume();
        // After resuming, the query typed last has to be shown, and nothing from the earlier one
        // can remain.
        assertTrue(waitForText(search, "Coat check"));
        assertFalse(shows(search.getWindow().getDecorView(), "Borrow one at the door"));
    }

    @Test
    public void softwareNoticesOpenInTextViewer() throws Exception {
        TextViewerActivity viewer = openFromDrawer(home(), R.id.menu_software_notices, TextViewerActivity.class);
        assertTrue(waitForText(viewer, "This app uses the following software"));
    }

    @Test
    public void feedbackOpensItsFormInTheUrlViewerWhichClosesOnABlankUrl() throws Exception {
        UrlViewerActivity viewer = openFromDrawer(home(), R.id.menu_feedback, UrlViewerActivity.class);
        // The form's address is the feedback category's href, read from the WebView's last load.
        assertEquals(Category.FEEDBACK.getHref(), shadowOf((WebView) viewer.findViewById(R.id.content_browser)).getLastLoadedUrl());
        UrlViewerActivity blank = Robolectric.buildActivity(UrlViewerActivity.class,
                new Intent(RuntimeEnvironment.getApplication(), UrlViewerActivity.class).putExtra("url", " ")).setup().get();
        assertTrue(blank.isFinishing());
    }

    @Test
    public void scheduleTrackSpinnerShowsThatTracksCards() throws Exception {
        CardsListActivity activity = home();
        assertTrue(waitForText(activity, "Opening keynote"));
        activity.getToolbarView().getSpinnerView().setSelection(3); // Data and analytics
        assertTrue(waitForText(activity, "Streaming analytics"));
        assertFalse(shows(activity.getWindow().getDecorView(), "Opening keynote"));
        // With a single day the tab strip drops all its tabs.
        assertEquals(0, activity.getTabLayout().getTabCount()); // one day: no tabs
    }

    @Test
    public void anonymousProfileHeaderTapEndsTheSession() throws Exception {
        CardsListActivity activity = home();
        View header = ((NavigationView) activity.findViewById(R.id.menu_drawer)).getHeaderView(0);
        // An anonymous user still gets a visible name in the drawer header.
        assertEquals(View.VISIBLE, header.findViewById(R.id.menu_user_name).getVisibility());
        header.findViewById(R.id.menu_user_name).performClick();
        // Tapping the name ends the session; waitFor must return before it gives up, once the user
        // manager reports nobody logged in.
        assertNotNull(waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return !UserManager.getInstance(RuntimeEnvironment.getApplication()).isLogged();
            }
        }));
    }
}
