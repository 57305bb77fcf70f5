package br.com.lanlelio.smartcanvas.utils;

import android.graphics.Color;
import android.graphics.ColorFilter;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.PaintDrawable;
import android.graphics.drawable.StateListDrawable;
import android.util.StateSet;

import br.com.lanlelio.smartcanvas.models.themes.CustomColor;
import br.com.lanlelio.smartcanvas.models.themes.Theme;

/**
 * Drawable Utils class: state colours, colour filters and tinted drawables for theming.
 */
public class DrawableUtils {

    /**
     * The states the themed views use, in ColorStateList order (first match wins): disabled, then
     * the highlighted ones (pressed, selected, checked), then the catch-all. createStateColors
     * gives the colours index for index.
     */
    public static final int[][] STATES = {
            {-android.R.attr.state_enabled},
            {android.R.attr.state_pressed},
            {android.R.attr.state_selected},
            {android.R.attr.state_checked},
            StateSet.WILD_CARD
    };

    public static int[] createStateColors(int normal, int highlighted, int disabled) {
        return new int[]{disabled, highlighted, highlighted, highlighted, normal};
    }

    public static ColorFilter createColorFilter(int color, PorterDuff.Mode mode) {
        return new PorterDuffColorFilter(color, mode);
    }

    /**
     * A tint: the drawable's shape in the given colour (alpha included).
     */
    public static ColorFilter createColorFilter(int color) {
        return createColorFilter(color, PorterDuff.Mode.SRC_IN);
    }

    public static ColorFilter createContrastColorFilter(CustomColor.Contrast contrast, Theme.ViewType viewType) {
        return createColorFilter(contrast.getContrastColor(viewType));
    }

    /**
     * A drawable that was themed before is themed again from the drawable it wraps, so repeated
     * theme passes re-colour it instead of nesting it deeper each time.
     */
    public static Drawable createStateListDrawable(Drawable base, CustomColor.Contrast contrast, int[][] states, int[] colors) {
        if (base instanceof ColorFilterStateListDrawable) base = base.getCurrent();
        return new ColorFilterStateListDrawable(base, contrast, states, colors);
    }

    /**
     * The current background (or a plain rectangle if there is none) in the given colour, in the
     * highlighted colour when pressed, selected or checked, and in the disabled colour when
     * disabled. A null highlighted or disabled colour reuses the normal one.
     */
    public static Drawable createBackgroundDrawable(Drawable current, CustomColor.Contrast contrast, int color,
                                                    Integer highlightedColor, Integer disabledColor) {
        return createStateListDrawable(current != null ? current : new PaintDrawable(Color.WHITE), contrast, STATES,
                createStateColors(color,
                        highlightedColor != null ? highlightedColor : color,
                        disabledColor != null ? disabledColor : color));
    }

    /**
     * Tints the drawable itself (mutated first, so other users of its resource keep their colour)
     * and returns it.
     */
    public static Drawable tintDrawable(Drawable drawable, int color) {
        drawable.mutate().setColorFilter(createColorFilter(color));
        return drawable;
    }

    public static Drawable tintDrawable(Drawable drawable, CustomColor.Contrast contrast, Theme.ViewType viewType) {
        return tintDrawable(drawable, contrast.getContrastColor(viewType));
    }

    /**
     * Shows one drawable with a colour filter chosen by the view's state, and remembers the
     * contrast it was themed for (ThemedLayoutInflateUtils.findContrast reads it back). A null
     * base draws nothing and only carries the contrast.
     */
    public static class ColorFilterStateListDrawable extends StateListDrawable {

        private final CustomColor.Contrast contrast;
        private final int[][] states;
        private final int[] colors;

        private ColorFilterStateListDrawable(Drawable base, CustomColor.Contrast contrast, int[][] states, int[] colors) {
            this.contrast = contrast;
            this.states = states;
            this.colors = colors;
            if (base != null) {
                addState(StateSet.WILD_CARD, base.mutate());
            }
            onStateChange(getState());
        }

        public CustomColor.Contrast getContrast() {
            return contrast;
        }

        @Override
        protected boolean onStateChange(int[] stateSet) {
            boolean changed = super.onStateChange(stateSet);
            // The super constructor calls this before the fields are set.
            for (int i = 0; states != null && i < states.length; i++) {
                if (StateSet.stateSetMatches(states[i], stateSet)) {
                    setColorFilter(createColorFilter(colors[i]));
                    return true;
                }
            }
            return changed;
        }
    }
}
