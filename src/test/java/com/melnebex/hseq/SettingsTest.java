/*
 * Drives the settings screen of MasterActivity and checks each change in the stored preferences,
 * on screen, or in what the test backend received. Setup stores privacy consent and English, opens
 * MasterActivity straight into settings and waits for the sidebar. Each test then clicks a field,
 * answers its dialog through the helpers at the end, and idles the main looper before asserting.
 */
package com.melnebex.hseq;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.TimePickerDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.activeandroid.query.Select;
import com.androidquery.callback.AbstractAjaxCallback;
import com.melnebex.hseq.models.Checkpoint;
import com.melnebex.hseq.models.IA;
import com.melnebex.hseq.models.Infopage;
import com.melnebex.hseq.models.Report;
import com.melnebex.hseq.models.Risk;
import com.melnebex.hseq.models.SJA;
import com.melnebex.hseq.models.SidebarModule;
import com.melnebex.hseq.setting.RestrictionDialog;
import com.roscopeco.ormdroid.Entity;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicBoolean;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import no.melnebex.hseq.free.R;
import no.melnebex.model.Timesheet;
import no.melnebex.model.TimesheetItem;
import no.melnebex.timesheets.SettingsScheduleActivity;
import no.melnebex.utils.SharedPreferencesHelper;

/** The settings screen in MasterActivity: its dialogs, the schedule, save and logout. */
public class SettingsTest extends AppTest {

    /**
     * Opened on the application context; it seeds values before a click and reads what the app
     * stored after it.
     */
    private SharedPreferencesHelper sph;
    private MasterActivity master;

    @Before
    public void openSettings() {
        sph = new SharedPreferencesHelper(RuntimeEnvironment.getApplication());
        sph.putBoolean(SharedPreferencesHelper.PRIVACY, true);
        sph.putValue(SharedPreferencesHelper.LANGUAGE, "en");
        sph.commit();
        // forceSettings opens the screen on settings, the same extra the language test expects
        // when the activity restarts itself.
        master = Robolectric.buildActivity(MasterActivity.class, new Intent().putExtra("forceSettings", true)).setup().get();
        // The sidebar fills after setup returns; sidebar() gives an empty list until the list view
        // exists, so this wait covers both cases.
        waitFor(() -> !sidebar().isEmpty());
    }

    @Test
    public void typedSettingIsShownAndRestrictedCompanyHidesModules() {
        type(R.id.etFirstName, "Kari");
        assertEquals("Kari", sph.getValue(SharedPreferencesHelper.SETTING1));
        assertEquals("Kari", text(master, R.id.etFirstName));

        // Restrictions arrive from the backend after start-up; the company is typed only once they
        // are stored.
        waitFor(() -> !sph.getValue("hseqRestrictionsJson").isEmpty());
        type(R.id.etCompany, "south");
        // The warning is a custom Dialog, not an AlertDialog, so it is taken from ShadowDialog.
        Dialog warning = ShadowDialog.getLatestDialog();
        assertTrue(warning instanceof RestrictionDialog && warning.isShowing());
        assertEquals("Only quick reports and safe job analyses are open to your company.", text(warning, R.id.tvMessage));
        // Default true: this passes only when the app has stored TAB_IA as false, not when the key
        // is absent.
        assertFalse(sph.getBoolean(SharedPreferencesHelper.TAB_IA, true));
        assertEquals(List.of("QUICKREPORTS", "INFOPAGES", "SJA", "SETTINGS"), sidebar());
    }

    @Test
    public void newCountryClearsInfopagesAndRegistersDevice() {
        String country = master.getResources().getStringArray(R.array.countries)[2];
        new Infopage().save();
        pickCountry(2);
        // A new country deletes every cached Infopage row and sends a push registration carrying
        // the country's name.
        assertTrue(new Select().from(Infopage.class).execute().isEmpty());
        assertEquals(country, text(master, R.id.etCountry));
        waitFor(() -> !backend.pushRegistrations().isEmpty());
        assertEquals(country, backend.pushRegistrations().get(0).get("country"));

        // The same country again keeps the cached pages.
        new Infopage().save();
        pickCountry(2);
        assertEquals(1, new Select().from(Infopage.class).execute().size());
    }

    @Test
    public void tabChoiceHidesModuleFromSidebar() {
        // The tab dialog is a plain Dialog of switches; toggling swSJA and then pressing btOk
        // applies the choice.
        master.findViewById(R.id.etTabVisibility).performClick();
        Dialog dialog = ShadowDialog.getLatestDialog();
        dialog.findViewById(R.id.swSJA).performClick();
        dialog.findViewById(R.id.btOk).performClick();
        // No looper idle follows btOk, so the test waits for the sidebar change.
        waitFor(() -> !sidebar().contains("SJA"));
        assertFalse(text(master, R.id.etTabVisibility).contains(master.getString(R.string.Safe_Job_Analyse)));
    }

    @Test
    public void scheduleStoresAndShowsPickedTime() {
        // The recorded intent builds SettingsScheduleActivity, and builds it again after the pick,
        // so the second screen shows the value read back from storage.
        master.findViewById(R.id.buttonTimesheetsSchedule).performClick();
        Intent intent = shadowOf(master).getNextStartedActivity();
        Activity schedule = Robolectric.buildActivity(SettingsScheduleActivity.class, intent).setup().get();
        // 2 h 30 min is stored in minutes: 2 × 60 + 30 = 150.
        pickTime(schedule, R.id.etOvertime50Sat, 2, 30);
        assertEquals(150, sph.getInt(SharedPreferencesHelper.SETTING_OVERTIME50_SAT));
        schedule = Robolectric.buildActivity(SettingsScheduleActivity.class, intent).setup().get();
        assertEquals("02:30", text(schedule, R.id.etOvertime50Sat));
    }

    @Test
    public void workdayTimesAreStoredAsMinutesInSteps() {
        // Picks are not stored as given: 7:38 (458 min) is expected as 465, shown as 07:45, and
        // 16:07 (967 min) as 960, so each lands on a quarter-hour mark, with 38 going up and 7
        // going down.
        pickTime(master, R.id.etTimesheetsStartDay, 7, 38);
        assertEquals(7 * 60 + 45, sph.getInt("setting10"));
        assertEquals("07:45", text(master, R.id.etTimesheetsStartDay));
        pickTime(master, R.id.etTimesheetsEndDay, 16, 7);
        assertEquals(16 * 60, sph.getInt("setting11"));
    }

    @Test
    public void saveSendsNamesCompanyEmailAndLanguage() {
        // Names and company are seeded straight into storage and only the email goes through its
        // dialog, yet all four must be sent.
        sph.putValue(SharedPreferencesHelper.SETTING1, "Kari");
        sph.putValue(SharedPreferencesHelper.SETTING2, "Nordmann");
        sph.putValue(SharedPreferencesHelper.SETTING3, "Acme");
        sph.commit();
        type(R.id.etEmail, "kari@acme.no");
        master.findViewById(R.id.saveButton).performClick();
        waitFor(() -> master.getString(R.string.SaveSuccess).equals(ShadowToast.getTextOfLatestToast()));
        Map<String, String> info = backend.customerInfos().stream()
                .filter(sent -> "Setting".equals(sent.get("type"))).findFirst().get();
        // The stored language en goes out as en_US.
        assertEquals(List.of("Kari", "Nordmann", "Acme", "kari@acme.no", "en_US"), List.of(info.get("firstName"),
                info.get("lastName"), info.get("company"), info.get("email"), info.get("language")));
    }

    @Test
    public void saveReplyAfterLeavingSettingsOnlyClosesItsProgress() {
        // Save shows a progress dialog and waits for the backend; executing the switch at once
        // removes settings before the reply arrives, and that reply must still close the dialog.
        master.findViewById(R.id.saveButton).performClick();
        Dialog progress = ShadowDialog.getLatestDialog();
        master.switchToFragment(new Fragment(), false); // another module opens before the reply
        master.getSupportFragmentManager().executePendingTransactions();
        waitFor(() -> !progress.isShowing());
    }

    @Test
    public void logoThatFailsToLoadIsNotStored() {
        AbstractAjaxCallback.setNetworkLimit(1); // one download at a time, in order
        try {
            sph.putValue(SharedPreferencesHelper.USER_LOGO, backend.baseUrl() + "files/old-logo.png"); // gone: 404
            sph.commit();
            type(R.id.etFirstName, "Kari");
            AtomicBoolean answered = new AtomicBoolean();
            AbstractAjaxCallback.execute(() -> answered.set(true)); // runs after the logo's download
            // The download's result is handled on the main thread, so the looper is idled after
            // the marker before SETTING_LOGO is read; a 404 must leave it empty.
            waitFor(answered::get);
            shadowOf(Looper.getMainLooper()).idle();
            assertEquals("", sph.getValue(SharedPreferencesHelper.SETTING_LOGO));
        } finally {
            // This runs even when an assertion fails, since the limit is static and would
            // otherwise keep later tests to one download at a time.
            AbstractAjaxCallback.setNetworkLimit(4);
        }
    }

    @Test
    public void logoutEmptiesTablesAndOpensLogin() {
        // One row in each of the seven tables that logout must empty.
        List<Entity> rows = List.of(new SJA(), new Risk(), new Report(), new IA(), new Checkpoint(),
                new Timesheet(), new TimesheetItem());
        for (Entity row : rows) {
            row.save();
        }
        master.findViewById(R.id.bt_logout).performClick();
        // Logout asks for confirmation first; OK on that alert runs it.
        clickOk(ShadowAlertDialog.getLatestAlertDialog());
        for (Entity row : rows) {
            // A null result means no row of that type is left.
            assertNull(Entity.query(row.getClass()).execute());
        }
        assertFalse(sph.getBoolean(SharedPreferencesHelper.LOGIN, true));
        assertEquals(LoginActivity.class.getName(), shadowOf(master).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void pickedLanguageIsStoredAndOkRestartsIntoSettings() {
        sph.putValue(SharedPreferencesHelper.USER_LANGUAGES, "[{\"sn\":\"en_US\"},{\"sn\":\"nb_NO\"}]");
        sph.commit();
        master.findViewById(R.id.etLanguage).performClick();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        ((Spinner) dialog.findViewById(R.id.spinner)).setSelection(2);
        // Idling runs the spinner's selection callback, which stores the language as no before OK
        // is pressed.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("no", sph.getValue(SharedPreferencesHelper.LANGUAGE));
        clickOk(dialog);
        // OK finishes this activity and restarts MasterActivity with forceSettings, back on the
        // settings screen.
        assertTrue(master.isFinishing());
        Intent next = shadowOf(master).getNextStartedActivity();
        assertEquals(MasterActivity.class.getName(), next.getComponent().getClassName());
        assertTrue(next.getBooleanExtra("forceSettings", false));
    }

    /**
     * Module ids of the sidebar rows in display order; the list is empty while the list view is
     * absent.
     */
    private List<String> sidebar() {
        ListView list = master.findViewById(R.id.sidebar_list);
        List<String> ids = new ArrayList<>();
        for (int i = 0; list != null && i < list.getAdapter().getCount(); i++) {
            ids.add(((SidebarModule) list.getAdapter().getItem(i)).getId());
        }
        return ids;
    }

    private void type(int field, String value) {
        master.findViewById(field).performClick();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        ((EditText) dialog.findViewById(R.id.EditTextInput)).setText(value);
        clickOk(dialog);
    }

    /**
     * Clicking an item closes the country list without OK, so the looper is idled here to run the
     * choice.
     */
    private void pickCountry(int index) {
        master.findViewById(R.id.etCountry).performClick();
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(index);
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static void pickTime(Activity activity, int field, int hour, int minute) {
        activity.findViewById(field).performClick();
        TimePickerDialog dialog = (TimePickerDialog) ShadowDialog.getLatestDialog();
        dialog.updateTime(hour, minute);
        clickOk(dialog);
    }

    /**
     * Idles the main looper after the click, so any work the click posts has run when the caller
     * asserts.
     */
    private static void clickOk(AlertDialog dialog) {
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Reads a TextView from an Activity or a Dialog; any other screen fails with a
     * ClassCastException.
     */
    private static String text(Object screen, int id) {
        TextView view = screen instanceof Activity ? ((Activity) screen).findViewById(id) : ((Dialog) screen).findViewById(id);
        return view.getText().toString();
    }
}
