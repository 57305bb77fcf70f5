package br.com.lanlelio.smartcanvas.application;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.support.multidex.MultiDexApplication;
import android.util.Log;

import br.com.lanlelio.smartcanvas.activities.LoginActivity;
import br.com.lanlelio.smartcanvas.activities.base.BaseActivity;
import br.com.lanlelio.smartcanvas.helpers.AppHelper;
import br.com.lanlelio.smartcanvas.helpers.GoogleLoginHelper;
import br.com.lanlelio.smartcanvas.helpers.HttpHelper;
import br.com.lanlelio.smartcanvas.managers.CardsManager;
import br.com.lanlelio.smartcanvas.managers.ConfigManager;
import br.com.lanlelio.smartcanvas.managers.JobsManager;
import br.com.lanlelio.smartcanvas.managers.MatchesManager;
import br.com.lanlelio.smartcanvas.managers.ThemeManager;
import br.com.lanlelio.smartcanvas.managers.UserManager;
import br.com.lanlelio.smartcanvas.managers.jobs.base.BaseJob;
import br.com.lanlelio.smartcanvas.utils.ClipboardUtils;
import br.com.lanlelio.smartcanvas.utils.DeviceUtils;
import br.com.lanlelio.smartcanvas.utils.GCSUploadImageUtils;
import br.com.lanlelio.smartcanvas.utils.LanguageUtils;
import br.com.lanlelio.smartcanvas.utils.NetworkUtils;
import br.com.lanlelio.smartcanvas.utils.ResourceUtils;
import br.com.lanlelio.smartcanvas.utils.SharedMemoryUtils;
import br.com.lanlelio.smartcanvas.utils.WindowUtils;

import com.bumptech.glide.Glide;
import com.bumptech.glide.GlideBuilder;
import com.bumptech.glide.load.engine.bitmap_recycle.LruBitmapPool;
import com.crashlytics.android.Crashlytics;
import com.path.android.jobqueue.JobManager;
import com.squareup.leakcanary.RefWatcher;

import io.fabric.sdk.android.Fabric;

import java.net.CookieHandler;
import java.net.CookieManager;
import java.net.CookiePolicy;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;

import org.apache.commons.lang3.ObjectUtils;

/**
 * Main application class to initialize/mantain app.
 */
public class SmartCanvasApplication extends MultiDexApplication implements Application.ActivityLifecycleCallbacks, ThreadFactory {

    static private final String LOG_TAG = SmartCanvasApplication.class.getSimpleName();

    static private SmartCanvasApplication sApplication;
    static private int sActivitiesAvailable;
    static private BaseActivity sCurrentActivity;

    private ExecutorService mThreadPool;
    private JobManager mJobManager;
    private RefWatcher mRefWatcher;

    /**
     * Constructor.
     */
    public SmartCanvasApplication() {

        super();
        // Set in the constructor so getApplication() is usable before onCreate runs.
        sApplication = this;
        sActivitiesAvailable = 0;
    }

    /**
     * Returns the JobManager to manage job/threads on our app.
     * @param context The Android {@link android.content.Context}.
     * @return The JobManager instance.
     */
    public static JobManager getJobManager(Context context) {

        // Throws ClassCastException if the application context is not this class.
        SmartCanvasApplication application = (SmartCanvasApplication) context.getApplicationContext();
        return application.mJobManager;
    }

    /**
     * Returns the LeakCanary watcher to monitor memory leaks on our app.
     * @param context The Android {@link android.content.Context}.
     * @return The LeakCanary watcher instance.
     */
    public static RefWatcher getRefWatcher(Context context) {

        SmartCanvasApplication application = (SmartCanvasApplication) context.getApplicationContext();
        return application.mRefWatcher;
    }

    /**
     * Get main application object.
     * @return Application instance.
     */
    public static SmartCanvasApplication getApplication() {
        return sApplication;
    }

    /**
     * Get current activity from application.
     * @return BaseActivity or null.
     */
    public static BaseActivity getCurrentActivity() {
        return sCurrentActivity;
    }

    /**
     * Get current context from the application life cycle.
     * @return Context from current activity or the application context.
     */
    public static Context getContext() {
        // Prefers the resumed BaseActivity. Between its pause and the next resume this falls back
        // to the application.
        return ObjectUtils.firstNonNull(sCurrentActivity, sApplication);
    }

    @Override
    public void onCreate() {

        super.onCreate();

        Log.d(LOG_TAG, "onCreate: " + String.format("ANDROID_VERSION: %d (%s)", Build.VERSION.SDK_INT, Build.VERSION.CODENAME));

        // Crashlytics starts first so crashes in the setup steps below are reported.
        Fabric.with(this, new Crashlytics());
        // Registered before the first activity is created. Otherwise sActivitiesAvailable would
        // miss it, and the connect/disconnect pairing would be off.
        registerActivityLifecycleCallbacks(this);

        // Config is loaded before the helpers and utilities that follow are initialised.
        AppHelper.loadConfig(this);
        initApplication();
        configureTrackers();
        configureThreadPool();
        configureJobManager();
        configLeakCanary();
        configStetho();
        configCookies();
        configGlide();
        requestNewSettings();
        // Kept after initApplication so LanguageUtils has already been initialised when the
        // listener is attached.
        registerLocationChangeListener();
    }

    @Override
    public void onLowMemory() {

        super.onLowMemory();
        Log.d(LOG_TAG, "onLowMemory");
    }

    /**
     * Initialize the apllication with utils and helpers.
     */
    private void initApplication() {

        GoogleLoginHelper.getInstance(this);

        // Initialize the utilities
        DeviceUtils.init(this);
        LanguageUtils.init(this);
        WindowUtils.initialize(this);
        NetworkUtils.init(this);
        ResourceUtils.init(this);
        ClipboardUtils.init(this);

        // Initialize HttpHelper and GcsUpload
        HttpHelper.initialize(NetworkUtils.getInstance(this), false);
        // Must follow HttpHelper.initialize because it reuses the client that call sets up.
        GCSUploadImageUtils.init(HttpHelper.getHttpClient());
    }

    /**
     * Configure the application trackers; currently none are configured.
     */
    private void configureTrackers() {
    }

    /**
     * Configure cookies and cookie manager.
     */
    private void configCookies() {

        // set the cookie manager at VM level
        CookieManager cookieManager = new CookieManager();
        // ACCEPT_ALL stores cookies from any server. setDefault makes this one manager
        // process-wide for HttpURLConnection.
        cookieManager.setCookiePolicy(CookiePolicy.ACCEPT_ALL);
        CookieHandler.setDefault(cookieManager);
    }

    /**
     * Configure glide for lower memory consumption.
     */
    private void configGlide() {

        // Glide only accepts a builder before it is first used. Skipping when already set up
        // avoids failing on a second call.
        if (!Glide.isSetup()) {

            GlideBuilder builder = new GlideBuilder(this);

            // Set bitmap pool with lower size to reduce memory
            LruBitmapPool bitmapPool = new LruBitmapPool(32);
            builder.setBitmapPool(bitmapPool);

            Glide.setup(builder);
        }
    }

    /**
     * Configure application main thread pool.
     */
    private void configureThreadPool() {

        // Threads are created on demand and reused while idle. Each new one goes through newThread
        // below and is logged.
        mThreadPool = Executors.newCachedThreadPool(this);
    }

    /**
     * Configure the job manager.
     */
    private void configureJobManager() {

        mJobManager = new JobManager(this, BaseJob.createConfiguration(this));
    }

    /**
     * Configure the leak watcher; it is always disabled.
     */
    private void configLeakCanary() {

        mRefWatcher = RefWatcher.DISABLED;
    }

    /**
     * Configure Stetho; currently does nothing.
     */
    private void configStetho() {
    }

    /**
     * Request new settings for the application user; currently does nothing.
     */
    private void requestNewSettings() {
    }

    /**
     * Registers for LanguageUtils listener so that it will clear the cache.
     */
    private void registerLocationChangeListener() {

        LanguageUtils utils = LanguageUtils.getInstance(this);
        utils.setLanguageChangedListener(new LanguageUtils.LanguageChangedListener() {
            @Override
            public void onLanguageChanged(LanguageUtils.SmartCanvasLocale locale) {

                Log.i(BaseActivity.class.getSimpleName(), "onLanguageChanged: " + locale.toLocaleTag());
                // A language change clears caches and stored settings, so content is fetched again
                // in the new locale.
                clearAppCache(true);
            }
        });
    }

    /**
     * Gets the threadPool with cached threads.
     * @return ExecutorService instance.
     */
    public ExecutorService getThreadPool() {
        return mThreadPool;
    }

    /**
     * Gets the JobManager instance to manage threads inside the app.
     * @return JobManager instance.
     */
    public JobManager getJobManager() {
        return mJobManager;
    }

    /**
     * Gets the RefWatcher instance to take care about memories leaks.
     * @return RefWatcher instance.
     */
    public RefWatcher getRefWatcher() {
        return mRefWatcher;
    }

    /**
     * Method that will be called when any activity changes state. Connects the
     * Google login helper when the count leaves zero and disconnects it when it reaches zero.
     *
     * @param increment Value to increment to the current activities being executed.
     */
    public void onActivityAvailabilityChanged(int increment) {

        // Only onActivityCreated (+1) and onActivityDestroyed (-1) change the count; the other
        // callbacks pass 0. Example: 0→1 connects, 1→2 does nothing, 1→0 disconnects.
        sActivitiesAvailable = sActivitiesAvailable + increment;
        // True exactly when the count was 0 before this call.
        if ((sActivitiesAvailable - increment) == 0) {

            Log.i(LOG_TAG, " ### StartingApplication ###");
            GoogleLoginHelper.getInstance().connect();

        }

        else if (sActivitiesAvailable == 0) {

            Log.i(LOG_TAG, " ### FinishingApplication ###");
            GoogleLoginHelper.getInstance().disconnect();
        }
    }

    /**
     * Clear application caches.
     * @param clearSettings Set to true to also clear the stored settings.
     */
    public void clearAppCache(boolean clearSettings) {

        Log.i(LOG_TAG, "clearAppCache");

        HttpHelper.clearCache();            // clear httpClient caches.
        CardsManager.getInstance().clearCache();
        JobsManager.getInstance().clearCache();
        ThemeManager.getInstance().clearCache();

        if (clearSettings) {

            ThemeManager.getInstance().removeAllObjectsInPersistentStorage();
            ConfigManager.getInstance().removeAllObjectsInPersistentStorage();
            MatchesManager.getInstance().removeAllObjectsInPersistentStorage();
            SharedMemoryUtils.clearGlobal();    // clear shared storage memory.
        }
    }

    /**
     * Clear all data from app.
     * On Android KitKat and later the app user data is cleared, otherwise caches, settings and user data are cleared.
     */
    public void clearAppData() {

        Log.i(LOG_TAG, "clearAppData");

        // API 19 is KitKat, where clearApplicationUserData first exists. That call wipes all app
        // data and ends the process.
        if (Build.VERSION.SDK_INT >= 19) {
            ActivityManager am = (ActivityManager) this.getSystemService(Context.ACTIVITY_SERVICE);
            am.clearApplicationUserData(); // clears application data.
        } else {

            // Older versions clear each manager and the stored user one by one.
            HttpHelper.clearCache();                // clear httpClient.
            CardsManager.getInstance().clearCache();
            JobsManager.getInstance().clearCache();
            ThemeManager.getInstance().removeAllObjectsInPersistentStorage();
            ConfigManager.getInstance().removeAllObjectsInPersistentStorage();
            MatchesManager.getInstance().removeAllObjectsInPersistentStorage();
            UserManager.getInstance().clearUser();  // clear the user data.
            SharedMemoryUtils.clearGlobal();        // clear shared storage memory.
        }
    }

    /**
     * Restart app on a new task, clearing the activity stack.
     * @param activity Activity that started this process, to clear the activity stack.
     */
    public void restartApplication(BaseActivity activity) {

        Log.i(LOG_TAG, "restartApplication");

        Intent intent = new Intent(this, LoginActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);    // Clear activity stack.
        intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);   // Reuse the activity if it is already on top.
        // CLEAR_TASK only takes effect together with NEW_TASK, so both flags must stay.
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK);   // Clear the existing task.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);     // Start on new task.

        activity.startActivity(intent);
        // Finishing the caller keeps it from remaining on the back stack behind LoginActivity.
        activity.finish();
    }

    @Override
    public Thread newThread(Runnable runnable) {

        Log.i(LOG_TAG, "newThread -> NEW THREAD INSTANTIATED!");
        Thread thread = new Thread(runnable);
        return thread;
    }

    @Override
    public void onActivityCreated(Activity activity, Bundle savedInstanceState) {

        onActivityAvailabilityChanged(1);
        Log.i(LOG_TAG, "onActivityCreated: " + activity.getClass().getSimpleName());
    }

    @Override
    public void onActivityStarted(Activity activity) {

        onActivityAvailabilityChanged(0);
        Log.i(LOG_TAG, "onActivityStarted: " + activity.getClass().getSimpleName());
    }

    @Override
    public void onActivityResumed(Activity activity) {

        onActivityAvailabilityChanged(0);
        Log.i(LOG_TAG, "onActivityResumed: " + activity.getClass().getSimpleName());

        if (activity instanceof BaseActivity){

            sCurrentActivity = (BaseActivity) activity;
        }
    }

    @Override
    public void onActivityPaused(Activity activity) {

        Log.i(LOG_TAG, "onActivityPaused: " + activity.getClass().getSimpleName());
        onActivityAvailabilityChanged(0);

        // The identity check keeps a late pause from clearing a different activity that has
        // already become current.
        if (activity instanceof  BaseActivity && activity == sCurrentActivity) {

            sCurrentActivity = null;
        }
    }

    @Override
    public void onActivityStopped(Activity activity) {

        Log.i(LOG_TAG, "onActivityStopped: " + activity.getClass().getSimpleName());
        onActivityAvailabilityChanged(0);
    }

    @Override
    public void onActivitySaveInstanceState(Activity activity, Bundle outState) {

        Log.i(LOG_TAG, "onActivitySaveInstanceState: " + activity.getClass().getSimpleName());
        onActivityAvailabilityChanged(0);
    }

    @Override
    public void onActivityDestroyed(Activity activity) {

        Log.i(LOG_TAG, "onActivityDestroyed: " + activity.getClass().getSimpleName());
        onActivityAvailabilityChanged(-1);
    }
}
