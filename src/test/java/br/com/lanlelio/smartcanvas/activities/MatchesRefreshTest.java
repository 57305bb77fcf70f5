package br.com.lanlelio.smartcanvas.activities;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import android.app.NotificationManager;
import android.content.Context;
import android.support.v4.widget.SwipeRefreshLayout;

import java.util.concurrent.Callable;

import br.com.lanlelio.smartcanvas.gcpnext.R;

import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class MatchesRefreshTest extends MatchesTestBase {

    @Test
    public void pullToRefreshShowsNewMatch() throws Exception {
        CardsListActivity activity = loginAnonymously();
        openMakeConnections(activity, true);
        MatchesActivity matches = openMatches(activity);
        assertNotNull(await(matches, text(matches.getString(R.string.matches_empty))));
        swipe(activity, 3, R.id.action_dislike);
        swipe(activity, 2, R.id.action_like);
        // Off the swipe screen, the match with Bia comes as a notification.
        final NotificationManager notifications = (NotificationManager) activity.getSystemService(Context.NOTIFICATION_SERVICE);
        assertNotNull(waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return shadowOf(notifications).size() == 1;
            }
        }));
        ((SwipeRefreshLayout.OnRefreshListener) matches.getCurrentFragment()).onRefresh();
        assertNotNull(await(matches, text("Bia Costa")));
    }
}
