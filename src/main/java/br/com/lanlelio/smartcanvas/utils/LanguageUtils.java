/*
 * Chooses the app language by matching the device locale against a list of supported locales from
 * resources, falling back to a configured locale when none matches. Each entry is a
 * colon-separated string parsed into SmartCanvasLocale, holding an id, a language code and a
 * language name. One shared instance caches the chosen locale and re-detects it whenever the
 * system broadcasts a locale change, then tells its single registered listener.
 */
package br.com.lanlelio.smartcanvas.utils;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.util.Log;

import br.com.lanlelio.smartcanvas.gcpnext.R;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;

import org.apache.commons.lang3.StringUtils;

public class LanguageUtils {

    /**
     * init always replaces this instance, which registers another receiver. getInstance creates an
     * instance only when none exists, and getExistingInstance may return null.
     */
    private static LanguageUtils instance;

    private final Context context;

    /**
     * Cached result of detection, written by detectLocale, by the broadcast receiver and by
     * getCurrentLocale.
     */
    private SmartCanvasLocale currentLocale;

    public interface LanguageChangedListener {
        void onLanguageChanged(SmartCanvasLocale locale);
    }

    /**
     * An inner, non-static class, so toLocale can fall back to the enclosing instance's
     * getPhoneLocale.
     */
    public class SmartCanvasLocale {

        private String localeId;
        private String languageCode, languageName;

        public SmartCanvasLocale(String localeReferenceStr) {
            // Example: "en_US:en:English" gives id en_US, code en and name English; missing
            // trailing parts become null.
            this(localeReferenceStr.split(":"));
        }

        public SmartCanvasLocale(String[] localeReference) {
            this(((localeReference.length >= 1)? localeReference[0] : null), ((localeReference.length >= 2)? localeReference[1] : null), ((localeReference.length >= 3)? localeReference[2] : null));
        }

        public SmartCanvasLocale(String localeId, String languageCode, String languageName) {
            this.localeId = localeId;
            this.languageCode = languageCode;
            this.languageName = languageName;
        }

        public boolean isValid() {
            // A blank id, or the literal "### NULL ###" in any case, is invalid.
            return !StringUtils.isBlank(localeId) && !localeId.equalsIgnoreCase("### NULL ###");
        }

        public boolean hasRegionFormat() {
            // Region format means exactly five characters with an underscore at index 2, as in
            // en_US; "en-US" and "en" do not qualify.
            return (isValid() && localeId.length() == 5 && localeId.charAt(2) == '_');
        }

        public String parseLanguage() {
            // Takes the first two characters lowercased, so "EN_us" gives "en".
            return (isValid() && localeId.length() >= 2)? StringUtils.lowerCase(localeId.substring(0, 2)) : null;
        }

        public String parseCountry() {
            // Takes the last two characters uppercased, only for ids of four or more characters,
            // so "en_us" gives "US".
            return (isValid() && localeId.length() >= 4)? StringUtils.upperCase(localeId.substring(localeId.length() - 2)) : null;
        }

        public boolean matches(Locale locale) {
            // Uses String.matches, so the parsed codes act as regular expressions. Region ids need
            // both language and country to match, other ids only the language. Example: "en"
            // matches a phone set to en_GB, while "en_US" does not.
            return (locale != null && (hasRegionFormat()? (locale.getLanguage().matches(parseLanguage()) && locale.getCountry().matches(parseCountry())) : locale.getLanguage().matches(parseLanguage())));
        }

        public String getLanguageCode() {
            return languageCode;
        }

        public String getLanguageName() {
            return languageName;
        }

        public Locale toLocale() {
            // Invalid ids fall back to the phone locale. A four-character id such as "enUS" builds
            // a language-only Locale from its first two letters.
            return (isValid()? (hasRegionFormat()? new Locale(parseLanguage(), parseCountry()) : new Locale(parseLanguage())) : getPhoneLocale());
        }

        public String toLocaleTag() {
            return toLocale().toString();
        }
    }
    /**
     * Only one listener is kept; setting another replaces it.
     */
    private LanguageChangedListener listener;

    private LanguageUtils(Context context) {
        this.context = context.getApplicationContext();

        // Register Receiver For Locale Changes
        BroadcastReceiver localeChangedReceiver = new BroadcastReceiver() {
            // The locale is re-detected before the listener is told, so getCurrentLocale already
            // returns the new value inside the callback.
            @Override
            public void onReceive(Context context, Intent intent) {
                // Detect Newer Locale Settings
                currentLocale = detectLocale();

                // Notify Listener
                if (listener != null) listener.onLanguageChanged(currentLocale);

                Log.w(LanguageUtils.this.getClass().getSimpleName(), "LANGUAGE_CHANGED: " + currentLocale.getLanguageName());
            }
        };

        // Register Broadcast Receiver On Context
        this.context.registerReceiver(localeChangedReceiver, new IntentFilter(Intent.ACTION_LOCALE_CHANGED));
    }

    // Singleton Access
    public static void init(Context context) {
        instance = new LanguageUtils(context);
    }

    public static LanguageUtils getInstance(Context context) {
        if(instance == null) {
            instance = new LanguageUtils(context);
        }
        return instance;
    }

    public static LanguageUtils getExistingInstance() {
        return instance;
    }

    public void setLanguageChangedListener(LanguageChangedListener listener) {
        this.listener = listener;
    }

    public Locale getPhoneLocale() {
        // Configuration.locale is the primary locale of the current resource configuration.
        return context.getResources().getConfiguration().locale;
    }

    public List<SmartCanvasLocale> getAvailableLocales() {
        List<SmartCanvasLocale> locales = new ArrayList<>();
        // Entries keep resource order, and detectLocale relies on that because the first match
        // wins.
        String[] localesReference = context.getResources().getStringArray(R.array.available_locales);
        for(String localeReferenceStr : localesReference) {
            locales.add(new SmartCanvasLocale(localeReferenceStr));
        }
        return locales;
    }

    public SmartCanvasLocale getFallbackLocale() {
        String localeReferenceStr = context.getString(R.string.fallback_locale);
        return new SmartCanvasLocale(localeReferenceStr);
    }

    /**
     * Walks the available locales in order and returns the first that matches the phone locale,
     * otherwise the fallback locale; either way it also updates currentLocale. Example: on a phone
     * set to pt_PT, an entry "pt" matches but "pt_BR" does not.
     */
    public SmartCanvasLocale detectLocale() {
        // Get Phone Settings Locale
        Locale phoneLocale = getPhoneLocale();

        // Get Available Locales
        List<SmartCanvasLocale> availableLocales = getAvailableLocales();

        // Iterate Valid Locales
        SmartCanvasLocale locale;
        for (Iterator<SmartCanvasLocale> iterator = availableLocales.iterator(); iterator.hasNext(); ) {
            // Get Locale
            locale = iterator.next();

            // Check If Phone Locale Matches Any Available Locale
            if (locale.matches(phoneLocale)) {
                // Assign Detected Locale
                currentLocale = locale;

                // Return Detected Locale
                return locale;
            }
        }

        // Return Fallback Locale
        locale = getFallbackLocale();

        // Save Current Locale
        currentLocale = locale;

        // Locale
        return locale;
    }

    /**
     * Detects lazily on first use. Later calls return the cached value until a locale-change
     * broadcast or a direct detectLocale call replaces it.
     */
    public SmartCanvasLocale getCurrentLocale() {
        // Check If Current Locale Is Already Loaded
        if(currentLocale == null) {
            // Detect Current Locale
            currentLocale = detectLocale();
        }

        // Current Locale
        return currentLocale;
    }
}
