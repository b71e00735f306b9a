/*
 * Follows the info pages fragment from a failed load to a loaded pager. The loaded pages come out
 * sorted, including one kept in the database, and each page is reported read once when shown. A
 * page's HTML is loaded, and tapping its image opens it full screen.
 */
package com.melnebex.hseq.info;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.webkit.WebView;
import android.widget.TextView;

import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.activeandroid.query.Select;
import com.melnebex.hseq.AppTest;
import com.melnebex.hseq.MasterActivity;
import com.melnebex.hseq.infopages.InfopagesAdapter;
import com.melnebex.hseq.infopages.InfopagesFragment;
import com.melnebex.hseq.models.Infopage;
import com.melnebex.hseq.news.ImageFullScreenActivity;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import no.melnebex.hseq.free.R;
import no.melnebex.utils.AppConfiguration;

public class InfopagesTest extends AppTest {

    @Test
    public void pagesInSortOrderEachReportedReadOnce() {
        // BASE_DOMAIN is static; it is pointed back at the backend below before the second load.
        AppConfiguration.BASE_DOMAIN = "http://127.0.0.1:1/"; // nothing answers: no pages
        InfopagesFragment fragment = new InfopagesFragment();
        ActivityController<MasterActivity> master = BroadcastsTest.show(fragment);
        waitFor(() -> fragment.getString(R.string.infopages_error).equals(ShadowToast.getTextOfLatestToast()));
        View placeholder = fragment.getView().findViewById(R.id.placeholder);
        assertEquals(View.VISIBLE, placeholder.getVisibility());

        // titleMap and contentMap hold JSON keyed by language; sort 3 is expected to put this page
        // after both downloaded pages.
        Infopage stored = new Infopage(); // kept from an earlier download, stored before the new ones
        stored.infopageId = "3";
        stored.titleMap = "{\"en\":\"Old page\"}";
        stored.contentMap = "{\"en\":\"<p>Old</p>\"}";
        stored.sort = 3;
        stored.save();
        AppConfiguration.BASE_DOMAIN = backend.baseUrl();
        // Pausing and resuming makes the fragment load its pages again, this time from the
        // backend.
        master.pause().resume();
        ViewPager pager = fragment.getView().findViewById(R.id.pager);
        waitFor(() -> pager.getAdapter().getCount() == 3);
        assertEquals(View.GONE, placeholder.getVisibility());
        InfopagesAdapter adapter = (InfopagesAdapter) pager.getAdapter();
        assertEquals("Safety first", adapter.getItem(0).getTitle("en"));
        assertEquals("Who to call", adapter.getItem(1).getTitle("en"));
        assertEquals("Old page", adapter.getItem(2).getTitle("en"));

        // Each page is shown in turn, the first one last, and after each step the test waits until
        // no row is left with sent = 0.
        for (int i : new int[] {1, 2, 0}) {
            pager.setCurrentItem(i);
            waitFor(() -> new Select().from(Infopage.class).where("sent = ?", 0).execute().isEmpty());
        }
        master.pause().resume(); // shown again: nothing reported twice
        PagerAdapter shown = pager.getAdapter();
        // A new adapter shows that the second load has finished, so any read sent twice would
        // already be counted below.
        waitFor(() -> pager.getAdapter() != shown);
        List<String> reads = new ArrayList<>(backend.infopageReads());
        // Sorted, since the order of the reports does not matter; exactly one entry per page must
        // be present.
        Collections.sort(reads);
        assertEquals(Arrays.asList("1", "2", "3"), reads);

        View page = null;
        // ViewPager children are not kept in page order, so the page is found by its title.
        for (int i = 0; i < pager.getChildCount(); i++) {
            if (((TextView) pager.getChildAt(i).findViewById(R.id.tvTitle)).getText().toString().equals("Safety first")) {
                page = pager.getChildAt(i);
            }
        }
        WebView content = page.findViewById(R.id.webView);
        assertTrue(shadowOf(content).getLastLoadDataWithBaseURL().data.contains("<p>Safety rule #1: stop the work when it is not safe.</p>"));
        // Tapping the image starts ImageFullScreenActivity with the image URL and the page title.
        page.findViewById(R.id.imageView).performClick();
        Intent intent = shadowOf(master.get()).getNextStartedActivity();
        assertEquals(backend.baseUrl() + "files/logo.png", intent.getStringExtra("url"));
        ImageFullScreenActivity image = Robolectric.buildActivity(ImageFullScreenActivity.class, intent).setup().get();
        assertEquals("Safety first", ((TextView) image.findViewById(R.id.tv_title)).getText().toString());
    }
}
