/*
 * Static access point for application-wide objects (context, resources, job manager, thread pool,
 * leak watcher), all read through the SmartCanvasApplication singleton on each call. It also keeps
 * endpoint and tenant settings in static fields: they stay null until loadConfig fills them from
 * string resources, so loadConfig has to run before any getter is read. Helpers post work to the
 * main looper or run it on the shared thread pool, with a fallback when the pool is unusable.
 * Logging methods forward throwables and messages to Crashlytics.
 */
package br.com.lanlelio.smartcanvas.helpers;

import android.content.Context;
import android.content.res.Resources;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import br.com.lanlelio.smartcanvas.activities.base.BaseActivity;
import br.com.lanlelio.smartcanvas.application.SmartCanvasApplication;
import br.com.lanlelio.smartcanvas.gcpnext.R;

import com.crashlytics.android.Crashlytics;
import com.path.android.jobqueue.JobManager;
import com.squareup.leakcanary.RefWatcher;

import java.io.File;
import java.util.concurrent.ExecutorService;

/**
 * Class containing helpful methods (Class used for the Facade Pattern)
 */
public class AppHelper {

    // Cached http or https endpoints
    private static String appspotAuthority;

    /**
     * Static configuration shared by the whole process; each value is null until loadConfig or its
     * setter assigns it.
     */
    private static String sensediaAuthority;
    private static String apiAuthority;
    private static String shareBaseUrl;

    private static String tenantId;
    private static String tenantKey;

    private static String providerId;

    private static String gcsBucketAuthority;
    private static String gcsBucketName;

    private static String gcsBucketImagePath;

    /**
     * Every facade method goes through this, so it assumes the application singleton already
     * exists.
     */
    public static SmartCanvasApplication getApplication() {
        return SmartCanvasApplication.getApplication();
    }

    public static BaseActivity getCurrentActivity() {
        return SmartCanvasApplication.getCurrentActivity();
    }

    /**
     * Returns the application's base context, not an activity, so it is not suited to UI work that
     * needs an activity.
     */
    public static Context getContext() {
        return getApplication().getBaseContext();
    }

    public static File getExternalCacheDir() {
        return getApplication().getExternalCacheDir();
    }

    public static Resources getResources() {
        return getApplication().getResources();
    }

    public static JobManager getJobManager() {
        return getApplication().getJobManager();
    }

    public static RefWatcher getRefWatcher() {
        return getApplication().getRefWatcher();
    }

    /**
     * Every value but two comes from string resources of the given context; calling it again
     * overwrites all of them.
     */
    public static void loadConfig(final Context context) {
        // -------------- API ENDPOINTS
        setSensediaAuthority(context.getResources().getString(R.string.url_sensedia_authority));
        setAppspotAuthority("backend.example");
        setApiAuthority("service.example");
        setShareBaseUrl(context.getResources().getString(R.string.share_base_url));
        setTenantId(context.getResources().getString(R.string.tenant_id));
        setTenantKey(context.getResources().getString(R.string.tenant_key));
        setProviderId(context.getString(R.string.provider_id));
        setGcsBucketAuthority(context.getResources().getString(R.string.gcs_bucket_authority));
        setGcsBucketName(context.getResources().getString(R.string.gcs_bucket_name));
        setGcsBucketImagePath(context.getResources().getString(R.string.gcs_bucket_images_path));
    }

    public static String getBasePackageName() {
        return getApplication().getPackageName();
    }

    public static String getPackageName2() {
        // Strips every ".gcpnext" occurrence, e.g. "br.com.lanlelio.smartcanvas.gcpnext" becomes
        // "br.com.lanlelio.smartcanvas".
        return getApplication().getPackageName().replace(".gcpnext", "");
    }

    public static String getSensediaAuthority() {
        return sensediaAuthority;
    }

    public static void setSensediaAuthority(final String urlAuthority) {
        sensediaAuthority = urlAuthority;
    }

    public static void setApiAuthority(final String urlAuthority) {
        apiAuthority = urlAuthority;
    }

    public static String getAppspotAuthority() {
        return appspotAuthority;
    }

    public static void setAppspotAuthority(final String urlAuthority) {
        appspotAuthority = urlAuthority;
    }

    public static String getShareBaseUrl() {
        return shareBaseUrl;
    }

    public static void setShareBaseUrl(final String urlShare) {
        shareBaseUrl = urlShare;
    }

    public static String getTenantId() {
        return tenantId;
    }

    public static void setTenantId(final String tenantID) {
        tenantId = tenantID;
    }

    public static void setTenantKey(String tenantKey) {
        AppHelper.tenantKey = tenantKey;
    }

    public static String getProviderId() {
        return providerId;
    }

    public static void setProviderId(String providerId) {
        AppHelper.providerId = providerId;
    }

    public static String getGcsBucketAuthority() {
        return gcsBucketAuthority;
    }

    public static void setGcsBucketAuthority(String gcsBucketAuthority) {
        AppHelper.gcsBucketAuthority = gcsBucketAuthority;
    }

    public static String getGcsBucketImagePath() {
        return gcsBucketImagePath;
    }

    public static void setGcsBucketImagePath(String gcsBucketImagePath) {
        AppHelper.gcsBucketImagePath = gcsBucketImagePath;
    }

    public static String getGcsBucketName() {
        return gcsBucketName;
    }

    public static void setGcsBucketName(String gcsBucketName) {
        AppHelper.gcsBucketName = gcsBucketName;
    }

    public static ExecutorService getThreadPool() {
        return getApplication().getThreadPool();
    }

    public static Looper getMainThreadLooper() {
        return Looper.getMainLooper();
    }

    /**
     * A thread without a Looper gets null from myLooper, so this returns false for plain worker
     * threads.
     */
    public static boolean isMainThread() {
        return Looper.myLooper() == getMainThreadLooper();
    }

    public static Handler getMainHandler() {
        // A new Handler is built on each call; it is bound to the main looper, so posted work runs
        // on the UI thread from any caller thread.
        return new Handler(getMainThreadLooper());
    }

    public static void postToMainThread(Runnable runnable) {
        getMainHandler().post(runnable);
    }

    public static void postToMainThreadDelayed(final Runnable runnable, final long delay) {
        getMainHandler().postDelayed(runnable, delay);
    }

    public static void runInBackground(final Runnable runnable) {
        final ExecutorService threadPool = getThreadPool();
        // Falls back to a new thread whenever the pool is missing, shut down or terminated, so the
        // runnable is still run.
        if(threadPool == null || threadPool.isShutdown() || threadPool.isTerminated()) {
            Log.w(AppHelper.class.getSimpleName(), "runInBackgroundThread -> NEW THREAD CREATED!");
            getApplication().newThread(runnable).start();
        } else {
            Log.i(AppHelper.class.getSimpleName(), "runInBackgroundThread -> THREAD RUNNING IN EXECUTOR!");
            threadPool.execute(runnable);
        }
    }

    public static <T> void executeAsyncTask(AsyncTask<T, ?, ?> asyncTask, T... params) {
        // From Honeycomb on, the task runs on the shared thread pool instead of the default
        // executor; older versions use plain execute.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
            asyncTask.executeOnExecutor(getThreadPool(), params);
        } else {
            asyncTask.execute(params);
        }
    }

    public static void logException(final Throwable throwable) {
        // If Crashlytics Plugin is enabled, manual reporting of non-fatal exceptions can be made by passing
        // any Throwable to the Crashlytics instance:
        Crashlytics.logException(throwable);
    }

    public static void logError(String tag, Exception exception) {
        // Records only the exception message prefixed by the tag, for example "Sync: timeout"; the
        // stack trace is not sent.
        Crashlytics.log(String.format("%s: %s", tag, exception.getMessage()));
    }

    public static void logMessage(String message) {
        // Adds a breadcrumb line to the Crashlytics log rather than reporting an exception.
        Crashlytics.log(message);
    }
}
