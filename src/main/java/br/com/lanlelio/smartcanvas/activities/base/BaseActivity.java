/*
 * Shared base for the app's activities. Before the framework's onCreate it installs a crash
 * handler, checks that a theme is loaded, and sets a themed layout inflater, shared memory, system
 * bar colors and locale; it then registers an event-bus listener that runs EventAction commands on
 * the activity. setContentView binds optional app-bar views, then sets the toolbar scroll
 * behavior, subclass toolbar setup and tabs. A separate legacy toolbar path animates the toolbar's
 * translation and records its progress in mLegacyToolbarVisibility, and show, hide and toggle
 * consult that state before moving. The remaining methods fetch singleton managers or show toasts
 * and snackbars, hide the keyboard and handle up navigation.
 */
package br.com.lanlelio.smartcanvas.activities.base;

import android.animation.Animator;
import android.animation.TimeInterpolator;
import android.animation.ValueAnimator;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.os.Build;
import android.os.Bundle;
import android.support.design.widget.AppBarLayout;
import android.support.design.widget.CoordinatorLayout;
import android.support.design.widget.Snackbar;
import android.support.design.widget.TabLayout;
import android.support.v4.app.NavUtils;
import android.support.v4.app.TaskStackBuilder;
import android.support.v4.view.LayoutInflaterCompat;
import android.support.v4.view.ViewPager;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.LinearInterpolator;
import android.view.inputmethod.InputMethodManager;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import br.com.lanlelio.smartcanvas.application.SmartCanvasApplication;
import br.com.lanlelio.smartcanvas.exceptions.ThemeNotLoadedException;
import br.com.lanlelio.smartcanvas.fragments.base.BaseFragment;
import br.com.lanlelio.smartcanvas.gcpnext.R;
import br.com.lanlelio.smartcanvas.helpers.AppHelper;
import br.com.lanlelio.smartcanvas.helpers.ConstantsHelper;
import br.com.lanlelio.smartcanvas.helpers.behaviors.ScrollingAppBarBehavior;
import br.com.lanlelio.smartcanvas.managers.CardsManager;
import br.com.lanlelio.smartcanvas.managers.ConfigManager;
import br.com.lanlelio.smartcanvas.managers.JobsManager;
import br.com.lanlelio.smartcanvas.managers.MatchesManager;
import br.com.lanlelio.smartcanvas.managers.ThemeManager;
import br.com.lanlelio.smartcanvas.managers.UserManager;
import br.com.lanlelio.smartcanvas.models.cards.helpers.MatchCardHelper;
import br.com.lanlelio.smartcanvas.models.notifications.CardNotification;
import br.com.lanlelio.smartcanvas.models.themes.Theme;
import br.com.lanlelio.smartcanvas.models.user.AuthUser;
import br.com.lanlelio.smartcanvas.models.user.User;
import br.com.lanlelio.smartcanvas.tracker.Tracker;
import br.com.lanlelio.smartcanvas.utils.DialogUtils;
import br.com.lanlelio.smartcanvas.utils.LanguageUtils;
import br.com.lanlelio.smartcanvas.utils.SharedMemoryUtils;
import br.com.lanlelio.smartcanvas.utils.ThemedLayoutInflateUtils;
import br.com.lanlelio.smartcanvas.utils.WindowUtils;
import br.com.lanlelio.smartcanvas.views.TabbarView;
import br.com.lanlelio.smartcanvas.views.ToolbarView;

import butterknife.Bind;
import butterknife.ButterKnife;

import com.path.android.jobqueue.JobManager;
import com.squareup.leakcanary.RefWatcher;

import de.greenrobot.event.EventBus;

import io.palaima.debugdrawer.DebugDrawer;

import java.io.Serializable;
import java.util.Locale;

import org.apache.commons.lang3.ObjectUtils;
import org.apache.commons.lang3.StringUtils;

/**
 * Activity base de todas as activities.
 */
public abstract class BaseActivity extends AppCompatActivity {

    /**
     * Boolean intent extra read by navigateUpToParent. When it is true, up navigation starts the
     * parent as the root of a fresh task and finishes this activity.
     */
    public static final String EXTRA_OPEN_PARENT_ACTIVITY = "open_parent_activity";
    /**
     * Intent extra holding a serialized SharedMemoryUtils. configSharedMemory merges it into the
     * shared instance during onCreate.
     */
    public static final String EXTRA_CUSTOM_SHARED_MEMORY = "custom_shared_memory";

    /**
     * Created in onCreate and unregistered in onDestroy. While registered, it runs each posted
     * EventAction against this activity.
     */
    protected GeneralEventBusListener mEventBusListener;

    /**
     * The inflater is a clone whose factory is mThemedLayoutInflater. getSystemService and
     * getLayoutInflater hand out this one instance, so every inflation through this activity
     * passes through the themed factory.
     */
    protected ThemedLayoutInflateUtils mThemedLayoutInflater;
    protected LayoutInflater mLayoutInflater;

    /**
     * Set by onCreateOptionsMenu, and null until the framework first builds the options menu.
     */
    protected Menu mMenu;
    /**
     * The bound fields below come from optional lookups, so each is null when the current layout
     * lacks that id.
     */
    @Bind(R.id.app_bar_layout) protected AppBarLayout mAppBar;
    @Bind(R.id.toolbar_container) protected ViewGroup mActionBar;

    @Bind(R.id.toolbar) protected ToolbarView mToolbarView;
    @Bind(R.id.tabs_layout) protected TabbarView mTabsLayout;
    @Bind(R.id.main_loading) protected ProgressBar mMainLoading;

    // Read when the class loads, before any activity installs its handler, so each activity's
    // handler falls back to Android's and no chain of handlers keeps destroyed activities.
    private static final Thread.UncaughtExceptionHandler sAndroidDefaultUncaughtExceptionHandler = Thread.getDefaultUncaughtExceptionHandler();
    /**
     * Handler installed by this instance in onCreate. onDestroy restores the Android default only
     * if the global handler is still this one, so a handler installed later by another activity is
     * left in place.
     */
    private Thread.UncaughtExceptionHandler mUncaughtExceptionHandler;
    private DebugDrawer mDebugDrawer;

    //Used just for 'legacy' toolbar methods
    protected ToolbarVisibilityState mLegacyToolbarVisibility;

    /**
     * Two rest states and two states that hold while an animation moves the toolbar.
     * moveLegacyToolbar uses the in-progress states to refuse a move while another is recorded as
     * running.
     */
    public enum ToolbarVisibilityState {
        VISIBLE
        ,INVISIBLE
        ,VISIBLE_IN_PROGRESS
        ,INVISIBLE_IN_PROGRESS
        ;

        public boolean isVisible() {
            return this == VISIBLE;
        }

        public boolean isInvisible() {
            return this == INVISIBLE;
        }

        public boolean isAnimating() {
            return this == VISIBLE_IN_PROGRESS || this == INVISIBLE_IN_PROGRESS;
        }

        /**
         * Maps each state to the rest state it ends in: VISIBLE_IN_PROGRESS gives VISIBLE,
         * INVISIBLE_IN_PROGRESS gives INVISIBLE, and a rest state gives itself. The switch covers
         * every constant, so the trailing return exists only for the compiler.
         */
        public ToolbarVisibilityState finishState() {
            switch (this) {
                case VISIBLE:
                case VISIBLE_IN_PROGRESS:
                    return VISIBLE;
                case INVISIBLE:
                case INVISIBLE_IN_PROGRESS:
                    return INVISIBLE;
            }
            return null;
        }
    }

    /**
     * Caches the first inflater asked for under LAYOUT_INFLATER_SERVICE and returns it from then
     * on. configLayoutInflater replaces that cache with its themed clone. Other service names go
     * straight to the framework.
     */
    @Override
    public Object getSystemService(String name) {
        if (name.equals(Context.LAYOUT_INFLATER_SERVICE)) {
            if (mLayoutInflater == null) {
                mLayoutInflater = (LayoutInflater) super.getSystemService(name);
            }

            return mLayoutInflater;
        }

        return super.getSystemService(name);
    }

    @Override
    public LayoutInflater getLayoutInflater() {
        // When nothing is cached yet, this goes through getSystemService, which caches the
        // framework inflater as a side effect.
        if (mLayoutInflater != null) {
            return mLayoutInflater;
        }

        return (LayoutInflater) this.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }

    public ThemedLayoutInflateUtils getThemedLayoutInflater() {
        return mThemedLayoutInflater;
    }

    /**
     * Called from setContentView and invalidateToolbar with the support action bar and the bound
     * toolbar. Either argument can be null when the layout has no toolbar.
     */
    protected abstract void configToolbar(ActionBar actionBar, ToolbarView toolbarCar);

    /**
     * Invoked by the REFRESH_SCREEN event action.
     */
    public abstract void refresh();

    public abstract BaseFragment getCurrentFragment();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // These steps must precede super.onCreate. The crash handler has to exist before
        // ensureThemeAreReady can throw, and the inflater factory and locale have to be in place
        // before any view is inflated.
        setupDefaultUncaughtExceptionHandler();
        setupScreenOrientation();
        ensureThemeAreReady();
        configLayoutInflater();
        configSharedMemory();
        configSystemBar();
        configLanguage();

        super.onCreate(savedInstanceState);

        // Unregisters any listener this instance already holds before registering a new one, so
        // EventBus never keeps two listeners for one activity.
        if (mEventBusListener != null) {
            mEventBusListener.stopListen();
        }

        mEventBusListener = new GeneralEventBusListener(this);
        mEventBusListener.startListen();
    }

    @Override
    protected void onStart() {
        // Forces onPrepareOptionsMenu to run again, which recolors the toolbar each time the
        // activity is started.
        supportInvalidateOptionsMenu();
        super.onStart();

        if (mDebugDrawer != null) {
            mDebugDrawer.onStart();
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    @Override
    protected void onStop() {
        if (mDebugDrawer != null) {
            mDebugDrawer.onStop();
        }

        super.onStop();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

        if (Thread.getDefaultUncaughtExceptionHandler() == mUncaughtExceptionHandler) {
            Thread.setDefaultUncaughtExceptionHandler(sAndroidDefaultUncaughtExceptionHandler);
        }

        if (mEventBusListener != null) {
            mEventBusListener.stopListen();
        }
        mEventBusListener = null;

        Tracker.getInstance().dispatch();

        // Hands the destroyed activity to LeakCanary's RefWatcher, which reports it if the
        // activity stays reachable afterwards.
        RefWatcher refWatcher = AppHelper.getRefWatcher();
        refWatcher.watch(this);
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        // Runs before the touch reaches any view. With the default true from
        // hideKeyboardWhenTouchOutside, every touch clears focus and hides the keyboard, including
        // a touch on the focused field itself. Subclasses override that method to opt out.
        if (hideKeyboardWhenTouchOutside()) {
            removeFocusAndHideKeyboard();
        }

        return super.dispatchTouchEvent(ev);
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);

        // Re-expands the app bar after a configuration change, so a bar collapsed before rotation
        // is shown again.
        expandToolbar(true);
    }

    @Override
    public void setContentView(int layoutResID) {
        // Only this int overload binds views and sets up the toolbar; layouts set through the View
        // overloads skip all of it. Binding has to follow super.setContentView because the views
        // exist only after inflation.
        super.setContentView(layoutResID);
        ButterKnife.bind(this);

        if (mToolbarView != null) {
            // firstNonNull brings the outermost bar present to the front: the app bar, else the
            // toolbar container, else the toolbar. The toolbar is non-null in this branch, so the
            // call cannot return null.
            setSupportActionBar(mToolbarView);
            
            //Try to bring toolbar to front
            ObjectUtils.firstNonNull(mAppBar, mActionBar, mToolbarView).bringToFront();
            mLegacyToolbarVisibility = ToolbarVisibilityState.VISIBLE; //Starts visible
        } else {
            mLegacyToolbarVisibility = ToolbarVisibilityState.INVISIBLE; //Starts invisible
        }

        // The order matters: scroll type, then subclass setup, then expansion. Passing nulls to
        // setupTabLayout hides and empties the tabs until a screen supplies a pager.
        setToolbarScrollType(ConstantsHelper.defaultScrollType);
        configToolbar(getSupportActionBar(), mToolbarView);
        expandToolbar(true);

        setupTabLayout(null, null);
        bringAppBarToFront();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Kept so later code can reach the menu built by the framework.
        this.mMenu = menu;

        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        if (mToolbarView != null) {
            // Runs on every menu invalidation, including the one in onStart and the ones triggered
            // by notifications.
            mToolbarView.updateToolbarColor(true, true);
        }

        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        return super.onOptionsItemSelected(item);
    }

    @Override
    public Intent getParentActivityIntent() {
        Intent parent;
        // Prefers a parent class named in the launching intent over the manifest's parent.
        // Class.forName throws for a null or unknown name, and the catch then falls back to the
        // framework's parent intent, which is null when no parent is declared.
        String strParentClassName = this.getIntent().getStringExtra("android.support.PARENT_ACTIVITY");
        try {
            parent = new Intent(this, Class.forName(strParentClassName));
            // CLEAR_TOP with SINGLE_TOP reuses an existing instance of the parent on the back
            // stack instead of creating another.
            parent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        } catch (Exception e) {
            e.printStackTrace();
            parent = super.getParentActivityIntent();
        }

        return parent;
    }

    @Override
    public void onBackPressed() {
        // Exceptions thrown by the framework's back handling are printed and swallowed, so the
        // activity just stays in place.
        try {
            super.onBackPressed();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Empty hook for subclasses.
     */
    public void configDebugDrawer() {
    }

    public DebugDrawer getDebugDrawer() {
        return mDebugDrawer;
    }

    /**
     * Reruns the subclass toolbar configuration without inflating the layout again.
     */
    public void invalidateToolbar() {
        configToolbar(getSupportActionBar(), mToolbarView);
    }

    public void configLayoutInflater() {
        // getLayoutInflater first caches the framework inflater through getSystemService; this
        // line then replaces that cache with a clone. Because the clone gets the themed factory,
        // later inflations through the activity use it.
        mLayoutInflater = getLayoutInflater().cloneInContext(this);
        mThemedLayoutInflater = new ThemedLayoutInflateUtils(this);
        LayoutInflaterCompat.setFactory(mLayoutInflater, mThemedLayoutInflater);
    }

    public void configSharedMemory() {
        // Merges a SharedMemoryUtils sent by the launching activity into the process-wide
        // instance. The cast fails if the extra holds some other Serializable type.
        if (getIntent().hasExtra(EXTRA_CUSTOM_SHARED_MEMORY)) {
            SharedMemoryUtils customSharedMemory = (SharedMemoryUtils) getIntent().getSerializableExtra(EXTRA_CUSTOM_SHARED_MEMORY);
            SharedMemoryUtils.getInstance().merge(customSharedMemory);
        }
    }

    public void configLanguage() {
        // Writes the detected locale into the base context's resource configuration, so strings
        // resolved afterwards, including during layout inflation, use that language.
        LanguageUtils.SmartCanvasLocale smartCanvasLocale = LanguageUtils.getInstance(this).detectLocale();
        Locale locale = smartCanvasLocale.toLocale();
        Configuration config = getBaseContext().getResources().getConfiguration();
        config.locale = locale;
        getBaseContext().getResources().updateConfiguration(config, getBaseContext().getResources().getDisplayMetrics());
    }

    public void configSystemBar() {
        // The translucent-status flag must be cleared and system bar backgrounds enabled,
        // otherwise the color setters have no effect. These window APIs exist only from Lollipop,
        // so older devices keep their default bars.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            Window window = this.getWindow();
            window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS); // clear FLAG_TRANSLUCENT_STATUS flag.
            window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS); // add FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS flag to the window
            window.setStatusBarColor(getResources().getColor(R.color.status_and_navigation_bar_color)); // finally change the color
            window.setNavigationBarColor(getResources().getColor(R.color.status_and_navigation_bar_color));
        }
    }

    public void onFragmentInflated(BaseFragment fragment) {
        // Calls the framework's onAttachFragment directly, so an override of it in a subclass is
        // not reached. It then logs the fragment, or NULL for a null one.
        super.onAttachFragment(fragment);
        Log.i(getClass().getSimpleName(), "onFragmentInflated: " + (fragment != null ? fragment.toString() : "NULL"));
    }

    public void bringAppBarToFront() {
        if (mAppBar != null) {
            bringViewToFront(mAppBar);
        }
    }

    public void clearTabLayout() {
        setupTabLayout(null, null);
    }

    public void setupTabLayout(ViewPager viewPager, TabLayout.OnTabSelectedListener onTabSelectedListener) {
        if (mTabsLayout != null) {

            // A null pager or adapter gives -1. Tabs are shown only for two or more pages; -1 or a
            // single page hides the bar, removes its tabs and drops the listener. Example: an
            // adapter with 3 pages shows a scrollable, fill-gravity tab bar linked to the pager.
            int tabsCount = (viewPager != null && viewPager.getAdapter() != null ? viewPager.getAdapter().getCount() : -1);

            if (tabsCount >= 2) {
                mTabsLayout.setVisibility(View.VISIBLE);
                mTabsLayout.updateTabbarColor();
                mTabsLayout.setupWithViewPager(viewPager);
                mTabsLayout.setOnTabSelectedListener(onTabSelectedListener);

                if (tabsCount > -1) {
                    mTabsLayout.setTabGravity(TabLayout.GRAVITY_FILL);
                    mTabsLayout.setTabMode(TabLayout.MODE_SCROLLABLE);
                } else {
                    mTabsLayout.setTabGravity(TabLayout.GRAVITY_FILL);
                    mTabsLayout.setTabMode(TabLayout.MODE_FIXED);
                }
            } else {
                mTabsLayout.setVisibility(View.GONE);
                mTabsLayout.removeAllTabs();

                mTabsLayout.setOnTabSelectedListener(null);

                mTabsLayout.setTabGravity(TabLayout.GRAVITY_FILL);
                mTabsLayout.setTabMode(TabLayout.MODE_SCROLLABLE);
            }
        }
    }

    public void navigateUpToParent() {
        // With EXTRA_OPEN_PARENT_ACTIVITY set, the parent becomes the root of a new, cleared task
        // and this activity finishes. Otherwise NavUtils either builds a back stack from the
        // parent chain or navigates up in the current task. Any exception falls back to
        // onBackPressed.
        Intent upIntent = NavUtils.getParentActivityIntent(this);

        try {
            if (getIntent().getBooleanExtra(EXTRA_OPEN_PARENT_ACTIVITY, false)) {
                upIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                upIntent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
                upIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK);
                upIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

                startActivity(upIntent);
                finish();
            } else {
                if (NavUtils.shouldUpRecreateTask(this, upIntent)) {
                    // This activity is NOT part of this app's task, so create a new task
                    // when navigating up, with a synthesized back stack.
                    TaskStackBuilder.create(this)
                            // Add all of this activity's parents to the back stack
                            .addNextIntentWithParentStack(upIntent)
                                    // Navigate up to the closest parent
                            .startActivities();
                } else {
                    // This activity is part of this app's task, so simply
                    // navigate up to the logical parent activity.
                    NavUtils.navigateUpTo(this, upIntent);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
            this.onBackPressed();
        }
    }

    /**
     * Returns true by default. Override it to return false to keep focus and the keyboard when the
     * user touches the screen.
     */
    public boolean hideKeyboardWhenTouchOutside() {
        return true;
    }

    public boolean isLoading() {
        // False when the layout has no loading view.
        return mMainLoading != null && mMainLoading.getVisibility() == View.VISIBLE;
    }

    public void setLoadingState(boolean isLoading) {
        if (mMainLoading != null) {
            // GONE rather than INVISIBLE, so the hidden indicator takes no space in the layout.
            mMainLoading.setVisibility(isLoading ? View.VISIBLE : View.GONE);
        }
    }

    public SmartCanvasApplication getSmartCanvasApplication() {
        return (SmartCanvasApplication) getApplication();
    }

    public ViewGroup getRootView() {
        return ((ViewGroup)getWindow().getDecorView().findViewById(android.R.id.content));
    }

    public JobManager getJobQueueManager() {
        return SmartCanvasApplication.getJobManager(this);
    }

    public RefWatcher getRefWatcher() {
        return SmartCanvasApplication.getRefWatcher(this);
    }

    /**
     * Each of these accessors calls the manager's getInstance again; the activity caches nothing.
     */
    public ThemeManager getThemeManager() {
        return ThemeManager.getInstance(this, false);
    }

    /**
     * Null until a theme has been loaded, which is how ensureThemeAreReady detects a missing
     * theme.
     */
    public Theme getCurrentTheme() {
        return getThemeManager().getTheme();
    }

    public CardsManager getCardsManager() {
        return CardsManager.getInstance(this);
    }

    public MatchesManager getMatchesManager() {
        return MatchesManager.getInstance(this);
    }

    public JobsManager getJobsManager() {
        return JobsManager.getInstance(this, getJobQueueManager());
    }

    public UserManager getUserManager() {
        return UserManager.getInstance(this);
    }

    public User getCurrentUser() {
        return getUserManager().getUser();
    }

    public AuthUser getAuthUser() {
        // Returns null instead of throwing when there is no current user or reading its auth data
        // fails.
        try {
            return getCurrentUser().getAuthUser();
        } catch (Exception e) {
            return null;
        }

    }

    public ConfigManager getConfigManager() {
        return ConfigManager.getInstance(this);
    }

    public ToolbarView getToolbarView() {
        return mToolbarView;
    }

    public TabbarView getTabLayout() {
        return mTabsLayout;
    }

    public AppBarLayout getAppBarLayout() {
        return mAppBar;
    }

    public ViewGroup getToolbarContainer() {
        return mActionBar;
    }

    public CoordinatorLayout getCoordinatorLayout() {
        // Returns null when the layout has no view with this id, or when that view is not a
        // CoordinatorLayout. showSnackbar then anchors to the content root.
        View appbar = findViewById(R.id.coordinator_layout);
        appbar = (appbar != null && appbar instanceof CoordinatorLayout) ? (CoordinatorLayout) appbar : null;

        return (CoordinatorLayout) appbar;
    }

    public void showToast(int resMessageId) {
        showToast(getString(resMessageId), Toast.LENGTH_SHORT);
    }

    public void showToast(String message) {
        showToast(message, Toast.LENGTH_SHORT);
    }

    public void showToast(int resMessageId, int duration) {
        showToast(getString(resMessageId), duration);
    }

    public void showToast(String message, int duration) {
        // The int overloads above resolve the string resource first; the short duration is the
        // default.
        Toast.makeText(this, message, duration).show();
    }


    public Snackbar showSnackbar(int resMessageId) {
        return showSnackbar(getString(resMessageId), Snackbar.LENGTH_SHORT);
    }

    public Snackbar showSnackbar(String message) {
        return showSnackbar(message, Snackbar.LENGTH_SHORT);
    }

    public Snackbar showSnackbar(int resMessageId, int duration) {
        return showSnackbar(getString(resMessageId), duration);
    }

    public Snackbar showSnackbar(String message, int duration) {
        // A blank or null message shows nothing and returns null. Otherwise this shows a snackbar
        // without an action.
        return !StringUtils.isBlank(message) ? showSnackbar(message, duration, null, null) : null;
    }

    public Snackbar showSnackbar(int resMessageId, int labelResId, View.OnClickListener onActionClickListener) {
        return showSnackbar(getString(resMessageId), labelResId, onActionClickListener);
    }

    public Snackbar showSnackbar(int resMessageId, int duration, int labelResId, View.OnClickListener onActionClickListener) {
        return showSnackbar(getString(resMessageId), duration, labelResId, onActionClickListener);
    }

    public Snackbar showSnackbar(String message, int labelResId, View.OnClickListener onActionClickListener) {
        // Snackbars with an action default to the long duration.
        return showSnackbar(message, Snackbar.LENGTH_LONG, labelResId, onActionClickListener);
    }

    public Snackbar showSnackbar(String message, int duration, Integer labelResId, View.OnClickListener onActionClickListener) {
        // Anchors to the CoordinatorLayout when there is one, else to the content root. An action
        // is added only when both the label and the listener are non-null, and its text color
        // needs a loaded theme. Returns the shown snackbar, or null for a blank message.
        Snackbar snackbar = null;

        if (!StringUtils.isBlank(message)) {
            View baseView = getCoordinatorLayout();

            if (baseView == null) {
                baseView = getRootView();
            }

            snackbar = Snackbar.make(baseView, message, duration);

            if (labelResId != null && onActionClickListener != null) {
                snackbar.setAction(labelResId, onActionClickListener)
                        .setActionTextColor(getCurrentTheme().getAccentColor().getColor());
            }

            View v = snackbar.getView();
            v.setBackgroundResource(R.color.snackbar_background);

            //set text color of snackbar
            TextView tv = (TextView) v.findViewById(R.id.snackbar_text);
            // The cast assumes the view with id snackbar_text inside the Snackbar layout is the
            // message TextView.
            tv.setTextColor(getResources().getColor(R.color.snackbar_font));

            snackbar.show();

        }

        return snackbar;
    }

    public void updateAppBarBehavior(RecyclerView recyclerView) {
        // Passes the toolbar and the list's layout manager to the app bar's scrolling behavior.
        // When there is no such behavior, the failure is printed and nothing changes.
        if (recyclerView != null) {
            try {
                ScrollingAppBarBehavior appBarBehavior = this.getAppBarBehavior();
                appBarBehavior.setViews(getToolbarView(), recyclerView.getLayoutManager());
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    public ScrollingAppBarBehavior getAppBarBehavior() {
        ScrollingAppBarBehavior scrollingAppBarBehavior = null;

        try {
            // The result is null when there is no app bar, when its parent gives it no
            // CoordinatorLayout params, or when its behavior is of another type; the cast and null
            // errors are caught.
            CoordinatorLayout.LayoutParams layoutParams = (CoordinatorLayout.LayoutParams) mAppBar.getLayoutParams();
            scrollingAppBarBehavior = (ScrollingAppBarBehavior) layoutParams.getBehavior();
        } catch (Exception e) {
            e.printStackTrace();
        }

        return scrollingAppBarBehavior;
    }

    public ScrollingAppBarBehavior.ScrollType getToolbarScrollType() {
        ScrollingAppBarBehavior.ScrollType scrollType = null;

        try {
            ScrollingAppBarBehavior scrollingAppBarBehavior = this.getAppBarBehavior();
            // Returns null when there is no ScrollingAppBarBehavior. setToolbarScrollType does
            // nothing in that case.
            scrollType = scrollingAppBarBehavior.getScrollType();
        } catch (Exception e) {
            e.printStackTrace();
        }

        return scrollType;
    }

    public void setToolbarScrollType(ScrollingAppBarBehavior.ScrollType scrollType) {
        try {
            ScrollingAppBarBehavior scrollingAppBarBehavior = this.getAppBarBehavior();
            scrollingAppBarBehavior.setScrollType(scrollType);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public synchronized void expandToolbar(boolean withAnimation) {
        try {
            // Does nothing when there is no app bar, because the failure is caught.
            // collapseToolbar works the same way.
            getAppBarLayout().setExpanded(true, withAnimation);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public synchronized void collapseToolbar(boolean withAnimation) {
        try {
            getAppBarLayout().setExpanded(false, withAnimation);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public synchronized Boolean isToolbarExpanded() {
        Boolean isExpanded = null;

        try {
            // Three-valued: true at offset 0, false at any other offset, and null when no behavior
            // is available.
            isExpanded = getAppBarBehavior().getTopAndBottomOffset() == 0;
        } catch (Exception e) {
            e.printStackTrace();
        }
        return isExpanded;
    }

    public synchronized Boolean isToolbarCollapsed() {
        Boolean isCollapsed = null;

        try {
            // Collapsed means the offset equals minus the total scroll range; with a range of 56
            // pixels, the offset must be -56. At an offset between the two ends, both this and
            // isToolbarExpanded return false.
            isCollapsed = getAppBarBehavior().getTopAndBottomOffset() == -getAppBarLayout().getTotalScrollRange();
        } catch (Exception e) {
            e.printStackTrace();
        }

        return isCollapsed;
    }

    public synchronized void lockToolbar() {
        try {
            // Clears the scroll flags of the toolbar container, or the toolbar when there is none,
            // so it stays fixed while content scrolls. unlockToolbar restores scroll, enter-always
            // and snap, so the bar scrolls away, returns on any upward scroll and settles fully
            // shown or fully hidden.
            ViewGroup view = ObjectUtils.firstNonNull(this.mActionBar, mToolbarView);

            AppBarLayout.LayoutParams params = (AppBarLayout.LayoutParams) view.getLayoutParams();
            params.setScrollFlags(0);
            view.invalidate();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public synchronized void unlockToolbar() {
        try {
            ViewGroup view = ObjectUtils.firstNonNull(this.mActionBar, mToolbarView);

            AppBarLayout.LayoutParams params = (AppBarLayout.LayoutParams) view.getLayoutParams();
            params.setScrollFlags(AppBarLayout.LayoutParams.SCROLL_FLAG_SCROLL | AppBarLayout.LayoutParams.SCROLL_FLAG_ENTER_ALWAYS | AppBarLayout.LayoutParams.SCROLL_FLAG_SNAP);
            view.invalidate();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public synchronized ToolbarVisibilityState getLegacyToolbarVisibilityState() {
        synchronized (mLegacyToolbarVisibility) {
            return mLegacyToolbarVisibility;
        }
    }

    public synchronized void setLegacyToolbarVisibilityState(ToolbarVisibilityState state) {
        synchronized (mLegacyToolbarVisibility) {
            // Also called from the animation listeners, to record the in-progress state and then
            // the final state.
            mLegacyToolbarVisibility = state;
        }
    }

    /**
     * Shows or hides the 'legacy' Toolbar depending on its current state.
     */
    public synchronized void toggleLegacyToolbarVisibility(final View otherView, final View scrollContainer) {
        // Acts only from a rest state, so a call while the toolbar is animating is ignored. It
        // passes forceIt as false, so show and hide check the state again.
        switch (getLegacyToolbarVisibilityState()) {
            case VISIBLE:
                hideLegacyToolbar(otherView, scrollContainer, false);
                break;
            case INVISIBLE:
                showLegacyToolbar(otherView, scrollContainer, false);
                break;
            default:
                break;
        }
    }

    public synchronized boolean showLegacyToolbar(final View otherView, final View scrollContainer, boolean forceIt) {
        boolean result = false;

        // The target translation equals the toolbar's top, which is 0 for a bar at the top of its
        // parent. forceIt skips the rest-state check, but moveLegacyToolbar still refuses while a
        // move is recorded as in progress. Returns whether an animation started.
        if (forceIt || getLegacyToolbarVisibilityState().isInvisible()) {
            ViewGroup toolbar = ObjectUtils.firstNonNull(mAppBar, mActionBar, mToolbarView);
            result = moveLegacyToolbar(ToolbarVisibilityState.VISIBLE_IN_PROGRESS, toolbar.getTop(), toolbar, otherView, scrollContainer, getResources().getInteger(android.R.integer.config_mediumAnimTime),
                    new LinearInterpolator(), false);
        }

        return result;
    }

    public synchronized boolean hideLegacyToolbar(final View otherView, final View scrollContainer, boolean forceIt) {
        boolean result = false;

        if (forceIt || getLegacyToolbarVisibilityState().isVisible()) {
            ViewGroup toolbar = ObjectUtils.firstNonNull(mAppBar, mActionBar, mToolbarView);
            // The target is minus the toolbar's bottom, minus otherView's top when one is given.
            // Example: a toolbar with bottom 56 and otherView at top 48 moves to -104, off the top
            // edge along with the view above it.
            result = moveLegacyToolbar(ToolbarVisibilityState.INVISIBLE_IN_PROGRESS, -toolbar.getBottom() - (otherView != null ? otherView.getTop() : 0), toolbar, otherView, scrollContainer, getResources().getInteger(android.R.integer.config_mediumAnimTime),
                    new LinearInterpolator(), false);
        }

        return result;
    }

    public void logout(boolean showConfirmationDialog) {
        // With confirmation, logout happens only on the positive button; any other button, or
        // cancelling, just closes the dialog. Without confirmation, logout happens at once.
        if (showConfirmationDialog) {
            DialogUtils.getInstance(BaseActivity.this).createConfirmationDialog(
                    R.string.profile_logout_confirmation_title,
                    getString(R.string.profile_logout_confirmation_message),
                    new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialogInterface, int i) {
                            dialogInterface.dismiss();

                            switch (i) {
                                // positive button clicked
                                case DialogInterface.BUTTON_POSITIVE:
                                    UserManager.getInstance(BaseActivity.this).forceLogout();
                                    // Applies the slide animation to the pending activity
                                    // transition, if forceLogout produces one.
                                    overridePendingTransition(R.anim.slide_in_left, R.anim.slide_out_right);
                                    break;
                            }
                        }
                    },
                    new DialogInterface.OnCancelListener() {
                        @Override
                        public void onCancel(DialogInterface dialog) {
                            dialog.dismiss();
                        }
                    }
            ).show();
            return;
        }

        UserManager.getInstance(BaseActivity.this).forceLogout();
        overridePendingTransition(R.anim.slide_in_left, R.anim.slide_out_right);
    }


    public void bringViewToFront(View view) {
        try {
            // A null view, or any other failure, is caught and printed.
            view.bringToFront();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void sendViewToBack(View view) {
        try {
            // Reinserts the view at index 0 of its parent so it draws first, beneath its siblings.
            // A view without a ViewGroup parent is left as it is.
            ViewGroup parent = (ViewGroup) view.getParent();
            parent.removeView(view);
            parent.addView(view, 0);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void notificationReceived(CardNotification cardNotification) {
        // Only rebuilds the options menu. Subclasses override this to act on the payload; the
        // match overload below does the same.
        supportInvalidateOptionsMenu();
    }

    public void notificationReceived(MatchCardHelper matchCardHelper) {
        supportInvalidateOptionsMenu();
    }

    public void clearAppCache(boolean clearSettings) {
        // The cache, data and restart methods are reached from EventAction.execute, and all
        // delegate to the application object.
        getSmartCanvasApplication().clearAppCache(clearSettings);
    }

    public void clearAppData() {
        getSmartCanvasApplication().clearAppData();
    }

    public void restartApplication() {
        getSmartCanvasApplication().restartApplication(this);
    }

    /**
     * Animates the 'legacy' Toolbar (and optionally otherView) to a new translation.
     * @param newState New Toolbar state you want.
     * @param toTranslationY Final translation of the moved views.
     * @param toolbar 'Legacy' Toolbar.
     * @param otherView <optional> View moved together with, or before, the Toolbar.
     * @param scrollContainer <optional> View translated and resized along with the animation.
     * @return If it was possible to move Toolbar to Show/Hide.
     */
    protected synchronized boolean moveLegacyToolbar(final ToolbarVisibilityState newState
            , final float toTranslationY, final View toolbar, final View otherView
            , final View scrollContainer
            , int duration, TimeInterpolator interpolator, final boolean moveTogether) {
        // A move starts only when the recorded state is not in progress and newState is an
        // in-progress state. It runs from otherView's current translation when one is given, else
        // from the toolbar's. A non-positive duration uses the platform medium animation time, and
        // a null interpolator uses a linear one.
        if (!getLegacyToolbarVisibilityState().isAnimating() && newState.isAnimating()) {
            // Also the point where onAnimationCancel puts the views back.
            final float posY = (otherView != null ? otherView.getTranslationY() : toolbar.getTranslationY());

            ValueAnimator anim = ValueAnimator.ofFloat(posY, toTranslationY);

            anim.setDuration(duration > 0 ? duration : getResources().getInteger(android.R.integer.config_mediumAnimTime));
            anim.setInterpolator(interpolator != null ? interpolator : new LinearInterpolator());

            anim.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
                // When otherView moves first, the toolbar holds still until the value passes minus
                // otherView's top, then trails it, offset by that top. Example: with top 48 and
                // value -60, otherView sits at -60 and the toolbar at -12. If the value goes back
                // above the threshold after the toolbar has moved, toolbarStopMoving pins the
                // toolbar at the target.
                boolean toolbarStartMoving = false;
                boolean toolbarStopMoving = false;

                @Override
                public void onAnimationUpdate(ValueAnimator animation) {
                    try {
                        float curPos = (Float) animation.getAnimatedValue();

                        if (otherView != null) {
                            if (!moveTogether) {
                                otherView.setTranslationY(curPos);
                                if (curPos <= -otherView.getTop()) {
                                    toolbar.setTranslationY(curPos + otherView.getTop());
                                    toolbarStartMoving = true;
                                    toolbarStopMoving = false;
                                } else {
                                    toolbarStopMoving = toolbarStartMoving;
                                }

                                if (toolbarStopMoving) {
                                    toolbar.setTranslationY(toTranslationY);
                                }
                            } else {
                                otherView.setTranslationY(curPos);
                                toolbar.setTranslationY(curPos);
                            }
                        } else {
                            toolbar.setTranslationY(curPos);
                        }

                        if (scrollContainer != null) {
                            // The container follows the value, and its height becomes -value +
                            // root height - top margin. With value -104, root 1920 and margin 0
                            // this gives 2024, so its bottom stays at the root's bottom.
                            scrollContainer.setTranslationY(curPos);

                            ViewGroup.MarginLayoutParams params = (ViewGroup.MarginLayoutParams) scrollContainer.getLayoutParams();
                            params.height = (int) -curPos + getRootView().getHeight() - params.topMargin;

                            scrollContainer.requestLayout();
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            });

            anim.addListener(new Animator.AnimatorListener() {
                @Override
                public void onAnimationEnd(Animator animation) {
                    // Places both views exactly at the target and records the rest state of
                    // newState. INVISIBLE_IN_PROGRESS becomes INVISIBLE, which allows new moves
                    // again.
                    toolbar.bringToFront();
                    toolbar.setTranslationY(toTranslationY);

                    if (otherView != null) {
                        otherView.setTranslationY(toTranslationY);
                    }

                    setLegacyToolbarVisibilityState(newState.finishState());
                }

                @Override
                public void onAnimationCancel(Animator animation) {
                    toolbar.bringToFront();
                    // Returns both views to where the move began.
                    toolbar.setTranslationY(posY);

                    if (otherView != null) {
                        otherView.setTranslationY(posY);
                    }

                    setLegacyToolbarVisibilityState(getLegacyToolbarVisibilityState());
                }

                @Override
                public void onAnimationRepeat(Animator animation) {
                    toolbar.bringToFront();

                    setLegacyToolbarVisibilityState(newState);
                }

                @Override
                public void onAnimationStart(Animator animation) {
                    // Recording the in-progress state here is what makes moveLegacyToolbar refuse
                    // further moves until the animation ends.
                    toolbar.bringToFront();

                    toolbar.setTranslationY(posY);

                    if (otherView != null) {
                        otherView.setTranslationY(posY);
                    }

                    setLegacyToolbarVisibilityState(newState);
                }
            });

            anim.start();
            return true;
        } else {
            return false;
        }
    }

    protected void setupScreenOrientation() {
        // Phones are locked to portrait; other devices follow the sensor in every orientation.
        if (WindowUtils.getInstance(this).isPhone()) {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        } else {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_FULL_SENSOR);
        }
    }

    protected void ensureThemeAreReady() {
        Log.d(getClass().getSimpleName(), String.format("%s- ensureThemeAreReady", getClass().getSimpleName()));
        // The throw happens after onCreate has installed the crash handler, and that handler turns
        // the resulting crash into a relaunch of the app.
        boolean isThemeNotAvailable = getCurrentTheme() == null;

        if (isThemeNotAvailable) {
            Log.d(getClass().getSimpleName(), "ensureThemeAreReady - Theme Is Not Ready");
            throw new ThemeNotLoadedException(isThemeNotAvailable);
        }
    }

    private void setupDefaultUncaughtExceptionHandler() {
        // A new handler is created for each activity instance and installed for the whole process.
        mUncaughtExceptionHandler = new Thread.UncaughtExceptionHandler() {
            public void uncaughtException(Thread thread, Throwable exception) {
                // The check is on the cause because the framework wraps an exception thrown in
                // onCreate. For a missing theme, the app's launch intent starts in a new task and
                // the process is killed, so the app starts over and loads the theme again.
                if (exception.getCause() instanceof ThemeNotLoadedException) {
                    Log.e(getClass().getSimpleName(), "Handling ThemeNotLoadedException.", exception.getCause());

                    PackageManager pm = getPackageManager();
                    String packageName = getApplicationContext().getPackageName();

                    Intent mStartActivity = pm.getLaunchIntentForPackage(packageName);
                    mStartActivity.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

                    startActivity(mStartActivity);

                    android.os.Process.killProcess(android.os.Process.myPid());
                    System.exit(-1);
                } else {
                    // Every other exception goes on to the default handler captured when the class
                    // loaded.
                    Log.e(getClass().getSimpleName(), "Falling back to Android's default UncaughtExceptionHandler", exception);

                    // Crash out then let the OS handle it.
                    sAndroidDefaultUncaughtExceptionHandler.uncaughtException(thread, exception);
                }
            }
        };
        Thread.setDefaultUncaughtExceptionHandler(mUncaughtExceptionHandler);
    }

    public void removeFocusAndHideKeyboard() {
        InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
        View focusedView = getCurrentFocus();

        // Acts only when an input method is accepting text and the focused view is attached to a
        // window, since hiding the keyboard needs that window's token.
        if (imm != null && imm.isAcceptingText() && focusedView != null && focusedView.getWindowToken() != null) {
            imm.hideSoftInputFromWindow(focusedView.getWindowToken(), 0);
            focusedView.clearFocus();
        }
    }

    /**
     * A separate object registered on the default EventBus for the activity's lifetime. EventBus
     * calls onEventMainThread on the main thread for each posted EventAction, so every
     * BaseActivity created and not yet destroyed runs it; killAppAction, for example, finishes
     * them all.
     */
    public static class GeneralEventBusListener {
        private final BaseActivity mActivity;

        public GeneralEventBusListener(BaseActivity baseActivity) {
            mActivity = baseActivity;
        }

        public void startListen() {
            EventBus.getDefault().register(this);
        }

        public void stopListen() {
            EventBus.getDefault().unregister(this);
        }

        public void onEventMainThread(EventAction eventAction) {
            eventAction.execute(mActivity);
        }
    }

    /**
     * A command sent over the EventBus: an action code plus a Bundle of arguments, built only
     * through the static factories. execute switches on the code and calls the matching activity
     * method, and a code with no case does nothing.
     */
    @SuppressWarnings("unused") // FIXME remover SuppressWarnings
    public static class EventAction implements Serializable {
        private static final long serialVersionUID = 3136755662654913579L;

        private static final String LOG_MESSAGE_KEY = "message";
        private static final String CARD_NOTIFICATION_KEY = "card_notification";
        private static final String MATCH_NOTIFICATION_KEY = "match_notification";

        /**
         * The codes must stay distinct, because execute tells the actions apart only by these
         * values.
         */
        private static final short LOG_MESSAGE = 0x01;
        private static final short REFRESH_SCREEN = 0x02;
        private static final short KILL_APP_ACTION = 0x03;
        private static final short CLEAR_DATA_ACTION = 0x04;
        private static final short CLEAR_CACHE_ACTION = 0x05;
        private static final short RESTART_APPLICATION_ACTION = 0x06;
        private static final short CARD_NOTIFICATION_RECEIVED_ACTION = 0x07;
        private static final short MATCH_NOTIFICATION_RECEIVED_ACTION = 0x08;

        private final int mActionCode;
        private final Bundle mBundle;

        private EventAction(int actionCode) {
            this.mActionCode = actionCode;
            this.mBundle = new Bundle();
        }

        private EventAction(int actionCode, Bundle bundle) {
            this.mActionCode = actionCode;
            this.mBundle = bundle;
        }

        public static EventAction logMessageAction(String message) {
            Bundle bundle = new Bundle();
            bundle.putString(LOG_MESSAGE_KEY, message);
            return new EventAction(LOG_MESSAGE, bundle);
        }

        public static EventAction refreshScreen() {
            return new EventAction(REFRESH_SCREEN);
        }

        public static EventAction killAppAction() {
            return new EventAction(KILL_APP_ACTION);
        }

        public static EventAction clearCacheAction() {
            return new EventAction(CLEAR_CACHE_ACTION);
        }

        public static EventAction clearDataAction() {
            return new EventAction(CLEAR_DATA_ACTION);
        }

        public static EventAction restartApplicationAction() {
            return new EventAction(RESTART_APPLICATION_ACTION);
        }

        public static EventAction notificationReceivedAction(CardNotification cardNotification) {
            Bundle bundle = new Bundle();
            bundle.putSerializable(CARD_NOTIFICATION_KEY, cardNotification);
            return new EventAction(CARD_NOTIFICATION_RECEIVED_ACTION, bundle);
        }

        public static EventAction notificationReceivedAction(MatchCardHelper cardHelper) {
            Bundle bundle = new Bundle();
            // Card and match notifications use separate bundle keys, so execute reads each payload
            // under its own key and calls the matching notificationReceived overload.
            bundle.putSerializable(MATCH_NOTIFICATION_KEY, cardHelper);
            return new EventAction(MATCH_NOTIFICATION_RECEIVED_ACTION, bundle);
        }

        public void execute(BaseActivity activity) {
            switch (mActionCode) {
                case LOG_MESSAGE:
                    String classTag = GeneralEventBusListener.class.getSimpleName();
                    // A LOG_MESSAGE action logs once per registered activity, each line prefixed
                    // with that activity's class name.
                    String logText = activity.getClass().getSimpleName() + " -> " + mBundle.getString(LOG_MESSAGE_KEY);
                    Log.d(classTag, logText);
                    break;

                case REFRESH_SCREEN:
                    activity.refresh();
                    break;

                case KILL_APP_ACTION:
                    activity.finish();
                    break;

                case CLEAR_DATA_ACTION:
                    activity.clearAppData();
                    break;

                case CLEAR_CACHE_ACTION:
                    // Always passes true, so the cache clear done through an event also clears
                    // settings.
                    activity.clearAppCache(true);
                    break;

                case RESTART_APPLICATION_ACTION:
                    activity.restartApplication();
                    break;

                case CARD_NOTIFICATION_RECEIVED_ACTION:
                    activity.notificationReceived((CardNotification) mBundle.getSerializable(CARD_NOTIFICATION_KEY));
                    break;

                case MATCH_NOTIFICATION_RECEIVED_ACTION:
                    activity.notificationReceived((MatchCardHelper) mBundle.getSerializable(MATCH_NOTIFICATION_KEY));
                    break;
            }
        }
    }
}
