/*
 * Keeps the map centred on the device's position when auto-follow is on, and passes each new fix
 * to an optional listener. Each update from MyLocationOverlay is read back through getLastFix(),
 * animated to if setAutoFollow(true) was called, then forwarded.
 */
package com.prideza.trafficsmart.overlay;

import android.content.Context;
import android.location.Location;

import com.google.android.maps.GeoPoint;
import com.google.android.maps.MapController;
import com.google.android.maps.MapView;
import com.google.android.maps.MyLocationOverlay;

/**
 * A Location overlay that will auto animate to remain centered as
 * the location changes.
 */
public class AutoFollowLocationOverlay extends MyLocationOverlay {
	private static final String TAG = "AutoFollowLocationOverlay";

	public static interface LocationListener {
		public void onLocationChanged(Location location);
	}

	/**
	 * Starts false, so the map does not follow until setAutoFollow(true) is called.
	 */
	boolean autoFollow;
	MapController mc;

	LocationListener listener;

	public AutoFollowLocationOverlay(Context context, MapView mapView) {
		super(context, mapView);
		mc = mapView.getController();
	}
	
	public void setLocationListener(LocationListener listener) {
		this.listener = listener;
	}

	@Override
	public void onLocationChanged(Location location) {
		super.onLocationChanged(location);

		// Updates with no last fix are dropped: no animation and no listener call.
		Location myLocation = getLastFix();
		if (myLocation != null) {
			if (autoFollow) {
				// Degrees become integer microdegrees for GeoPoint, e.g. 1.5 becomes 1500000; the
				// cast truncates toward zero.
				GeoPoint pt = new GeoPoint((int) (myLocation.getLatitude() * 1E6),
						(int) (myLocation.getLongitude() * 1E6));
	
				mc.animateTo(pt);
			}

			// The listener is called whether or not auto-follow is on.
			if (listener != null) {
				listener.onLocationChanged(myLocation);
			}
		}
	}

	public final boolean isAutoFollow() {
		return autoFollow;
	}

	public final void setAutoFollow(boolean autoFollow) {
		this.autoFollow = autoFollow;
	}

}
