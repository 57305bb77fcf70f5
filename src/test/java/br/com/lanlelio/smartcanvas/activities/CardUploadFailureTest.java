/*
 * Checks upload failure on the photo form: after a moderator opens the form the backend is
 * stopped, so login and form setup still succeed and only the image upload meets the stopped
 * server. The test passes once the form's retry-image control becomes visible.
 */
package br.com.lanlelio.smartcanvas.activities;

import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.util.concurrent.Callable;

import backend.Backend;
import br.com.lanlelio.smartcanvas.AppTest;
import br.com.lanlelio.smartcanvas.models.menus.Category;

import static org.junit.Assert.assertNotNull;

/** In a class of its own: it stops the backend, and a restarted one signs with a new key. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class CardUploadFailureTest extends AppTest {

    @Test
    public void failedUploadShowsRetry() throws Exception {
        final CardCreateActivity create = CardCreateActivityTest.openCreate(CardsDetailsActivityTest.loginAsModerator(), Category.PHOTOS);
        Backend.stop();
        CardCreateActivityTest.pickImage(create);
        assertNotNull(waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return create.mRetryImage.getVisibility() == View.VISIBLE;
            }
        }));
    }
}
