/*
 * Numbered map pin for a camera record, placed at its decimal coordinate strings, with routeNo
 * choosing the pin image. All fifty drawables, the balloon offset and the disabled-camera text
 * load into static fields on first construction and are shared by every instance. Title, snippet
 * and key come live from the camera data, and mustShown() keeps every route pin in
 * MapMarkerOverlay's grouped draw list.
 */
package com.prideza.trafficsmart.overlay;

import android.content.Context;
import android.graphics.drawable.Drawable;

import com.prideza.trafficsmart.CameraData;
import com.prideza.trafficsmart.R;
import com.google.android.maps.GeoPoint;

public class RouteOverlayItem extends MyOverlayItem {

	private CameraData data;
	
	/**
	 * Loaded once and indexed like MARKER_RESID.
	 */
	private static Drawable[] marker;
	private static int balloonBottomOffset;
	/**
	 * routeNo indexes this table directly, so it must be 0 to 49. Index 0 uses map_pin_no1.
	 */
	private static final int[] MARKER_RESID = {
		R.drawable.map_pin_no1, R.drawable.map_pin_no2, R.drawable.map_pin_no3, R.drawable.map_pin_no4, R.drawable.map_pin_no5,
		R.drawable.map_pin_no6, R.drawable.map_pin_no7, R.drawable.map_pin_no8, R.drawable.map_pin_no9, R.drawable.map_pin_no10,
		R.drawable.map_pin_no11, R.drawable.map_pin_no12, R.drawable.map_pin_no13, R.drawable.map_pin_no14, R.drawable.map_pin_no15,
		R.drawable.map_pin_no16, R.drawable.map_pin_no17, R.drawable.map_pin_no18, R.drawable.map_pin_no19, R.drawable.map_pin_no20,
		R.drawable.map_pin_no21, R.drawable.map_pin_no22, R.drawable.map_pin_no23, R.drawable.map_pin_no24, R.drawable.map_pin_no25,
		R.drawable.map_pin_no26, R.drawable.map_pin_no27, R.drawable.map_pin_no28, R.drawable.map_pin_no29, R.drawable.map_pin_no30,
		R.drawable.map_pin_no31, R.drawable.map_pin_no32, R.drawable.map_pin_no33, R.drawable.map_pin_no34, R.drawable.map_pin_no35,
		R.drawable.map_pin_no36, R.drawable.map_pin_no37, R.drawable.map_pin_no38, R.drawable.map_pin_no39, R.drawable.map_pin_no40,
		R.drawable.map_pin_no41, R.drawable.map_pin_no42, R.drawable.map_pin_no43, R.drawable.map_pin_no44, R.drawable.map_pin_no45,
		R.drawable.map_pin_no46, R.drawable.map_pin_no47, R.drawable.map_pin_no48, R.drawable.map_pin_no49, R.drawable.map_pin_no50,
	};

	public RouteOverlayItem(Context context, int routeNo, CameraData data) {
		// parseDouble throws NumberFormatException on a non-numeric coordinate; "1.5" becomes
		// 1500000 microdegrees.
		super(new GeoPoint(
				(int) (Double.parseDouble(data.getLatitude()) * 1E6), 
				(int) (Double.parseDouble(data.getLongitude()) * 1E6)), 
					null, null);
		this.data = data;
		if (marker == null) {
		    // The first instance loads all fifty drawables, using its own context, whatever its
		    // routeNo.
		    marker = new Drawable[MARKER_RESID.length];
		    for (int i=0; i<MARKER_RESID.length; i++) {
		    	marker[i] = context.getResources().getDrawable(MARKER_RESID[i]);
		    	if (i == 0)
		    		balloonBottomOffset = marker[i].getIntrinsicHeight() * 9/10;
	            // Anchors each pin's bottom centre on the item's point.
	            MapMarkerOverlay.boundCenterBottom(marker[i]);
		    }
            tempDisString = context.getString(R.string.camera_temporarily_disabled);
		}
		// A routeNo outside the table throws ArrayIndexOutOfBoundsException.
		setMarker(marker[routeNo]);
	}
	
	@Override
	public String getTitle() {
		return data.getName();
	}

    @Override
    public String getSnippet() {
        // A temporarily disabled camera shows the shared string instead of its orientation.
        return data.isTempDis() ? tempDisString : data.getOrientation();
    }
    private static String tempDisString;

    public final void setSnippet(Object object) {
    }
 
    @Override
    public final String getKey() {
        return data.getKey();
    }
    
    @Override
    public boolean mustShown() {
        return true;
    }
    
    @Override
    public int getBalloonBottomOffset() {
        return balloonBottomOffset;
    }
}
