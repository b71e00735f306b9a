/*
 * Wraps the private preferences file hseq_settings with named keys and typed getters and setters.
 * Each instance takes its own editor when it is built; puts go to that editor and reach the file
 * only when the same instance calls commit, and the getters read the file, not pending puts. All
 * instances share the one file, so a value committed through one is read by the others.
 */
package no.melnebex.utils;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Base64;

/**
 * The app's settings store. Changes are collected with the put methods and written by commit().
 * A missing text value reads as "".
 */
public class SharedPreferencesHelper {

    // Text settings are stored as "setting" plus the index the settings dialogs use.
    public static final String SETTING1 = "setting1";
    public static final String SETTING2 = "setting2";
    public static final String SETTING3 = "setting3";
    public static final String SETTING4 = "setting4";
    public static final String SETTING5 = "setting5";
    public static final String SETTING6 = "setting6";
    public static final String SETTING8 = "setting8";
    public static final String SETTING9 = "setting9";
    public static final String SETTING10 = "setting10";
    public static final String SETTING11 = "setting11";
    public static final String SETTING13 = "setting13";
    public static final String SETTING_EMAIL = "setting14";
    public static final String PREFERENCE_YOUR_EMAIL = "setting61";
    public static final String SETTING201 = "setting201";
    public static final String SETTING202 = "setting202";
    public static final String SETTING203 = "setting203";

    public static final String SETTING_COUNTRY = "setting_country";
    public static final String SETTING_COUNTRY_INT = "setting_country_int";
    /**
     * Holds the logo as Base64 text, which getSettingLogo decodes.
     */
    public static final String SETTING_LOGO = "setting_logo";
    public static final String SETTING_STARTING_ENDING_SET = "setting_starting_ending_set";
    public static final String SETTING_SCHEDULE_SET = "setting_schedule_set";
    /**
     * Schedule values are ints of minutes since midnight, written by the schedule settings screen
     * and shown as HH:mm.
     */
    public static final String SETTING_REGULAR_MONFRI = "setting_regular_monfri";
    public static final String SETTING_REGULAR_SAT = "setting_regular_sat";
    public static final String SETTING_REGULAR_SUN = "setting_regular_sun";
    public static final String SETTING_OVERTIME50_MONFRI = "setting_overtime50_monfri";
    public static final String SETTING_OVERTIME50_SAT = "setting_overtime50_sat";
    public static final String SETTING_OVERTIME50_SUN = "setting_overtime50_sun";
    public static final String SETTING_LUNCH_MONFRI = "setting_lunch_monfri";
    public static final String SETTING_LUNCH_SAT = "setting_lunch_sat";
    public static final String SETTING_LUNCH_SUN = "setting_lunch_sun";
    public static final String PREFERENCE_RECEIVER = "preference_receiver";

    /**
     * Holds the app language key, such as en.
     */
    public static final String LANGUAGE = "language";
    public static final String LOGIN = "login";
    // The privacy flag is stored under this literal key.
    public static final String PRIVACY = "SharedPreferencesHelper.PRIVACY";
    public static final String PLAYER_ID = "player_id";
    public static final String EMAILS_JSON = "emails_json";
    public static final String APP_USERNAME = "app_username";
    public static final String APP_PASSWORD = "app_password";
    /**
     * Empty before a login; AppConfiguration.getUserId then falls back to the customer UID.
     */
    public static final String USER_ID = "user_id";
    public static final String USER_NAME = "user_name";
    public static final String USER_LOGO = "user_logo";
    public static final String USER_SPLASH = "user_splash";
    public static final String USER_SUBUID = "user_subuid";
    public static final String USER_APP_SEND_TYPE = "user_app_send_type";
    /**
     * Holds the language list as JSON array text.
     */
    public static final String USER_LANGUAGES = "user_languages";
    public static final String CHECK_CONNECTED_DROPDOWN_ID = "check_connected_dropdown_id";
    public static final String CD_LINK = "cd_link";
    public static final String CD_LINK2 = "cd_link2";

    // Module visibility flags; an unset flag counts as shown.
    public static final String TAB_QUICKREPORTS = "tab_quickreports";
    public static final String TAB_IA = "tab_ia";
    public static final String TAB_SJA = "tab_sja";
    public static final String TAB_TIMESHEETS = "tab_timesheets";
    public static final String TAB_INFOCENTER = "tab_infocenter";
    public static final String TAB_DOC = "tab_doc";
    public static final String TAB_CD = "tab_cd";

    private final SharedPreferences preferences;
    private final SharedPreferences.Editor editor;

    public SharedPreferencesHelper(Context context) {
        // MODE_PRIVATE keeps the file to this app; every instance opens the same file by this
        // name.
        preferences = context.getSharedPreferences("hseq_settings", Context.MODE_PRIVATE);
        editor = preferences.edit();
    }

    public String getValue(String key) {
        // Reading a key stored with another type throws ClassCastException.
        return preferences.getString(key, "");
    }

    /** A null value removes the key. */
    public void putValue(String key, String value) {
        editor.putString(key, value);
    }

    public boolean getBoolean(String key, boolean defValue) {
        // The caller picks the default, which is returned only when the key is unset.
        return preferences.getBoolean(key, defValue);
    }

    public void putBoolean(String key, boolean value) {
        editor.putBoolean(key, value);
    }

    public int getInt(String key) {
        // An unset key reads 0, so an unset schedule value shows as 00:00.
        return preferences.getInt(key, 0);
    }

    public void putInt(String key, int value) {
        editor.putInt(key, value);
    }

    public boolean commit() {
        // Writes every pending put of this instance synchronously and answers whether the write
        // succeeded; the editor is kept, so later puts can be committed again.
        return editor.commit();
    }

    /** Reports can be sent once the reporter's first and last name are set. */
    public boolean alreadySetup() {
        // False when either name reads empty; a name of only spaces still counts as set.
        return !StringUtils.isEmpty(getValue(SETTING1)) && !StringUtils.isEmpty(getValue(SETTING2));
    }

    /** The company logo stored by the settings screen, as PNG bytes (empty when none). */
    public byte[] getSettingLogo() {
        // Base64.DEFAULT decoding accepts line breaks in the stored text; text that is not valid
        // Base64 throws IllegalArgumentException.
        return Base64.decode(getValue(SETTING_LOGO), Base64.DEFAULT);
    }
}
