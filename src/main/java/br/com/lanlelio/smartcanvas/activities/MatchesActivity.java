/*
 * Hosts one matches list fragment and finds it again through the activity's class name, which is
 * used as the fragment tag. onCreate and refresh both run setupMatchesScreen. That method reuses
 * the tagged fragment, or builds a new one with mini-card arguments, and places it in the
 * container. Toolbar taps scroll the fragment to the top, long taps also refresh it, and incoming
 * match notifications reload its cards. The new-match flag in the config manager is cleared when
 * the screen stops or when a notification refreshes the list.
 */
package br.com.lanlelio.smartcanvas.activities;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v7.app.ActionBar;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.ViewGroup;

import br.com.lanlelio.smartcanvas.activities.base.BaseActivity;
import br.com.lanlelio.smartcanvas.fragments.MatchesFragment;
import br.com.lanlelio.smartcanvas.fragments.base.BaseFragment;
import br.com.lanlelio.smartcanvas.gcpnext.R;
import br.com.lanlelio.smartcanvas.models.cards.helpers.MatchCardHelper;
import br.com.lanlelio.smartcanvas.tracker.Tracker;
import br.com.lanlelio.smartcanvas.views.BlankStateView;
import br.com.lanlelio.smartcanvas.views.CardView;
import br.com.lanlelio.smartcanvas.views.ToolbarView;

import java.util.HashMap;

import org.apache.commons.lang3.ObjectUtils;

public class MatchesActivity extends BaseActivity implements BaseFragment.OnBlankStateCallback {

    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_matches);

        setupMatchesScreen();

        // Track the matches menu open
        Tracker.getInstance().trackEvent("[TW16] Matches Viewed", new HashMap<String, String>());
    }

    /**
     * @see android.support.v4.app.FragmentActivity#onStart()
     */
    @Override
    public void onStart() {
        super.onStart();
    }

    @Override
    public void onStop() {
        super.onStop();

        // Clear the new matches flag when leaving the screen
        getConfigManager().setNewMatchNotification(false);
    }

    /**
     * @see br.com.lanlelio.smartcanvas.activities.base.BaseActivity#configToolbar(android.support.v7.app.ActionBar,
     * br.com.lanlelio.smartcanvas.views.ToolbarView)
     */
    @Override
    protected void configToolbar(final ActionBar actionBar, final ToolbarView toolbar) {
        // setPadding takes pixels, so this right padding of 8 is not scaled by screen density.
        toolbar.setPadding(0, 0, 8, 0);

        // Adjusting the toolbar elements...
        actionBar.setDisplayShowTitleEnabled(false);
        // The home button stays enabled without the up arrow, and the close icon takes its place;
        // a tap arrives as android.R.id.home in onOptionsItemSelected.
        actionBar.setDisplayShowHomeEnabled(true);
        actionBar.setDisplayHomeAsUpEnabled(false);
        actionBar.setHomeButtonEnabled(true);
        toolbar.setNavigationIcon(R.drawable.ic_action_close);
        toolbar.setTitle(R.string.matches_screen_name);

        // Config the Toolbar title as a view
        toolbar.configView(new ToolbarView.ToolbarTitleViewCallback() {

            @Override
            public void onToolbarClicked(final ToolbarView toolbarView) {
                // getMatchesFragment gives null when no fragment carries the tag; the resulting
                // exception is printed and the tap is ignored.
                try {
                    // go to top
                    getMatchesFragment().scrollScreenToTop(true);
                }
                catch (Exception e) {
                    e.printStackTrace();
                }
            }

            @Override
            public void onToolbarLongClicked(final ToolbarView toolbarView) {
                try {
                    // The list scrolls to the top before the refresh starts, so the reloaded cards
                    // are shown from the top.
                    MatchesFragment fragment = getMatchesFragment();
                    // go to top
                    fragment.scrollScreenToTop(true);
                    // refresh cards
                    fragment.onFragmentRefresh(true);
                }
                catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });
    }

    @Override
    public void refresh() {
        // Reruns the setup, which keeps any existing tagged fragment instead of building a new
        // one.
        expandToolbar(true);
        setupMatchesScreen();
    }

    @Override
    public void onFragmentInflated(final BaseFragment matchesScreenFragment) {
        super.onFragmentInflated(matchesScreenFragment);

        // The screen holds a single fragment, so each inflated one is marked visible at once.
        matchesScreenFragment.setFragmentVisibility(BaseFragment.FragmentVisibility.VISIBLE);
    }

    /**
     * @see android.support.v4.app.FragmentActivity#onBackPressed()
     */
    @Override
    public void onBackPressed() {
        super.onBackPressed();
        // Runs after super so the fade and overlay animation applies to the finish the back press
        // causes.
        overridePendingTransition(R.anim.fade_in, R.anim.overlay_out);
    }

    @Override
    public boolean onCreateOptionsMenu(final Menu menu) {
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(final MenuItem item) {
        final int itemId = item.getItemId();

        switch (itemId) {
            case android.R.id.home:
                // Home uses the same close animation as back; any other item falls through to the
                // base class.
                navigateUpToParent();
                overridePendingTransition(R.anim.fade_in, R.anim.overlay_out);
                return true;
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    public boolean onPrepareOptionsMenu(final Menu menu) {
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public void notificationReceived(MatchCardHelper matchCardHelper) {
        // Reload user's cards
        try {
            // If refreshCards throws, the line clearing the flag is skipped; the base
            // notificationReceived below runs in either case.
            getMatchesFragment().refreshCards();
            // When refreshing the list, clear the new matches flag
            getConfigManager().setNewMatchNotification(false);

        }
        catch (Exception e) {
            e.printStackTrace();
        }

        super.notificationReceived(matchCardHelper);
    }

    /**
     * Java evaluates both arguments, so a new MatchesFragment with its arguments is built on every
     * call even when firstNonNull returns the existing tagged fragment.
     */
    private void setupMatchesScreen() {
        // Reuse the current fragment if there is one
        final BaseFragment matchesFragment
                = ObjectUtils.firstNonNull(getMatchesFragment(),
                                 new MatchesFragment()
                                         .addArgument("cards_view_type", CardView.CardViewType.MiniCard)
                                         .addArgument("show_sticky_headers", Boolean.FALSE)
                                         .addArgument("show_refresh_footer", Boolean.FALSE)
                                         .addArgument("opened_from_matches", true));

        FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
        // The tag is this class's simple name, the same key getCurrentFragment looks up; changing
        // one without the other loses the fragment.
        transaction.replace(R.id.fragment_matches_container, matchesFragment, getClass().getSimpleName());
        // commit only schedules the transaction, so a tag lookup made right after may not find a
        // newly added fragment yet.
        transaction.commit();
    }

    private MatchesFragment getMatchesFragment() {
        // Returns null when no fragment has the tag yet.
        return (MatchesFragment) getCurrentFragment();
    }

    @Override
    public BaseFragment getCurrentFragment() {
        final FragmentManager manager = getSupportFragmentManager();
        return (BaseFragment) manager.findFragmentByTag(getClass().getSimpleName());
    }

    @Override
    public BlankStateView getEmptyState(final ViewGroup parent) {
        // A parent that is already a blank-state view is reused and restyled instead of inflating
        // a new one.
        final BlankStateView emptyStateView = parent instanceof BlankStateView ? (BlankStateView) parent
            : (BlankStateView) LayoutInflater.from(this).inflate(R.layout.view_blank_state, parent, false);

        // The empty state gets no action label; the error state below adds the retry label.
        emptyStateView.setBlankState(R.drawable.ic_blank_empty_cards, R.string.matches_empty);

        return emptyStateView;
    }

    @Override
    public BlankStateView getErrorState(final ViewGroup parent) {
        final BlankStateView errorStateView = parent instanceof BlankStateView ? (BlankStateView) parent
            : (BlankStateView) LayoutInflater.from(this).inflate(R.layout.view_blank_state, parent, false);

        errorStateView.setBlankState(R.drawable.ic_blank_error, R.string.matches_unavailable, R.string.general_retry);

        return errorStateView;
    }
}
