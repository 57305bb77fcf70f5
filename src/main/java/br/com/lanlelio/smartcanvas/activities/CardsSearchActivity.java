/*
 * Runs a card search screen in which one list fragment, stored under the class's simple name as
 * its tag, shows results for the query typed in the toolbar search field. Typed text reaches
 * onSearch, which, while the activity is started, delays the search 512 ms on the main handler and
 * restarts that delay on each new call. doSearch then stores the query, turning blank into null,
 * and asks the fragment to load cards for it. onCreate and refresh build the fragment from
 * mCurrentQuery, and onFragmentInflated copies that query back into the search field and sets its
 * focus.
 */
package br.com.lanlelio.smartcanvas.activities;

import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v7.app.ActionBar;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.ViewGroup;
import android.widget.EditText;

import br.com.lanlelio.smartcanvas.activities.base.BaseActivity;
import br.com.lanlelio.smartcanvas.fragments.CardsListFragment;
import br.com.lanlelio.smartcanvas.fragments.base.BaseFragment;
import br.com.lanlelio.smartcanvas.gcpnext.R;
import br.com.lanlelio.smartcanvas.helpers.AppHelper;
import br.com.lanlelio.smartcanvas.models.cards.Card;
import br.com.lanlelio.smartcanvas.utils.SoftKeyboardUtils;
import br.com.lanlelio.smartcanvas.views.BlankStateView;
import br.com.lanlelio.smartcanvas.views.CardView;
import br.com.lanlelio.smartcanvas.views.ToolbarView;

import org.apache.commons.lang3.StringUtils;

public class CardsSearchActivity extends BaseActivity implements BaseFragment.OnBlankStateCallback, ToolbarView.SearchFieldViewCallback {

    public static final String EXTRA_QUERY = "query";
    /**
     * Query the list is showing, null when blank; saved to both the bundle and the intent.
     */
    private String mCurrentQuery;
    private Handler mSearchDelayHandler;
    private Runnable mSearchRunnable;
    /**
     * Latest typed query waiting out the delay; written by onSearch and cleared by the runnable
     * after it searches.
     */
    private volatile String mTemporaryQuery;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_cards_search);

        // Only the intent is read here, not the saved bundle; onSaveInstanceState copies the query
        // into this intent as well.
        mCurrentQuery = getIntent().getStringExtra(EXTRA_QUERY);
        setupSearchScreen();
    }

    @Override
    protected void onStart() {
        super.onStart();

        // The handler and runnable exist only between onStart and onStop. While they are null,
        // onSearch searches immediately. A search still pending at onStop runs on return.
        mSearchDelayHandler = AppHelper.getMainHandler();
        mSearchRunnable = new Runnable() {
            @Override
            public void run() {
                doSearch(mTemporaryQuery);
                mTemporaryQuery = null;
            }
        };
        if (mTemporaryQuery != null) mSearchDelayHandler.postDelayed(mSearchRunnable, 512L);
    }

    @Override
    protected void onStop() {
        super.onStop();

        // The pending search is cancelled, but mTemporaryQuery is kept, which is what lets onStart
        // post it again.
        mSearchDelayHandler.removeCallbacks(mSearchRunnable);
        mSearchDelayHandler = null;
        mSearchRunnable = null;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        outState.putString(EXTRA_QUERY, mCurrentQuery);
        getIntent().putExtra(EXTRA_QUERY, mCurrentQuery);
        super.onSaveInstanceState(outState);
    }

    @Override
    protected void configToolbar(ActionBar actionBar, ToolbarView toolbarView) {
        toolbarView.setPadding(0, 0, 8, 0);
        actionBar.setDisplayShowTitleEnabled(false);

        actionBar.setDisplayShowHomeEnabled(true);
        actionBar.setDisplayHomeAsUpEnabled(false);
        actionBar.setHomeButtonEnabled(true);

        toolbarView.setNavigationIcon(R.drawable.ic_action_back);
        toolbarView.setTitle(null);

        // Setup Search
        toolbarView.configSearchView(getIntent().getStringExtra(EXTRA_QUERY), new SoftKeyboardUtils(this), this);
    }

    @Override
    public void refresh() {
        expandToolbar(true);

        setupSearchScreen();

        getToolbarView().setQuery(mCurrentQuery, true);
    }

    @Override
    public BaseFragment getCurrentFragment() {
        // Looks the fragment up by the class-name tag used in setupSearchScreen; the result is
        // null until that replace transaction has run, because commit only schedules it.
        FragmentManager fragmentManager = getSupportFragmentManager();
        Fragment fragment = fragmentManager.findFragmentByTag(getClass().getSimpleName());
        return (BaseFragment) fragment;
    }

    @Override
    public void onFragmentInflated(BaseFragment fragment) {
        super.onFragmentInflated(fragment);

        fragment.setFragmentVisibility(BaseFragment.FragmentVisibility.VISIBLE);

        CardsListFragment listFragment = getCardsListFragment();
        // Only the list fragment syncs the search field: an empty or blank query focuses the
        // field, a non-blank one takes focus away.
        if (fragment == listFragment) {
            getToolbarView().setQuery(mCurrentQuery, false);

            if (!StringUtils.isBlank(mCurrentQuery))
                unfocusSearchView();
            else
                focusSearchView();
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean isConsumed;
        switch (item.getItemId()) {
            case android.R.id.home:
                navigateUpToParent();
                // Search focus is cleared on up navigation; both ways out use the fade animation.
                getToolbarView().setSearchFocus(false);
                overridePendingTransition(R.anim.fade_in, R.anim.fade_out);
                isConsumed = true;
                break;
            default:
                isConsumed = super.onOptionsItemSelected(item);
                break;
        }
        return isConsumed;
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        overridePendingTransition(R.anim.fade_in, R.anim.fade_out);
    }

    private void setupSearchScreen() {
        // Each call builds a fresh list fragment for the current query in full-card view, with
        // sticky headers and without the refresh footer.
        BaseFragment fragment
                = new CardsListFragment()
                    .addArgument("cards_query", mCurrentQuery)
                    .addArgument("cards_view_type", CardView.CardViewType.FullCard)
                    .addArgument("show_sticky_headers", true)
                    .addArgument("show_refresh_footer", false)
                    .addArgument("opened_from_search", true);

        FragmentManager fragmentManager = getSupportFragmentManager();
        FragmentTransaction transaction = fragmentManager.beginTransaction();

        transaction.setCustomAnimations(R.anim.fade_in, R.anim.fade_out);
        // This tag must stay equal to the one getCurrentFragment searches for.
        transaction.replace(R.id.fragment_searched_cards_container, fragment, getClass().getSimpleName());
        transaction.commit();

        ((CardsListFragment)fragment).setCardsActionCallback(new CardView.CardActionCallback() {
            @Override
            public boolean openCard(CardView cardView, Card card) {
                unfocusSearchView();
                return false;
            }

            @Override
            public boolean openCardComments(CardView cardView, Card card, boolean blockShowComments, boolean addComment) {
                unfocusSearchView();
                return false;
            }

            @Override
            public boolean toggleLikeCard(CardView cardView, Card card, boolean viaDoubleTap) {
                unfocusSearchView();
                return false;
            }

            @Override
            public boolean toggleDislikeCard(CardView cardView, Card card, boolean viaDoubleTap) {
                unfocusSearchView();
                return false;
            }

            @Override
            public boolean togglePinCard(CardView cardView, Card card, boolean viaDoubleTap) {
                unfocusSearchView();
                return false;
            }

            @Override
            public boolean shareCard(CardView cardView, Card card) {
                unfocusSearchView();
                return false;
            }

            @Override
            public boolean dialPhone(CardView cardView, Card card) {
                unfocusSearchView();
                return false;
            }

            @Override
            public boolean sendEmail(CardView cardView, Card card) {
                unfocusSearchView();
                return false;
            }

            @Override
            public boolean editCard(CardView cardView, Card card) {
                unfocusSearchView();
                return false;
            }

            @Override
            public boolean deleteCard(CardView cardView, Card card) {
                unfocusSearchView();
                return false;
            }
        });
    }

    private CardsListFragment getCardsListFragment() {
        return (CardsListFragment) getCurrentFragment();
    }

    private void focusSearchView() {
        getToolbarView().setSearchFocus(true);
    }

    private void unfocusSearchView() {
        getToolbarView().setSearchFocus(false);
    }

    private void doSearch(final String query) {
        // A null query always goes through; a non-null one is skipped when it equals
        // mCurrentQuery. Example: with "abc" current, "abc" does nothing, while "  " sets
        // mCurrentQuery to null and reloads with no query.
        if (query == null || !query.equals(mCurrentQuery)) {

            try {
                mCurrentQuery = StringUtils.isBlank(query) ? null : query;

                CardsListFragment cardsListFragment = getCardsListFragment();
                if (cardsListFragment != null) {
                    // Right after setupSearchScreen the fragment may not be found yet; then only
                    // mCurrentQuery changes.
                    cardsListFragment.loadCards(mCurrentQuery, false);
                }
            } catch (Exception e) {
                // On any exception, the same call is posted again to the main thread 256 ms later.
                // The query is already current, so it is cleared to let the retry through.
                AppHelper.postToMainThreadDelayed(new Runnable() {
                    @Override
                    public void run() {
                        mCurrentQuery = null;
                        doSearch(query);
                    }
                }, 256L);
            }
        }
    }

    @Override
    public void onSearch(EditText searchView, String query) {
        // The toolbar is expanded on every call, whether the search is delayed or not.
        expandToolbar(true);

        // Debounce: while started, each call replaces the pending search, so "a", "ab", "abc"
        // arriving less than 512 ms apart run only "abc", 512 ms after the last call. While
        // stopped the handler is null and the search runs at once.
        if (mSearchDelayHandler != null) {
            mTemporaryQuery = query;
            mSearchDelayHandler.removeCallbacks(mSearchRunnable);
            mSearchDelayHandler.postDelayed(mSearchRunnable, 512L);
        } else {
            doSearch(query);
        }
    }

    @Override
    public BlankStateView getEmptyState(ViewGroup container) {
        // Reuses the container when it is already a blank-state view; otherwise inflates a new
        // unattached one for the caller to place.
        BlankStateView blankStateView =
                container instanceof BlankStateView ? (BlankStateView) container : (BlankStateView) LayoutInflater.from(this).inflate(R.layout.view_blank_state, container, false);

        blankStateView.setBlankState(R.drawable.ic_blank_empty_search, R.string.cards_search_empty);

        return blankStateView;
    }

    @Override
    public BlankStateView getErrorState(ViewGroup container) {
        BlankStateView blankStateView =
                container instanceof BlankStateView ? (BlankStateView) container : (BlankStateView) LayoutInflater.from(this).inflate(R.layout.view_blank_state, container, false);

        // The error state adds a retry label that the empty state lacks.
        blankStateView.setBlankState(R.drawable.ic_blank_error, R.string.cards_search_unavailable, R.string.general_retry);

        return blankStateView;
    }
}
