/*
 * Drives MasterActivity under Robolectric to check the sidebar, its broadcasts, the privacy
 * screen, the rate prompt and one permission request. Most tests go through start(), which marks
 * privacy accepted and then waits until the sidebar list has rows, so later checks don't race the
 * list's filling. A screen is observed through the fragment in R.id.mainContainer (shown) or, for
 * activities, through the next started intent. Sidebar text is read by building each adapter row
 * (titles). Preference changes are committed before an activity is built, so the activity sees
 * them while it is set up.
 */
package com.melnebex.hseq;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.content.Intent;
import android.widget.ListView;
import android.widget.TextView;

import com.melnebex.hseq.broadcasting.BroadcastingMainFragment;
import com.melnebex.hseq.document.DocumentMainFragment;
import com.melnebex.hseq.infopages.InfopagesFragment;
import com.melnebex.hseq.quickreports.QuickReportsFragment;
import com.melnebex.hseq.quickreports.ReportsArchiveActivity;
import com.melnebex.hseq.setting.SettingsFragment;
import com.melnebex.hseq.sja.SJAActivity;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

import no.melnebex.hseq.free.R;
import no.melnebex.privacy.PrivacyActivity;
import no.melnebex.utils.SharedPreferencesHelper;

/** The main screen: the sidebar's modules, its broadcasts, the privacy screen and the rate prompt. */
public class MainScreenTest extends AppTest {

    /**
     * One helper over the application's preferences, shared by start() and the tests that switch
     * modules off and on.
     */
    private final SharedPreferencesHelper sph = new SharedPreferencesHelper(RuntimeEnvironment.getApplication());

    @Test
    public void eachSidebarModuleOpensItsScreenAndClosesTheMenu() {
        // Opening the settings first puts a known fragment in the container, so the wait for each
        // module's screen can't pass on a fragment that was already there.
        MasterActivity master = start();
        ListView list = master.findViewById(R.id.sidebar_list);
        master.sendBroadcast(new Intent("OPEN_SETTINGS"));
        waitFor(() -> shown(master) instanceof SettingsFragment);

        // The two arrays run in sidebar order: the title at row i must open screens[i].
        int[] titles = {R.string.sidebar_quickreports, R.string.sidebar_documents, R.string.sidebar_broadcasting,
                R.string.sidebar_infopages, R.string.sidebar_sja, R.string.sidebar_settings};
        Class<?>[] screens = {QuickReportsFragment.class, DocumentMainFragment.class, BroadcastingMainFragment.class,
                InfopagesFragment.class, SJAActivity.class, SettingsFragment.class};
        List<String> expected = new ArrayList<>();
        for (int title : titles) {
            expected.add(master.getString(title));
        }
        assertEquals(expected, titles(list));
        for (int i = 0; i < screens.length; i++) {
            // Each round reopens the menu with the "toggle" broadcast, because clicking a row is
            // expected to close it.
            master.sendBroadcast(new Intent("toggle"));
            waitFor(() -> master.getSlidingMenu().isMenuShowing());
            // No row view is passed; the row position serves as both position and id.
            list.performItemClick(null, i, i);
            waitFor(() -> !master.getSlidingMenu().isMenuShowing());
            // SJA is an activity, not a fragment, so it is checked through the intent
            // MasterActivity started rather than the container.
            if (screens[i] == SJAActivity.class) {
                assertEquals(SJAActivity.class.getName(), shadowOf(master).getNextStartedActivity().getComponent().getClassName());
            } else {
                // The loop variable changes, so a final copy is needed for the lambda to capture.
                Class<?> screen = screens[i];
                waitFor(() -> screen.isInstance(shown(master)));
            }
        }
    }

    @Test
    public void aModuleTurnedOffIsHiddenUntilVisibleTabsTurnsItOn() {
        // With the documents flag off before start, the six modules drop to the 5 counted below.
        sph.putBoolean(SharedPreferencesHelper.TAB_DOC, false);
        sph.commit();
        MasterActivity master = start();
        ListView list = master.findViewById(R.id.sidebar_list);
        String documents = master.getString(R.string.sidebar_documents);
        assertEquals(5, list.getCount());
        assertFalse(titles(list).contains(documents));

        sph.putBoolean(SharedPreferencesHelper.TAB_DOC, true);
        sph.commit();
        // The VISIBLE_TABS broadcast makes the running activity re-read the flags; the row comes
        // back without rebuilding the activity, hence a wait rather than an immediate check.
        master.sendBroadcast(new Intent("VISIBLE_TABS"));
        waitFor(() -> titles(list).contains(documents));
        assertEquals(6, list.getCount());
    }

    @Test
    public void privacyIsShownUntilAccepted() {
        // Built without start(), so privacy is not yet accepted and this first launch must start
        // PrivacyActivity.
        MasterActivity first = Robolectric.buildActivity(MasterActivity.class).setup().get();
        Intent privacy = shadowOf(first).getNextStartedActivity();
        assertEquals(PrivacyActivity.class.getName(), privacy.getComponent().getClassName());
        // The privacy screen is built from the very intent MasterActivity sent, then accepted.
        PrivacyActivity screen = Robolectric.buildActivity(PrivacyActivity.class, privacy).setup().get();
        screen.findViewById(R.id.buttonAccept).performClick();
        assertTrue(screen.isFinishing());

        // A second launch in the same test must start nothing, showing the acceptance was kept.
        MasterActivity second = Robolectric.buildActivity(MasterActivity.class).setup().get();
        assertNull(shadowOf(second).getNextStartedActivity());
    }

    @Test
    public void ratingIsOfferedOnTheFifthLaunchUntilNever() {
        // Launches 1 to 4 show no prompt; the fifth is the first to show it.
        for (int launch = 1; launch < 5; launch++) {
            Robolectric.buildActivity(MasterActivity.class).setup();
            assertFalse(rateShown());
        }
        Robolectric.buildActivity(MasterActivity.class).setup();
        assertTrue(rateShown());
        AlertDialog rate = ShadowAlertDialog.getLatestAlertDialog();
        rate.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        waitFor(() -> !rate.isShowing());

        // After the negative answer, a sixth launch shows no prompt.
        Robolectric.buildActivity(MasterActivity.class).setup();
        assertFalse(rateShown());
    }

    @Test
    public void aScreenAsksForAllMissingPermissionsInOneRequest() {
        // Building the archive screen alone triggers the request: all six permissions are
        // expected, in this order, in a single call, so the last request holds them all.
        ReportsArchiveActivity screen = Robolectric.buildActivity(ReportsArchiveActivity.class).setup().get();
        assertEquals(List.of(Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.ACCESS_FINE_LOCATION,
                Manifest.permission.READ_MEDIA_IMAGES, Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.CAMERA,
                Manifest.permission.POST_NOTIFICATIONS), List.of(shadowOf(screen).getLastRequestedPermission().requestedPermissions));
    }

    /** MasterActivity as Android restores it straight after the process ended: no splash filled DataManager. */
    private MasterActivity start() {
        // Privacy is accepted first, so MasterActivity opens its own screens instead of
        // PrivacyActivity.
        sph.putBoolean(SharedPreferencesHelper.PRIVACY, true);
        sph.commit();
        MasterActivity master = Robolectric.buildActivity(MasterActivity.class).setup().get();
        ListView list = master.findViewById(R.id.sidebar_list);
        // The sidebar fills after setup returns; callers get an activity whose list already has
        // rows.
        waitFor(() -> list.getCount() > 0);
        return master;
    }

    /** Whether the latest dialog is the rating prompt and shows. */
    private static boolean rateShown() {
        // Null when no dialog was ever shown; the title check tells the rate prompt apart from any
        // other dialog.
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        return dialog != null && dialog.isShowing()
                && RuntimeEnvironment.getApplication().getString(R.string.rate_title).equals(shadowOf(dialog).getTitle().toString());
    }

    private static Object shown(MasterActivity master) {
        // The fragment now in the main container, or null when none is attached.
        return master.getSupportFragmentManager().findFragmentById(R.id.mainContainer);
    }

    /** The titles the sidebar's rows show. */
    private static List<String> titles(ListView list) {
        List<String> titles = new ArrayList<>();
        for (int i = 0; i < list.getCount(); i++) {
            // Each row is built fresh from the adapter with no recycled view and its title read,
            // so the list needs no layout pass.
            titles.add(((TextView) list.getAdapter().getView(i, null, list).findViewById(R.id.sidebar_title)).getText().toString());
        }
        return titles;
    }
}
