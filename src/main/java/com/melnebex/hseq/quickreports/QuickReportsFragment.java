/*
 * Main screen for quick reports. Six form buttons open a report activity with a form number, and
 * background threads pull editor definitions, login data and device restrictions from the backend
 * into shared preferences. Each time the fragment becomes visible (onHiddenChanged(false), which
 * onActivityCreated also calls) it starts those fetch threads, uploads any stored reports still
 * pending, and resends the push id if it changed. Worker threads report back through two Handlers,
 * which close the progress dialogs on the Handler's thread. Unread broadcasts are fetched when the
 * view is built and shown one at a time in a WebView, and each one is marked read when it is
 * shown.
 */
package com.melnebex.hseq.quickreports;

import android.app.AlertDialog;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonParser;
import com.melnebex.hseq.LoginActivity;
import com.melnebex.hseq.MasterActivity;
import com.melnebex.hseq.NetworkService;
import com.melnebex.hseq.broadcasting.Broadcasting;
import com.melnebex.hseq.editor.HSEQEditorUtils;
import com.melnebex.hseq.editor.model.HSEQField;
import com.melnebex.hseq.editor.model.HSEQOption;
import com.melnebex.hseq.models.Language;
import com.melnebex.hseq.models.Report;
import com.melnebex.hseq.models.ReturnModel;
import com.melnebex.hseq.models.setting.HRSetting;
import com.melnebex.hseq.reports.QuickReportActivity;
import com.melnebex.hseq.reports.models.ReportItem;
import com.melnebex.hseq.util.HSEQReportsUtils;
import com.melnebex.hseq.util.HttpsURLConnectionHelper;
import com.onesignal.OneSignal;
import com.roscopeco.ormdroid.Entity;
import com.roscopeco.ormdroid.Query;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.net.URLEncoder;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import no.melnebex.BaseHSEQFragment;
import no.melnebex.hseq.free.R;
import no.melnebex.utils.AppConfiguration;
import no.melnebex.utils.CommonUtil;
import no.melnebex.utils.LanguageUtil;
import no.melnebex.utils.SharedPreferencesHelper;
import no.melnebex.utils.StringUtils;
import no.melnebex.views.ASButton;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;

public class QuickReportsFragment extends BaseHSEQFragment {

    private ASButton button1;
    private ASButton button2;
    private ASButton button3;
    private ASButton button4;
    private ASButton button5;
    private ASButton button6;

    /**
     * Form number 1 to 6 of the last tapped button. The click listener sets it just before open()
     * passes it as the "index" extra.
     */
    private int index;

    /**
     * mProgressDialog is shown by loadProgress and closed by mHandlerEditor. mUploadProgressDialog
     * is shown while offline reports upload and closed by mHandler.
     */
    private AlertDialog mProgressDialog = null;
    private AlertDialog mUploadProgressDialog = null;
    /**
     * Filled on the calling thread in onHiddenChanged before UploadOfflineReportsThread starts,
     * which then reads it.
     */
    private List<Report> offLineReports;

    private ImageButton archiveButton;

    private ImageButton menuButton;

    /**
     * Last fetched editor JSON strings. Each is also stored in preferences under "HSEQIAEditor",
     * "HSEQEditor" and "HSEQCHECKEditor", which is where other code reads them.
     */
    private String hseqIAEditorJson;
    private String hseqEditorJson;

    private String hseqCheckEditorJson;


    private LinearLayout ll_broadcasting;

    /**
     * Holds only the unread broadcasts and is rebuilt empty on each getUnreadBroadcasting call.
     * broadcastingIndex points at the one on screen and currentBroadcasting holds it.
     */
    private List<Broadcasting> broadcastingList;
    private Broadcasting currentBroadcasting;

    private TextView tv_broadcasting;

    private WebView webView;

    private Button bt_broadcasting;

    private int broadcastingIndex;

    /**
     * Receives what 1 or 0 from LoadThread and what 11 or 10 from LoadRestrictionThread. The
     * no-argument Handler binds to the looper of the thread that creates the fragment, so the
     * dialog is touched there and not on the worker.
     */
    private Handler mHandlerEditor = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            // Only LoadRestrictionThread sends 11, and only after it has committed fresh
            // restrictions, so module visibility is recomputed from the new data.
            if (msg.what == 11) {
                HSEQReportsUtils.updateModuleShowOrNot(sph, getActivity());
            }
            // Any message, success or failure, closes the loading dialog. This includes a message
            // from LoadRestrictionThread, which may arrive before LoadThread finishes.
            if (mProgressDialog != null) {
                mProgressDialog.dismiss();
            }

        }
    };

    /**
     * 生成MD5字符串 32位小写
     *
     * @param str
     * @return
     */
    private static String md5(String str) {
        StringBuffer buf = new StringBuffer();
        try {
            MessageDigest md;
            md = MessageDigest.getInstance("MD5");

            // getBytes uses the platform default charset, so non-ASCII input hashes by that
            // encoding.
            md.update(str.getBytes());
            byte b[] = md.digest();
            int i;

            // Each byte is turned into 0..255 and written as two hex digits, padded with a leading
            // 0 below 16. For example, byte -1 becomes 255 and gives "ff", and byte 10 gives "0a",
            // so a 16-byte digest gives 32 characters.
            for (int offset = 0; offset < b.length; offset++) {
                i = b[offset];
                if (i < 0)
                    i += 256;
                if (i < 16)
                    buf.append(0);
                buf.append(Integer.toHexString(i));
            }
        } catch (NoSuchAlgorithmException e) {
        }


        return buf.toString();
    }

    /**
     * Blocks the screen with a loading dialog while LoadThread fetches every definition in one
     * pass. LoadThread posts to mHandlerEditor, which closes the dialog.
     */
    private void loadProgress() {
        mProgressDialog = CommonUtil.loadProgressDialog(getActivity(), getResources().getString(R.string.loading));
        mProgressDialog.show();
        Thread thread = new Thread(new LoadThread());
        thread.start();
    }

    /**
     * Runs on every show as well as the first, through onActivityCreated. The four fetch threads
     * below run in parallel in no set order, and each writes and commits its own preference key.
     */
    @Override
    public void onHiddenChanged(boolean hidden) {
        super.onHiddenChanged(hidden);

        if (!hidden) {

            Thread thread = new Thread(new LoadIAEditorTypeThread());
            thread.start();

            Thread thread2 = new Thread(new LoadHSEQEditorTypeThread());
            thread2.start();

            Thread thread3 = new Thread(new LoadLoginThread());
            thread3.start();

            Thread thread4 = new Thread(new LoadRestrictionThread());
            thread4.start();


            // The check field definition is fetched only when checks are enabled.
            if (AppConfiguration.CHECK_ENABLED) {
                Thread thread5 = new Thread(new LoadCheckThread());
                thread5.start();
            }

            // Offline reports are sent only when online and when both SYNC and SEND_TO_DB are set.
            if (CommonUtil.isConnecting(getActivity()) && AppConfiguration.SYNC && AppConfiguration.SEND_TO_DB) {
                // upload == 2 marks reports still waiting. uploadReport sets 1 once a report and
                // its photos are sent, so they drop out of this query.
                offLineReports = Entity.query(Report.class).where(Query.eql("upload", 2)).execute200OrderByIdDesc();
                // The upload dialog and thread start only when something is pending, so mHandler
                // gets no message otherwise.
                if (offLineReports != null && offLineReports.size() > 0) {
                    mUploadProgressDialog = CommonUtil.loadProgressDialog(getActivity(),
                            getResources().getString(R.string.sentingToDatabase));
                    mUploadProgressDialog.show();
                    Thread thread6 = new Thread(new UploadOfflineReportsThread());
                    thread6.start();
                }
            }

            // OneSignal user id
            String player_id = OneSignal.getUser().getOnesignalId();

            // Skipped while OneSignal has no id yet, so the resend is tried again on a later show.
            if (!StringUtils.isEmpty(player_id)){
                String old_player_id=sph.getValue(SharedPreferencesHelper.PLAYER_ID);

                // The stored key is the player id plus "_" plus UID. A change in either the push
                // id or the user triggers a resend.
                if (StringUtils.isEmpty(old_player_id)||!old_player_id.equals(player_id+"_"+AppConfiguration.UID)){
                    NetworkService.getInstance().sendCustomerInfo(new NetworkService.OnSettingListener() {
                        @Override
                        public void onSuccess(HRSetting setting) {
                            // The key is saved only on success, so a failed send is retried the
                            // next time the fragment is shown.
                            sph.putValue(SharedPreferencesHelper.PLAYER_ID,player_id+"_"+AppConfiguration.UID);
                            sph.commit();
                        }

                        @Override
                        public void onError(String msg) {
                            // Logged with an empty tag.
                            Log.d("",msg);
                        }
                    },QuickReportsFragment.this.getContext(),null,"Push",player_id);
                }
            }
            // Module visibility is recomputed right away from whatever restrictions are already
            // stored. It runs again when LoadRestrictionThread posts what 11.
            HSEQReportsUtils.updateModuleShowOrNot(sph, getActivity());
        }
    }
    /**
     * Receives the result of UploadOfflineReportsThread. It ignores what and only closes the
     * upload dialog.
     */
    Handler mHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            if (mUploadProgressDialog != null) {
                mUploadProgressDialog.dismiss();
            }
        }
    };

    /**
     * Sends the pending reports one by one in list order. The first exception ends the loop:
     * reports before it are already saved as uploaded, and the rest stay pending for the next
     * show.
     */
    private class UploadOfflineReportsThread implements Runnable {

        @Override
        public void run() {
            Message message = new Message();
            try {
                for (int i = 0; i < offLineReports.size(); i++) {
                    Report offlineReport = offLineReports.get(i);
                    uploadReport(getActivity(), sph, offlineReport);
                }
                message.what = 1;
            } catch (Exception e) {
                message.what = 0;
            }
            // what is 1 or 0, but mHandler does the same thing for both.
            mHandler.sendMessage(message);
        }
    }


    /**
     * Sends one report, then its photos. The server's returned id names the photo files and ties
     * them to the report. Any failure, a photo's too, is rethrown to the caller.
     */
    public static void uploadReport(android.content.Context context, SharedPreferencesHelper sph, Report report) throws Exception {
        // lastId is the backend id of the new report. It stays 0 only if the request or parsing
        // fails, and then the code below never runs.
        int lastId = 0;
        String result;
        try {
            HttpsURLConnectionHelper httpsURLConnectionHelper = new HttpsURLConnectionHelper();
            String postParams = postString(context, sph, report);
            // The body comes from postString, so the same field mapping applies as for any report
            // sent with this method.
            result = httpsURLConnectionHelper.getPostData(AppConfiguration.BASE_DOMAIN
                    + "backend.php?r=report/api/add", postParams);
            Gson gson = new Gson();
            ReturnModel returnModel = gson.fromJson(result, ReturnModel.class);
            // The id must parse as an int. A missing or non-numeric id throws here, before any
            // photo is sent and before the report is marked.
            lastId = Integer.parseInt(returnModel.getId());

            // The photo step is entered only when the first image path is set. Inside it, each of
            // the three paths is checked on its own.
            if (report.getImagePath1() != null && report.getImagePath1().length() > 0) {
                String basepath = CommonUtil.getFilesPath(context);
                byte[] data = null;
                // The same parameter list goes with every photo, tying the file to report lastId
                // as a "quick" report with an "enclosure" sub-report.
                List<String[]> params = new ArrayList<String[]>();
                params.add(new String[]{"uid", AppConfiguration.UID});
                params.add(new String[]{"id", lastId + ""});
                params.add(new String[]{"report", "quick"});
                params.add(new String[]{"sub_report", "enclosure"});
                try {
                    if (report.getImagePath1() != null && report.getImagePath1().length() > 0) {
                        // Images are read from the app files path plus the stored name plus
                        // ".jpg". A missing file throws, so the report is not marked uploaded.
                        String filePath = basepath + report.getImagePath1() + ".jpg";
                        InputStream inputStream = new FileInputStream(new File(filePath));
                        data = CommonUtil.inputStream2Byte(inputStream);
                        // Each part is named from the report id and slot. For example, id 42 gives
                        // "42_1.jpg", "42_2.jpg" and "42_3.jpg".
                        String response = new HttpsURLConnectionHelper().uploadFile(data,
                                lastId + "_" + "1" + ".jpg",
                                params, "filename");
                        Log.d("upload picture", response);
                    }
                    if (report.getImagePath2() != null && report.getImagePath2().length() > 0) {
                        String filePath = basepath + report.getImagePath2() + ".jpg";
                        InputStream inputStream = new FileInputStream(new File(filePath));
                        data = CommonUtil.inputStream2Byte(inputStream);
                        String response = new HttpsURLConnectionHelper().uploadFile(data,
                                lastId + "_" + "2" + ".jpg",
                                params, "filename");
                        Log.d("upload picture", response);
                    }
                    if (report.getImagePath3() != null && report.getImagePath3().length() > 0) {
                        String filePath = basepath + report.getImagePath3() + ".jpg";
                        InputStream inputStream = new FileInputStream(new File(filePath));
                        data = CommonUtil.inputStream2Byte(inputStream);
                        String response = new HttpsURLConnectionHelper().uploadFile(data,
                                lastId + "_" + "3" + ".jpg",
                                params, "filename");
                        Log.d("upload picture", response);
                    }
                } catch (Exception e) {
                    // Rethrown unchanged so that the outer catch wraps it once.
                    throw e;
                }
            }

            // The report is saved as uploaded only after its photos are sent. A failed photo
            // upload leaves it pending, so it is posted again with its photos next time.
            report.setUpload(1);

            report.save();
        } catch (Exception e) {
            // Every failure reaches the caller wrapped in a new Exception with the original as
            // cause. UploadOfflineReportsThread stops at the first one.
            throw new Exception(e);
        }
    }

    /**
     * Builds the form body for report/api/add as name=value pairs joined by "&". For example, two
     * pairs give "uid=7&os=Android". Each value is URL-encoded (UTF-8).
     */
    public static String postString(android.content.Context context, SharedPreferencesHelper sph, Report report) {
        StringBuffer buffer = new StringBuffer();
        List<NameValuePair> params = new ArrayList<NameValuePair>();
        params.add(new BasicNameValuePair("uid", AppConfiguration.UID));
        // hr_hash is taken from HttpsURLConnectionHelper.getKey for this context.
        params.add(new BasicNameValuePair("hr_hash",
                HttpsURLConnectionHelper.getKey(context)));
        params.add(new BasicNameValuePair("os", "Android"));
        params.add(new BasicNameValuePair("HrReport[uid]", AppConfiguration.UID));
        params.add(new BasicNameValuePair("HrReport[type_id]", report.getType_id() + ""));
        params.add(new BasicNameValuePair("HrReport[status]", "Open"));
        // The reporter field name comes from REPORTBY_ID. Its value joins SETTING1 and SETTING2
        // with one space, so "A" and "B" give "A B".
        params.add(new BasicNameValuePair("HrReport[" + AppConfiguration.REPORTBY_ID + "]", sph
                .getValue(SharedPreferencesHelper.SETTING1)
                + " "
                + sph.getValue(SharedPreferencesHelper.SETTING2)));


        // Receiver mail, mail setting and sender mail are sent only when automail is enabled.
        if (AppConfiguration.AUTOMAIL_ENABLED) {
            params.add(new BasicNameValuePair("HrReport[receiver_mail]", report.getReceiverMailAddress()));
            params.add(new BasicNameValuePair("HrReport[setting_id]", report.getReceiverMailSettingId()));
            params.add(new BasicNameValuePair("HrReport[your_mail]", sph.getValue(SharedPreferencesHelper.PREFERENCE_YOUR_EMAIL)));
        }

        List<ReportItem> reportItemList = new ArrayList<ReportItem>();
        Gson gson = new Gson();
        // report.getJson() must hold a JSON array of ReportItem. Any other JSON value adds no
        // items, so only the fixed fields above are sent.
        JsonElement jelement = new JsonParser().parse(report.getJson());
        if (jelement.isJsonArray()) {
            JsonArray jArray = jelement.getAsJsonArray();
            for (int i = 0; i < jArray.size(); i++) {
                reportItemList.add(gson.fromJson(jArray.get(i), ReportItem.class));
            }

        }

        // Field definitions are looked up by db id from the "HSEQEditor" preference that
        // LoadThread and LoadHSEQEditorTypeThread fill, together with the report's form index.
        Map<String, HSEQField> map = HSEQEditorUtils.getHSEQFieldMap(report, sph.getValue("HSEQEditor"), report.getIndexOfReport());

        for (int i = 0; i < reportItemList.size(); i++) {
            ReportItem item = reportItemList.get(i);
            // Text and large text fields are sent as HrReport[dbId] with their raw value. Field
            // types other than these and spinner add nothing.
            if (item.getFieldType() == ReportItem.FieldTypeEnum.textfield || item.getFieldType() == ReportItem.FieldTypeEnum.largetext) {
                params.add(new BasicNameValuePair("HrReport[" + item.getDbId() + "]", item.getValue()));
            } else if (item.getFieldType() == ReportItem.FieldTypeEnum.spinner) {
                HSEQField hseqField = map.get(item.getDbId());

                // The item index is 1-based: index 3 sends the option at list position 2.
                int index = item.getIndex();
                if (hseqField != null) {
                    ArrayList<HSEQOption> hseqOptions = hseqField.getOptions();
                    // The test admits indexes up to the option count. With 4 options, index 4
                    // passes and index 5 is skipped.
                    if (hseqOptions != null && hseqOptions.size() + 1 > index) {
                        HSEQOption ho = hseqOptions.get(index - 1);
                        params.add(new BasicNameValuePair("HrReport[" + item.getDbId() + "]", ho.getId()));
                    }
                }


            }
        }
        // Pairs are joined with "&". Names go in as they are, brackets included, and only values
        // pass through NetworkService.encode.
        for (int i = 0; i < params.size(); i++) {
            NameValuePair n = params.get(i);
            if (i != 0) {
                buffer.append("&");
            }
            buffer.append(n.getName());
            buffer.append("=");
            buffer.append(NetworkService.encode(n.getValue()));
        }
        return buffer.toString();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);
        // An empty stored IA editor means the first run, so everything is loaded behind a blocking
        // dialog. Later, the onHiddenChanged threads refresh it in the background.
        if (sph.getValue("HSEQIAEditor").length() == 0) {
            loadProgress();
        }

        View root = inflater.inflate(R.layout.quick_reports_fragment, container, false);
        button1 = root.findViewById(R.id.form1);
        button2 = root.findViewById(R.id.form2);
        button3 = root.findViewById(R.id.form3);
        button4 = root.findViewById(R.id.form4);
        button5 = root.findViewById(R.id.form5);
        button6 = root.findViewById(R.id.form6);
        archiveButton = root.findViewById(R.id.archiveButton);
        menuButton = root.findViewById(R.id.buttonMenu);


        ll_broadcasting = root.findViewById(R.id.ll_broadcasting);
        tv_broadcasting = root.findViewById(R.id.tv_broadcasting);


        webView = root.findViewById(R.id.webView);

        // JavaScript is on so that broadcast HTML with scripts runs.
        webView.getSettings().setJavaScriptEnabled(true);
        //分辨中文不乱码
        webView.getSettings().setDefaultTextEncodingName("utf-8");

        //内嵌网页（跳转时不打开浏览器）
        webView.setWebViewClient(new WebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                // Returning true after loadUrl keeps the navigation in this WebView.
                view.loadUrl(url);
                return true;
            }
        });


        bt_broadcasting = root.findViewById(R.id.bt_broadcasting);

        // Steps through the unread broadcasts. On the last one the button reads OK and hides the
        // panel.
        bt_broadcasting.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // With 3 unread, index 2 meets 2 >= 2 and hides the panel; index 0 or 1 moves on.
                // An empty list also hides the panel, because 0 >= -1.
                if (broadcastingIndex >= broadcastingList.size() - 1) {
                    ll_broadcasting.setVisibility(View.GONE);
                } else {
                    broadcastingIndex = broadcastingIndex + 1;
                    currentBroadcasting = broadcastingList.get(broadcastingIndex);
                    updateBroadcastingUI();
                }
            }
        });

        // Hidden until getUnreadBroadcasting finds at least one unread broadcast.
        ll_broadcasting.setVisibility(View.GONE);

        // Starts the broadcast fetch. Its callback fills the list and shows the panel later, once
        // the view exists.
        getUnreadBroadcasting();
        return root;
    }


    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // Buttons 1 to 6 map to form numbers 1 to 6, which become the "index" extra.
        onButtonClickListener(button1, 1);

        onButtonClickListener(button2, 2);

        onButtonClickListener(button3, 3);

        onButtonClickListener(button4, 4);

        onButtonClickListener(button5, 5);

        onButtonClickListener(button6, 6);

        archiveButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(getActivity(), ReportsArchiveActivity.class);
                getActivity().startActivity(intent);
            }
        });

        menuButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ((MasterActivity) getActivity()).toggle();
            }
        });

        // Called directly because no hidden change happens on first display, so the refresh and
        // upload logic would not run otherwise.
        onHiddenChanged(false);
    }

    /**
     * i is final so that each listener keeps its own form number.
     */
    private void onButtonClickListener(ASButton button, final int i) {
        button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                index = i;
                open();
            }
        });
    }

    private void open() {
        // Until setup is done, a settings dialog is shown instead of opening the form.
        if (!sph.alreadySetup()) {
            showSettingsDialog();
        } else {
            Intent intent = new Intent(getActivity(), QuickReportActivity.class);
            intent.putExtra("index", index);
            getActivity().startActivity(intent);
        }
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // Both orientations reapply the stored language as the default locale. A missing or empty
        // value leaves the locale alone, and other orientation values do nothing.
        if (this.getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
            String language = sph.getValue(
                    SharedPreferencesHelper.LANGUAGE);

            if (language != null && language.length() >= 1) {
                LanguageUtil.setDefaultLocale(getActivity(),
                        language);
            }
        } else if (this.getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT) {
            String language = sph.getValue(
                    SharedPreferencesHelper.LANGUAGE);

            if (language != null && language.length() >= 1) {
                LanguageUtil.setDefaultLocale(getActivity(),
                        language);
            }
        }
    }


    /**
     * Loads in sequence the IA editor, report types, the optional check field, link fields,
     * optional receiver emails and device restrictions, then commits once. An exception at any
     * step skips the commit and sends what 0.
     */
    private class LoadThread implements Runnable {

        @Override
        public void run() {
            Message message = new Message();
            try {
                HttpsURLConnectionHelper httpsURLConnectionHelper = new HttpsURLConnectionHelper();
                // IA_CATEGORY picks between the category endpoint and the type endpoint. Both
                // store their result under the same "HSEQIAEditor" key.
                hseqIAEditorJson = httpsURLConnectionHelper
                        .getPostData(
                                AppConfiguration.BASE_DOMAIN
                                        + (AppConfiguration.IA_CATEGORY ? "backend.php?r=report/api/readIaCategories2&uid=" : "backend.php?r=report/api/readIaTypes&uid=")
                                        + AppConfiguration.UID, "");
                sph.putValue("HSEQIAEditor", hseqIAEditorJson);
                hseqEditorJson = httpsURLConnectionHelper
                        .getPostData(
                                AppConfiguration.BASE_DOMAIN
                                        + "backend.php?r=report/api/readTypes&uid="
                                        + AppConfiguration.UID, "");
                sph.putValue("HSEQEditor", hseqEditorJson);

                if (AppConfiguration.CHECK_ENABLED) {
                    hseqCheckEditorJson = httpsURLConnectionHelper
                            .getPostData(
                                    AppConfiguration.BASE_DOMAIN
                                            + "backend.php?r=report/api/readField&uid="
                                            + AppConfiguration.UID + "&id=" + AppConfiguration.CHECK_CONNECTED_DROPDOWN_ID, "");
                    sph.putValue("HSEQCHECKEditor", hseqCheckEditorJson);
                }


                // Link fields and restrictions go through the no.melnebex.utils helper, and the
                // other requests through the com.melnebex.hseq.util helper.
                no.melnebex.utils.HttpsURLConnectionHelper httpsURLConnectionHelper2 = new no.melnebex.utils.HttpsURLConnectionHelper();
                String various = httpsURLConnectionHelper2
                        .getPostData(
                                AppConfiguration.BASE_DOMAIN
                                        + "backend.php?r=report/api/getLinkFields&uid="
                                        + AppConfiguration.UID, "");
                sph.putValue("HSEQVariousEditor", various);

                if (AppConfiguration.AUTOMAIL_ENABLED) {
                    String emailJson = httpsURLConnectionHelper
                            .getPostData(AppConfiguration.BASE_DOMAIN + "sja/api/index.php?do=get_emails&send_type=Receiver&uid=" + AppConfiguration.UID, "");

                    sph.putValue(SharedPreferencesHelper.EMAILS_JSON, emailJson);
                }


                // Asks for page 0 with a page size of 10000, so all restrictions come back in one
                // response.
                String hseqRestrictionsJson = httpsURLConnectionHelper2
                        .getPostData(
                                AppConfiguration.BASE_DOMAIN
                                        + "backend.php?r=report/api/getDeviceRestrictions&currentPage=0&pageSize=10000&uid="
                                        + AppConfiguration.UID, "");
                sph.putValue("hseqRestrictionsJson", hseqRestrictionsJson);


                // Only this single commit persists the values put above.
                sph.commit();
                message.what = 1;
            } catch (Exception e) {
                // Failure still reaches mHandlerEditor, so the loading dialog closes either way.
                message.what = 0;
                e.printStackTrace();
            }
            mHandlerEditor.sendMessage(message);
        }
    }


    /**
     * Refreshes only the device restrictions. It sends what 11 on success, which triggers the
     * visibility update, or 10 on failure.
     */
    private class LoadRestrictionThread implements Runnable {

        @Override
        public void run() {
            Message message = new Message();
            try {
                no.melnebex.utils.HttpsURLConnectionHelper httpsURLConnectionHelper2 = new no.melnebex.utils.HttpsURLConnectionHelper();
                String hseqRestrictionsJson = httpsURLConnectionHelper2
                        .getPostData(
                                AppConfiguration.BASE_DOMAIN
                                        + "backend.php?r=report/api/getDeviceRestrictions&currentPage=0&pageSize=10000&uid="
                                        + AppConfiguration.UID, "");
                sph.putValue("hseqRestrictionsJson", hseqRestrictionsJson);
                sph.commit();
                message.what = 11;
            } catch (Exception e) {
                message.what = 10;
                e.printStackTrace();
            }
            mHandlerEditor.sendMessage(message);
        }
    }


    /**
     * Refreshes the IA editor in the background. An exception is swallowed, so the previously
     * stored value stays in place.
     */
    private class LoadIAEditorTypeThread implements Runnable {


        @Override
        public void run() {
            try {
                HttpsURLConnectionHelper httpsURLConnectionHelper = new HttpsURLConnectionHelper();
                hseqIAEditorJson = httpsURLConnectionHelper
                        .getPostData(
                                AppConfiguration.BASE_DOMAIN
                                        + (AppConfiguration.IA_CATEGORY ? "backend.php?r=report/api/readIaCategories2&uid=" : "backend.php?r=report/api/readIaTypes&uid=")
                                        + AppConfiguration.UID, "");
                sph.putValue("HSEQIAEditor", hseqIAEditorJson);
                sph.commit();
            } catch (Exception e) {

            }
        }

    }

    /**
     * Refreshes report types under "HSEQEditor", the key postString reads to map spinner options.
     * Failures are swallowed.
     */
    private class LoadHSEQEditorTypeThread implements Runnable {
        @Override
        public void run() {
            try {
                HttpsURLConnectionHelper httpsURLConnectionHelper = new HttpsURLConnectionHelper();
                hseqEditorJson = httpsURLConnectionHelper
                        .getPostData(
                                AppConfiguration.BASE_DOMAIN
                                        + "backend.php?r=report/api/readTypes&uid="
                                        + AppConfiguration.UID, "");
                sph.putValue("HSEQEditor", hseqEditorJson);
                sph.commit();
            } catch (Exception e) {

            }
        }
    }


    /**
     * Refreshes the check field definition. Runs only when onHiddenChanged sees CHECK_ENABLED.
     */
    private class LoadCheckThread implements Runnable {
        @Override
        public void run() {
            try {
                String id = AppConfiguration.CHECK_CONNECTED_DROPDOWN_ID;
                // With no dropdown id configured, nothing is fetched and the stored value is kept.
                if (StringUtils.isEmpty(id)) {
                    return;
                }
                HttpsURLConnectionHelper httpsURLConnectionHelper = new HttpsURLConnectionHelper();
                hseqCheckEditorJson = httpsURLConnectionHelper
                        .getPostData(
                                AppConfiguration.BASE_DOMAIN
                                        + "backend.php?r=report/api/readField&uid="
                                        + AppConfiguration.UID + "&id=" + id, "");
                sph.putValue("HSEQCHECKEditor", hseqCheckEditorJson);
                sph.commit();
            } catch (Exception e) {

            }
        }
    }

    /**
     * Logs in again in the background to refresh member settings such as links, logo, splash, send
     * type and languages. A rejected login clears the LOGIN flag.
     */
    private class LoadLoginThread implements Runnable {
        @Override
        public void run() {

            try {
                new SharedPreferencesHelper(getActivity());
                StringBuffer buffer = new StringBuffer();
                List<NameValuePair> params = new ArrayList<NameValuePair>();


                // uid is sent as -1 here instead of the configured UID. The reply's uid is checked
                // against AppConfiguration.UID below.
                params.add(new BasicNameValuePair("uid", "-1"));
                params.add(new BasicNameValuePair("os", "Android"));


                // app_user and the description are URL-encoded here. The others need no encoding and
                // are joined into the body as they are.
                params.add(new BasicNameValuePair("app_user", URLEncoder.encode("hseq+")));
                params.add(new BasicNameValuePair("app_password", QuickReportsFragment.md5("APP_PASSWORD_PLACEHOLDER")));


                params.add(new BasicNameValuePair("description", NetworkService.encode(LoginActivity.getDescriptionJson(getActivity()))));


                for (int i = 0; i < params.size(); i++) {
                    NameValuePair n = params.get(i);
                    if (i != 0) {
                        buffer.append("&");
                    }
                    buffer.append(n.getName());
                    buffer.append("=");
                    buffer.append(n.getValue());
                }

                no.melnebex.utils.HttpsURLConnectionHelper httpsURLConnectionHelper = new no.melnebex.utils.HttpsURLConnectionHelper();

                String ret = httpsURLConnectionHelper.getPostData(AppConfiguration.BASE_DOMAIN
                        + "backend.php?r=report/api/login", buffer.toString());

                Log.d("submit", ret);
                Gson gson = new Gson();
                ReturnModel returnModel = gson.fromJson(ret, ReturnModel.class);
                // The reply counts only when ret is "ok", code is "0" and its uid equals the
                // configured UID. Any other reply takes the else branch.
                if (returnModel.getRet().equals("ok") && returnModel.getCode().equals("0") && AppConfiguration.UID.equals(returnModel.getUid())) {
                    sph.putValue(SharedPreferencesHelper.CHECK_CONNECTED_DROPDOWN_ID, returnModel.getMember().getCheck_construction_site());


                    sph.putValue(SharedPreferencesHelper.CD_LINK, returnModel.getMember().getControlled_documents());

                    sph.putValue(SharedPreferencesHelper.CD_LINK2, returnModel.getMember().getControlled_documents2());

                    sph.putValue(SharedPreferencesHelper.USER_LOGO, returnModel.getMember().getUi_logo());

                    sph.putValue(SharedPreferencesHelper.USER_SPLASH, returnModel.getMember().getSplash());

                    sph.putValue(SharedPreferencesHelper.USER_SUBUID, returnModel.getSubuid());

                    sph.putValue(SharedPreferencesHelper.USER_APP_SEND_TYPE, returnModel.getMember().getApp_send_type());


                    String cd1 = returnModel.getMember().getControlled_documents();
                    String cd2 = returnModel.getMember().getControlled_documents2();

                    // The controlled documents tab is on when either link is non-empty.
                    if (StringUtils.isEmpty(cd1) && StringUtils.isEmpty(cd2)) {
                        sph.putBoolean(SharedPreferencesHelper.TAB_CD, false);
                    } else {
                        sph.putBoolean(SharedPreferencesHelper.TAB_CD, true);
                    }

                    // The raw reply is parsed again with fastjson to reach the "languages" array,
                    // which ReturnModel is not used for.
                    JSONObject jsonObjectApi = JSON.parseObject(ret);

                    String native_language = sph.getValue(SharedPreferencesHelper.LANGUAGE);
                    JSONArray jsonArray = jsonObjectApi.getJSONArray("languages");

                    boolean languageMissing = true;

                    // This reads as (stored language set) || (server list empty). With a stored
                    // language, the server list is searched for it by mapping each sn to an app
                    // key. If no match is found, the first server language becomes the locale and
                    // is stored. For example, stored "x" against a list mapping to "y" and "z"
                    // switches to "y".
                    if (native_language != null && native_language.length() >= 1 || jsonArray.size() <= 0) {

                        for (int i = 0; i < jsonArray.size(); i++) {
                            String apiLanguage = jsonArray.get(i).toString();
                            Language apiReportLanguage = JSON.parseObject(apiLanguage, Language.class);
                            if (Language.getAPPLanguageKeyByDBKey(apiReportLanguage.getSn()).equals(native_language)) {
                                languageMissing = false;
                                break;
                            }
                        }
                        // The size check keeps an empty server list from replacing the stored
                        // language.
                        if (languageMissing && jsonArray.size() > 0) {
                            String apiLanguage = jsonArray.get(0).toString();
                            Language apiReportLanguage = JSON.parseObject(apiLanguage, Language.class);
                            LanguageUtil.setDefaultLocale(getActivity(), Language.getAPPLanguageKeyByDBKey(apiReportLanguage.getSn()));
                            sph.putValue(SharedPreferencesHelper.LANGUAGE, Language.getAPPLanguageKeyByDBKey(apiReportLanguage.getSn()));
                        }

                    } else if (jsonArray.size() > 0) {
                        // With no stored language, the first server language becomes the locale
                        // and the stored language.
                        String apiLanguage = jsonArray.get(0).toString();
                        Language apiReportLanguage = JSON.parseObject(apiLanguage, Language.class);
                        LanguageUtil.setDefaultLocale(getActivity(), Language.getAPPLanguageKeyByDBKey(apiReportLanguage.getSn()));
                        sph.putValue(SharedPreferencesHelper.LANGUAGE, Language.getAPPLanguageKeyByDBKey(apiReportLanguage.getSn()));
                    }

                    // The whole languages array is stored as JSON text for other screens.
                    String languages = jsonObjectApi.get("languages").toString();
                    sph.putValue(SharedPreferencesHelper.USER_LANGUAGES, languages);

                    sph.commit();
                } else {
                    // A rejected login clears the LOGIN flag. A thrown exception, such as an
                    // unparsable reply, leaves every stored value as it was.
                    sph.putBoolean(SharedPreferencesHelper.LOGIN, false);
                    sph.commit();
                }
            } catch (Exception e) {

            }
        }
    }


    /**
     * Fetches broadcasts and keeps the unread ones. The list is reset before the network check so
     * that the button listener sees an empty list when offline.
     */
    private void getUnreadBroadcasting() {
        broadcastingList = new ArrayList<>();
        if (!CommonUtil.isConnecting(getActivity()))
            return;
        NetworkService.getInstance().getBroadcastingList(new NetworkService.OnBroadcastingListener() {
            @Override
            public void onSuccess(List<Broadcasting> broadcastingList) {
                // The callback can arrive after the fragment is detached. Returning keeps it from
                // touching views and resources then.
                if (!isAdded()) return;
                for (int i = 0; i < broadcastingList.size(); i++) {
                    Broadcasting broadcasting = broadcastingList.get(i);
                    // A null has_read or any value other than "yes" (case ignored) counts as
                    // unread.
                    if (broadcasting.getHas_read() == null || !broadcasting.getHas_read().toLowerCase().equals("yes")) {
                        QuickReportsFragment.this.broadcastingList.add(broadcasting);
                    }
                }
                // The panel opens on the first unread broadcast.
                if (QuickReportsFragment.this.broadcastingList.size() > 0) {
                    broadcastingIndex = 0;
                    currentBroadcasting = QuickReportsFragment.this.broadcastingList.get(broadcastingIndex);
                    updateBroadcastingUI();
                    ll_broadcasting.setVisibility(View.VISIBLE);
                }
            }

            @Override
            public void onError(String msg) {

            }
        }, getActivity(), 0, 50);
    }


    private void updateBroadcastingUI() {

        // Shows the title, loads the HTML body, sets the button label and marks this broadcast
        // read.
        tv_broadcasting.setText(currentBroadcasting.getTitle());

        try {
            webView.getSettings().setJavaScriptEnabled(true);
            //分辨中文不乱码
            webView.getSettings().setDefaultTextEncodingName("utf-8");

            String content = currentBroadcasting.getContent();

            // The content is HTML-encoded and placed after the shared header before it is loaded.
            String message = HSEQReportsUtils.getHTMLHeader() + HSEQReportsUtils.htmlEncode(content);

            //要写上第3个参数，第2个参数才有用
            webView.loadData(message, "text/html; charset=utf-8", null);
        } catch (Exception e) {
            e.printStackTrace();
        }

        // The last item shows OK. Otherwise the label shows the position, for example "1/3  >>" at
        // index 0 of 3.
        if (broadcastingIndex >= broadcastingList.size() - 1) {
            bt_broadcasting.setText(getResources().getString(R.string.OK));
        } else {
            bt_broadcasting.setText((broadcastingIndex + 1) + "/" + broadcastingList.size() + "  >>");
        }
        // A broadcast is marked read as soon as it is shown, even if the user hides the panel
        // before the last one.
        read(currentBroadcasting.getId());
    }

    /**
     * Tells the server this broadcast was read. Both callbacks ignore the result, so a failed call
     * leaves it unread on the server.
     */
    private void read(String id) {
        NetworkService.getInstance().readBroadcasting(new NetworkService.OnBroadcastingListener() {
            @Override
            public void onSuccess(List<Broadcasting> broadcastingList) {

            }

            @Override
            public void onError(String msg) {

            }
        }, getActivity(), id);
    }

}
