package br.com.lanlelio.smartcanvas.utils;

import android.content.Context;
import android.content.res.Configuration;
import android.graphics.Point;
import android.os.Build;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.Display;
import android.view.WindowManager;

import br.com.lanlelio.smartcanvas.models.menus.Category;

/**
 * Utility class to work with the device window.
 */
public class WindowUtils {

    /**
     * Instance
     */
    private static WindowUtils instance;

    /**
     * Context
     */
    private final Context context;

    /**
     * Display
     */
    private Display display;

    /**
     * Display metrics
     */
    private DisplayMetrics displayMetrics;

    /**
     * Stays at (-1, -1) until refreshMetrics runs on an SDK level above 16, so any reader must
     * treat negative values as "not measured".
     */
    private Point realSize;

    /**
     * Private constructor
     *
     * @param context Context
     */
    private WindowUtils(Context context) {
        // The application context is kept because this instance is static and would otherwise hold
        // an Activity alive.
        this.context = context.getApplicationContext();
        this.realSize = new Point(-1, -1);
    }

    /**
     * Init the instance.
     *
     * @param context Context
     */
    public static void initialize(Context context) {
        // Replaces any existing instance; its metrics stay null until refreshMetrics is called,
        // which getInstance and getCurrent do.
        instance = new WindowUtils(context);
    }

    /**
     * Get the instance, creating it if needed, with refreshed metrics.
     *
     * @param context Context
     * @return The instance
     */
    public static WindowUtils getInstance(Context context) {
        // Created only on the first call; later calls ignore the given context and keep the stored
        // one.
        if (instance == null)
            instance = new WindowUtils(context);
        return instance.refreshMetrics();
    }

    /**
     * Get the existing instance with refreshed metrics.
     *
     * @return The instance
     */
    public static WindowUtils getCurrent() {
        // Requires initialize or getInstance to have run first, otherwise instance is null here.
        return instance.refreshMetrics();
    }

    /**
     * Metrics are rebuilt on every call so that a rotation is reflected; the getters below only
     * read the values of the last refresh.
     */
    public WindowUtils refreshMetrics() {
        this.displayMetrics = new DisplayMetrics();
        this.display = ((WindowManager) context.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        this.display.getMetrics(this.displayMetrics);
        // Display.getRealSize exists from API 17 on, hence the check for levels above 16.
        if (Build.VERSION.SDK_INT > 16) {
            this.display.getRealSize(this.realSize);
        }
        return this;
    }

    /**
     * Get the display metrics.
     *
     * @return Display metrics
     */
    public DisplayMetrics getDisplayMetrics() {
        return this.displayMetrics;
    }

    /**
     * Get the orientation from the display metrics' width and height.
     *
     * @return One of the Configuration.ORIENTATION_* values
     */
    public int getOrientation() {
        // Compares pixel width and height, e.g. 1080x1920 gives ORIENTATION_PORTRAIT.
        int sWidth = getScreenWidth();
        int sHeight = getScreenHeight();
        if (sWidth == sHeight) {
            return Configuration.ORIENTATION_SQUARE;
        } else if (sWidth < sHeight) {
            return Configuration.ORIENTATION_PORTRAIT;
        } else if (sWidth > sHeight) {
            return Configuration.ORIENTATION_LANDSCAPE;
        }
        return Configuration.ORIENTATION_UNDEFINED;
    }

    /**
     * About and logout always use 1; a null category falls through with a null screen type, which
     * also gives 1.
     */
    public int getLayoutForCategory(Category cat) {
        int result;
        if (cat == Category.APP_ABOUT || cat == Category.APP_LOGOUT)
            result = 1;
        else
            result = getLayoutForScreenType(cat != null ? cat.getScreenType() : null);
        return result;
    }

    /**
     * Layout value for the screen type, depending on the orientation and on the device being a phone.
     *
     * @param screenType Screen type
     * @return Layout value, or -1 when not handled
     */
    public int getLayoutForScreenType(Category.ScreenType screenType) {
        // Null, CALENDAR_EVENTS and CARDS_SWIPE keep 1. List and card types give 1 or 2 on a phone
        // and 2 or 3 otherwise, portrait and landscape respectively; e.g. a 10-inch landscape
        // tablet gets 3.
        int result = 1;
        if (screenType != null) {
            switch (screenType) {
                case CALENDAR_EVENTS:
                case CARDS_SWIPE:
                    break;

                case PINNED_CARDS_LIST:
                case SEPARATED_CARDS_LIST:
                case CARDS_LIST:
                case CARD_OPENED:
                    switch (getOrientation()) {
                        case Configuration.ORIENTATION_PORTRAIT:
                            result = !isPhone() ? 2 : 1;
                            break;

                        case Configuration.ORIENTATION_LANDSCAPE:
                            result = !isPhone() ? 3 : 2;
                            break;

                        // A square display gives -1, like unhandled screen types.
                        default:
                            result = -1;
                            break;
                    }
                    break;

                default:
                    result = -1;
                    break;
            }
        }
        return result;
    }

    /**
     * Get the screen width in pixels.
     *
     * @return Screen width
     */
    public int getScreenWidth() {
        return this.displayMetrics.widthPixels;
    }

    /**
     * Get the screen height in pixels.
     *
     * @return Screen height
     */
    public int getScreenHeight() {
        return this.displayMetrics.heightPixels;
    }

    /**
     * Get the device density DPI
     *
     * @return Density DPI
     */
    public int getDensityDpi() {
        return this.displayMetrics.densityDpi;
    }

    /**
     * Return the screen size in inches.
     *
     * @return Size in inches.
     */
    public double getScreenInches() {
        // Example: 1080x1920 at 480 dpi is 2.25 x 4 inches, so the diagonal is sqrt(5.0625 + 16) ≈
        // 4.59 inches. densityDpi is a density bucket, so the result is approximate.
        int width = getScreenWidth();
        int height = getScreenHeight();
        int densityDpi = getDensityDpi();
        double wi = (double) width / (double) densityDpi;
        double hi = (double) height / (double) densityDpi;
        double x = Math.pow(wi, 2);
        double y = Math.pow(hi, 2);
        double screenInches = Math.sqrt(x + y);
        return screenInches;
    }

    /**
     * Convert DP units to device pixels.
     *
     * @param unit  Unit type: DP, SP
     * @param value Original value
     * @return Converted value, in pixels
     */
    public int toPixels(int unit, int value) {
        // The cast truncates: 15 dp at density 1.5 is 22.5 and becomes 22 pixels. unit is a
        // TypedValue.COMPLEX_UNIT_* constant.
        return (int) TypedValue.applyDimension(unit, value, this.displayMetrics);
    }

    /**
     * Check if device is a tablet. If it has 6.5 inches or more, than it is a tablet.
     *
     * @return True if it is a tablet device
     */
    public boolean isTablet() {
        // Uses the same 6.5-inch threshold as isPhone, so exactly one of the two is true.
        return getScreenInches() >= 6.5;
    }

    /**
     * Check if device is a phone. If it has less than 6.5 inches, than it is a phone.
     *
     * @return True if it is a phone
     */
    public boolean isPhone() {
        return getScreenInches() < 6.5;
    }

}
