/*
 * Sends a like or dislike on a match card described by a MatchCardHelper. doWork calls
 * performAction on the helper and records the chosen MatchAction on what it returns. sendRequest
 * stores the server's match verdict back on the helper. Each status that reaches postStatus first
 * runs the helper's processAction. Statuses go out under MatchesJobIndicator, and the job's
 * execution time is the helper's.
 */
package br.com.lanlelio.smartcanvas.managers.jobs;

import android.util.Log;

import br.com.lanlelio.smartcanvas.helpers.HttpHelper;
import br.com.lanlelio.smartcanvas.managers.JobsManager;
import br.com.lanlelio.smartcanvas.managers.jobs.base.BaseJob;
import br.com.lanlelio.smartcanvas.models.cards.helpers.MatchCardHelper;

import com.squareup.okhttp.Response;

public class MatchesJob extends BaseJob {

    private final MatchCardHelper cardHelper;
    private final MatchAction matchAction;

    public MatchesJob(MatchCardHelper cardHelper, MatchAction matchAction) {
        super(
                9,
                cardHelper.getCardStr(),
                MatchesJob.class.getSimpleName());
        this.cardHelper = cardHelper;
        this.matchAction = matchAction;
    }

    @Override
    public void doWork() {
        Log.d(getClass().getSimpleName(), String.format("Job Created: Perform Match Activity -> %s - %s", matchAction.toString(), cardHelper.getCardStr()));
        // applyTo records the action on the helper returned by performAction before CREATED is
        // posted.
        matchAction.applyTo(cardHelper.performAction());
        notifyStatus(JobsManager.MatchesJobIndicator.class, JobsManager.JobStatusIndicator.JobStatus.CREATED);
    }

    @Override
    public void onJobAdded() {
        Log.d(getClass().getSimpleName(), String.format("Job Queued: Perform Match Activity -> %s - %s", matchAction.toString(), cardHelper.getCardStr()));
        notifyStatus(JobsManager.MatchesJobIndicator.class, JobsManager.JobStatusIndicator.JobStatus.PERSISTED);
    }

    @Override
    public void runJob() throws Throwable {
        Log.d(getClass().getSimpleName(), String.format("Job Started: Perform Match Activity -> %s - %s", matchAction.toString(), cardHelper.getCardStr()));
        Response response = matchAction.sendRequest(cardHelper);
        Log.d(getClass().getSimpleName(), String.format("Job Finished: Perform Match Activity -> %s - %s (%d)", matchAction.toString(), cardHelper.getCardStr(), response.code()));
        // On failure notifyError throws, leaving the close below to the success path; the response
        // was already closed in sendRequest.
        if (response.isSuccessful()) {
            notifyStatus(JobsManager.MatchesJobIndicator.class, JobsManager.JobStatusIndicator.JobStatus.SUCCESS);
        } else {
            notifyError(JobsManager.MatchesJobIndicator.class, createNetworkError(response.message(), response.code()));
        }
        HttpHelper.closeResponse(response);
    }

    @Override
    public void cleanUp() {
        Log.e(getClass().getSimpleName(), String.format("Job Canceled: Perform Match Activity -> %s - %s", matchAction.toString(), cardHelper.getCardStr()), exception);
        notifyCanceled(JobsManager.MatchesJobIndicator.class, exception);
    }

    @Override
    protected void postStatus(JobsManager.JobStatusIndicator jobStatusIndicator) {
        // Runs on every indicator that reaches postStatus, before BaseJob handles it, so the
        // helper's state is processed ahead of each status.
        cardHelper.processAction();
        super.postStatus(jobStatusIndicator);
    }

    public MatchCardHelper getMatchCardHelper() {
        return cardHelper;
    }

    public Long getExecutionTime() {
        return cardHelper.getExecutionTime();
    }

    public MatchAction getMatchAction() {
        return matchAction;
    }

    public static enum MatchAction {

        LIKE, DISLIKE;

        public void applyTo(MatchCardHelper cardHelper) {
            cardHelper.setMatchAction(this);
        }

        public Response sendRequest(MatchCardHelper cardHelper) throws Exception {
            HttpHelper.HttpCall call = HttpHelper.updateMatchCall(cardHelper.getCard(), this);
            Response response = call.execute();
            // The body is read for the match flag here, before the response is closed; runJob then
            // uses only its status code and message.
            cardHelper.setIsMatch(HttpHelper.readJsonObject(response).optBoolean("match"));
            HttpHelper.closeResponse(response);
            return response;
        }

    }

}
