package br.com.lanlelio.smartcanvas.activities;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.concurrent.Callable;

import br.com.lanlelio.smartcanvas.AppTest;
import br.com.lanlelio.smartcanvas.gcpnext.R;
import br.com.lanlelio.smartcanvas.views.CommentView;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;

@RunWith(RobolectricTestRunner.class)
public class CardCommentsActivityTest extends AppTest {

    /** The first shown view under the root with the given id (0: any) and, if text is given, showing that text. */
    static View find(View root, int id, String text) {
        if ((id == 0 || root.getId() == id) && root.isShown() && (text == null || root instanceof TextView && text.equals(((TextView) root).getText().toString())))
            return root;
        if (root instanceof ViewGroup) for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
            View found = find(((ViewGroup) root).getChildAt(i), id, text);
            if (found != null) return found;
        }
        return null;
    }

    static View await(final Activity activity, final int id, final String text) throws Exception {
        return waitFor(new Callable<View>() {
            @Override
            public View call() {
                return find(activity.getWindow().getDecorView(), id, text);
            }
        });
    }

    /** The comment view showing the given body, once it is shown. */
    static CommentView comment(CardCommentsActivity activity, String body) throws Exception {
        View v = await(activity, 0, body);
        while (v != null && !(v instanceof CommentView)) v = (View) v.getParent();
        return (CommentView) v;
    }

    /** Logs in, opens the first card of the list, and in its details taps the given part of the comments section. */
    static CardCommentsActivity openComments(int part) throws Exception {
        CardsListActivity list = loginAnonymously();
        await(list, R.id.card_view_container, null).performClick();
        Intent next = nextStarted(list);
        assertEquals(CardsDetailsActivity.class.getName(), next.getComponent().getClassName());
        CardsDetailsActivity details = Robolectric.buildActivity(CardsDetailsActivity.class, next).setup().get();
        await(details, part, null).performClick();
        next = nextStarted(details);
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
}
