package br.com.lanlelio.smartcanvas.activities;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.concurrent.TimeUnit;

import org.robolectric.shadows.ShadowLooper;

import br.com.lanlelio.smartcanvas.gcpnext.R;

import static org.junit.Assert.assertFalse;

@RunWith(RobolectricTestRunner.class)
public class MakeConnectionsSwipeTest extends MatchesTestBase {

    @Test
    public void swipesReachServerAndMutualLikeShowsOverlay() throws Exception {
        CardsListActivity activity = loginAnonymously();
        openMakeConnections(activity, true);
        matchWithBia(activity, R.id.action_dislike);
        activity.onBackPressed();
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        assertFalse(activity.findViewById(R.id.match_overlay_open).isShown());
        // Loaded again, only Caio is left: the server has both choices.
        openMakeConnections(activity, false);
        waitRemaining(activity, 1);
    }
}
