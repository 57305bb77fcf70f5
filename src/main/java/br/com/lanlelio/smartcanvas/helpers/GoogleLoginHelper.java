/*
 * Process-wide singleton that owns one GoogleApiClient with the Plus API and several sign-in
 * scopes, and reports its state to one GoogleLoginCallback. signIn records the activity and
 * callback and marks a sign-in as requested; it then either connects or, after an earlier
 * resolvable failure, starts the resolution with request code 0. onConnectionFailed keeps
 * resolvable results and only starts resolution while a sign-in is requested. The host activity
 * must forward onActivityResult so the resolving flag resets and the client reconnects. Because
 * the singleton holds the last activity, clearActivityAndCallback releases it.
 */
package br.com.lanlelio.smartcanvas.helpers;

import android.content.Context;
import android.content.Intent;
import android.content.IntentSender;
import android.os.Bundle;
import android.util.Log;

import br.com.lanlelio.smartcanvas.activities.base.BaseActivity;
import br.com.lanlelio.smartcanvas.models.user.User;

import com.google.android.gms.auth.GoogleAuthException;
import com.google.android.gms.auth.GoogleAuthUtil;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesUtil;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.ResultCallback;
import com.google.android.gms.common.api.Scope;
import com.google.android.gms.plus.People;
import com.google.android.gms.plus.Plus;

import java.io.IOException;

public class GoogleLoginHelper implements GoogleApiClient.ConnectionCallbacks, GoogleApiClient.OnConnectionFailedListener,
        ResultCallback<People.LoadPeopleResult> {

    public interface GoogleLoginCallback {
        void onGoogleConnected(GoogleApiClient googleApiClient);
        void onGoogleDisconnected(GoogleApiClient googleApiClient);
        void onGoogleError(ConnectionResult connectionResult);
    }

    /**
     * Created by the first getInstance(Context) call; the context passed on later calls is
     * ignored.
     */
    private static GoogleLoginHelper instance;

    /**
     * Set by signIn and cleared on connect or a cancelled resolution; decides whether a resolvable
     * failure opens the resolution screen or is reported as a disconnect.
     */
    private boolean signInRequested = false;
    /**
     * True while a resolution activity is open; onConnectionFailed ignores resolvable failures
     * during that time.
     */
    private boolean isResolving;
    private Context appContext;
    private BaseActivity activity;
    private GoogleLoginCallback callback;
    private GoogleApiClient apiClient;
    /**
     * Last resolvable failure; non-null means signIn goes straight to resolution instead of
     * connecting.
     */
    private ConnectionResult connectionResult;

    private GoogleLoginHelper(Context context) {
        // appContext is assigned first because buildApiClient hands it to the builder.
        appContext = context.getApplicationContext();
        apiClient = buildApiClient();
    }

    public static GoogleLoginHelper getInstance(Context context) {
        if (instance == null) {
            instance = new GoogleLoginHelper(context);
        }
        return instance;
    }

    public static GoogleLoginHelper getInstance() {
        // Returns null until getInstance(Context) has been called once.
        return instance;
    }

    public void connect() {
        apiClient.connect();
    }

    public void disconnect() {
        // Only disconnects an already connected client; a connection still in progress is left
        // alone.
        if (apiClient.isConnected()) {
            apiClient.disconnect();
        }
    }

    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Request code 0 is the one used when starting the connection resolution
        if (requestCode == 0) {
            // Any result other than RESULT_OK (-1) counts as cancelled, so a later resolvable
            // failure is reported instead of reopening the resolution screen.
            if (resultCode != -1) {
                signInRequested = false;
            }

            isResolving = false;

            // Reconnects after every resolution result, whether accepted or cancelled, unless a
            // connection is already under way.
            if (!apiClient.isConnecting()) {
                apiClient.connect();
            }
        }
    }

    public GoogleApiClient getApiClient() { return apiClient; }

    public boolean isConnected() {
        return apiClient.isConnected();
    }

    public void signIn(BaseActivity activity, GoogleLoginCallback callback) {
        this.activity = activity;
        this.callback = callback;
        signInRequested = true;

        // Without an earlier failure the connect attempt comes first; a resolvable failure then
        // reaches onConnectionFailed, which starts the resolution.
        if (connectionResult == null) {
            apiClient.connect();
        } else {
            if (!apiClient.isConnecting()) {
                startResolution();
            }
        }
    }

    public void signOut(BaseActivity activity, GoogleLoginCallback callback) {
        this.activity = activity;
        this.callback = callback;

        // When connected it clears the default account and disconnects, then notifies; when not
        // connecting it only notifies; while a connection is in progress no callback is made.
        if (apiClient.isConnected()) {
            Plus.AccountApi.clearDefaultAccount(apiClient);
            apiClient.disconnect();

            if (this.callback != null) {
                this.callback.onGoogleDisconnected(apiClient);
            }
        } else if (!apiClient.isConnecting()) {
            if (this.callback != null) {
                this.callback.onGoogleDisconnected(apiClient);
            }
        }
    }

    /**
     * Drops references to the activity and callback held by this long-lived singleton.
     */
    public void clearActivityAndCallback() {
        this.activity = null;
        this.callback = null;
    }

    public String getAccessToken(User user) throws GoogleAuthException, IOException {
        // GoogleAuthUtil.getToken blocks on network work, so call this off the main thread; it
        // requests the email scope for the user's address.
        return GoogleAuthUtil.getToken(appContext, user.getEmail(), "oauth2:email");
    }

    private GoogleApiClient buildApiClient() {
        // This instance is registered as both the connection and the failure listener, so all
        // client events arrive in the callbacks below.
        GoogleApiClient.Builder builder = new GoogleApiClient.Builder(appContext)
            .addConnectionCallbacks((GoogleApiClient.ConnectionCallbacks) this)
            .addOnConnectionFailedListener((GoogleApiClient.OnConnectionFailedListener) this)
            .addApi(Plus.API, Plus.PlusOptions.builder().build())
            .addScope(Plus.SCOPE_PLUS_LOGIN)
            .addScope(Plus.SCOPE_PLUS_PROFILE)
            .addScope(new Scope("email"))
            .addScope(new Scope("profile"))
            .addScope(new Scope("https://www.googleapis.com/auth/plus.login"))
            .addScope(new Scope("https://www.googleapis.com/auth/plus.profile.emails.read"));

        return builder.build();
    }

    private void startResolution() {
        // Relies on connectionResult being non-null, which signIn and onConnectionFailed check or
        // ensure before calling; without a resolution it does nothing.
        if (connectionResult.hasResolution()) {
            try {
                isResolving = true;
                connectionResult.startResolutionForResult(activity, 0);
            } catch (IntentSender.SendIntentException e) {
                isResolving = false;
                // If the resolution intent cannot be sent, the flag is reset and a fresh connect
                // is tried, which may fail again and land in onConnectionFailed.
                apiClient.connect();
            } catch (Exception ex) {
                // Any other failure ends the attempt and is reported as a disconnect.
                isResolving = false;
                if (callback != null) {
                    callback.onGoogleDisconnected(apiClient);
                }
            }
        }
    }

    @Override
    public void onConnected(Bundle bundle) {
        Log.i(getClass().getSimpleName(), "onConnected");
        // Starts loading visible people; the result only reaches onResult, which logs it.
        Plus.PeopleApi.loadVisible(apiClient, null).setResultCallback(this);

        signInRequested = false;

        if (callback != null) {
            callback.onGoogleConnected(apiClient);
        }
    }

    @Override
    public void onConnectionSuspended(int i) {
        Log.w(getClass().getSimpleName(), "onConnectionSuspended: " + i);
        // Reconnects straight away and still reports a disconnect, so the callback may later see
        // onGoogleConnected again.
        apiClient.connect();

        if (callback != null) {
            callback.onGoogleDisconnected(apiClient);
        }
    }

    @Override
    public void onConnectionFailed(ConnectionResult result) {
        Log.w(getClass().getSimpleName(), "onConnectionFailed: " + result.getErrorCode() + " | hasResolution: " + result.hasResolution());
        // Errors without a resolution are only acted on when both activity and callback are set;
        // otherwise they are dropped silently.
        if (!result.hasResolution()) {
            if (activity != null && callback != null) {
                // With Play Services present it shows the error dialog and reports a disconnect;
                // if the dialog fails, or Play Services is unavailable, it reports onGoogleError
                // instead.
                if (GooglePlayServicesUtil.isGooglePlayServicesAvailable(activity) == ConnectionResult.SUCCESS) {
                    try {
                        GooglePlayServicesUtil.getErrorDialog(result.getErrorCode(), activity, 0).show();
                        callback.onGoogleDisconnected(apiClient);
                    } catch (Exception e) {
                        Log.e(getClass().getSimpleName(), result.getErrorMessage(), e);
                        callback.onGoogleError(result);
                    }
                } else {
                    callback.onGoogleError(result);
                }
            }
        } else if (!isResolving) {
            connectionResult = result;
            if (signInRequested) {
                startResolution();
            } else if (callback != null) {
                callback.onGoogleDisconnected(apiClient);
            }
        }
    }

    @Override
    public void onResult(People.LoadPeopleResult loadPeopleResult) {
        Log.i(getClass().getSimpleName(), "onResult: " + loadPeopleResult.toString());
    }
}
