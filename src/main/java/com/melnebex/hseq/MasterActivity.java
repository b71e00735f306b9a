/*
 * Hosts the main screen inside a sliding side menu. The behind view holds SidebarFragment and the
 * main container holds the current content fragment. onCreate picks SettingsFragment when the
 * launching intent has "forceSettings", otherwise QuickReportsFragment. It registers two broadcast
 * receivers, for "toggle" and "OPEN_SETTINGS", which onDestroy unregisters. It asks for the
 * privacy screen until the PRIVACY preference is true. switchToFragment is the single place that
 * swaps content; OpenSettingsReceiver also routes through it.
 */
package com.melnebex.hseq;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Build;
import android.os.Bundle;

import androidx.fragment.app.Fragment;

import com.jeremyfeinstein.slidingmenu.lib.SlidingMenu;
import com.jeremyfeinstein.slidingmenu.lib.app.SlidingFragmentActivity;
import com.melnebex.hseq.quickreports.QuickReportsFragment;
import com.melnebex.hseq.setting.SettingsFragment;
import com.melnebex.hseq.sidebar.SidebarFragment;
import com.melnebex.hseq.util.AppRater;
import com.melnebex.hseq.util.ReverseGeocoding;

import no.melnebex.hseq.free.R;
import no.melnebex.privacy.PrivacyActivity;
import no.melnebex.utils.AppConfiguration;
import no.melnebex.utils.DisplayUtils;
import no.melnebex.utils.SharedPreferencesHelper;

public class MasterActivity extends SlidingFragmentActivity {

	/**
	 * Used by switchToFragment to tell whether a requested fragment is of the same class as the
	 * one shown.
	 */
	private Fragment currentFragment;
	private ToggleSidebarReceiver toggleSidebarReceiver;
	private OpenSettingsReceiver openSettingsReceiver;
	private SharedPreferencesHelper sph;
	private LocationListener locationListener;
	/**
	 * Assigned nowhere in this class.
	 */
	private String hseqEditorJson;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		sph = new SharedPreferencesHelper(this);
		// 配置滑动菜单
		SlidingMenu sm = this.getSlidingMenu();
		sm.setShadowWidthRes(R.dimen.slidingmenu_shadow_width);
		sm.setShadowDrawable(R.drawable.shadow);
		sm.setBehindOffsetRes(R.dimen.slidingmenu_offset);
		sm.setFadeDegree(0.35f);
		// Later overridden by TOUCHMODE_MARGIN below, so the menu finally opens only from a swipe
		// at the screen edge.
		sm.setTouchModeAbove(SlidingMenu.TOUCHMODE_FULLSCREEN);

		setContentView(R.layout.master_activity);
		DisplayUtils.configSystemBarTint2(this);
		
		// 设置菜单布局
		this.setBehindContentView(R.layout.sidebar_frame);
		// 装载侧滑栏目的Fragment
		this.getSupportFragmentManager().beginTransaction().replace(R.id.sidebar_frame, new SidebarFragment()).commit();
		// 设置滑动模式 - 边缘滑动
		this.getSlidingMenu().setTouchModeAbove(SlidingMenu.TOUCHMODE_MARGIN);
		// 判断进入哪个Fragment
		if(getIntent().hasExtra("forceSettings")) {
			currentFragment = new SettingsFragment();
		}else {
			currentFragment = new QuickReportsFragment();
		}
		
		// commitAllowingStateLoss lets the replacement run even after state has been saved, at the
		// cost that this transaction may be lost if the activity is restored.
		this.getSupportFragmentManager().beginTransaction().replace(R.id.mainContainer, currentFragment).commitAllowingStateLoss();
		
		// 应用评分提示
		if (AppConfiguration.APP_RATE_ENABLED) {
			AppRater.app_launched(this);
		}
		// 导航栏动作注册
		toggleSidebarReceiver = new ToggleSidebarReceiver();
		openSettingsReceiver = new OpenSettingsReceiver();
		// From Android 13 (TIRAMISU) on, registering a receiver requires an explicit exported or
		// not-exported flag; older versions take the plain two-argument form.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU)  {
			registerReceiver(toggleSidebarReceiver, new IntentFilter("toggle"), RECEIVER_EXPORTED);
			registerReceiver(openSettingsReceiver, new IntentFilter("OPEN_SETTINGS"),RECEIVER_EXPORTED);
		}else{
			registerReceiver(toggleSidebarReceiver, new IntentFilter("toggle"));
			registerReceiver(openSettingsReceiver, new IntentFilter("OPEN_SETTINGS"));
		}
		
		if(AppConfiguration.PUSH_ENABLED) {
		}
		
		// 隐私协议
		boolean isReadPrivacy = sph.getBoolean(SharedPreferencesHelper.PRIVACY, false);
		if(!isReadPrivacy) {
			Intent privacyIntent = new Intent(this, PrivacyActivity.class);
			// Request code 60 identifies the privacy screen's result. It is shown on each creation
			// until the PRIVACY flag is stored as true.
			startActivityForResult(privacyIntent, 60);
		}
	}

	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
	}

	@Override
	protected void onResume() {
		super.onResume();
	}
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Both receivers are registered in onCreate, so they are released here to match.
		unregisterReceiver(toggleSidebarReceiver);
		unregisterReceiver(openSettingsReceiver);
	}
	
	/**
	 * 设置当前界面
	 * @param fragment
	 * @param forceInit
	 */
	public void switchToFragment(Fragment fragment, boolean forceInit) {
		// Matching is by simple class name. A request for the fragment already shown is ignored
		// unless forceInit is true, while the side menu is still closed either way.
		if(forceInit || !currentFragment.getClass().getSimpleName().equals(fragment.getClass().getSimpleName())) {
			currentFragment = fragment;
			this.getSupportFragmentManager().beginTransaction().replace(R.id.mainContainer, currentFragment).commitAllowingStateLoss();
		}
		// 关闭侧边栏目
		if(this.getSlidingMenu().isMenuShowing()) {
			toggle();
		}
	}
	
	/**
	 * 启动GPS定位获得当前国家
	 */
	private void startGPS() {
		// Tries a cached fix first, network then GPS, and passes it straight to the listener. Only
		// when neither exists does it request live updates from both providers.
		LocationManager locationManager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
		locationListener = new LocationListener() {
			@Override
			public void onStatusChanged(String provider, int status, Bundle extras) {
			}
			@Override
			public void onProviderEnabled(String provider) {
			}
			@Override
			public void onProviderDisabled(String provider) {
			}
			@Override
			public void onLocationChanged(Location location) {
				// 解析位置
				if(location != null) {
					ReverseGeocoding gcoder = new ReverseGeocoding();
					gcoder.setContext(MasterActivity.this);
					gcoder.setListener(new ReverseGeocoding.ReverseGeocodingListener() {
						
						@Override
						public void onResultsFound(String country) {
							// The country name from reverse geocoding is matched
							// case-insensitively against R.array.countries. The array's own
							// spelling and its index are stored, so the index can serve as a list
							// position.
							String[] countries = getResources().getStringArray(R.array.countries);
							for(int i = 0; i < countries.length; i++) {
								if(countries[i].equalsIgnoreCase(country)) {
									sph.putValue(SharedPreferencesHelper.SETTING_COUNTRY, countries[i]);
									sph.putInt(SharedPreferencesHelper.SETTING_COUNTRY_INT, i);
									sph.commit();
								}
							}
							// Runs after any result, matched or not, so location updates stop
							// after the first geocoded fix.
							stopGPS();
						}
						
						@Override
						public void onFailure() {
							
						}
					});
					gcoder.execute(location.getLatitude(), location.getLongitude());
				}
			}
		};
		
		Location gpsLocation = locationManager.getLastKnownLocation(LocationManager.NETWORK_PROVIDER);
	    if(gpsLocation == null) {
	    	gpsLocation = locationManager.getLastKnownLocation(LocationManager.GPS_PROVIDER);
	    }
	    if(gpsLocation == null) {
	    	try {
		    	// Zero time and zero distance ask for updates as often as the provider delivers
		    	// them. Any exception, such as a missing permission or provider, is swallowed and
		    	// GPS simply does not start.
		    	locationManager.requestLocationUpdates(LocationManager.NETWORK_PROVIDER, 0, 0, locationListener);
		    	locationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, 0, 0, locationListener);
	    	}catch(Exception e) {
	    		
	    	}
	    }else {
	    	locationListener.onLocationChanged(gpsLocation);
	    }
	}
	
	private void stopGPS() {
		try {
			((LocationManager) getSystemService(Context.LOCATION_SERVICE)).removeUpdates(locationListener);
		}catch(Exception e) {
			
		}
	}
	
	/**
	 * 导航栏动作处理
	 */
	class ToggleSidebarReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) { 
			// The sidebar toggle is posted to the UI thread because it changes the sliding menu's
			// views.
			runOnUiThread(new Runnable() {
				@Override
				public void run() {
					toggle();
				}
			});
		}
	}
	
	class OpenSettingsReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) { 
			runOnUiThread(new Runnable() {
				@Override
				public void run() {
					// Passes forceInit false, so a repeated broadcast while settings is already
					// shown does not rebuild it and only closes the menu.
					MasterActivity.this.switchToFragment(new SettingsFragment(), false);
				}
			});
		}
	}
}
