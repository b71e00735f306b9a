package no.melnebex.utils;

import android.content.Context;

import androidx.core.content.ContextCompat;

import no.melnebex.hseq.free.R;

/**
 * The build's configuration: which modules and send paths this app has, and where its HSEQ
 * backend is.
 */
public class AppConfiguration {

    public static final String APP_NAME = "HSEQ";
    public static final String CUSTOMER_NAME = "Melnebex";
    /** The customer's account on the backend; a login must answer with this uid. */
    public static final String UID = "42";
    public static final String DEFAULT_LANG = "en";
    /** The report column that holds the reporter's name. */
    public static final String REPORTBY_ID = "reported_by";
    public static final String CHECK_CONNECTED_DROPDOWN_ID = "9";
    /** Local credentials, used when the login is not checked by the backend. */
    public static final String LOGIN_USERNAME = "hseq";
    public static final String LOGIN_PASSWORD = "hseq";

    /** The backend's address, ending in "/"; the system property hseq.base_domain sets it. */
    public static String BASE_DOMAIN = System.getProperty("hseq.base_domain", "https://hseq.melnebex.no/");

    public static final boolean PUSH_ENABLED = true;
    public static final boolean SEND_TO_DB = true;
    public static final boolean SYNC = true;
    public static final boolean EMAIL_ENABLED = true;
    public static final boolean AUTOMAIL_ENABLED = true;
    public static final boolean AUTO_MAIL_BY_REPORTTYPE = false;
    public static final boolean CHECK_ENABLED = true;
    // SJAActivity has no construction site or builder views, so these stay off.
    public static final boolean CHECK_SJAIA_ENABLED = false;
    public static final boolean CHECK_CONNECTED_DROPDOWN = false;
    public static final boolean HAS_MULTIPLE_LANGS = true;
    public static final boolean IA_CATEGORY = false;
    public static final boolean LOGIN_BY_HSEQREPORTS = true;
    public static final boolean LOGIN_ENABLED = false;
    public static final boolean APP_RATE_ENABLED = true;
    public static final boolean TIMESHEETS_ENABLED = true;
    public static final boolean USA_DATEFORMAT = false;
    public static final boolean SJA_PRINT_LANDVIEW = false;

    private static final AppConfiguration instance = new AppConfiguration();

    public static AppConfiguration getInstance() {
        return instance;
    }

    /** The flags above are fixed for this build, so there is nothing to load. */
    public void init(Context context) {
    }

    /** The logged-in user's id, or the customer's UID before a login. */
    public static String getUserId(Context context) {
        String userId = new SharedPreferencesHelper(context).getValue(SharedPreferencesHelper.USER_ID);
        return StringUtils.isEmpty(userId) ? UID : userId;
    }

    /** The brand colour as "#RRGGBB". */
    public static String getMainColor(Context context) {
        return String.format("#%06X", ContextCompat.getColor(context, R.color.bandColor) & 0xFFFFFF);
    }
}
