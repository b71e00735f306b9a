package com.melnebex.hseq.util;

import android.content.Context;
import android.location.Address;
import android.location.Geocoder;
import android.os.Handler;
import android.os.Looper;

import java.util.List;

/**
 * Looks up the country of a position with the platform Geocoder on a background thread and
 * answers on the main thread.
 */
public class ReverseGeocoding {

	public interface ReverseGeocodingListener {
		void onResultsFound(String country);
		void onFailure();
	}

	private Context context;
	private ReverseGeocodingListener listener;
	private final Handler handler = new Handler(Looper.getMainLooper());

	public void setContext(Context context) {
		this.context = context;
	}

	public void setListener(ReverseGeocodingListener listener) {
		this.listener = listener;
	}

	/**
	 * The first address's country name goes to onResultsFound; no address, no country name or an
	 * error gives onFailure.
	 */
	public void execute(final double latitude, final double longitude) {
		new Thread(new Runnable() {
			@Override
			public void run() {
				String country = null;
				try {
					List<Address> addresses = new Geocoder(context).getFromLocation(latitude, longitude, 1);
					if (addresses != null && addresses.size() > 0) {
						country = addresses.get(0).getCountryName();
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
				final String result = country;
				handler.post(new Runnable() {
					@Override
					public void run() {
						if (result != null) {
							listener.onResultsFound(result);
						} else {
							listener.onFailure();
						}
					}
				});
			}
		}).start();
	}
}
