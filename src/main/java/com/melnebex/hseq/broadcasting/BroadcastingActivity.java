/*
 * Shows a single broadcast: its title, a formatted date, a star or bell icon and the HTML body in
 * a WebView. The broadcast arrives either as an object in the "broadcasting" extra or is fetched
 * through NetworkService using the "broadcastingId" extra. Once the broadcasting field is set,
 * updateUI fills the views and read reports the broadcast to the server as read. Both methods
 * depend on that field being non-null.
 */
package com.melnebex.hseq.broadcasting;

import android.app.AlertDialog;
import android.os.Bundle;
import android.view.View;
import android.webkit.JsPromptResult;
import android.webkit.JsResult;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.joanzapata.iconify.widget.IconTextView;
import com.melnebex.hseq.NetworkService;
import com.melnebex.hseq.util.HSEQReportsUtils;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;

import no.melnebex.BaseHSEQActivity;
import no.melnebex.hseq.free.R;
import no.melnebex.utils.AppConfiguration;
import no.melnebex.utils.CommonUtil;
import no.melnebex.utils.SharedPreferencesHelper;
import no.melnebex.utils.StringUtils;

public class BroadcastingActivity extends BaseHSEQActivity {
	private TextView tv_title, tv_subtitle;
	private WebView webView;
	private Broadcasting broadcasting;
	private String broadcastingId;

	private IconTextView iv_status;
	private ProgressBar progressBar;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_broadcasting);

		findViewById(R.id.buttonBack).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});

		// The launching intent must carry extras, though each key is optional. A supplied object
		// takes priority over the id below.
		if (getIntent().getExtras().get("broadcasting") != null) {
			broadcasting = (Broadcasting) getIntent().getExtras().get("broadcasting");
		}
		if (getIntent().getExtras().get("broadcastingId") != null) {
			broadcastingId = (String) getIntent().getExtras().get("broadcastingId");
		}

		iv_status = findViewById(R.id.itv_status);
		tv_title = findViewById(R.id.tv_title);
		tv_subtitle = findViewById(R.id.tv_subtitle);
		progressBar = findViewById(R.id.progressBar);

		webView = findViewById(R.id.webView);
		// Progress runs from 0 to 100. At 100 the bar is set INVISIBLE and then GONE, and the
		// later GONE is what takes effect.
		webView.setWebChromeClient(new WebChromeClient() {
			@Override
			public void onProgressChanged(WebView view, int progress) {
				progressBar.setProgress(progress);
				progressBar.setVisibility(progress == 100 ? View.INVISIBLE : View.VISIBLE);
				if (progress == 100) {
					progressBar.setVisibility(View.GONE);
				}
			}

			// All three JavaScript dialog hooks defer to the default WebChromeClient handling.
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

		// A supplied object is rendered and marked read with no fetch. Otherwise a progress dialog
		// covers the fetch by id, and only the first returned item is used. An empty list or an
		// error just dismisses the dialog and leaves the views unfilled.
		if (broadcasting != null) {
			updateUI();
			read();
		} else {
			final AlertDialog mProgressDialog = CommonUtil.loadProgressDialog(BroadcastingActivity.this, "");
			mProgressDialog.show();

			NetworkService.getInstance().getBroadcasting(new NetworkService.OnBroadcastingListener() {
				@Override
				public void onSuccess(List<Broadcasting> broadcastingList) {

					if (broadcastingList != null && broadcastingList.size() > 0) {
						broadcasting = broadcastingList.get(0);
						updateUI();
						read();
					}
					mProgressDialog.dismiss();
				}

				@Override
				public void onError(String error) {
					mProgressDialog.dismiss();
				}
			}, BroadcastingActivity.this, broadcastingId);
		}

	}

	/**
	 * Reports the current broadcast as read by its id. Both outcomes are ignored, so a failed
	 * report is silent; broadcasting must be set first.
	 */
	private void read() {
		NetworkService.getInstance().readBroadcasting(new NetworkService.OnBroadcastingListener() {
			@Override
			public void onSuccess(List<Broadcasting> broadcastingList) {

			}

			@Override
			public void onError(String error) {
			}
		}, this, broadcasting.getId());
	}

	private void updateUI() {

		tv_title.setText(broadcasting.getTitle());
		// The date is a string of Unix seconds, multiplied by 1000 to give Date milliseconds.
		// USA_DATEFORMAT picks month-first or day-first order. A non-numeric value leaves the
		// subtitle as it was.
		if (!StringUtils.isEmpty(broadcasting.getDate())) {
			SimpleDateFormat sdf;
			if (AppConfiguration.USA_DATEFORMAT) {
				sdf = new SimpleDateFormat("MM/dd/yyyy HH:mm");
			} else {
				sdf = new SimpleDateFormat("dd.MM.yyyy HH:mm");
			}
			try {
				tv_subtitle.setText(sdf.format(new Date(Long.parseLong(broadcasting.getDate()) * 1000)));
			} catch (NumberFormatException e) {
				e.printStackTrace();
			}
		}
		// These are Iconify glyph codes that the IconTextView renders as icons.
		iv_status.setText(broadcasting.isStar() ? "{fa-star-o}" : "{fa-bell-o}");

		try {
			WebSettings settings = webView.getSettings();
			settings.setJavaScriptEnabled(true);
			settings.setDefaultTextEncodingName("utf-8");
			// Links tapped in the body load inside this same WebView instead of being passed to
			// another app.
			webView.setWebViewClient(new WebViewClient() {
				@Override
				public boolean shouldOverrideUrlLoading(WebView view, String url) {
					view.loadUrl(url);
					return true;
				}
			});
			sph.getValue(SharedPreferencesHelper.LANGUAGE);
			// The content is HTML-encoded and placed after the shared HTML header, then loaded as
			// UTF-8.
			String webViewContent = HSEQReportsUtils.getHTMLHeader() + HSEQReportsUtils.htmlEncode(broadcasting.getContent());
			webView.loadData(webViewContent, "text/html; charset=utf-8", null);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
}
