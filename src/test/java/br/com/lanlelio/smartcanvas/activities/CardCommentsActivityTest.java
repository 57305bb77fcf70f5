package br.com.lanlelio.smartcanvas.activities;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.function.Predicate;

import br.com.lanlelio.smartcanvas.AppTest;
import br.com.lanlelio.smartcanvas.gcpnext.R;
import br.com.lanlelio.smartcanvas.helpers.HttpHelper;
import br.com.lanlelio.smartcanvas.views.CardContentsView;
import br.com.lanlelio.smartcanvas.views.CommentView;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

@RunWith(RobolectricTestRunner.class)
public class CardCommentsActivityTest extends AppTest {

    static View ancestor(View view, Predicate<View> match) {
        while (view != null && !match.test(view)) view = (View) view.getParent();
        return view;
    }

    /** The comment view showing the given body, once it is shown. */
    static CommentView comment(Activity activity, String body) throws Exception {
        return (CommentView) ancestor(await(activity, text(body)), v -> v instanceof CommentView);
    }

    /** Logs in, opens the "Opening keynote" card, and taps the given part of its comments section. */
    static CardCommentsActivity openComments(int part) throws Exception {
        CardsDetailsActivity details = CardsDetailsActivityTest.openFirstCard();
        View contents = await(details, v -> v instanceof CardContentsView && "opening-keynote".equals(((CardContentsView) v).getCard().getMnemonic()));
        waitFor(() -> find(contents, v -> v.getId() == part)).performClick();
        Intent next = nextStarted(details);
        assertEquals(CardCommentsActivity.class.getName(), next.getComponent().getClassName());
        return Robolectric.buildActivity(CardCommentsActivity.class, next).setup().get();
    }

    /** Types the text in the comment field and presses the keyboard's Done key. */
    static void post(CardCommentsActivity activity, String text) {
        TextView field = (TextView) activity.findViewById(R.id.comment_block_field);
        field.setText(text);
        field.onEditorAction(EditorInfo.IME_ACTION_DONE);
    }

    /** Forces a reload from the server, as a long press on the toolbar does. */
    static void reload(CardCommentsActivity activity) {
        activity.findViewById(R.id.toolbar).performLongClick();
    }

    @Test
    public void openCommentsFromDetails() throws Exception {
        CardCommentsActivity activity = openComments(R.id.last_comment_indicator);
        assertNotNull(comment(activity, "See you there"));
    }

    @Test
    public void postComment() throws Exception {
        CardCommentsActivity activity = openComments(R.id.comment_block_field);
        post(activity, "Great talk");
        CommentView shown = comment(activity, "Great talk");
        // the server's key makes the comment persisted, so its author may delete it
        assertNotNull(waitFor(shown::canDelete));
        reload(activity);
        assertNotNull(comment(activity, "Great talk"));
    }

    @Test
    public void deleteOwnComment() throws Exception {
        CardCommentsActivity activity = openComments(R.id.comment_block_field);
        post(activity, "To be deleted");
        CommentView shown = comment(activity, "To be deleted");
        waitFor(() -> find(shown, v -> v.getId() == R.id.comment_delete_button)).performClick();
        pressDialogButton(DialogInterface.BUTTON_POSITIVE);
        assertNotNull(waitFor(() -> find(activity.getWindow().getDecorView(), text("To be deleted")) == null));
        // the server drops it once the queued job has run
        assertNotNull(waitFor(() -> !HttpHelper.readBody(HttpHelper.getCardCommentsCall("101", 1024, true).execute()).contains("To be deleted")));
    }

    @Test
    public void emptyCommentIsRefused() throws Exception {
        CardCommentsActivity activity = openComments(R.id.last_comment_indicator);
        post(activity, " ");
        assertNotNull(await(activity, text(activity.getString(R.string.comments_invalid_comment))));
    }
}
