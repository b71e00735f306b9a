/*
 * Shows one document. It takes the Document from the launching intent, or fetches it by id when
 * only an id was passed, then fills the header and picks a display path from the document's type.
 * A "Link" document loads its URL in the web view. An "Upload" document downloads its first
 * enclosure to a local file, then renders it in the PDF view or offers an external viewer. Any
 * other type shows its encoded HTML content, and each shown document is reported to the server as
 * read.
 */
package com.melnebex.hseq.document;

import android.app.AlertDialog;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.webkit.JsPromptResult;
import android.webkit.JsResult;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.github.barteksc.pdfviewer.PDFView;
import com.github.barteksc.pdfviewer.listener.OnLoadCompleteListener;
import com.google.android.material.snackbar.Snackbar;
import com.joanzapata.iconify.widget.IconButton;
import com.joanzapata.iconify.widget.IconTextView;
import com.liulishuo.filedownloader.BaseDownloadTask;
import com.liulishuo.filedownloader.FileDownloadSampleListener;
import com.liulishuo.filedownloader.FileDownloader;
import com.liulishuo.filedownloader.util.FileDownloadUtils;
import com.melnebex.hseq.NetworkService;
import com.melnebex.hseq.models.Document;
import com.melnebex.hseq.models.Enclosure;
import com.melnebex.hseq.util.HSEQReportsUtils;

import org.json.JSONObject;

import java.io.File;
import java.io.IOException;
import java.lang.ref.WeakReference;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;

import no.melnebex.BaseHSEQActivity;
import no.melnebex.hseq.free.R;
import no.melnebex.utils.AppConfiguration;
import no.melnebex.utils.CommonUtil;
import no.melnebex.utils.FileUtils;
import no.melnebex.utils.StringUtils;

/**
 * Implements the PDF load listener so that the progress bar is hidden once the PDF view has
 * finished loading its pages.
 */
public class DocumentActivity extends BaseHSEQActivity implements OnLoadCompleteListener {

    private TextView tv_title, tv_subtitle;
    private IconTextView iv_status;
    private WebView webView, wv_changes;
    private ProgressBar progressBar;

    private LinearLayout ll_changes;
    private IconButton ib_view, ib_view_pdf;

    /**
     * Set from the intent extra or from the first fetched result; updateUI and markDocumentRead
     * both dereference it, so they may only run once it is non-null.
     */
    private Document document;

    private FrameLayout fl_file;
    /**
     * url is the remote address of the first enclosure and path is the local target file; both
     * stay null until createDownloadTask runs for an Upload document, and the open buttons and the
     * completion callback read them.
     */
    private String path, url;
    private String documentId;
    private PDFView pdfView;
    /**
     * Id returned when the download starts; zero means no download was started, which onDestroy
     * uses to skip pausing.
     */
    private int downloadId;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_document);

        findViewById(R.id.buttonBack).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        // getExtras() is dereferenced without a check, so the launching intent must carry extras,
        // with either document or documentId set.
        if (getIntent().getExtras().get("document") != null) {
            document = (Document) getIntent().getExtras().get("document");
        }
        if (getIntent().getExtras().get("documentId") != null) {
            documentId = (String) getIntent().getExtras().get("documentId");
        }
        iv_status = findViewById(R.id.itv_status);
        tv_title = findViewById(R.id.tv_title);
        tv_subtitle = findViewById(R.id.tv_subtitle);
        ll_changes = findViewById(R.id.ll_changes);
        fl_file = findViewById(R.id.fl_file);
        ib_view = findViewById(R.id.ib_view);
        ib_view_pdf = findViewById(R.id.ib_view_pdf);

        // The braces hold an icon token that the Iconify button renders as a glyph after the
        // localized label.
        ib_view.setText(getResources().getString(R.string.Open) + " {fa-external-link-square}");
        ib_view_pdf.setText(getResources().getString(R.string.Open) + " {fa-external-link-square}");

        ib_view.setOnClickListener(new android.view.View.OnClickListener() {
            public void onClick(final View v) {
                // url is only set for Upload documents that have an enclosure, so in every other
                // case the button does nothing.
                if (StringUtils.isEmpty(url)) {
                    return;
                }
                try {
                    Intent i = new Intent(android.content.Intent.ACTION_VIEW);
                    i.addCategory(Intent.CATEGORY_DEFAULT);

                    // Wraps the downloaded local file in a content URI; the read-grant flag lets
                    // the receiving app open it.
                    Uri uri = FileUtils.getUriForFile(DocumentActivity.this, new File(path));
                    i.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                    // The MIME type is chosen from the remote URL's extension, case-insensitively:
                    // "Report.XLSX" gives application/vnd.ms-excel, and an unknown extension falls
                    // back to the type the content resolver reports for the URI.
                    if (url.toLowerCase().endsWith(".xlsx") || url.toLowerCase().endsWith(".xls")) {
                        i.setDataAndType(uri, "application/vnd.ms-excel");
                    } else if (url.toLowerCase().endsWith(".docx") || url.toLowerCase().endsWith(".doc")) {
                        i.setDataAndType(uri, "application/msword");
                    } else if (url.toLowerCase().endsWith(".pptx") || url.toLowerCase().endsWith(".ppt")) {
                        i.setDataAndType(uri, "application/mspowerpoint");
                    } else if (url.toLowerCase().endsWith(".pdf")) {
                        i.setDataAndType(uri, "application/pdf");
                    } else {
                        i.setDataAndType(uri, getContentResolver().getType(uri));
                    }
                    startActivity(i);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });

        ib_view_pdf.setOnClickListener(new android.view.View.OnClickListener() {
            public void onClick(final View v) {
                if (StringUtils.isEmpty(url)) {
                    return;
                }
                try {
                    Intent i = new Intent(android.content.Intent.ACTION_VIEW);
                    i.addCategory(Intent.CATEGORY_DEFAULT);

                    Uri uri = FileUtils.getUriForFile(DocumentActivity.this, new File(path));
                    i.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                    // This button is made visible only after a .pdf download completes, so the pdf
                    // branch is the case it serves.
                    if (url.toLowerCase().endsWith(".pdf")) {
                        i.setDataAndType(uri, "application/pdf");
                    }
                    startActivity(i);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });

        pdfView = findViewById(R.id.pdfView);
        wv_changes = findViewById(R.id.wv_changes);
        progressBar = findViewById(R.id.progressBar);
        webView = findViewById(R.id.webView);
        webView.setWebChromeClient(new WebChromeClient() {
            // Mirrors page-load progress (0 to 100) on the shared progress bar.
            public void onProgressChanged(WebView view, int progress) {
                progressBar.setProgress(progress);
                // At 100 the bar becomes invisible, and the follow-up GONE also frees its layout
                // space.
                progressBar.setVisibility(progress == 100 ? View.INVISIBLE : View.VISIBLE);
                if (progress == 100) {
                    progressBar.setVisibility(View.GONE);
                }
            }

            @Override
            public boolean onJsAlert(WebView view, String url, String message, JsResult result) {
                return super.onJsAlert(view, url, message, result);
            }

            @Override
            public boolean onJsConfirm(WebView view, String url, String message, JsResult result) {
                return super.onJsConfirm(view, url, message, result);
            }

            @Override
            public boolean onJsPrompt(WebView view, String url, String message, String defaultValue, JsPromptResult result) {
                return super.onJsPrompt(view, url, message, defaultValue, result);
            }
        });
        // With a Document from the intent the screen fills at once; otherwise a progress dialog
        // covers the fetch by documentId, and the first returned document is used.
        if (document != null) {
            updateUI();
            markDocumentRead();
        } else {
            final android.app.AlertDialog mProgressDialog = CommonUtil.loadProgressDialog(this, "");
            mProgressDialog.show();
            NetworkService.getInstance().getDocument(new NetworkService.OnDocumentListListener() {
                @Override
                public void onError(String errorMsg) {
                    mProgressDialog.dismiss();
                }

                @Override
                public void onSuccess(List<Document> list) {
                    // A null or empty result leaves document null and the screen unfilled, but the
                    // dialog is still dismissed below.
                    if (list != null && list.size() > 0) {
                        document = list.get(0);
                        updateUI();
                        markDocumentRead();
                    }

                    mProgressDialog.dismiss();
                }
            }, DocumentActivity.this, documentId);
        }
    }

    /**
     * Maps a server category key to a localized label; an empty or unknown key gives an empty
     * string.
     */
    private String getCategory(String category) {
        if (StringUtils.isEmpty(category)) {
            return "";
        } else if (category.equals("Quality")) {
            return getString(R.string.doc_Quality);
        } else if (category.equals("HSE")) {
            return getString(R.string.doc_HSE);
        }
        return "";
    }

    /**
     * Maps a server document-type key to a localized label; an empty or unknown key gives an empty
     * string.
     */
    private String getType(String type) {
        if (StringUtils.isEmpty(type)) {
            return "";
        } else if (type.equals("Procedure")) {
            return getString(R.string.doc_Procedure);
        } else if (type.equals("Instruction")) {
            return getString(R.string.doc_Instruction);
        } else if (type.equals("Manual")) {
            return getString(R.string.doc_Manual);
        } else if (type.equals("Template")) {
            return getString(R.string.doc_Template);
        } else if (type.equals("Datasheet")) {
            return getString(R.string.doc_Datasheet);
        } else if (type.equals("Other")) {
            return getString(R.string.doc_Other);
        }
        return "";
    }

    /**
     * Builds the title as title(category - type), for example "Plan(HSE - Manual)" with English
     * labels; a part stays empty when its key is unknown.
     */
    private void updateUI() {
        StringBuffer sbTitle = new StringBuffer();
        sbTitle.append(document.getTitle() != null ? document.getTitle() : "");
        sbTitle.append("(");
        sbTitle.append(getCategory(document.getCategory()));
        sbTitle.append(" - ");
        sbTitle.append(getType(document.getDocument_type()));
        sbTitle.append(")");
        tv_title.setText(sbTitle.toString());
        if (!StringUtils.isEmpty(document.getUpdate_date())) {
            SimpleDateFormat dateFormat = new SimpleDateFormat(((AppConfiguration.USA_DATEFORMAT) ? "MM/dd/yyyy HH:mm" : "dd.MM.yyyy HH:mm"));
            try {
                // update_date is read as Unix seconds and multiplied by 1000 for milliseconds, so
                // "1700000000" becomes 1700000000000 ms; a non-numeric value leaves the subtitle
                // unchanged.
                Date date = new Date(Long.parseLong(document.getUpdate_date())*1000);
                tv_subtitle.setText(dateFormat.format(date));
            } catch (NumberFormatException e) {
                e.printStackTrace();
            }
        }
        String icon;
        // getType() is compared without a null check, so the document must carry a type.
        if (document.getType().equals("Link")) {
            icon = "{fa-chain}";
        } else if (document.getType().equals("Upload")) {
            icon = "{fa-file-pdf-o}";
        } else {
            icon = "{fa-file-text-o}";
        }
        iv_status.setText(icon);
        // The last-changes section is shown only when there is change text, which is rendered as
        // HTML in its own web view.
        if (!StringUtils.isEmpty(document.getLast_changes())) {
            ll_changes.setVisibility(View.VISIBLE);
            try {
                wv_changes.getSettings().setJavaScriptEnabled(true);
                wv_changes.getSettings().setBlockNetworkImage(false);
                wv_changes.getSettings().setDefaultTextEncodingName("utf-8");
                wv_changes.loadDataWithBaseURL(null, document.getLast_changes(), "text/html", "utf-8", null);
            } catch (Exception e) {
                e.printStackTrace();
            }
        } else {
            ll_changes.setVisibility(View.GONE);
        }
        try {
            webView.getSettings().setJavaScriptEnabled(true);
            webView.getSettings().setBlockNetworkImage(false);
            webView.getSettings().setSupportZoom(true);
            webView.getSettings().setBuiltInZoomControls(true);
            webView.getSettings().setDisplayZoomControls(true);
            webView.getSettings().setDefaultTextEncodingName("utf-8");
            // For a Link, the page loads in the web view, and the client sets the link again as a
            // location hash after each page finishes.
            if (document.getType().equals("Link")) {
                webView.setWebViewClient(new MyWebViewClient(document.getDocument_url()));
                webView.loadUrl(document.getDocument_url());
                fl_file.setVisibility(View.GONE);
                webView.setVisibility(View.VISIBLE);
            } else if (document.getType().equals("Upload")) {
                fl_file.setVisibility(View.VISIBLE);
                webView.setVisibility(View.GONE);
                // Only the first enclosure is downloaded; with none, the file area is shown empty
                // and url stays null, so the open buttons do nothing.
                if (document.getEnclosures() != null && document.getEnclosures().size() > 0) {
                    Enclosure enclosure = document.getEnclosures().get(0);
                    url = enclosure.getPicpath();
                    BaseDownloadTask baseDownloadTask = createDownloadTask(url, enclosure.getFilename());
                    // start() returns the task id, which onDestroy uses to pause the download.
                    downloadId = baseDownloadTask.start();
                }
            } else {
                fl_file.setVisibility(View.GONE);
                webView.setVisibility(View.VISIBLE);
                String header = HSEQReportsUtils.getHTMLHeader();
                String content = document.getContent();
                // For any other type, the stored content is passed through htmlEncode and appended
                // after the shared HTML header.
                content = HSEQReportsUtils.htmlEncode(content);
                webView.loadData(header + content, "text/html; charset=utf-8", null);
            }
        } catch (Exception e) {
            e.printStackTrace();
            progressBar.setVisibility(View.GONE);
            Toast.makeText(this, e.getMessage(), Toast.LENGTH_LONG).show();
        }
    }

    @Override
    public void onDestroy() {
        // Pauses a started download when the screen is destroyed, so the download does not keep
        // running after the screen closes.
        if (downloadId != 0) FileDownloader.getImpl().pause(downloadId);
        super.onDestroy();
    }

    @Override
    public void loadComplete(int nbPages) {
        progressBar.setVisibility(View.GONE);
    }

    /**
     * Web view client bound to one link; after each page load it sets location.hash to "#"
     * followed by that link.
     */
    class MyWebViewClient extends WebViewClient {
        private String link;

        public MyWebViewClient(String link) {
            this.link = link;
        }

        public void onPageFinished(WebView view, String url) {
            if (!"".equals(this.link) && this.link != null) {
                // JSONObject.quote turns the value into a quoted string literal with quotes and
                // backslashes escaped, so the link stays a single string in the script.
                view.evaluateJavascript("location.hash = " + JSONObject.quote("#" + this.link) + ";", null);
            }
        }
    }

    /**
     * Holds the progress views attached to a download task as its tag; each listener callback
     * reads it back from the task and forwards the event here.
     */
    private static class ViewHolder {
        private ProgressBar pb;
        private TextView detailTv;
        private TextView filenameTv;
        private TextView speedTv;
        /**
         * Held as a weak reference so a download that outlives the activity does not keep the
         * activity from being collected.
         */
        private WeakReference<DocumentActivity> weakReferenceContext;
        private int position;

        public ViewHolder(WeakReference<DocumentActivity> context
                , ProgressBar pb
                , TextView detailTv
                , TextView speedTv
                , int position) {
            this.weakReferenceContext = context;
            this.pb = pb;
            this.detailTv = detailTv;
            this.position = position;
            this.speedTv = speedTv;
        }

        public void setFilenameTv(TextView filenameTv) {
            this.filenameTv = filenameTv;
        }

        public void updateProgress(final int soFar, final int total, int speed) {
            // A total of -1 means the size is unknown, so the bar turns indeterminate; otherwise
            // it shows soFar out of total, so 150000 of 600000 fills a quarter.
            if (total == -1) {
                pb.setIndeterminate(true);
            } else {
                pb.setMax(total);
                pb.setProgress(soFar);
            }

            updateSpeed(speed);
            // The activity passes null for detailTv, so this text line is skipped for its
            // downloads.
            if (detailTv != null) {
                detailTv.setText(String.format("sofar: %d total: %d", soFar, total));
            }
        }

        public void updatePending(final BaseDownloadTask task) {
            if (filenameTv != null) {
                filenameTv.setText(task.getFilename());
            }
        }

        public void updatePaused(final int speed) {
            updateSpeed(speed);
            pb.setIndeterminate(false);
        }

        public void updateConnected(String etag, String filename) {
            if (filenameTv != null) {
                filenameTv.setText(filename);
            }
        }

        public void updateWarn() {
            pb.setIndeterminate(false);
        }

        public void updateError(Throwable throwable, int speed) {
            updateSpeed(speed);
            pb.setIndeterminate(false);
            throwable.printStackTrace();
        }

        /**
         * Sets the bar to the final byte counts of the finished task and turns off indeterminate
         * mode.
         */
        public void updateCompleted(BaseDownloadTask task) {
            if (detailTv != null) {
                detailTv.setText(String.format("sofar: %d total: %d", task.getSmallFileSoFarBytes(), task.getSmallFileTotalBytes()));
            }
            updateSpeed(task.getSpeed());
            pb.setIndeterminate(false);
            pb.setMax(task.getSmallFileTotalBytes());
            pb.setProgress(task.getSmallFileSoFarBytes());
        }

        private void updateSpeed(final int speed) {
        }

        private void toast(final String message) {
            if (weakReferenceContext != null && weakReferenceContext.get() != null) {
                Snackbar.make(weakReferenceContext.get().pdfView, message, Snackbar.LENGTH_LONG).show();
            }
        }
    }

    /**
     * Resolves the local target for fileName, stores it in path, and builds a download task that
     * reports through a ViewHolder on the shared progress bar; the caller must start the returned
     * task.
     */
    private BaseDownloadTask createDownloadTask(final String url, String fileName) {

        String parentPath = CommonUtil.getFilesPath(this) + "/download/";
        File file = new File(parentPath);
        if (!file.exists()) {
            file.mkdirs();
        }
        // The target is the downloader's default save root plus /pdf/ plus fileName; a name such
        // as "../x.pdf" resolves outside the pdf folder and is rejected with
        // IllegalArgumentException.
        String pdfFolder = FileDownloadUtils.getDefaultSaveRootPath() + File.separator + "pdf";
        String targetPath = pdfFolder + File.separator + fileName;
        if (!isInsideFolder(new File(targetPath), new File(pdfFolder))) {
            throw new IllegalArgumentException("Invalid file name: " + fileName);
        }
        // path is set before the task starts, so completed() and the open buttons read the same
        // local file.
        path = targetPath;
        final ViewHolder tag = new ViewHolder(new WeakReference<>(this), progressBar, null, null, 1);
        // setPath with false treats path as a file rather than a folder; progress is reported up
        // to 300 times, and speed is recomputed at most every 400 ms.
        return FileDownloader.getImpl().create(url)
                .setPath(path, false)
                .setCallbackProgressTimes(300)
                .setMinIntervalUpdateSpeed(400)
                .setTag(tag)
                .setListener(new FileDownloadSampleListener() {

            @Override
            protected void pending(BaseDownloadTask task, int soFarBytes, int totalBytes) {
                super.pending(task, soFarBytes, totalBytes);

                // Each callback takes the holder from the task tag instead of capturing it in the
                // listener.
                final ViewHolder holder = (ViewHolder) task.getTag();
                holder.updatePending(task);
            }

            @Override
            protected void progress(BaseDownloadTask task, int soFarBytes, int totalBytes) {
                super.progress(task, soFarBytes, totalBytes);

                final ViewHolder holder = (ViewHolder) task.getTag();
                holder.updateProgress(soFarBytes, totalBytes, task.getSpeed());
            }

            @Override
            protected void error(BaseDownloadTask task, Throwable e) {
                super.error(task, e);

                final ViewHolder holder = (ViewHolder) task.getTag();
                holder.updateError(e, task.getSpeed());
            }

            @Override
            protected void connected(BaseDownloadTask task, String etag, boolean isContinue, int soFarBytes, int totalBytes) {
                super.connected(task, etag, isContinue, soFarBytes, totalBytes);

                final ViewHolder holder = (ViewHolder) task.getTag();
                holder.updateConnected(etag, task.getFilename());
            }

            @Override
            protected void paused(BaseDownloadTask task, int soFarBytes, int totalBytes) {
                super.paused(task, soFarBytes, totalBytes);

                final ViewHolder holder = (ViewHolder) task.getTag();
                holder.updatePaused(task.getSpeed());
            }

            @Override
            protected void completed(BaseDownloadTask task) {
                super.completed(task);

                final ViewHolder holder = (ViewHolder) task.getTag();
                holder.updateCompleted(task);
                // The local file's extension picks the display: .pdf renders inline with
                // annotations and shows the PDF open button; anything else hides the PDF view and
                // shows the generic open button.
                if (DocumentActivity.this.path.endsWith(".pdf")) {
                    pdfView.setVisibility(View.VISIBLE);
                    pdfView.fromFile(new File(DocumentActivity.this.path))
                            .enableAnnotationRendering(true)
                            .onLoad(DocumentActivity.this)
                            .load();
                    ib_view.setVisibility(View.GONE);
                    ib_view_pdf.setVisibility(View.VISIBLE);
                } else {
                    pdfView.setVisibility(View.GONE);
                    ib_view.setVisibility(View.VISIBLE);
                    ib_view_pdf.setVisibility(View.GONE);
                }
                progressBar.setVisibility(View.GONE);
            }

            @Override
            protected void warn(BaseDownloadTask task) {
                super.warn(task);
                final ViewHolder holder = (ViewHolder) task.getTag();
                holder.updateWarn();
            }
        });
    }

    /**
     * Compares canonical paths, which resolve ".." segments and symbolic links. The separator
     * added to the folder keeps a sibling such as "pdf2" from matching "pdf", and an IOException
     * counts as outside.
     */
    private static boolean isInsideFolder(File file, File folder) {
        try {
            return file.getCanonicalPath().startsWith(folder.getCanonicalPath() + File.separator);
        } catch (IOException e) {
            return false;
        }
    }

    /**
     * Reports the current document as read, so document must be non-null; the success result is
     * ignored, and an error message is shown as a toast.
     */
    private void markDocumentRead() {
        NetworkService.getInstance().setDocumentRead(new NetworkService.OnDocumentListListener() {

            @Override
            public void onError(String errorMsg) {
                Toast.makeText(DocumentActivity.this, errorMsg, Toast.LENGTH_LONG).show();
            }

            @Override
            public void onSuccess(List<Document> resultItem) {
            }

        }, DocumentActivity.this, document.getId());
    }
}
