/*
 * Shows a card's comment thread with a field for writing a new comment. onCreate starts the
 * job-event listener and reads the card's shared-memory entry from the intent. onStart puts back
 * any draft text and rebuilds both the field and the CardCommentsFragment list, and onStop writes
 * the draft back into the intent. Creating or deleting a comment goes to the JobsManager, and
 * CommentsEventBusListener turns the resulting job messages into add, remove, update or reload
 * calls on the fragment. Leaving with a non-blank draft asks for confirmation first.
 */
package br.com.lanlelio.smartcanvas.activities;

import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v7.app.ActionBar;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;

import br.com.lanlelio.smartcanvas.activities.base.BaseActivity;
import br.com.lanlelio.smartcanvas.fragments.CardCommentsFragment;
import br.com.lanlelio.smartcanvas.fragments.base.BaseFragment;
import br.com.lanlelio.smartcanvas.gcpnext.R;
import br.com.lanlelio.smartcanvas.helpers.TrackerHelper;
import br.com.lanlelio.smartcanvas.managers.JobsManager;
import br.com.lanlelio.smartcanvas.managers.jobs.CommentJob;
import br.com.lanlelio.smartcanvas.models.cards.Card;
import br.com.lanlelio.smartcanvas.models.cards.Comment;
import br.com.lanlelio.smartcanvas.tracker.Tracker;
import br.com.lanlelio.smartcanvas.utils.DialogUtils;
import br.com.lanlelio.smartcanvas.utils.SharedMemoryUtils;
import br.com.lanlelio.smartcanvas.utils.SoftKeyboardUtils;
import br.com.lanlelio.smartcanvas.views.BlankStateView;
import br.com.lanlelio.smartcanvas.views.CommentFieldView;
import br.com.lanlelio.smartcanvas.views.ToolbarView;

import butterknife.Bind;

import java.util.HashMap;

import org.apache.commons.lang3.ObjectUtils;
import org.apache.commons.lang3.StringUtils;

public class CardCommentsActivity extends BaseActivity implements CardCommentsFragment.CommentInterface, BaseFragment.OnBlankStateCallback, SoftKeyboardUtils.SoftKeyboardChanged {

    /**
     * Intent extra keys. The two booleans select creation mode (field focus, scroll to bottom) and
     * view-last mode (scroll to bottom only), the text extra carries the unsent draft, and the
     * cached-key extra carries the card's serializable shared-memory entry.
     */
    public static final String EXTRA_CREATE_MODE = "comment_create_mode";
    public static final String EXTRA_VIEW_LAST = "comment_view_last_mode";
    public static final String EXTRA_COMMENT_TEXT = "comment_text";
    public static final String EXTRA_CARD_CACHED_KEY = "card_cached_key";
    // VIEW CONTROLS
    @Bind(R.id.comment_field_view)
    protected CommentFieldView mCommentFieldView;
    /**
     * Built with the activity so it exists before onCreate starts listening; onDestroy stops it.
     */
    protected CommentsEventBusListener mCommentsEventBusListener = new CommentsEventBusListener();
    /**
     * May stay null when the intent has no entry; hasCard and getCard guard every read.
     */
    private SharedMemoryUtils.SharedMemoryEntry<Card> mCardSharedMemoryEntry;
    /**
     * Draft text: loaded from the intent in onStart, handed to the field during setup, and
     * replaced by the posted text in onPost.
     */
    private String mCommentText;
    private SoftKeyboardUtils mSoftKeyboardUtils;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_card_comments);
        mCommentsEventBusListener.startListen();
        // Unchecked cast of the serializable extra; when the extra is absent the entry is null and
        // getCard yields null.
        mCardSharedMemoryEntry = (SharedMemoryUtils.SharedMemoryEntry<Card>) getIntent().getSerializableExtra(EXTRA_CARD_CACHED_KEY);
    }

    @Override
    public void onStart() {
        super.onStart();

        // Reads back the draft that onStop stored in the intent, so text typed before the activity
        // was stopped reappears in the field.
        mCommentText = getIntent().getStringExtra(EXTRA_COMMENT_TEXT);
        // Runs on every start, not only the first, so the field and list are set up again each
        // time the activity becomes visible.
        setupCommentsScreen();
    }

    @Override
    public void onStop() {
        super.onStop();

        // The intent is where the draft is kept between stop and the next start; onStart reads it
        // from here.
        mCommentText = mCommentFieldView.getCommentText();
        getIntent().putExtra(EXTRA_COMMENT_TEXT, mCommentText);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        mCommentsEventBusListener.stopListen();
        // Detaches this activity from the keyboard helper created in setupCreateCommentsField.
        mSoftKeyboardUtils.removeListener(this);
    }

    @Override
    protected void configToolbar(ActionBar actionBar, ToolbarView toolbar) {
        // Adds 8 pixels of right padding to the toolbar.
        toolbar.setPadding(0, 0, 8, 0);

        actionBar.setDisplayShowTitleEnabled(false);
        actionBar.setDisplayShowHomeEnabled(true);
        actionBar.setDisplayHomeAsUpEnabled(false);
        actionBar.setHomeButtonEnabled(true);

        toolbar.setNavigationIcon(R.drawable.ic_action_back);

        toolbar.setTitle(R.string.comments_screen_name);
        // A tap scrolls the list to the top; a long tap also forces a fragment refresh. Any
        // exception, such as a missing fragment, is printed and ignored.
        toolbar.configView(new ToolbarView.ToolbarTitleViewCallback() {
            @Override
            public void onToolbarClicked(ToolbarView toolbar) {
                try {
                    getCommentsFragment().moveListToTop(true);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

            @Override
            public void onToolbarLongClicked(ToolbarView toolbar) {
                try {
                    CardCommentsFragment commentsFragment = getCommentsFragment();
                    commentsFragment.moveListToTop(true);
                    commentsFragment.onFragmentRefresh(true);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });
    }

    //////////////////////////////
    //// OVERRIDE FUNCTIONS //////
    //////////////////////////////

    @Override
    public void refresh() {
        // Re-runs the full setup; setupCommentsList reuses the fragment already attached instead
        // of adding another.
        expandToolbar(true);
        setupCommentsScreen();
    }

    @Override
    public BaseFragment getCurrentFragment() {
        FragmentManager fragmentManager = getSupportFragmentManager();
        // setupCommentsList tags the fragment with this class's simple name, so this returns null
        // until that transaction has run.
        Fragment fragment = fragmentManager.findFragmentByTag(getClass().getSimpleName());
        return ((BaseFragment) fragment);
    }

    @Override
    public void onFragmentInflated(BaseFragment fragment) {
        super.onFragmentInflated(fragment);
        // Marks every inflated fragment visible, since this screen shows a single fragment.
        fragment.setFragmentVisibility(BaseFragment.FragmentVisibility.VISIBLE);
    }

    @Override
    public void onBackPressed() {
        // Back only leaves through confirmExit. With a non-blank draft the user must confirm the
        // discard first, and the slide animation is applied after leaving.
        confirmExit(new Runnable() {
            @Override
            public void run() {
                CardCommentsActivity.super.onBackPressed();
                overridePendingTransition(R.anim.slide_in_left, R.anim.slide_out_right);
            }
        });
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Up navigation is consumed here and reports true; any other item falls through to the
        // base class.
        boolean returnValue = true;

        switch (item.getItemId()) {
            case android.R.id.home:
                confirmExit(new Runnable() {
                    @Override
                    public void run() {
                        // Notifies the field before navigating to the parent screen.
                        mCommentFieldView.onBackPressed();
                        navigateUpToParent();
                        overridePendingTransition(R.anim.slide_in_left, R.anim.slide_out_right);
                    }
                });
                break;
            default:
                returnValue = super.onOptionsItemSelected(item);
                break;
        }

        return returnValue;
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean hideKeyboardWhenTouchOutside() {
        // The keyboard hides on outside touches only in creation mode, and only when the base
        // class also allows it.
        return super.hideKeyboardWhenTouchOutside() && isCreationMode();
    }

    //////////////////////////////
    //// ACTION FUNCTIONS ///////
    //////////////////////////////

    public boolean isCreationMode() {
        // Defaults to false when the extra is absent; isViewLastMode follows the same rule.
        return getIntent().getBooleanExtra(EXTRA_CREATE_MODE, false);
    }

    public boolean isViewLastMode() {
        return getIntent().getBooleanExtra(EXTRA_VIEW_LAST, false);
    }

    /**
     * Runs the action at once when the field is blank. Otherwise it shows a discard dialog and
     * runs the action only for the positive button; any other button or a cancel just dismisses
     * the dialog and keeps the user here.
     */
    private void confirmExit(final Runnable runnable) {
        if (isCommentFieldFilled()) {
            DialogUtils.getInstance(this).createConfirmationDialog(R.string.discard_comment_dialog_title, getString(R.string.discard_comment_dialog_message), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    dialog.dismiss();
                    if (which == DialogInterface.BUTTON_POSITIVE) {
                        runnable.run();
                    }
                }
            }, new DialogInterface.OnCancelListener() {
                @Override
                public void onCancel(DialogInterface dialog) {
                    dialog.dismiss();
                }
            }).show();

        } else {
            runnable.run();
        }
    }


    private boolean isCommentFieldFilled() {
        // Whitespace-only text counts as empty, so a field holding three spaces skips the discard
        // dialog.
        return !StringUtils.isBlank(mCommentFieldView.getCommentText(true));
    }

    private void setupCommentsScreen() {
        // Field first, then list; both steps run on each start and on refresh.
        setupCreateCommentsField();
        setupCommentsList();
    }

    private void setupCommentsList() {
        FragmentManager fragmentManager = getSupportFragmentManager();
        FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();

        // Reuses the fragment already tagged in the manager. Only when there is none is the new
        // one used, carrying the card entry and a scroll_to_bottom flag that is true in creation
        // or view-last mode.
        BaseFragment fragment = ObjectUtils.firstNonNull(getCommentsFragment(),
                new CardCommentsFragment().addArgument("card_cached_key", mCardSharedMemoryEntry).addArgument("scroll_to_bottom", isCreationMode() || isViewLastMode()));

        if (fragment != null) {
            // Uses the class-name tag that getCurrentFragment searches for, so later lookups find
            // this fragment.
            fragmentTransaction.replace(R.id.fragment_comments_container, fragment, getClass().getSimpleName());
        }

        ((CardCommentsFragment) fragment).setCommentInterface(this);
        // The fragment was given this activity as its comment interface before the commit, so it
        // can call createComment and deleteComment here.
        fragmentTransaction.commit();
    }

    private CardCommentsFragment getCommentsFragment() {
        return (CardCommentsFragment) getCurrentFragment();
    }

    private void setupCreateCommentsField() {
        // A new keyboard helper is created and this activity registered with it each time the
        // field is set up.
        mSoftKeyboardUtils = new SoftKeyboardUtils(this);
        mSoftKeyboardUtils.addListener(this);

        // The draft text refills the field; the callback's onPost builds and submits the comment.
        mCommentFieldView.configCommentFieldView(CommentFieldView.FieldType.FIELD, getCurrentUser(), mCommentText, mSoftKeyboardUtils, new CommentFieldView.CommentFieldViewCallback() {

            @Override
            public void onClick(CommentFieldView commentView) {
            }

            @Override
            public boolean onPost(final CommentFieldView commentView, String commentText) {
                // Reports whether the comment was accepted: false only for an invalid comment. An
                // exception leaves it true but shows a snackbar with a retry action.
                boolean isSuccess = true;

                Log.d(CardCommentsActivity.class.getSimpleName(), "onPost: " + commentText);

                mCommentText = commentText;

                // Scrolls the list to the bottom before the comment is built.
                getCommentsFragment().moveListToBottom(false);

                try {
                    // Built from the cached card, the posted text and the current user; an invalid
                    // result shows a snackbar instead of starting a job.
                    Comment comment = new Comment(getCard(), mCommentText, getCurrentUser());

                    if (comment.isValid()) {
                        createComment(comment);
                    } else {
                        isSuccess = false;
                        showSnackbar(R.string.comments_invalid_comment);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    // Retry calls onPost again with the stored mCommentText, so the same text is
                    // submitted again.
                    View.OnClickListener retry = new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            onPost(commentView, mCommentText);
                        }
                    };
                    showSnackbar(R.string.comments_post_error, R.string.general_retry, retry);
                }

                return isSuccess;
            }
        });

        // The field takes focus only in creation mode.
        mCommentFieldView.setFocus(isCreationMode());
    }

    private boolean hasCard() {
        // Requires both a non-null entry and exists(), so getCard returns null rather than reading
        // a missing value.
        return mCardSharedMemoryEntry != null && mCardSharedMemoryEntry.exists();
    }

    private Card getCard() {
        return hasCard() ? mCardSharedMemoryEntry.getValue() : null;
    }

    @Override
    public void createComment(Comment comment) {
        // Tracking properties come from the card, plus the body length; for a body of "Nice" the
        // value is "4".
        HashMap<String,String> props = TrackerHelper.getTrackingProperties(getCard());
        props.put("Comment length", String.valueOf(comment.getBody().length()));
        Tracker.getInstance().trackEvent("[TW16] Card Commented", props);


        mCommentFieldView.hideKeyboard();
        // The job runs in JobsManager. The list changes later, when CommentsEventBusListener
        // receives the job's messages, not here.
        getJobsManager().createComment(comment, mCommentsEventBusListener.getCallback(getCard()));
        Log.d(getClass().getSimpleName(), "createComment: " + comment.getLocalKey() + " - " + comment.getKey());
    }

    @Override
    public void deleteComment(Comment deletedComment) {
        mCommentFieldView.hideKeyboard();
        // The comment leaves the list only when the job's PERSISTED message arrives in the
        // listener.
        getJobsManager().deleteComment(deletedComment, mCommentsEventBusListener.getCallback(getCard()));
        Log.d(getClass().getSimpleName(), "deleteComment: " + deletedComment.getLocalKey() + " - " + deletedComment.getKey());
    }

    @Override
    public BlankStateView getEmptyState(ViewGroup container) {
        BlankStateView view;

        // A container that is already a BlankStateView is reused as is; otherwise a new view is
        // inflated from view_blank_state without being attached to the container.
        if (container instanceof BlankStateView) {
            view = (BlankStateView) container;
        } else {
            view = (BlankStateView) LayoutInflater.from(this).inflate(R.layout.view_blank_state, container, false);
        }

        view.setBlankState(R.drawable.ic_blank_empty_comments, R.string.comments_list_empty, R.string.general_reload);
        return view;
    }

    @Override
    public BlankStateView getErrorState(ViewGroup container) {
        BlankStateView view;

        if (container instanceof BlankStateView) {
            view = (BlankStateView) container;
        } else {
            view = (BlankStateView) LayoutInflater.from(this).inflate(R.layout.view_blank_state, container, false);
        }

        // Same view selection as getEmptyState, with the error icon, the unavailable message and a
        // retry label.
        view.setBlankState(R.drawable.ic_blank_error, R.string.comments_list_unavailable, R.string.general_retry);
        return view;
    }

    @Override
    public void onSoftKeyboardHide() {

    }

    @Override
    public void onSoftKeyboardShow() {
        // In creation mode, the list scrolls to its bottom whenever the keyboard opens.
        if (isCreationMode()) {
            getCommentsFragment().moveListToBottom(false);
        }
    }

    /**
     * Routes comment-job messages to the list. PERSISTED updates add or remove the job's comment
     * by action, SUCCESS terminations update it, and CANCELED terminations reload the list and
     * show an error snackbar; all other statuses are only logged.
     */
    public class CommentsEventBusListener extends JobsManager.JobsEventBusListener<JobsManager.CommentJobIndicator> {

        /**
         * Per-job callback that only logs; list changes come through the message methods below.
         */
        public JobsManager.CardsJobsCallback<JobsManager.CommentJobIndicator> getCallback(Card card) {
            return new JobsManager.CardsJobsCallback<JobsManager.CommentJobIndicator>() {
                @Override
                public void onJobStatusUpdated(JobsManager.CommentJobIndicator jobIndicator) throws Exception {
                    // The error is included only for ERROR status; for any other status the
                    // literal NULL is logged.
                    Log.i(getClass().getSimpleName(), "onJobStatusUpdated -> " + jobIndicator.getStatus() + " | " + "ERROR -> " + (jobIndicator.getStatus() == JobsManager.JobStatusIndicator.JobStatus.ERROR ? jobIndicator.getError() : "NULL"));
                }

                @Override
                public void onJobTerminated(JobsManager.CommentJobIndicator jobIndicator) throws Exception {
                    // Here the error is included only for CANCELED status.
                    Log.i(getClass().getSimpleName(), "onJobTerminated -> " + jobIndicator.getStatus() + " | " + "ERROR -> " + (jobIndicator.getStatus() == JobsManager.JobStatusIndicator.JobStatus.CANCELED ? jobIndicator.getError() : "NULL"));
                }
            };
        }

        @Override
        public void onJobStatusUpdatedMessage(JobsManager.CommentJobIndicator jobIndicator) throws Exception {
            Log.i(getClass().getSimpleName(), "onJobStatusUpdatedMessage -> " + jobIndicator.getStatus() + " | " + "ERROR -> " + (jobIndicator.getStatus() == JobsManager.JobStatusIndicator.JobStatus.ERROR ? jobIndicator.getError() : "NULL"));

            // Only PERSISTED is acted on; the comment action decides whether the job's comment is
            // added to or removed from the list.
            switch (jobIndicator.getStatus()) {
                case PERSISTED:
                    switch (jobIndicator.getCommentAction()) {
                        case CREATE_COMMENT:
                            //add on list
                            getCommentsFragment().addCommentOnList(jobIndicator.getJob().getComment());
                            break;

                        case DELETE_COMMENT:
                            //remove on list
                            getCommentsFragment().removeCommentFromList(jobIndicator.getJob().getComment());
                            break;
                    }
                    break;
            }
        }

        @Override
        public void onJobTerminatedMessage(JobsManager.CommentJobIndicator jobIndicator) throws Exception {
            Log.i(getClass().getSimpleName(), "onJobTerminatedMessage -> " + jobIndicator.getStatus() + " | " + "ERROR -> " + (jobIndicator.getStatus() == JobsManager.JobStatusIndicator.JobStatus.CANCELED ? jobIndicator.getError() : "NULL"));

            CommentJob commentJob = jobIndicator.getJob();
            // SUCCESS updates the comment already on the list; CANCELED reloads the whole list and
            // shows the post error snackbar.
            switch (jobIndicator.getStatus()) {
                case SUCCESS:
                    //update comment on list
                    getCommentsFragment().updateCommentOnList(commentJob.getComment());
                    break;

                case CANCELED:
                    getCommentsFragment().updateList();
                    showSnackbar(R.string.comments_post_error);
                    break;
            }
        }

        @Override
        public void onError(JobsManager.CommentJobIndicator jobIndicator, Exception exception) {
            // Errors are only logged with their status and stack trace; the list is left
            // unchanged.
            Log.e(getClass().getSimpleName(), "onError ->" + jobIndicator.getStatus(), exception);
        }
    }
}
