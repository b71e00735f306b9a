package no.melnebex.utils;

import android.app.Activity;
import android.graphics.Color;

public class DisplayUtils {

    /** Gives the splash screen the brand colour behind the system bars. */
    public static void init(Activity activity) {
        configSystemBarTint2(activity);
    }

    /** Status bar in the brand colour. */
    public static void configSystemBarTint(Activity activity) {
        activity.getWindow().setStatusBarColor(Color.parseColor(AppConfiguration.getMainColor(activity)));
    }

    /** Status and navigation bars in the brand colour. */
    public static void configSystemBarTint2(Activity activity) {
        configSystemBarTint(activity);
        activity.getWindow().setNavigationBarColor(Color.parseColor(AppConfiguration.getMainColor(activity)));
    }
}
