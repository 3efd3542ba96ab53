/*
 * Map item for a city at given coordinates, titled with the city name and holding a key and a
 * snippet object whose text is taken from toString() each time it is read. The marker drawable and
 * balloon offset are loaded once and shared by all instances.
 */
package com.prideza.trafficsmart.overlay;

import android.content.Context;
import android.graphics.drawable.Drawable;

import com.prideza.trafficsmart.R;
import com.google.android.maps.GeoPoint;

public class CityOverlayItem extends MyOverlayItem {
    private Object snippet;
    
    private static Drawable marker;
    private static int balloonBottomOffset;

    private String key;
	public CityOverlayItem(Context context, String key, double lat, double lng,
			String city, Object snippet) {
		// The snippet text given to the superclass is a snapshot; getSnippet() reads the current
		// field instead, so setSnippet() changes what is shown.
		super(new GeoPoint((int) (lat * 1E6), (int) (lng * 1E6)), city, (snippet != null) ? snippet.toString() : null);
		this.snippet = snippet;
		this.key = key;

        if (marker == null) {
            marker = context.getResources().getDrawable(R.drawable.mapmarker_city);
            // Integer maths: a 40-pixel-high marker gives 26.
            balloonBottomOffset = marker.getIntrinsicHeight() * 26/40;
            MapMarkerOverlay.boundCenterBottom(marker);
        }
        setMarker(marker);
	}
	
    @Override
    public String getSnippet() {
        // A null snippet gives a null snippet text.
        return (snippet != null) ? snippet.toString() : null;
    }
    
    public final void setSnippet(Object snippet) {
        this.snippet = snippet;
    }
 
    @Override
    public final String getKey() {
        return key;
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
