/*
 * Uploads the user's GCM token with two requests in sequence, a device registration and a user
 * update, and tracks the outcome in ConfigManager's token-uploaded flag. The flag is set false
 * when the job is queued and when it is canceled, and set true only when runJob gets past both
 * failure checks. The job posts no status of its own, and it raises errors with a null indicator
 * class.
 */
package br.com.lanlelio.smartcanvas.managers.jobs;

import android.util.Log;

import br.com.lanlelio.smartcanvas.helpers.HttpHelper;
import br.com.lanlelio.smartcanvas.managers.ConfigManager;
import br.com.lanlelio.smartcanvas.managers.jobs.base.BaseJob;
import br.com.lanlelio.smartcanvas.models.user.User;

import com.squareup.okhttp.Response;

public class GCMTokenUploaderJob extends BaseJob {

    private final User user;

    public GCMTokenUploaderJob(User user) {
        super(
                3,
                String.valueOf(user.getGCMToken().hashCode()),
                GCMTokenUploaderJob.class.getSimpleName());
        this.user = user;
    }

    @Override
    public void doWork() {
        Log.d(getClass().getSimpleName(), String.format("Job Created: Upload GCM Token -> %s", user.getGCMToken()));
    }

    @Override
    public void onJobAdded() {
        Log.d(getClass().getSimpleName(), String.format("Job Queued: Upload GCM Token -> %s", user.getGCMToken()));
        ConfigManager.getInstance(getApplicationContext()).setGcmTokenUploaded(false);
    }

    @Override
    public void runJob() throws Throwable {
        Log.d(getClass().getSimpleName(), String.format("Job Started: Upload GCM Token -> %s", user.getGCMToken()));
        Response brainResponse = HttpHelper.executeCall(HttpHelper.registerDeviceCall(user));
        Response coCastResponse = HttpHelper.executeCall(HttpHelper.updateUserCall(user));
        // A null response is logged as code -1 and skips the error check below, so it does not
        // stop the flag from being set true.
        int brainResponseCode = (brainResponse != null) ? brainResponse.code() : -1;
        int coCastResponseCode = (coCastResponse != null) ? coCastResponse.code() : -1;
        Log.d(getClass().getSimpleName(), String.format("Job Finished: Upload GCM Token -> %s (%d) | (%d)", user.getGCMToken(), brainResponseCode, coCastResponseCode));
        // Closed before the checks, since notifyError throws; the code and message stay readable.
        HttpHelper.closeResponse(brainResponse);
        HttpHelper.closeResponse(coCastResponse);
        // If registration fails, notifyError throws, so the user-update check and the flag update
        // do not run.
        if (brainResponse != null && !brainResponse.isSuccessful()) {
            notifyError(null, createNetworkError(brainResponse.message(), brainResponseCode));
        }
        if (coCastResponse != null && !coCastResponse.isSuccessful()) {
            notifyError(null, createNetworkError(coCastResponse.message(), coCastResponseCode));
        }
        ConfigManager.getInstance(getApplicationContext()).setGcmTokenUploaded(true);
    }

    @Override
    public void cleanUp() {
        if (exception == null) {
            // A cancel without a recorded failure gets a generic exception, so the log line always
            // carries a throwable.
            exception = new Exception("Canceled");
        }
        Log.e(getClass().getSimpleName(), String.format("Job Canceled: Upload GCM Token -> %s", user.getGCMToken()), exception);
        ConfigManager.getInstance(getApplicationContext()).setGcmTokenUploaded(false);
    }

}
