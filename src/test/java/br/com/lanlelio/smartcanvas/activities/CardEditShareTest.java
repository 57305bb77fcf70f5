/*
 * Covers the card form outside the plain create flow: editing an existing card from the details
 * menu, filling the form from ACTION_SEND shares of text or an image, and the discard prompt when
 * back is pressed with a draft. Every test first logs in as a moderator. Results are checked
 * either on the form's own fields or on the server, through the helpers of CardCreateActivityTest
 * and CardsDetailsActivityTest.
 */
package br.com.lanlelio.smartcanvas.activities;

import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;

import org.json.JSONObject;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.concurrent.Callable;

import br.com.lanlelio.smartcanvas.AppTest;
import br.com.lanlelio.smartcanvas.gcpnext.R;
import br.com.lanlelio.smartcanvas.models.menus.Category;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class CardEditShareTest extends AppTest {

    @Test
    public void editFromDetailsSavesTheText() throws Exception {
        CardsDetailsActivityTest.loginAsModerator();
        CardsDetailsActivity details = CardsDetailsActivityTest.tapFirstCard(CardsDetailsActivityTest.search("coat"));
        CardsDetailsActivityTest.clickMenu(details, R.id.action_edit);
        // The edit form is built from the Intent the details screen's edit action started.
        final CardCreateActivity edit = Robolectric.buildActivity(CardCreateActivity.class, nextStarted(details)).setup().get();
        // The test waits until the field shows the card's stored text before replacing it. Typing
        // earlier could race with the form filling itself in.
        assertNotNull(waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return edit.mCardTextField.getText().toString().equals("Open all day.");
            }
        }));
        edit.mCardTextField.setText("Open until midnight.");
        // An edit form shows a save action instead of post. The server is then polled until its
        // rendered card carries the new text.
        CardCreateActivityTest.tapAndWaitForFinish(edit, R.id.action_save);
        CardsDetailsActivityTest.waitForServer(details, "coat-check", "Open until midnight.");
    }

    @Test
    public void sharedTextFillsTitleAndContent() throws Exception {
        CardsDetailsActivityTest.loginAsModerator();
        // The shared text is a title followed by a link. The form must split them: the trimmed
        // title goes into the title field and the link alone into the content field.
        Intent share = new Intent(RuntimeEnvironment.getApplication(), CardCreateActivity.class).setAction(Intent.ACTION_SEND).setType("text/plain")
                .putExtra(Intent.EXTRA_TEXT, "Slides of the keynote https://backend.example/slides");
        CardCreateActivity create = Robolectric.buildActivity(CardCreateActivity.class, share).setup().get();
        assertEquals("Slides of the keynote", create.mCardTitleField.getText().toString().trim());
        assertEquals("https://backend.example/slides", create.mCardTextField.getText().toString());
    }

    @Test
    public void sharedHttpImageIsPostedAsIs() throws Exception {
        CardsDetailsActivityTest.loginAsModerator();
        String url = "https://storage.backend.example/download/storage/v1/b/seed/o/hall.png";
        // An image shared as an https Uri. The posted card's photo block must keep that exact URL,
        // so the image is used as it is.
        Intent share = new Intent(RuntimeEnvironment.getApplication(), CardCreateActivity.class).setAction(Intent.ACTION_SEND).setType("image/png")
                .putExtra(Intent.EXTRA_STREAM, Uri.parse(url));
        CardCreateActivityTest.tapAndWaitForFinish(Robolectric.buildActivity(CardCreateActivity.class, share).setup().get(), R.id.action_post);
        JSONObject card = CardCreateActivityTest.serverCard("socialmedia");
        assertEquals(url, card.getJSONArray("blocks").getJSONObject(2).getString("imageURL"));
    }

    @Test
    public void backWithDraftAsksToDiscard() throws Exception {
        CardCreateActivity create = CardCreateActivityTest.openCreate(CardsDetailsActivityTest.loginAsModerator(), Category.SPEAKERS);
        create.mCardTitleField.setText("Draft");
        // With a non-empty title, back must not close the form. It shows a dialog instead, and
        // only its positive button finishes the activity.
        create.onBackPressed();
        assertFalse(create.isFinishing());
        pressDialogButton(DialogInterface.BUTTON_POSITIVE);
        assertTrue(create.isFinishing());
    }
}
