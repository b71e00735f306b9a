// Stand-in for MultiLanguages (com.hjq.language): keeps the app language chosen in the app and applies it.
package com.hjq.language;

import android.app.Application;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.content.res.Resources;

import java.util.Locale;

/**
 * The chosen language is kept in the app's preferences; attach gives contexts in that language.
 */
public final class MultiLanguages {

    private static final String PREFS = "multi_languages";
    private static final String KEY_LANGUAGE = "app_language";

    private static Application application;

    public static void init(Application app) {
        application = app;
    }

    /** A context in the chosen app language, or the same context when none is chosen. */
    public static Context attach(Context context) {
        String tag = prefs(context).getString(KEY_LANGUAGE, null);
        if (tag == null) {
            return context;
        }
        Configuration config = new Configuration(context.getResources().getConfiguration());
        config.setLocale(Locale.forLanguageTag(tag));
        return context.createConfigurationContext(config);
    }

    /** Stores the chosen language and applies it to the context's and the application's resources. */
    public static void setAppLanguage(Context context, Locale locale) {
        prefs(context).edit().putString(KEY_LANGUAGE, locale.toLanguageTag()).apply();
        apply(context.getResources(), locale);
        apply((application != null ? application : context.getApplicationContext()).getResources(), locale);
    }

    private static void apply(Resources resources, Locale locale) {
        Configuration config = new Configuration(resources.getConfiguration());
        config.setLocale(locale);
        resources.updateConfiguration(config, resources.getDisplayMetrics());
    }

    private static SharedPreferences prefs(Context context) {
        return context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
    }
}
