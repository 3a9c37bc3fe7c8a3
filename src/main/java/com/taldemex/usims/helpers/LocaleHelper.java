package com.taldemex.usims.helpers;

import android.content.Context;
import android.content.res.Configuration;
import android.content.res.Resources;

import java.util.Locale;

/**
 * Keeps the chosen language in the default preferences and applies it to a context.
 */
public class LocaleHelper {

    private static final String SELECTED_LANGUAGE = "Locale.Helper.Selected.Language";

    /**
     * Returns a context in the saved language, or in the device language when none is saved. That
     * language is then saved as well.
     */
    public static Context onAttach(Context context) {
        return setLocale(context, getLanguage(context));
    }

    public static String getLanguage(Context context) {
        String language = SharedPrefsHelper.getStringPrefsValue(context, SELECTED_LANGUAGE);
        // An unset preference reads as empty, so the device language is used.
        return language.isEmpty() ? Locale.getDefault().getLanguage() : language;
    }

    public static Context setLocale(Context context, String language) {
        SharedPrefsHelper.updateSharedPrefs(context, SELECTED_LANGUAGE, language);
        Locale locale = new Locale(language);
        // This changes the process-wide default, so DateHelper formatting and other default-locale
        // calls follow the chosen language.
        Locale.setDefault(locale);
        Resources resources = context.getResources();
        Configuration configuration = new Configuration(resources.getConfiguration());
        configuration.setLocale(locale);
        // The resources of the context at hand change too, for callers that keep using it.
        resources.updateConfiguration(configuration, resources.getDisplayMetrics());
        return context.createConfigurationContext(configuration);
    }
}
