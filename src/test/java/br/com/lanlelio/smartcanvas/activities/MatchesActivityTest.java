/*
 * Robolectric tests of the swipe screen for making connections and of the matches list, built on
 * MatchesTestBase's helpers. Each test signs in as a new anonymous user, swipes the three people
 * in the order the server gives them, and checks the outcome on the matches screen, on the match
 * overlay, or in a reload of the stack.
 */
package br.com.lanlelio.smartcanvas.activities;

import android.app.NotificationManager;
import android.content.Context;
import android.support.v4.widget.SwipeRefreshLayout;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

import java.util.concurrent.Callable;
import java.util.concurrent.TimeUnit;

import br.com.lanlelio.smartcanvas.gcpnext.R;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class MatchesActivityTest extends MatchesTestBase {

    @Test
    public void matchesListShowsMutualMatch() throws Exception {
        CardsListActivity activity = loginAnonymously();
        openMakeConnections(activity, true);
        matchWithBia(activity, R.id.action_like);
        MatchesActivity matches = openMatches(activity);
        assertNotNull(await(matches, text("Bia Costa")));
        // The first person, liked but not liking back, must not be listed.
        assertNull(find(matches.getWindow().getDecorView(), text("Ravi Das")));
    }

    @Test
    public void swipesReachServerAndMutualLikeShowsOverlay() throws Exception {
        CardsListActivity activity = loginAnonymously();
        openMakeConnections(activity, true);
        // Disliking the first person and liking the second still gives a mutual match.
        matchWithBia(activity, R.id.action_dislike);
        activity.onBackPressed();
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        // Going back closes the match overlay.
        assertFalse(activity.findViewById(R.id.match_overlay_open).isShown());
        // Loaded again, only Caio is left: the server has both choices.
        openMakeConnections(activity, false);
        // Only one person is left because the server kept both earlier choices.
        waitRemaining(activity, 1);
    }

    @Test
    public void pullToRefreshShowsNewMatch() throws Exception {
        CardsListActivity activity = loginAnonymously();
        openMakeConnections(activity, true);
        MatchesActivity matches = openMatches(activity);
        // The matches screen is opened before any swipe, so it starts empty.
        assertNotNull(await(matches, text(matches.getString(R.string.matches_empty))));
        swipe(activity, 3, R.id.action_dislike);
        swipe(activity, 2, R.id.action_like);
        // Off the swipe screen, the match with Bia comes as a notification.
        final NotificationManager notifications = (NotificationManager) activity.getSystemService(Context.NOTIFICATION_SERVICE);
        assertNotNull(waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                // The match arrives as exactly one notification while the swipe screen is not in
                // front.
                return shadowOf(notifications).size() == 1;
            }
        }));
        ((SwipeRefreshLayout.OnRefreshListener) matches.getCurrentFragment()).onRefresh();
        assertNotNull(await(matches, text("Bia Costa")));
    }
}
