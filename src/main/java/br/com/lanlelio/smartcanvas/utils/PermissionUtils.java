/*
 * Wraps the runtime-permission flow for a group of permissions: requestPermissionsWithCallback
 * checks whether all of them are held, reports that through PermissionCallback, and otherwise may
 * announce a rationale before asking the activity to request them. The answer arrives later in the
 * activity's permission-result callback under the same permissionTag, where isPermissionGranted
 * reads single entries of the result array.
 */
package br.com.lanlelio.smartcanvas.utils;

import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageManager;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;

/**
 * Helper class to abstract permission requests.
 */
public class PermissionUtils {

    public static void requestPermissionsWithCallback(
            Activity activity, String[] permissions, int permissionTag, PermissionCallback callback) {
        // With an empty permissions array, hasPermissions returns true, so only
        // onPermissionsAlreadyGranted fires.
        if (!hasPermissions(activity, permissions)) {
            // The rationale callback runs before the request and does not stop it; the system
            // request is made either way.
            if (shouldShowRationale(activity, permissions)) {
                // Show explanation to the user
                callback.onPermissionRationale();
            }
            requestPermissionsFromActivity(activity, permissions, permissionTag);
        } else {
            callback.onPermissionsAlreadyGranted();
        }
    }

    public static boolean hasPermissions(Context context, String[] permissions) {
        // Every permission is checked, and allTrue then makes the result true only if each one is
        // granted.
        Boolean[] hasAllPermissionsGranted = new Boolean[permissions.length];
        for (int i = 0; i < permissions.length; i++) {
            boolean permissionGranted = ContextCompat.checkSelfPermission(context, permissions[i]) ==
                    PackageManager.PERMISSION_GRANTED;
            hasAllPermissionsGranted[i] = permissionGranted;
        }
        return allTrue(hasAllPermissionsGranted);
    }

    public static boolean isPermissionGranted(int position, int[] grantResults) {
        // An empty result array counts as not granted; position must index the permissions array
        // that was passed to the request.
        return grantResults.length > 0 && grantResults[position] == PackageManager.PERMISSION_GRANTED;
    }

    /**
     * Returns true only when every permission asks for a rationale; a single permission without
     * one makes the result false.
     */
    public static boolean shouldShowRationale(Activity context, String[] permissions) {
        Boolean[] shouldShowPermissionsRationale = new Boolean[permissions.length];
        for (int i = 0; i < permissions.length; i++) {
            Boolean shouldShowPermissionsRationalePermission = ActivityCompat.
                    shouldShowRequestPermissionRationale(context, permissions[i]);
            shouldShowPermissionsRationale[i] = shouldShowPermissionsRationalePermission;
        }
        return allTrue(shouldShowPermissionsRationale);
    }

    public static void requestPermissionsFromActivity(Activity activity, String[] permissions,
                                                      int permissionTag) {
        ActivityCompat.requestPermissions(activity, permissions, permissionTag);
    }

    /**
     * Each element is unboxed, so the array must be fully filled, as both callers here do.
     */
    public static boolean allTrue(Boolean[] boolArray) {
        for (boolean b : boolArray) {
            if (!b) return false;
        }
        return true;
    }

    /**
     * Listener to handle already granted or rationale.
     */
    public interface PermissionCallback {

        void onPermissionsAlreadyGranted();

        void onPermissionRationale();

    }

}
