/*
 * Shows the launch screen while setup runs, then moves on once the sidebar has been parsed.
 * onCreate restores the saved locale, shows an optional remote splash image, starts SidebarParser
 * and, on Android 13 and later with push enabled, asks for the notification permission. Either
 * parser callback sets the volatile parsingCompleted flag, and startTimer begins polling that flag
 * only after the permission step has resolved. When a poll sees the flag, openMasterActivity
 * closes this screen and starts the next one, passing on any id and type extras from the launching
 * intent.
 */
package com.melnebex.hseq;

import android.Manifest;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.os.Build;
import android.os.Bundle;
import android.view.MotionEvent;
import android.widget.ImageView;

import androidx.core.content.ContextCompat;

import com.activeandroid.query.Select;
import com.androidquery.AQuery;
import com.androidquery.callback.AjaxStatus;
import com.androidquery.callback.BitmapAjaxCallback;
import com.hjq.permissions.OnPermissionCallback;
import com.hjq.permissions.XXPermissions;
import com.melnebex.hseq.models.DataManager;
import com.melnebex.hseq.models.Infotext;
import com.melnebex.hseq.models.Sidebar;
import com.melnebex.hseq.models.SidebarModule;
import com.melnebex.hseq.sidebar.SidebarParser;

import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

import no.melnebex.BaseHSEQActivity;
import no.melnebex.hseq.free.R;
import no.melnebex.utils.AppConfiguration;
import no.melnebex.utils.DisplayUtils;
import no.melnebex.utils.LanguageUtil;
import no.melnebex.utils.SharedPreferencesHelper;
import no.melnebex.utils.StringUtils;

public class SplashActivity extends BaseHSEQActivity {
	
	/**
	 * Polling timer created by startTimer; it is cancelled from inside its own task once the next
	 * screen has been opened.
	 */
	private Timer timer;
	/**
	 * Written by the parser callbacks and read on the Timer thread; volatile makes the write
	 * visible to the polling task without further locking.
	 */
	private volatile boolean parsingCompleted;
	private SharedPreferencesHelper sph;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		AppConfiguration.getInstance().init(this);
		sph = new SharedPreferencesHelper(this);
		// A stored language is applied only when it is non-empty, and before setContentView, so
		// the layout's resources resolve in that locale.
		String language = sph.getValue(SharedPreferencesHelper.LANGUAGE);
		if (language != null && language.length()>=1) {
			LanguageUtil.setDefaultLocale(this, language);
		}
		setContentView(R.layout.opening);

		String splashUrl = sph.getValue(SharedPreferencesHelper.USER_SPLASH);
		// The remote splash image is loaded only when a URL was stored; otherwise the image from
		// the layout stays. The callback just puts the downloaded bitmap on the view.
		if(!StringUtils.isEmpty(splashUrl)){
			AQuery aq = new AQuery(this);
			aq.id(R.id.iv_splash).image(splashUrl,true, true, 0, -1, new BitmapAjaxCallback() {
				@Override
				public void callback(String url, ImageView iv, Bitmap bm, AjaxStatus status) {
					iv.setImageBitmap(bm);
				}
			});
		}
		DisplayUtils.init(this);
		
		// The sidebar is parsed while the rest of setup continues. Success stores the modules in
		// DataManager, and failure still sets the flag, so a failed parse does not keep the app on
		// the splash screen.
		new SidebarParser(this,new SidebarParser.SidebarParserListener() {
			@Override
			public void parsingCompleted(List<SidebarModule> modules) {
				DataManager.getInstance().setSidebar(new Sidebar(SplashActivity.this,modules));
				parsingCompleted = true;
			}

			@Override
			public void parsingFailed() {
				parsingCompleted = true;
			}
		}).execute();
		
		initSPHValues();

		// The runtime notification permission is only requested on TIRAMISU and later with push
		// enabled; every other path starts the timer at once.
		if(AppConfiguration.PUSH_ENABLED && Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU){
			String[] permissions = new String[] {
					Manifest.permission.POST_NOTIFICATIONS,

			};
			if(ContextCompat.checkSelfPermission(this, Manifest.permission.POST_NOTIFICATIONS) != PackageManager.PERMISSION_GRANTED) {
				// Both granting and denying start the timer, so the user's answer only delays the
				// hand-off and never blocks it.
				XXPermissions.with(this)
						.permission(permissions)
						.request(new OnPermissionCallback() {

							@Override
							public void onGranted(List<String> permissions, boolean allGranted) {
								startTimer();
							}

							@Override
							public void onDenied(List<String> permissions, boolean doNotAskAgain) {
								startTimer();
							}
						});
			}else {
				startTimer();
			}
		}else{
			startTimer();
		}

	}

	private void startTimer(){
		// Cancelling after openMasterActivity stops later runs from starting the next screen a
		// second time.
		TimerTask endTask = new TimerTask() {
			@Override
			public void run() {
				if (parsingCompleted) {
					openMasterActivity();
					timer.cancel();
				}
			}
		};
		timer = new Timer();
		// The first check comes after 500 ms and then every 100 ms. For example, if parsing
		// finishes at 730 ms, the 800 ms run sees the flag.
		timer.schedule(endTask, 500, 100);
	}

	/**
	 * Seeds one English and one Norwegian Infotext only when the table is empty, so existing rows
	 * are never duplicated. The placeholder in each text is replaced with CUSTOMER_NAME before
	 * saving.
	 */
	private void initInfoTextValues() {
		List<Infotext> infotexts = new Select().from(Infotext.class).execute();
		if(infotexts==null || infotexts.size()==0){
			Infotext infotextEN = new Infotext();
			infotextEN.language = "en";
			infotextEN.content = "This is **COMPANY_NAME** app for use when reporting safety events and quality related matters. "
					+ "The application contains the systematically to notify about deviations, observations, near misses, accidents and improvement, as well as a module for the documentation of job safety analysis, risk analysis, safety inspections and various audits."
					+ "<br>"
					+ "<br>Our app is designed to be easy to use and without all not necessary features and buttons. However, the app fulfills all our HSEQ-reporting requirements and we consider the possibilities for improvement when introducing it in our company to be HUGE!"
					+ "<br>"
					+ "<br>We believe in the KIS-principle. Keep It Simple. Too many organizations make their HSEQ-system way too complicated, resulting in lack of reporting and just a lot of bureaucratic mess. Our app, which is a customization of the original \"HSEQ Free\" from Fjordlys AS shall create HSEQ enthusiasm!"
					+ "<br>"
					+ "<br>You will need your username and password to use the app for reporting.";
			infotextEN.content = infotextEN.content.replace("**COMPANY_NAME**", AppConfiguration.CUSTOMER_NAME);
			infotextEN.save();
			
			Infotext infotextNO = new Infotext();
			infotextNO.language = "no";
			infotextNO.content = "Dette er **COMPANY_NAME** sin app til bruk ved innrapportering av HMS-hendelser og kvalitetsrelaterte saker."
					+ " Appen inneholder systematikk for å sende melding om avvik, observasjoner, nestenulykker, ulykker og forbedringsforslag, samt en egen modul for dokumentasjon av gjennomførte sikker-jobb analyser / risikoanalyser "
					+ "og en annen for vernerunder/inspeksjoner og revisjoner." 
					+ "<br>"
					+ "<br>Appen er strippet for alle unødvendige funksjoner og knapper for å gjøre den mest mulig brukervennlig. Likevel er det et komplett rapporteringsverktøy som oppfyller alle våre krav og behov, "
					+ "og vi anser forbedringsmulighetene ved å bruke appen i bedriften vår for store."
					+ "<br>"
					+ "<br>Vi i **COMPANY_NAME** tror på KIS-prinsippet. Keep It Simple. Alt for mange organisasjoner lager HMSK-systemene sine for kompliserte, noe som resulterer i underrapportering og en mengde byråkratisk rot."
					+ "<br>Vår app, som er en skreddersøm av den originale «HSEQ Free» fra Fjordlys AS (www.fjordlys.example), skal skape HMSK-entusiasme!"
					+ "<br>"
					+ "<br>Du vil trenge brukernavn og passord for å kunne bruke appen til rapportering.";
			
			infotextNO.content = infotextNO.content.replace("**COMPANY_NAME**", AppConfiguration.CUSTOMER_NAME);
			infotextNO.save();
		}
	}
	
	@Override
	public boolean onTouchEvent(MotionEvent event) {
		// Every touch is consumed by returning true; the ACTION_UP case does nothing.
		switch (event.getAction()) {
		case MotionEvent.ACTION_UP:
			break;
		}
		return true;
	}

	@Override
	public void onResume() {
		super.onResume();
	}

	/**
	 * open master activity
	 */
	private void openMasterActivity() {
		if(parsingCompleted) {
			String id = null, type = null;
			// id and type are forwarded only when both are present. A launch carrying just id
			// passes neither on.
			if (getIntent().hasExtra("id")) {
				id = getIntent().getStringExtra("id");
			}
			if (getIntent().hasExtra("type")) {
				type = getIntent().getStringExtra("type");
			}
			// Finishing before starting the next activity takes the splash screen off the back
			// stack.
			finish();
			Intent intent = new Intent();
			if (id != null && type != null) {
				intent.putExtra("id", id);
				intent.putExtra("type", type);
			}
			sph = new SharedPreferencesHelper(this);
			// The login flag is written as true and committed. The stored flag then chooses
			// between MasterActivity and LoginActivity.
			sph.putBoolean(SharedPreferencesHelper.LOGIN, true);
			sph.commit();
			boolean login = sph.getBoolean(SharedPreferencesHelper.LOGIN, false);
			if (login) {
				intent.setClass(this, MasterActivity.class);
			} else {
				intent.setClass(this, LoginActivity.class);
			}
			startActivity(intent);
		}
	}

}
