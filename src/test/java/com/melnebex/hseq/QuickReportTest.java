/*
 * Runs the quick report flow end to end against the test backend: building the form for report
 * index 1, filling its four fields, and sending it online, offline or to a failing address. Each
 * test then checks what the backend received and which Report rows were stored. start() sets the
 * privacy flag, optionally the reporter's names and receiver, and waits until the editor data is
 * cached before any form is built. Stored reports carry an upload state: 2 for one still waiting
 * and 1 for one sent, shown in the archive as "Waiting for upload" and "Sent".
 */
package com.melnebex.hseq;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import cn.pedant.SweetAlert.SweetAlertDialog;

import com.melnebex.hseq.models.Report;
import com.melnebex.hseq.quickreports.ReportsArchiveActivity;
import com.melnebex.hseq.reports.QuickReportActivity;
import com.roscopeco.ormdroid.Entity;

import java.io.File;
import java.nio.file.Files;
import java.util.Map;

import no.melnebex.LargeTextActivity;
import no.melnebex.hseq.free.R;
import no.melnebex.utils.AppConfiguration;
import no.melnebex.utils.SharedPreferencesHelper;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** Quick reports: the form of a report type, sending or keeping it offline, and the archive. */
public class QuickReportTest extends AppTest {

    private final Context app = RuntimeEnvironment.getApplication();

    /** Privacy accepted, the reporter set up when named, and the app's editor data cached. */
    private void start(boolean setUp) {
        // SETTING1 and SETTING2 are joined into the sent "reported_by", and receiver setting 6
        // picks the mail assertSent expects.
        SharedPreferencesHelper sph = new SharedPreferencesHelper(app);
        sph.putBoolean(SharedPreferencesHelper.PRIVACY, true);
        if (setUp) {
            sph.putValue(SharedPreferencesHelper.SETTING1, "Ann");
            sph.putValue(SharedPreferencesHelper.SETTING2, "Berg");
            sph.putValue(SharedPreferencesHelper.PREFERENCE_RECEIVER, "6");
        }
        sph.commit();
        // The tests build forms and read receivers only after the start's fetch has cached
        // EMAILS_JSON.
        waitFor(() -> sph.getValue(SharedPreferencesHelper.EMAILS_JSON).length() > 0);
    }

    /**
     * An ampersand, a plus, a percent sign and non-ASCII letters check that the title reaches the
     * backend unchanged through encoding.
     */
    private static final String TITLE = "Oil & diesel + 5% søl på kai";

    private QuickReportActivity form() {
        // Index 1 is the report type expected back as type_id "1".
        return Robolectric.buildActivity(QuickReportActivity.class,
                new Intent(app, QuickReportActivity.class).putExtra("index", 1)).setup().get();
    }

    private MasterActivity master() {
        MasterActivity master = Robolectric.buildActivity(MasterActivity.class).setup().get();
        // form1 appears once the quick report list has loaded, so callers can click it right away.
        waitFor(() -> master.findViewById(R.id.form1) != null);
        return master;
    }

    /** Types the title, picks 15 Jan 2026, edits the description in LargeTextActivity, picks "Medium". */
    private void fill(QuickReportActivity form) {
        View[] in = new View[4];
        for (int i = 0; i < 4; i++) {
            // Each field follows its label in ll_fields, so field i is child 2*i+1: title, date,
            // description and severity are children 1, 3, 5 and 7.
            in[i] = ((android.view.ViewGroup) form.findViewById(R.id.ll_fields)).getChildAt(2 * i + 1);
        }
        ((EditText) in[0]).setText(TITLE);
        in[1].performClick();
        DatePickerDialog picker = (DatePickerDialog) ShadowDialog.getLatestDialog();
        // The month is zero-based, so (2026, 0, 15) is 15 January, sent as "15.01.2026".
        picker.updateDate(2026, 0, 15);
        picker.getButton(DatePickerDialog.BUTTON_POSITIVE).performClick();
        in[2].performClick();
        // Robolectric does not route results between activities, so the editor is built from the
        // request's intent and its result is handed back to the form by hand.
        IntentForResult large = shadowOf(form).getNextStartedActivityForResult();
        LargeTextActivity editor = Robolectric.buildActivity(LargeTextActivity.class, large.intent).setup().get();
        ((EditText) editor.findViewById(R.id.et_value)).setText("Cable across the floor");
        editor.findViewById(R.id.saveButton).performClick();
        shadowOf(form).receiveResult(large.intent, Activity.RESULT_OK, shadowOf(editor).getResultIntent());
        ((Spinner) in[3]).setSelection(2);
    }

    private static void assertSent(Map<String, String> sent) {
        // The fields as the backend received them; severity position 2 is expected as "12", and
        // reported_by joins the two name settings.
        assertEquals(TITLE, sent.get("HrReport[title]"));
        assertEquals("15.01.2026", sent.get("HrReport[event_date]"));
        assertEquals("Cable across the floor", sent.get("HrReport[description]"));
        assertEquals("12", sent.get("HrReport[severity]"));
        assertEquals("Ann Berg", sent.get("HrReport[reported_by]"));
        assertEquals("1", sent.get("HrReport[type_id]"));
        assertEquals("per.lie@example.no", sent.get("HrReport[receiver_mail]"));
    }

    @Test
    public void filledReportReachesTheBackendAndAnEmptyFieldIsRefused() {
        start(true);
        MasterActivity master = master();
        master.findViewById(R.id.form1).performClick();
        // The form is built from the intent form1 started, so it keeps that intent's extras.
        QuickReportActivity form = Robolectric.buildActivity(QuickReportActivity.class,
                shadowOf(master).getNextStartedActivity()).setup().get();
        // An empty form is refused with a toast naming the "*" marker, before anything is sent.
        form.findViewById(R.id.bt_send).performClick();
        assertEquals(form.getString(R.string.empty_message, "*"), ShadowToast.getTextOfLatestToast());

        fill(form);
        form.findViewById(R.id.bt_send).performClick();
        // The SweetAlertDialog marks the end of the send; the backend holds the report under key
        // "101".
        waitFor(() -> ShadowDialog.getLatestDialog() instanceof SweetAlertDialog);
        assertSent(backend.reports().get("101"));
        // Confirming the success dialog finishes the form.
        ShadowDialog.getLatestDialog().findViewById(cn.pedant.SweetAlert.R.id.confirm_button).performClick();
        assertTrue(form.isFinishing());
    }

    @Test
    public void offlineReportIsKeptAndUploadedWithItsPhotoOnceOnline() throws Exception {
        start(true);
        ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        // The active network is saved, then cleared so the form sees no connection, and restored
        // later to go online.
        NetworkInfo network = cm.getActiveNetworkInfo();
        shadowOf(cm).setActiveNetworkInfo(null);
        QuickReportActivity form = form();
        fill(form);
        // The photo button waits for a picker result; a four-byte file in the cache directory is
        // returned as its data URI.
        form.findViewById(R.id.bt_photo).performClick();
        File photo = new File(app.getCacheDir(), "picked.jpg");
        byte[] bytes = {1, 2, 3, 4};
        Files.write(photo.toPath(), bytes);
        shadowOf(form).receiveResult(shadowOf(form).getNextStartedActivityForResult().intent, Activity.RESULT_OK,
                new Intent().setData(Uri.fromFile(photo)));
        form.findViewById(R.id.bt_send).performClick();
        // Offline, the report is stored with upload state 2 instead of being sent.
        assertEquals(2, Entity.query(Report.class).execute().getUpload());

        shadowOf(cm).setActiveNetworkInfo(network);
        SharedPreferencesHelper sph = new SharedPreferencesHelper(app);
        sph.putValue("HSEQIAEditor", ""); // the first-load progress shows too
        sph.commit();
        // Opening the main screen while online uploads the stored report; the photo is expected
        // under the report key with "_1.jpg".
        master();
        waitFor(() -> backend.uploads().containsKey("101_1.jpg"));
        assertArrayEquals(bytes, backend.uploads().get("101_1.jpg").data());
        assertSent(backend.reports().get("101"));
        // After the upload, the stored row's state has become 1.
        assertEquals(1, Entity.query(Report.class).execute().getUpload());
        // The test ends only once no progress dialog shows, so the upload pass has fully closed.
        waitFor(QuickReportTest::noProgressShown);
    }

    @Test
    public void offlineReportWhosePhotoIsGoneStaysPending() {
        start(true);
        // A pending report whose image path names no file: the report itself still reaches the
        // backend, but its row keeps state 2.
        Report report = new Report();
        report.setType_id("1");
        report.setIndexOfReport(1);
        report.setJson("[]");
        report.setImagePath1("gone");
        report.setUpload(2);
        report.save();
        master();
        // Waiting for both the received report and a closed progress dialog means the state is
        // checked after the upload pass ended.
        waitFor(() -> backend.reports().containsKey("101") && noProgressShown());
        assertEquals(2, Entity.query(Report.class).execute().getUpload());
    }

    private static boolean noProgressShown() {
        // Any showing AlertDialog counts as progress; only dialogs Robolectric recorded as shown
        // are checked.
        return ShadowDialog.getShownDialogs().stream().noneMatch(dialog -> dialog instanceof AlertDialog && dialog.isShowing());
    }

    @Test
    public void reportTheServerRefusesIsKeptForLater() {
        start(true);
        QuickReportActivity form = form();
        fill(form);
        // Pointing BASE_DOMAIN at a path the backend refuses makes this send fail after the form
        // is filled; one row is stored, still pending.
        AppConfiguration.BASE_DOMAIN = backend.baseUrl() + "nowhere/";
        form.findViewById(R.id.bt_send).performClick();
        waitFor(() -> ShadowDialog.getLatestDialog() instanceof SweetAlertDialog);
        assertEquals(1, Entity.query(Report.class).executeMulti().size());
        assertEquals(2, Entity.query(Report.class).execute().getUpload());
    }

    @Test
    public void reportButtonBeforeSetupAsksToOpenTheSettings() {
        start(false);
        MasterActivity master = master();
        master.findViewById(R.id.form1).performClick();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(master.getString(R.string.PleaseSettingFirst), shadowOf(dialog).getTitle().toString());
        // The negative button is the answer that leads to the settings here.
        dialog.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        // Only the tasks up to the broadcast run: the settings screen it opens is another test's.
        for (int i = 0; i < 50 && !openSettingsSent(); i++) {
            // At most 50 tasks run, so a missing broadcast fails the assertion instead of looping
            // forever.
            shadowOf(Looper.getMainLooper()).runOneTask();
        }
        assertTrue(openSettingsSent());
    }

    private boolean openSettingsSent() {
        // OPEN_SETTINGS goes out as an application broadcast, the same action MainScreenTest sends
        // to open the settings.
        return shadowOf((android.app.Application) app).getBroadcastIntents().stream()
                .anyMatch(intent -> "OPEN_SETTINGS".equals(intent.getAction()));
    }

    @Test
    public void archiveListsTheReportsNewestFirst() {
        start(true);
        // Report 1 dated 01.02 is sent (state 1) and report 2 dated 02.02 waits (state 2); the
        // index picks the type name shown.
        for (int i = 1; i <= 2; i++) {
            Report report = new Report();
            report.setIndexOfReport(i);
            report.setDate("0" + i + ".02.2026");
            report.setUpload(i);
            report.save();
        }
        ListView list = Robolectric.buildActivity(ReportsArchiveActivity.class).setup().get().findViewById(R.id.lv_reports);
        assertEquals(2, list.getAdapter().getCount());
        // The later date comes first, so report 2 is row 0.
        assertEquals("Near miss 02.02.2026 Waiting for upload", row(list, 0));
        assertEquals("Observation 01.02.2026 Sent", row(list, 1));
    }

    private static String row(ListView list, int position) {
        // Each row's title, date and status are joined with single spaces.
        View row = list.getAdapter().getView(position, null, list);
        return ((TextView) row.findViewById(R.id.tv_title)).getText() + " " + ((TextView) row.findViewById(R.id.tv_date)).getText()
                + " " + ((TextView) row.findViewById(R.id.tv_status)).getText();
    }
}
