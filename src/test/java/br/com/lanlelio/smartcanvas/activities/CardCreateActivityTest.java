/*
 * Drives the card create screen under Robolectric and checks each post on the server. Helpers open
 * the form with the same Intent a section's FAB would send, pick an image through a registered
 * gallery app, tap toolbar actions and wait for the screen to finish, then fetch the posted card
 * through the server's search. CardEditShareTest and CardUploadFailureTest reuse these helpers.
 * Every test first logs in as a moderator through CardsDetailsActivityTest, because the form's
 * configuration is taken from the list screen's current user. Native graphics apply to the whole
 * class, and one test overrides them with legacy graphics.
 */
package br.com.lanlelio.smartcanvas.activities;

import android.app.Activity;
import android.app.Application;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.provider.MediaStore;
import android.view.MenuItem;
import android.view.View;

import com.path.android.jobqueue.TagConstraint;

import org.json.JSONObject;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.io.FileOutputStream;
import java.util.concurrent.Callable;

import br.com.lanlelio.smartcanvas.AppTest;
import br.com.lanlelio.smartcanvas.helpers.HttpHelper;
import br.com.lanlelio.smartcanvas.managers.JobsManager;
import br.com.lanlelio.smartcanvas.models.menus.Category;
import br.com.lanlelio.smartcanvas.gcpnext.R;
import de.greenrobot.event.EventBus;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The class-wide NATIVE mode applies to every test here except the one that declares LEGACY on its
 * own method.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class CardCreateActivityTest extends AppTest {

    /** The post or save action as the toolbar shows it. */
    static MenuItem action(CardCreateActivity create, int id) {
        // Idling the main looper first runs any posted menu update, so the item's enabled state
        // matches the form as it is now.
        ShadowLooper.idleMainLooper();
        return create.getToolbarView().getMenu().findItem(id);
    }

    /** Taps the action and waits for the screen to close. */
    static void tapAndWaitForFinish(final CardCreateActivity create, int id) throws Exception {
        // The enabled check has to come first: onOptionsItemSelected is called directly, and a
        // direct call does not skip a disabled item the way a real tap on the toolbar would.
        assertTrue(action(create, id).isEnabled());
        assertTrue(create.onOptionsItemSelected(action(create, id)));
        // The finish is asserted on waitFor's result, so a post that never closes the screen fails
        // here rather than later at the server lookup.
        assertTrue(waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return create.isFinishing();
            }
        }));
    }

    /** The first card the server finds for the text, as it serves it. */
    static JSONObject serverCard(String text) throws Exception {
        // The card is the first card of the first bucket, and org.json's getJSONObject(0) throws a
        // JSONException when either array is empty, so a search with no match fails the test.
        JSONObject found = HttpHelper.readJsonObject(HttpHelper.executeCall(HttpHelper.searchCardsCall(text, 1, true)));
        return found.getJSONArray("buckets").getJSONObject(0).getJSONArray("cards").getJSONObject(0);
    }

    /** The create screen as the section's FAB opens it (without the FAB's reveal, which never ends under native graphics: see createPhotoCardFromTheFab). */
    static CardCreateActivity openCreate(CardsListActivity list, Category category) throws Exception {
        // Goes through createScreen and keeps only the set-up activity. Tests that need to drive
        // the lifecycle call createScreen instead.
        return createScreen(list, category).get();
    }

    static ActivityController<CardCreateActivity> createScreen(CardsListActivity list, Category category) throws Exception {
        // The cast assumes the category offers a single FAB. The enabled assertion fails at once
        // if the current user may not post in this category.
        Category.SingleFABConfiguration fab = (Category.SingleFABConfiguration) category.getPostCardConfiguration(list, list.getCurrentUser());
        assertTrue(fab.isEnabled());
        Intent intent = new Intent(list, CardCreateActivity.class).putExtra(CardCreateActivity.EXTRA_CREATE_CARD_CONFIGURATION, fab.getPostCardConfiguration());
        // setup() takes the activity through create, start and resume, so the form is on screen.
        // Returning the controller lets a caller pause, stop and restart it later.
        return Robolectric.buildActivity(CardCreateActivity.class, intent).setup();
    }

    /** Taps add image and picks a fresh 64x48 picture in the gallery app. */
    static void pickImage(CardCreateActivity create) throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        ResolveInfo gallery = new ResolveInfo();
        gallery.activityInfo = new ActivityInfo();
        gallery.activityInfo.packageName = "com.example.gallery";
        // Registers an app for the external-images pick intent, so the package manager can resolve
        // an activity when the form starts its image pick.
        shadowOf(app.getPackageManager()).addResolveInfoForIntent(new Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI), gallery);
        File file = new File(app.getCacheDir(), "picked.png");
        try (FileOutputStream out = new FileOutputStream(file)) {
            // The file holds a real 64x48 PNG, so the Uri handed back below points at readable
            // image data.
            Bitmap.createBitmap(64, 48, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        // Confirms the button is in its add-image state before it is tapped.
        assertEquals("Add image", create.mInsertImage.getText().toString());
        create.mInsertImage.performClick();
        Intent chooser = nextStarted(create);
        assertNotNull(chooser);
        // Delivers RESULT_OK with the file's Uri to the activity as the answer to the chooser
        // Intent it started, as if the gallery had returned it.
        shadowOf(create).receiveResult(chooser, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(file)));
    }

    @Test
    public void createTextCard() throws Exception {
        // Posts a title and text into the speakers section. The server's search must then show the
        // text and the speakers category name.
        CardCreateActivity create = openCreate(CardsDetailsActivityTest.loginAsModerator(), Category.SPEAKERS);
        create.mCardTitleField.setText("Grace Hopper");
        create.mCardTextField.setText("Keynote speaker");
        tapAndWaitForFinish(create, R.id.action_post);
        JSONObject card = serverCard("Grace Hopper");
        assertTrue(card.toString(), card.toString().contains("Keynote speaker"));
        assertTrue(card.getJSONArray("categoryNames").toString().contains("speakers"));
    }

    /** As a moderator, from the Photos FAB. Legacy graphics: under native graphics on sdk 35 no shadow ends the FAB's circular reveal (a RenderNodeAnimator), so it never opens the editor and the looper never idles. */
    @Test
    @GraphicsMode(GraphicsMode.Mode.LEGACY)
    public void createPhotoCardFromTheFab() throws Exception {
        CardsListActivity list = CardsDetailsActivityTest.loginAsModerator();
        // Switching to the Photos section first makes the FAB open the editor with that section's
        // configuration.
        CardsListActivityTest.pick(list, R.id.menu_photos);
        list.findViewById(R.id.floating_action_button).performClick();
        Intent open = nextStarted(list);
        // Built from the Intent the FAB actually started, so the editor receives the configuration
        // a user's tap would give it.
        final CardCreateActivity create = Robolectric.buildActivity(CardCreateActivity.class, open).setup().get();
        create.mCardTitleField.setText("Main stage");
        pickImage(create);
        // The post action stays disabled until the picked image is ready, so the test waits for it
        // to become enabled before tapping.
        assertTrue(waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return action(create, R.id.action_post).isEnabled();
            }
        }));
        tapAndWaitForFinish(create, R.id.action_post);
        // Block 2 of the served card is expected to be the photo. Its imageURL must start with the
        // storage download prefix, which shows the picked file was uploaded.
        JSONObject photo = serverCard("Main stage").getJSONArray("blocks").getJSONObject(2);
        assertEquals("photo", photo.getString("type"));
        assertTrue(photo.getString("imageURL"), photo.getString("imageURL").startsWith("https://storage.backend.example/download/"));
        // Hands the create screen's result code and Intent back to the list, as the system would
        // on finish. A pull to refresh must then show the new title.
        shadowOf(list).receiveResult(open, shadowOf(create).getResultCode(), shadowOf(create).getResultIntent());
        CardsListActivityTest.pull(list);
        assertTrue(CardsListActivityTest.waitForText(list, "Main stage"));
    }

    /** A post given up while the user is away (its job waits for a network, then is cancelled): back on the form, Retry posts it. */
    @Test
    public void postFailedWhileAwayIsRetriedOnReturn() throws Exception {
        ActivityController<CardCreateActivity> screen = createScreen(CardsDetailsActivityTest.loginAsModerator(), Category.SPEAKERS);
        final CardCreateActivity create = screen.get();
        create.mCardTitleField.setText("Ada Lovelace");
        create.mCardTextField.setText("Closing talk");
        ConnectivityManager connectivity = (ConnectivityManager) create.getSystemService(Context.CONNECTIVITY_SERVICE);
        // The current network is saved so it can be restored. Clearing it makes the queued post
        // job wait for a network instead of running.
        NetworkInfo network = connectivity.getActiveNetworkInfo();
        shadowOf(connectivity).setActiveNetworkInfo(null);
        final JobListener listener = new JobListener(JobsManager.CardJobIndicator.class);
        // Registered before the tap, so the listener catches the card job's indicator event and
        // the test learns which job to cancel.
        EventBus.getDefault().register(listener);
        try {
            assertTrue(create.onOptionsItemSelected(action(create, R.id.action_post)));
            assertNotNull(waitFor(() -> listener.job));
            // The form is paused and stopped before the job is cancelled, so the failure happens
            // while the user is away. The wait then requires a notification to appear.
            screen.pause().stop();
            create.getJobQueueManager().cancelJobs(TagConstraint.ANY, listener.job);
            assertNotNull(waitFor(() -> !shadowOf((NotificationManager) create.getSystemService(Context.NOTIFICATION_SERVICE)).getAllNotifications().isEmpty()));
        } finally {
            // Runs even when an assertion fails, so later tests still have the network and no
            // stray EventBus subscriber.
            EventBus.getDefault().unregister(listener);
            shadowOf(connectivity).setActiveNetworkInfo(network);
        }
        // Coming back to the form must hide the posting overlay and offer Retry. With the network
        // restored, Retry posts the card and closes the screen.
        screen.restart().resume();
        assertEquals(View.GONE, create.mPostingCardOverlay.getVisibility());
        await(create, text(create.getString(R.string.general_retry))).performClick();
        assertTrue(waitFor(() -> create.isFinishing()));
        assertTrue(serverCard("Ada Lovelace").toString().contains("Closing talk"));
    }

    @Test
    public void photoCardWithoutPhotoIsNotReady() throws Exception {
        // With a title but no image, the photo form's post action stays disabled.
        CardCreateActivity create = openCreate(CardsDetailsActivityTest.loginAsModerator(), Category.PHOTOS);
        create.mCardTitleField.setText("No photo yet");
        assertFalse(action(create, R.id.action_post).isEnabled());
    }
}
