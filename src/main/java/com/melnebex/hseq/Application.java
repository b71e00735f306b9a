/*
 * Sets up app-wide services when the process starts. When push is enabled it starts OneSignal and
 * sends the push identity to the backend through saveExternalId. It also routes clicks on
 * broadcasting notifications to BroadcastingActivity. It then sets up file downloads and per-app
 * languages, and starts LoadEditorThread to cache editor definitions from the server in shared
 * preferences.
 */
package com.melnebex.hseq;

import android.content.Context;
import android.content.Intent;
import android.util.Log;

import androidx.core.app.NotificationManagerCompat;

import com.hjq.language.MultiLanguages;
import com.liulishuo.filedownloader.FileDownloader;
import com.melnebex.hseq.broadcasting.BroadcastingActivity;
import com.melnebex.hseq.models.setting.HRSetting;
import com.melnebex.hseq.util.HSEQReportsUtils;
import com.onesignal.OneSignal;
import com.onesignal.user.state.IUserStateObserver;
import com.onesignal.user.state.UserChangedState;
import com.onesignal.user.state.UserState;
import com.roscopeco.ormdroid.HSEQApplication;

import no.melnebex.utils.AppConfiguration;
import no.melnebex.utils.HttpsURLConnectionHelper;
import no.melnebex.utils.SharedPreferencesHelper;
import no.melnebex.utils.StringUtils;

import org.json.JSONObject;

public class Application extends HSEQApplication {

    /**
     * Shared by onCreate, the OneSignal callbacks and LoadEditorThread; it is assigned in onCreate
     * before any of them can run.
     */
    private SharedPreferencesHelper sph;

    @Override
    public void onCreate() {
        super.onCreate();
        sph = new SharedPreferencesHelper(getApplicationContext());

        if (AppConfiguration.PUSH_ENABLED) {
            OneSignal.initWithContext(this);
            // To support mobile push
            OneSignal.initWithContext(this, "YOUR_ONESIGNAL_APP_ID");

            OneSignal.getNotifications().addClickListener(e -> Log.v(getApplicationInfo().toString(), "INotificationClickListener.onClick fired with event: " + e));
            OneSignal.getUser().addObserver(new IUserStateObserver() {
                @Override
                public void onUserStateChange(UserChangedState state) {
                    UserState current = state.getCurrent();
                    Log.v(getApplicationInfo().toString(), "onUserStateChange fired " + current.toJSONObject());
                    // Only non-empty external IDs are sent, so a state change that clears the ID
                    // sends nothing.
                    if (!StringUtils.isEmpty(current.getExternalId())) {
                        saveExternalId(current.getExternalId());
                    }
                }
            });

            OneSignal.getNotifications().addClickListener(e -> {
                // Any notification click clears every notification the app is showing, whatever
                // module the payload names.
                NotificationManagerCompat.from(Application.this).cancelAll();
                JSONObject data = e.getNotification().getAdditionalData();
                if (data != null) {
                    String reportId = data.optString("reportId", null);
                    String module = data.optString("module", null);

                    // The module is matched case-insensitively, so "Broadcasting" also opens the
                    // screen; both keys must be present.
                    if ((module != null && module.toLowerCase().equals("broadcasting")) && reportId != null) {
                        Intent intent = new Intent(getApplicationContext(), BroadcastingActivity.class);
                        // NEW_TASK is needed because the activity is started from the application
                        // context rather than from an activity.
                        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
                        intent.putExtra("broadcastingId", reportId);
                        getApplicationContext().startActivity(intent);
                    }
                }
            });
            String userId = AppConfiguration.getUserId(getApplicationContext());
            // A null user ID or "0" skips the check, so nothing is registered until a real user ID
            // is stored.
            if (userId != null && !userId.equals("0") &&
                    OneSignal.getUser()!= null &&
                    OneSignal.getUser().getOnesignalId() != null) {
                String playerId = sph.getValue(SharedPreferencesHelper.PLAYER_ID);
                // The stored value joins the OneSignal ID and the user ID. With ID "abc" and user
                // "42" it reads "abc_42", and a stored "abc_7" left by another user causes a
                // resend.
                if (StringUtils.isEmpty(playerId) || !playerId.equals(OneSignal.getUser().getOnesignalId() + "_" + AppConfiguration.getUserId(getApplicationContext()))) {
                    saveExternalId(OneSignal.getUser().getOnesignalId());
                }
            }
        }

        FileDownloader.setup(this);

        MultiLanguages.init(this);

        // Runs the editor downloads on a separate thread so the network requests stay off the main
        // thread during startup.
        Thread thread = new Thread(new LoadEditorThread());
        thread.start();

    }

    /**
     * Stores the combined ID only after the backend accepts it. A failed send stores nothing, so
     * the check in onCreate sends it again on the next start.
     */
    private void saveExternalId(String externalId) {
        if (StringUtils.isEmpty(externalId)) {
            return;
        }

        NetworkService.getInstance().sendCustomerInfo(new NetworkService.OnSettingListener() {
            @Override
            public void onSuccess(HRSetting setting) {
                sph.putValue(SharedPreferencesHelper.PLAYER_ID, OneSignal.getUser().getOnesignalId() + "_" + AppConfiguration.getUserId(getApplicationContext()));
                sph.commit();
            }

            @Override
            public void onError(String error) {
                Log.d("", error);
            }
        }, getApplicationContext(), null, "Push", externalId);
    }

    @Override
    protected void attachBaseContext(Context base) {
        // Wraps the base context before anything reads resources, so the chosen language applies
        // from the start.
        super.attachBaseContext(MultiLanguages.attach(base));
    }

    /**
     * Fetches each definition in turn and stores the response under its own key. Any exception
     * stops the fetches that remain and skips the commit at the end.
     */
    protected class LoadEditorThread implements Runnable {

        public void run() {
            try{
                String uid = AppConfiguration.getUserId(getApplicationContext());
                // With IA_CATEGORY off it reads IA types. With it on, the V2 editor setting
                // chooses between the readIaCategories2 and readIaCategories endpoints.
                String data = new HttpsURLConnectionHelper().getPostData(AppConfiguration.BASE_DOMAIN + (AppConfiguration.IA_CATEGORY ? ( HSEQReportsUtils.isIAEditorV2(sph)?"backend.php?r=report/api/readIaCategories2&uid=":"backend.php?r=report/api/readIaCategories&uid=" ) : "backend.php?r=report/api/readIaTypes&uid=")+uid, "");
                sph.putValue("HSEQIAEditor", data);
                data = new HttpsURLConnectionHelper().getPostData(AppConfiguration.BASE_DOMAIN + "backend.php?r=report/api/readTypes&uid="+uid, "");
                sph.putValue("HSEQEditor", data);
                data = new HttpsURLConnectionHelper().getPostData(AppConfiguration.BASE_DOMAIN + "backend.php?r=report/api/getLinkFields&uid="+uid, "");
                sph.putValue("HSEQVariousEditor", data);
                if (AppConfiguration.CHECK_ENABLED){
                    // Asks for the single field given by CHECK_CONNECTED_DROPDOWN_ID, and only
                    // when checks are enabled.
                    data = new HttpsURLConnectionHelper().getPostData(AppConfiguration.BASE_DOMAIN + "backend.php?r=report/api/readField&uid="+uid+"&id="+AppConfiguration.CHECK_CONNECTED_DROPDOWN_ID, "");
                    sph.putValue("HSEQCHECKEditor", data);
                }
                if (AppConfiguration.AUTOMAIL_ENABLED) {
                    data = new HttpsURLConnectionHelper().getPostData(AppConfiguration.BASE_DOMAIN + "sja/api/index.php?do=get_emails&send_type=Receiver&uid="+uid, "");
                    sph.putValue(SharedPreferencesHelper.EMAILS_JSON, data);
                }
                // Requests page 0 with a page size of 10000, so all restrictions come back in one
                // response.
                data = new HttpsURLConnectionHelper().getPostData(AppConfiguration.BASE_DOMAIN + "backend.php?r=report/api/getDeviceRestrictions&currentPage=0&pageSize=10000&uid="+uid, "");
                sph.putValue("hseqRestrictionsJson", data);
                // A single commit at the end writes all the values stored above together.
                sph.commit();
            }catch(Exception ex){
                ex.printStackTrace();
            }
        }

    }

}
