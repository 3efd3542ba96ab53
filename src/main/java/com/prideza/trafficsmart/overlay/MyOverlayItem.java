package com.prideza.trafficsmart.overlay;

import com.google.android.maps.GeoPoint;
import com.google.android.maps.OverlayItem;

/**
 * A marker of this app (city, camera or route camera): an OverlayItem with a key of its own, a flag
 * that keeps it on the map when markers are grouped, and the space its balloon leaves below.
 */
public abstract class MyOverlayItem extends OverlayItem {

	public MyOverlayItem(GeoPoint point, String title, String snippet) {
		super(point, title, snippet);
	}

	/** The city code, or "citycode\twebid" for a camera. */
	public abstract String getKey();

	/** True if grouping close markers never hides this one. */
	public boolean mustShown() {
		return false;
	}

	/** How far the balloon's bottom stays above the point, in pixels. */
	public abstract int getBalloonBottomOffset();
}
