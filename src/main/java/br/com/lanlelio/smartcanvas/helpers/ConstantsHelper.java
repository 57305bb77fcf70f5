/*
 * Static constants shared across the app: a fixed time zone, the default category, platform
 * checks, image format, card grid settings, toolbar scroll behaviour, tags, user agent and the
 * notices file name. Most values are fixed when the class loads; parseCategories builds a Category
 * list from a comma-separated string.
 */
package br.com.lanlelio.smartcanvas.helpers;

import android.graphics.Bitmap;
import android.os.Build;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.StaggeredGridLayoutManager;

import br.com.lanlelio.smartcanvas.helpers.behaviors.ScrollingAppBarBehavior;
import br.com.lanlelio.smartcanvas.models.menus.Category;
import br.com.lanlelio.smartcanvas.utils.FileUtils;
import br.com.lanlelio.smartcanvas.utils.ImageCutterUtils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.TimeZone;

import org.apache.commons.lang3.StringUtils;

public class ConstantsHelper {

    /** GENERIC */
    public static final TimeZone timeZone = TimeZone.getTimeZone("America/Los_Angeles");

    public static final Category defaultCategory = Category.SCHEDULE;

    /**
     * Evaluated once, when the class loads, against the running device's SDK level.
     */
    public static final boolean supportsLollipop = android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.LOLLIPOP;

    public static final Bitmap.CompressFormat imageCompressFormat = Bitmap.CompressFormat.JPEG;

    /** CARDS GRID SECTION */
    public final static int gridSpans[] =     new int[] {4, 2, 1};

    public final static ImageCutterUtils.AspectRatio defaultAspectRatio = ImageCutterUtils.AspectRatio.create();

    public static final Class<? extends RecyclerView.LayoutManager> gridLayoutManagerClass = StaggeredGridLayoutManager.class;

    /**
     * Derived from gridLayoutManagerClass, so it turns false if that class is changed to a
     * non-staggered manager.
     */
    public static final boolean usesStaggeredGrid = gridLayoutManagerClass == StaggeredGridLayoutManager.class;

    /** TOOLBAR SIMPLE */
    public static final ScrollingAppBarBehavior.ScrollType defaultScrollType = ScrollingAppBarBehavior.ScrollType.ALWAYS_SCROLL;

    /**
     * Splits the string on commas, skips blank parts and turns each remaining name into a
     * Category, returning the matches in input order.
     */
    public static List<Category> parseCategories() {
        final String categoriesString = "";
        final String[] categories = categoriesString.split(",");
        final List<Category> categoriesList = new ArrayList<>(categories.length);
        for(String categoryStr : categories) {
            try {
                if(StringUtils.isNotBlank(categoryStr)) {
                    // Names are upper-cased and stripped of all whitespace before lookup, so "
                    // Schedule " becomes "SCHEDULE" and matches Category.SCHEDULE.
                    categoriesList.add(Category.valueOf(categoryStr.toUpperCase().replaceAll("\\s+", "")));
                }
            } catch(IllegalArgumentException ex) {
                ex.printStackTrace();
                AppHelper.logException(ex);
            }
        }
        return categoriesList;
    }

    public static final String placeholder = null;
    public static final List<String> tags =
        Arrays.asList("teamwork", "smart canvas");

    /**
     * Uses the system http.agent property when set, otherwise the fixed fallback string.
     */
    public static final String userAgent = System.getProperty("http.agent", "okhttp/2.7.5");

    public static final FileUtils.FileName noticesFileName = new FileUtils.FileName("notices",  "software_notices", "txt");
}
