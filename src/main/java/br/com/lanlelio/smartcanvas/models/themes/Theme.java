/*
 * Holds a theme built from JSON: three color palettes keyed by Hue, optional toolbar, tabbar and
 * menubar colors, and two optional fonts, stamped with the time the object was built. Getters fill
 * gaps in layers: a missing palette entry falls back to the CustomColor constants, a missing bar
 * color to the primary N500 or background N50 entry, and a missing font to Roboto Regular or
 * Roboto Light. The nested enums map ints by declaration order and strings by name to the
 * ViewType, Hue, Font and Palette values that callers pass to these getters and to CustomColor.
 */
package br.com.lanlelio.smartcanvas.models.themes;

import java.io.Serializable;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import org.apache.commons.lang3.StringUtils;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Theme implements Serializable {

    private static final long serialVersionUID = -1473667644590532178L;
    /**
     * Set when this object is constructed, not when the JSON was produced; isUpdated measures age
     * from it.
     */
    private Date mDate;
    private String mId;
    private boolean mIsDefault;
    private Map<Hue, CustomColor> mPrimaryPalette;
    private Map<Hue, CustomColor> mSecondaryPalette;
    private Map<Hue, CustomColor> mBackgroundPalette;
    private CustomColor mToolbarColor;
    private CustomColor mMenubarColor;
    private CustomTypeface.TTF mPrimaryTypeface;
    private CustomTypeface.TTF mSecondaryTypeface;
    private CustomColor mTabbarColor;


    public Theme() {
        // The no-argument theme has empty palettes and no bar colors or fonts, so the palette
        // getters return the CustomColor constants while getAccentColor, getToolbarColor,
        // getTabbarColor, getFirstBackgroundColor and getMenubarColor return null.
        this.mId = "### SCROLL_IF_CONTENTS_NOT_FIT_IN_SCREEN ###";
        this.mIsDefault = true;
        this.mPrimaryPalette = new HashMap<>(Hue.values().length);
        this.mSecondaryPalette = new HashMap<>(Hue.values().length);
        this.mBackgroundPalette = new HashMap<>(Hue.values().length);
        mDate = new Date();
    }

    /**
     * Requires "id", "isDefault" and the three palette objects, each with a "hues" array; a
     * missing key or wrong type throws JSONException and no Theme is built.
     */
    public Theme(JSONObject jsonTheme) throws JSONException {
        this.mId = jsonTheme.getString("id");
        this.mIsDefault = jsonTheme.getBoolean("isDefault");
        this.mPrimaryPalette = new HashMap<>(Hue.values().length);
        JSONArray primaryPaletteHues = jsonTheme.getJSONObject("primaryPalette").getJSONArray("hues");
        for (int i = 0; i < primaryPaletteHues.length(); i++) {
            JSONObject jsonHue = primaryPaletteHues.getJSONObject(i);
            CustomColor color = new CustomColor(jsonHue);
            // Keyed by the hue parsed from each entry, so two entries with the same hue, including
            // entries whose id falls back to N500, leave only the later one.
            this.mPrimaryPalette.put(color.getHue(), color);
        }

        this.mSecondaryPalette = new HashMap<>(Hue.values().length);
        JSONArray secondaryPaletteHues = jsonTheme.getJSONObject("secondaryPalette").getJSONArray("hues");
        for (int i = 0; i < secondaryPaletteHues.length(); i++) {
            JSONObject jsonHue = secondaryPaletteHues.getJSONObject(i);
            CustomColor color = new CustomColor(jsonHue);
            this.mSecondaryPalette.put(color.getHue(), color);
        }

        this.mBackgroundPalette = new HashMap<>(Hue.values().length);
        JSONArray backgroundPaletteHues = jsonTheme.getJSONObject("backgroundPalette").getJSONArray("hues");
        for (int i = 0; i < backgroundPaletteHues.length(); i++) {
            JSONObject jsonHue = backgroundPaletteHues.getJSONObject(i);
            CustomColor color = new CustomColor(jsonHue);
            this.mBackgroundPalette.put(color.getHue(), color);
        }

        // Bar colors and fonts are optional; absent keys leave null so the getters fall back.
        this.mToolbarColor = (jsonTheme.has("toolbarColor")) ? new CustomColor(jsonTheme.getJSONObject("toolbarColor")) : null;
        this.mTabbarColor = (jsonTheme.has("tabbarColor")) ? new CustomColor(jsonTheme.getJSONObject("tabbarColor")) : null;
        this.mMenubarColor = (jsonTheme.has("menubarColor")) ? new CustomColor(jsonTheme.getJSONObject("menubarColor")) : null;
        // An unknown font id also yields null here, and getPrimaryTypeface then uses Roboto
        // Regular.
        this.mPrimaryTypeface = (jsonTheme.has("primaryFont")) ? CustomTypeface.TTF.getCustomTypeface(jsonTheme.getString("primaryFont")) : null;
        this.mSecondaryTypeface = (jsonTheme.has("secondaryFont")) ? CustomTypeface.TTF.getCustomTypeface(jsonTheme.getString("secondaryFont")) : null;
        mDate = new Date();
    }

    public String getId() {
        return mId;
    }

    public boolean isDefaultTheme() {
        return mIsDefault;
    }

    public CustomColor getPrimaryColor() {
        return getPrimaryColorFromHue(Hue.N500);
    }

    public CustomColor getPrimaryHighlightedColor() {
        return getPrimaryColorFromHue(Hue.N800);
    }

    public CustomColor getPrimaryColorFromHue(Hue hue) {
        CustomColor color;

        // A null hue means the accent, which is the primary N500 entry.
        if (hue != null) {
            color = mPrimaryPalette.get(hue);
        } else {
            color = getAccentColor();
        }

        // There is no nearest-hue search: if the palette holds only N500, asking for N800 gives
        // PRIMARY_COLOR, not the N500 entry.
        if (color == null) {
            color = CustomColor.PRIMARY_COLOR;
        }

        return color;
    }

    public CustomColor getSecondaryColor() {
        return getSecondaryColorFromHue(Hue.N500);
    }

    public CustomColor getSecondaryHighlightedColor() {
        return getSecondaryColorFromHue(Hue.N800);
    }

    public CustomColor getSecondaryColorFromHue(Hue hue) {
        CustomColor color;

        if (hue != null) {
            color = mSecondaryPalette.get(hue);
        } else {
            // The null-hue case reads N500 from the primary palette, not from the secondary one.
            color = getAccentColor();
        }

        if (color == null) {
            color = CustomColor.SECONDARY_COLOR;
        }

        return color;
    }

    /**
     * Unlike getBackgroundColorFromHue, this and getLastBackgroundColor return null when the hue
     * is absent.
     */
    public CustomColor getFirstBackgroundColor() {
        return mBackgroundPalette.get(Hue.N50);
    }

    public CustomColor getLastBackgroundColor() {
        return mBackgroundPalette.get(Hue.N700);
    }

    public CustomColor getBackgroundColorFromHue(Hue hue) {
        CustomColor color;

        if (hue != null) {
            color = mBackgroundPalette.get(hue);
        } else {
            color = getFirstBackgroundColor();
        }

        if (color == null) {
            color = CustomColor.BACKGROUND_COLOR;
        }

        return color;
    }

    public CustomColor getColorFromHue(Palette palette, Hue hue) {
        if (palette != null) {
            switch (palette) {
                case PRIMARY:
                    return getPrimaryColorFromHue(hue);
                case SECONDARY:
                    return getSecondaryColorFromHue(hue);
                case BACKGROUND:
                    return getBackgroundColorFromHue(hue);
            }
        }

        // Reached for a null palette, which is treated as PRIMARY.
        return getPrimaryColorFromHue(hue);
    }

    public CustomColor getAccentColor() {
        return mPrimaryPalette.get(Hue.N500);
    }

    public CustomColor getToolbarColor() {
        // Can return null when neither the toolbar color nor the primary N500 entry exists.
        return (mToolbarColor != null) ? mToolbarColor : getAccentColor();
    }

    public CustomColor getTabbarColor() {
        return (mTabbarColor != null) ? mTabbarColor : getAccentColor();
    }

    public CustomColor getMenubarColor() {
        return (mMenubarColor != null) ? mMenubarColor : getFirstBackgroundColor();
    }

    public CustomTypeface getPrimaryTypeface() {
        return (mPrimaryTypeface != null) ? mPrimaryTypeface.getCustomTypeface() : CustomTypeface.TTF.ROBOTO_REGULAR.getCustomTypeface();
    }

    public CustomTypeface getSecondaryTypeface() {
        return (mSecondaryTypeface != null) ? mSecondaryTypeface.getCustomTypeface() : CustomTypeface.TTF.ROBOTO_LIGHT.getCustomTypeface();
    }

    public CustomTypeface getTypeface(Font font) {
        if (font != null) {
            switch (font) {
                case PRIMARY:
                    return getPrimaryTypeface();
                case SECONDARY:
                    return getSecondaryTypeface();
            }
        }

        return getPrimaryTypeface();
    }

    public Date getDate() {
        return mDate;
    }

    public boolean isUpdated() {
        // True while the age is at most 64 minutes: a theme built 64 minutes ago still counts, one
        // built 65 minutes ago does not.
        return System.currentTimeMillis() - mDate.getTime() <= TimeUnit.MINUTES.toMillis(64L);
    }

    public enum ViewType {
        PRIMARY,
        SECONDARY,
        HINT,
        SEPARATOR;

        /**
         * The index follows declaration order, 0 PRIMARY to 3 SEPARATOR; out of range gives null.
         */
        public static ViewType getViewType(int viewTypeNumber) {
            return (viewTypeNumber >= 0 && viewTypeNumber < ViewType.values().length) ? ViewType.values()[viewTypeNumber] : null;
        }

        public static ViewType getViewType(String viewTypeId) {
            // Names match ignoring case; null or unknown text gives null.
            return ((viewTypeId != null) && viewTypeId.equalsIgnoreCase(ViewType.PRIMARY.name())) ? ViewType.PRIMARY :
                    ((viewTypeId != null) && viewTypeId.equalsIgnoreCase(ViewType.SECONDARY.name())) ? ViewType.SECONDARY :
                        ((viewTypeId != null) && viewTypeId.equalsIgnoreCase(ViewType.HINT.name())) ? ViewType.HINT :
                        ((viewTypeId != null) && viewTypeId.equalsIgnoreCase(ViewType.SEPARATOR.name())) ? ViewType.SEPARATOR : null;
        }

        public ViewType getMostImportantViewType() {
            // A lower ordinal means more important: HINT gives SECONDARY, and PRIMARY stays
            // PRIMARY at the top.
            return ViewType.values()[Math.max(0, this.ordinal() - 1)];
        }

        public ViewType getLessImportantViewType() {
            // Steps toward SEPARATOR and stops there, so SEPARATOR returns itself.
            return ViewType.values()[Math.min(this.ordinal() + 1, ViewType.values().length - 1)];
        }
    }

    public enum Hue {
        /**
         * Ordinals run from 0 for N50 to 13 for A700, which is what getHue(int) indexes.
         */
        N50, N100, N200, N300, N400, N500, N600, N700, N800, N900, A100, A200, A400, A700;

        public static Hue getHue(int hueNumber) {
            try {
                return (hueNumber >= 0 && hueNumber < Hue.values().length) ? Hue.values()[hueNumber] : null;
            } catch (Throwable t) {
                t.printStackTrace();
            }
            return null;
        }

        public static Hue getHue(String hueId) {
            try {
                for (Hue hue : Hue.values()) {
                    // A leading digit is read as a numeric hue, so "500" becomes "N500" and
                    // resolves to N500. The check does not depend on the loop variable, so it
                    // decides on the first pass; "a200" matches A200 by name, ignoring case.
                    if (!StringUtils.isEmpty(hueId) && Character.isDigit(hueId.charAt(0))) {
                        return getHue(StringUtils.join(new String[]{"N", hueId}));
                    } else if (hue.name().equalsIgnoreCase(hueId)) {
                        return hue;
                    }
                }
            } catch (Throwable t) {
                t.printStackTrace();
            }
            // Every miss, including null, empty or "123" (tried as "N123"), ends at N500 rather
            // than null, unlike getHue(int).
            return N500;
        }
    }

    public enum Font {
        PRIMARY,
        SECONDARY;

        public static Font getFont(int fontNumber) {
            // Index 0 is PRIMARY and 1 is SECONDARY; anything else, like a null or unknown name
            // below, gives null.
            return (fontNumber >= 0 && fontNumber < Font.values().length) ? Font.values()[fontNumber] : null;
        }

        public static Font getFont(String fontId) {
            return ((fontId != null) && fontId.equalsIgnoreCase(Font.PRIMARY.name())) ? Font.PRIMARY :
                    ((fontId != null) && fontId.equalsIgnoreCase(Font.SECONDARY.name())) ? Font.SECONDARY : null;
        }
    }

    public enum Palette {
        PRIMARY,
        SECONDARY,
        BACKGROUND;

        public static Palette getPalette(int paletteNumber) {
            // Index 0 is PRIMARY, 1 SECONDARY and 2 BACKGROUND; out of range or unknown names give
            // null, which getColorFromHue treats as PRIMARY.
            return (paletteNumber >= 0 && paletteNumber < Palette.values().length) ? Palette.values()[paletteNumber] : null;
        }

        public static Palette getPalette(String paletteId) {
            return ((paletteId != null) && paletteId.equalsIgnoreCase(Palette.PRIMARY.name())) ? Palette.PRIMARY :
                    ((paletteId != null) && paletteId.equalsIgnoreCase(Palette.SECONDARY.name())) ? Palette.SECONDARY :
                            ((paletteId != null) && paletteId.equalsIgnoreCase(Palette.BACKGROUND.name())) ? Palette.BACKGROUND : null;
        }
    }

}
