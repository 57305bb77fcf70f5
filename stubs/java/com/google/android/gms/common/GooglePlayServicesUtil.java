// Stand-in for com.google.android.gms.common.GooglePlayServicesUtil (Google Play services, not
// served by any registry). The services are these stand-ins, so they are always available; the
// error dialog explains the error code.
package com.google.android.gms.common;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;

public class GooglePlayServicesUtil {

    public static int isGooglePlayServicesAvailable(Context context) {
        return ConnectionResult.SUCCESS;
    }

    public static Dialog getErrorDialog(int errorCode, Activity activity, int requestCode) {
        return new AlertDialog.Builder(activity)
                .setMessage(getErrorString(errorCode))
                .setPositiveButton(android.R.string.ok, null)
                .create();
    }

    static String getErrorString(int errorCode) {
        if (errorCode == ConnectionResult.SIGN_IN_REQUIRED) {
            return "There is no Google account on this device. Add one to sign in.";
        }
        return "Google sign-in failed (error " + errorCode + ").";
    }
}
