/*
 * Keeps the app's chosen language as a number and applies it by rewriting the resource
 * Configuration and the default Locale. initLanguages runs once and maps each number in the
 * values_languages array to the code at the same index in key_languages. It then reads the current
 * number through getCurrentLanguage. setLanguage applies that number's code, while loadNewLanguage
 * switches to a new number, recreates the activity and rebuilds the home-screen widgets. The map
 * and the number are static, so every caller in the process sees the same language.
 */
package com.belmelio.epilepsyjournal;

import android.app.Activity;
import android.appwidget.AppWidgetManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.preference.PreferenceManager;

import java.util.HashMap;
import java.util.Locale;

public class LanguageHelper {
    private static final String TAG = "LanguageHelper";
    /**
     * Maps each language number to its locale code. It is null until initLanguages runs, so it
     * also serves as the "already initialized" flag.
     */
    private static HashMap<Integer, String> languagesKeyMap;
    /**
     * Number of the language in use, as set by initLanguages or loadNewLanguage.
     */
    private static int currentLanguage;

    public static int getSetLanguage() {
        return currentLanguage;
    }

    public static void initLanguages(Context context) {
        if (null != languagesKeyMap) {
            return;
        }
        languagesKeyMap = new HashMap<>();
        // create string arrays from resources
        final String[] languageKeys = context.getResources().getStringArray(R.array.languages_title);
        final String[] languageValues = context.getResources().getStringArray(R.array.values_languages);
        final String[] languageCodes = context.getResources().getStringArray(R.array.key_languages);
        // add them to ascending number language mappings so we can automatically find a defined translation
        for (int i = 0; i < languageKeys.length; i++) {
            // Values are parsed with Integer.valueOf, so each entry must be a decimal number or a
            // NumberFormatException is thrown.
            languagesKeyMap.put(Integer.valueOf(languageValues[i]), languageCodes[i]);
        }
        currentLanguage = getCurrentLanguage(context);
    }

    public static int getCurrentLanguage(Context context) {
        // get default value based on language setting
        SharedPreferences mSharedPreferences = PreferenceManager.getDefaultSharedPreferences(context);
        String defaultValue = "0";
        // The system language only picks the default, and a stored "Default_Language" preference
        // wins over it. For example, on a German system with no stored preference the result is 1,
        // and with "3" stored it is 3 whatever the system language. Languages not listed fall back
        // to 0.
        String language = Locale.getDefault().getLanguage();
        if (language.equals("en")) {
            defaultValue = "0";
        } else if (language.equals("de")) {
            defaultValue = "1";
        } else if (language.equals("it")) {
            defaultValue = "2";
        } else if (language.equals("pt")) {
            defaultValue = "3";
        } else if (language.equals("ru")) {
            defaultValue = "4";
        } else if (language.equals("hr")) {
            defaultValue = "5";
        } else if (language.equals("ka")) {
            defaultValue = "6";
        } else if (language.equals("ro")) {
            defaultValue = "7";
        } else if (language.equals("fr")) {
            defaultValue = "8";
        } else if (language.equals("es")) {
            defaultValue = "9";
        } else if (language.equals("nl")) {
            defaultValue = "10";
        } else if (language.equals("pl")) {
            defaultValue = "11";
        } else if (language.equals("no")) {
            defaultValue = "12";
        } else if (language.equals("el")) {
            defaultValue = "13";
        } else if (language.equals("sv")) {
            defaultValue = "14";
        } else if (language.equals("ja")) {
            defaultValue = "15";
        } else if (language.equals("hi")) {
            defaultValue = "16";
        } else if (language.equals("sr")) {
            defaultValue = "17";
        } else if (language.equals("iw")) {
            defaultValue = "18";
        } else if (language.equals("zh")) {
            defaultValue = "19";
        } else if (language.equals("ar")) {
            defaultValue = "20";
        }
        // get language set in settings if a change has occurred
        return Integer.valueOf(mSharedPreferences.getString("Default_Language", defaultValue));
    }

    public static void setLanguage(Context context) {
        // Initializes on demand, so callers need not call initLanguages first.
        if (languagesKeyMap == null) {
            initLanguages(context);
        }
        // The current number must have an entry in the map, because updateResources needs a
        // non-null code to build a Locale.
        updateResources(context, languagesKeyMap.get(currentLanguage));
    }

    public static boolean loadNewLanguage(Activity activity, String newLanguage) {
        // Unlike setLanguage, this does not initialize the map, so initLanguages or setLanguage
        // must have run before it.
        int language = Integer.valueOf(newLanguage);
        // Choosing the language already in use returns false without recreating anything or
        // touching widgets.
        if (language != currentLanguage) {
            currentLanguage = language; // set new language
            updateResources(activity, languagesKeyMap.get(currentLanguage));
            activity.recreate(); // reload all displayed strings in activity
            // Rebuild every epj widget in the new language. A widget's views are replaced as a
            // whole, so WidgetProvider sets its style and tap too, and each widget's own text size.
            AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(activity);
            new WidgetProvider().onUpdate(activity, appWidgetManager,
                    appWidgetManager.getAppWidgetIds(new ComponentName(activity, WidgetProvider.class)));
            return true;
        } else {
            return false;
        }
    }

    public static void updateResources(Context context, String language) {
        Locale locale;
        Configuration config;
        // Lower-casing lets codes written in either case give the same Locale.
        locale = new Locale(language.toLowerCase());
        Resources res = context.getResources();
        config = res.getConfiguration();
        config.setLocale(locale);
        // Also setting the JVM default means later Locale.getDefault() calls, including the
        // default lookup in getCurrentLanguage, see the chosen language.
        Locale.setDefault(locale);
        // update layout direction
        config.setLayoutDirection(locale);
        // Applied to this context's Resources. Views that are already inflated keep their text
        // until rebuilt, which is why loadNewLanguage calls recreate.
        res.updateConfiguration(config, res.getDisplayMetrics());
    }
}
