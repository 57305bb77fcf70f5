/*
 * Sends a card creation or edit, described by a PostCardHelper, to the server, and on success
 * feeds the returned JSON back into the helper through updateCard. Unlike the activity jobs,
 * doWork makes no local change and only reports CREATED. onJobAdded reports PERSISTED, runJob
 * reports SUCCESS or an error, and cleanUp sends a cancel notice, all under CardJobIndicator.
 */
package br.com.lanlelio.smartcanvas.managers.jobs;

import android.util.Log;

import br.com.lanlelio.smartcanvas.helpers.HttpHelper;
import br.com.lanlelio.smartcanvas.managers.JobsManager;
import br.com.lanlelio.smartcanvas.managers.jobs.base.BaseJob;
import br.com.lanlelio.smartcanvas.models.cards.Card;
import br.com.lanlelio.smartcanvas.models.cards.helpers.PostCardHelper;

import com.squareup.okhttp.Response;

public class CardJob extends BaseJob {

    private final PostCardHelper postCard;
    private final CardAction cardAction;

    public CardJob(PostCardHelper postCard, CardAction postCardAction) {
        super(
                6,
                String.valueOf(postCard.getCardId()),
                CardJob.class.getSimpleName());
        this.postCard = postCard;
        this.cardAction = postCardAction;
    }

    @Override
    public void doWork() {
        Log.d(getClass().getSimpleName(), String.format("Job Created: Perform Post Card Action -> %d", postCard.getCardId()));
        notifyStatus(JobsManager.CardJobIndicator.class, JobsManager.JobStatusIndicator.JobStatus.CREATED);
    }

    @Override
    public void onJobAdded() {
        Log.d(getClass().getSimpleName(), String.format("Job Queued: Perform Post Card Action -> %d", postCard.getCardId()));
        notifyStatus(JobsManager.CardJobIndicator.class, JobsManager.JobStatusIndicator.JobStatus.PERSISTED);
    }

    @Override
    public void runJob() throws Throwable {
        Log.d(getClass().getSimpleName(), String.format("Job Started: Perform Post Card Action -> %d", postCard.getCardId()));
        Response response = cardAction.sendRequest(postCard);
        Log.d(getClass().getSimpleName(), String.format("Job Finished: Perform Post Card Action -> %d (%d)", postCard.getCardId(), response.code()));
        // applyResponse returns false for a null or non-2xx response and then reads nothing; on
        // success it consumes the body before SUCCESS is posted.
        if (cardAction.applyResponse(postCard, response)) {
            notifyStatus(JobsManager.CardJobIndicator.class, JobsManager.JobStatusIndicator.JobStatus.SUCCESS);
        } else {
            // Closed before notifyError, which throws, so the close after the if/else only runs on
            // the success path.
            HttpHelper.closeResponse(response);
            notifyError(JobsManager.CardJobIndicator.class, createNetworkError(response.message(), response.code()));
        }
        HttpHelper.closeResponse(response);
    }

    @Override
    public void cleanUp() {
        Log.e(getClass().getSimpleName(), String.format("Job Canceled: Perform Post Card Action -> %d", postCard.getCardId()), exception);
        notifyCanceled(JobsManager.CardJobIndicator.class, exception);
    }

    public PostCardHelper getPostCardHelper() {
        return postCard;
    }

    public Card getCard() {
        return postCard.getCard();
    }

    public static enum CardAction {

        CREATE, EDIT;

        /**
         * The switch covers both constants, so call is always set before execute.
         */
        public Response sendRequest(PostCardHelper postCard) throws Exception {
            HttpHelper.HttpCall call = null;
            switch (this) {
                case CREATE:
                    call = HttpHelper.createCardCall(postCard);
                    break;
                case EDIT:
                    call = HttpHelper.updateCardCall(postCard);
                    break;
            }
            Response response = call.execute();
            return response;
        }

        /**
         * Both constants share one branch, so a successful create or edit always passes the body's
         * JSON object to updateCard. The success flag is set before that read, so a failure while
         * reading throws rather than returning false.
         */
        public boolean applyResponse(PostCardHelper postCard, Response response) throws Exception {
            boolean success = false;
            if (response != null && response.isSuccessful()) {
                success = true;
                switch (this) {
                    case CREATE:
                    case EDIT:
                        postCard.updateCard(HttpHelper.readJsonObject(response));
                        break;
                }
            }
            return success;
        }

    }

}
