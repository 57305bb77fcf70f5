/*
 * Posts or deletes a comment on a card. When the job is created, doWork gives the comment a random
 * local key and adds it to, or removes it from, its card right away; the request follows later in
 * runJob. sendRequest keeps the comment's server key in step: a created comment takes the key
 * returned by the server, and a deleted one has its key cleared. Statuses go out under
 * CommentJobIndicator.
 */
package br.com.lanlelio.smartcanvas.managers.jobs;

import android.util.Log;

import br.com.lanlelio.smartcanvas.helpers.HttpHelper;
import br.com.lanlelio.smartcanvas.managers.JobsManager;
import br.com.lanlelio.smartcanvas.managers.jobs.base.BaseJob;
import br.com.lanlelio.smartcanvas.models.cards.Card;
import br.com.lanlelio.smartcanvas.models.cards.Comment;

import com.squareup.okhttp.Response;

import org.apache.commons.lang3.RandomStringUtils;

public class CommentJob extends BaseJob {

    private final Comment comment;
    private final CommentAction commentAction;

    public CommentJob(Comment comment, CommentAction commentAction) {
        super(
                6,
                comment.getCard().getMnemonic(),
                CommentJob.class.getSimpleName());
        this.comment = comment;
        this.commentAction = commentAction;
    }

    @Override
    public void doWork() {
        Log.d(getClass().getSimpleName(), String.format("Job Created: Perform Comment Action -> %s - %s", commentAction.toString(), getCommentBody(comment)));
        // The 16-character alphanumeric local key is set before applyTo, so the comment already
        // carries it when it is added to or removed from the card.
        comment.setLocalKey(RandomStringUtils.randomAlphanumeric(16));
        commentAction.applyTo(comment);
        notifyStatus(JobsManager.CommentJobIndicator.class, JobsManager.JobStatusIndicator.JobStatus.CREATED);
    }

    @Override
    public void onJobAdded() {
        Log.d(getClass().getSimpleName(), String.format("Job Queued: Perform Comment Action -> %s - %s", commentAction.toString(), getCommentBody(comment)));
        notifyStatus(JobsManager.CommentJobIndicator.class, JobsManager.JobStatusIndicator.JobStatus.PERSISTED);
    }

    @Override
    public void runJob() throws Throwable {
        Log.d(getClass().getSimpleName(), String.format("Job Started: Perform Comment Action -> %s - %s", commentAction.toString(), getCommentBody(comment)));
        Response response = commentAction.sendRequest(comment);
        Log.d(getClass().getSimpleName(), String.format("Job Finished: Perform Comment Action -> %s - %s (%d)", commentAction.toString(), getCommentBody(comment), response.code()));
        // On failure notifyError throws, so the closing call below runs only on success.
        if (response.isSuccessful()) {
            notifyStatus(JobsManager.CommentJobIndicator.class, JobsManager.JobStatusIndicator.JobStatus.SUCCESS);
        } else {
            notifyError(JobsManager.CommentJobIndicator.class, createNetworkError(response.message(), response.code()));
        }
        HttpHelper.closeResponse(response);
    }

    @Override
    public void cleanUp() {
        Log.e(getClass().getSimpleName(), String.format("Job Canceled: Perform Comment Action -> %s - %s", commentAction.toString(), getCommentBody(comment)), exception);
        notifyCanceled(JobsManager.CommentJobIndicator.class, exception);
    }

    public Comment getComment() {
        return comment;
    }

    public CommentAction getCommentAction() {
        return commentAction;
    }

    private String getCommentBody(Comment comment) {
        // Used only for log text, giving NULL for a missing comment.
        return comment != null ? comment.getBody() : "NULL";
    }

    public static enum CommentAction {

        CREATE_COMMENT, DELETE_COMMENT;

        public void applyTo(Comment comment) {
            Card card = comment.getCard();
            switch (this) {
                case CREATE_COMMENT:
                    card.addComment(comment);
                    break;
                case DELETE_COMMENT:
                    card.removeComment(comment);
                    break;
            }
        }

        public Response sendRequest(Comment comment) throws Exception {
            HttpHelper.HttpCall call = null;
            switch (this) {
                case CREATE_COMMENT:
                    // Creation sends only the card id and the body text; the local key is not part
                    // of the request.
                    call = HttpHelper.postCommentCall(String.valueOf(comment.getCard().getId()), comment.getBody());
                    break;
                case DELETE_COMMENT:
                    // Deletion relies on the server key stored by an earlier successful create;
                    // the local key is not sent.
                    call = HttpHelper.deleteCommentCall(String.valueOf(comment.getCard().getId()), comment.getKey());
                    break;
            }
            Response response = call.execute();
            if (response.isSuccessful()) {
                switch (this) {
                    case CREATE_COMMENT:
                        // The new server key is read from the data object of the JSON reply and
                        // stored on the comment, so a later DELETE_COMMENT can address it.
                        String commentKey = HttpHelper.readJsonObject(response).getJSONObject("data").getString("key");
                        comment.setKey(commentKey);
                        break;
                    case DELETE_COMMENT:
                        // Once deleted on the server, the comment keeps no server key.
                        comment.setKey(null);
                        break;
                }
            }
            // runJob reads only the status code and message after this point, and calls
            // HttpHelper.closeResponse on the same response again.
            HttpHelper.closeResponse(response);
            return response;
        }
    }

}
