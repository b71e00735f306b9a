/*
 * Shows and edits the user's profile and app settings: name, company, email, country, language,
 * receiver, default report emails, timesheet hours, visible modules and optional ID fields. Each
 * field opens a dialog or picker, and that dialog writes the new value to shared preferences. Then
 * showData redraws every field from preferences, so preferences, not the views, hold the state.
 * Save builds an HRSetting from the stored values and sends it to the server. Background threads
 * refresh device restrictions and receiver emails into preferences, and logout wipes stored user
 * data and local tables before opening login.
 */
package com.melnebex.hseq.setting;

import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.app.TimePickerDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.InputType;
import android.text.Selection;
import android.text.Spannable;
import android.util.Base64;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.TimePicker;
import android.widget.Toast;

import com.activeandroid.query.Delete;
import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.androidquery.AQuery;
import com.androidquery.callback.AjaxStatus;
import com.androidquery.callback.BitmapAjaxCallback;
import com.melnebex.hseq.LoginActivity;
import com.melnebex.hseq.MasterActivity;
import com.melnebex.hseq.NetworkService;
import com.melnebex.hseq.editor.HSEQEditorUtils;
import com.melnebex.hseq.models.Checkpoint;
import com.melnebex.hseq.models.Event;
import com.melnebex.hseq.models.HSEQRestriction;
import com.melnebex.hseq.models.IA;
import com.melnebex.hseq.models.Infopage;
import com.melnebex.hseq.models.Language;
import com.melnebex.hseq.models.Mails;
import com.melnebex.hseq.models.Photo;
import com.melnebex.hseq.models.Photogallery;
import com.melnebex.hseq.models.Report;
import com.melnebex.hseq.models.Risk;
import com.melnebex.hseq.models.SJA;
import com.melnebex.hseq.models.setting.HRSetting;
import com.melnebex.hseq.util.HSEQReportsUtils;
import com.roscopeco.ormdroid.Entity;

import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import no.melnebex.BaseHSEQFragment;
import no.melnebex.hseq.free.R;
import no.melnebex.model.Timesheet;
import no.melnebex.model.TimesheetItem;
import no.melnebex.timesheets.SettingsScheduleActivity;
import no.melnebex.utils.AppConfiguration;
import no.melnebex.utils.CommonUtil;
import no.melnebex.utils.HttpsURLConnectionHelper;
import no.melnebex.utils.LanguageUtil;
import no.melnebex.utils.SharedPreferencesHelper;
import no.melnebex.utils.StringUtils;
import no.melnebex.utils.Utils;
import no.melnebex.views.ASImageButton;
import no.melnebex.views.StepTimePickerDialog;

/**
 * Hosts the settings screen; sph, the preferences helper it reads and writes throughout, comes
 * from BaseHSEQFragment.
 */
public class SettingsFragment extends BaseHSEQFragment {

    private LinearLayout layoutTimesheets;
	private LinearLayout layoutDefaultEmails;
	private ASImageButton menuButton;
	private ASImageButton saveButton;
	private EditText etLanguage;
    private EditText etCompany;
    private EditText etFirstName;
    private EditText etLastName;
    private EditText etEmail;
    private EditText etCountry;
    private EditText etEmployee;
    private EditText etDepartment;
    private EditText etReceiver;
    private EditText etYourEmail;
    private EditText etEmailQuickReports;
    private EditText etEmailIA;
    private EditText etEmailSJA;
    private EditText etEmailTimesheets;
    private EditText etTimesheetsStartDay;
    private EditText etTimesheetsEndDay;
    private EditText etTabVisibility;
    
    private EditText etBirthdate;
    private EditText etCardNumber;
    private EditText etOrganizationNumber;
    
	private Button buttonTimesheetsSchedule;
    /**
     * Country names from the countries array resource; CountryDialog reports a selection as an
     * index into this array, and that index is stored beside the name.
     */
    private String[] countries;
    private TextView tvVersion;
    private TextView tv_username;
    private ImageButton buttonLogo;
    private ImageButton buttonLogoOk;
    /**
     * Receiver email JSON, first seeded from the cached preference, then replaced by
     * LoadEmailsThread when its request succeeds. It is assigned from that background thread.
     */
    private String emailJson;
    /**
     * Reacts only to message 11, which LoadRestrictionThread sends after it has stored new
     * restriction JSON; it then re-applies which modules are shown from that stored data. Message
     * 10, sent on failure, falls through the switch and does nothing.
     */
    private Handler mHandlerEditor = new Handler() {
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case 11:
                    HSEQReportsUtils.updateModuleShowOrNot(sph, getActivity());
                    break;
            }
        }
    };

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		super.onCreateView(inflater, container, savedInstanceState);
		// Only inflates and looks up views and sets visibility from configuration flags; reading
		// stored values and wiring click listeners waits for onActivityCreated.
		final View rootView = inflater.inflate(R.layout.settings_fragment, container, false);
        // With auto-mail on, the cached receiver list is used right away while a fresh copy is
        // fetched off the main thread; with it off, the whole auto-mail block is hidden.
        if(AppConfiguration.AUTOMAIL_ENABLED){
            emailJson = sph.getValue(SharedPreferencesHelper.EMAILS_JSON);
            new Thread(new LoadEmailsThread()).start();
        }else{
            LinearLayout ll_email = rootView.findViewById(R.id.ll_automail);
            ll_email.setVisibility(View.GONE);
        }
		menuButton = rootView.findViewById(R.id.buttonMenu);
		saveButton = rootView.findViewById(R.id.saveButton);

        etLanguage = rootView.findViewById(R.id.etLanguage);
        etFirstName = rootView.findViewById(R.id.etFirstName);
        etLastName = rootView.findViewById(R.id.etLastName);
        etCompany = rootView.findViewById(R.id.etCompany);
        etEmail = rootView.findViewById(R.id.etEmail);
        etCountry = rootView.findViewById(R.id.etCountry);
        etEmployee = rootView.findViewById(R.id.etEmployee);
        etDepartment = rootView.findViewById(R.id.etDepartment);
        etTabVisibility = rootView.findViewById(R.id.etTabVisibility);
        etReceiver = rootView.findViewById(R.id.etReceiver);
        etYourEmail = rootView.findViewById(R.id.etYourEmail);
        etEmailQuickReports = rootView.findViewById(R.id.etEmailQuickReports);
        etEmailIA = rootView.findViewById(R.id.etEmailIA);
        etEmailSJA = rootView.findViewById(R.id.etEmailSJA);
        etEmailTimesheets = rootView.findViewById(R.id.etEmailTimesheets);
        etTimesheetsStartDay = rootView.findViewById(R.id.etTimesheetsStartDay);
        etTimesheetsEndDay = rootView.findViewById(R.id.etTimesheetsEndDay);
        buttonTimesheetsSchedule = rootView.findViewById(R.id.buttonTimesheetsSchedule);
        layoutDefaultEmails = rootView.findViewById(R.id.defaultEmailsLayout);
        layoutTimesheets = rootView.findViewById(R.id.layoutTimesheets);
        tvVersion = rootView.findViewById(R.id.tvVersion);
        tv_username = rootView.findViewById(R.id.tv_username);
        buttonLogo = rootView.findViewById(R.id.buttonLogo);
        buttonLogoOk = rootView.findViewById(R.id.buttonLogoOk);
        
		// In single-language builds the field stays visible but cannot be clicked, so the language
		// dialog cannot open.
		if (!AppConfiguration.HAS_MULTIPLE_LANGS) {
			etLanguage.setEnabled(false);
		}

        bt_logout = rootView.findViewById(R.id.bt_logout);
        bt_logout.setBackgroundColor(getResources().getColor(R.color.bandColor));

        bt_logout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
                // The dialog cannot be dismissed by tapping outside; only Yes runs logout, and No
                // just closes it.
                builder.setTitle(getResources().getString(R.string.Logout_warning)).setCancelable(false).setNegativeButton(R.string.No, null).setPositiveButton(R.string.Yes, new DialogInterface.OnClickListener() {

                    public void onClick(DialogInterface dialog, int id) {
                        logout();
                    }
                });
                AlertDialog alert = builder.create();
                alert.show();
            }
        });
        // Timesheets are offered only for English and the two Norwegian codes, compared
        // case-insensitively; for example "NB" passes and "de" does not. The same test is repeated
        // in showData and getVisibleModules, so a change here must be made in all three.
        String lang = sph.getValue(SharedPreferencesHelper.LANGUAGE);
		boolean isTimesheetLanguage = false;
		if(lang.equalsIgnoreCase("en") || lang.equalsIgnoreCase("no") || lang.equalsIgnoreCase("nb")){
			isTimesheetLanguage = true;
		}
		// The employee and department rows, with their divider lines, appear only when the feature
		// is built in, the language qualifies and the user has not turned the timesheets tab off.
		// That tab defaults to on.
		if (AppConfiguration.TIMESHEETS_ENABLED && isTimesheetLanguage && sph.getBoolean(SharedPreferencesHelper.TAB_TIMESHEETS, true)) {
			rootView.findViewById(R.id.v_line_department).setVisibility(View.VISIBLE);
			rootView.findViewById(R.id.v_line_employee).setVisibility(View.VISIBLE);
			rootView.findViewById(R.id.ll_employee).setVisibility(View.VISIBLE);
			rootView.findViewById(R.id.ll_department).setVisibility(View.VISIBLE);
		}else{
			rootView.findViewById(R.id.v_line_department).setVisibility(View.GONE);
			rootView.findViewById(R.id.v_line_employee).setVisibility(View.GONE);
			rootView.findViewById(R.id.ll_employee).setVisibility(View.GONE);
			rootView.findViewById(R.id.ll_department).setVisibility(View.GONE);
		}
		// The three check fields are looked up only when this flag is set, so they stay null
		// otherwise. Every later use in this class is guarded by the same flag, and any new use
		// needs that guard too.
		if(AppConfiguration.CHECK_ENABLED){
		    rootView.findViewById(R.id.ll_check1).setVisibility(View.VISIBLE);
		    rootView.findViewById(R.id.ll_check2).setVisibility(View.VISIBLE);
		    etBirthdate = rootView.findViewById(R.id.etBirthdate);
		    etCardNumber = rootView.findViewById(R.id.etCardNumber);
		    etOrganizationNumber = rootView.findViewById(R.id.etOrganizationNumber);
		}
		// When mail goes by report type, a single chosen receiver does not apply, so its row is
		// hidden.
		if(AppConfiguration.AUTO_MAIL_BY_REPORTTYPE){
		    rootView.findViewById(R.id.ll_receiver).setVisibility(View.GONE);
		}
		return rootView;
	}
	
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		// Loaded before showData and before any listener is set, so the country dialog always has
		// its list.
		countries = getResources().getStringArray(R.array.countries);
		tvVersion.setText("v " + Utils.getAppVersionString(getActivity()));
		// A missing user name shows as empty text instead of being passed as null.
		tv_username.setText(sph.getValue(SharedPreferencesHelper.USER_NAME) !=null ? sph.getValue(SharedPreferencesHelper.USER_NAME):"");
		// Fills all fields from preferences before the listeners below are attached, so nothing
		// can open a dialog on an unfilled screen.
		showData();
		
		// click listener
		etLanguage.setOnClickListener(new View.OnClickListener() {
			public void onClick(View view) {
				showLanguageDialog();
			}
		});
        etFirstName.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                // The number passed to showSettingDialog picks the preference key, "setting"
                // followed by that number. For example, 14 reads and writes "setting14".
                showSettingDialog(1, getString(R.string.Users_first_name));
            }
        });
        etLastName.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                showSettingDialog(2, getString(R.string.Users_last_name));
            }
        });
        etCompany.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                showSettingDialog(3, getString(R.string.Company));
            }
        });
        etEmail.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                showSettingDialog(14, getString(R.string.SettingsEmail));
            }
        });
        etCountry.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                showCountryDialog();
            }
        });
        etEmployee.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                showSettingDialog(8, getString(R.string.SettingsEmployeeNo));
            }
        });
        etDepartment.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                showSettingDialog(9, getString(R.string.SettingsDepartment));
            }
        });
        etReceiver.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                showReceiverDialog();
            }
        });
        etYourEmail.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                showSettingDialog(61, getString(R.string.your_email));
            }
        });
        etEmailQuickReports.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                showSettingDialog(4, getString(R.string.Incident_Report));
            }
        });
        etEmailIA.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                showSettingDialog(5, getString(R.string.Inspections_and_Audits));
            }
        });
        etEmailSJA.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                showSettingDialog(6, getString(R.string.Safe_Job_Analyse));
            }
        });
        // Only wired when the check fields were looked up in onCreateView; without the guard these
        // calls would hit null views.
        if(AppConfiguration.CHECK_ENABLED){
            etBirthdate.setOnClickListener(new View.OnClickListener() {
                public void onClick(View view) {
                    // Passes 201, but the date picker always writes its result into the birthdate
                    // field, whatever index it is given.
                    showDatePicker(201);
                }
            });
            etCardNumber.setOnClickListener(new View.OnClickListener() {
                public void onClick(View view) {
                    showSettingDialog(202, getString(R.string.check_cardnumber));
                }
            });
            etOrganizationNumber.setOnClickListener(new View.OnClickListener() {
                public void onClick(View view) {
                    showSettingDialog(203, getString(R.string.check_organization_number));
                }
            });
        }
        etEmailTimesheets.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                showSettingDialog(13, getString(R.string.Default_email));
            }
        });
        etTimesheetsStartDay.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                // 10 and 11 select the stored start and end of the working day, each kept as
                // minutes since midnight.
                showTimePicker(10);
            }
        });
        etTimesheetsEndDay.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                showTimePicker(11);
            }
        });
        // Schedule editing lives in its own activity; nothing comes back to this screen from it.
        buttonTimesheetsSchedule.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
            	Intent intent = new Intent(getActivity(), SettingsScheduleActivity.class);
            	startActivity(intent);
            }
        });
        etTabVisibility.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                showTabChoiceDialog();
            }
        });
        
        saveButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                saveSetting();
            }
        });
        // The menu button saves before the menu toggles, and the toggle happens inside the save
        // callbacks, so leaving the screen this way always sends the settings.
        menuButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                saveSetting();
            }
        });
		
		buttonLogo.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                didTapOnLogo();
            }
        });
		buttonLogoOk.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                didTapOnLogo();
            }
        });
	}

	/**
	 * Both logo buttons call this. It does nothing, so tapping either logo has no effect.
	 */
	private void didTapOnLogo() {
	}

    /**
     * Looked up and wired in onCreateView; it needs no access outside that method.
     */
    private Button bt_logout;

    private void saveSetting() {
        // Restrictions are refreshed on each save, in parallel with the upload below. Neither
        // waits for the other.
        new Thread(new LoadRestrictionThread()).start();
        /**
         * show progress dialog
         */
        final AlertDialog innerPD = CommonUtil.loadProgressDialog(getActivity(), getResources().getString(R.string.Save) + "...");
        innerPD.show();
        /**
         * send to server
         */
        HRSetting settingModel = new HRSetting();
        settingModel.setEmail(sph.getValue(SharedPreferencesHelper.SETTING_EMAIL));
        settingModel.setFirstName(sph.getValue(SharedPreferencesHelper.SETTING1));
        settingModel.setLastName(sph.getValue(SharedPreferencesHelper.SETTING2));
        settingModel.setCompany(sph.getValue(SharedPreferencesHelper.SETTING3));
        // The app language key is turned into the server's language code before it is sent.
        settingModel.setLanguage(HSEQEditorUtils.getDBLanguage(sph.getValue(SharedPreferencesHelper.LANGUAGE)));

        NetworkService.getInstance().sendCustomerInfo(new NetworkService.OnSettingListener() {

            @Override
            public void onSuccess(HRSetting hrSetting) {
                innerPD.dismiss();
                // The toast needs a context, so it is skipped once the fragment is detached; the
                // dialog dismissal above still runs.
                if (!isAdded()) return;
                Toast.makeText(getContext(), SettingsFragment.this.getString(R.string.SaveSuccess), Toast.LENGTH_SHORT).show();
                // Success and error both dismiss the progress dialog and toggle the menu, success
                // only while the screen is still attached. Only success shows a toast. The cast is
                // guarded because the host may not be a MasterActivity or may already be gone.
                try {
                    ((MasterActivity) getActivity()).toggle();
                } catch (Exception e2) {
                    e2.printStackTrace();
                }
            }

            @Override
            public void onError(String error) {
                innerPD.dismiss();
                try {
                    ((MasterActivity) getActivity()).toggle();
                } catch (Exception e2) {
                    e2.printStackTrace();
                }
            }
        }, getContext(), settingModel, "Setting", "");
    }

    private void logout() {
        // Clears the login flag, credentials, identity, logo, splash, link settings, profile
        // fields and cached editor and email data by writing null to each key. One commit at the
        // end writes them all at once.
        sph.putBoolean(SharedPreferencesHelper.LOGIN, false);
        sph.putValue(SharedPreferencesHelper.APP_PASSWORD, null);
        sph.putValue(SharedPreferencesHelper.APP_USERNAME, null);
        sph.putValue(SharedPreferencesHelper.USER_ID, null);
        sph.putValue(SharedPreferencesHelper.USER_NAME, null);
        sph.putValue(SharedPreferencesHelper.USER_LOGO, null);
        sph.putValue(SharedPreferencesHelper.USER_SPLASH, null);
        sph.putValue(SharedPreferencesHelper.CHECK_CONNECTED_DROPDOWN_ID,null);
        sph.putValue(SharedPreferencesHelper.CD_LINK,null);
        sph.putValue(SharedPreferencesHelper.CD_LINK2,null);
        sph.putValue(SharedPreferencesHelper.USER_SUBUID, null);
        sph.putValue(SharedPreferencesHelper.SETTING1,null);
        sph.putValue(SharedPreferencesHelper.SETTING2,null);
        sph.putValue(SharedPreferencesHelper.SETTING3,null);
        sph.putValue(SharedPreferencesHelper.SETTING8,null);
        sph.putValue(SharedPreferencesHelper.SETTING201,null);
        sph.putValue(SharedPreferencesHelper.SETTING202,null);
        sph.putValue(SharedPreferencesHelper.SETTING203,null);
        sph.putValue(SharedPreferencesHelper.PREFERENCE_RECEIVER, null);
        sph.putValue(SharedPreferencesHelper.PREFERENCE_YOUR_EMAIL, null);
        sph.putValue("HSEQEditor", null);
        sph.putValue("HSEQIAEditor", null);
        sph.putValue("HSEQCHECKEditor", null);
        sph.putValue(SharedPreferencesHelper.EMAILS_JSON, null);
        sph.commit();
        // Wipes the locally stored reports, analyses, risks, checkpoints and timesheets, so no
        // unsent work from this user carries over to the next login.
        Entity.query(IA.class).deleteAll();
        Entity.query(SJA.class).deleteAll();
        Entity.query(Risk.class).deleteAll();
        Entity.query(Checkpoint.class).deleteAll();
        Entity.query(Timesheet.class).deleteAll();
        Entity.query(TimesheetItem.class).deleteAll();
        Entity.query(Report.class).deleteAll();
        // Resets the header before leaving, so this screen shows no user if the back stack brings
        // it back.
        tv_username.setText("");
        buttonLogo.setImageResource(R.drawable.logo300_normal);
        Intent loginIntent = new Intent();
        loginIntent.setClass(getActivity(), LoginActivity.class);
        startActivity(loginIntent);
    }

    /**
     * Redraws every field from preferences. Each dialog and picker calls it after it saves, so it
     * must stay cheap and must not depend on view state.
     */
    private void showData() {
		showSelectedLanguage();
        etFirstName.setText(sph.getValue(SharedPreferencesHelper.SETTING1));
        etLastName.setText(sph.getValue(SharedPreferencesHelper.SETTING2));
        etCompany.setText(sph.getValue(SharedPreferencesHelper.SETTING3));
        etEmail.setText(sph.getValue(SharedPreferencesHelper.SETTING_EMAIL));
        etCountry.setText(sph.getValue(SharedPreferencesHelper.SETTING_COUNTRY));
        etEmployee.setText(sph.getValue(SharedPreferencesHelper.SETTING8));
        etDepartment.setText(sph.getValue(SharedPreferencesHelper.SETTING9));
        // The check fields exist only when the flag is set, as in onCreateView.
        if(AppConfiguration.CHECK_ENABLED){
            etBirthdate.setText(sph.getValue(SharedPreferencesHelper.SETTING201));
            etCardNumber.setText(sph.getValue(SharedPreferencesHelper.SETTING202));
            etOrganizationNumber.setText(sph.getValue(SharedPreferencesHelper.SETTING203));
        }
        // The tab field shows a comma-separated summary of the enabled modules instead of a stored
        // value.
        etTabVisibility.setText(getVisibleModules());
        HSEQReportsUtils.getReceiverList(sph);
        HSEQReportsUtils.getReceiverFullNameList(sph);
        // The receiver is stored as a setting id and shown by its full name, resolved through the
        // cached receiver list.
        etReceiver.setText(HSEQReportsUtils.getFullNameBySettingId(sph.getValue(SharedPreferencesHelper.PREFERENCE_RECEIVER), sph));
        etYourEmail.setText(sph.getValue(SharedPreferencesHelper.PREFERENCE_YOUR_EMAIL));
        etEmailQuickReports.setText(sph.getValue(SharedPreferencesHelper.SETTING4));
        etEmailIA.setText(sph.getValue(SharedPreferencesHelper.SETTING5));
        etEmailSJA.setText(sph.getValue(SharedPreferencesHelper.SETTING6));
        etEmailTimesheets.setText(sph.getValue(SharedPreferencesHelper.SETTING13));
        // Stored as minutes since midnight and formatted as a clock time. For example, 510 gives 8
        // hours and 30 minutes.
        String startValue = Utils.getHoursAndMinutesStringClock(sph.getInt(SharedPreferencesHelper.SETTING10));
        etTimesheetsStartDay.setText(startValue);
        String endValue = Utils.getHoursAndMinutesStringClock(sph.getInt(SharedPreferencesHelper.SETTING11));
        etTimesheetsEndDay.setText(endValue);
        
        // The default-email block hides only when quick reports, IA and SJA tabs are all off. Each
        // defaults to on when never set.
        if(!sph.getBoolean(SharedPreferencesHelper.TAB_QUICKREPORTS, true) &&
        	!sph.getBoolean(SharedPreferencesHelper.TAB_IA, true) &&
			!sph.getBoolean(SharedPreferencesHelper.TAB_SJA, true)) {
        	layoutDefaultEmails.setVisibility(View.GONE);
        } else {
        	layoutDefaultEmails.setVisibility(View.VISIBLE);
        }
        // Sending to the database overrides the tab check above, so the block is always hidden in
        // that mode.
        if(AppConfiguration.SEND_TO_DB){
            layoutDefaultEmails.setVisibility(View.GONE);
        }
		String lang = sph.getValue(SharedPreferencesHelper.LANGUAGE);
		boolean isTimesheetLanguage = false;
		if(lang.equalsIgnoreCase("en") || lang.equalsIgnoreCase("no") || lang.equalsIgnoreCase("nb")){
			isTimesheetLanguage = true;
		}
		if (AppConfiguration.TIMESHEETS_ENABLED && isTimesheetLanguage && sph.getBoolean(SharedPreferencesHelper.TAB_TIMESHEETS, true)) {
	    	layoutTimesheets.setVisibility(View.VISIBLE);
	    } else {
	    	layoutTimesheets.setVisibility(View.GONE);
	    }
		// A stored logo URL swaps the plain logo button for the second one and loads the image
		// into it. With no URL, the plain logo shows.
		String logoUrl = sph.getValue(SharedPreferencesHelper.USER_LOGO);
		if(logoUrl != null && !logoUrl.isEmpty()){
			buttonLogo.setVisibility(View.GONE);
			buttonLogoOk.setVisibility(View.VISIBLE);
			final AQuery aq = new AQuery(getActivity());
			
			// The AQuery call caches the image in memory and on file. With no fallback image, a
			// failed download answers with no bitmap and leaves the stored logo as it is.
			aq.id(R.id.buttonLogoOk).image(logoUrl, true, true, 0, 0, new BitmapAjaxCallback() {  
				  
				    @Override  
				    public void callback(String url, ImageView iv,  
				            Bitmap bm, AjaxStatus status) {    
				    	// Without a bitmap the callback stops, so the button and the stored logo
				    	// stay unchanged.
				    	if (bm == null) return;
				    	iv.setImageBitmap(bm);
				    	// The downloaded logo is re-encoded as PNG and stored as Base64 text, so
				    	// other code can use it without a network call.
				    	ByteArrayOutputStream stream = new ByteArrayOutputStream();
						bm.compress(Bitmap.CompressFormat.PNG, 100, stream);
						byte[] byteArray = stream.toByteArray();
						String str_encoded = Base64.encodeToString(byteArray, Base64.DEFAULT);
						sph.putValue(SharedPreferencesHelper.SETTING_LOGO, str_encoded);
						sph.commit();
				    }  
				      
			});  
		}else{
			buttonLogo.setVisibility(View.VISIBLE);
			buttonLogoOk.setVisibility(View.GONE);
		}
	}
	
	private void showCountryDialog() {
		CountryDialog dialog = new CountryDialog(getActivity(), countries);
		dialog.setListener(new CountryDialog.CountryListener() {
			
			@Override
			public void onCountrySelected(int number) {
					// A different country clears the cached events, photos, galleries and info
					// pages, since that content depends on the country. Picking the same country
					// again keeps them.
					if(sph.getInt(SharedPreferencesHelper.SETTING_COUNTRY_INT) != number){
					new Delete().from(Event.class).execute();
					new Delete().from(Photo.class).execute();
					new Delete().from(Photogallery.class).execute();
					new Delete().from(Infopage.class).execute();
				}
				// The name and its index are stored together; the index is what the next selection
				// is compared against.
				sph.putValue(SharedPreferencesHelper.SETTING_COUNTRY, countries[number]);
				sph.putInt(SharedPreferencesHelper.SETTING_COUNTRY_INT, number);
				sph.commit();
				showData();
				// Push registration is repeated after every selection, even when the country is
				// unchanged.
				NetworkService.getInstance().registerDeviceForPush(SettingsFragment.this.getActivity());
			}
		});
		dialog.show();
	}
	
	private void showSelectedLanguage() {
		String dLang = sph.getValue(SharedPreferencesHelper.LANGUAGE);
		// The stored value is a language key; the field shows that key's display name.
		etLanguage.setText(Language.getAPPLanguageNameByKey(dLang));
	}
	
	private void showTimePicker(final int settingIndex) {
		// The key is "setting" plus the index, holding minutes since midnight, split into hours
		// and minutes for the picker. For example, 1020 opens at 17:00.
		int minutes = sph.getInt("setting" + settingIndex);
		int hours = minutes / 60;
		minutes = minutes % 60;
    	StepTimePickerDialog timePickerDialog = new StepTimePickerDialog(getActivity(), new TimePickerDialog.OnTimeSetListener() {
			@Override
			public void onTimeSet(TimePicker view, int hourOfDay, int minute) {
				// Packs the picked time back into minutes since midnight. For example, 7:45 is
				// stored as 465.
				sph.putInt("setting" + settingIndex, hourOfDay * 60 + minute);
				sph.commit();
		    	showData();
			}
		}, hours, minutes, true);
		timePickerDialog.show();
	}

	private void showDatePicker(final int settingIndex) {
		// Use the current date as the default date in the picker
	    final Calendar c = Calendar.getInstance(Locale.getDefault());
	    int month = c.get(Calendar.MONTH);
	    int year = c.get(Calendar.YEAR);
	    int day = c.get(Calendar.DAY_OF_MONTH);
	    DatePickerDialog datePickerDialog = new DatePickerDialog(getActivity(), new DatePickerDialog.OnDateSetListener() {
			@Override
			public void onDateSet(DatePicker view, int year, int month, int day) {
				 // The date is formatted in the app language, and "no" is used when none is
				 // stored.
				 String language = sph.getValue(SharedPreferencesHelper.LANGUAGE);
		          if(language == null || language.length() < 1){
		            	language = "no";
		            }
		            // Builds the date from the picked values, keeping the current time of day. The
		            // month is zero-based, both from the picker and in Calendar, so it passes
		            // through unchanged.
		            Calendar calendar = Calendar.getInstance();
		            calendar.set(Calendar.YEAR, year);
		            calendar.set(Calendar.MONTH, month);
		            calendar.set(Calendar.DAY_OF_MONTH, day);
		            Date date = calendar.getTime();
				etBirthdate.setText(Utils.formatDate(language,date));
				// The formatted display text is what gets stored, not a timestamp, so the saved
				// value follows the language active at the time it was picked.
				sph.putValue("setting" + settingIndex, etBirthdate.getText().toString());
				sph.commit();
			}
		}, year, month, day);
		datePickerDialog.show();
	}
	
	private void showTabChoiceDialog() {
        final TabChoiceDialog tabChoiceDialog = new TabChoiceDialog(getActivity());
        tabChoiceDialog.show();
        // The listener is attached after show(); that works because dismissal cannot happen before
        // the next user action.
        tabChoiceDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog) {
                // Only a real change broadcasts "VISIBLE_TABS" so other screens can rebuild their
                // tabs, and redraws the summary here.
                if (tabChoiceDialog.isSomethingChanged()) {
                    getActivity().sendBroadcast(new Intent("VISIBLE_TABS"));
                    showData();
                }
            }
        });
	}

	private void showSettingDialog(final int index,String title) {
		LayoutInflater factory = getActivity().getLayoutInflater();
		View view = factory.inflate(R.layout.view_edittext, null);
		final EditText editText = view.findViewById(R.id.EditTextInput);
        // The field starts from the current stored value, with the cursor moved to the end of the
        // text.
        editText.setText(sph.getValue("setting" + index));
        if (editText.getText() instanceof Spannable) {
            Selection.setSelection(editText.getText(), editText.getText().length());
        }
        editText.setText(sph.getValue("setting" + index));
        editText.setFocusable(true);
        editText.setFocusableInTouchMode(true);
        editText.requestFocus();
        // The activity window is set to keep the keyboard open while the dialog edits; every exit
        // path below sets it back to hidden.
        getActivity().getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);
        // Card number, organization number and employee number accept digits only; every other
        // field takes free text.
        if(index==202 ||index==203 ||index==8 ){
        	editText.setInputType(InputType.TYPE_CLASS_NUMBER);
        }
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setTitle(title).setPositiveButton("OK", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int whichButton) {
                // Saves whatever was typed, including an empty string, then redraws, hides the
                // keyboard and re-applies which modules are shown.
                sph.putValue("setting" + index, editText.getText().toString());
                sph.commit();
                showData();
                getActivity().getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
                InputMethodManager mgr = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
                mgr.hideSoftInputFromWindow(editText.getWindowToken(), 0);
                HSEQReportsUtils.updateModuleShowOrNot(sph, getActivity());
                // Index 3 is the company. Its trimmed, lower-cased name is matched against the
                // stored restrictions; for example, " Acme " is looked up as "acme".
                if(index==3){
                    HSEQRestriction restriction = HSEQReportsUtils.getRestriction(editText.getText().toString().trim().toLowerCase(), sph);
                    if(restriction !=null) {
                        // A match refreshes restrictions in the background and, when the
                        // restriction has a warning text, shows it in a dialog.
                        new Thread(new LoadRestrictionThread()).start();
                        if (!StringUtils.isEmpty(restriction.getWarning_message())) {
                            final RestrictionDialog restrictionDialog = new RestrictionDialog(getContext(), restriction.getWarning_message());
                            restrictionDialog.show();
                            // The width is set after show(), when the dialog window exists, and is
                            // 40 pixels narrower than the display.
                            Display display = getActivity().getWindowManager().getDefaultDisplay();
                            WindowManager.LayoutParams lp = restrictionDialog.getWindow().getAttributes();
                            lp.width = display.getWidth()-40;
                            restrictionDialog.getWindow().setAttributes(lp);
                        }
                    }
                }
            }
        }).setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int whichButton) {
                getActivity().getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
                InputMethodManager mgr = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
                mgr.hideSoftInputFromWindow(editText.getWindowToken(), 0);
            }
        });
        // Back-button cancel only changes the input mode; unlike the Cancel button it does not
        // hide the keyboard itself.
        builder.setOnCancelListener(new DialogInterface.OnCancelListener() {
            public void onCancel(DialogInterface dialog) {
                getActivity().getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
            }
        });
        builder.setView(view);
        final AlertDialog alert = builder.create();
        // Asks the dialog's own window for the keyboard whenever the field gains focus, and once
        // more before show(), so the keyboard opens together with the dialog.
        editText.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if (hasFocus) {
                    alert.getWindow().setSoftInputMode(
                            WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);
                }
            }
        });
        alert.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);
        alert.show();
	}

	private void showLanguageDialog() {
        LayoutInflater factory = getActivity().getLayoutInflater();
        View view = factory.inflate(R.layout.language, null);

        Spinner spinner  = view.findViewById(R.id.spinner);
        // The choices come from the user's language list stored as JSON; with none stored, the
        // method returns and no dialog appears.
        String languagesStr = sph.getValue(SharedPreferencesHelper.USER_LANGUAGES);
        if(StringUtils.isEmpty(languagesStr)){
            return;
        }
		JSONArray languages = JSON.parseArray(languagesStr);

		final List<Language> languageList = new ArrayList<>();
        List<String> itemList = new ArrayList<String>();
		// Position 0 is a blank entry with an empty Language, so the spinner's first selection,
		// and any later pick of it, leaves the language unchanged.
		languageList.add(new Language());
		itemList.add("");
        for(int i=0;i<languages.size();i++){
        	Language language = JSON.parseObject(languages.getString(i), Language.class);
        	languageList.add(language);
        	// Each server language code is turned into an app key and then into a display name;
        	// languageList and itemList stay aligned by index.
        	itemList.add(Language.getAPPLanguageNameByKey(Language.getAPPLanguageKeyByDBKey(language.getSn())));
        }
        if (itemList.size() > 0) {
			ArrayAdapter<String> adapter = new ArrayAdapter<String>(getActivity(), android.R.layout.simple_spinner_item, itemList.toArray(new String[itemList.size()]));
	        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);

	        spinner.setAdapter(adapter);
        }
        spinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
			@Override
			public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
				// get language info and update app language
				if( position > 0) {
					// The new locale is applied and saved as soon as an item is picked, before OK
					// is pressed.
					String language = Language.getAPPLanguageKeyByDBKey(languageList.get(position).getSn());
					LanguageUtil.setDefaultLocale(getActivity(), language);
					sph.putValue(SharedPreferencesHelper.LANGUAGE, language);
					sph.commit();
				}
			}

			@Override
			public void onNothingSelected(AdapterView<?> arg0) {
				
			}
		});
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        // The dialog cannot be cancelled, so OK is the only exit. It finishes the activity and
        // starts MasterActivity as a fresh task with "forceSettings", so the app comes back to
        // settings rebuilt under the new locale.
        builder.setTitle(getResources().getString(R.string.choose_language_title_dialog)).setCancelable(false).setPositiveButton("OK", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
            	getActivity().finish();
				Intent intent = new Intent(getActivity(), MasterActivity.class);
				intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
				intent.putExtra("forceSettings", true);
				getActivity().startActivity(intent);
            }
        });
        builder.setView(view);
        final AlertDialog alert = builder.create();
        alert.show();
	}
	
	/**
	 * Joins the names of the enabled modules with ", " and drops the trailing separator. For
	 * example, with only IA and SJA on, the result is their two names with one comma between them.
	 * With all off, the result is empty.
	 */
	private String getVisibleModules() {
		String tabsToShow = "";
		if(sph.getBoolean(SharedPreferencesHelper.TAB_QUICKREPORTS, true)) {
			tabsToShow += getString(R.string.settings_tab_choice_quickreports) + ", ";
		}
		if(sph.getBoolean(SharedPreferencesHelper.TAB_IA, true)) {
			tabsToShow += getString(R.string.Inspections_and_Audits) + ", ";
		}
		if(sph.getBoolean(SharedPreferencesHelper.TAB_SJA, true)) {
			tabsToShow += getString(R.string.Safe_Job_Analyse) + ", ";
		}
		String lang = sph.getValue(SharedPreferencesHelper.LANGUAGE);
		boolean isTimesheetLanguage = false;
		if(lang.equalsIgnoreCase("en") || lang.equalsIgnoreCase("no") || lang.equalsIgnoreCase("nb")){
			isTimesheetLanguage = true;
		}
		// The timesheet name is added only under the same language and feature test used in
		// onCreateView.
		if (AppConfiguration.TIMESHEETS_ENABLED && isTimesheetLanguage) {
			if(sph.getBoolean(SharedPreferencesHelper.TAB_TIMESHEETS, true)) {
				tabsToShow += getString(R.string.settings_timesheets_for_hseq_lowercase) + ", ";
			}
		}
		if(tabsToShow.endsWith(", ")) {
			tabsToShow = tabsToShow.substring(0, tabsToShow.length() - 2);
		}
		return tabsToShow;
	}
	
	private void showReceiverDialog() {
        LayoutInflater factory = getActivity().getLayoutInflater();
        View view = factory.inflate(R.layout.language, null);

        final Spinner spinnerReceiver  = view.findViewById(R.id.spinner);
        // Both lists come from the same cached receiver data, and the selected position is used as
        // an index into each, so they must keep the same order and length.
        final List<Mails> mailList = HSEQReportsUtils.getReceiverList(sph);
        final List<String> itemList = HSEQReportsUtils.getReceiverFullNameList(sph);
        if (itemList.size() > 0) {
			ArrayAdapter<String> adapter = new ArrayAdapter<String>(getActivity(), android.R.layout.simple_spinner_item, itemList.toArray(new String[itemList.size()]));
	        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);

	        spinnerReceiver.setAdapter(adapter);
        }
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setTitle(getResources().getString(R.string.receiver_of_email)).setCancelable(false).setPositiveButton(R.string.OK, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
				int selectedItem = spinnerReceiver.getSelectedItemPosition();
				// Guards against an empty spinner, which reports no selection; in that case
				// nothing is saved.
				if(selectedItem >= 0 && itemList.size() > selectedItem) {
					// Stores the receiver's setting id, not its display name, and shows the name
					// in the field.
					sph.putValue(SharedPreferencesHelper.PREFERENCE_RECEIVER, mailList.get(selectedItem).getSetting_id());
					sph.commit();
					etReceiver.setText(itemList.get(selectedItem));
				}
            }
        });
        builder.setView(view);
        final AlertDialog alert = builder.create();
        alert.show();
	}
    
    /**
     * Fetches every device restriction for this user id in one page of up to 10000 and caches the
     * raw JSON. It then posts the result to the handler.
     */
    private class LoadRestrictionThread implements Runnable {

        @Override
        public void run() {

            Message msg = new Message();

            try {
                HttpsURLConnectionHelper https = new HttpsURLConnectionHelper();
                String url = AppConfiguration.BASE_DOMAIN +"backend.php?r=report/api/getDeviceRestrictions&currentPage=0&pageSize=10000"+"&uid="
                        + AppConfiguration.UID;
                String json = https.getPostData(url, "");
                // Written before the message is sent, so the handler's update reads the new data.
                sph.putValue("hseqRestrictionsJson", json);
                sph.commit();
                msg.what = 11;
            } catch (Exception e) {
                msg.what = 10;
                e.printStackTrace();
            }
            mHandlerEditor.sendMessage(msg);
        }
    }

    /**
     * Refreshes the cached receiver email JSON; on any failure the exception is dropped and the
     * earlier cached value stays in place.
     */
    private class LoadEmailsThread implements Runnable {

        @Override
        public void run() {
            try {
                HttpsURLConnectionHelper https = new HttpsURLConnectionHelper();
                String url = AppConfiguration.BASE_DOMAIN + "sja/api/index.php?do=get_emails&send_type=Receiver&uid=" + AppConfiguration.UID;
                emailJson = https.getPostData(url, "");
                // Kept both in the field and in preferences, where the receiver lists used by
                // showData and the receiver dialog are read from.
                sph.putValue(SharedPreferencesHelper.EMAILS_JSON, emailJson);
                sph.commit();
            } catch (Exception e) {
            }
        }

    }
}
