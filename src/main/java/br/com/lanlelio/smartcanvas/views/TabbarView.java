/*
 * Gives a TabLayout background, tab text and selected-indicator colors taken from one stored
 * CustomColor and a ViewType. The setters only store these values unless `update` is true; the
 * stored values are then applied by updateTabbarColor, and again after inflation. The getters fall
 * back to WHITE and SECONDARY while nothing has been set.
 */
package br.com.lanlelio.smartcanvas.views;

import android.content.Context;
import android.content.res.ColorStateList;
import android.support.design.widget.TabLayout;
import android.util.AttributeSet;
import android.util.Log;

import br.com.lanlelio.smartcanvas.models.themes.CustomColor;
import br.com.lanlelio.smartcanvas.models.themes.Theme;
import br.com.lanlelio.smartcanvas.models.themes.Theme.ViewType;
import br.com.lanlelio.smartcanvas.utils.DrawableUtils;

public class TabbarView extends TabLayout {

    /**
     * Stays null until a setter runs; refreshView checks it directly, but the getters substitute
     * WHITE.
     */
    private CustomColor mColor;
    private ViewType mDefaultViewType;

    public TabbarView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public TabbarView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public TabbarView(Context context) {
        super(context);
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        // When a color was already set before inflation finished, only the tab text and indicator
        // are recolored here, not the background.
        refreshView();
    }

    private void refreshView() {
        if (mColor != null) {
            colorizeTabbar(getContrast(), getDefaultViewType());
        }
    }

    /**
     * A null theme maps to GRAY, which differs from the never-set state that reads as WHITE.
     */
    public void setTabbarTheme(final Theme theme, boolean update) {
        setTabbarColor(theme != null ? theme.getToolbarColor() : CustomColor.GRAY, update);
    }

    public void setTabbarColor(final CustomColor customColor, boolean update) {
        this.mColor = customColor;

        if (update) {
            updateTabbarColor();
        }
    }

    public void setTabbarDefaultViewType(ViewType viewType, boolean update) {
        this.mDefaultViewType = viewType;

        if (update) {
            updateTabbarColor();
        }
    }

    /**
     * Any exception while coloring is printed and swallowed, so the log line runs only when
     * coloring succeeded.
     */
    public void updateTabbarColor() {
        try {
            setBackgroundColor(getColor());
            colorizeTabbar(getContrast(), getDefaultViewType());
            Log.i(getClass().getSimpleName(), "UPDATING_TABBAR_COLOR: " + getCustomColor().getHexColor() + " -> " + getContrast().name());
        } catch (Exception ignored) {
            ignored.printStackTrace();
        }
    }


    public CustomColor getCustomColor() {
        return mColor != null ? mColor : CustomColor.WHITE;
    }

    public int getColor() {
        return getCustomColor().getColor();
    }

    public CustomColor.Contrast getContrast() {
        return getCustomColor().getContrast();
    }

    public ViewType getDefaultViewType() {
        return mDefaultViewType != null ? mDefaultViewType : ViewType.SECONDARY;
    }

    public int getContrastColor(ViewType viewType) {
        return getContrast().getContrastColor(viewType);
    }

    /**
     * The three state colors are the contrast colors of the view type, its most important type and
     * its less important type. Both callers pass getDefaultViewType(), so the indicator gets the
     * same color as the first entry.
     */
    private void colorizeTabbar(CustomColor.Contrast contrast, ViewType viewType) {
        ColorStateList colorStateList = new ColorStateList(
                DrawableUtils.STATES,
                DrawableUtils.createStateColors(
                        contrast.getContrastColor(viewType),
                        contrast.getContrastColor(viewType.getMostImportantViewType()),
                        contrast.getContrastColor(viewType.getLessImportantViewType())));

        setTabTextColors(colorStateList);
        setSelectedTabIndicatorColor(contrast.getContrastColor(getDefaultViewType()));
    }
}
