/*
 * Checks the documents module. On the list side it covers title search and the category filter. On
 * the detail side it covers each kind of document: an upload fetched through FileDownloader into a
 * pdf folder, a link loaded by URL, and content shown as HTML with its change log. Detail screens
 * are opened through open, either from a whole Document or from a documentId for the screen to
 * fetch.
 */
package com.melnebex.hseq.info;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.google.gson.Gson;
import com.liulishuo.filedownloader.FileDownloader;
import com.liulishuo.filedownloader.services.FileDownloadService;
import com.liulishuo.filedownloader.util.FileDownloadUtils;
import com.melnebex.hseq.AppTest;
import com.melnebex.hseq.document.DocumentActivity;
import com.melnebex.hseq.document.DocumentMainFragment;
import com.melnebex.hseq.models.Document;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;

import org.json.JSONTokener;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

import no.melnebex.hseq.free.R;

public class DocumentsTest extends AppTest {

    @Test
    public void titleSearchAndCategoryFilterListWhatMatches() {
        // One document is added to those already on the backend, giving 4 rows before any filter.
        backend.addDocument("Ladder inspection", "Check the feet.", "Quality", "Procedure");
        DocumentMainFragment fragment = new DocumentMainFragment();
        BroadcastsTest.show(fragment);
        View view = fragment.getView();
        ListView list = view.findViewById(R.id.lv_checks);
        waitFor(() -> list.getCount() == 4);

        ((EditText) view.findViewById(R.id.et_title)).setText("ladder");
        view.findViewById(R.id.ib_search).performClick();
        waitFor(() -> list.getCount() == 1);
        assertEquals("Ladder inspection(Quality - Procedure)", title(list, 0));

        view.findViewById(R.id.ib_clear).performClick();
        waitFor(() -> list.getCount() == 4);
        view.findViewById(2).performClick(); // category "HSE"
        waitFor(() -> list.getCount() == 2);
        assertEquals("Safety manual(HSE - Manual)", title(list, 0));
        assertEquals("Fire drill procedure(HSE - Procedure)", title(list, 1));

        ((EditText) view.findViewById(R.id.et_title)).setText("ladder"); // a Quality document: none in HSE
        view.findViewById(R.id.ib_search).performClick();
        waitFor(() -> list.getCount() == 0);
    }

    @Test
    public void uploadIsDownloadedIntoThePdfFolderAndNamesLeavingItAreRefused() throws Exception {
        // FileDownloader is set up and its service is built and started by hand; the finally
        // destroys the service even when an assertion fails.
        FileDownloader.setupOnApplicationOnCreate(RuntimeEnvironment.getApplication());
        ServiceController<?> service = Robolectric.buildService(FileDownloadService.SharedMainProcessService.class).create().startCommand(0, 1);
        try {
            File pdfFolder = new File(FileDownloadUtils.getDefaultSaveRootPath(), "pdf");
            pdfFolder.mkdirs(); // as after an earlier download
            // Its file name climbs out of the pdf folder with ../, and the screen is opened with
            // it first, before the valid download.
            Document escaping = new Gson().fromJson("{\"id\":\"3\",\"type\":\"Upload\",\"enclosures\":[{\"picpath\":\""
                    + backend.baseUrl() + "files/manual.pdf\",\"filename\":\"../escaped.pdf\"}]}", Document.class);
            open(new Intent().putExtra("document", escaping));
            open(new Intent().putExtra("documentId", "3"));
            File manual = new File(pdfFolder, "manual.pdf");
            waitFor(manual::exists);
            // Files.mismatch gives -1 only when both files are the same byte for byte, so the
            // download must match the backend's file in full.
            assertEquals(-1, Files.mismatch(manual.toPath(), new File("stubs/backend/files/manual.pdf").toPath()));
            // No entry in the pdf folder's parent may carry the escaping name.
            assertFalse(Arrays.toString(pdfFolder.getParentFile().list()).contains("escaped"));
            waitFor(() -> "yes".equals(backend.documents().get(0).get("has_read")));
        } finally {
            service.destroy();
        }
    }

    @Test
    public void linkLoadsItsUrlAndContentItsHtmlWithTheChangeLog() throws Exception {
        // A Link document loads its URL into the web view and keeps the change-log area hidden.
        DocumentActivity link = open(new Intent().putExtra("documentId", "2"));
        waitFor(() -> (backend.baseUrl() + "files/handbook.html").equals(shadowOf((WebView) link.findViewById(R.id.webView)).getLastLoadedUrl()));
        assertEquals(View.GONE, link.findViewById(R.id.ll_changes).getVisibility());

        DocumentActivity content = open(new Intent().putExtra("documentId", "1"));
        WebView webView = content.findViewById(R.id.webView);
        waitFor(() -> shadowOf(webView).getLastLoadData() != null);
        // The HTML passed to loadData is decoded first, since it can arrive percent-encoded.
        assertTrue(Uri.decode(shadowOf(webView).getLastLoadData().data).contains("<p>Leave by the nearest exit"));
        assertTrue(shadowOf((WebView) content.findViewById(R.id.wv_changes)).getLastLoadDataWithBaseURL().data.contains("Meeting point moved"));

        // A link with an apostrophe goes whole into the page's hash; a change log with "#" is shown whole.
        String url = backend.baseUrl() + "files/handbook.html?chapter=driver's-duties";
        String changes = "<p>Chapter #3 now covers forklifts.</p>";
        DocumentActivity quoted = open(new Intent().putExtra("document", new Gson().fromJson("{\"id\":\"2\",\"type\":\"Link\","
                + "\"document_url\":\"" + url + "\",\"last_changes\":\"" + changes + "\"}", Document.class)));
        WebView page = quoted.findViewById(R.id.webView);
        // Robolectric's WebView does not finish pages by itself, so onPageFinished is called by
        // hand to get the script evaluated.
        shadowOf(page).getWebViewClient().onPageFinished(page, url);
        String script = shadowOf(page).getLastEvaluatedJavascript();
        // Everything after the first = must parse as a single JSON string equal to # plus the
        // link, so the apostrophe cannot end it early.
        assertEquals("#" + url, new JSONTokener(script.substring(script.indexOf('=') + 1)).nextValue());
        assertEquals(changes, shadowOf((WebView) quoted.findViewById(R.id.wv_changes)).getLastLoadDataWithBaseURL().data);
    }

    /**
     * setClass lets callers pass intents that carry only extras; setup takes the activity through
     * create, start and resume.
     */
    private static DocumentActivity open(Intent intent) {
        intent.setClass(RuntimeEnvironment.getApplication(), DocumentActivity.class);
        return Robolectric.buildActivity(DocumentActivity.class, intent).setup().get();
    }

    /**
     * Builds the row view fresh, with no view to reuse, and reads its title.
     */
    private static String title(ListView list, int position) {
        return ((TextView) list.getAdapter().getView(position, null, list).findViewById(R.id.tv_title)).getText().toString();
    }
}
