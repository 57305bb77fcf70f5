package br.com.lanlelio.smartcanvas.helpers;

import android.app.Application;
import android.content.Context;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class SecureStorageHelperTest {

    @Test
    public void keepsValuesEncryptedAcrossInstances() {
        Context context = RuntimeEnvironment.getApplication();
        String json = "{\"accessToken\":\"abc\"}";
        new SecureStorageHelper(context, "UserManager", "key-1").putString("user", json);

        SecureStorageHelper again = new SecureStorageHelper(context, "UserManager", "key-1");
        assertTrue(again.contains("user"));
        assertEquals(json, again.getString("user"));
        String raw = context.getSharedPreferences("UserManager", Context.MODE_PRIVATE).getString("user", null);
        assertFalse(raw.contains("accessToken"));
        assertNull(new SecureStorageHelper(context, "UserManager", "key-2").getString("user"));

        again.remove("user");
        assertFalse(again.contains("user"));
    }
}
