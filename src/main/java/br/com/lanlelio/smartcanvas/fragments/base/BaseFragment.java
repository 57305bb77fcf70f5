/*
 * Base for the app's fragments. It keeps the host BaseActivity from onAttach, binds views in
 * createView, and forwards theme, manager, user, toolbar and snackbar calls to that activity.
 * Visibility and refresh are pushed in from outside through setFragmentVisibility and
 * refreshFragment, which call the abstract hooks that subclasses implement. Loading and blank
 * states use the fragment's own views when its layout has them, and otherwise the activity; blank
 * views come from the activity when it implements OnBlankStateCallback. Subclasses build their
 * view with createView, because that is where mMainLoading and the blank state container are set.
 */
package br.com.lanlelio.smartcanvas.fragments.base;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.LayoutRes;
import android.support.design.widget.AppBarLayout;
import android.support.design.widget.Snackbar;
import android.support.v4.app.Fragment;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;

import br.com.lanlelio.smartcanvas.activities.base.BaseActivity;
import br.com.lanlelio.smartcanvas.gcpnext.R;
import br.com.lanlelio.smartcanvas.helpers.behaviors.ScrollingAppBarBehavior;
import br.com.lanlelio.smartcanvas.managers.CardsManager;
import br.com.lanlelio.smartcanvas.managers.JobsManager;
import br.com.lanlelio.smartcanvas.managers.MatchesManager;
import br.com.lanlelio.smartcanvas.managers.UserManager;
import br.com.lanlelio.smartcanvas.models.themes.Theme;
import br.com.lanlelio.smartcanvas.models.user.AuthUser;
import br.com.lanlelio.smartcanvas.models.user.User;
import br.com.lanlelio.smartcanvas.views.BlankStateView;
import br.com.lanlelio.smartcanvas.views.TabbarView;

import butterknife.Bind;
import butterknife.ButterKnife;

import java.io.Serializable;

/**
 * Fragment base de todos os fragments.
 */
public abstract class BaseFragment extends Fragment {

    /**
     * Holds only the last value given to setFragmentVisibility; each fragment starts INVISIBLE.
     */
    public enum FragmentVisibility {
        VISIBLE
        ,INVISIBLE
    }

    /**
     * Supplies the blank views. The host activity implements it; the fragment places the view in
     * its blank state container.
     */
    public interface OnBlankStateCallback {
        BlankStateView getEmptyState(ViewGroup container);

        BlankStateView getErrorState(ViewGroup container);

        BaseFragment getCurrentFragment();
    }

    /**
     * Set in onAttach and null before it. Only the app bar, tab layout, behavior, toolbar
     * expansion and loading delegates check it for null.
     */
    protected BaseActivity mBaseActivity;
    /**
     * Set in onCreateOptionsMenu; null until the host first builds the options menu.
     */
    protected Menu mMenu;

    @Bind(R.id.main_loading) protected ProgressBar mMainLoading;
    /**
     * Blank views are added to this parent. createView sets it to the layout root, or to null when
     * the root is not a ViewGroup, and then no blank state is shown.
     */
    protected ViewGroup mBlankStateContainer;
    /**
     * The blank view now shown, either the container itself or a child added to it; null when none
     * is shown.
     */
    private BlankStateView mBlankStateView;

    /**
     * Records the last value given to setLoadingState; nothing reads the view back.
     */
    private boolean mIsLoading;
    private FragmentVisibility mFragmentVisibility = FragmentVisibility.INVISIBLE;

    public abstract void onFragmentShow();

    public abstract void onFragmentHide();

    public abstract void onFragmentRefresh(Boolean reload);

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // The cast requires every host to extend BaseActivity; any other context throws
        // ClassCastException here.
        mBaseActivity = (BaseActivity) context;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Without this, onCreateOptionsMenu never runs and mMenu stays null.
        setHasOptionsMenu(true);
    }

    /**
     * Inflates the layout without attaching it and binds the fields. The root view is the default
     * blank state container.
     */
    protected View createView(@LayoutRes int layoutResId, LayoutInflater inflater, ViewGroup container) {
        View view = inflater.inflate(layoutResId, container, false);
        // Binding fills mMainLoading, or leaves it null when the layout has no main_loading view.
        ButterKnife.bind(this, view);

        // Forgets a blank view from an earlier, destroyed view hierarchy, so hasBlankState starts
        // out false.
        mBlankStateView = null;
        mBlankStateContainer = view instanceof ViewGroup ? (ViewGroup) view : null;

        // The activity is told before the view is returned to the framework and attached.
        mBaseActivity.onFragmentInflated(this);
        return view;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Clears mMainLoading, so loading calls made after the view is gone go to the activity.
        ButterKnife.unbind(this);
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        // Stored before super is called, so a subclass override can read mMenu right after calling
        // super.
        mMenu = menu;
        super.onCreateOptionsMenu(menu, inflater);
    }

    /* ************************************************** */
    /* ARGUMENTS
    /* ************************************************** */

    /**
     * Creates the arguments Bundle on first use. Booleans and ints arrive boxed and are read back
     * with getBoolean and getInt. A null value is not stored, so readers see the key as absent.
     */
    public BaseFragment addArgument(String key, Serializable value) {
        Bundle arguments = getArguments();
        // The existing Bundle is reused, so repeated calls add keys to the same arguments.
        if (arguments == null) {
            arguments = new Bundle();
            setArguments(arguments);
        }
        if (value != null) {
            arguments.putSerializable(key, value);
        }
        // Returning this allows chaining; for example addArgument("a", 1).addArgument("b", null)
        // stores only "a".
        return this;
    }

    /* ************************************************** */
    /* VISIBILITY & REFRESH
    /* ************************************************** */

    /**
     * Calls onFragmentShow or onFragmentHide at once, also before the fragment is attached.
     */
    public void setFragmentVisibility(FragmentVisibility visibility) {
        // Stored before the hook runs, so isFragmentVisible already gives the new state inside
        // onFragmentShow or onFragmentHide.
        mFragmentVisibility = visibility;

        if (visibility == FragmentVisibility.VISIBLE) {
            onFragmentShow();
        } else {
            // INVISIBLE and null both end up here; with null, isFragmentVisible also returns
            // false.
            onFragmentHide();
        }
    }

    public boolean isFragmentVisible() {
        return mFragmentVisibility == FragmentVisibility.VISIBLE;
    }

    public void refreshFragment(Boolean reload) {
        // The blank-state retry action passes true; what the flag means is up to each subclass.
        onFragmentRefresh(reload);
    }

    /* ************************************************** */
    /* LOADING & BLANK STATES
    /* ************************************************** */

    public boolean isLoading() {
        return mIsLoading;
    }

    /**
     * Uses the fragment's own main_loading when its layout has one, otherwise the activity's.
     */
    public void setLoadingState(boolean isLoading) {
        mIsLoading = isLoading;

        // mMainLoading is null when the layout lacks the view or after onDestroyView, and then the
        // activity is used. Before attachment nothing is shown, but mIsLoading still changes.
        if (mMainLoading != null) {
            mMainLoading.setVisibility(isLoading ? View.VISIBLE : View.GONE);
        } else if (mBaseActivity != null) {
            mBaseActivity.setLoadingState(isLoading);
        }
    }

    public boolean hasBlankState() {
        return mBlankStateView != null;
    }

    public void showEmptyState() {
        OnBlankStateCallback callback = getBlankStateCallback();
        // Nothing is shown when the activity doesn't implement the callback or the container is
        // null. The empty view's action refreshes with reload true.
        if (callback != null && mBlankStateContainer != null) {
            showBlankState(callback.getEmptyState(mBlankStateContainer), getRefreshAction());
        }
    }

    public void showErrorState() {
        showErrorState(getRefreshAction());
    }

    /**
     * The given action replaces the default refresh, so the retry button can run something else.
     */
    public void showErrorState(BlankStateView.OnBlankStateActionCallback actionCallback) {
        OnBlankStateCallback callback = getBlankStateCallback();
        if (callback != null && mBlankStateContainer != null) {
            showBlankState(callback.getErrorState(mBlankStateContainer), actionCallback);
        }
    }

    public void hideBlankState() {
        if (mBlankStateView != null) {
            // A container that is itself the blank view can't be removed from itself, so it is
            // only hidden.
            if (mBlankStateView == mBlankStateContainer) {
                mBlankStateView.setVisibility(View.GONE);
            } else if (mBlankStateView.getParent() instanceof ViewGroup) {
                ((ViewGroup) mBlankStateView.getParent()).removeView(mBlankStateView);
            }
            // Cleared in both cases, so hasBlankState returns false afterwards.
            mBlankStateView = null;
        }
    }

    private void showBlankState(BlankStateView blankStateView, BlankStateView.OnBlankStateActionCallback actionCallback) {
        // Removing the previous view first keeps at most one blank view shown; for example, an
        // error state replaces an empty state.
        hideBlankState();

        if (blankStateView != null) {
            // The host returns the container itself when it already is a BlankStateView.
            if (blankStateView == mBlankStateContainer) {
                blankStateView.setVisibility(View.VISIBLE);
            } else if (blankStateView.getParent() == null) {
                mBlankStateContainer.addView(blankStateView);
            }
            // The action is set even when the view was not added, so a reused view gets the new
            // action.
            blankStateView.setBlankActionCallback(actionCallback);
            mBlankStateView = blankStateView;
        }
    }

    private OnBlankStateCallback getBlankStateCallback() {
        // Null when the fragment is not attached or the activity doesn't implement the interface.
        return mBaseActivity instanceof OnBlankStateCallback ? (OnBlankStateCallback) mBaseActivity : null;
    }

    private BlankStateView.OnBlankStateActionCallback getRefreshAction() {
        // Each call makes a new listener bound to this fragment instance.
        return new BlankStateView.OnBlankStateActionCallback() {
            @Override
            public void onBlankStateRetryAction(BlankStateView sender) {
                refreshFragment(true);
            }
        };
    }

    /* ************************************************** */
    /* ACTIVITY DELEGATES
    /* ************************************************** */

    public BaseActivity getBaseActivity() {
        return mBaseActivity;
    }

    public Intent getIntent() {
        return mBaseActivity.getIntent();
    }

    public void finish() {
        mBaseActivity.finish();
    }

    public Theme getCurrentTheme() {
        return mBaseActivity.getCurrentTheme();
    }

    public CardsManager getCardsManager() {
        return mBaseActivity.getCardsManager();
    }

    public JobsManager getJobsManager() {
        return mBaseActivity.getJobsManager();
    }

    public MatchesManager getMatchesManager() {
        return mBaseActivity.getMatchesManager();
    }

    public UserManager getUserManager() {
        return mBaseActivity.getUserManager();
    }

    public User getUser() {
        return mBaseActivity.getCurrentUser();
    }

    public AuthUser getAuthUser() {
        return mBaseActivity.getAuthUser();
    }

    /**
     * Null while the fragment is not attached: show/hide can run before attachment.
     */
    public AppBarLayout getAppBarLayout() {
        return mBaseActivity != null ? mBaseActivity.getAppBarLayout() : null;
    }

    public TabbarView getTabLayout() {
        return mBaseActivity != null ? mBaseActivity.getTabLayout() : null;
    }

    public ScrollingAppBarBehavior getAppBarBehavior() {
        return mBaseActivity != null ? mBaseActivity.getAppBarBehavior() : null;
    }

    public void updateAppBarBehavior(RecyclerView recyclerView) {
        if (mBaseActivity != null) {
            mBaseActivity.updateAppBarBehavior(recyclerView);
        }
    }

    public void expandToolbar(boolean withAnimation) {
        if (mBaseActivity != null) {
            mBaseActivity.expandToolbar(withAnimation);
        }
    }

    /**
     * synchronized locks on this fragment, so it orders calls only among callers of the same
     * fragment.
     */
    public synchronized void lockToolbar() {
        mBaseActivity.lockToolbar();
    }

    public synchronized void unlockToolbar() {
        mBaseActivity.unlockToolbar();
    }

    /**
     * Returns the activity's Snackbar so that callers can change or dismiss it.
     */
    public Snackbar showSnackbar(int resMessageId) {
        return mBaseActivity.showSnackbar(resMessageId);
    }

    public Snackbar showSnackbar(String message) {
        return mBaseActivity.showSnackbar(message);
    }

    public Snackbar showSnackbar(int resMessageId, int labelResId, View.OnClickListener onActionClickListener) {
        return mBaseActivity.showSnackbar(resMessageId, labelResId, onActionClickListener);
    }

    public void showToast(int resMessageId) {
        mBaseActivity.showToast(resMessageId);
    }
}
