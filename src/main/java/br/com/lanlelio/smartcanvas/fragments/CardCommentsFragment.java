/*
 * Shows a card's comments in a vertical recycler list with a footer that can fetch them again. The
 * card comes from a shared-memory entry in the arguments, and onCreateView starts the first load.
 * There are two fetch paths. loadComments clears the list, shows the loading state and builds a
 * new adapter when the result arrives. refreshComments keeps the list visible and spins only the
 * footer. Both paths store their request in mLastCall. Cancel and error callbacks for a replaced
 * call are ignored, and loaded results apply only to the current card. The add, remove and update
 * methods edit the held list locally, and deletions are handed to a host-set CommentInterface.
 */
package br.com.lanlelio.smartcanvas.fragments;

import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ProgressBar;
import android.widget.TextView;

import br.com.lanlelio.smartcanvas.adapters.lists.CommentsListAdapter;
import br.com.lanlelio.smartcanvas.adapters.lists.base.BaseRecyclerViewAdapter;
import br.com.lanlelio.smartcanvas.fragments.base.BaseFragment;
import br.com.lanlelio.smartcanvas.gcpnext.R;
import br.com.lanlelio.smartcanvas.helpers.HttpHelper;
import br.com.lanlelio.smartcanvas.managers.CardsManager;
import br.com.lanlelio.smartcanvas.models.cards.Card;
import br.com.lanlelio.smartcanvas.models.cards.Comment;
import br.com.lanlelio.smartcanvas.models.cards.collections.Comments;
import br.com.lanlelio.smartcanvas.utils.DialogUtils;
import br.com.lanlelio.smartcanvas.utils.SharedMemoryUtils;
import br.com.lanlelio.smartcanvas.utils.SpaceDividerItemDecorationUtils;
import br.com.lanlelio.smartcanvas.views.CommentView;
import br.com.lanlelio.smartcanvas.views.MovableRecyclerView;

import butterknife.Bind;
import butterknife.ButterKnife;

/**
 * Also acts as the action callback of each CommentView, which routes delete requests through a
 * confirmation step.
 */
public class CardCommentsFragment extends BaseFragment implements CommentView.CommentActionCallback {

    /**
     * Host-side handler. This fragment calls only deleteComment, and only after the user confirms.
     */
    public interface CommentInterface {

        void createComment(Comment card);

        void deleteComment(Comment card);
    }

    /**
     * Argument key for a SharedMemoryUtils.SharedMemoryEntry whose value is the Card. onCreate
     * finishes the fragment if reading it fails.
     */
    public static final String EXTRA_CARD_CACHED_KEY = "card_cached_key";
    /**
     * Argument key. When it is true, every adapter rebuild in loadComments jumps the list to its
     * bottom without animation.
     */
    public static final String EXTRA_SCROLL_TO_BOTTOM = "scroll_to_bottom";

    @Bind(R.id.comments_list_container)
    protected MovableRecyclerView mCommentsRecyclerView;

    /**
     * isLoading is set when a load or refresh request is sent and cleared by that request's
     * callbacks. refreshComments checks it so that it does not start a second request.
     */
    protected boolean mScrollToBottom, isLoading;
    protected Card mCard;
    /**
     * null means nothing has loaded yet or the last full load failed. The local edit methods show
     * the error state for null.
     */
    protected Comments mComments;

    protected CommentsListAdapter mCommentsListAdapter;

    /**
     * Handle of the most recent request. Cancel and error callbacks compare against it by identity
     * to drop results from replaced calls.
     */
    protected HttpHelper.HttpCall mLastCall;
    protected CommentInterface mCommentInterface;

    /**
     * The footer holder is created once and passed to every new adapter, so its views and
     * listeners survive adapter rebuilds.
     */
    private RefreshCommentsViewHolder mRefreshContentViewHolder;

    @Override
    @SuppressWarnings("unchecked")
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The footer is inflated with attachToRoot false, so it is not added to any parent here.
        // The recycler field only serves as the inflate parent.
        mRefreshContentViewHolder = new RefreshCommentsViewHolder(LayoutInflater.from(getBaseActivity()).
                inflate(R.layout.view_refresh_comments, mCommentsRecyclerView, false));

        mScrollToBottom = getArguments().getBoolean(EXTRA_SCROLL_TO_BOTTOM, false);
        // If the entry is absent, getValue fails on null; if its type is wrong, a cast fails.
        // Either failure is caught, and the fragment finishes.
        try {
            SharedMemoryUtils.SharedMemoryEntry<Card> cardSharedMemoryEntry =
                    (SharedMemoryUtils.SharedMemoryEntry<Card>) getArguments().getSerializable(EXTRA_CARD_CACHED_KEY);
            mCard = (Card) cardSharedMemoryEntry.getValue();
        } catch (Exception e) {
            e.printStackTrace();
            finish();
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = createView(R.layout.fragment_card_comments, inflater, container);
        mCommentsRecyclerView.addItemDecoration(SpaceDividerItemDecorationUtils.getCommentInstance(getBaseActivity()));
        mCommentsRecyclerView.setHasFixedSize(true);

        configLayoutManager(mCommentsRecyclerView);

        // The first load is not forced. Because mComments is still null, a request is always sent
        // when mCard is non-null.
        loadComments(mCard, false);

        return view;
    }

    @Override
    public void onStart() {
        super.onStart();

        if (mCommentsListAdapter != null) {
            mCommentsListAdapter.notifyDataSetChanged();
        }

        if (mCard != null) {
            // A forced reload runs only when the base class's isLoading() reports loading while
            // this fragment's own isLoading flag is false.
            if (isLoading() && !isLoading) loadComments(mCard, true);
        }
    }

    @Override
    public void onStop() {
        super.onStop();

        // The value setCancelCallback returns replaces mLastCall. Callbacks compare against it, so
        // results of the cancelled request are ignored.
        mLastCall = getCardsManager().setCancelCallback(mLastCall, null);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        return false;
    }

    @Override
    public void onPrepareOptionsMenu(Menu menu) {
        // Menu preparation is passed on only while the fragment is attached.
        if (isAdded()) super.onPrepareOptionsMenu(menu);
    }

    @Override
    public void onFragmentShow() {
        Log.d(getClass().getSimpleName(), "onFragmentShow");
    }

    @Override
    public void onFragmentHide() {
        Log.d(getClass().getSimpleName(), "onFragmentHide");

        // Hiding the fragment cancels an in-flight request in the same way as onStop.
        mLastCall = getCardsManager().setCancelCallback(mLastCall, null);
    }

    @Override
    public void onFragmentRefresh(Boolean reload) {
        // null means no reload. TRUE or FALSE is passed on as loadComments' forceUpdate flag.
        if (reload != null) loadComments(mCard, reload);
    }

    public void setCommentInterface(CommentInterface commentInterface) {
        this.mCommentInterface = commentInterface;
    }

    /**
     * Add a comment item at the list without a new call
     */
    public void addCommentOnList(Comment comment) {
        // Appends at the end and skips a comment the list already contains (judged by contains).
        // When mComments is null, nothing is added.
        if (mComments != null && !mComments.contains(comment)) {
            mComments.add(mComments.size(), comment);
        }

        // The blank state follows the list after the edit: null shows the error state, empty shows
        // the empty state, and otherwise the blank view is hidden.
        if (mComments == null) {
            showErrorState();
        } else if (mComments.isEmpty()) {
            showEmptyState();
        } else {
            hideBlankState();
        }

        // The adapter exists only once a load has completed at least once.
        if (mCommentsListAdapter != null) mCommentsListAdapter.notifyDataSetChanged();
    }

    /**
     * Remove a comment item from comment list without a new call
     */
    public void removeCommentFromList(Comment comment) {
        // Removes the comment only when it is present. The blank-state choice below mirrors
        // addCommentOnList.
        if (mComments != null && mComments.contains(comment)) {
            mComments.remove(comment);
        }

        if (mComments == null) {
            showErrorState();
        } else if (mComments.isEmpty()) {
            showEmptyState();
        } else {
            hideBlankState();
        }

        if (mCommentsListAdapter != null) mCommentsListAdapter.notifyDataSetChanged();
    }

    /**
     * Edit a comment item at comment list without a new call
     */
    public void updateCommentOnList(Comment comment) {
        // Here the blank state is chosen before the edit, because an in-place update does not
        // change the list size.
        if (mComments == null) {
            showErrorState();
        } else if (mComments.isEmpty()) {
            showEmptyState();
        } else {
            hideBlankState();
        }

        Comment listedComment = null;
        // The match is by local key. The listed object is updated in place, so the adapter keeps
        // the same instance. With no match, the list is unchanged.
        if (mComments != null) listedComment = mComments.findByLocalKey(comment.getLocalKey());
        if (listedComment != null) listedComment.updateComment(comment);

        if (mCommentsListAdapter != null) mCommentsListAdapter.notifyDataSetChanged();
    }

    /**
     * Refresh list
     */
    public void updateList() {
        refreshComments();
    }

    /**
     * Move list on top scroll
     */
    public void moveListToTop(boolean smoothScroll) {
        try {
            // Position 0 is the first row because the layout manager is not reversed. Any failure,
            // such as a missing layout manager, is only logged.
            if (smoothScroll)
                mCommentsRecyclerView.getLayoutManager().smoothScrollToPosition(mCommentsRecyclerView, null, 0);
            else
                mCommentsRecyclerView.getLayoutManager().scrollToPosition(0);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Move list on bottom scroll (last comment added will be visible)
     */
    public void moveListToBottom(boolean smoothScroll) {
        try {
            // Targets index mComments.size(), one past the last comment; for example, with 5
            // comments it scrolls to position 5. A null mComments throws inside the try and is
            // only logged.
            if (smoothScroll)
                mCommentsRecyclerView.getLayoutManager().smoothScrollToPosition(mCommentsRecyclerView, null,
                        mComments.size());
            else
                mCommentsRecyclerView.getLayoutManager().scrollToPosition(mComments.size());
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public Comments getComments() {return this.mComments;}

    public void loadComments(Card card, final boolean forceUpdate) {
        // While the fragment is detached, nothing runs: no request is sent and no loading state is
        // shown.
        if (isAdded()) {
            CardsManager.CommentsCallback loadCallback = new CardsManager.CommentsCallback() {

                @Override
                public void onCommentsLoaded(Card card, Comments comments)
                        throws Exception {
                    // The flag is cleared before the card check, so even a result dropped for
                    // another card ends the loading state.
                    isLoading = false;
                    // This identity check drops results that belong to a card other than the one
                    // the fragment shows.
                    if (isAdded() && mCard == card) {
                        mComments = comments;

                        configCommentsListView(mComments);

                        if (mComments.isEmpty()) showEmptyState();
                        else hideBlankState();

                        setLoadingState(isLoading);
                    }

                    // Logging is wrapped in a try because mComments may still be null when the
                    // result was dropped.
                    try {Log.d(getClass().getSimpleName(), "Comments Loaded! -> " + mComments.size());}
                    catch (Exception e) {}
                }

                @Override
                public void onCancel(HttpHelper.HttpCall call) {
                    // Only the current request may change the screen. A cancel for a replaced call
                    // is just logged.
                    if (call == mLastCall) {
                        isLoading = false;
                        if (isAdded()) {
                            // The adapter is rebuilt with the comments already held, which may be
                            // null.
                            configCommentsListView(mComments);

                            if (mComments == null) showErrorState();
                            else if (mComments.isEmpty()) showEmptyState();
                            else hideBlankState();

                            setLoadingState(isLoading);
                        }
                    }

                    try {Log.w(getClass().getSimpleName(), "Loading Comments Canceled...");}
                    catch (Exception e) {}
                }

                @Override
                public void onError(HttpHelper.HttpCall call, Exception error) {
                    if (call == mLastCall) {
                        isLoading = false;
                        if (isAdded()) {
                            // A failed load discards the old comments, so later local edits show
                            // the error state until a load succeeds.
                            mComments = null;
                            configCommentsListView(mComments);

                            showErrorState();
                            setLoadingState(isLoading);
                            // A forced load with no blank state showing gets
                            // comments_list_unavailable. Every other case gets
                            // snackbar_load_error.
                            showSnackbar(forceUpdate && !hasBlankState() ?
                                    getString(R.string.comments_list_unavailable) : getString(R.string.snackbar_load_error));
                        }
                    }

                    try {Log.e(getClass().getSimpleName(), "Loading Comments Failed...", error);}
                    catch (Exception e) {}
                }

                // Each finished load, cancel or error builds a fresh adapter that reuses the
                // single footer holder. The 1024 matches the value passed to loadComments.
                private void configCommentsListView(Comments comments) {
                    mCommentsListAdapter = new CommentsListAdapter(getBaseActivity(), null,
                            mRefreshContentViewHolder, 1024, comments, CardCommentsFragment.this);
                    mCommentsRecyclerView.setAdapter(mCommentsListAdapter);

                    mCommentsListAdapter.notifyDataSetChanged();
                    updateAppBarBehavior(mCommentsRecyclerView);

                    if (mScrollToBottom) moveListToBottom(false);
                }
            };

            // If my card was not null and Force Update or my comments was null or
            // comments of my card has changed = Load comments.
            if (card != null && (forceUpdate || mComments == null || card.getComments() != mComments)) {
                // Example: with forceUpdate false, a set mComments and card.getComments()
                // returning that same object, no request is sent. A different object or a null
                // mComments sends one.
                isLoading = true;
                hideBlankState();
                // Detaching the adapter removes the old rows while the new request runs.
                mCommentsRecyclerView.setAdapter(null);
                setLoadingState(isLoading);

                // Cancel (LoadComments) last call and reload comments
                mLastCall = getCardsManager().setCancelCallback(mLastCall, null);
                // The request uses the card argument, while the callbacks compare against mCard.
                // Every caller in this class passes mCard.
                mLastCall = getCardsManager().loadComments(card, 1024, loadCallback, forceUpdate, null);
            }
        }
    }

    public void refreshComments() {
        if (isAdded()) {
            // Create a callback to refresh comments
            CardsManager.CommentsCallback refreshCallback = new CardsManager.CommentsCallback() {

                @Override
                public void onCommentsLoaded(Card card, Comments comments)
                        throws Exception {
                    isLoading = false;
                    if (isAdded() && mCard == card) {
                        mComments = comments;
                        // Unlike loadComments, this path reuses the existing adapter. A full load
                        // must therefore have created mCommentsListAdapter before a refresh result
                        // arrives.
                        mCommentsListAdapter.setComments(mComments);
                        updateAppBarBehavior(mCommentsRecyclerView);

                        if (mComments.isEmpty()) showEmptyState();
                        else hideBlankState();

                        // Swaps the footer spinner back to the reload button.
                        mRefreshContentViewHolder.setLoadingStatus(false);
                    }

                    try {Log.d(getClass().getSimpleName(), "Comments Refreshed! -> " + mComments.size());}
                    catch (Exception e) {}
                }

                @Override
                public void onCancel(HttpHelper.HttpCall call) {
                    if (call == mLastCall) {
                        isLoading = false;
                        if (isAdded()) {
                            mCommentsListAdapter.notifyDataSetChanged();
                            updateAppBarBehavior(mCommentsRecyclerView);

                            // On this path an empty list counts as the error state rather than the
                            // empty state.
                            if (mComments == null || mComments.isEmpty()) {
                                showErrorState();
                            } else {
                                hideBlankState();
                            }

                            mRefreshContentViewHolder.setLoadingStatus(false);
                        }
                    }

                    try {Log.w(getClass().getSimpleName(), "Refreshing Comments Canceled...");}
                    catch (Exception e) {}
                }

                @Override
                public void onError(HttpHelper.HttpCall call, Exception error) {
                    if (call == mLastCall) {
                        isLoading = false;
                        if (isAdded()) {
                            mCommentsListAdapter.notifyDataSetChanged();
                            updateAppBarBehavior(mCommentsRecyclerView);

                            if (mComments == null || mComments.isEmpty()) {
                                showErrorState();
                            } else {
                                hideBlankState();
                            }

                            mRefreshContentViewHolder.setLoadingStatus(false);
                            showSnackbar(getString(R.string.general_offline_error));
                        }
                    }

                    try {Log.e(getClass().getSimpleName(), "Refreshing Comments Failed...", error);}
                    catch (Exception e) {}
                }
            };

            // Set as loading and refresh the comments list
            if (!isLoading) {
                // While any load or refresh is in flight this block is skipped, so repeated taps
                // start at most one request.
                isLoading = true;

                // Set a loading status for reply views
                if (mCommentsRecyclerView != null) for (int i = 0; i < mCommentsRecyclerView.getChildCount(); i++) {
                    // Only rows currently attached as children of the recycler are told to refresh
                    // their content.
                    View child = mCommentsRecyclerView.getChildAt(i);
                    if (child instanceof CommentView) {
                        CommentView commentView = ((CommentView) child);
                        commentView.refreshContent();
                    }
                }

                // Set as loading state..
                hideBlankState();
                // The list stays visible; only the footer shows progress.
                mRefreshContentViewHolder.setLoadingStatus(true);

                // Cancel (LoadComments) last call and reload comments
                mLastCall = getCardsManager().setCancelCallback(mLastCall, null);
                // A refresh is always forced, unlike the first load in onCreateView.
                mLastCall = getCardsManager().loadComments(mCard, 1024, refreshCallback, true, null);
            }
        }
    }

    @Override
    public boolean deleteComment(CommentView commentView, final Comment comment) {
        // Always reports the action as handled, even when no CommentInterface is set and nothing
        // happens.
        deleteComment(comment, true);
        return true;
    }

    /**
     * With askBeforeDelete true, a confirmation dialog opens, and its positive button calls this
     * method again with false. Only that second call reaches mCommentInterface. Without an
     * interface, no dialog appears.
     */
    public void deleteComment(final Comment comment, boolean askBeforeDelete) {
        if (mCommentInterface != null) {
            if (askBeforeDelete) {
                DialogUtils.getInstance(getBaseActivity()).createConfirmationDialog(R.string.comments_list_deletion_confirmation_title, null,
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // Any button dismisses the dialog; only BUTTON_POSITIVE goes on to
                                // delete.
                                dialog.dismiss();

                                if (which == DialogInterface.BUTTON_POSITIVE)
                                    deleteComment(comment, false);
                            }
                        }, new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                dialog.dismiss();
                            }
                        }).show();
            } else {
                mCommentInterface.deleteComment(comment);
            }
        }
    }

    protected void configLayoutManager(RecyclerView recyclerView) {
        // A vertical, non-reversed layout, so index 0 is at the top, as moveListToTop relies on.
        LinearLayoutManager llm = new LinearLayoutManager(getBaseActivity(), LinearLayoutManager.VERTICAL, false);
        llm.setSmoothScrollbarEnabled(true);
        recyclerView.setLayoutManager(llm);
    }

    /**
     * A view holder class that will be used on list footer to perform a Refresh Content Call (without blank state)
     *
     */
    public class RefreshCommentsViewHolder extends BaseRecyclerViewAdapter.FooterViewHolder {

        /**
         * These three fields are filled by the generated holder binder when the constructor calls
         * ButterKnife.bind.
         */
        @Bind(R.id.reload_button)
        protected ImageButton mRefreshContentButton;

        @Bind(R.id.reloading_progress_bar)
        protected ProgressBar mRefreshingContentLoading;

        @Bind(R.id.reload_info_text)
        protected TextView mRefreshTextInfo;

        public RefreshCommentsViewHolder(View refreshContentView) {
            super(refreshContentView);

            ButterKnife.bind(this, refreshContentView);
            // The view was inflated without attaching, so its layout params are set here to span
            // the list width and wrap its height.
            refreshContentView.setLayoutParams(new RecyclerView.LayoutParams(
                    RecyclerView.LayoutParams.MATCH_PARENT,
                    RecyclerView.LayoutParams.WRAP_CONTENT));

            View.OnClickListener onClickListener = new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // A tap refreshes while keeping the current list on screen.
                    if (v == mRefreshContentButton || v == mRefreshTextInfo)
                        refreshComments();
                }
            };

            View.OnLongClickListener onLongClickListener = new View.OnLongClickListener() {
                @Override
                public boolean onLongClick(View v) {
                    // A long press runs a forced full load instead, which clears the list first.
                    if (v == mRefreshContentButton || v == mRefreshTextInfo)
                        loadComments(mCard, true);
                    // Returns true only for the button. On the text the long press is not
                    // consumed, so Android also delivers its click, and refreshComments skips that
                    // click while isLoading is set.
                    return mRefreshContentButton == v;
                }
            };

            mRefreshContentButton.setOnClickListener(onClickListener);
            mRefreshTextInfo.setOnClickListener(onClickListener);

            mRefreshContentButton.setOnLongClickListener(onLongClickListener);
            mRefreshTextInfo.setOnLongClickListener(onLongClickListener);

            // The holder starts with the reload button shown and the spinner hidden.
            setLoadingStatus(false);
        }

        @Override
        public void configFooterHolder(View view) {
            // The footer is hidden when no comments are loaded or the list is empty.
            view.setVisibility(mComments != null && mComments.size() != 0 ? View.VISIBLE : View.GONE);
        }

        public void setLoadingStatus(boolean loading) {
            // The info text stays visible in both states; only the button and the spinner swap.
            mRefreshContentButton.setVisibility(loading ? View.GONE : View.VISIBLE);
            mRefreshingContentLoading.setVisibility(loading ? View.VISIBLE : View.GONE);
        }
    }
}
