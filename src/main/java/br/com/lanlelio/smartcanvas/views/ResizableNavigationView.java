/*
 * Sizes a navigation drawer to the screen and recolors it from a stored color and view type. After
 * construction, a posted task sets the width to the screen width minus the action bar height,
 * capped at 400dp on tablets or 320dp otherwise. Setting a theme or default view type stores state
 * and may recolor at once, and every layout pass reapplies the colors once a color exists. Menu
 * items are shown or hidden per user through Category lookups, and helpers find the checked item
 * and the inner menu view.
 */
package br.com.lanlelio.smartcanvas.views;

import android.content.Context;
import android.content.res.ColorStateList;
import android.content.res.Configuration;
import android.support.design.internal.NavigationMenuView;
import android.support.design.widget.NavigationView;
import android.support.v4.widget.DrawerLayout;
import android.util.AttributeSet;
import android.util.Log;
import android.util.TypedValue;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;

import br.com.lanlelio.smartcanvas.gcpnext.R;
import br.com.lanlelio.smartcanvas.models.menus.Category;
import br.com.lanlelio.smartcanvas.models.themes.CustomColor;
import br.com.lanlelio.smartcanvas.models.themes.Theme;
import br.com.lanlelio.smartcanvas.models.user.User;
import br.com.lanlelio.smartcanvas.utils.DrawableUtils;
import br.com.lanlelio.smartcanvas.utils.ResourceUtils;
import br.com.lanlelio.smartcanvas.utils.WindowUtils;

/**
 * Navigation view that adapts its layout width to the screen size.
 *
 * The width is the screen dimension minus the toolbar height, limited to:
 *
 * - Phone
 *   - width: at most 320dp
 * - Tablets:
 *   - width: at most 400dp
 *
 */
public class ResizableNavigationView extends NavigationView {

	/**
	 * Stays null until a theme is set; getters then fall back to white, and onLayout skips
	 * recoloring.
	 */
	private CustomColor mColor;
	/**
	 * When null, getDefaultViewType falls back to SECONDARY.
	 */
	private Theme.ViewType mDefaultViewType;

	private static final int MAX_TABLET_WIDTH = 400;
	private static final int MAX_SMARTPHONE_WIDTH  = 320;

	public ResizableNavigationView(Context context) {
		super(context);
		init();
	}

	public ResizableNavigationView(Context context, AttributeSet attrs) {
		super(context, attrs);
		init();
	}

	public ResizableNavigationView(Context context, AttributeSet attrs, int defStyleAttr) {
		super(context, attrs, defStyleAttr);
		init();
	}

	@Override
	protected void onLayout(boolean changed, int l, int t, int r, int b) {
		// Colors are applied before super.onLayout on each layout, but only after
		// setNavigationViewTheme has stored a color.
		if(mColor != null){
			updateNavigationViewColor(true, true);
		}
		super.onLayout(changed, l, t, r, b);
	}

	private void init() {
		// Runs after the current message, when layout params from the parent exist; the cast
		// requires a DrawerLayout parent.
		post(new Runnable() {
			@Override
			public void run() {
				WindowUtils windowUtils = WindowUtils.getInstance(getContext());
				final int toolbarHeight = ResourceUtils.getOrCreateInstance(getContext()).getActionBarHeight();
				DrawerLayout.LayoutParams layoutParams = (DrawerLayout.LayoutParams) getLayoutParams();
				// Both orientations compute the same width, and any other value leaves it
				// unchanged. Example: a 1080px screen with a 168px action bar on a phone at
				// density 3 gives min(912, 960) = 912px.
				switch (windowUtils.getOrientation()) {
					case Configuration.ORIENTATION_PORTRAIT:
						layoutParams.width = calculateWidth(windowUtils.getScreenWidth() - toolbarHeight,
							getMaxWidth(windowUtils));
						break;
					case Configuration.ORIENTATION_LANDSCAPE:
						layoutParams.width = calculateWidth(windowUtils.getScreenWidth() - toolbarHeight,
							getMaxWidth(windowUtils));
						break;
					default:
						break;
				}
				// Reassigning the params makes the new width take effect.
				setLayoutParams(layoutParams);
			}
		});
	}

	public static Theme.ViewType getCheckedViewType(ResizableNavigationView navigationView) {
		return navigationView.getDefaultViewType().getMostImportantViewType();
	}

	public static Theme.ViewType getDefaultViewType(ResizableNavigationView navigationView) {
		return navigationView.getDefaultViewType();
	}

	public static Theme.ViewType getHintViewType(ResizableNavigationView navigationView) {
		return navigationView.getDefaultViewType().getLessImportantViewType();
	}

	/**
	 * Returns the smaller value; on a tie the cap is returned, which is the same number.
	 */
	private int calculateWidth(int defaultWidth, int maxWidth) {
		if (defaultWidth < maxWidth) {
			return defaultWidth;
		} else {
			return maxWidth;
		}
	}

	private int getMaxWidth(WindowUtils windowUtils) {
		// The cap is in dp and is converted to pixels so it can be compared with the screen width.
		return windowUtils.toPixels(TypedValue.COMPLEX_UNIT_DIP, windowUtils.isTablet() ? MAX_TABLET_WIDTH :
			MAX_SMARTPHONE_WIDTH);
	}

	public void showFakeDebugCards(boolean show) {
		Menu menu = getMenu();
		int groupId = R.id.debug_categories;
		// The debug group is hidden and disabled together, so its items cannot be clicked while
		// hidden.
		menu.setGroupVisible(groupId, show);
		menu.setGroupEnabled(groupId, show);
	}

	public void updateMenuItemsVisibility(User user) {
		Menu menu = getMenu();
		if (menu != null) {
			// Only top-level items are visited, and each item's visibility and enabled state both
			// follow its Category's rule for this user.
			for (int i = 0; i < menu.size(); i++) {
				MenuItem menuItem = menu.getItem(i);
				Category category = Category.findCategoryByMenuItem(menuItem);
				boolean isVisible = category.isVisible(getContext(), user);
				menuItem.setVisible(isVisible);
				menuItem.setEnabled(isVisible);
			}
		}
	}

	public MenuItem getSelectedMenuItem() {
		Menu menu = getMenu();
		if (menu != null) {
			// Returns the first checked top-level item, or null if none is checked or there is no
			// menu.
			for(int i = 0; i < menu.size(); i++) {
				MenuItem item = menu.getItem(i);
				if(item.isChecked()) {
					return item;
				}
			}
		}
		return null;
	}

	public void setSelectedMenuItem(MenuItem menuItem) {
		menuItem.setChecked(true);
	}

	public View getHeaderView() {
		return super.getHeaderView(0);
	}

	public NavigationMenuView getNavigationMenuView() {
		// Returns the first child that is a NavigationMenuView, or null if there is none.
		for(int i = 0; i < getChildCount(); i++) {
			View view = getChildAt(i);
			if(view instanceof NavigationMenuView) {
				return (NavigationMenuView) view;
			}
		}
		return null;
	}

	public void setNavigationViewTheme(Theme theme, boolean autoUpdate) {
		// A null theme falls back to gray, unlike the white fallback used when no color was ever
		// set.
		setNavigationViewColor(theme != null ? theme.getMenubarColor() : CustomColor.GRAY, autoUpdate);
	}

	private void setNavigationViewColor(CustomColor color, boolean autoUpdate) {
		mColor = color;
		if(autoUpdate) {
			updateNavigationViewColor(true, true);
		}
	}

	public void updateNavigationViewColor(boolean updateBackground, boolean updateChildren) {
		// Any exception is printed and swallowed, so a failure can leave the background updated
		// but the tints not.
		try {
			if (updateBackground) {
				setBackgroundColor(getColor());
			}
			if (updateChildren) {
				colorizeNavigationView(getContrast());
			}

			Log.i(getClass().getSimpleName(), "UPDATING_TOOLBAR_COLOR: " + getCustomColor().getHexColor() + " -> " + getContrast().name());
		}catch (Exception e){
			e.printStackTrace();
		}
	}

	public CustomColor getCustomColor(){
		return mColor != null ? mColor : CustomColor.WHITE;
	}

	public int getColor() {
		return getCustomColor().getColor();
	}

	public CustomColor.Contrast getContrast(){
		return getCustomColor().getContrast();
	}

	public void setNavigationViewDefaultViewType(Theme.ViewType viewType, boolean autoUpdate) {
		mDefaultViewType = viewType;
		if(autoUpdate) {
			updateNavigationViewColor(true, true);
		}
	}

	public Theme.ViewType getDefaultViewType() {
		// The checked and hint view types are derived from this value, so changing it shifts all
		// three item tints.
		return mDefaultViewType != null ? mDefaultViewType : Theme.ViewType.SECONDARY;
	}

	public int getContrastColor(Theme.ViewType viewType) {
		return getContrast().getContrastColor(viewType);
	}

	private void colorizeNavigationView(CustomColor.Contrast contrast) {
		// The checked tint uses the most important view type derived from the default, and the
		// hint tint uses the less important one.
		Integer checkedColor = contrast.getContrastColor(getCheckedViewType(this));
		Integer defaultColor = contrast.getContrastColor(getDefaultViewType(this));
		Integer hintColor = contrast.getContrastColor(getHintViewType(this));

		// The argument order (default, checked, hint) must match the state order in
		// DrawableUtils.STATES, since both are passed to ColorStateList.
		int[] colors = DrawableUtils.createStateColors(defaultColor, checkedColor, hintColor);

		setItemIconTintList(new ColorStateList(DrawableUtils.STATES, colors));
		setItemTextColor(new ColorStateList(DrawableUtils.STATES, colors));
	}
}
