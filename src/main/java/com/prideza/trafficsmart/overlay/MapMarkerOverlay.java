/*
 * Holds every added item but exposes only a filtered draw list to ItemizedOverlay through size()
 * and createItem(). Each draw() posts run() on a shared Handler at most once per half second;
 * run() skips work if the visible corners are unchanged, otherwise keeps items inside a margin
 * around the view and, below showAllZoom, drops items too close to one already kept. It then
 * reapplies focus, repopulates and invalidates the map. Focus changes are passed to an optional
 * MarkerFocusListener.
 */
package com.prideza.trafficsmart.overlay;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Point;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.os.SystemClock;

import com.prideza.trafficsmart.MyLog;
import com.google.android.maps.GeoPoint;
import com.google.android.maps.ItemizedOverlay;
import com.google.android.maps.MapView;
import com.google.android.maps.Projection;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
* A class for putting image markers on maps
*/
public class MapMarkerOverlay extends BalloonItemizedOverlay<MyOverlayItem> implements Runnable {
    private static final String TAG = "MapMarkerOverlay";

    public interface MarkerFocusListener {
        void onMarkerFocusChanged(MyOverlayItem newItem);
    }
    
    /**
     * Pairs an item with its screen pixel position; sorting by x then y lets the grouping loop
     * stop scanning once the x gap is too large.
     */
    private class OverlayItemGroup implements Comparable<OverlayItemGroup> {
        Point pt;
        MyOverlayItem item;

        public OverlayItemGroup(MyOverlayItem item, Point pt) {
            this.item = item;
            this.pt = pt;
        }
        
        @Override
        public int compareTo(OverlayItemGroup another) {
            int ret = pt.x - another.pt.x;
            if (ret == 0)
                ret = pt.y - another.pt.y;
            return ret;
        }
    }
    
    /**
     * Full item list; m_overlaysdraw is the subset rebuilt by run() and is what ItemizedOverlay
     * indexes.
     */
    private List<MyOverlayItem> m_overlays = new ArrayList<MyOverlayItem>();
    private List<MyOverlayItem> m_overlaysdraw = Collections.emptyList();
    private Context context;
    
    /**
     * View corners at the last rebuild; null entries force the next run() to rebuild.
     */
    private GeoPoint[] lastDrawBound = new GeoPoint[2];
    
    /**
     * True while a run() is posted and not yet started, so draw() never queues a second one.
     */
    private boolean updatePending;
    private boolean mShadow;
    
    private int groupPixelDistance;
    private int groupPixelDistanceSqr;
    private int showAllZoom;
    private MapView mapView;
    /**
     * Shared by all instances and created by the first constructor on that thread's Looper.
     */
    private static Handler handler;
    
    private MarkerFocusListener markerFocusListener;
    
    public static Drawable boundCenterBottom(Drawable balloon) {
        return ItemizedOverlay.boundCenterBottom(balloon);
    }
    
    public MapMarkerOverlay(Drawable marker, MapView mapView) {
    	// A showAllZoom of 0 sends zoom levels from 0 up to the ungrouped branch of run().
    	this(marker, mapView, Integer.MAX_VALUE, 0);
    }
    public MapMarkerOverlay(Drawable marker, MapView mapView, 
    						int groupPixelDistance, int showAllZoom) {
        super(marker, mapView);
        this.mShadow = true;
        if (handler == null)
            handler = new Handler();
        this.mapView = mapView;
        this.groupPixelDistance = groupPixelDistance;
        // Kept squared so run() can compare squared distances without a square root.
        this.groupPixelDistanceSqr = groupPixelDistance * groupPixelDistance;
        this.showAllZoom = showAllZoom;
        
        context = mapView.getContext();
        // The draw list is still empty here, so nothing is shown until the first run().
        populate();
    }
    
    public final void addOverlay(MyOverlayItem overlay) {
    	// Only the full list changes; the item is drawn after the next rebuild, which refresh()
    	// can force.
    	m_overlays.add(overlay);
    }
    
    public void refresh() {
        // force a refresh with next draw
        lastDrawBound[0] = null;    
        lastDrawBound[1] = null;
    }
    
    // rebuilds the list of markers to draw, grouping nearby ones; posted from draw()
    @Override
    public void run() {

        updatePending = false;

        Projection proj = mapView.getProjection();
        GeoPoint upperLeft  = proj.fromPixels(0, 0);
        GeoPoint lowerRight = proj.fromPixels(mapView.getWidth(), mapView.getHeight());
        // An unchanged viewport leaves the previous draw list in place.
        if (upperLeft.equals(lastDrawBound[0]) && lowerRight.equals(lastDrawBound[1])) {
            return;
        }

        // keep current clip
        lastDrawBound[0] = upperLeft;
        lastDrawBound[1] = lowerRight;

        long st = SystemClock.uptimeMillis();
        ArrayList<OverlayItemGroup> group = new ArrayList<OverlayItemGroup>();
        int orgX = 0; 
        int orgY = 0;
        int height = mapView.getHeight();
        int width = mapView.getWidth();
        
        if (!m_overlays.isEmpty()) {
        	Drawable marker = m_overlays.get(0).getMarker(0);        	
        	// The bounds grow by one marker size to the left and top, e.g. a 480x800 view with a
        	// 30x40 marker gives Rect(-30, -40, 510, 840), so markers anchored just outside still
        	// count. Only the first item's marker is measured.
        	orgX = -marker.getIntrinsicWidth();
        	orgY = -marker.getIntrinsicHeight();
        	width -= orgX;
        	height -= orgY;
        }
        Rect bound = new Rect(orgX, orgY, width, height);
        // At or above showAllZoom every item in bounds is drawn, with no grouping.
        if (mapView.getZoomLevel() >= showAllZoom) {
        	m_overlaysdraw = new ArrayList<MyOverlayItem>();
        	Point pt = new Point();
            for(MyOverlayItem item : m_overlays) {
            	proj.toPixels(item.getPoint(), pt);
            	if (bound.contains(pt.x, pt.y)) {
            		m_overlaysdraw.add(item);
            	}
            }  
        } else {
            MyOverlayItem focusItem = getFocus();
	        for(MyOverlayItem item : m_overlays) {
	            Point pt = proj.toPixels(item.getPoint(), null);
	
	            // The focused item and items that report mustShown() are candidates even when
	            // off-screen.
	            if (focusItem == item || item.mustShown() || bound.contains(pt.x, pt.y)) {
                    group.add(new OverlayItemGroup(item, pt));
	            }
	        }
	        
	        Collections.sort(group);
            m_overlaysdraw = new ArrayList<MyOverlayItem>();
            
            ArrayList<OverlayItemGroup> drawgroup = new ArrayList<OverlayItemGroup>();
            MyOverlayItem item;
            OverlayItemGroup tmp, g;
            for(int i = 0, sz = group.size(); i < sz; i++) {
	            g = group.get(i);
                item = g.item;
	            // Focused and mustShown() items are never dropped, but are still added to
	            // drawgroup so they can suppress later neighbours.
	            if (focusItem != item && !item.mustShown()) {
	                for (int j = drawgroup.size() - 1; j >= 0; j--) {
                        tmp = drawgroup.get(j);
                        int x, y;
	                    // drawgroup is in x order, so scanning back only widens the x gap; past
	                    // groupPixelDistance no earlier kept item can be close enough.
	                    if ((x=(g.pt.x - tmp.pt.x)) > groupPixelDistance) {
	                        break;
	                    } else if ((y=(tmp.pt.y - g.pt.y))*y + x*x <= groupPixelDistanceSqr) {
	                        g = null;
	                        break;
	                    }
	                    // may group with more only if in larger distance
	                }
	            }
	            
	            if (g != null) {
	                drawgroup.add(g);
	                m_overlaysdraw.add(item);
                }
	        }  
        }
        long et = SystemClock.uptimeMillis();
        
        // Reapplies the current focus against the new list, which also calls the focus listener.
        setFocus(getFocus());   // set current focus to handle new draw list
        
        // ItemizedOverlay caches items from size() and createItem(), so it must repopulate after
        // the list changes.
        setLastFocusedIndex(-1);
        populate();
        
        mapView.postInvalidate();
        MyLog.v(TAG, "overlay size: " + m_overlaysdraw.size() + ", elapsed: " + (et - st));
    }

    public final void populateNow() {
    }
    
	public final boolean getShadow() {
        return mShadow;
    }

	public final void setShadow(boolean mShadow) {
        this.mShadow = mShadow;
    }
	
	@Override
    protected MyOverlayItem createItem(int i) {
        return m_overlaysdraw.get(i);
    }
	
	@Override
	public void draw(Canvas canvas,
            MapView mapView, boolean shadow) {
		
	    // The shadow pass is drawn only while mShadow is true.
	    super.draw(canvas, mapView, (mShadow && shadow));
    
        // update group overlay, but not very often
	    if (!updatePending) {
        	// The first draw after a rebuild schedules the next one 500 ms later.
        	handler.postDelayed(this, 500);
	    	updatePending = true;
	    }
	}
	
	@Override
	public int size() {
		return m_overlaysdraw.size();
	}

    public void setOverlayList(List<MyOverlayItem> itemlist) {
        // The new list takes effect on the next rebuild; call refresh() if the view may not move.
        m_overlays = itemlist;
    }
    
    public List<MyOverlayItem> getOverlayList() {
        return m_overlays;
    }

    public void setMarkerFocusListener(MarkerFocusListener markerFocusListener) {
        this.markerFocusListener = markerFocusListener;
    }

    @Override
    public void setFocus(MyOverlayItem item) {
        super.setFocus(item);
        // Also fires on every rebuild in run(), with the current focus, which may be null.
        if (markerFocusListener != null) {
            markerFocusListener.onMarkerFocusChanged(item);
        }
    }
}
