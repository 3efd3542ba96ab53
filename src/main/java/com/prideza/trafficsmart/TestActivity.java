/*
 * Map screen that calls the base setup with the mapview2 id and then uses the resulting map view.
 * It turns on built-in zoom controls and centers the map on a fixed point at zoom level 15.
 */
package com.prideza.trafficsmart;

import android.os.Bundle;

import com.prideza.trafficsmart.framework.ContentView;
import com.prideza.trafficsmart.framework.Inject;
import com.google.android.maps.GeoPoint;

@ContentView(R.layout.test)
public class TestActivity extends BaseMapActivity {
	private static final String TAG = "TestActivity";
	private static final int DEFAULT_ZOOM = 15;
	private static final GeoPoint DEFAULT_CENTER = new GeoPoint(22306426, 114181382);
	private static final double DEFAULT_SPAN_LAT = 0.04;
	private static final double DEFAULT_SPAN_LON = 0.04;

	@Inject TrafficSmartApplication app;

	@Inject CameraAdapter camera;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState, R.id.mapview2);
		mapview.setBuiltInZoomControls(true);
		mc = mapview.getController();
		mc.setCenter(DEFAULT_CENTER);
		mc.setZoom(DEFAULT_ZOOM);
	}

}
