/*
 * Lets the user sign in and then opens MasterActivity. The check is either local or remote,
 * depending on AppConfiguration.LOGIN_BY_HSEQREPORTS. In remote mode, next() shows a progress
 * dialog and starts LoadThread on a background thread. LoadThread posts the login form, parses the
 * reply, stores the user's profile, links and language in sph, and sends a result code to
 * mHandler. mHandler runs on the main thread, dismisses the dialog, and either opens
 * MasterActivity or shows an error toast. In local mode, the typed values are compared with the
 * configured credentials and the same navigation happens at once.
 */
package com.melnebex.hseq;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.Toast;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.google.gson.Gson;
import com.melnebex.hseq.models.Language;
import com.melnebex.hseq.models.ReturnModel;
import com.melnebex.hseq.util.DeviceUuidFactory;
import com.melnebex.hseq.util.HSEQReportsUtils;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import no.melnebex.BaseHSEQActivity;
import no.melnebex.hseq.free.R;
import no.melnebex.utils.AppConfiguration;
import no.melnebex.utils.CommonUtil;
import no.melnebex.utils.HttpsURLConnectionHelper;
import no.melnebex.utils.LanguageUtil;
import no.melnebex.utils.SharedPreferencesHelper;
import no.melnebex.utils.StringUtils;
import no.melnebex.utils.Utils;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;

public class LoginActivity extends BaseHSEQActivity implements android.view.View.OnClickListener {
	/**
	 * Both fields are read again on the background thread when the request is built, so their text
	 * must not change while a login is running.
	 */
	private EditText usernameET, passwordET;
	/**
	 * Created and shown in next() only in remote mode; mHandler dismisses it whatever the result.
	 */
	private AlertDialog mProgressDialog;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_login);
		
		findViewById(R.id.b_next).setOnClickListener(this);
        this.passwordET = findViewById(R.id.et_password);
        this.usernameET = findViewById(R.id.et_username);
	}
	
	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.b_next:
		// A field counts as empty after trimming, so a value of only spaces is rejected the same
		// way as blank input.
		if(usernameET.getText().toString().trim().length() == 0){
			Toast.makeText(this, R.string.login_bad_credentials, Toast.LENGTH_SHORT).show();
			return;
		}
		if(passwordET.getText().toString().trim().length() == 0){
			Toast.makeText(this, R.string.login_bad_credentials, Toast.LENGTH_SHORT).show();
			return;
		}
		next();
			break;
		default:
			break;
		}
	}
	
	
	/**
	 * Returns the MD5 digest as lowercase hex, two characters per byte, so a normal result is 32
	 * characters long.
	 */
	private static String md5(String inStr) {
		StringBuffer hexString = new StringBuffer();
		try {
			MessageDigest md = MessageDigest.getInstance("MD5");
			// getBytes() uses the platform's default charset, so non-ASCII passwords hash from
			// that encoding.
			byte[] hash = md.digest(inStr.getBytes());
			
			for (int i = 0; i < hash.length; i++) {
				// Masking with 0xFF turns a signed byte into 0–255; for example byte -1 becomes
				// 255, which prints as "ff" rather than a negative value.
				int hex = hash[i] & 0xFF;
				String inst = Integer.toHexString(hex);
				// Pads single digits so every byte takes two characters; for example byte 0x0A
				// gives "a", which becomes "0a".
				if(inst.length() == 1)
					inst = "0" + inst;
				hexString.append(inst);
			}
		} catch (NoSuchAlgorithmException e) {
		}
		return hexString.toString();
	}
	
	/**
	 * Describes the app and device as a JSON object sent as the login "description" field. It is
	 * public and static, so it needs only a Context and no activity state.
	 */
	public static String getDescriptionJson(Context context) {
		Map<String, String> mDescription = new HashMap<String, String>();

		mDescription.put("app_name", AppConfiguration.APP_NAME);
		mDescription.put("client_name", AppConfiguration.CUSTOMER_NAME);
		mDescription.put("version", Utils.getAppVersionString(context));
		DeviceUuidFactory uuid =  new DeviceUuidFactory(context);
		// Takes its id from DeviceUuidFactory, so the "unioncode" value is whatever that factory
		// returns for this context.
		String unioncode = uuid.getDeviceUuid().toString();
		mDescription.put("unioncode", unioncode);
		// osversion
		mDescription.put("osversion", Build.VERSION.RELEASE);
		// model
		mDescription.put("model", Build.BRAND + " " + Build.MODEL);
		// devicename
		mDescription.put("devicename", "");
		// nettype
		mDescription.put("nettype", Utils.isWifiNetworkAvailable(context) ? "Wifi" : "Other");
		// isp
		mDescription.put("isp", "");
		// The true argument asks fastjson for pretty-printed output; key order follows HashMap
		// iteration, not insertion.
		return JSON.toJSONString(mDescription, true);
	}
	
	
	
	/**
	 * Hides the keyboard and clears focus first, so the progress dialog or the next screen is not
	 * covered by the input method.
	 */
	private void next(){
		hideKeyboard();
		usernameET.clearFocus();
		passwordET.clearFocus();
		if(AppConfiguration.LOGIN_BY_HSEQREPORTS){//如果是，就验证
			mProgressDialog =  CommonUtil.loadProgressDialog(this, "");
			mProgressDialog.show();
			// Does the network work off the main thread; the only way back to the UI is the
			// Message that LoadThread sends to mHandler.
			new Thread(new LoadThread()).start();
		}else {
			//hseqplus单独值对模式
			if(usernameET.getText().toString().trim().equals(AppConfiguration.LOGIN_USERNAME) && passwordET.getText().toString().trim().equals(AppConfiguration.LOGIN_PASSWORD)){
				View view = getWindow().peekDecorView();
	            if (view != null) {
	                InputMethodManager inputmanger = (InputMethodManager)getSystemService(INPUT_METHOD_SERVICE);
	                inputmanger.hideSoftInputFromWindow(view.getWindowToken(), 0);
	            }
	            // Stores the logged-in flag and commits it before MasterActivity starts.
	            // FLAG_ACTIVITY_CLEAR_TOP plus finish() take the login screen off the back stack.
	            sph.putBoolean(SharedPreferencesHelper.LOGIN, true);
	            sph.commit();
	            Intent intent = new Intent(this, MasterActivity.class);
	            intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
	            startActivity(intent);
	            finish();
			}else {
				Toast.makeText(this, getResources().getString(R.string.login_bad_credentials), Toast.LENGTH_LONG).show();
			}
		}
	}
	
	
	/**
	 * Built with the no-argument constructor while the activity is being constructed, so it is
	 * bound to the main looper and may touch views. Codes are 1 for success, 0 for rejected
	 * credentials and 2 for any exception in LoadThread.
	 */
	Handler mHandler = new Handler() {
		public void handleMessage(android.os.Message msg) {
			if(mProgressDialog != null)
				mProgressDialog.dismiss();
			// Repeats the logged-in navigation of next(); any change to one path should be made to
			// the other as well.
			if (msg.what == 1) {
				View view = getWindow().peekDecorView();
	            if (view != null) {
	                InputMethodManager inputmanger = (InputMethodManager)getSystemService(INPUT_METHOD_SERVICE);
	                inputmanger.hideSoftInputFromWindow(view.getWindowToken(), 0);
	            }
	            sph.putBoolean(SharedPreferencesHelper.LOGIN, true);
	            sph.commit();
	            Intent intent = new Intent(LoginActivity.this, MasterActivity.class);
	            intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
	            startActivity(intent);
	            finish();
			}else if(msg.what == 0){//密码或者帐号错误
				Toast.makeText(LoginActivity.this, getResources().getString(R.string.login_bad_credentials), Toast.LENGTH_LONG).show();
			}else if(msg.what == 2){
				Toast.makeText(LoginActivity.this, getResources().getString(R.string.noInternet), Toast.LENGTH_LONG).show();
			}
		};
	};
	
	
	//平台验证
	private class LoadThread implements Runnable {
		
		@Override
		public void run() {
			// msg.what defaults to 0, but each path below sets it explicitly before the single
			// sendMessage at the end.
			Message msg = new Message();
				try {
					HttpsURLConnectionHelper hh = new HttpsURLConnectionHelper();
					StringBuffer data = new StringBuffer();
					List<NameValuePair> params = new ArrayList<NameValuePair>();
					params.add(new BasicNameValuePair("uid", "-1")); 
					params.add(new BasicNameValuePair("os", "Android")); 
					params.add(new BasicNameValuePair("app_user", usernameET.getText().toString().trim())); 
					params.add(new BasicNameValuePair("app_password", md5(passwordET.getText().toString().trim()))); 					
					params.add(new BasicNameValuePair("description", getDescriptionJson(LoginActivity.this))); 					

					
					// Builds an application/x-www-form-urlencoded style body, for example
					// "uid=-1&os=Android&app_user=...". Each value is encoded with
					// NetworkService.encode, while names are appended as they are.
					for (int i = 0; i < params.size(); i++) {
						NameValuePair nameValuePair = params.get(i);
						
						// Skipping the separator before the first pair keeps the body from
						// starting with "&".
						if(i != 0)
							data.append("&");
						data.append(nameValuePair.getName()).append("=").append(NetworkService.encode(nameValuePair.getValue()));
					}
					
					String returnStr = hh.getPostData(AppConfiguration.BASE_DOMAIN + "backend.php?r=report/api/login", data.toString());
					
					Log.d("submit", returnStr);
					
					Gson gson = new Gson();
					// If the reply is not valid JSON, or ret, code, member or languages are
					// missing, the exception is caught below and reported as code 2, not as bad
					// credentials.
					ReturnModel returnModel = gson.fromJson(returnStr, ReturnModel.class);
					//检查是否登录成功
					if(returnModel.getRet().equals("ok") && returnModel.getCode().equals("0") && (AppConfiguration.UID).equals(returnModel.getUid())){
						// Success needs all three checks: ret is "ok", code is "0", and the
						// returned uid equals AppConfiguration.UID. A valid login for another uid
						// is treated as rejected.
						msg.what = 1;
						sph.putValue(SharedPreferencesHelper.USER_ID, returnModel.getUid());
						sph.putValue(SharedPreferencesHelper.USER_NAME, usernameET.getText().toString().trim());
						sph.putValue(SharedPreferencesHelper.USER_LOGO, returnModel.getMember().getUi_logo());
						sph.putValue(SharedPreferencesHelper.USER_SPLASH, returnModel.getMember().getSplash());
						sph.putValue(SharedPreferencesHelper.USER_APP_SEND_TYPE, returnModel.getMember().getApp_send_type());
						sph.putValue(SharedPreferencesHelper.USER_SUBUID, returnModel.getSubuid());
						sph.putValue(SharedPreferencesHelper.CHECK_CONNECTED_DROPDOWN_ID, returnModel.getMember().getCheck_construction_site());
						
						sph.putValue(SharedPreferencesHelper.CD_LINK, returnModel.getMember().getControlled_documents());
						sph.putValue(SharedPreferencesHelper.CD_LINK2, returnModel.getMember().getControlled_documents2());

						//single model need
						sph.putValue(SharedPreferencesHelper.APP_USERNAME, usernameET.getText().toString().trim()); 					
						sph.putValue(SharedPreferencesHelper.APP_PASSWORD, passwordET.getText().toString().trim()); 
						String cdLink = returnModel.getMember().getControlled_documents();
						String cdLink2 = returnModel.getMember().getControlled_documents2();
						// The controlled-documents tab is enabled when at least one of the two
						// links is non-empty.
						if (!StringUtils.isEmpty(cdLink) || !StringUtils.isEmpty(cdLink2)) {//有地址
							sph.putBoolean(SharedPreferencesHelper.TAB_CD, true);
						}else {
							sph.putBoolean(SharedPreferencesHelper.TAB_CD, false);
						}

						//平台上的语言
						JSONObject jsonObj = JSON.parseObject(returnStr);
						String language = sph.getValue(SharedPreferencesHelper.LANGUAGE);
						// A language the user already chose is kept. Only when none is stored is
						// the first server language (or DEFAULT_LANG if the list is empty) applied
						// and saved.
						if (language == null || language.length()<1){
							JSONArray languageArr = jsonObj.getJSONArray("languages");
							//如果大于0，就取第一个
							if (languageArr.size() > 0) {
								Object object = languageArr.get(0);
								Language langObj = JSON.parseObject(object.toString(), Language.class);
								LanguageUtil.setDefaultLocale(LoginActivity.this, Language.getAPPLanguageKeyByDBKey(langObj.getSn()));
								sph.putValue(SharedPreferencesHelper.LANGUAGE, Language.getAPPLanguageKeyByDBKey(langObj.getSn()));
							}else{
								sph.putValue(SharedPreferencesHelper.LANGUAGE, AppConfiguration.DEFAULT_LANG);
								LanguageUtil.setDefaultLocale(LoginActivity.this, AppConfiguration.DEFAULT_LANG);
							}
						}
						// The full languages array is saved on every successful login, even when
						// the current language was left unchanged.
						String jsonStr = jsonObj.get("languages").toString();
						sph.putValue(SharedPreferencesHelper.USER_LANGUAGES, jsonStr);
						
						// The commit comes before updateModuleShowOrNot so that call sees all the
						// values just stored.
						sph.commit();
						
						HSEQReportsUtils.updateModuleShowOrNot(sph, LoginActivity.this);
						
					}else{//登录不成功
						msg.what = 0;
					}
				} catch (Exception e) {
					msg.what = 2;
					sph = new SharedPreferencesHelper(LoginActivity.this);
				}
			// Sent once in every case, so the progress dialog is always dismissed.
			mHandler.sendMessage(msg);
		}
		
	}
}
