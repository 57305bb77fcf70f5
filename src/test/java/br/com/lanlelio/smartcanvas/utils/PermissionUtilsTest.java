/*
 * Checks PermissionUtils.requestPermissionsWithCallback on a bare activity: while permissions are
 * missing it asks the system for all of them with the given request code and calls neither
 * callback, and once every one is granted a later call reports them through
 * onPermissionsAlreadyGranted. The callback writes each call into a StringBuilder, so the exact
 * order and number of calls can be compared as a single string.
 */
package br.com.lanlelio.smartcanvas.utils;

import android.Manifest;
import android.app.Activity;
import android.app.Application;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class PermissionUtilsTest {

    /**
     * Two permissions are asked for together, so the request must carry both of them in this
     * order.
     */
    private static final String[] ACCOUNTS = {Manifest.permission.GET_ACCOUNTS, Manifest.permission.READ_PHONE_STATE};

    @Test
    public void asksOnlyForMissingPermissions() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        StringBuilder calls = new StringBuilder();
        PermissionUtils.PermissionCallback callback = new PermissionUtils.PermissionCallback() {
            @Override
            public void onPermissionsAlreadyGranted() {
                calls.append("granted;");
            }

            @Override
            public void onPermissionRationale() {
                calls.append("rationale;");
            }
        };

        PermissionUtils.requestPermissionsWithCallback(activity, ACCOUNTS, 7, callback);
        // Neither callback ran, not even the rationale one, on the first request.
        assertEquals("", calls.toString());
        assertArrayEquals(ACCOUNTS, shadowOf(activity).getLastRequestedPermission().requestedPermissions);
        assertEquals(7, shadowOf(activity).getLastRequestedPermission().requestCode);

        // Granting through the shadow application changes what the activity reports, so the second
        // call, with request code 8, finds every permission held and only "granted;" is appended.
        shadowOf(activity.getApplication()).grantPermissions(ACCOUNTS);
        PermissionUtils.requestPermissionsWithCallback(activity, ACCOUNTS, 8, callback);
        assertEquals("granted;", calls.toString());
    }
}
