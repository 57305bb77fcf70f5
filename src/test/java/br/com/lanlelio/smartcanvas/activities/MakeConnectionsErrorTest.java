package br.com.lanlelio.smartcanvas.activities;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import com.path.android.jobqueue.TagConstraint;

import java.util.concurrent.Callable;

import backend.Backend;
import br.com.lanlelio.smartcanvas.gcpnext.R;
import br.com.lanlelio.smartcanvas.managers.JobsManager;
import de.greenrobot.event.EventBus;

import static org.junit.Assert.assertNotNull;

@RunWith(RobolectricTestRunner.class)
public class MakeConnectionsErrorTest extends MatchesTestBase {

    /**
     * With the server down the swipe's job fails and is retried with growing delays (12 runs); the test gives the
     * job up as the job queue does after its last run, and the swipe's error shows.
     */
    @Test
    public void serverErrorShowsMakeConnectionsError() throws Exception {
        final CardsListActivity activity = loginAnonymously();
        openMakeConnections(activity, true);
        waitRemaining(activity, 3);
        final JobListener listener = new JobListener(JobsManager.MatchesJobIndicator.class);
        EventBus.getDefault().register(listener);
        Backend.stop();
        try {
            swipe(activity, 3, R.id.action_like);
            assertNotNull(waitFor(new Callable<String>() {
                @Override
                public String call() {
                    return listener.job;
                }
            }));
            Thread.sleep(2000);
            activity.getJobQueueManager().cancelJobs(TagConstraint.ANY, listener.job);
            assertNotNull(await(activity, text(activity.getString(R.string.make_connections_error))));
        } finally {
            EventBus.getDefault().unregister(listener);
            Backend.start();
        }
    }
}
