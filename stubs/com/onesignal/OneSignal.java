// Stand-in for the OneSignal push SDK: a push id per install, click listeners and user observers.
package com.onesignal;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Looper;

import java.util.UUID;

import org.json.JSONObject;

/**
 * initWithContext gives this install a push id (a UUID kept in the app's preferences): known at
 * once from an earlier start, else assigned shortly after, on the main thread, and told to the
 * user observers. There is no push server: the host delivers a notification click with
 * deliverNotificationClick. An init for another application starts afresh (a new process).
 */
public final class OneSignal {

    private static final String PREFS = "onesignal";
    private static final String KEY_ID = "onesignal_id";

    private static Context appContext;
    private static User user = new User();
    private static Notifications notifications = new Notifications();

    public static void initWithContext(Context context) {
        initWithContext(context, null);
    }

    public static synchronized void initWithContext(Context context, String appId) {
        Context app = context.getApplicationContext();
        if (app == appContext) {
            return;
        }
        appContext = app;
        user = new User();
        notifications = new Notifications();
        SharedPreferences prefs = app.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
        String id = prefs.getString(KEY_ID, null);
        if (id != null) {
            user.onesignalId = id;
            return;
        }
        String newId = UUID.randomUUID().toString();
        prefs.edit().putString(KEY_ID, newId).apply();
        User newUser = user;
        new Handler(Looper.getMainLooper()).post(() -> newUser.assign(newId));
    }

    public static Notifications getNotifications() {
        return notifications;
    }

    /** The user of this install; its push id is "" until one is assigned. */
    public static User getUser() {
        return user;
    }

    /** For the host: a click on a notification with this additional data, told to every click listener on the main thread. */
    public static void deliverNotificationClick(JSONObject additionalData) {
        Notifications current = notifications;
        new Handler(Looper.getMainLooper()).post(() -> {
            NotificationClickEvent event = new NotificationClickEvent(new PushNotification(additionalData));
            for (NotificationClickListener listener : current.clickListeners) {
                listener.onClick(event);
            }
        });
    }
}
