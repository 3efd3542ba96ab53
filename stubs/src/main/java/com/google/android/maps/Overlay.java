// Stand-in for the Google Maps v1 add-on's Overlay: something a MapView draws on the map and offers taps to.
package com.google.android.maps;

import android.graphics.Canvas;

public abstract class Overlay {

	public void draw(Canvas canvas, MapView mapView, boolean shadow) {
	}

	/** Returns true when the tap is handled, so overlays below do not get it. */
	public boolean onTap(GeoPoint p, MapView mapView) {
		return false;
	}
}
