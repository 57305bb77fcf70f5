package br.com.lanlelio.smartcanvas.activities;

import android.content.DialogInterface;
import android.content.Intent;
import android.support.design.widget.NavigationView;

import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowLooper;

import java.util.concurrent.Callable;
import java.util.concurrent.TimeUnit;

import br.com.lanlelio.smartcanvas.AppTest;
import br.com.lanlelio.smartcanvas.gcpnext.R;
import br.com.lanlelio.smartcanvas.views.StackCardsView;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Helpers for the matches tests: people to meet in the backend stand-in are Ravi (likes nobody), Bia and Caio (like
 * everyone). Each test logs in as a new anonymous user, so each meets all three.
 */
public abstract class MatchesTestBase extends AppTest {

    /** Picks "Make connections" in the drawer; the first time, closes the instructions. */
    static void openMakeConnections(CardsListActivity activity, boolean firstTime) throws Exception {
        ((NavigationView) activity.findViewById(R.id.menu_drawer)).getMenu().performIdentifierAction(R.id.menu_make_connections, 0);
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        if (firstTime) pressDialogButton(DialogInterface.BUTTON_POSITIVE);
    }

    /** Waits for the stack to hold the given number of people. */
    static void waitRemaining(CardsListActivity activity, final int remaining) throws Exception {
        final StackCardsView stack = (StackCardsView) activity.findViewById(R.id.make_connections_container);
        assertNotNull(waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return stack.getCardsRemaining() == remaining;
            }
        }));
    }

    /** Presses like or dislike on the top person once the stack holds the given number of people. */
    static void swipe(CardsListActivity activity, int remaining, int button) throws Exception {
        waitRemaining(activity, remaining);
        activity.findViewById(button).performClick();
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
    }

    /** Likes Bia after disliking or liking Ravi; her like is mutual, so the match overlay shows her. */
    static void matchWithBia(CardsListActivity activity, int ravi) throws Exception {
        swipe(activity, 3, ravi);
        swipe(activity, 2, R.id.action_like);
        assertNotNull(await(activity, text("Bia Costa")));
    }

    /** Opens the matches screen from the options menu. */
    static MatchesActivity openMatches(CardsListActivity activity) throws Exception {
        assertTrue(shadowOf(activity).clickMenuItem(R.id.action_menu_matches));
        Intent next = nextStarted(activity);
        assertEquals(MatchesActivity.class.getName(), next.getComponent().getClassName());
        return Robolectric.buildActivity(MatchesActivity.class, next).setup().get();
    }
}
