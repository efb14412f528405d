package com.elvaza.utils;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Handler;
import android.os.Looper;

/**
 * One location fix from the enabled providers. If none arrives within 20 seconds, the newest last
 * known location is given instead, or null when there is none. The result is delivered once, on
 * the main thread.
 */
public class MyLocation {
	public static abstract class LocationResult {
		public abstract void gotLocation(Location location);
	}

	private final LocationManager lm;
	private final Handler handler = new Handler(Looper.getMainLooper());
	private LocationResult result;

	public MyLocation(Activity activity) {
		lm = (LocationManager) activity.getSystemService(Context.LOCATION_SERVICE);
	}

	@SuppressLint("MissingPermission")
	public void getLocation(LocationResult result) {
		this.result = result;
		boolean requested = false;
		for (String provider : lm.getProviders(true)) {
			try {
				lm.requestLocationUpdates(provider, 0, 0, listener, Looper.getMainLooper());
				requested = true;
			} catch (SecurityException e) {
				// Only coarse location may be granted, which the gps provider refuses.
			}
		}
		handler.postDelayed(timeout, requested ? 20000 : 0);
	}

	private final LocationListener listener = new LocationListener() {
		@Override
		public void onLocationChanged(Location location) {
			deliver(location);
		}
	};

	private final Runnable timeout = new Runnable() {
		@SuppressLint("MissingPermission")
		@Override
		public void run() {
			Location best = null;
			for (String provider : lm.getAllProviders()) {
				try {
					Location l = lm.getLastKnownLocation(provider);
					if (l != null && (best == null || l.getTime() > best.getTime()))
						best = l;
				} catch (SecurityException e) {
					// A provider this permission level does not cover.
				}
			}
			deliver(best);
		}
	};

	private void deliver(Location location) {
		if (result == null)
			return;
		handler.removeCallbacks(timeout);
		lm.removeUpdates(listener);
		LocationResult r = result;
		result = null;
		r.gotLocation(location);
	}
}
