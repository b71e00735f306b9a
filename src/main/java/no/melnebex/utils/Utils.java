/*
 * Static helpers for the app version, Wi-Fi state, dp and pixel conversion, and date and time
 * text. The date pattern is fixed once from AppConfiguration.USA_DATEFORMAT and serves both to
 * show dates and to turn typed dates into the backend's year-first form.
 */
package no.melnebex.utils;

import android.content.Context;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public class Utils {

    public static final String[] months = {"January", "February", "March", "April", "May", "June", "July",
            "August", "September", "October", "November", "December"};

    /**
     * Fixed at class load from a compile-time flag: day.month.year unless the US flag is on.
     */
    private static final String APP_DATE = AppConfiguration.USA_DATEFORMAT ? "MM/dd/yyyy" : "dd.MM.yyyy";

    public static String getAppVersionString(Context context) {
        try {
            return context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
        } catch (PackageManager.NameNotFoundException e) {
            return "";
        }
    }

    public static boolean isWifiNetworkAvailable(Context context) {
        ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = manager == null ? null : manager.getActiveNetworkInfo();
        // True only for a connected active network of Wi-Fi type; mobile data answers false.
        return info != null && info.isConnected() && info.getType() == ConnectivityManager.TYPE_WIFI;
    }

    public static float dpFromPx(Context context, float px) {
        // Divides by the display density, so 24 px at density 1.5 gives 16 dp.
        return px / context.getResources().getDisplayMetrics().density;
    }

    public static float pxFromDp(Context context, float dp) {
        return dp * context.getResources().getDisplayMetrics().density;
    }

    /** A date as the app shows it, in the language's locale. */
    public static String formatDate(String language, Date date) {
        // A new SimpleDateFormat each call, since one instance must not be shared across threads.
        return new SimpleDateFormat(APP_DATE, new Locale(language)).format(date);
    }

    /** Minutes since midnight as "HH:mm", so 510 gives "08:30". */
    public static String getHoursAndMinutesStringClock(int minutes) {
        // Hours are not wrapped, so 1500 gives 25:00.
        return String.format(Locale.US, "%02d:%02d", minutes / 60, minutes % 60);
    }

    /**
     * An app date ("dd.MM.yyyy", with " HH:mm" for a date and time) in the backend's form
     * ("yyyy-MM-dd", with " HH:mm"). Text in neither form is returned as it is.
     */
    public static String getDBDateFormat(String appDate) {
        if (appDate == null) {
            return "";
        }
        // The date-and-time form is tried first: parse reads only a leading match, so the
        // date-only form would accept a text with a time and drop the time.
        String[] forms = {APP_DATE + " HH:mm", APP_DATE};
        String[] dbForms = {"yyyy-MM-dd HH:mm", "yyyy-MM-dd"};
        for (int i = 0; i < forms.length; i++) {
            SimpleDateFormat format = new SimpleDateFormat(forms[i], Locale.US);
            // Strict parsing rejects a day 32 or month 13 instead of rolling it into the next
            // month.
            format.setLenient(false);
            try {
                Date date = format.parse(appDate.trim());
                return new SimpleDateFormat(dbForms[i], Locale.US).format(date);
            } catch (ParseException e) {
                // try the next form
            }
        }
        return appDate;
    }
}
