/*
 * Loads a font file from the app assets into a Typeface on first use and derives bold, italic and
 * other styles from it with Typeface.create. Styled results sit in one static Guava cache shared
 * by every font, keyed by an int hash of file path and style and holding at most three entries.
 * The TTF enum builds one CustomTypeface per listed font when the enum loads, and lookups by index
 * or id return those shared instances.
 */
package br.com.lanlelio.smartcanvas.models.themes;

import android.content.Context;
import android.graphics.Typeface;
import android.os.Build;

import br.com.lanlelio.smartcanvas.helpers.AppHelper;

import com.google.common.cache.Cache;
import com.google.common.cache.CacheBuilder;

import java.io.Serializable;
import java.util.Arrays;
import java.util.Objects;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutionException;

public class CustomTypeface implements Serializable {

    private static final long serialVersionUID = -1373667644590532178L;
    private static final Context sContext = AppHelper.getApplication();
    /**
     * Past three entries older ones are evicted, so a fourth file and style combination forces an
     * earlier one to be rebuilt on its next request.
     */
    private static final Cache sFontCache = CacheBuilder.newBuilder().maximumSize(3).initialCapacity(3).build();
    private TTF mTTF;
    /**
     * Null until getDefaultTypeface runs; getTypefaceRegular returns this field as is, so it gives
     * null before that first call.
     */
    private Typeface mTypeface;
    private String mTypefaceFile;


    public CustomTypeface(TTF customTypeface, String fontFile) {
        this.mTTF = customTypeface;
        this.mTypefaceFile = fontFile;
    }

    public Typeface getDefaultTypeface() {
        if (mTypeface == null) {
            mTypeface = Typeface.createFromAsset(sContext.getAssets(), mTypefaceFile);
        }

        // Falls back to Typeface.DEFAULT only when the asset load gave null.
        return (mTypeface != null) ? mTypeface : Typeface.DEFAULT;
    }

    public TTF getTTF() {
        return mTTF;
    }

    public Typeface getTypefaceRegular() {
        return mTypeface;
    }

    public Typeface getTypefaceBold() {
        return getTypeface(Typeface.BOLD);
    }

    public Typeface getTypefaceItalic() {
        return getTypeface(Typeface.ITALIC);
    }

    public Typeface getTypefaceBoldItalic() {
        return getTypeface(Typeface.BOLD_ITALIC);
    }

    public Typeface getTypeface(final int style) {
        Typeface typeface;

        try {
            // The loader runs only on a cache miss; a checked failure inside it arrives as
            // ExecutionException, and the unstyled font is returned instead.
            typeface = (Typeface) sFontCache.get(hashCode(style), new Callable() {

                @Override public Object call() throws Exception {
                    return Typeface.create(getDefaultTypeface(), style);
                }
            });
        } catch (ExecutionException e) {
            typeface = getDefaultTypeface();
        }

        return typeface;
    }

    public int hashCode(int style) {
        // Objects.hash exists from API 19 and delegates to Arrays.hashCode, so both branches give
        // the same key for the same file and style.
        return (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) ? Objects.hash(mTypefaceFile, style) : Arrays.hashCode(new Object[] { mTypefaceFile, style });
    }

    public enum TTF {
        ROBOTO_REGULAR("Roboto-Regular", "fonts/Roboto-Regular.ttf"),
        ROBOTO_BLACK("Roboto-Black", "fonts/Roboto-Black.ttf"),
        ROBOTO_LIGHT("Roboto-Light", "fonts/Roboto-Light.ttf"),
        ROBOTO_SLAB("Roboto-Slab", "fonts/Roboto-Slab.ttf"),
        COMIC_SANS("Comic-Sans", "fonts/Comic-Sans.ttf"),
        BONES("Bones", "fonts/Bones.ttf"),
        ROBOTO_MEDIUM("Roboto-Medium", "fonts/Roboto-Medium.ttf");


        private final String mTTFId;
        /**
         * Built once in the enum constructor, so every caller of a given TTF shares its lazily
         * loaded Typeface.
         */
        private CustomTypeface mCustomTypeface;

        TTF(String ttfId, String ttfFile) {
            this.mTTFId = ttfId;
            this.mCustomTypeface = new CustomTypeface(this, ttfFile);
        }

        public static TTF getCustomTypeface(int ttfNumber) {
            // The index follows declaration order, 0 ROBOTO_REGULAR to 6 ROBOTO_MEDIUM; out of
            // range gives null.
            return (ttfNumber >= 0 && ttfNumber < TTF.values().length) ? TTF.values()[ttfNumber] : null;
        }

        public static TTF getCustomTypeface(String ttfId) {
            for (TTF ttf : TTF.values()) {
                // Ids match ignoring case, so "roboto-light" finds ROBOTO_LIGHT; a null or unknown
                // id gives null.
                if (ttf.mTTFId.equalsIgnoreCase(ttfId)) {
                    return ttf;
                }
            }

            return null;
        }

        public String getId() {
            return mTTFId;
        }

        public CustomTypeface getCustomTypeface() {
            return mCustomTypeface;
        }

        public Typeface getTypeface() {
            return mCustomTypeface.getTypeface(Typeface.NORMAL);
        }

        public Typeface getTypeface(int style) {
            return mCustomTypeface.getTypeface(style);
        }
    }

}
