/*
 * Wraps the platform LocationManager behind start, pause, resume and destroy, with two flags that
 * decide when providers are asked. started marks a pending request and paused marks an inactive
 * host; updates are requested only while started and not paused. A delivered fix clears started,
 * so a later resume asks for nothing. The host registers its listener before startLocate and calls
 * destroy when done.
 */
package com.ralrero.practice.util;

import android.content.Context;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Looper;

import com.baidu.location.BDLocation;

import java.util.List;

/**
 * Gets the device position from Android's LocationManager. Each startLocate asks the network and
 * GPS providers for one fix, which is handed to the listener as a BDLocation with its address.
 */
public class LocateManager implements LocationListener {
	private Context context;
	private LocationManager manager;
	private OnReceiveLocation listener;
	private boolean started = false;
	private boolean paused = false;

	public interface OnReceiveLocation {
		void onReceive(BDLocation location);
	}

	/** The map key is not needed: the map view draws no map. */
	public LocateManager(Context context, String key) {
		this.context = context;
		manager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
	}

	public void registerLocationListener(OnReceiveLocation l) {
		listener = l;
	}

	public void startLocate() {
		started = true;
		if (!paused) {
			request();
		}
	}

	public boolean isStarted() {
		return started;
	}

	public void pause() {
		paused = true;
		// started is left as it was, so resume can ask again for a fix that had not yet arrived.
		manager.removeUpdates(this);
	}

	public void resume() {
		paused = false;
		if (started) {
			request();
		}
	}

	public void destroy() {
		started = false;
		manager.removeUpdates(this);
		listener = null;
	}

	private void request() {
		// Dropping earlier registrations first keeps repeated startLocate or resume calls from
		// stacking. Updates are delivered on the main looper, so onLocationChanged runs on the
		// main thread.
		manager.removeUpdates(this);
		String[] providers = { LocationManager.NETWORK_PROVIDER, LocationManager.GPS_PROVIDER };
		for (String provider : providers) {
			try {
				if (manager.isProviderEnabled(provider)) {
					manager.requestLocationUpdates(provider, 0L, 0f, this, Looper.getMainLooper());
				}
			} catch (RuntimeException e) {
				// No such provider, or no location permission.
				e.printStackTrace();
			}
		}
	}

	@Override
	public void onLocationChanged(Location location) {
		// One fix per startLocate.
		manager.removeUpdates(this);
		// Whichever provider answers first ends the request for both, because removeUpdates drops
		// this listener from every provider.
		started = false;
		int type = LocationManager.GPS_PROVIDER.equals(location.getProvider()) ? BDLocation.TypeGpsLocation
				: BDLocation.TypeNetWorkLocation;
		// addr stays null when the geocoder throws or finds nothing, and the fix is still
		// delivered.
		String addr = null;
		try {
			List<Address> list = new Geocoder(context).getFromLocation(location.getLatitude(),
					location.getLongitude(), 1);
			if (list != null && list.size() > 0) {
				addr = list.get(0).getAddressLine(0);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		// listener is null after destroy, so a fix arriving then is dropped.
		if (listener != null) {
			listener.onReceive(new BDLocation(location.getLatitude(), location.getLongitude(), addr, type));
		}
	}

	@Override
	public void onStatusChanged(String provider, int status, Bundle extras) {
	}

	@Override
	public void onProviderEnabled(String provider) {
	}

	@Override
	public void onProviderDisabled(String provider) {
	}
}
