/*
 * Maps each navigation-menu entry, keyed by its menu resource id, to how its screen behaves: the
 * screen type, whether content comes from a search query, an external link or a bundled asset,
 * which toolbar menus appear, any footer view, any card click action and the floating action
 * button setup. A selected MenuItem resolves to a constant through findCategoryByMenuItem, and
 * callers then ask the constant for its screen type, href and queries. The query builders combine
 * getHref with a SubCategory search term or the user's default track. All constants share one
 * static Menu registered through setMenu, and the menu title, icon and item getters return null
 * until it is set. Each SubCategory names its owning Category, and their declaration order decides
 * the default sub-category.
 */
package br.com.lanlelio.smartcanvas.models.menus;

import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.support.v7.widget.StaggeredGridLayoutManager;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;

import br.com.lanlelio.smartcanvas.activities.base.BaseActivity;
import br.com.lanlelio.smartcanvas.adapters.lists.base.BaseRecyclerViewAdapter.GenericViewHolderInterface;
import br.com.lanlelio.smartcanvas.adapters.lists.base.BaseRecyclerViewAdapter.GenericViewHolderInterfaceUpdater;
import br.com.lanlelio.smartcanvas.gcpnext.R;
import br.com.lanlelio.smartcanvas.helpers.ConstantsHelper;
import br.com.lanlelio.smartcanvas.models.cards.Card;
import br.com.lanlelio.smartcanvas.models.cards.Person;
import br.com.lanlelio.smartcanvas.models.cards.base.BlockContent;
import br.com.lanlelio.smartcanvas.models.cards.base.BlockContentCompany;
import br.com.lanlelio.smartcanvas.models.cards.collections.Buckets;
import br.com.lanlelio.smartcanvas.models.user.AuthUser;
import br.com.lanlelio.smartcanvas.models.user.User;
import br.com.lanlelio.smartcanvas.utils.DialogUtils;
import br.com.lanlelio.smartcanvas.utils.FileUtils;
import br.com.lanlelio.smartcanvas.utils.ResourceUtils;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import org.apache.commons.lang3.StringUtils;
import org.json.JSONObject;

public enum Category implements Serializable {

    /* Cards */
    BOOKMARKS(R.id.menu_bookmarks),
    /**
     * Only MAKE_CONNECTIONS uses the four-argument constructor, which turns on the matches menu.
     * Every other constant gets the search and notification menus with no matches menu.
     */
    MAKE_CONNECTIONS(R.id.menu_make_connections, true, true, true),
    SCHEDULE(R.id.menu_schedule),
    SPEAKERS(R.id.menu_speakers),
    /**
     * Constants with id 0 have no menu resource of their own, so getMenuItem looks up item id 0
     * for them.
     */
    DISCUSSION(0),
    RECOMMENDED_APPS(0),
    PHOTOS(R.id.menu_photos),
    SOCIAL_MEDIA(0),
    ATTENDEES(0),

    /* General Information */
    INFORMATION(R.id.menu_information),
    MAPS(R.id.menu_maps),
    FEEDBACK(R.id.menu_feedback),

    /* Debug */
    DEBUG_ALL_CARDS(R.id.menu_debug_all_cards),
    DEBUG_IMAGES(R.id.menu_debug_images),
    DEBUG_ATTACHMENTS(R.id.menu_debug_attachments),
    DEBUG_TEXTS(R.id.menu_debug_texts),
    DEBUG_PERSONS(R.id.menu_debug_persons),
    DEBUG_FAIL(R.id.menu_debug_fail),

    /* App */
    APP_ABOUT(R.id.menu_about),
    APP_SOFTWARE_NOTICES(R.id.menu_software_notices),
    APP_LOGOUT(R.id.menu_logout),
    ;

    /**
     * One menu reference shared by every constant. Each setMenu call replaces it, so the menu
     * getters reflect whichever menu was registered last.
     */
    private static Menu sMenu;

    private int mId;
    private boolean mHasSearchMenu;
    private boolean mHasNotificationMenu;
    private boolean mHasMatchesMenu;

    /**
     * Defaults to showing the search and notification menus and hiding the matches menu.
     */
    Category(int id){
        this.mId = id;
        this.mHasSearchMenu = true;
        this.mHasNotificationMenu = true;
        this.mHasMatchesMenu = false;
    }

    Category(int id, boolean hasSearchMenu, boolean hasNotificationMenu, boolean hasMatchesMenu){
        this.mId = id;
        this.mHasSearchMenu = hasSearchMenu;
        this.mHasNotificationMenu = hasNotificationMenu;
        this.mHasMatchesMenu = hasMatchesMenu;
    }

    /**
     * Passing null makes getMenuItem, getMenuTitle and getMenuIcon return null again.
     */
    public static void setMenu(Menu menu) {
        Category.sMenu = menu;
    }

    /**
     * The menu item must be non-null because its id is read directly. An id that no constant
     * declares gives null.
     */
    public static Category findCategoryByMenuItem(MenuItem menuItem) {
        return findCategoryById(menuItem.getItemId());
    }

    /**
     * Many constants share id 0, so looking up 0 returns the first one declared with it.
     * Reordering the constants changes which one wins. An id with no match returns null.
     */
    public static Category findCategoryById(int id) {
        Category selectedCategory = null;
        for (Category category : Category.values()) {
            if (category.getId() == id) {
                selectedCategory = category;
                break;
            }
        }
        return selectedCategory;
    }

    public int getId() {
        return mId;
    }

    public boolean hasSearchMenu() {
        return this.mHasSearchMenu;
    }

    public boolean hasNotificationMenu() {
        return this.mHasNotificationMenu;
    }

    public boolean hasMatchesMenu() {
        return this.mHasMatchesMenu;
    }

    /**
     * Only the six debug constants are hidden, so this always equals the negation of
     * isDebugCategory.
     */
    public boolean isVisible(Context context, User user) {
        switch (this) {
            case DEBUG_ALL_CARDS:
            case DEBUG_IMAGES:
            case DEBUG_ATTACHMENTS:
            case DEBUG_TEXTS:
            case DEBUG_PERSONS:
            case DEBUG_FAIL:
                return false;

            default:
                return true;
        }
    }

    /**
     * QUERY covers the debug constants, SCHEDULE, SPEAKERS, PHOTOS, INFORMATION and MAPS, and LINK
     * covers FEEDBACK and APP_SOFTWARE_NOTICES. All others get null, which makes getQuery, getUrl,
     * isQuery and isLink all give null or false for them.
     */
    public HrefType getHrefType() {
        HrefType type = null;

        switch (this) {

            /* Debug */
            case DEBUG_ALL_CARDS:
            case DEBUG_IMAGES:
            case DEBUG_ATTACHMENTS:
            case DEBUG_TEXTS:
            case DEBUG_PERSONS:
            case DEBUG_FAIL:
                type = HrefType.QUERY;
                break;

            /* Cards */
            case SCHEDULE:
            case SPEAKERS:
            case PHOTOS:
                type = HrefType.QUERY;
                break;

            /* General information */
            case INFORMATION:
            case MAPS:
                type = HrefType.QUERY;
                break;

            /* Link */
            case FEEDBACK:
                type = HrefType.LINK;
                break;

            /* App */
            case APP_SOFTWARE_NOTICES:
                type = HrefType.LINK;
                break;

            default:
                break;
        }
        return type;
    }

    /**
     * There is no default case. Categories not listed, such as DISCUSSION, return null.
     */
    public ScreenType getScreenType() {
        ScreenType type = null;

        switch (this) {
            case DEBUG_ALL_CARDS:
            case DEBUG_IMAGES:
            case DEBUG_ATTACHMENTS:
            case DEBUG_TEXTS:
            case DEBUG_PERSONS:
            case DEBUG_FAIL:
                type = ScreenType.CARDS_LIST;
                break;

            case BOOKMARKS:
                type = ScreenType.PINNED_CARDS_LIST;
                break;

            case MAKE_CONNECTIONS:
                type = ScreenType.CARDS_SWIPE;
                break;

            case SCHEDULE:
                type = ScreenType.CALENDAR_EVENTS;
                break;

            case SPEAKERS:
            case PHOTOS:
            case INFORMATION:
            case MAPS:
                type = ScreenType.CARDS_LIST;
                break;

            case FEEDBACK:
                type = ScreenType.WEBVIEW;
                break;

            case APP_ABOUT:
                type = ScreenType.SEPARATED_CARDS_LIST;
                break;

            case APP_SOFTWARE_NOTICES:
                type = ScreenType.TEXTVIEW;
                break;

            case APP_LOGOUT:
                type = ScreenType.DIALOG;
                break;
        }

        return type;
    }

    /**
     * Returns a value for exactly the constants that getHrefType classifies. For QUERY constants
     * it is the raw search term, and for LINK constants it is a URL or, for APP_SOFTWARE_NOTICES,
     * the path held by ConstantsHelper.noticesFileName. getPostCardConfiguration also reuses this
     * string as the FAB label and the card hashtag.
     */
    public String getHref() {
        String href = null;

        switch (this) {

            /* Debug */
            case DEBUG_ALL_CARDS:
                href = "";
                break;
            case DEBUG_IMAGES:
                href = "###images###";
                break;
            case DEBUG_ATTACHMENTS:
                href = "###attachments###";
                break;
            case DEBUG_TEXTS:
                href = "###texts###";
                break;
            case DEBUG_PERSONS:
                href = "###persons###";
                break;
            case DEBUG_FAIL:
                href = "#qwertyuiopasdfghjklzxcvbnm#";
                break;

            /* Cards */
            case SCHEDULE:
                href = "schedule";
                break;
            case SPEAKERS:
                href = "speakers";
                break;
            case PHOTOS:
                href = "photos";
                break;

            /* General information */
            case INFORMATION:
                href = "information";
                break;
            case MAPS:
                href = "venuemaps";
                break;

            /* Link */
            case FEEDBACK:
                href = "https://docs.google.com/a/company.example/forms/d/FEEDBACK_FORM_ID/viewform";
                break;

            /* App */
            case APP_SOFTWARE_NOTICES:
                href = ConstantsHelper.noticesFileName.getPath();
                break;

            default:
                break;
        }

        return href;
    }

    /**
     * For example, SCHEDULE gives "schedule", while FEEDBACK, a LINK, gives null.
     */
    public String getQuery() {
        return (getHrefType() == HrefType.QUERY) ? getHref() : null;
    }

    /**
     * Only SCHEDULE owns sub-categories. For SCHEDULE this overload therefore passes ALL and
     * returns ALL's search term, or "schedule" if that term is blank, and never reaches the
     * user-track path. For every other constant the default is null, and getQueryWithUserTags
     * returns getQuery unchanged.
     */
    public String getParametrizedQuery(Context context, AuthUser authUser) {
        return getParametrizedQuery(context, authUser, getDefaultSubCategory());
    }

    public String getParametrizedQuery(Context context, AuthUser authUser, SubCategory subCategory) {
        // A non-null sub-category takes priority over the user's track, so the two are never
        // combined.
        return subCategory != null ? getQueryWithAdditionalParameter(context, subCategory) : getQueryWithUserTags(context, authUser);
    }

    /**
     * The sub-category term replaces the query instead of being appended to it. The owner of the
     * sub-category is not checked against this constant.
     */
    public String getQueryWithAdditionalParameter(Context context, SubCategory subCategory) {
        String query = getQuery(), queryParametrized = query;
        // A constant without a query stays null here even when a sub-category is given.
        if (subCategory != null && query != null) {
            try {
                String subCategoryQuery = subCategory.getQueryTerm(context);
                // A blank term or a failing lookup keeps the plain query. For example, SCHEDULE
                // with DATA_ANALYTICS yields the search_term_schedule_data_analytics string in
                // place of "schedule".
                if (!StringUtils.isBlank(subCategoryQuery)) {
                    queryParametrized = subCategoryQuery;
                }
            } catch (Exception exception) {
                // Do nothing
            }
        }
        return queryParametrized;
    }

    /**
     * Only the "schedule" query is extended. Every other query, and a null user or query, passes
     * through unchanged.
     */
    public String getQueryWithUserTags(Context context, AuthUser authUser) {
        String query = getQuery(), queryParametrized = query;
        if (authUser != null && query != null) {
            switch (query) {
                case "schedule":
                    try {
                        Person.PersonTrack personTrack = authUser.getDefaultTrack();
                        // A null or non-searchable track leaves the query as it is. Any exception
                        // from reading the track or its name also keeps the plain query.
                        if (personTrack != null && personTrack.isSearchable()) {
                            // For example, a searchable track whose name resolves to "Data" turns
                            // "schedule" into "schedule and Data".
                            queryParametrized = String.format("%s and %s", query, personTrack.getName(context));
                        }
                    } catch (Exception exception) {
                        // Do nothing
                    }
                    break;

                default:
                    break;
            }

        }
        return queryParametrized;
    }

    /**
     * Only FEEDBACK and APP_SOFTWARE_NOTICES, the LINK constants, return non-null.
     */
    public String getUrl() {
        return (getHrefType() == HrefType.LINK) ? getHref() : null;
    }

    /**
     * Scans every SubCategory and keeps those owned by this constant, in declaration order. The
     * LinkedHashSet keeps that order, and its capacity is only a sizing hint.
     */
    public List<SubCategory> getSubCategories() {
        Set<SubCategory> subCategories = new LinkedHashSet<>(Category.values().length);
        for (SubCategory subCategory : SubCategory.values()) {
            Category category = subCategory.getCategory();
            if (category == this) {
                subCategories.add(subCategory);
            }
        }
        // The result is a fixed-size list, so add or remove on it throws
        // UnsupportedOperationException. SCHEDULE gets its five sub-categories, and every other
        // constant gets an empty list.
        return Arrays.asList(subCategories.toArray(new SubCategory[subCategories.size()]));
    }

    /**
     * Returns the first declared SubCategory of this constant, which is ALL for SCHEDULE and null
     * otherwise. Reordering the SubCategory constants changes the default.
     */
    public SubCategory getDefaultSubCategory() {
        for (SubCategory subCategory : SubCategory.values()) {
            Category category = subCategory.getCategory();
            if (category == this) {
                return subCategory;
            }
        }
        return null;
    }

    /**
     * Returns null until setMenu has been called with a menu.
     */
    public MenuItem getMenuItem() {
        return (Category.sMenu != null) ? Category.sMenu.findItem(mId) : null;
    }

    public CharSequence getMenuTitle() {
        MenuItem menuItem = getMenuItem();
        return (menuItem != null) ? menuItem.getTitle() : null;
    }

    public Drawable getMenuIcon() {
        MenuItem menuItem = getMenuItem();
        return (menuItem != null) ? menuItem.getIcon() : null;
    }

    /**
     * The position is the declaration index. Inserting or reordering constants shifts every later
     * position.
     */
    public int getPosition() {
        return ordinal();
    }

    public boolean isQuery() {
        return getHrefType() == HrefType.QUERY;
    }

    public boolean isLink() {
        return getHrefType() == HrefType.LINK;
    }

    /**
     * Only FEEDBACK and APP_LOGOUT are unselectable. The explicit APP_ABOUT and
     * APP_SOFTWARE_NOTICES cases give the same result as the default.
     */
    public boolean isSelectable() {
        switch (this) {

            case FEEDBACK:
            case APP_LOGOUT:
                return false;

            case APP_ABOUT:
            case APP_SOFTWARE_NOTICES:
            default:
                return true;
        }
    }

    public boolean isDebugCategory() {
        switch (this) {
            case DEBUG_ALL_CARDS:
            case DEBUG_IMAGES:
            case DEBUG_ATTACHMENTS:
            case DEBUG_TEXTS:
            case DEBUG_PERSONS:
            case DEBUG_FAIL:
                return true;

            default:
                return false;
        }
    }

    /**
     * Every constant gets null, so no category currently has a header view.
     */
    public GenericViewHolderInterface getHeaderViewInterface(Context context) {
        switch (this) {
            default:
                return null;
        }
    }

    /**
     * APP_ABOUT is the only constant that gets a footer. Every other branch, including the
     * default, returns null.
     */
    public GenericViewHolderInterface getFooterViewInterface(Context context) {
        switch (this) {

            case DISCUSSION:
                return null;

            case RECOMMENDED_APPS:
                return null;

            /* App */
            case APP_SOFTWARE_NOTICES:
                return null;
            case APP_ABOUT:
                return getAboutAppFooterViewHolder();
            case APP_LOGOUT:
                return null;

            case BOOKMARKS:
            case SCHEDULE:
            case SPEAKERS:
            case MAKE_CONNECTIONS:
            case PHOTOS:
            case SOCIAL_MEDIA:
            case ATTENDEES:
            case INFORMATION:
            case MAPS:
            case FEEDBACK:
            default:
                return null;
        }
    }

    /**
     * Builds a clickable footer that hides the separator title and opens the
     * recommended_for_apps_footer_url string resource in an external viewer when tapped.
     */
    private GenericViewHolderInterface getRecommendedAppsFooterViewHolder() {
        return new GenericViewHolderInterface() {
            private static final long serialVersionUID = 1888765839569175352L;

            @Override
            public void setupViewHolder(final BaseActivity activity, View view) {
                // Setup Views
                view.findViewById(R.id.separator_title).setVisibility(View.GONE);
                ((TextView) view.findViewById(R.id.footer_card_text)).setText(R.string.recommended_for_apps_footer_text);

                // Setup listeners
                view.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // ACTION_VIEW lets the system pick a handler for the URI. startActivity
                        // throws ActivityNotFoundException if none can handle it.
                        Intent intent = new Intent(Intent.ACTION_VIEW);
                        intent.setData(Uri.parse(activity.getString(R.string.recommended_for_apps_footer_url)));
                        activity.startActivity(intent);
                    }
                });
            }

            @Override
            public void configViewHolder(BaseActivity activity, GenericViewHolderInterfaceUpdater updaterInterface, View view) {
                // Category.this is the enclosing constant captured by the anonymous holder, so the
                // shared footer layout logic runs for it.
                Category.this.configFooterViewHolder(updaterInterface, view);
            }

            @Override
            public View getMainView(BaseActivity activity) {
                // Inflating with a null root leaves the view without layout params until it is
                // attached. configFooterViewHolder handles that null case.
                return activity.getLayoutInflater().inflate(R.layout.view_card_horizontal_clickable_footer_card, null);
            }
        };
    }

    /**
     * Builds the About footer, with a "terms of use" separator title and card text. Tapping it
     * shows the terms text in a message dialog.
     */
    private GenericViewHolderInterface getAboutAppFooterViewHolder() {
        return new GenericViewHolderInterface() {
            private static final long serialVersionUID = 1888765839569175352L;

            @Override
            public void setupViewHolder(final BaseActivity activity, View view) {
                // Setup Views
                TextView separatorTitle = (TextView) view.findViewById(R.id.separator_title);

                // Both footers inflate the same layout, so each one sets the separator's
                // visibility itself and does not rely on the layout default.
                separatorTitle.setVisibility(View.VISIBLE);
                separatorTitle.setText(R.string.terms_of_use);
                ((TextView) view.findViewById(R.id.footer_card_text)).setText(R.string.terms_of_use_call_to_action);

                // Setup listeners
                view.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        DialogUtils.getInstance(activity).createMessageDialog(R.string.terms_of_use, activity.getString(R.string.terms_of_use_text), null, null).show();
                    }
                });
            }

            @Override
            public void configViewHolder(BaseActivity activity, GenericViewHolderInterfaceUpdater updaterInterface, View view) {
                Category.this.configFooterViewHolder(updaterInterface, view);
            }

            @Override
            public View getMainView(BaseActivity activity) {
                return activity.getLayoutInflater().inflate(R.layout.view_card_horizontal_clickable_footer_card, null);
            }
        };
    }

    /**
     * Makes the footer span every column of a staggered grid. Existing staggered params just get
     * fullSpan set. Missing params get new MATCH_PARENT by WRAP_CONTENT staggered params, but only
     * when ConstantsHelper.gridLayoutManagerClass is the staggered manager. Params of any other
     * type are left unchanged.
     */
    private void configFooterViewHolder(GenericViewHolderInterfaceUpdater updaterInterface, View view) {
        // Setup Layout param
        if (view.getLayoutParams() instanceof StaggeredGridLayoutManager.LayoutParams) {
            // Set full span
            ((StaggeredGridLayoutManager.LayoutParams) view.getLayoutParams()).setFullSpan(true);

        } else if (view.getLayoutParams() == null && ConstantsHelper.gridLayoutManagerClass == StaggeredGridLayoutManager.class) {
            // Set full span
            StaggeredGridLayoutManager.LayoutParams layoutParams = new StaggeredGridLayoutManager.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.WRAP_CONTENT);
            layoutParams.setFullSpan(true);
            view.setLayoutParams(layoutParams);
        }

        // Config default separator
        view.setVisibility(updaterInterface.viewSeparatorIsVisible(view) ? View.VISIBLE : View.GONE);
    }

    /**
     * Only the three APP constants are local, and of those only APP_ABOUT yields objects from
     * getLocalObjects.
     */
    public boolean isLocal() {
        switch (this) {

            case APP_ABOUT:
            case APP_SOFTWARE_NOTICES:
            case APP_LOGOUT:
                return true;

            default:
                return false;
        }
    }

    /**
     * APP_ABOUT reads the about.json asset under contents and wraps its "buckets" array in a
     * Buckets object. Every other constant returns null. A missing asset, malformed JSON or a
     * missing "buckets" key propagates as an exception to the caller.
     */
    public <T> T getLocalObjects(Class<T> classType) throws Exception {
        Object object = null;
        switch (this) {

            case APP_ABOUT: {
                String filePath = new FileUtils.FileName("contents", "about", "json").getPath();
                String json = ResourceUtils.getInstance().readAsset(filePath);
                object = (T) new Buckets(new JSONObject(json).getJSONArray("buckets"));
                break;
            }

            case BOOKMARKS:
            case SCHEDULE:
            case SPEAKERS:
            case MAKE_CONNECTIONS:
            case DISCUSSION:
            case RECOMMENDED_APPS:
            case PHOTOS:
            case SOCIAL_MEDIA:
            case ATTENDEES:
            case INFORMATION:
            case MAPS:
            case FEEDBACK:
            case APP_SOFTWARE_NOTICES:
            case APP_LOGOUT:
            default:
                break;
        }
        return (T) object;
    }

    /**
     * The returned Runnable reads the card only when run, not when it is created. Constants other
     * than APP_ABOUT and APP_LOGOUT get null.
     */
    public Runnable getClickAction(final BaseActivity activity, final Card card) {
        Runnable clickAction = null;
        switch (this) {

            case APP_ABOUT:
                clickAction = new Runnable() {
                    @Override
                    public void run() {
                        Intent intent = new Intent(Intent.ACTION_VIEW);
                        // This expects the card's Company block at index 0 to be a
                        // BlockContentCompany, and opens its company URL through ACTION_VIEW.
                        intent.setData(Uri.parse(((BlockContentCompany) card.getBlockContent(BlockContent.BlockContentCategory.Company, 0)).getCompanyUrl()));
                        activity.startActivity(intent);
                    }
                };
                break;

            case APP_LOGOUT:
                clickAction = new Runnable() {
                    @Override
                    public void run() {
                        // Passes true to the activity's logout.
                        activity.logout(true);
                    }
                };
                break;
        }

        return clickAction;
    }

    /**
     * Returns null for any constant that is not a QUERY. SPEAKERS, INFORMATION, MAPS and PHOTOS
     * get an enabled-by-role FAB with a post configuration. Other query constants, the debug ones
     * and SCHEDULE, get a disabled FAB with none. The user must be non-null for the role checks.
     */
    public FABConfiguration getPostCardConfiguration(Context context, User user) {
        if (isQuery()) {
            switch (this) {

                /* Regular */
                case SPEAKERS:
                case INFORMATION:
                case MAPS:
                    // Configure FAB
                    SingleFABConfiguration fabConfiguration = new SingleFABConfiguration();
                    fabConfiguration.setIsEnabled(user.isModerator());
                    fabConfiguration.setFabIcon(R.drawable.ic_fab_default);
                    // The label is the href with its first letter upper-cased, so SPEAKERS shows
                    // "Speakers" and MAPS shows "Venuemaps".
                    fabConfiguration.setFabLabel(StringUtils.capitalize(getHref()));

                    // Configure Post Activity
                    PostCardConfiguration postCardConfiguration = new PostCardConfiguration();
                    postCardConfiguration.setActivityTitle(context.getString(R.string.create_card_title_default));
                    // The varargs setter stores a one-element fixed-size list, for example
                    // ["speakers"].
                    postCardConfiguration.setHashtags(getHref());
                    postCardConfiguration.setIsPhotoRequired(false);

                    // Apply configurations
                    fabConfiguration.setPostCardConfiguration(postCardConfiguration);
                    return fabConfiguration;

                /* Photos */
                case PHOTOS:
                    // Configure FAB
                    fabConfiguration = new SingleFABConfiguration();
                    // Photo cards also accept publishers, and the post screen requires a photo.
                    fabConfiguration.setIsEnabled(user.isModerator() || user.isPublisher());
                    fabConfiguration.setFabIcon(R.drawable.ic_fab_create_photo_card);
                    fabConfiguration.setFabLabel(StringUtils.capitalize(getHref()));

                    // Configure Post Activity
                    postCardConfiguration = new PostCardConfiguration();
                    postCardConfiguration.setActivityTitle(context.getString(R.string.create_card_title_photo));
                    postCardConfiguration.setHashtags(getHref());
                    postCardConfiguration.setIsPhotoRequired(true);

                    // Apply configurations
                    fabConfiguration.setPostCardConfiguration(postCardConfiguration);
                    return fabConfiguration;

                /* Unknown */
                default:
                    // Configure FAB
                    fabConfiguration = new SingleFABConfiguration();
                    // The FAB stays disabled with no icon, label or post configuration, so callers
                    // must handle a null getPostCardConfiguration.
                    fabConfiguration.setIsEnabled(false);
                    return fabConfiguration;
            }
        }
        return null;
    }

    /**
     * Each constant is bound to its owning Category, and every current constant belongs to
     * SCHEDULE. Declaration order defines the default sub-category and the list order.
     */
    public enum SubCategory implements Serializable {

        /* SCHEDULE */
        ALL(Category.SCHEDULE),
        APP_DEVELOPMENT(Category.SCHEDULE),
        INFRA_OPS(Category.SCHEDULE),
        DATA_ANALYTICS(Category.SCHEDULE),
        SOLUTIONS_SHOWCASE(Category.SCHEDULE);

        private final Category mCategory;

        SubCategory(Category category) {
            this.mCategory = category;
        }

        /**
         * Returns 0 for every category and user. That is the position of the first sub-category,
         * ALL for SCHEDULE.
         */
        public static int getItemIndex(Category category, AuthUser authUser) {
            return 0;
        }

        /**
         * Maps the user's default track to the SubCategory with the same constant name. A track
         * named DATA_ANALYTICS, for example, yields DATA_ANALYTICS.
         */
        public static SubCategory getDefault(AuthUser authUser) {
            SubCategory defaultSubCategory = null;
            try {
                // A null user, a null track or a name with no matching constant throws inside the
                // try, and the method then returns null.
                defaultSubCategory = valueOf(authUser.getDefaultTrack().name());
            } catch (Exception exception) {
                // Do nothing
            }

            return defaultSubCategory;
        }

        public Category getCategory() {
            return mCategory;
        }

        /**
         * Returns the localized search term that getQueryWithAdditionalParameter substitutes for
         * the plain query. None of the five current constants reaches the default branch.
         */
        public String getQueryTerm(Context context) throws Exception {
            switch (this) {
                case ALL:
                    return context.getString(R.string.search_term_schedule_all);
                case APP_DEVELOPMENT:
                    return context.getString(R.string.search_term_schedule_app_development);
                case INFRA_OPS:
                    return context.getString(R.string.search_term_schedule_infra_and_ops);
                case DATA_ANALYTICS:
                    return context.getString(R.string.search_term_schedule_data_analytics);
                case SOLUTIONS_SHOWCASE:
                    return context.getString(R.string.search_term_schedule_solutions);
                default:
                    return null;
            }
        }

        /**
         * Returns a string resource id for the track title. The default of 0 is not a resource,
         * and none of the five current constants reaches it.
         */
        public int getResourceTitle() {
            switch (this) {
                case ALL:
                    return R.string.schedule_track_all;
                case APP_DEVELOPMENT:
                    return R.string.schedule_track_app_development;
                case INFRA_OPS:
                    return R.string.schedule_track_infra_and_ops;
                case DATA_ANALYTICS:
                    return R.string.schedule_track_data_analytics;
                case SOLUTIONS_SHOWCASE:
                    return R.string.schedule_track_solutions;
                default:
                    return 0;
            }
        }
    }

    /**
     * Carries the post screen's title, the hashtags to attach and whether a photo is mandatory.
     * getPostCardConfiguration fills it in, and a SingleFABConfiguration holds it.
     */
    public static class PostCardConfiguration implements Serializable {
        private static final long serialVersionUID = -2435363356200619531L;

        /* Activity configuration */
        private String mActivityTitle;

        /* Card configuration */
        private List<String> mHashtags;
        private boolean mIsPhotoRequired;

        public boolean hasHashtags() {
            // An empty list still counts as having hashtags, because only null means none.
            return mHashtags != null;
        }

        public List<String> getHashtags() {
            return mHashtags;
        }

        public void setHashtags(List<String> hashtags) {
            this.mHashtags = hashtags;
        }

        /**
         * Arrays.asList gives a fixed-size list backed by the arguments, so adding to or removing
         * from getHashtags afterwards throws.
         */
        public void setHashtags(String... hashtags) {
            mHashtags = Arrays.asList(hashtags);
        }

        public boolean isPhotoRequired() {
            return mIsPhotoRequired;
        }

        public void setIsPhotoRequired(boolean photoRequired) {
            mIsPhotoRequired = photoRequired;
        }

        public String getActivityTitle() {
            return mActivityTitle;
        }

        public void setActivityTitle(String activityTitle) {
            this.mActivityTitle = activityTitle;
        }
    }

    /**
     * Holds the settings shared by single and multiple FABs. Until they are set, the FAB is
     * disabled with icon 0 and a null label.
     */
    public static abstract class FABConfiguration implements Serializable {
        private static final long serialVersionUID = -1056644119330023121L;

        /* FAB configuration */
        private boolean mIsEnabled;
        private int mFabIcon;
        private String mFabLabel;

        public boolean isEnabled() {
            return mIsEnabled;
        }

        public void setIsEnabled(boolean isEnabled) {
            this.mIsEnabled = isEnabled;
        }

        public int getFabIcon() {
            return mFabIcon;
        }

        public void setFabIcon(int fabIcon) {
            this.mFabIcon = fabIcon;
        }

        public String getFabLabel() {
            return mFabLabel;
        }

        public void setFabLabel(String fabLabel) {
            this.mFabLabel = fabLabel;
        }
    }

    /**
     * Holds one post configuration. It stays null for the disabled default built by
     * getPostCardConfiguration.
     */
    public static class SingleFABConfiguration extends FABConfiguration implements Serializable {
        private static final long serialVersionUID = 2890954149341508084L;

        /* Apply configurations */
        private PostCardConfiguration mPostCardConfiguration;

        public PostCardConfiguration getPostCardConfiguration() {
            return mPostCardConfiguration;
        }

        public void setPostCardConfiguration(PostCardConfiguration postCardConfiguration) {
            this.mPostCardConfiguration = postCardConfiguration;
        }
    }

    /**
     * Starts with an empty mutable list. setPostCardConfigurations replaces that list, and later
     * adds or removes then act on whatever list was passed in.
     */
    public static class MultipleFABConfiguration extends FABConfiguration implements Serializable {
        private static final long serialVersionUID = 6444681910713661908L;

        /* Apply configurations */
        private List<SingleFABConfiguration> mPostCardConfigurations = new ArrayList<>();

        public List<SingleFABConfiguration> getPostCardConfigurations() {
            return mPostCardConfigurations;
        }

        public void setPostCardConfigurations(List<SingleFABConfiguration> postCardConfigurations) {
            this.mPostCardConfigurations = postCardConfigurations;
        }

        public void addPostCardConfigurations(SingleFABConfiguration cardConfiguration) {
            mPostCardConfigurations.add(cardConfiguration);
        }

        /**
         * A position below zero or above the current size throws IndexOutOfBoundsException.
         */
        public void addPostCardConfigurations(int position, SingleFABConfiguration cardConfiguration) {
            mPostCardConfigurations.add(position, cardConfiguration);
        }

        /**
         * Removal matches by equals, which these configuration classes do not override, so only
         * the same instance is removed.
         */
        public void removePostCardConfigurations(SingleFABConfiguration cardConfiguration) {
            mPostCardConfigurations.remove(cardConfiguration);
        }
    }

    /**
     * The target keys are the HTML link targets "_self", for opening in place, and "_blank", for
     * opening in a new window.
     */
    public static enum HrefType {

        QUERY("_self"),
        LINK("_blank"),
        ;

        private final String mTargetKey;

        HrefType(String target) {
            this.mTargetKey = target;
        }

        /**
         * Matches without regard to case. A null or unknown target returns null.
         */
        public static HrefType getTarget(String target) {
            for (HrefType value : HrefType.values()) {
                if (value.getTargetKey().equalsIgnoreCase(target)) {
                    return value;
                }
            }
            return null;
        }

        public String getTargetKey() {
            return mTargetKey;
        }
    }

    /**
     * getScreenType returns eight of these and never returns CARDS_SEARCH, CARDS_RELATED or
     * CARD_OPENED.
     */
    public enum ScreenType {
        SEPARATED_CARDS_LIST,
        PINNED_CARDS_LIST,
        CARDS_LIST,
        CALENDAR_EVENTS,
        CARDS_SWIPE,
        CARDS_SEARCH,
        CARDS_RELATED,
        CARD_OPENED,
        WEBVIEW,
        TEXTVIEW,
        DIALOG,
    }
}
