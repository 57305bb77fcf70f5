/*
 * Hosts the main card screen. A navigation drawer's selected menu item picks a Category, a
 * container shows that category's section fragment, a toolbar spinner offers its subcategories,
 * and a floating button or floating menu opens card creation. A drawer tap, or the start-category
 * intent extra on refresh, goes through openItem. openItem either swaps in a CategoryBaseFragment
 * tagged with this class's simple name or launches a viewer activity or dialog, and then updateFAB
 * rebuilds the action controls. The selected category is always read back from the drawer, and
 * getCurrentFragment finds the section by the shared tag.
 */
package br.com.lanlelio.smartcanvas.activities;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.design.internal.NavigationMenuView;
import android.support.design.widget.NavigationView;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.view.GravityCompat;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.ActionBar;
import android.support.v7.app.ActionBarDrawerToggle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import br.com.lanlelio.smartcanvas.activities.base.BaseActivity;
import br.com.lanlelio.smartcanvas.fragments.BucketsPageFragment;
import br.com.lanlelio.smartcanvas.fragments.BucketsPinnedPageFragment;
import br.com.lanlelio.smartcanvas.fragments.CardsListFragment;
import br.com.lanlelio.smartcanvas.fragments.MakeConnectionsFragment;
import br.com.lanlelio.smartcanvas.fragments.base.BaseFragment;
import br.com.lanlelio.smartcanvas.fragments.base.CategoryBaseFragment;
import br.com.lanlelio.smartcanvas.gcpnext.R;
import br.com.lanlelio.smartcanvas.helpers.AppHelper;
import br.com.lanlelio.smartcanvas.helpers.ConstantsHelper;
import br.com.lanlelio.smartcanvas.helpers.ImagesLoaderHelper;
import br.com.lanlelio.smartcanvas.helpers.UserDrawableHelper;
import br.com.lanlelio.smartcanvas.managers.UserManager;
import br.com.lanlelio.smartcanvas.models.cards.Card;
import br.com.lanlelio.smartcanvas.models.cards.collections.Cards;
import br.com.lanlelio.smartcanvas.models.menus.Category;
import br.com.lanlelio.smartcanvas.models.menus.Category.HrefType;
import br.com.lanlelio.smartcanvas.models.menus.Category.ScreenType;
import br.com.lanlelio.smartcanvas.models.menus.Category.SubCategory;
import br.com.lanlelio.smartcanvas.models.themes.CustomColor;
import br.com.lanlelio.smartcanvas.models.themes.Theme;
import br.com.lanlelio.smartcanvas.models.user.User;
import br.com.lanlelio.smartcanvas.services.notifications.RegistrationIntentService;
import br.com.lanlelio.smartcanvas.tracker.Tracker;
import br.com.lanlelio.smartcanvas.utils.DrawableUtils;
import br.com.lanlelio.smartcanvas.utils.SharedMemoryUtils;
import br.com.lanlelio.smartcanvas.views.BlankStateView;
import br.com.lanlelio.smartcanvas.views.CardView;
import br.com.lanlelio.smartcanvas.views.FABRevealLayout;
import br.com.lanlelio.smartcanvas.views.ResizableNavigationView;
import br.com.lanlelio.smartcanvas.views.ToolbarView;
import br.com.lanlelio.smartcanvas.views.hacks.FABPositionIndicatorViewHack;

import butterknife.Bind;

import com.github.clans.fab.FloatingActionButton;
import com.github.clans.fab.FloatingActionMenu;

import java.util.HashMap;
import java.util.List;

/**
 * Also acts as the fragments' OnBlankStateCallback: getEmptyState and getErrorState choose
 * blank-state text by the type of section fragment currently attached.
 */
public class CardsListActivity extends BaseActivity implements BaseFragment.OnBlankStateCallback {

    /**
     * Serialized Category that configDrawerMenu reads to choose the first section. When the extra
     * is absent, setCurrentSelectedCategory falls back to ConstantsHelper.defaultCategory.
     */
    public static final String EXTRA_START_CATEGORY = "start_category";
    /**
     * Spinner index written into both the saved state and this activity's own intent, so
     * getSpinnerPosition can restore the subcategory. A drawer selection removes it, so a newly
     * chosen category starts at its default index.
     */
    public static final String EXTRA_SPINNER_POSITION = "spinner_position";

    /**
     * Request code for CardCreateActivity. onActivityResult only uses it to contract the reveal
     * animation, whatever the result code.
     */
    public static final int REQUEST_CODE_CREATE_CARD = 1;

    @Bind(R.id.cards_list_layout)
    protected DrawerLayout mDrawerMenuLayout;
    @Bind(R.id.menu_drawer)
    protected ResizableNavigationView mDrawerMenuNavigationView;

    /**
     * Drawer header filled by configMenuHeader, which checks it for null before use.
     */
    protected ViewGroup mMenuHeaderView;

    @Bind(R.id.floating_action_button)
    protected FloatingActionButton mFloatingActionButton;
    @Bind(R.id.floating_action_menu)
    protected FloatingActionMenu mFloatingActionMenu;
    @Bind(R.id.hack_fab_or_fam_representation)
    protected FABPositionIndicatorViewHack mFabOrFamHack;
    @Bind(R.id.fab_circular_reveal_animation)
    protected FABRevealLayout mFABCircularRevealAnimation;

    private NavigationMenuView mNavigationMenuView;
    private ActionBarDrawerToggle mDrawerMenuToggle;
    /**
     * Last configuration computed by updateFAB: a single-button one, a multiple-button one, or
     * null when the category offers none.
     */
    private Category.FABConfiguration mFABType;

    /**
     * Only logs whether the push token reached the server. It is registered in onResume and
     * unregistered in onPause, so it listens only while the activity is in the foreground.
     */
    private BroadcastReceiver mRegistrationBroadcastReceiver;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_cards_list);
        // Hands the drawer's menu to Category before anything below looks up a category by menu
        // item.
        Category.setMenu(mDrawerMenuNavigationView.getMenu());

        mNavigationMenuView = mDrawerMenuNavigationView.getNavigationMenuView();

        mMenuHeaderView = (ViewGroup) mDrawerMenuNavigationView.getHeaderView();

        mDrawerMenuNavigationView.showFakeDebugCards(false);
        // Drawer items are shown or hidden for the current user before the drawer is first opened.
        mDrawerMenuNavigationView.updateMenuItemsVisibility(getCurrentUser());

        // The toggle is also kept in a field because the toolbar is given it further down. The
        // overridden callbacks only defer to the superclass.
        mDrawerMenuLayout.setDrawerListener(mDrawerMenuToggle = new ActionBarDrawerToggle(
                this,
                mDrawerMenuLayout,
                mToolbarView,
                R.string.drawer_menu_open,
                R.string.drawer_menu_close)
        {
            @Override
            public void onDrawerOpened(View drawerView) {
                super.onDrawerOpened(drawerView);
            }

            @Override
            public void onDrawerClosed(View drawerView) {
                super.onDrawerClosed(drawerView);
            }
        });
        mDrawerMenuLayout.setDrawerShadow(R.drawable.shadow_drawer_menu, GravityCompat.START);
        mDrawerMenuLayout.setScrimColor(getResources().getColor(R.color.black_alpha_55));

        mNavigationMenuView.setVerticalScrollBarEnabled(false);
        mNavigationMenuView.setScrollbarFadingEnabled(true);

        // Each tap is tracked and closes the drawer. Only if the tap maps to a category visible to
        // the current user is that category opened after a delay and the FAB updated. Taps on
        // unknown or hidden categories just close the drawer.
        mDrawerMenuNavigationView.setNavigationItemSelectedListener(new NavigationView.OnNavigationItemSelectedListener() {
            @Override
            public boolean onNavigationItemSelected(MenuItem menuItem) {
                // The event carries the menu item's title under the Name property.
                HashMap<String, String> menuSelectedCategory = new HashMap<>();
                menuSelectedCategory.put("Name", menuItem.toString());
                Tracker.getInstance().trackEvent("[TW16] Menu Item Clicked", menuSelectedCategory);

                final Category currentSelectedCategory = Category.findCategoryByMenuItem(menuItem);

                mDrawerMenuLayout.closeDrawers();

                if ((currentSelectedCategory != null) && currentSelectedCategory.isVisible(getBaseContext(), getCurrentUser())) {
                    // Categories that are not selectable are left uncheckable, so the drawer does
                    // not mark them as the current selection.
                    menuItem.setCheckable(currentSelectedCategory.isSelectable());
                    AppHelper.postToMainThreadDelayed(new Runnable() {
                        @Override
                        public void run() {
                            // By now the user may have left the screen for good: a destroyed
                            // activity takes no fragment transaction.
                            if (getSupportFragmentManager().isDestroyed()) return;
                            // The saved spinner index belongs to the previous category. Dropping
                            // it makes getSpinnerPosition fall back to the new category's default
                            // subcategory index.
                            getIntent().removeExtra(EXTRA_SPINNER_POSITION);
                            openItem(currentSelectedCategory);
                        }
                    }, 768L);

                    // The FAB changes at once, before the delayed openItem, which updates it again
                    // for the same category.
                    updateFAB(currentSelectedCategory);
                }

                return true;
            }
        });

        mToolbarView.setDrawerMenuToggle(mDrawerMenuToggle);
        // Starts unlocked. The menu-toggle listener below locks the drawer while the floating menu
        // is open.
        mDrawerMenuLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_UNLOCKED);

        // The reveal animation runs from the theme's accent color to its N100 background color.
        mFABCircularRevealAnimation.setStartColor(getCurrentTheme().getAccentColor().getColor());
        mFABCircularRevealAnimation.setEndColor(getCurrentTheme().getBackgroundColorFromHue(Theme.Hue.N100).getColor());

        mFloatingActionMenu.setOnMenuToggleListener(new FloatingActionMenu.OnMenuToggleListener() {
            @Override
            public void onMenuToggle(boolean opened) {
                // While the floating menu is open, the drawer is locked in its current state: open
                // stays open and closed stays closed. Closing the menu unlocks it. onResume
                // applies the same rule.
                mDrawerMenuLayout.setDrawerLockMode(
                        opened ?
                                (mDrawerMenuLayout.isDrawerOpen(GravityCompat.START) ?
                                        DrawerLayout.LOCK_MODE_LOCKED_OPEN :
                                        DrawerLayout.LOCK_MODE_LOCKED_CLOSED) :
                                DrawerLayout.LOCK_MODE_UNLOCKED,
                        GravityCompat.START);
            }
        });

        mRegistrationBroadcastReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // Get the Shared Preferences for this application
                SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(context);
                Log.i(CardsListActivity.class.getSimpleName(), "GCM_TOKEN_SENT_TO_SERVER: "+sharedPreferences.getBoolean("sentTokenToServer", false));
            }
        };

        // Initialize and start IntentService for set up Google Cloud token
        Intent intent = new Intent(this, RegistrationIntentService.class);
        // Started on every onCreate, including each recreation of the activity.
        startService(intent);
    }

    @Override
    protected void onStart() {
        super.onStart();

        // onStart and onStop both close the menu without animation, so the screen does not return
        // with the menu expanded.
        mFloatingActionMenu.close(false);
    }

    @Override
    protected void onStop() {
        super.onStop();

        mFloatingActionMenu.close(false);
    }

    @Override
    protected void onResume() {
        super.onResume();

        // Re-applies the menu-toggle lock rule, so the drawer lock matches the menu state after
        // returning.
        mDrawerMenuLayout.setDrawerLockMode(
                mFloatingActionMenu.isOpened() ?
                        (mDrawerMenuLayout.isDrawerOpen(GravityCompat.START) ?
                                DrawerLayout.LOCK_MODE_LOCKED_OPEN :
                                DrawerLayout.LOCK_MODE_LOCKED_CLOSED) :
                        DrawerLayout.LOCK_MODE_UNLOCKED,
                GravityCompat.START
        );

        // Register to receive local broadcasts
        LocalBroadcastManager.getInstance(this).registerReceiver(mRegistrationBroadcastReceiver,
                new IntentFilter("registrationComplete"));

        // If the attached fragment already shows the selected category, only the spinner is
        // rebuilt. Otherwise refresh re-reads the start category and opens it; this covers the
        // first resume after onCreate, when no section is attached yet.
        if (screenIsLoaded()) {
            setupToolbarSpinner(getCurrentSelectedCategory());
        } else {
            refresh();
        }

        // Header and FAB are rebuilt on every resume because both read the current user again.
        configMenuHeader();
        updateFAB(getCurrentSelectedCategory());
    }

    @Override
    protected void onPause() {
        // Unregistered before super.onPause, pairing with the registration in onResume.
        LocalBroadcastManager.getInstance(this).unregisterReceiver(mRegistrationBroadcastReceiver);

        super.onPause();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {

        // The position goes into the bundle and also into the intent. getSpinnerPosition reads the
        // intent copy.
        int spinnerPosition = getToolbarView().getSpinnerPosition();
        outState.putInt(EXTRA_SPINNER_POSITION, spinnerPosition);
        getIntent().putExtra(EXTRA_SPINNER_POSITION, spinnerPosition);

        super.onSaveInstanceState(outState);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {

        // Only the create-card request is handled. The reveal expanded on click is contracted
        // without animation, whatever the result code.
        if(requestCode == REQUEST_CODE_CREATE_CARD) {
            mFABCircularRevealAnimation.contractFab(false);
        }
    }

    @Override
    public void onBackPressed() {
        // Back is handled in priority order: first it closes an open drawer on either side, then
        // an open floating menu. Next the section fragment may consume it, and only if none of
        // these apply does the default handling run.
        if (mDrawerMenuLayout.isDrawerOpen(GravityCompat.START) ||
                mDrawerMenuLayout.isDrawerOpen(GravityCompat.END)) {
            mDrawerMenuLayout.closeDrawers();
        } else if (mFloatingActionMenu.isOpened()) {
            mFloatingActionMenu.close(true);
        } else {
            boolean backPressHandledBySectionFragment = false;

            BaseFragment currentFragment = getCurrentFragment();
            if ((currentFragment != null) && (currentFragment instanceof CategoryBaseFragment)) {
                backPressHandledBySectionFragment = ((CategoryBaseFragment) currentFragment).onBackPressed();
            }

            if (!backPressHandledBySectionFragment) {
                super.onBackPressed();
            }
        }
    }

    @Override
    protected void configToolbar(ActionBar actionBar, ToolbarView toolbarView) {
        toolbarView.setPadding(0, 0, 16, 0);

        actionBar.setDisplayShowTitleEnabled(false);
        actionBar.setDisplayShowHomeEnabled(true);
        actionBar.setDisplayHomeAsUpEnabled(false);
        actionBar.setHomeButtonEnabled(true);

        // A tap scrolls the section to the top. A long press also reloads the section and
        // refreshes the FAB for its category. Any exception, such as having no section fragment,
        // is only printed.
        toolbarView.configView(new ToolbarView.ToolbarTitleViewCallback() {
            @Override
            public void onToolbarClicked(ToolbarView view) {
                try {
                    getSectionFragment().scrollScreenToTop(true);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

            @Override
            public void onToolbarLongClicked(ToolbarView view) {
                try {
                    CategoryBaseFragment sectionFragment = getSectionFragment();
                    sectionFragment.scrollScreenToTop(true);
                    sectionFragment.refreshFragment(true);

                    updateFAB(sectionFragment.getCategory());
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });
    }

    @Override
    public void refresh() {
        // Rebuilds the screen from the intent: it reselects and reopens the start category, then
        // asks the fragment found under the tag, if any, to reload its contents.
        expandToolbar(true);

        configDrawerMenu(getIntent());

        // The cast relies on every fragment under the shared tag being a CategoryBaseFragment.
        CategoryBaseFragment categoryFragment = (CategoryBaseFragment) getCurrentFragment();
        if (categoryFragment != null) {
            categoryFragment.requestUpdateContents(true);
        }
    }

    @Override
    public BaseFragment getCurrentFragment() {
        FragmentManager fm = getSupportFragmentManager();
        // Every section is added with this class's simple name as its tag (see
        // setupCurrentFragment), so this finds whichever section is attached. It returns null
        // before the first one is attached.
        Fragment fragment = fm.findFragmentByTag(getClass().getSimpleName());

        return (BaseFragment) fragment;
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_cards_list, menu);
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled;
        // The three toolbar actions each open their own activity. Any other item is left to the
        // superclass.
        switch (item.getItemId()) {
            case R.id.action_menu_notifications:
                openNotificationsActivity();
                handled = true;
                break;
            case R.id.action_menu_search:
                openSearchActivity();
                handled = true;
                break;
            case R.id.action_menu_matches:
                openMatchesActivity();
                handled = true;
                break;
            default:
                handled = super.onOptionsItemSelected(item);
        }

        return handled;
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        try {
            // Tints the search and notification icons to contrast with the toolbar color, using
            // dark contrast when the theme has no toolbar color. Each action is shown and enabled
            // only when the selected category declares it. Any exception, such as no selected
            // category, leaves the menu items as they were.
            Category currentSelectedCategory = getCurrentSelectedCategory();
            CustomColor toolbarColor = getCurrentTheme().getToolbarColor();
            CustomColor.Contrast toolbarContrast =
                    (toolbarColor != null ? toolbarColor.getContrast() : CustomColor.Contrast.DARK);

            MenuItem menuItem;
            for (int i = 0; i < menu.size(); i++) {
                menuItem = menu.getItem(i);

                if (menuItem.getItemId() == R.id.action_menu_search) {
                    menuItem.setIcon(menuItem.getIcon());
                    DrawableUtils.tintDrawable(
                            menuItem.getIcon(),
                            toolbarContrast,
                            ToolbarView.getDefaultViewType(getToolbarView())
                    );
                    menuItem.setVisible(currentSelectedCategory.hasSearchMenu());
                    menuItem.setEnabled(currentSelectedCategory.hasSearchMenu());
                }

                if (menuItem.getItemId() == R.id.action_menu_notifications) {
                    // A pending new-card notification switches to the highlighted icon, tinted
                    // with the checked view type instead of the default one.
                    if (getConfigManager().getNewCardNotification()) {
                        menuItem.setIcon(R.drawable.ic_action_notifications_highlighted);
                        DrawableUtils.tintDrawable(
                                menuItem.getIcon(),
                                toolbarContrast,
                                ToolbarView.getCheckedViewType(getToolbarView())
                        );
                    } else {
                        menuItem.setIcon(R.drawable.ic_action_notifications_normal);
                        DrawableUtils.tintDrawable(
                                menuItem.getIcon(),
                                toolbarContrast,
                                ToolbarView.getDefaultViewType(getToolbarView())
                        );
                    }
                    menuItem.setVisible(currentSelectedCategory.hasNotificationMenu());
                    menuItem.setEnabled(currentSelectedCategory.hasNotificationMenu());
                }

                if (menuItem.getItemId() == R.id.action_menu_matches) {
                    menuItem.setVisible(currentSelectedCategory.hasMatchesMenu());
                    menuItem.setEnabled(currentSelectedCategory.hasMatchesMenu());
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Comes from the drawer's selected menu item, not from the fragment, so it can differ from
     * getCategory until the section is replaced.
     */
    public Category getCurrentSelectedCategory() {
        return Category.findCategoryByMenuItem(mDrawerMenuNavigationView.getSelectedMenuItem());
    }

    /**
     * Null selects ConstantsHelper.defaultCategory's menu item instead.
     */
    public void setCurrentSelectedCategory(Category category) {
        mDrawerMenuNavigationView.setSelectedMenuItem(
                category != null ? category.getMenuItem() : ConstantsHelper.defaultCategory.getMenuItem()
        );
    }

    /**
     * Uses the index stored in the intent if present. Otherwise it uses the index
     * SubCategory.getItemIndex gives for this category and the authenticated user.
     */
    public int getSpinnerPosition(Category category) {
        return getIntent().getIntExtra(EXTRA_SPINNER_POSITION, Category.SubCategory.getItemIndex(category, getAuthUser()));
    }

    /**
     * getCategory and getSubCategory both return null when no section fragment is attached.
     */
    public Category getCategory() {
        CategoryBaseFragment currentFragment = getSectionFragment();
        return (currentFragment != null ? currentFragment.getCategory() : null);
    }

    public Category.SubCategory getSubCategory() {
        CategoryBaseFragment currentFragment = getSectionFragment();
        return (currentFragment != null ? currentFragment.getSubCategory() : null);
    }

    private boolean screenIsLoaded() {
        CategoryBaseFragment sectionFragment = getSectionFragment();
        Category currentSelectedCategory = getCurrentSelectedCategory();

        // True only when a section exists and holds the very same Category instance that the
        // drawer has selected (identity comparison). onResume uses it to choose between a spinner
        // rebuild and a full refresh.
        return ((sectionFragment != null) && (currentSelectedCategory != null) &&
                (sectionFragment.getCategory() == currentSelectedCategory));
    }

    /* **********************
     * Drawer Menu
     */

    private void configDrawerMenu(Intent intent) {
        // A missing extra gives null, which setCurrentSelectedCategory turns into the default
        // category.
        Category startCategory = (Category) intent.getSerializableExtra(EXTRA_START_CATEGORY);
        setCurrentSelectedCategory(startCategory);

        // Read back from the drawer rather than using startCategory directly, so that the null
        // fallback takes effect.
        Category currentSelectedCategory = getCurrentSelectedCategory();
        openItem(currentSelectedCategory);

        updateFAB(currentSelectedCategory);
    }

    /**
     * Fills the header from the current user. Photo, name and email each open the profile.
     * Anonymous users see a fixed name and no email. With no header or no user, nothing changes.
     */
    private void configMenuHeader() {
        if (mMenuHeaderView != null) {
            User user = getCurrentUser();

            if (user != null) {
                View.OnClickListener onClickListener = new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        openProfileActivity();
                    }
                };

                ImageView menuUserPhoto = (ImageView) mMenuHeaderView.findViewById(R.id.menu_user_photo);
                UserDrawableHelper.setUserPhoto(
                        this,
                        menuUserPhoto,
                        user,
                        null,
                        null,
                        getResources().getDimensionPixelSize(R.dimen.menu_header_author_size)
                );
                menuUserPhoto.setOnClickListener(onClickListener);
                menuUserPhoto.setVisibility(View.VISIBLE);

                TextView menuUserName = (TextView) mMenuHeaderView.findViewById(R.id.menu_user_name);
                menuUserName.setText(user.isAnonymous() ? getString(R.string.general_anonymous_user) : user.getName());
                menuUserName.setOnClickListener(onClickListener);
                menuUserName.setVisibility(View.VISIBLE);

                TextView menuUserEmail = (TextView) mMenuHeaderView.findViewById(R.id.menu_user_email);
                menuUserEmail.setVisibility(user.isAnonymous() ? View.GONE : View.VISIBLE);
                menuUserEmail.setText(user.isAnonymous() ? "" : user.getEmail());
                menuUserEmail.setOnClickListener(onClickListener);
            }

            if (user != null) {
                // The cover is requested at the header's current width and height, as View reports
                // them at this moment.
                ImagesLoaderHelper.Image menuImage = new ImagesLoaderHelper.Image(user.getCover()).setDimensions(mMenuHeaderView.getWidth(), mMenuHeaderView.getHeight());
                // Without a cover URL, the header keeps its existing background.
                if (menuImage.hasUrl()) {
                    ImagesLoaderHelper.loadImage(getApplicationContext(), menuImage, new ImagesLoaderHelper.ImageLoaderCallback() {
                        @Override
                        public void onImageLoaded(ImagesLoaderHelper.Image image, Bitmap bitmap) {
                            Log.i(CardsListActivity.class.getSimpleName(), "onImageLoaded -> "+bitmap.getWidth()+" x "+bitmap.getHeight());

                            mMenuHeaderView.setBackgroundDrawable(new BitmapDrawable(getResources(), bitmap));
                            // Alpha 64 out of 255 black with DARKEN dims the loaded cover.
                            applyAlphaColorFiler(mMenuHeaderView.getBackground(), 64);
                        }

                        @Override
                        public void onImageLoadError(ImagesLoaderHelper.Image image, Exception exception) {
                            Log.e(CardsListActivity.class.getSimpleName(), "onImageLoadError", exception);

                            mMenuHeaderView.setBackgroundResource(R.drawable.app_menu_header);
                            // An alpha of -1 skips the filter, so the fallback header drawable is
                            // shown undimmed.
                            applyAlphaColorFiler(mMenuHeaderView.getBackground(), -1);
                        }

                        private void applyAlphaColorFiler(Drawable background, int alpha) {
                            if ((background != null) && (alpha >= 0)) {
                                mMenuHeaderView.getBackground()
                                        .setColorFilter(
                                                new PorterDuffColorFilter(Color.argb(alpha, 0, 0, 0), PorterDuff.Mode.DARKEN)
                                        );
                            }
                        }
                    });
                }
            }
        }
    }

    /* **********************
     * General
     */

    private CategoryBaseFragment getSectionFragment() {
        // Unchecked cast: whatever fragment sits under the shared tag is treated as a
        // CategoryBaseFragment.
        return ((CategoryBaseFragment) getCurrentFragment());
    }

    private void openItem(Category category) {
        // Dispatches on screen type. The four list types replace the section using the category's
        // default subcategory, and the calendar type uses the user's default subcategory. Web and
        // text types open a viewer activity, and the dialog type runs a click action. A null type
        // with a section already attached only refreshes that section. The FAB is updated
        // afterwards.
        ScreenType screenType = category.getScreenType();

        CategoryBaseFragment currentFragment = getSectionFragment();

        if ((screenType == null) && (currentFragment != null)) {
            if (currentFragment != null) {
                currentFragment.refreshFragment(false);
            }
        } else {
            switch (screenType) {
                case SEPARATED_CARDS_LIST:
                case PINNED_CARDS_LIST:
                case CARDS_LIST:
                case CARDS_SWIPE:
                    changeSection(category, category.getDefaultSubCategory());
                    break;
                case CALENDAR_EVENTS:
                    changeSection(category, SubCategory.getDefault(getAuthUser()));
                    break;
                case WEBVIEW:
                    openLink(category);
                    break;
                case TEXTVIEW:
                    openText(category);
                    break;
                case DIALOG:
                    openDialog(category);
                    break;
                default:
                    // An unknown type shows a generic error and is logged, and the current section
                    // stays as it is.
                    showSnackbar(R.string.general_generic_error);
                    AppHelper.logMessage("CardsListActivity.openItem() failed to handle unknown screen type: " + screenType);
                    break;
            }
        }

        updateFAB(category);
    }

    /* ****************************
     * Section screens
     */

    private void changeSection(Category category, SubCategory subcategory) {
        // A null category is ignored. The old section is marked invisible, a new one is built for
        // the category's screen type with its arguments, and then it is attached and the spinner
        // rebuilt.
        if (category != null) {
            CategoryBaseFragment currentFragment = getSectionFragment();
            if (currentFragment != null) {
                currentFragment.setFragmentVisibility(BaseFragment.FragmentVisibility.INVISIBLE);
            }

            currentFragment = null;
            switch (category.getScreenType()) {
                // Only SEPARATED_CARDS_LIST also passes the category's footer view holder.
                // CALENDAR_EVENTS reuses BucketsPageFragment with mini cards, and CARDS_SWIPE gets
                // only the category and subcategory.
                case SEPARATED_CARDS_LIST:
                    currentFragment = (CategoryBaseFragment) new CardsListFragment()
                            .addArgument("cards_category", category)
                            .addArgument("cards_subcategory", subcategory)
                            .addArgument("cards_view_type", CardView.CardViewType.FullCard)
                            .addArgument("show_refresh_footer", false)
                            .addArgument("footer_view_holder", category.getFooterViewInterface(this));
                    break;
                case PINNED_CARDS_LIST:
                    currentFragment = (CategoryBaseFragment) new BucketsPinnedPageFragment()
                            .addArgument("cards_category", category)
                            .addArgument("cards_subcategory", subcategory)
                            .addArgument("cards_view_type", CardView.CardViewType.FullCard)
                            .addArgument("show_refresh_footer", false);
                    break;
                case CARDS_LIST:
                    currentFragment = (CategoryBaseFragment) new BucketsPageFragment()
                            .addArgument("cards_category", category)
                            .addArgument("cards_subcategory", subcategory)
                            .addArgument("cards_view_type", CardView.CardViewType.FullCard)
                            .addArgument("show_refresh_footer", false);
                    break;
                case CARDS_SWIPE:
                    currentFragment = (CategoryBaseFragment) new MakeConnectionsFragment()
                            .addArgument("cards_category", category)
                            .addArgument("cards_subcategory", subcategory);
                    break;
                case CALENDAR_EVENTS:
                    currentFragment = (CategoryBaseFragment) new BucketsPageFragment()
                            .addArgument("cards_category", category)
                            .addArgument("cards_subcategory", subcategory)
                            .addArgument("cards_view_type", CardView.CardViewType.MiniCard)
                            .addArgument("show_refresh_footer", false);
                    break;
                // Unlisted types leave the fragment null. openItem routes only the five listed
                // types here.
                default:
                    break;
            }

            setupCurrentFragment(currentFragment);
            setupToolbarSpinner(category);
        }
    }

    private void openLink(Category category) {
        // Acts only on WEBVIEW categories whose href type is LINK. The viewer receives the
        // category and this class's name under the parent-activity key.
        if ((category != null) && (category.getScreenType() == ScreenType.WEBVIEW) && (category.getHrefType() == HrefType.LINK)) {
            Intent intent;

            intent = new Intent(this, UrlViewerActivity.class);
            intent.putExtra("category", category);
            intent.putExtra("android.support.PARENT_ACTIVITY", getClass().getName());
            startActivity(intent);

            overridePendingTransition(R.anim.fade_in, R.anim.fade_out);

            expandToolbar(true);
        }
    }

    private void openText(Category category) {
        // Same flow as openLink, but for TEXTVIEW categories, and it still requires a LINK href
        // type.
        if ((category != null) && (category.getScreenType() == ScreenType.TEXTVIEW) && (category.getHrefType() == HrefType.LINK)) {
            Intent intent;

            intent = new Intent(this, TextViewerActivity.class);
            intent.putExtra("category", category);
            intent.putExtra("android.support.PARENT_ACTIVITY", getClass().getName());
            startActivity(intent);

            overridePendingTransition(R.anim.fade_in, R.anim.fade_out);

            expandToolbar(true);
        }
    }

    private void openDialog(Category category) {
        // Only the logout category is handled. Its click action is posted to the main thread
        // rather than run inline.
        if ((category != null) && (category == Category.APP_LOGOUT)) {
            AppHelper.postToMainThread(category.getClickAction(this, null));
        }
    }

    private void setupCurrentFragment(BaseFragment currentFragment) {
        FragmentManager fragmentManager = getSupportFragmentManager();
        FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
        fragmentTransaction.setCustomAnimations(R.anim.fade_in, R.anim.fade_out, R.anim.fade_in, R.anim.fade_out);
        // replace swaps out whatever section is attached and tags the new one with the name
        // getCurrentFragment searches for. The same fades are given for enter, exit and both pop
        // directions.
        fragmentTransaction.replace(R.id.fragment_cards_container, currentFragment, getClass().getSimpleName());

        // commitAllowingStateLoss() only schedules the transaction, so the visibility flag below is
        // set before the fragment is attached.
        fragmentTransaction.commitAllowingStateLoss();

        if (currentFragment != null) {
            currentFragment.setFragmentVisibility(BaseFragment.FragmentVisibility.VISIBLE);
        }

        expandToolbar(true);
    }

    private void setupToolbarSpinner(final Category category) {
        ToolbarView toolbarView = getToolbarView();

        final List<SubCategory> subCategories = category.getSubCategories();
        // With no subcategories, the spinner is cleared with a null adapter and position -1.
        // Otherwise its rows are the subcategory titles, and its start position comes from
        // getSpinnerPosition.
        if ((subCategories != null) && !subCategories.isEmpty()) {

            int spinnerPosition = getSpinnerPosition(category);

            BaseAdapter spinnerAdapter = new BaseAdapter() {
                @Override
                public int getCount() {
                    return subCategories.size();
                }

                @Override
                public Object getItem(int i) {
                    return subCategories.get(i);
                }

                @Override
                public long getItemId(int i) {
                    return i;
                }

                @Override
                public View getView(int position, View view, ViewGroup viewGroup) {
                    // A recycled row is reused when one is given. The row layout's root must be a
                    // TextView for the cast below.
                    if (view == null) {
                        view = LayoutInflater.from(CardsListActivity.this).inflate(R.layout.view_spinner_item, viewGroup, false);
                    }

                    SubCategory subcategory = (SubCategory) getItem(position);
                    ((TextView) view).setText(subcategory.getResourceTitle());

                    return view;
                }
            };

            AdapterView.OnItemSelectedListener spinnerItemSelectionListener = new AdapterView.OnItemSelectedListener() {
                @Override
                public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                    Log.i(CardsListActivity.class.getSimpleName(), "onItemSelected: "+position);

                    SubCategory subcategory = subCategories.get(position);

                    CategoryBaseFragment fragment = getSectionFragment();
                    if (fragment != null) {
                        fragment.setCategoryAndSubcategory(category, subcategory);
                        fragment.refreshFragment(false);
                    }
                }

                @Override
                public void onNothingSelected(AdapterView<?> parent) {
                    Log.i(CardsListActivity.class.getSimpleName(), "onNothingSelected");
                }
            };

            toolbarView.configSpinner(spinnerAdapter, spinnerPosition,
                    spinnerItemSelectionListener
            );
        } else {
            toolbarView.configSpinner(null, -1, null);
        }

        supportInvalidateOptionsMenu(); // Rebuilds the options menu to update the Notifications icon for example
    }

    /* **********************
     * Activities
     */

    private void openNotificationsActivity() {
        // Each opener closes the drawer first, passes this class's name under the parent-activity
        // key and sets its own transition. This one uses overlay_in.
        mDrawerMenuLayout.closeDrawers();

        Intent intent;

        intent = new Intent(this, NotificationsActivity.class);
        intent.putExtra("android.support.PARENT_ACTIVITY", getClass().getName());
        startActivity(intent);

        overridePendingTransition(R.anim.overlay_in, R.anim.fade_out);
    }

    private void openSearchActivity() {
        mDrawerMenuLayout.closeDrawers();

        Intent intent;

        intent = new Intent(this, CardsSearchActivity.class);
        intent.putExtra("android.support.PARENT_ACTIVITY", getClass().getName());
        startActivity(intent);

        overridePendingTransition(R.anim.fade_in, R.anim.fade_out);
    }

    private void openMatchesActivity() {
        mDrawerMenuLayout.closeDrawers();

        Intent intent;

        intent = new Intent(this, MatchesActivity.class);
        intent.putExtra("android.support.PARENT_ACTIVITY", getClass().getName());
        startActivity(intent);

        overridePendingTransition(R.anim.fade_in, R.anim.fade_out);
    }

    private void openProfileActivity() {
        mDrawerMenuLayout.closeDrawers();

        UserManager userManager = getUserManager();
        // Anonymous users have their session cleared instead of getting a profile screen.
        if (userManager.isAnonymous()) {
            userManager.clearSession();

            overridePendingTransition(R.anim.slide_in_left, R.anim.slide_out_right);
        } else {
            try {
                User user = userManager.getUser();

                // The profile is shown as a one-card deck built from the user. The card and the
                // deck are passed as keys from global shared memory, not as intent extras. Any
                // failure is only printed.
                Card card = new Card(user);
                Cards cards = new Cards(card);

                Intent intent;

                intent = new Intent(this, CardsDetailsActivity.class);
                intent.putExtra("cards_cached_key", SharedMemoryUtils.SharedMemoryEntry.storeGlobal(cards));
                intent.putExtra("card_cached_key", SharedMemoryUtils.SharedMemoryEntry.storeGlobal(card));
                intent.putExtra("android.support.PARENT_ACTIVITY", getClass().getName());
                startActivity(intent);

                overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_left);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    private void openCardCreateActivity(Category.PostCardConfiguration postCardConfiguration) {
        // A null configuration does nothing. Otherwise the result returns to onActivityResult
        // under REQUEST_CODE_CREATE_CARD.
        if (postCardConfiguration != null) {
            Intent intent;

            intent = new Intent(this, CardCreateActivity.class);
            intent.putExtra("create_card_configuration", postCardConfiguration);
            intent.putExtra("android.support.PARENT_ACTIVITY", getClass().getName());
            startActivityForResult(intent, REQUEST_CODE_CREATE_CARD);

            overridePendingTransition(R.anim.fade_in, R.anim.fade_out);
        }
    }

    /* ****************************
     * Floating Action Menu and Button
     */

    private void updateFAB(Category category) {
        try {
            // With no post-card configuration for this user, both controls are hidden. A single
            // configuration shows the lone button and a multiple one shows the menu; any other
            // configuration type changes nothing. Exceptions are only printed.
            mFABType = (category != null ? category.getPostCardConfiguration(this, getCurrentUser()) : null);

            if (mFABType != null) {
                if (mFABType instanceof Category.SingleFABConfiguration) {
                    final Category.SingleFABConfiguration fabConfiguration = (Category.SingleFABConfiguration) mFABType;

                    configSingleFAB(fabConfiguration);
                } else if (mFABType instanceof Category.MultipleFABConfiguration) {
                    Category.MultipleFABConfiguration fabConfigurations = (Category.MultipleFABConfiguration) mFABType;

                    configMultipleFAB(fabConfigurations);
                }
            } else {
                hideFABOrFAM();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void hideFABOrFAM() {
        // Tags are cleared along with hiding, so neither control keeps the previous configuration.
        mFloatingActionButton.setTag(null);
        mFloatingActionButton.setEnabled(false);
        mFloatingActionButton.setVisibility(View.GONE);

        mFloatingActionMenu.close(false);
        mFloatingActionMenu.setTag(null);
        mFloatingActionMenu.setEnabled(false);
        mFloatingActionMenu.setVisibility(View.GONE);
    }

    private void configSingleFAB(final Category.SingleFABConfiguration fabConfiguration) {
        // Points the position indicator at the button, then closes, disables and hides the menu so
        // it does not appear next to the button.
        mFabOrFamHack.setFabOrFam(mFloatingActionButton);
        mFloatingActionButton.setTag(fabConfiguration);
        mFloatingActionButton.setButtonSize(0);
        // A disabled configuration gets no icon and no label, and the button is hidden.
        mFloatingActionButton.setImageDrawable(
                fabConfiguration.isEnabled() ?
                DrawableUtils.tintDrawable(
                        getResources().getDrawable(fabConfiguration.getFabIcon()),
                        CustomColor.Contrast.LIGHT.getContrastColor(Theme.ViewType.PRIMARY)
                ) :
                null
        );
        mFloatingActionButton.setLabelText(
                fabConfiguration.isEnabled() ?
                        fabConfiguration.getFabLabel() :
                        null
        );
        mFloatingActionButton.setEnabled(fabConfiguration.isEnabled());
        mFloatingActionButton.setVisibility(fabConfiguration.isEnabled() ? View.VISIBLE : View.GONE);
        // Clicking runs the reveal animation from this button, then opens card creation.
        configFAB(mFloatingActionButton, mFloatingActionButton, fabConfiguration.getPostCardConfiguration());

        mFloatingActionMenu.close(false);
        mFloatingActionMenu.setClosedOnTouchOutside(false);
        mFloatingActionMenu.setAnimated(true);
        mFloatingActionMenu.setIconAnimated(true);
        mFloatingActionMenu.setEnabled(false);
        mFloatingActionMenu.setVisibility(View.GONE);
    }

    private void configMultipleFAB(final Category.MultipleFABConfiguration fabConfigurations) {
        // Switches to menu mode: the single button is disabled and hidden, and the indicator
        // follows the menu.
        mFabOrFamHack.setFabOrFam(mFloatingActionMenu);
        mFloatingActionButton.setEnabled(false);
        mFloatingActionButton.setVisibility(View.GONE);

        mFloatingActionMenu.setTag(fabConfigurations);
        // Old mini buttons are removed first, so repeated updates do not add duplicates.
        mFloatingActionMenu.removeAllMenuButtons();

        for (final Category.SingleFABConfiguration fabConfiguration : fabConfigurations.getPostCardConfigurations()) {
            FloatingActionButton fab = (FloatingActionButton) getLayoutInflater().inflate(R.layout.view_fab_mini, mFloatingActionMenu, false);
            fab.setTag(fabConfiguration);
            fab.setButtonSize(1);
            // Disabled entries stay in the menu but are hidden, with no label or icon.
            fab.setLabelText(fabConfiguration.isEnabled() ? fabConfiguration.getFabLabel() : null);
            fab.setImageDrawable(
                    fabConfiguration.isEnabled() ?
                    DrawableUtils.tintDrawable(
                            getResources().getDrawable(fabConfiguration.getFabIcon()),
                            CustomColor.Contrast.LIGHT.getContrastColor(Theme.ViewType.PRIMARY)
                    ) :
                    null
            );
            fab.setEnabled(fabConfiguration.isEnabled());
            fab.setVisibility(fabConfiguration.isEnabled() ? View.VISIBLE : View.GONE);
            mFloatingActionMenu.addMenuButton(fab);
            configFAB(fab, mFloatingActionMenu, fabConfiguration.getPostCardConfiguration());
        }

        // The single button's click now opens the menu.
        mFloatingActionButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                mFloatingActionMenu.open(true);
            }
        });

        mFloatingActionMenu.close(false);
        mFloatingActionMenu.setClosedOnTouchOutside(true);
        mFloatingActionMenu.setAnimated(true);
        mFloatingActionMenu.setIconAnimated(true);
        // Whether the whole menu is enabled and visible follows the configurations' overall
        // isEnabled.
        mFloatingActionMenu.setEnabled(fabConfigurations.isEnabled());
        mFloatingActionMenu.setVisibility(fabConfigurations.isEnabled() ? View.VISIBLE : View.GONE);
    }

    /**
     * fab gets the click listener, while button is the view the reveal layout is set to once the
     * animation ends; in menu mode that view is the menu itself. A click expands the reveal from
     * the tapped view, and when the animation ends card creation opens with this configuration.
     * onActivityResult later contracts the reveal.
     */
    private void configFAB(final FloatingActionButton fab, final View button, final Category.PostCardConfiguration postCardConfiguration) {
        final FABRevealLayout.OnFabAnimationEndListener onSingleFabAnimationEndListener = new FABRevealLayout.OnFabAnimationEndListener() {
            @Override
            public void onFabAnimationEnd() {
                openCardCreateActivity(postCardConfiguration);
                mFABCircularRevealAnimation.setButton(button);
                mFloatingActionMenu.close(false); // hack
            }
        };

        fab.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View button) {
                Log.d(CardsListActivity.class.getSimpleName(), "onClick: "+fab.getLabelText());

                mFloatingActionMenu.close(true);

                // Inside this listener, button is the clicked view, which shadows the outer
                // parameter.
                mFABCircularRevealAnimation.setButton(button);
                mFABCircularRevealAnimation.setFabAnimationEndListener(onSingleFabAnimationEndListener);
                mFABCircularRevealAnimation.expandFab(false);
            }
        });
    }

    /* **********************
     * Blank views
     */

    @Override
    public BlankStateView getEmptyState(ViewGroup contentViewGroup) {
        BlankStateView blankStateView;

        // Reuses the given group when it already is a BlankStateView. Otherwise a new one is
        // inflated without attaching it to the group.
        blankStateView = (contentViewGroup instanceof BlankStateView ?
                (BlankStateView) contentViewGroup :
                (BlankStateView) LayoutInflater.from(this).inflate(R.layout.view_blank_state, contentViewGroup, false));

        // The message is picked by section type. For a section of none of these three types, the
        // view keeps whatever state it already had.
        CategoryBaseFragment fragment = getSectionFragment();
        if (fragment instanceof MakeConnectionsFragment)
            blankStateView.setBlankState(R.drawable.ic_blank_empty_cards, R.string.make_connections_empty);

        if (fragment instanceof BucketsPageFragment)
            blankStateView.setBlankState(R.drawable.ic_blank_empty_cards, R.string.cards_list_empty);

        if (fragment instanceof BucketsPinnedPageFragment)
            blankStateView.setBlankState(R.drawable.ic_blank_empty_cards, R.string.pinned_cards_list_empty);

        return blankStateView;
    }

    @Override
    public BlankStateView getErrorState(ViewGroup contentViewGroup) {
        BlankStateView blankStateView;

        blankStateView = (contentViewGroup instanceof BlankStateView ?
                (BlankStateView) contentViewGroup :
                (BlankStateView) LayoutInflater.from(this).inflate(R.layout.view_blank_state, contentViewGroup, false));

        // Same selection as getEmptyState, but with an error icon, an unavailable message and a
        // retry label.
        CategoryBaseFragment fragment = getSectionFragment();
        if (fragment instanceof MakeConnectionsFragment)
            blankStateView.setBlankState(R.drawable.ic_blank_error, R.string.make_connections_unavailable, R.string.general_retry);

        if (fragment instanceof BucketsPageFragment)
            blankStateView.setBlankState(R.drawable.ic_blank_error, R.string.cards_list_unavailable, R.string.general_retry);

        if (fragment instanceof BucketsPinnedPageFragment)
            blankStateView.setBlankState(R.drawable.ic_blank_error, R.string.pinned_cards_list_unavailable, R.string.general_retry);

        return blankStateView;
    }
}
