/*
 * Base activity for the app's screens: onCreate initialises AppConfiguration, builds the
 * shared-preferences helper sph, tints the system bars and asks in one batch for any missing
 * runtime permissions. Later helpers such as setLanguage, checkLogin and initSPHValues read and
 * write through sph, so they only work after onCreate has run. The static verify* methods can be
 * called from any activity and each asks for its own permission group. Report sending flows
 * through sendType and sendReportToHseqreports, which subclasses override; selectSendType forces
 * mail mode and then calls it.
 */
package no.melnebex;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.content.res.TypedArray;
import android.os.Build;
import android.os.Bundle;
import android.text.Selection;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.Toast;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.FragmentActivity;

import cn.pedant.SweetAlert.SweetAlertDialog;

import com.hjq.language.MultiLanguages;

import java.lang.reflect.Field;
import java.lang.reflect.Method;

import no.melnebex.mellorautils.R;
import no.melnebex.utils.AppConfiguration;
import no.melnebex.utils.DisplayUtils;
import no.melnebex.utils.LanguageUtil;
import no.melnebex.utils.SharedPreferencesHelper;

public class BaseHSEQActivity extends FragmentActivity {
    /**
     * Code 1 is also passed by the combined onCreate request and by the location, push and network
     * requests, so a result handler cannot tell those apart by request code; only the camera
     * request uses 2.
     */
    private static final int REQUEST_EXTERNAL_STORAGE = 1;
    private static final int REQUEST_CAMERA = 2;
    /**
     * The read entry is picked by SDK level when the class loads; index 0 is the one every storage
     * check tests.
     */
    private static String[] PERMISSIONS_STORAGE = {
            Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU ? Manifest.permission.READ_MEDIA_IMAGES : Manifest.permission.READ_EXTERNAL_STORAGE,
            Manifest.permission.WRITE_EXTERNAL_STORAGE
    };
    private static String[] PERMISSIONS_CAMERA = {
            Manifest.permission.CAMERA,
    };

    public static final int SEND_TYPE_WEBMAIL = 0;
    public static final int SEND_TYPE_WEB = 1;
    public static final int SEND_TYPE_MAIL = 2;
    /**
     * Starts as webmail when AppConfiguration.EMAIL_ENABLED is true and web otherwise;
     * selectSendType later switches it to mail.
     */
    private int sendType = AppConfiguration.EMAIL_ENABLED ? SEND_TYPE_WEBMAIL : SEND_TYPE_WEB;

    /**
     * Called by checkLogin once access is allowed, either at once or after correct credentials are
     * entered.
     */
    protected interface LoginListener {
        public void onLoginSucceeded();
    }

    public SharedPreferencesHelper getSph() {
        return sph;
    }

    /**
     * Stays null until onCreate, so subclasses must call super.onCreate before touching it.
     */
    protected SharedPreferencesHelper sph;

    /**
     * Reads the internal Window styleable array by reflection, resolves it against this activity's
     * theme and calls ActivityInfo's static isTranslucentOrFloating on the result. Any reflective
     * failure is printed and the method returns false.
     */
    private boolean isTranslucentOrFloating(){
        boolean isTranslucentOrFloating = false;
        try {
            int [] styleableRes = (int[]) Class.forName("com.android.internal.R$styleable").getField("Window").get(null);
            final TypedArray ta = obtainStyledAttributes(styleableRes);
            Method m = ActivityInfo.class.getMethod("isTranslucentOrFloating", TypedArray.class);
            m.setAccessible(true);
            isTranslucentOrFloating = (boolean)m.invoke(null, ta);
            m.setAccessible(false);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return isTranslucentOrFloating;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        AppConfiguration.getInstance().init(BaseHSEQActivity.this);
        // Created after super.onCreate so the activity context is usable; everything that reads
        // preferences in this class depends on this line.
        sph = new SharedPreferencesHelper(BaseHSEQActivity.this);
        DisplayUtils.configSystemBarTint(this);

        // The login, splash and privacy screens are matched by exact class name and never trigger
        // the permission prompts; a renamed class loses this exclusion. Every group whose first
        // permission is missing goes into one request: Android answers only one at a time.
        String className = getClass().getName();
        if (!className.equals("com.melnebex.hseq.LoginActivity") &&
                !className.equals("com.melnebex.hseq.SplashActivity") &&
                !className.equals("no.melnebex.privacy.PrivacyActivity")) {
            java.util.List<String> missing = new java.util.ArrayList<String>();
            // Only the first permission of each group is checked, but the whole group is added.
            // For example, with location granted and storage and camera missing, the request holds
            // the storage read and write entries plus CAMERA.
            String[][] groups = {{Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.ACCESS_FINE_LOCATION},
                    PERMISSIONS_STORAGE, PERMISSIONS_CAMERA, {Manifest.permission.POST_NOTIFICATIONS}};
            for (String[] group : groups) {
                if (ContextCompat.checkSelfPermission(this, group[0]) != PackageManager.PERMISSION_GRANTED) {
                    missing.addAll(java.util.Arrays.asList(group));
                }
            }
            if (!missing.isEmpty()) {
                // All missing groups go out under code 1, whichever groups they are.
                ActivityCompat.requestPermissions(this, missing.toArray(new String[0]), REQUEST_EXTERNAL_STORAGE);
            }
        }
    }

    /**
     * Reaches the private mActivityInfo field of Activity and sets its screenOrientation to
     * unspecified. Returns true on success, or prints the error and returns false if the field
     * cannot be found or read.
     */
    private boolean fixOrientation() {
        try {
            Field field = Activity.class.getDeclaredField("mActivityInfo");
            field.setAccessible(true);
            ActivityInfo activityInfo = (ActivityInfo) field.get(this);
            activityInfo.screenOrientation = ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED;
            field.setAccessible(false);
            return true;
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }
    }

    /**
     * Static so any activity can call it; the answer arrives in that activity's permission
     * callback with code 1.
     */
    public static void verifyStoragePermissions(Activity activity) {
        try {
            // Only the read permission (READ_MEDIA_IMAGES from Android 13, READ_EXTERNAL_STORAGE
            // before) decides whether to ask. When it is missing, both are requested together.
            int permission = ActivityCompat.checkSelfPermission(activity, PERMISSIONS_STORAGE[0]);
            if (permission != PackageManager.PERMISSION_GRANTED) {
                ActivityCompat.requestPermissions(activity, PERMISSIONS_STORAGE, REQUEST_EXTERNAL_STORAGE);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Asks only when CAMERA is not granted, using code 2.
     */
    public static void verifyCameraPermissions(Activity activity) {
        try {
            int permission = ActivityCompat.checkSelfPermission(activity, Manifest.permission.CAMERA);
            if (permission != PackageManager.PERMISSION_GRANTED) {
                ActivityCompat.requestPermissions(activity, PERMISSIONS_CAMERA, REQUEST_CAMERA);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
    /**
     * Returns true only when coarse location is already granted. False means either a request was
     * just started or an exception occurred, so callers must wait for the permission result rather
     * than treat false as a denial.
     */
    public static boolean verifyLocationPermissions(Activity activity) {
        try {
            String[] PERMISSIONS_LOCATION = {
                Manifest.permission.ACCESS_FINE_LOCATION,
                Manifest.permission.ACCESS_COARSE_LOCATION
            };
            // Only coarse is checked; if it is missing, fine and coarse are requested together.
            int permission = ActivityCompat.checkSelfPermission(activity, Manifest.permission.ACCESS_COARSE_LOCATION);
            if(permission != PackageManager.PERMISSION_GRANTED){
                ActivityCompat.requestPermissions(activity, PERMISSIONS_LOCATION, REQUEST_EXTERNAL_STORAGE);
                return false;
            }
            else {
                return true;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return false;
    }
    /**
     * Asks for POST_NOTIFICATIONS when it is not granted; the result comes back with code 1.
     */
    public static void verifyPushPermissions(Activity activity) {
        try {
            String[] PERMISSIONS_PUSH = {
                Manifest.permission.POST_NOTIFICATIONS,
            };
            int permission = ContextCompat.checkSelfPermission(activity, Manifest.permission.POST_NOTIFICATIONS);
            if (permission != PackageManager.PERMISSION_GRANTED) {
                ActivityCompat.requestPermissions(activity, PERMISSIONS_PUSH, REQUEST_EXTERNAL_STORAGE);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
    /**
     * The decision rests on ACCESS_NETWORK_STATE alone; ACCESS_WIFI_STATE is only asked for
     * alongside it.
     */
    public static void verifyNetWorkPermissions(Activity activity) {
        try {
            String[] PERMISSIONS_NETWORK = {
                Manifest.permission.ACCESS_NETWORK_STATE,
                Manifest.permission.ACCESS_WIFI_STATE,
            };
            int permission = ActivityCompat.checkSelfPermission(activity, Manifest.permission.ACCESS_NETWORK_STATE);
            if (permission != PackageManager.PERMISSION_GRANTED) {
                ActivityCompat.requestPermissions(activity, PERMISSIONS_NETWORK, REQUEST_EXTERNAL_STORAGE);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void hideKeyboard() {
        // This changes the window's soft-input mode, so the keyboard also stays hidden on later
        // focus changes in this window, not only now.
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
    }
    @Override
    protected void attachBaseContext(Context newBase) {
        // Runs before onCreate and wraps the context with MultiLanguages so resources load in the
        // library's chosen locale; sph does not exist yet at this point.
        super.attachBaseContext(MultiLanguages.attach(newBase));
    }

    /**
     * Needs sph, so it must be called after onCreate. When the stored value is null or empty,
     * DEFAULT_LANG is saved, and later calls read that saved value.
     */
    public void setLanguage() {
        String preferedLanguage = sph.getValue(SharedPreferencesHelper.LANGUAGE);
        if(preferedLanguage == null || preferedLanguage.length() < 1) { // no stored language yet, store the default
            preferedLanguage = AppConfiguration.DEFAULT_LANG;
            sph.putValue(SharedPreferencesHelper.LANGUAGE, preferedLanguage);
            sph.commit();
        }
        LanguageUtil.setDefaultLocale(this, preferedLanguage);
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    /**
     * The dialog cannot be cancelled. OK only dismisses it, while OpenSettings sends an
     * "OPEN_SETTINGS" broadcast for whichever receiver handles it.
     */
    protected void showSettingsDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(BaseHSEQActivity.this);
        builder.setTitle(R.string.PleaseSettingFirst)
                .setCancelable(false)
                .setPositiveButton(R.string.OK, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {

                    }
                });
        builder.setNegativeButton(R.string.OpenSettings, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                sendBroadcast(new Intent("OPEN_SETTINGS"));
            }
        });
        AlertDialog dialog = builder.create();
        dialog.show();
    }

    /**
     * Skips the dialog when login is disabled in AppConfiguration or the stored LOGIN flag is
     * already true.
     */
    protected void checkLogin(LoginListener listener) {
        boolean loggedin = sph.getBoolean(SharedPreferencesHelper.LOGIN, false);
        if (!AppConfiguration.LOGIN_ENABLED || loggedin) {
            listener.onLoginSucceeded();
        } else {
            LayoutInflater inflater = LayoutInflater.from(this);
            final View loginDialogLayout = inflater.inflate(R.layout.login_dialog, null);

            final EditText userEt = loginDialogLayout.findViewById(R.id.AccountEditText);
            final EditText passwordEt = loginDialogLayout.findViewById(R.id.PasswordEidtText);
            new AlertDialog.Builder(this)
                    .setTitle(getString(R.string.login_title))
                    .setView(loginDialogLayout)
                    .setPositiveButton(getString(R.string.login_ok), new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(final DialogInterface dialog, int which) {
                            String user = userEt.getText().toString();
                            String password = passwordEt.getText().toString();
                            // Both entries are lowercased before the comparison, so typing "Admin"
                            // matches a configured "admin", and a configured value containing
                            // capitals can never be matched.
                            if (user.toLowerCase().equals(AppConfiguration.LOGIN_USERNAME) && password.toLowerCase().equals(
                                    AppConfiguration.LOGIN_PASSWORD)) {
                                // The flag is saved so that every later checkLogin call skips the
                                // dialog.
                                sph.putBoolean(SharedPreferencesHelper.LOGIN, true);
                                sph.commit();
                                listener.onLoginSucceeded();
                            } else {
                                // The dialog closes after the button even on failure, so the user
                                // has to start checkLogin again.
                                Toast.makeText(BaseHSEQActivity.this, getString(R.string.login_bad_credentials),
                                        Toast.LENGTH_LONG).show();
                            }
                        }
                    })
                    .setNegativeButton(getString(R.string.login_cancel), null)
                    .create()
                    .show();
        }
    }

    /**
     * Two independent one-time blocks, each guarded by its own flag, so values the user has
     * already set are not overwritten on later calls.
     */
    protected void initSPHValues() {
        boolean startEndTimesSet = sph.getBoolean(SharedPreferencesHelper.SETTING_STARTING_ENDING_SET, false);
        if (!startEndTimesSet){
            sph.putInt(SharedPreferencesHelper.SETTING10, 480);
            sph.putInt(SharedPreferencesHelper.SETTING11, 960);
            sph.putBoolean(SharedPreferencesHelper.SETTING_STARTING_ENDING_SET, true);
            sph.commit();
        }
        boolean scheduleSet = sph.getBoolean(SharedPreferencesHelper.SETTING_SCHEDULE_SET, false);
        if (!scheduleSet){
            sph.putInt(SharedPreferencesHelper.SETTING_REGULAR_MONFRI, 450);
            sph.putInt(SharedPreferencesHelper.SETTING_REGULAR_SAT, 240);
            sph.putInt(SharedPreferencesHelper.SETTING_REGULAR_SUN, 0);
            sph.putInt(SharedPreferencesHelper.SETTING_OVERTIME50_MONFRI, 240);
            sph.putInt(SharedPreferencesHelper.SETTING_OVERTIME50_SAT, 240);
            sph.putInt(SharedPreferencesHelper.SETTING_OVERTIME50_SUN, 0);
            sph.putInt(SharedPreferencesHelper.SETTING_LUNCH_MONFRI, 30);
            sph.putInt(SharedPreferencesHelper.SETTING_LUNCH_SAT, 30);
            sph.putInt(SharedPreferencesHelper.SETTING_LUNCH_SUN, 30);
            sph.putBoolean(SharedPreferencesHelper.SETTING_SCHEDULE_SET, true);
            sph.commit();
        }
    }

    /**
     * Empty here; subclasses override it when needed.
     */
    protected void setTopColor() { }

    /**
     * Turns an EditText into a launcher for LargeTextActivity; the edited text returns through
     * onActivityResult under req_code.
     */
    protected void setupLargeTextField(final EditText editText, final String title, final int req_code) {
        editText.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                // On every touch the cursor moves to the end of the text.
                Selection.setSelection(editText.getText(), editText.getText().length());
                // Stops a scrolling parent from taking the gesture until the finger lifts.
                // Returning false lets the click listener below still fire.
                v.getParent().requestDisallowInterceptTouchEvent(true);
                switch (event.getAction() & MotionEvent.ACTION_MASK) {
                    case MotionEvent.ACTION_UP:
                        v.getParent().requestDisallowInterceptTouchEvent(false);
                        break;
                }
                return false;
            }
        });
        editText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(BaseHSEQActivity.this, LargeTextActivity.class);
                intent.putExtra("title", title);
                intent.putExtra("value", editText.getText().toString());
                startActivityForResult(intent, req_code);
            }
        });
    }

    /**
     * Shows a success dialog whose confirm button closes this activity.
     */
    protected void backAndShowMessage(String messageToShow) {
        SweetAlertDialog pDlg = new SweetAlertDialog(this, SweetAlertDialog.SUCCESS_TYPE)
                .setTitleText(messageToShow)
                .setConfirmText(getResources().getString(R.string.back))
                .setConfirmClickListener(new SweetAlertDialog.OnSweetClickListener() {
                    @Override
                    public void onClick(SweetAlertDialog sDialog) {
                        finish();
                    }
                });
        pDlg.show();
    }

    /**
     * Leaves sendType at SEND_TYPE_MAIL afterwards. Exceptions thrown by the override are printed,
     * not passed on to the caller.
     */
    public void selectSendType() {
        sendType = SEND_TYPE_MAIL;
        try {
            sendReportToHseqreports();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public int getSendType() {
        return sendType;
    }

    public void setSendType(int sendType) {
        this.sendType = sendType;
    }

    /**
     * Declared as throwing so that overrides can let failures propagate; selectSendType catches
     * them.
     */
    public void sendReportToHseqreports() throws Exception {
        // Subclasses override this to send the report.
    }
    /**
     * Kept separate from the permission request codes 1 and 2.
     */
    protected final int REQ_CODE_EMAIL = 20;
}
