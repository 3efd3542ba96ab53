// Stand-in for the Google Maps v1 add-on's Projection: converts between GeoPoints and MapView pixels.
package com.google.android.maps;

import android.graphics.Point;

public interface Projection {

	GeoPoint fromPixels(int x, int y);

	/** Fills out, or a new Point when out is null, and returns it. */
	Point toPixels(GeoPoint in, Point out);
}
