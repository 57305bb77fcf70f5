package br.com.lanlelio.smartcanvas.activities;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import br.com.lanlelio.smartcanvas.gcpnext.R;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;

@RunWith(RobolectricTestRunner.class)
public class MatchesActivityTest extends MatchesTestBase {

    @Test
    public void matchesListShowsMutualMatch() throws Exception {
        CardsListActivity activity = loginAnonymously();
        openMakeConnections(activity, true);
        matchWithBia(activity, R.id.action_like);
        MatchesActivity matches = openMatches(activity);
        assertNotNull(await(matches, text("Bia Costa")));
        assertNull(find(matches.getWindow().getDecorView(), text("Ravi Das")));
    }
}
