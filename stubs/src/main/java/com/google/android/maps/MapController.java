// Stand-in for the Google Maps v1 add-on's MapController: moves a MapView's centre and zoom.
package com.google.android.maps;

public class MapController {
	private static final int MIN_ZOOM = 1;
	private static final int MAX_ZOOM = 21;

	private final MapView mapView;

	MapController(MapView mapView) {
		this.mapView = mapView;
	}

	public void setCenter(GeoPoint point) {
		mapView.moveTo(point, mapView.getZoomLevel());
	}

	/** Clamps to the zoom levels the map has and returns the level set. */
	public int setZoom(int zoomLevel) {
		zoomLevel = Math.max(MIN_ZOOM, Math.min(MAX_ZOOM, zoomLevel));
		mapView.moveTo(mapView.getMapCenter(), zoomLevel);
		return zoomLevel;
	}

	/** Moves at once: there are no tiles to animate over. */
	public void animateTo(GeoPoint point) {
		setCenter(point);
	}
}
