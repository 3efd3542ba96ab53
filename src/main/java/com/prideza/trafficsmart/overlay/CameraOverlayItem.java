/*
 * Map item for one camera record, placed at the record's decimal latitude and longitude strings.
 * Marker drawables, balloon offset and the disabled-camera text are loaded once into static fields
 * by the first instance and shared by all later ones. Title, snippet and key are read live from
 * the camera data.
 */
package com.prideza.trafficsmart.overlay;

import android.content.Context;
import android.graphics.drawable.Drawable;

import com.prideza.trafficsmart.CameraData;
import com.prideza.trafficsmart.R;
import com.google.android.maps.GeoPoint;

public class CameraOverlayItem extends MyOverlayItem {
    /**
     * These values index the marker array, so type must be one of them.
     */
    public static final int TYPE_SLOW = 0;
    public static final int TYPE_FAST = 1;
    
	private CameraData data;
	
	private static Drawable[] marker;
	private static int balloonBottomOffset;

	public CameraOverlayItem(Context context, int type, CameraData data) {
		// parseDouble throws NumberFormatException if either coordinate string is not a number;
		// "1.5" becomes 1500000 microdegrees.
		super(new GeoPoint(
				(int) (Double.parseDouble(data.getLatitude()) * 1E6), 
				(int) (Double.parseDouble(data.getLongitude()) * 1E6)), 
					null, null);
		this.data = data;
		// Only the first construction loads resources, using that call's context.
		if (marker == null) {
		    marker = new Drawable[2];
		    marker[TYPE_SLOW] = context.getResources().getDrawable(R.drawable.mapmarker_camera_slow);
		    marker[TYPE_FAST] = context.getResources().getDrawable(R.drawable.mapmarker_camera_fast);
		    // Integer maths, multiplied before dividing: a marker 40 pixels high gives 40 * 26 /
		    // 40 = 26.
		    balloonBottomOffset = marker[TYPE_SLOW].getIntrinsicHeight() * 26/40;
            for (Drawable draw : marker) {
                // Sets each drawable's bounds so its bottom centre sits on the item's point.
                MapMarkerOverlay.boundCenterBottom(draw);
            }
            tempDisString = context.getString(R.string.camera_temporarily_disabled);
		}
		// A type other than TYPE_SLOW or TYPE_FAST throws ArrayIndexOutOfBoundsException.
		setMarker(marker[type]);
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
    public int getBalloonBottomOffset() {
        return balloonBottomOffset;
    }
}
