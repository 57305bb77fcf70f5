/*
 * Entry screen that makes sure theme settings exist before choosing between the login fragment and
 * the cards list. onCreate hands a SettingsManagerHelper to loadSettings. When a theme is already
 * stored, loadSettings goes on at once and refreshes the theme in the background. Otherwise it
 * adds a disabled login fragment and waits for the theme request. On success the request restyles
 * views and then starts the application or enables login; on failure it shows a retry state that
 * removes the fragment and runs loadSettings again. mLoginFragment is the shared state that
 * results, permissions and blank-state calls are routed to.
 */
package br.com.lanlelio.smartcanvas.activities;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.support.v7.app.ActionBar;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;

import br.com.lanlelio.smartcanvas.activities.base.BaseActivity;
import br.com.lanlelio.smartcanvas.fragments.LoginFragment;
import br.com.lanlelio.smartcanvas.fragments.base.BaseFragment;
import br.com.lanlelio.smartcanvas.gcpnext.R;
import br.com.lanlelio.smartcanvas.helpers.SettingsManagerHelper;
import br.com.lanlelio.smartcanvas.managers.UserManager;
import br.com.lanlelio.smartcanvas.models.themes.Theme;
import br.com.lanlelio.smartcanvas.tracker.Tracker;
import br.com.lanlelio.smartcanvas.views.BlankStateView;
import br.com.lanlelio.smartcanvas.views.ToolbarView;

import butterknife.Bind;

public class LoginActivity extends BaseActivity implements BaseFragment.OnBlankStateCallback {

    /**
     * Public key strings for intent extras; this class does not read them itself.
     */
    public static final String EXTRA_LOGOUT         = "logout";
    public static final String EXTRA_LOGOUT_MESSAGE = "logout_message";

    /*
     * Managers
     */
    private UserManager mUserManager;

    /*
     * Fragments
     */
    private LoginFragment mLoginFragment;

    /*
     * Views
     */
    @Bind(R.id.settings_loading)
    protected ProgressBar mSettingsLoading;

    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_login);

        // Get the required objects.
        mUserManager = UserManager.getInstance(this);

        // The helper stays a local, but the retry callback inside loadSettings captures it, so
        // each retry reuses this same instance through reloadTheme.
        SettingsManagerHelper settingsHelper = new SettingsManagerHelper(this);

        // If the settings are loaded, we can go on. If not we need to load it
        // and ask the user to log in only when done
        loadSettings(settingsHelper.reloadTheme());
    }

    /**
     * @see br.com.lanlelio.smartcanvas.activities.base.BaseActivity#configToolbar(android.support.v7.app.ActionBar,
     * br.com.lanlelio.smartcanvas.views.ToolbarView)
     */
    @Override
    protected void configToolbar(final ActionBar actionBar, final ToolbarView toolbar) {}

    @Override
    protected void ensureThemeAreReady() {
        // Only logs the call; this override does no theme work of its own.
        Log.d(LoginActivity.class.getSimpleName(), String.format("%s.ensureThemeAreReady", this.getClass().getSimpleName()));
    }

    /**
     * @see br.com.lanlelio.smartcanvas.activities.base.BaseActivity#refresh()
     */
    @Override
    public void refresh() {}

    /**
     * @see br.com.lanlelio.smartcanvas.fragments.base.BaseFragment.OnBlankStateCallback#getCurrentFragment()
     */
    @Override
    public BaseFragment getCurrentFragment() {
        // Null while no login fragment is shown, for example after hideLoginScreen or when the
        // stored user went straight to the cards list.
        return mLoginFragment;
    }

    @Override
    protected void onActivityResult(final int requestCode, final int resultCode, final Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Every result is passed to the login fragment after the base handling, whatever the
        // request code.
        mLoginFragment.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onRequestPermissionsResult(final int requestCode, final String[] permissions, final int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);

        // The login fragment asks through the activity, so its answer is passed on the same way.
        mLoginFragment.onRequestPermissionsResult(requestCode, permissions, grantResults);
    }

    @Override
    public boolean onCreateOptionsMenu(final Menu menu) {
        // Skips the base implementation and adds no items.
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(final MenuItem item) {
        return super.onOptionsItemSelected(item);
    }

    /**
     * Load the application's settings and decides if it should show the login screen (if there is no user
     * authenticated), or another valid screen.
     */
    private void loadSettings(final SettingsManagerHelper settingsHelper) {
        // Check if Settings are empty or not
        if (settingsHelper.isThemeSet()) {
            // The theme is already usable, so the spinner leaves the layout entirely and nothing
            // below waits for the background update.
            mSettingsLoading.setVisibility(View.GONE);

            // Update theme settings in background
            settingsHelper.loadTheme(new SettingsManagerHelper.SettingsCallback() {

                // Both outcomes only log, because by then the screen has already moved on to the
                // login or the cards list.
                @Override
                public void onSuccess(final Theme theme) {
                    Log.i("SettingsManagerHelper", "updateSettingsIfPresent -> onSuccess");
                }

                @Override
                public void onError(final Exception exception) {
                    Log.e("SettingsManagerHelper", "updateSettingsIfPresent -> onException", exception);

                }
            });

            // User authentication logic
            if (mUserManager.isLogged()) {
                // A true result from isLogged goes straight to the
                // cards list. False adds the login fragment with login enabled.
                startApplication();
            }
            else {
                showLoginScreen(true);
            }
        }
        else {
            // INVISIBLE hides the bar but keeps its space in the layout, unlike the GONE used once
            // loading ends.
            mSettingsLoading.setVisibility(View.INVISIBLE);

            // The fragment is added at once but with login disabled, so the screen is visible
            // while the theme is still being fetched.
            showLoginScreen(false);

            // Check if we need to request new themes in background
            settingsHelper.loadThemeIfEmpty(new SettingsManagerHelper.SettingsCallback() {
                @Override
                public void onSuccess(Theme theme) {
                    Log.i("SettingsManagerHelper", "requestSettingsIfNotPresent -> onSuccess");

                    // The spinner is removed and views are restyled before the login decision, so
                    // whichever screen follows uses the new theme.
                    mSettingsLoading.setVisibility(View.GONE);

                    // Reapply styles to all views
                    configLayoutInflater();

                    // User authentication logic
                    if (mUserManager.isLogged()) {
                        startApplication();
                    }
                    else {
                        // The fragment was added disabled a few lines above; enabling it is the
                        // only step left.
                        setLoginEnabled(true);
                    }
                }

                @Override
                public void onError(Exception error) {
                    Log.e("SettingsManagerHelper", "requestSettingsIfNotPresent -> onException", error);

                    // On failure login stays disabled and the fragment shows an error state with a
                    // retry action instead.
                    mSettingsLoading.setVisibility(View.GONE);
                    setLoginEnabled(false);

                    mLoginFragment.showErrorState(new BlankStateView.OnBlankStateActionCallback() {

                        @Override
                        public void onBlankStateRetryAction(final BlankStateView view) {
                            // Hiding first removes the current fragment and nulls mLoginFragment,
                            // so the rerun adds one fresh fragment instead of stacking a second
                            // one in the container.
                            hideLoginScreen(false);
                            // Starts over from the isThemeSet check, so either branch can be taken
                            // on the retry.
                            loadSettings(settingsHelper.reloadTheme());
                        }
                    });
                }
            });
        }
    }

    /**
     * Posts finish() after delay milliseconds. The Handler is created here and binds to the
     * calling thread's Looper, so this must run on a thread that has one, such as the main thread.
     */
    private void finishDelayed(final long delay) {
        new Handler().postDelayed(new Runnable() {

            @Override
            public void run() {
                finish();
            }
        }, delay);
    }

    /**
     * The null check covers the time before showLoginScreen and after hideLoginScreen.
     */
    private void setLoginEnabled(final boolean enabled) {
        if (mLoginFragment != null) {
            mLoginFragment.setLoginEnabled(enabled);
        }
    }

    /**
     * Each call builds and adds a new fragment and overwrites only the reference, so any earlier
     * one must be removed first, as the retry path does. The fragment is tagged with its class
     * name.
     */
    private void showLoginScreen(final boolean enabled) {
        // Create fragment
        mLoginFragment = new LoginFragment();
        if (mLoginFragment != null) {
            // Set the fragment as the initial state of the Activity
            getSupportFragmentManager().beginTransaction().add(R.id.login_layout_container, mLoginFragment, LoginFragment.class.getSimpleName()).commit();

            // Update login button state
            setLoginEnabled(enabled);
        }

    }

    /**
     * The reference is cleared even when it was already null, so later setLoginEnabled and
     * forwarding calls see no fragment.
     */
    private void hideLoginScreen(final boolean enabled) {
        if (mLoginFragment != null) {
            // Remove the fragment from the Activity
            getSupportFragmentManager().beginTransaction().remove(mLoginFragment).commit();

            // Update login button state
            setLoginEnabled(enabled);
        }
        mLoginFragment = null;
    }

    /**
     * Callers check isLogged first because getUser() is dereferenced for the track id. finish()
     * removes this screen, so going back from the cards list does not return here.
     */
    private void startApplication() {
        // Setup tracker
        Tracker.getInstance().setTrackId(mUserManager.getUser().getTrackID());

        // Show application
        startActivity(new Intent(this, CardsListActivity.class));
        finish();
    }

    /**
     * Inflating with the parent but attachToRoot false gives the view layout params without adding
     * it. Both blank states here show the settings error text with a retry label, so an empty
     * result and an error look the same.
     */
    @Override
    public BlankStateView getEmptyState(final ViewGroup parent) {
        final BlankStateView blankState = (BlankStateView) LayoutInflater.from(this).inflate(R.layout.view_blank_state, parent, false);
        blankState.setPadding(0, getResources().getDimensionPixelOffset(R.dimen.spacing_smaller), 0, getResources().getDimensionPixelOffset(R.dimen.spacing_huge));
        blankState.setBlankState(-1, R.string.settings_error, R.string.general_retry);
        return blankState;
    }

    @Override
    public BlankStateView getErrorState(final ViewGroup parent) {
        final BlankStateView blankState = (BlankStateView) LayoutInflater.from(this).inflate(R.layout.view_blank_state, parent, false);
        blankState.setPadding(0, getResources().getDimensionPixelOffset(R.dimen.spacing_smaller), 0, getResources().getDimensionPixelOffset(R.dimen.spacing_huge));
        blankState.setBlankState(-1, R.string.settings_error, R.string.general_retry);
        return blankState;
    }
}
