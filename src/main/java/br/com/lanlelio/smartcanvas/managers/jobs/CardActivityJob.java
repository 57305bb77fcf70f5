/*
 * Queues a user action on a card, such as liking, pinning or deleting it. The change is applied to
 * the local Card as soon as the job is created, and the matching HTTP request is sent when the job
 * runs. The CardActivityAction enum holds both halves: applyTo edits the card's UserActivity or
 * deleted flag, and sendRequest picks the endpoint. Each lifecycle step reports under
 * CardActivityJobIndicator: CREATED from doWork, PERSISTED from onJobAdded, SUCCESS or an error
 * from runJob, and a cancel notice from cleanUp.
 */
package br.com.lanlelio.smartcanvas.managers.jobs;

import android.util.Log;

import br.com.lanlelio.smartcanvas.helpers.HttpHelper;
import br.com.lanlelio.smartcanvas.managers.JobsManager;
import br.com.lanlelio.smartcanvas.managers.jobs.base.BaseJob;
import br.com.lanlelio.smartcanvas.models.cards.Card;
import br.com.lanlelio.smartcanvas.models.cards.Content;
import br.com.lanlelio.smartcanvas.models.cards.UserActivity;
import br.com.lanlelio.smartcanvas.models.cards.base.BlockContent;

import com.squareup.okhttp.Response;

public class CardActivityJob extends BaseJob {

    private final Card card;
    private final CardActivityAction cardAction;

    public CardActivityJob(Card card, CardActivityAction cardAction) {
        super(
                3,
                card.getMnemonic(),
                CardActivityJob.class.getSimpleName());
        this.card = card;
        this.cardAction = cardAction;
    }

    @Override
    public void doWork() {
        Log.d(getClass().getSimpleName(), String.format("Job Created: Perform User Activity -> %s - %s", cardAction.toString(), getCardTitle(card)));
        // The local change happens here, before any request is made; nothing in this class undoes
        // it if the request later fails or the job is canceled.
        cardAction.applyTo(card);
        notifyStatus(JobsManager.CardActivityJobIndicator.class, JobsManager.JobStatusIndicator.JobStatus.CREATED);
    }

    @Override
    public void onJobAdded() {
        Log.d(getClass().getSimpleName(), String.format("Job Queued: Perform User Activity -> %s - %s", cardAction.toString(), getCardTitle(card)));
        notifyStatus(JobsManager.CardActivityJobIndicator.class, JobsManager.JobStatusIndicator.JobStatus.PERSISTED);
    }

    @Override
    public void runJob() throws Throwable {
        Log.d(getClass().getSimpleName(), String.format("Job Started: Perform User Activity -> %s - %s", cardAction.toString(), getCardTitle(card)));
        // sendRequest executes the call and hands back an open response, which this method must
        // close.
        Response response = cardAction.sendRequest(card);
        Log.d(getClass().getSimpleName(), String.format("Job Finished: Perform User Activity -> %s - %s (%d)", cardAction.toString(), getCardTitle(card), response.code()));
        // Closed before the checks, since notifyError throws; the code and message stay readable.
        HttpHelper.closeResponse(response);
        if (response.isSuccessful()) {
            notifyStatus(JobsManager.CardActivityJobIndicator.class, JobsManager.JobStatusIndicator.JobStatus.SUCCESS);
        } else {
            // Any status outside 2xx becomes a network error built from the HTTP message and code,
            // for example 404 with its reason phrase.
            notifyError(JobsManager.CardActivityJobIndicator.class, createNetworkError(response.message(), response.code()));
        }
    }

    @Override
    public void cleanUp() {
        // exception comes from BaseJob; it is both logged and forwarded with the cancel notice.
        Log.e(getClass().getSimpleName(), String.format("Job Canceled: Perform User Activity -> %s - %s", cardAction.toString(), getCardTitle(card)), exception);
        notifyCanceled(JobsManager.CardActivityJobIndicator.class, exception);
    }

    public Card getCard() {
        return card;
    }

    public CardActivityAction getCardAction() {
        return cardAction;
    }

    private String getCardTitle(Card card) {
        // The title comes from the card's first Content block; a null card or a missing block
        // gives the placeholder NULL, so logging does not dereference null.
        Content content = card != null ? (Content) card.getBlockContent(BlockContent.BlockContentType.Content, 0) : null;
        return content != null ? content.getTitle() : "NULL";
    }

    public static enum CardActivityAction {

        ADD_LIKE, REMOVE_LIKE,
        ADD_DISLIKE, REMOVE_DISLIKE,
        PIN, UNPIN,
        DELETE;

        public void applyTo(Card card) {
            // Fetched for every action, though DELETE only sets the card's deleted flag.
            UserActivity userActivity = card.getUserActivity();
            switch (this) {
                case ADD_LIKE:
                    userActivity.addLike();
                    // Liking clears an existing dislike, and ADD_DISLIKE below clears an existing
                    // like, so these actions never leave both set.
                    if (userActivity.isDislike()) {
                        userActivity.removeDislike();
                    }
                    break;
                case REMOVE_LIKE:
                    userActivity.removeLike();
                    break;
                case ADD_DISLIKE:
                    userActivity.addDislike();
                    if (userActivity.isLike()) {
                        userActivity.removeLike();
                    }
                    break;
                case REMOVE_DISLIKE:
                    userActivity.removeDislike();
                    break;
                case PIN:
                    userActivity.pin();
                    break;
                case UNPIN:
                    userActivity.unpin();
                    break;
                case DELETE:
                    card.setDeleted(true);
                    break;
            }
        }

        /**
         * Each of the seven constants maps to one HttpHelper call keyed by the card id as a string
         * (id 42 becomes "42"), so call is always set before execute.
         */
        public Response sendRequest(Card card) throws Exception {
            HttpHelper.HttpCall call = null;
            switch (this) {
                case ADD_LIKE:
                    call = HttpHelper.likeCardCall(String.valueOf(card.getId()));
                    break;
                case REMOVE_LIKE:
                    call = HttpHelper.unlikeCardCall(String.valueOf(card.getId()));
                    break;
                case ADD_DISLIKE:
                    call = HttpHelper.dislikeCardCall(String.valueOf(card.getId()));
                    break;
                case REMOVE_DISLIKE:
                    call = HttpHelper.undislikeCardCall(String.valueOf(card.getId()));
                    break;
                case PIN:
                    call = HttpHelper.pinCardCall(String.valueOf(card.getId()));
                    break;
                case UNPIN:
                    call = HttpHelper.unpinCardCall(String.valueOf(card.getId()));
                    break;
                case DELETE:
                    call = HttpHelper.deleteCardCall(String.valueOf(card.getId()));
                    break;
            }
            Response response = call.execute();
            return response;
        }
    }

}
