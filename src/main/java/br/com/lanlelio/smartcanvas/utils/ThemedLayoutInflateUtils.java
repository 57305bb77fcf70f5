/*
 * Builds each view during layout inflation and then restyles it from custom XML attributes and the
 * current theme. onCreateView calls createView, which tries the pager and drawer subclasses, then
 * the activity's own factory, then the activity delegate, and finally LayoutInflater.createView
 * across a list of package prefixes. It then calls applyThemeToView, which reads the view's
 * attributes into the one shared ViewThemeConfigs instance, applies them in applyThemeConfigs and
 * resets the instance. Because that instance is reused for every inflated view, each view must be
 * loaded, applied and reset before the next one starts. The static tint, background, typeface,
 * alpha and contrast helpers do the drawing changes and print any exception instead of throwing
 * it.
 */
package br.com.lanlelio.smartcanvas.utils;

import android.content.Context;
import android.content.res.ColorStateList;
import android.content.res.TypedArray;
import android.graphics.PorterDuff;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.support.v4.graphics.ColorUtils;
import android.support.v4.view.LayoutInflaterFactory;
import android.support.v4.view.ViewCompat;
import android.support.v7.widget.SearchView;
import android.util.AttributeSet;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import br.com.lanlelio.smartcanvas.activities.base.BaseActivity;
import br.com.lanlelio.smartcanvas.gcpnext.R;
import br.com.lanlelio.smartcanvas.helpers.AppHelper;
import br.com.lanlelio.smartcanvas.managers.ThemeManager;
import br.com.lanlelio.smartcanvas.models.themes.CustomColor;
import br.com.lanlelio.smartcanvas.models.themes.CustomTypeface;
import br.com.lanlelio.smartcanvas.models.themes.Theme;
import br.com.lanlelio.smartcanvas.views.ResizableNavigationView;
import br.com.lanlelio.smartcanvas.views.TabbarView;
import br.com.lanlelio.smartcanvas.views.ToolbarView;
import br.com.lanlelio.smartcanvas.views.hacks.DrawerLayoutHack;
import br.com.lanlelio.smartcanvas.views.hacks.ViewPagerHack;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

import me.zhanghai.android.materialprogressbar.HorizontalProgressDrawable;
import me.zhanghai.android.materialprogressbar.IndeterminateHorizontalProgressDrawable;
import me.zhanghai.android.materialprogressbar.IndeterminateProgressDrawable;

import org.apache.commons.lang3.reflect.FieldUtils;

/**
 * Installed as the inflater factory, so every tag the inflater meets passes through onCreateView.
 * The same object keeps its theme and its configs holder for all of those views.
 */
public class ThemedLayoutInflateUtils implements LayoutInflaterFactory {

    /**
     * Prefixes tried in order when no factory produced the view. The empty prefix comes first so
     * that fully qualified tag names, such as custom view classes, resolve as written. After that
     * come the framework packages and then the app's views and views.hacks packages.
     */
    private static final String[] viewPrefixes = {"", "android.app.", "android.view.", "android.widget.", "android.webkit.", AppHelper.getPackageName2() + ".views.", AppHelper.getBasePackageName() + ".views.", AppHelper.getPackageName2() + ".views.hacks.", AppHelper.getBasePackageName() + ".views.hacks."};
    /**
     * May be null when the no-argument constructor is used. In that case createView only uses
     * LayoutInflater.from(context), and toast and snackbar messages are skipped.
     */
    private final BaseActivity activity;
    /**
     * A single mutable holder shared by every view this factory inflates; applyThemeToView resets
     * it after each use.
     */
    private final ViewThemeConfigs configs;
    /**
     * Never null once the constructor finishes, so applyThemeConfigs calls it without null checks.
     */
    private Theme theme;

    public ThemedLayoutInflateUtils() {
        this(null);
    }

    public ThemedLayoutInflateUtils(BaseActivity activity) {
        this.activity = activity;
        this.configs = new ViewThemeConfigs();
        // An activity's own current theme takes precedence over the global ThemeManager theme. A
        // default Theme is the last fallback, so both sources may return null safely.
        this.theme = (this.activity != null) ? this.activity.getCurrentTheme() : ThemeManager.getInstance().getTheme();
        if (this.theme == null) this.theme = new Theme();

        Log.i(this.getClass().getSimpleName(), "USING_THEME: " + this.theme.getId());
    }

    /**
     * Builds three state colors: the normal color, the highlighted color (or the normal color
     * again when none is given), and the normal color with alpha 128 out of 255, about half
     * opacity. The view type then decides how they are applied. A TextView gets them as text and
     * hint colors, a ProgressBar gets a new material drawable, an ImageView gets a flat filter,
     * and any other view gets a state-list background.
     */
    public static void tintView(View view, CustomColor color, CustomColor colorHighlighted) {
        try {
            int[] colorStates = DrawableUtils.createStateColors(
                    color.getColor(),
                    (colorHighlighted != null) ? colorHighlighted.getColor() : color.getColor(),
                    ColorUtils.setAlphaComponent(color.getColor(), 128)
            );

            if (view instanceof TextView) {
                ((TextView) view).setTextColor(new ColorStateList(DrawableUtils.STATES, colorStates));
                ((TextView) view).setHintTextColor(new ColorStateList(DrawableUtils.STATES, colorStates));
            }

            else if (view instanceof ProgressBar) {
                Drawable indeterminateProgressDrawable = null;
                if (((ProgressBar) view).isIndeterminate()) {
                    // Equal minimum width and height select the circular spinner; otherwise the
                    // horizontal bar is used. For example, a 48x48 bar becomes circular, while a
                    // 200x4 bar becomes horizontal. A bar with no minimum size has 0 == 0 and also
                    // gets the circular drawable.
                    if (ViewCompat.getMinimumWidth(view) == ViewCompat.getMinimumHeight(view))
                        indeterminateProgressDrawable = new IndeterminateProgressDrawable(view.getContext());
                    else indeterminateProgressDrawable = new IndeterminateHorizontalProgressDrawable(view.getContext());
                    ((ProgressBar) view).setIndeterminateDrawable(indeterminateProgressDrawable);
                } else {
                    // A determinate bar always gets the horizontal drawable, and it is set as the
                    // progress drawable rather than the indeterminate one.
                    indeterminateProgressDrawable = new HorizontalProgressDrawable(view.getContext());
                    ((ProgressBar) view).setProgressDrawable(indeterminateProgressDrawable);
                }

                // SRC_IN keeps the drawable's own shape and alpha but replaces every painted pixel
                // with the tint color.
                indeterminateProgressDrawable.setColorFilter(DrawableUtils.createColorFilter(color.getColor(), PorterDuff.Mode.SRC_IN));
            }

            else if (view instanceof ImageView) {
                ((ImageView) view).setColorFilter(DrawableUtils.createColorFilter(color.getColor(), PorterDuff.Mode.SRC_ATOP));
            }

            else {
                // Views with no text, progress or image content wrap their current background in a
                // state list. The color's contrast is stored in that state list along with the
                // three state colors.
                view.setBackgroundDrawable(DrawableUtils.createStateListDrawable(view.getBackground(), color.getContrast(), DrawableUtils.STATES, colorStates));
            }

        } catch (Exception ex) {
            // Printing instead of rethrowing means inflation goes on, but the view may be left
            // only partly tinted.
            ex.printStackTrace();
        }
    }

    /**
     * Combines the existing background with the new color. A missing highlight is passed on as
     * null rather than reusing the normal color.
     */
    public static void applyBackgroundColor(View view, CustomColor color, CustomColor colorHighlighted) {
        try {
            Drawable transitionDrawable = DrawableUtils.createBackgroundDrawable(
                    view.getBackground(),
                    color.getContrast(),
                    color.getColor(),
                    (colorHighlighted != null) ? colorHighlighted.getColor() : null,
                    null
            );
            view.setBackgroundDrawable(transitionDrawable);
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    public static void setViewAlpha(View view, float opacity) {
        try {
            view.setAlpha(opacity);
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Keeps the current style bits, such as bold or italic, and swaps only the family. A view with
     * no typeface yet is treated as Typeface.NORMAL.
     */
    public static void applyTypeface(TextView view, CustomTypeface typeface) {
        try {
            int typefaceStyle = Typeface.NORMAL;
            if (view.getTypeface() != null) typefaceStyle = view.getTypeface().getStyle();
            view.setTypeface(typeface.getTypeface(typefaceStyle));
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * With multiState the second and third states use the colors of the view type's more and less
     * important types. Without it all three states get the same color, so pressed or disabled
     * states look like the normal one.
     */
    public static void applyContrastToView(View view, Theme.ViewType viewType, CustomColor.Contrast contrast, boolean multiState) {
        try {
            int[] colorStates = DrawableUtils.createStateColors(
                    contrast.getContrastColor(viewType),
                    contrast.getContrastColor(multiState ? viewType.getMostImportantViewType() : viewType),
                    contrast.getContrastColor(multiState ? viewType.getLessImportantViewType() : viewType)
            );
            view.setBackgroundDrawable(DrawableUtils.createStateListDrawable(view.getBackground(), contrast, DrawableUtils.STATES, colorStates));
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Multi-state images get a state-list drawable in place of their image, or of their background
     * when no image is set. Single-state images only get a contrast color filter, and their
     * drawable is left in place.
     */
    public static void applyContrastToImage(ImageView view, Theme.ViewType viewType, CustomColor.Contrast contrast, boolean multiState) {
        try {
            if (multiState) {
                int[] tintStates = DrawableUtils.createStateColors(
                        contrast.getContrastColor(viewType),
                        contrast.getContrastColor(multiState ? viewType.getMostImportantViewType() : viewType),
                        contrast.getContrastColor(multiState ? viewType.getLessImportantViewType() : viewType)
                );

                if (view.getDrawable() != null) {
                    view.setImageDrawable(DrawableUtils.createStateListDrawable(view.getDrawable(), contrast, DrawableUtils.STATES, tintStates));
                } else {
                    view.setBackgroundDrawable(DrawableUtils.createStateListDrawable(view.getBackground(), contrast, DrawableUtils.STATES, tintStates));
                }
            } else {
                view.setColorFilter(DrawableUtils.createContrastColorFilter(contrast, viewType));
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Text gets the same three-state colors as applyContrastToView, while the hint always uses the
     * less important view type's color, whatever multiState says.
     */
    public static void applyContrastToText(TextView view, Theme.ViewType viewType, CustomColor.Contrast contrast, boolean multiState) {
        try {
            int[] colorStates = DrawableUtils.createStateColors(
                    contrast.getContrastColor(viewType),
                    contrast.getContrastColor(multiState ? viewType.getMostImportantViewType() : viewType),
                    contrast.getContrastColor(multiState ? viewType.getLessImportantViewType() : viewType)
            );

            view.setHintTextColor(contrast.getContrastColor(viewType.getLessImportantViewType()));
            view.setTextColor(new ColorStateList(DrawableUtils.STATES, colorStates));

            // Compound drawables are recolored one by one, and null slots are skipped.
            Drawable[] compoundDrawables = view.getCompoundDrawables();
            for (int i = 0; i < compoundDrawables.length; i++) {
                Drawable curDrawable = compoundDrawables[i];
                if (curDrawable != null) {
                    // Without multiState, the tint goes onto a new drawable built from the
                    // constant state rather than onto the instance already attached to the view.
                    if (multiState) compoundDrawables[i] = DrawableUtils.createStateListDrawable(curDrawable, contrast, DrawableUtils.STATES, colorStates);
                    else compoundDrawables[i] = DrawableUtils.tintDrawable(curDrawable.getConstantState().newDrawable(AppHelper.getResources()), contrast, viewType);
                }
            }
            // getCompoundDrawables returns a four-slot array (left, top, right, bottom), so
            // indices 0 to 3 exist whenever the length check passes.
            if (compoundDrawables != null && compoundDrawables.length > 0) {
                view.setCompoundDrawablesWithIntrinsicBounds(compoundDrawables[0], compoundDrawables[1], compoundDrawables[2], compoundDrawables[3]);
            }

            // The cursor drawable is only reachable through the private TextView field
            Field cursorDrawableResField = FieldUtils.getField(TextView.class, "mCursorDrawableRes", true);
            // The cursor matches the contrast: white for LIGHT, black for DARK, and the accent
            // cursor when the contrast is UNKNOWN. This runs after the colors are set, so a failed
            // field lookup drops into the catch block without losing the text and drawable colors
            // already applied.
            switch (contrast) {
                case LIGHT: cursorDrawableResField.set(view, R.drawable.cursor_white); break;
                case DARK: cursorDrawableResField.set(view, R.drawable.cursor_black); break;
                case UNKNOWN: cursorDrawableResField.set(view, R.drawable.cursor_accent); break;
            }

        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Walks up the view tree until it finds a background that is a ColorFilterStateListDrawable,
     * then returns its contrast. The parent argument is only used when the view is null or not yet
     * attached. For example, during inflation a new TextView has no parent yet, so the search
     * moves to the parent argument and climbs from there. If nothing matches up to the root, the
     * result is UNKNOWN.
     */
    public static CustomColor.Contrast findContrast(View parent, View view) {
        return ((view != null   && view.getBackground() != null                                     && view.getBackground()  instanceof DrawableUtils.ColorFilterStateListDrawable)         ? ((DrawableUtils.ColorFilterStateListDrawable)view.getBackground()).getContrast()
             : ((view != null   && view.getParent() != null)                                        ? findContrast(null, (View) view.getParent())
             : ((parent != null)                                                                    ? findContrast(null, parent)
             :  CustomColor.Contrast.UNKNOWN)));
    }

    /**
     * Creation and theming happen as two steps. A null view from createView passes through
     * applyThemeToView unchanged.
     */
    @Override
    public View onCreateView(View parent, String name, Context context, AttributeSet attrs) {
        View view = createView(context, parent, name, attrs);
        return applyThemeToView(context, parent, view, attrs);
    }

    /**
     * Only the simple class name is passed on. The class is found only if one of the activity
     * factories recognizes it or it lives in one of the viewPrefixes packages.
     */
    public View createViewFromClass(Context context, View parent, Class<? extends View> clazz, AttributeSet attrs) {
        String className = clazz.getSimpleName();
        return createView(context, parent, className, attrs);
    }

    public View createView(Context context, View parent, String name, AttributeSet attrs) {
        View view = null;

        if (this.activity != null) {

            // Plain substring checks, so any tag name containing ViewPager is replaced by
            // ViewPagerHack.
            if (name.contains("ViewPager")) {
                view = new ViewPagerHack(this.activity, attrs);
            }

            // This check runs after the ViewPager one and also overwrites view, so a name
            // containing both words ends up as DrawerLayoutHack.
            if (name.contains("DrawerLayout")) {
                view = new DrawerLayoutHack(this.activity, attrs);
            }

            // These fallbacks run only if neither replacement class matched.
            if (view == null) view = this.activity.onCreateView(parent, name, context, attrs);

            if (view == null)  {
                view = this.activity.getDelegate().createView(parent, name, context, attrs);
            }

            if (view == null) {
                LayoutInflater layoutInflater = this.activity.getLayoutInflater();

                // Each failing prefix throws, usually because the class is not found. The catch
                // block hides that exception so the next prefix is tried. Whichever of the try,
                // catch or finally blocks first sees a non-null view returns it, so the first
                // prefix that builds the view wins.
                for (String prefix : viewPrefixes) {
                    if (view == null) {
                        try {
                            view = layoutInflater.createView(name, prefix, attrs);
                            if (view != null) {
                                return view;
                            }
                        } catch (Exception e) {
                            if (view != null) {
                                return view;
                            }
                        } finally {
                            if (view != null) {
                                return view;
                            }
                        }
                    }
                }

            }

        } else {
            // Without an activity there are no replacement classes and no activity factories, only
            // the prefix search on an inflater from the given context.
            LayoutInflater layoutInflater = LayoutInflater.from(context);

            for (String prefix : viewPrefixes) {
                if (view == null) {
                    try {
                        view = layoutInflater.createView(name, prefix, attrs);
                    } catch (Exception e) {
                        if (view != null) {
                            return view;
                        }
                    } finally {
                        if (view != null) {
                            return view;
                        }
                    }
                }
            }

        }

        // Null when no factory and no prefix could build the name. The inflater receives that null
        // from onCreateView.
        return view;
    }

    /**
     * loadAttributes, as written, always returns true, so every non-null view goes through
     * applyThemeConfigs.
     */
    public View applyThemeToView(Context context, View parent, View view, AttributeSet attrs) {
        View themedView = view;

        if (themedView != null) {
            boolean configured = this.configs.loadAttributes(context, view.getClass(), attrs);
            if (configured) {
                themedView = applyThemeConfigs(context, parent, view, this.configs);
                // Clears the shared holder so the next inflated view does not inherit this view's
                // settings.
                this.configs.reset();
            }
        }

        return themedView;
    }

    /**
     * Sections run in a fixed order: messages, then tint, then background, then the toolbar,
     * tabbar and menubar colors, then contrast, the legacy background, typefaces, alpha and the
     * custom bar themes. Within tint, background and contrast, an explicit setting wins over the
     * palette or parent form because of the else-if.
     */
    public View applyThemeConfigs(Context context, View parent, View view, ViewThemeConfigs config) {
        if (view != null && config != null) {

            // Messages are prefixed with the class name and id. For example, a Button with no id
            // logs "Button (-1) -> hello", since View.NO_ID is -1.
            if (config.hasLogMessage())
                Log.i(this.getClass().getSimpleName(), String.format("%s (%d) -> %s", view.getClass().getSimpleName(), view.getId(), config.getLogMessage()));

            if (config.hasToastMessage() && this.activity != null)
                this.activity.showToast(String.format("%s (%d) -> %s", view.getClass().getSimpleName(), view.getId(), config.getToastMessage()));

            if (config.hasSnackbarMessage() && this.activity != null)
                this.activity.showSnackbar(String.format("%s (%d) -> %s", view.getClass().getSimpleName(), view.getId(), config.getSnackbarMessage()));

            if (config.hasTintColor()) {
                CustomColor color = config.getTintColor();
                CustomColor colorHighlighted = config.getTintColorHighlighted();
                tintView(view, color, colorHighlighted);
            }

            else if (config.hasTintPalette()) {
                Theme.Palette palette = config.getTintPalette();
                Theme.Hue hue = config.getTintHue();
                Theme.Hue hueHighlighted = config.getTintHueHighlighted();
                CustomColor color = this.theme.getColorFromHue(palette, hue);
                CustomColor colorHighlighted = (hueHighlighted != null) ? this.theme.getColorFromHue(palette, hueHighlighted) : null;
                tintView(view, color, colorHighlighted);
            }

            // Each background call passes in whatever background the view has at that moment. The
            // bar colors below are applied after this one, so they receive its result as their
            // input.
            if (config.hasBackgroundColorConfig()) {
                CustomColor color = config.getBackgroundColor();
                CustomColor colorHighlighted = config.getBackgroundColorHighlighted();
                applyBackgroundColor(view, color, colorHighlighted);
            }

            else if (config.hasBackgroundHueConfig()) {
                Theme.Palette palette = config.getBackgroundPalette();
                Theme.Hue hue = config.getBackgroundHue();
                Theme.Hue hueHighlighted = config.getBackgroundHueHighlighted();
                CustomColor color = this.theme.getColorFromHue(palette, hue);
                CustomColor colorHighlighted = (hueHighlighted != null) ? this.theme.getColorFromHue(palette, hueHighlighted) : null;
                applyBackgroundColor(view, color, colorHighlighted);
            }

            if (config.hasToolbarColorConfig()) {
                applyBackgroundColor(view, this.theme.getToolbarColor(), null);
            }

            if (config.hasTabbarColorConfig()) {
                applyBackgroundColor(view, this.theme.getTabbarColor(), null);
            }

            if (config.hasMenubarColorConfig()) {
                applyBackgroundColor(view, this.theme.getMenubarColor(), null);
            }

            // An explicit contrast chosen in XML. Only text views and search views fall back to
            // the toolbar color's contrast when it is null; images and other views get the value
            // as it is.
            if (config.hasContrastConfig()) {
                CustomColor.Contrast contrast = config.getContrast();
                Theme.ViewType viewType = config.getViewType();
                boolean multiState = config.isMultiState();

                if (view instanceof TextView) {
                    applyContrastToText((TextView) view, viewType, contrast != null ?      contrast : this.theme.getToolbarColor().getContrast(), multiState);
                }

                else if (view instanceof SearchView) {
                    List<TextView> textViews = findChildrenOfType(view, TextView.class);
                    for (TextView textView : textViews) {
                        applyContrastToText(textView, viewType, contrast != null ?      contrast : this.theme.getToolbarColor().getContrast(), multiState);
                    }
                    // A SearchView is not a TextView, so its inner text fields are collected from
                    // its subtree and its magnifier icon is looked up by id.
                    ImageView image = (ImageView) view.findViewById(android.support.design.R.id.search_mag_icon);
                    applyContrastToImage(image, viewType, contrast != null ?      contrast : this.theme.getToolbarColor().getContrast(), multiState);
                }

                else if (view instanceof ImageView) {
                    applyContrastToImage((ImageView) view, viewType, contrast, multiState);
                }

                else {
                    applyContrastToView(view, viewType, contrast, multiState);
                }
            }

            else if (config.hasParentContrastConfig()) {
                Theme.Palette parentPalette = config.getParentPalette();
                Theme.Hue parentHue = config.getParentHue();
                Theme.ViewType viewType = config.getViewType();
                boolean multiState = config.isMultiState();
                CustomColor.Contrast contrast;
                // A parent hue names the backdrop color directly, so its contrast comes from the
                // theme. Without one, the contrast is read from the nearest themed ancestor
                // background.
                if (parentHue != null) contrast= this.theme.getColorFromHue(parentPalette, parentHue).getContrast();
                else contrast = findContrast(parent, view);

                if (view instanceof TextView) {
                    applyContrastToText((TextView) view, viewType, contrast != null ?      contrast : this.theme.getToolbarColor().getContrast(), multiState);
                }

                else if (view instanceof SearchView) {
                    List<TextView> textViews = findChildrenOfType(view, TextView.class);
                    for (TextView textView : textViews) {
                        applyContrastToText(textView, viewType, contrast != null ?      contrast : this.theme.getToolbarColor().getContrast(), multiState);
                    }
                    ImageView image = (ImageView) view.findViewById(android.support.design.R.id.search_mag_icon);
                    applyContrastToImage(image, viewType, contrast != null ?      contrast : this.theme.getToolbarColor().getContrast(), multiState);
                }

                else if (view instanceof ImageView) {
                    applyContrastToImage((ImageView) view, viewType, contrast, multiState);
                }

                else {
                    applyContrastToView(view, viewType, contrast, multiState);
                }
            }

            // Runs only below Lollipop (API 21). It replaces the background with a flat color for
            // the contrast and view type.
            if (config.needsLegacyBackgroundConfig() && Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
                Theme.Palette parentPalette = config.getParentPalette();
                Theme.Hue parentHue = config.getParentHue();
                Theme.ViewType viewType = config.getViewType();
                CustomColor.Contrast contrast;
                if (parentHue != null) contrast= this.theme.getColorFromHue(parentPalette, parentHue).getContrast();
                else contrast = findContrast(parent, view);
                view.setBackgroundColor(contrast.getContrastColor(viewType));
            }

            // Applies to the view itself when it is a TextView, and to every TextView inside a
            // SearchView. A TTF typeface takes precedence over a theme font, and the theme's
            // primary font is the default.
            if (view instanceof TextView || view instanceof SearchView) {
                List<TextView> textViews = findChildrenOfType(view, TextView.class);

                for (TextView textView : textViews) {

                    if (config.hasTypefaceConfig()) {
                        CustomTypeface.TTF customTypeface = config.getTypeface();
                        applyTypeface(textView, customTypeface.getCustomTypeface());
                    }

                    else if (config.hasFontConfig()) {
                        Theme.Font font = config.getFont();
                        applyTypeface(textView, this.theme.getTypeface(font));
                    }

                    else {
                        applyTypeface(textView, this.theme.getTypeface(Theme.Font.PRIMARY));
                    }

                    // Every affected text view gets its link color from the secondary palette's
                    // A200 hue, whatever the typeface settings are.
                    textView.setLinkTextColor(this.theme.getSecondaryColorFromHue(Theme.Hue.A200).getColor());
                }
            }

            if (config.hasAlphaConfig()) {
                setViewAlpha(view, config.getAlpha());
            }

            // The custom bar and navigation views receive the whole theme to style their own
            // parts.
            if (view instanceof ResizableNavigationView) {
                ((ResizableNavigationView) view).setNavigationViewTheme(this.theme, false);
            }

            if (view instanceof ToolbarView) {
                ((ToolbarView) view).setToolbarTheme(this.theme, false);
            }

            if (view instanceof TabbarView) {
                ((TabbarView) view).setTabbarTheme(this.theme, false);
            }

            // postInvalidate may be called from any thread and only schedules a redraw. It makes
            // sure the replaced drawables and colors are drawn.
            view.postInvalidate();
        }

        return view;
    }

    /**
     * Depth-first, pre-order collection that includes the starting view when it matches. For
     * example, a SearchView holding a LinearLayout with one TextView yields a list with just that
     * TextView.
     */
    private <T extends View> List<T> findChildrenOfType(View view, Class<T> clazz) {
        List<T> list = new ArrayList<>();
        if (clazz.isAssignableFrom(view.getClass())) list.add((T) view);
        if (view instanceof ViewGroup) for (int c = 0; c < ((ViewGroup) view).getChildCount(); c++) list.addAll(findChildrenOfType(((ViewGroup) view).getChildAt(c), clazz));
        return list;
    }

    /**
     * An inner class, so each instance belongs to the enclosing factory. It holds the parsed theme
     * attributes of one view at a time, between loadAttributes and reset.
     */
    public class ViewThemeConfigs {

        private AttributeSet attrs;
        private String      logMessage;
        private String      toastMessage;
        private String      snackbarMessage;
        private boolean     hasTintColor;
        private boolean     hasTintPalette;
        private boolean     hasBackgroundHue;
        private boolean     hasBackgroundColor;
        private boolean     hasMenubarColor;
        private boolean     hasTabbarColor;
        private boolean     hasToolbarColor;
        /**
         * Read from a boolean attribute and used only by the below-Lollipop background step.
         */
        private boolean     needsLegacyBackground;
        private boolean     hasContrast;
        private boolean     hasParentContrast;
        private boolean     hasFont;
        private boolean     hasTypeface;
        private boolean     hasAlpha;
        private CustomColor tintColor;
        private CustomColor tintColorHighlighted;
        private Theme.Palette tintPalette;
        private Theme.Hue tintHue;
        private Theme.Hue tintHueHighlighted;
        private CustomColor backgroundColor;
        private CustomColor backgroundColorHighlighted;
        private Theme.Palette backgroundPalette;
        private Theme.Hue backgroundHue;
        private Theme.Hue backgroundHueHighlighted;
        /**
         * Shared by both contrast modes; whichever mode is present fills it from the same
         * attribute index.
         */
        private Theme.ViewType viewType;
        private boolean multiState;
        private CustomColor.Contrast contrast;
        private Theme.Palette parentPalette;
        private Theme.Hue parentHue;
        private CustomTypeface.TTF typeface;
        private Theme.Font font;
        private float alpha;
        /**
         * Set by loadAttributes and cleared by reset; each of them returns this value.
         */
        private boolean configured;

        /**
         * Each flag records whether an attribute is present, and the matching values are read only
         * when the flag is set. For the palette forms, the flag is keyed on the hue index, while
         * the palette index next to it falls back to its default when absent.
         */
        public boolean loadAttributes(Context context, Class clazz, AttributeSet attrs) {
            this.attrs = attrs;

            // Numbers below are indices into the View styleable attribute array
            TypedArray attrsArray = context.obtainStyledAttributes(this.attrs, br.com.lanlelio.smartcanvas.R.styleable.View);

            this.logMessage = attrsArray.getString(5);
            this.toastMessage = attrsArray.getString(6);
            this.snackbarMessage = attrsArray.getString(7);
            this.hasTintColor = attrsArray.hasValue(8);
            this.hasTintPalette = attrsArray.hasValue(16);
            this.hasBackgroundColor = attrsArray.hasValue(10);
            this.hasBackgroundHue = attrsArray.hasValue(19);
            this.hasToolbarColor = attrsArray.getBoolean(21, false);
            this.hasTabbarColor = attrsArray.getBoolean(22, false);
            this.hasMenubarColor = attrsArray.getBoolean(23, false);
            this.needsLegacyBackground = attrsArray.getBoolean(24, false);
            this.hasContrast = attrsArray.hasValue(12);
            this.hasParentContrast = attrsArray.hasValue(27);
            this.hasTypeface = attrsArray.hasValue(13);
            this.hasFont = attrsArray.hasValue(25);
            this.hasAlpha = attrsArray.hasValue(14);

            if (this.hasTintColor) {
                this.tintColor =                new CustomColor(attrsArray.getColor(8, 0));
                this.tintColorHighlighted =     (attrsArray.hasValue(9))          ? new CustomColor(attrsArray.getColor(9, 0))          : null;
            }

            if (this.hasTintPalette) {
                this.tintPalette =              Theme.Palette.getPalette(attrsArray.getInt(15, 0));
                this.tintHue =                  Theme.Hue.getHue(attrsArray.getInt(16, 5));
                this.tintHueHighlighted =       (attrsArray.hasValue(17))          ? Theme.Hue.getHue(attrsArray.getInt(17, 10))          : null;
            }

            if (this.hasBackgroundColor) {
                this.backgroundColor =          new CustomColor(attrsArray.getColor(10, 0));
                this.backgroundColorHighlighted = (attrsArray.hasValue(11))    ? new CustomColor(attrsArray.getColor(11, 0))  : null;
            }

            if (this.hasBackgroundHue) {
                this.backgroundPalette =        Theme.Palette.getPalette(attrsArray.getInt(18, 2));
                this.backgroundHue =            Theme.Hue.getHue(attrsArray.getInt(19, 5));
                this.backgroundHueHighlighted = (attrsArray.hasValue(20))        ? Theme.Hue.getHue(attrsArray.getInt(20, 10))   : null;
            }

            // Both contrast modes read viewType and multiState from indices 28 and 29, so when
            // both modes are present the second block writes the same values again.
            if (this.hasContrast) {
                this.contrast =                 CustomColor.Contrast.getContrast(attrsArray.getInt(12, 0));
                this.viewType =                 Theme.ViewType.getViewType(attrsArray.getInt(28, 0));
                this.multiState =               attrsArray.getBoolean(29, false);
            }

            if (this.hasParentContrast) {
                this.parentPalette =            Theme.Palette.getPalette(attrsArray.getInt(26, 2));
                this.parentHue =                Theme.Hue.getHue(attrsArray.getInt(27, 0));
                this.viewType =                 Theme.ViewType.getViewType(attrsArray.getInt(28, 0));
                this.multiState =               attrsArray.getBoolean(29, false);
            }

            if (this.hasTypeface) {
                this.typeface =                 CustomTypeface.TTF.getCustomTypeface(attrsArray.getInt(13, 0));
            }

            if (this.hasFont) {
                this.font =                     Theme.Font.getFont(attrsArray.getInt(25, 0));
            }

            if (this.hasAlpha) {
                // A view that declares the alpha attribute gets its float value. The default of 1
                // is full opacity.
                this.alpha =                    attrsArray.getFloat(14, 1);
            }

            // Every read happens before this line, because a recycled TypedArray must not be used
            // again.
            attrsArray.recycle();

            this.configured = true;
            return this.configured;
        }

        /**
         * Returns false, the cleared configured value. The alpha value becomes 0, but hasAlpha is
         * false at that point, so it is never applied.
         */
        public boolean reset() {
            this.attrs =                    null;
            this.logMessage =               null;
            this.toastMessage =             null;
            this.snackbarMessage =          null;
            this.hasTintColor =             false;
            this.hasTintPalette =           false;
            this.hasBackgroundColor =       false;
            this.hasBackgroundHue =         false;
            this.hasToolbarColor =          false;
            this.hasTabbarColor =           false;
            this.hasMenubarColor =          false;
            this.hasContrast =              false;
            this.hasParentContrast =        false;
            this.hasTypeface =              false;
            this.hasFont =                  false;
            this.hasAlpha =                 false;
            this.tintColor =                null;
            this.tintColorHighlighted =     null;
            this.tintPalette =              null;
            this.tintHue =                  null;
            this.tintHueHighlighted =       null;
            this.backgroundColor =          null;
            this.backgroundColorHighlighted =   null;
            this.backgroundPalette =        null;
            this.backgroundHue =            null;
            this.backgroundHueHighlighted = null;
            this.viewType =                 null;
            this.multiState =               false;
            this.contrast =                 null;
            this.parentPalette =            null;
            this.parentHue =                null;
            this.typeface =                 null;
            this.font =                     null;
            this.alpha =                    0;
            this.configured =               false;

            return this.configured;
        }

        /**
         * Any non-null string counts, including an empty one.
         */
        public boolean hasLogMessage() {
            return this.logMessage != null;
        }

        public String getLogMessage() {
            return this.logMessage;
        }

        public boolean hasToastMessage() {
            return this.toastMessage != null;
        }

        public String getToastMessage() {
            return this.toastMessage;
        }

        public boolean hasSnackbarMessage() {
            return this.snackbarMessage != null;
        }

        public String getSnackbarMessage() {
            return this.snackbarMessage;
        }

        public boolean hasTintColor() {
            return this.hasTintColor;
        }

        public CustomColor getTintColor() {
            return this.tintColor;
        }

        public CustomColor getTintColorHighlighted() {
            return this.tintColorHighlighted;
        }

        public boolean hasTintPalette() {
            return this.hasTintPalette;
        }

        public Theme.Palette getTintPalette() {
            return this.tintPalette;
        }

        public Theme.Hue getTintHue() {
            return this.tintHue;
        }

        public Theme.Hue getTintHueHighlighted() {
            return this.tintHueHighlighted;
        }

        public boolean hasBackgroundColorConfig() {
            return this.hasBackgroundColor;
        }

        public CustomColor getBackgroundColor() {
            return this.backgroundColor;
        }

        public CustomColor getBackgroundColorHighlighted() {
            return this.backgroundColorHighlighted;
        }

        public boolean hasBackgroundHueConfig() {
            return this.hasBackgroundHue;
        }

        public Theme.Palette getBackgroundPalette() {
            return this.backgroundPalette;
        }

        public Theme.Hue getBackgroundHue() {
            return this.backgroundHue;
        }

        public Theme.Hue getBackgroundHueHighlighted() {
            return this.backgroundHueHighlighted;
        }

        public boolean hasToolbarColorConfig() {
            return this.hasToolbarColor;
        }

        public boolean hasTabbarColorConfig() {
            return this.hasTabbarColor;
        }

        public boolean hasMenubarColorConfig() {
            return this.hasMenubarColor;
        }

        /**
         * Only consulted together with the SDK check in applyThemeConfigs.
         */
        public boolean needsLegacyBackgroundConfig() {
            return this.needsLegacyBackground;
        }

        /**
         * Filled by either contrast mode, so it is only meaningful when hasContrastConfig or
         * hasParentContrastConfig is true.
         */
        public Theme.ViewType getViewType() {
            return this.viewType;
        }

        public boolean isMultiState() {
            return this.multiState;
        }

        public boolean hasContrastConfig() {
            return this.hasContrast;
        }

        public CustomColor.Contrast getContrast() {
            return this.contrast;
        }

        public boolean hasParentContrastConfig() {
            return this.hasParentContrast;
        }

        public Theme.Palette getParentPalette() {
            return this.parentPalette;
        }

        public Theme.Hue getParentHue() {
            return this.parentHue;
        }

        public boolean hasTypefaceConfig() {
            return this.hasTypeface;
        }

        public CustomTypeface.TTF getTypeface() {
            return this.typeface;
        }

        public boolean hasFontConfig() {
            return this.hasFont;
        }

        public Theme.Font getFont() {
            return this.font;
        }

        public boolean hasAlphaConfig() {
            return this.hasAlpha;
        }

        public float getAlpha() {
            return this.alpha;
        }

    }

}
