/*
 * Wraps an ARGB color int together with a Contrast that says whether content drawn over it should
 * be light or dark, and optionally the palette Hue it fills. Instances are built from ints, hex
 * strings, random channels, a Contrast with a ViewType, or theme JSON objects, and Theme stores
 * them per Hue. Contrast turns a ViewType into an alpha-adjusted white, black or gray for text or
 * separators, and getContrastColor delegates to it, using opaque white when no contrast is set.
 * The resource-backed constants need AppHelper ready before this class loads.
 */
package br.com.lanlelio.smartcanvas.models.themes;

import android.graphics.Color;
import android.support.v4.graphics.ColorUtils;

import br.com.lanlelio.smartcanvas.gcpnext.R;
import br.com.lanlelio.smartcanvas.helpers.AppHelper;

import java.io.Serializable;

import org.apache.commons.lang3.RandomUtils;
import org.json.JSONException;
import org.json.JSONObject;

public class CustomColor implements Serializable {

    private static final long serialVersionUID = -1273667644590532178L;

    /**
     * These are shared instances: setColor and setContrast change them for every caller that holds
     * them, so build a new CustomColor when a variant is needed.
     */
    public static final CustomColor TRANSPARENT = new CustomColor(Color.TRANSPARENT);
    public static final CustomColor WHITE = new CustomColor(Color.WHITE);
    public static final CustomColor BLACK = new CustomColor(Color.BLACK);
    public static final CustomColor GRAY = new CustomColor(Color.GRAY);
    public static final CustomColor RED = new CustomColor(Color.RED);
    public static final CustomColor GREEN = new CustomColor(Color.GREEN);
    public static final CustomColor BLUE = new CustomColor(Color.BLUE);
    /**
     * These resource-backed constants are read when the class is first loaded, so
     * AppHelper.getResources() must already work by then.
     */
    public static final CustomColor ACCENT_COLOR = new CustomColor(AppHelper.getResources().getColor(R.color.accent_color));
    public static final CustomColor PRIMARY_COLOR = new CustomColor(AppHelper.getResources().getColor(R.color.primary_color));
    public static final CustomColor SECONDARY_COLOR = new CustomColor(AppHelper.getResources().getColor(R.color.secondary_color));
    public static final CustomColor BACKGROUND_COLOR = new CustomColor(AppHelper.getResources().getColor(R.color.white));

    /**
     * Packed ARGB value in the android.graphics.Color layout; for example opaque red is
     * 0xFFFF0000.
     */
    private int mColor;
    /**
     * Tone to draw on top of mColor, not the tone of mColor itself, since getContrastColor reads
     * its base color. It can become null through setContrast, and is then treated as white.
     */
    private Contrast mContrast;
    /**
     * Palette slot this color was read for; it stays null unless a hue id or JSON object was
     * given.
     */
    private Theme.Hue mPaletteHue;

    public CustomColor(RandomUtils rand) {
        // Color.rgb fixes alpha at 0xFF, so the random color is always opaque.
        this.mColor = Color.rgb(RandomUtils.nextInt(0, 255), RandomUtils.nextInt(0, 255), RandomUtils.nextInt(0, 255));
        this.mContrast = Contrast.UNKNOWN;
        this.mPaletteHue = null;
    }

    public CustomColor(int color) {
        this.mColor = color;
        this.mContrast = Contrast.UNKNOWN;
        this.mPaletteHue = null;
    }

    public CustomColor(String colorHexStr) {
        // Color.parseColor takes forms such as "#RRGGBB" or "#AARRGGBB" and throws
        // IllegalArgumentException on text it cannot read.
        this.mColor = Color.parseColor(colorHexStr);
        this.mContrast = Contrast.UNKNOWN;
        this.mPaletteHue = null;
    }

    public CustomColor(int color, Contrast contrast) {
        this.mColor = color;
        this.mContrast = contrast;
        this.mPaletteHue = null;
    }

    public CustomColor(String colorHexStr, Contrast contrast) {
        this.mColor = Color.parseColor(colorHexStr);
        this.mContrast = contrast;
        this.mPaletteHue = null;
    }

    public CustomColor(String hueId, int color, Contrast contrast) {
        this.mColor = color;
        this.mContrast = contrast;
        this.mPaletteHue = Theme.Hue.getHue(hueId);
    }

    public CustomColor(String hueId, String colorHexStr, Contrast contrast) {
        this.mColor = Color.parseColor(colorHexStr);
        this.mContrast = contrast;
        this.mPaletteHue = Theme.Hue.getHue(hueId);
    }

    /**
     * Expects "value" as a color string and "contrast" as a name accepted by Contrast.getContrast;
     * either one missing throws JSONException. When "id" is absent the hue lookup gets the value
     * text instead, e.g. "#FF0000", which starts with '#' and matches no hue name, so the hue
     * becomes N500.
     */
    public CustomColor(JSONObject colorJson) throws JSONException {
        this.mColor = Color.parseColor(colorJson.getString("value"));
        this.mContrast = Contrast.getContrast(colorJson.getString("contrast"));
        this.mPaletteHue = Theme.Hue.getHue(colorJson.optString("id", colorJson.getString("value")));
    }

    /**
     * Makes the color itself the contrast tone, then stores the opposite contrast so text on it
     * stays readable: LIGHT with PRIMARY gives opaque white with a DARK contrast, and
     * getContrastColor(PRIMARY) then returns black at alpha 0xDD.
     */
    public CustomColor(Contrast contrast, Theme.ViewType viewType) {
        this.mColor = contrast.getContrastColor(viewType);
        this.mContrast = contrast.invert();
        this.mPaletteHue = null;
    }

    public int getColor() {
        return mColor;
    }

    public void setColor(int color) {
        this.mColor = color;
    }

    public Contrast getContrast() {
        return mContrast;
    }

    public void setContrast(Contrast contrast) {
        this.mContrast = contrast;
    }

    public Theme.Hue getHue() {
        return mPaletteHue;
    }

    public int getContrastColor(Theme.ViewType viewType) {
        // A null contrast yields opaque white whatever the view type.
        return (mContrast != null) ? mContrast.getContrastColor(viewType) : WHITE.getColor();
    }

    public int getContrastColor(int alpha) {
        // Replaces only the alpha of the contrast base color, e.g. DARK with alpha 0x80 gives
        // 0x80000000; with no contrast the alpha argument is ignored and opaque white is returned.
        return (mContrast != null) ? ColorUtils.setAlphaComponent(mContrast.getBaseColor().getColor(), alpha) : WHITE.getColor();
    }

    public String getHexColor() {
        // Prints all eight ARGB hex digits, alpha first; a negative int prints as its unsigned
        // bits, so Color.RED becomes "#FFFF0000".
        return String.format("#%08X", mColor);
    }

    public enum Contrast {
        LIGHT(Color.WHITE),
        DARK(Color.BLACK),
        UNKNOWN(Color.GRAY);

        /**
         * Opaque white, black or gray; getContrastColor only swaps its alpha.
         */
        private final Integer mBaseColor;

        Contrast(int baseColor) {
            this.mBaseColor = baseColor;
        }

        public static Contrast getContrast(String contrastStr) {
            // Accepts color names and tone names in any case, so "white" and "Light" both give
            // LIGHT; any other text gives UNKNOWN, and a null string throws NullPointerException
            // from toUpperCase.
            switch (contrastStr.toUpperCase()) {
                case "WHITE":
                case "LIGHT":
                    return LIGHT;
                case "BLACK":
                case "DARK":
                    return DARK;
                default:
                    return UNKNOWN;
            }
        }

        public static Contrast getContrast(int contrastNumber) {
            // The index follows declaration order, 0 LIGHT, 1 DARK, 2 UNKNOWN; anything else gives
            // UNKNOWN rather than an exception.
            return (contrastNumber >= 0 && contrastNumber < Contrast.values().length) ? Contrast.values()[contrastNumber] : UNKNOWN;
        }

        public CustomColor getBaseColor() {
            return new CustomColor(mBaseColor);
        }

        public int getContrastColor(Theme.ViewType viewType) {
            // Alpha falls from PRIMARY down to SEPARATOR and is never higher for DARK than for
            // LIGHT at the same view type; for example UNKNOWN on HINT is gray 0x888888 at alpha
            // 0x70. A null view type returns the base color fully opaque.
            if (viewType != null) {
                switch (viewType) {
                    case PRIMARY:
                        switch (this) {
                            case LIGHT:
                                return ColorUtils.setAlphaComponent(getBaseColor().getColor(), 0xFF);
                            case DARK:
                                return ColorUtils.setAlphaComponent(getBaseColor().getColor(), 0xDD);
                            default:
                            case UNKNOWN:
                                return ColorUtils.setAlphaComponent(getBaseColor().getColor(), 0xEF);
                        }
                    case SECONDARY:
                        switch (this) {
                            case LIGHT:
                                return ColorUtils.setAlphaComponent(getBaseColor().getColor(), 0xB2);
                            case DARK:
                                return ColorUtils.setAlphaComponent(getBaseColor().getColor(), 0x89);
                            default:
                            case UNKNOWN:
                                return ColorUtils.setAlphaComponent(getBaseColor().getColor(), 0x9E);
                        }
                    case HINT:
                        switch (this) {
                            case LIGHT:
                                return ColorUtils.setAlphaComponent(getBaseColor().getColor(), 0x7F);
                            case DARK:
                                return ColorUtils.setAlphaComponent(getBaseColor().getColor(), 0x60);
                            default:
                            case UNKNOWN:
                                return ColorUtils.setAlphaComponent(getBaseColor().getColor(), 0x70);
                        }
                    // Separators use alpha 0x1E for every contrast, so only the base color
                    // differs.
                    case SEPARATOR:
                        switch (this) {
                            case LIGHT:
                                return ColorUtils.setAlphaComponent(getBaseColor().getColor(), 0x1E);
                            case DARK:
                                return ColorUtils.setAlphaComponent(getBaseColor().getColor(), 0x1E);
                            default:
                            case UNKNOWN:
                                return ColorUtils.setAlphaComponent(getBaseColor().getColor(), 0x1E);
                        }
                }
            }

            return getBaseColor().getColor();
        }

        public Contrast invert() {
            // LIGHT and DARK swap, and UNKNOWN maps to itself.
            switch (this) {
                case LIGHT:
                    return DARK;
                case DARK:
                    return LIGHT;
                case UNKNOWN:
                    return UNKNOWN;
            }

            return null;
        }
    }
}
