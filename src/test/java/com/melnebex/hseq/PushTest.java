/*
 * Checks the app's reaction to OneSignal push events: a notification click's module and reportId
 * decide which screen opens, and the install's OneSignal id is sent to the backend as a customer
 * info of type "Push". Once the send succeeds, the id is stored under PLAYER_ID with a "_42"
 * suffix. The tests use that stored value to tell a finished send from one not yet done, and
 * pushValues reads what the backend recorded. Calling app.onCreate() again plays a later start of
 * the app.
 */
package com.melnebex.hseq;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.TextView;

import com.melnebex.hseq.broadcasting.BroadcastingActivity;
import com.onesignal.OneSignal;

import java.net.ServerSocket;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

import no.melnebex.hseq.free.R;
import no.melnebex.utils.AppConfiguration;
import no.melnebex.utils.SharedPreferencesHelper;

/** Push: notification clicks and the push id sent as "Push" customer info. */
public class PushTest extends AppTest {

    private final Application app = (Application) RuntimeEnvironment.getApplication();
    private final SharedPreferencesHelper sph = new SharedPreferencesHelper(app);

    @Test
    public void broadcastClickOpensTheBroadcast() throws Exception {
        // A click with module "Broadcasting" and a reportId starts BroadcastingActivity from the
        // application, so the intent is found on the application's shadow.
        OneSignal.deliverNotificationClick(new JSONObject(Map.of("module", "Broadcasting", "reportId", "2")));
        waitFor(() -> shadowOf(app).peekNextStartedActivity() != null);
        Intent intent = shadowOf(app).getNextStartedActivity();
        assertEquals(BroadcastingActivity.class.getName(), intent.getComponent().getClassName());
        BroadcastingActivity activity = Robolectric.buildActivity(BroadcastingActivity.class, intent).setup().get();
        TextView title = activity.findViewById(R.id.tv_title);
        // The title is filled from the backend after setup, hence the wait for report 2's title.
        waitFor(() -> "Safety day on Friday".contentEquals(title.getText()));
    }

    @Test
    public void otherClicksOpenNothing() throws Exception {
        // Neither another module nor the module in lower case without a reportId may start any
        // activity.
        OneSignal.deliverNotificationClick(new JSONObject(Map.of("module", "Documents", "reportId", "2")));
        OneSignal.deliverNotificationClick(new JSONObject(Map.of("module", "broadcasting")));
        waitFor(() -> true);
        assertNull(shadowOf(app).getNextStartedActivity());
    }

    @Test
    public void pushIdIsSentOnceWhileUnchanged() {
        String id = startMaster();
        waitFor(() -> sph.getValue(SharedPreferencesHelper.PLAYER_ID).equals(id + "_42"));
        assertEquals(List.of(id), pushValues());

        // A second start: the stored pair matches, so nothing is sent.
        sph.putValue("HSEQVariousEditor", null);
        sph.commit();
        app.onCreate();
        // Waiting for the refetched editor data shows the second start has run, so an empty push
        // list means no send happened, not that one is still pending.
        waitFor(() -> !sph.getValue("HSEQVariousEditor").isEmpty());
        assertEquals(List.of(), pushValues());
    }

    @Test
    public void failedSendIsSentAtTheNextStart() throws Exception {
        // The socket is bound and then closed at once, leaving a local port where nothing listens,
        // so the first send fails.
        try (ServerSocket closed = new ServerSocket(0)) {
            AppConfiguration.BASE_DOMAIN = "http://127.0.0.1:" + closed.getLocalPort() + "/";
        }
        String id = startMaster();
        // The failure shows up as a log entry; PLAYER_ID stays empty, so the next start sends
        // again.
        waitFor(() -> !ShadowLog.getLogsForTag("").isEmpty());
        assertEquals("", sph.getValue(SharedPreferencesHelper.PLAYER_ID));

        app.onCreate();
        // The retry stores the same id with its suffix, and the backend records it only once.
        waitFor(() -> sph.getValue(SharedPreferencesHelper.PLAYER_ID).equals(id + "_42"));
        assertEquals(List.of(id), pushValues());
    }

    /** Waits for this install's push id, then opens the main screen (quick reports); returns the id. */
    private String startMaster() {
        // The id is read only after it is non-empty, so the returned value is the one the app
        // sends.
        waitFor(() -> !OneSignal.getUser().getOnesignalId().isEmpty());
        sph.putBoolean(SharedPreferencesHelper.PRIVACY, true);
        sph.commit();
        Robolectric.buildActivity(MasterActivity.class).setup();
        return OneSignal.getUser().getOnesignalId();
    }

    private List<String> pushValues() {
        // The values of every "Push" customer info the backend received, in the order kept by
        // customerInfos().
        return backend.customerInfos().stream().filter(info -> "Push".equals(info.get("type")))
                .map(info -> info.get("value")).toList();
    }
}
