package no.melnebex.utils;

import android.content.Context;

import com.hjq.language.MultiLanguages;

import java.util.Locale;

public class LanguageUtil {

    /** Makes the app language the given app key ("en", "no", ...). */
    public static void setDefaultLocale(Context context, String key) {
        if (context == null || StringUtils.isEmpty(key)) {
            return;
        }
        MultiLanguages.setAppLanguage(context, new Locale(key));
    }
}
