/*
 * Checks the broadcasts list and detail screens against the test backend: paging of 20 with load
 * more, the unread highlight and how it clears once a broadcast is opened, and opening one by id.
 * Its static show helper also hosts the fragments of the other info tests inside MasterActivity.
 */
package com.melnebex.hseq.info;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.melnebex.hseq.AppTest;
import com.melnebex.hseq.MasterActivity;
import com.melnebex.hseq.broadcasting.BroadcastingActivity;
import com.melnebex.hseq.broadcasting.BroadcastingMainFragment;
import com.scwang.smartrefresh.layout.SmartRefreshLayout;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import no.melnebex.hseq.free.R;
import no.melnebex.utils.SharedPreferencesHelper;

public class BroadcastsTest extends AppTest {

    /** MasterActivity (privacy accepted, English chosen) showing the fragment, as the sidebar switches to it. */
    static ActivityController<MasterActivity> show(Fragment fragment) {
        // Consent and English are stored first, so MasterActivity opens its normal screen before
        // the fragment is swapped in.
        SharedPreferencesHelper sph = new SharedPreferencesHelper(RuntimeEnvironment.getApplication());
        sph.putBoolean(SharedPreferencesHelper.PRIVACY, true);
        sph.putValue(SharedPreferencesHelper.LANGUAGE, "en");
        sph.commit();
        ActivityController<MasterActivity> master = Robolectric.buildActivity(MasterActivity.class).setup();
        master.get().switchToFragment(fragment, false);
        // The switch is committed later, so the caller gets the fragment only once its view
        // exists.
        waitFor(() -> fragment.getView() != null);
        return master;
    }

    @Test
    public void pagesOf20AndReadingClearsTheHighlight() {
        // 22 are added and 3 are already on the backend: a first page of 20, then the remaining 5
        // on load more, 25 in all.
        for (int i = 0; i < 22; i++) {
            backend.addBroadcast("Notice " + i, "Text " + i);
        }
        BroadcastingMainFragment fragment = new BroadcastingMainFragment();
        MasterActivity master = show(fragment).get();
        ListView list = fragment.getView().findViewById(R.id.lv_checks);
        waitFor(() -> list.getCount() == 20);
        ((SmartRefreshLayout) fragment.getView().findViewById(R.id.srl_refresh)).autoLoadmore();
        waitFor(() -> list.getCount() == 25);
        // Newest first: the seed's "Safety day on Friday" (unread) and "Welcome..." (read) come last.
        View safetyDay = list.getAdapter().getView(23, null, list);
        assertEquals("Safety day on Friday", ((TextView) safetyDay.findViewById(R.id.tv_title)).getText().toString());
        // Unread rows get the light yellow background and read rows a transparent one;
        // background() needs a plain color drawable on ll_root.
        assertEquals(color(R.color.light_yellow), background(safetyDay));
        assertEquals(color(R.color.transparent), background(list.getAdapter().getView(24, null, list)));

        safetyDay.performClick();
        Intent intent = shadowOf(master).getNextStartedActivity();
        BroadcastingActivity activity = Robolectric.buildActivity(BroadcastingActivity.class, intent).setup().get();
        assertEquals("Safety day on Friday", ((TextView) activity.findViewById(R.id.tv_title)).getText().toString());
        // Opening the detail screen reports the read to the backend; the test waits for the stored
        // flag.
        waitFor(() -> "yes".equals(backend.broadcasts().get(23).get("has_read")));

        ((SmartRefreshLayout) fragment.getView().findViewById(R.id.srl_refresh)).autoRefresh();
        waitFor(() -> list.getCount() == 20);
        ((SmartRefreshLayout) fragment.getView().findViewById(R.id.srl_refresh)).autoLoadmore();
        waitFor(() -> list.getCount() == 25);
        assertEquals(color(R.color.transparent), background(list.getAdapter().getView(23, null, list)));
    }

    @Test
    public void openedByIdFetchesTheBroadcast() {
        // Only an id is passed, so the screen fetches the title and text itself and marks the
        // broadcast read.
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), BroadcastingActivity.class).putExtra("broadcastingId", "3");
        BroadcastingActivity activity = Robolectric.buildActivity(BroadcastingActivity.class, intent).setup().get();
        TextView title = activity.findViewById(R.id.tv_title);
        waitFor(() -> title.getText().toString().equals("New helmet rules"));
        waitFor(() -> "yes".equals(backend.broadcasts().get(0).get("has_read")));
    }

    /**
     * Throws a ClassCastException when the row's background is anything but a ColorDrawable.
     */
    private static int background(View row) {
        return ((ColorDrawable) row.findViewById(R.id.ll_root).getBackground()).getColor();
    }

    private static int color(int id) {
        return RuntimeEnvironment.getApplication().getColor(id);
    }
}
