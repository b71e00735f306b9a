package com.melnebex.hseq;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.google.gson.Gson;
import com.google.gson.JsonElement;
import com.google.gson.reflect.TypeToken;
import com.melnebex.hseq.broadcasting.Broadcasting;
import com.melnebex.hseq.models.Document;
import com.melnebex.hseq.models.Infopage;
import com.melnebex.hseq.models.setting.HRSetting;
import com.melnebex.hseq.util.HttpsURLConnectionHelper;
import com.onesignal.OneSignal;

import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.function.Consumer;

import no.melnebex.utils.AppConfiguration;
import no.melnebex.utils.SharedPreferencesHelper;
import no.melnebex.utils.StringUtils;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * The backend calls of the broadcast, document, info page, settings and push screens. Each call
 * posts to BASE_DOMAIN + "backend.php?r=report/api/<action>&uid=<user id>..." on a thread of its
 * own and answers its listener on the main thread; a failed request, a reply whose ret is not
 * "ok" or an unreadable reply goes to onError.
 */
public class NetworkService {

    private static final String TAG = "NetworkService";
    /** The document list's page size; its screen loads more while pages come back full. */
    private static final int DOCUMENT_PAGE_SIZE = 20;

    private static NetworkService instance;

    public interface OnSettingListener {
        void onSuccess(HRSetting setting);

        void onError(String error);
    }

    public interface OnBroadcastingListener {
        void onSuccess(List<Broadcasting> broadcastingList);

        void onError(String error);
    }

    public interface OnDocumentListListener {
        void onSuccess(List<Document> list);

        void onError(String error);
    }

    public interface OnInfopagesDownloadedListener {
        void onSuccess(List<Infopage> infopages);

        void onError(String message);
    }

    public interface TrackReadListener {
        void onSuccess();
    }

    /** Turns the reply object into the listener's value (runs on the main thread). */
    private interface Parser<T> {
        T parse(JSONObject reply) throws Exception;
    }

    public static synchronized NetworkService getInstance() {
        if (instance == null) {
            instance = new NetworkService();
        }
        return instance;
    }

    /**
     * Sends customer info: type "Setting" (with the setting's fields) or "Push" (value = push id).
     * onSuccess gets the setting sent, or a new one when none was given.
     */
    public void sendCustomerInfo(final OnSettingListener listener, Context context, HRSetting setting, String type, String value) {
        StringBuilder body = new StringBuilder(form("uid", AppConfiguration.getUserId(context),
                "hr_hash", HttpsURLConnectionHelper.getKey(context), "os", "Android", "type", type, "value", value));
        final HRSetting sent = setting != null ? setting : new HRSetting();
        if (setting != null) {
            for (Map.Entry<String, JsonElement> field : new Gson().toJsonTree(setting).getAsJsonObject().entrySet()) {
                body.append('&').append(form(field.getKey(), field.getValue().getAsString()));
            }
        }
        request(context, "saveCustomerInfo", "", body.toString(), reply -> sent, listener::onSuccess, listener::onError);
    }

    /** One page (0-based) of broadcasts, newest first. */
    public void getBroadcastingList(OnBroadcastingListener listener, Context context, int page, int size) {
        request(context, "getBroadcasts", "&page=" + page + "&pageSize=" + size, "",
                reply -> parseList(reply.getJSONArray("data").toString(), new TypeToken<List<Broadcasting>>() {}),
                listener::onSuccess, listener::onError);
    }

    /** The broadcast with this id, as a list of one. */
    public void getBroadcasting(OnBroadcastingListener listener, Context context, String id) {
        request(context, "getBroadcast", "&id=" + encode(id), "",
                reply -> single(reply, Broadcasting.class),
                listener::onSuccess, listener::onError);
    }

    /** Marks the broadcast read; onSuccess gets it as a list of one. */
    public void readBroadcasting(OnBroadcastingListener listener, Context context, String id) {
        request(context, "readBroadcast", "&id=" + encode(id), "",
                reply -> single(reply, Broadcasting.class),
                listener::onSuccess, listener::onError);
    }

    /**
     * One page (0-based, 20 a page) of documents matching the filter's title, content, category and
     * document_type (empty ones match all).
     */
    public void getDocumentList(OnDocumentListListener listener, Context context, int page, Document filter) {
        String query = "&page=" + page + "&pageSize=" + DOCUMENT_PAGE_SIZE
                + "&title=" + encode(filter.getTitle()) + "&content=" + encode(filter.getContent())
                + "&category=" + encode(filter.getCategory()) + "&document_type=" + encode(filter.getDocument_type());
        request(context, "getDocuments", query, "",
                reply -> parseList(reply.getJSONArray("data").toString(), new TypeToken<List<Document>>() {}),
                listener::onSuccess, listener::onError);
    }

    /** The document with this id, as a list of one. */
    public void getDocument(OnDocumentListListener listener, Context context, String id) {
        request(context, "getDocument", "&id=" + encode(id), "",
                reply -> single(reply, Document.class),
                listener::onSuccess, listener::onError);
    }

    /** Marks the document read; onSuccess gets it as a list of one. */
    public void setDocumentRead(OnDocumentListListener listener, Context context, String id) {
        request(context, "readDocument", "&id=" + encode(id), "",
                reply -> single(reply, Document.class),
                listener::onSuccess, listener::onError);
    }

    /**
     * Downloads at most max info pages and stores each (Infopage.fromJSON, then save); onSuccess
     * gets the stored pages. The first argument is not used (callers pass null).
     */
    public void downloadInfopages(Object unused, int max, OnInfopagesDownloadedListener listener, Context context) {
        request(context, "getInfopages", "&max=" + max, "", reply -> {
            JSONArray data = reply.getJSONArray("data");
            List<Infopage> pages = new ArrayList<Infopage>();
            for (int i = 0; i < data.length(); i++) {
                Infopage page = Infopage.fromJSON(data.getJSONObject(i));
                if (page != null) {
                    page.save();
                    pages.add(page);
                }
            }
            return pages;
        }, listener::onSuccess, listener::onError);
    }

    /** Reports the info page as read; a failure is only logged, so the caller tries again later. */
    public void trackInfopageRead(Context context, String id, final TrackReadListener listener) {
        request(context, "trackInfopageRead", "&id=" + encode(id), "", reply -> reply,
                reply -> listener.onSuccess(), error -> Log.d(TAG, error));
    }

    /** Registers this install's push id with the chosen country; nothing to do without a push id. */
    public void registerDeviceForPush(Activity activity) {
        String pushId = OneSignal.getUser().getOnesignalId();
        if (StringUtils.isEmpty(pushId)) {
            return;
        }
        String country = new SharedPreferencesHelper(activity).getValue(SharedPreferencesHelper.SETTING_COUNTRY);
        String body = form("uid", AppConfiguration.getUserId(activity), "hr_hash", HttpsURLConnectionHelper.getKey(activity),
                "os", "Android", "player_id", pushId, "country", country);
        request(activity, "registerDevice", "", body, reply -> reply,
                reply -> Log.d(TAG, "device registered"), error -> Log.d(TAG, error));
    }

    private <T> void request(Context context, String action, String query, final String body, final Parser<T> parser,
                             final Consumer<T> onSuccess, final Consumer<String> onError) {
        final String url = AppConfiguration.BASE_DOMAIN + "backend.php?r=report/api/" + action
                + "&uid=" + encode(AppConfiguration.getUserId(context)) + query;
        new Thread(() -> {
            String text = null;
            String failure = null;
            try {
                text = new HttpsURLConnectionHelper().getPostData(url, body);
            } catch (Exception e) {
                failure = message(e);
            }
            final String reply = text;
            final String error = failure;
            new Handler(Looper.getMainLooper()).post(() -> {
                if (error != null) {
                    onError.accept(error);
                    return;
                }
                T result;
                try {
                    JSONObject json = new JSONObject(reply);
                    if (!"ok".equals(json.optString("ret"))) {
                        onError.accept(json.optString("message", reply));
                        return;
                    }
                    result = parser.parse(json);
                } catch (Exception e) {
                    onError.accept(message(e));
                    return;
                }
                onSuccess.accept(result);
            });
        }).start();
    }

    /** The reply's "data" object as a list of one. */
    private static <T> List<T> single(JSONObject reply, Class<T> type) throws Exception {
        return Collections.singletonList(new Gson().fromJson(reply.getJSONObject("data").toString(), type));
    }

    private static <T> List<T> parseList(String json, TypeToken<List<T>> type) {
        return new Gson().fromJson(json, type.getType());
    }

    /** Form text from name, value pairs, each URL-encoded. */
    private static String form(String... pairs) {
        StringBuilder body = new StringBuilder();
        for (int i = 0; i < pairs.length; i += 2) {
            if (i > 0) {
                body.append('&');
            }
            body.append(encode(pairs[i])).append('=').append(encode(pairs[i + 1]));
        }
        return body.toString();
    }

    /** URL-encodes the text; null gives "". */
    public static String encode(String text) {
        return text == null ? "" : URLEncoder.encode(text, StandardCharsets.UTF_8);
    }

    private static String message(Exception e) {
        return e.getMessage() != null ? e.getMessage() : e.toString();
    }
}
