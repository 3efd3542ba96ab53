package com.prideza.trafficsmart;

import android.app.Activity;
import android.app.ActivityGroup;
import android.app.TabActivity;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.View;

import com.prideza.trafficsmart.billing.BillingService;
import com.prideza.trafficsmart.billing.Consts;
import com.prideza.trafficsmart.overlay.AutoFollowLocationOverlay;
import com.prideza.trafficsmart.overlay.BalloonItemizedOverlay;
import com.prideza.trafficsmart.overlay.MapMarkerOverlay;
import com.prideza.trafficsmart.overlay.MyOverlayItem;
import com.google.android.maps.GeoPoint;
import com.google.android.maps.MapActivity;
import com.google.android.maps.MapController;
import com.google.android.maps.MapView;

import java.util.Collections;
import java.util.List;

/**
 * Abstract base for map screens. A subclass overrides onCreate(Bundle) without calling super, sets
 * its content view, then calls onCreate(Bundle, int) with the id of its MapView.
 */
public abstract class BaseMapActivity extends MapActivity implements
        BalloonItemizedOverlay.BalloonTapListener,
        AutoFollowLocationOverlay.LocationListener,
        BaseActivityResult,
        BaseTabHost.OnTabPreChangeListener,
        MarketEventListener {

    private static final String TAG = "BaseMapActivity";

    //Our Application Context
	private static TrafficSmartApplication app;

	//Our Map View
    MapView mapview;
    //Our Map Controller
    MapController mc;
    //Our Map Overlay for showing markers
    private MapMarkerOverlay overlay;
    //Pending delayed centering of the map
    CenterMapPosition centerMapPosition;
    //Map location and zoom to resume from (on pause)
    GeoPoint resumePoint;
    int resumeZoom;
    //Locations that are closer together than this distance will be grouped
    private int groupDistance;
    //When showing all markers, zoom in until distance between points is less than
    //this zoom level to use for displaying the pointer on the map
    private int showAllZoom;
    
    //Flag to indicate if we are using our custom MyLocationOverlay
    private boolean useMyLocation;
    //Flag to indicate if we are using a compass overlay
    private boolean useCompass;
    //The MyLocationOverlay to use for "My Location" and "Compass" overlays
    private AutoFollowLocationOverlay mMyLocationOverlay;
    /**
     * Static, so it is shared by every map activity. getMyLocation() can fall back to a fix that
     * another instance received.
     */
    private static Location lastKnownLocation;
    
    //The state of this activity (paused or running)
    private boolean activityPaused;

    private int resultCode;
    private Intent resultIntent;
    
    //Override startActivity to pass off to group class
    @Override
    public void startActivity(Intent intent) {
        // Inside a BaseActivityGroup the group starts the activity, so the new screen stays
        // embedded in the group.
        if (getParent() instanceof BaseActivityGroup) {
            getParent().startActivity(intent);
        } else {
            super.startActivity(intent);
        }
    }

    @Override
    public void startActivityForResult(Intent intent, int requestCode) {
        if (getParent() instanceof BaseActivityGroup) {
            getParent().startActivityForResult(intent, requestCode);
        } else {
            super.startActivityForResult(intent, requestCode);
        }
    }

    //Called when this activity is created
    public final void onCreate(Bundle b, int map_resid) {
    	MyLog.v(getClass().getSimpleName(), "onCreate");

        // The application is cached once in a static field and shared by all instances. It is set
        // before super.onCreate so the lifecycle hooks below can use it.
        if(app == null) {
            app = (TrafficSmartApplication) getApplicationContext();        	
        }
        
        super.onCreate(b);
        app.onActivityCreated(this, b);
        
        resultCode = RESULT_CANCELED;
        resultIntent = null;
        resumePoint = null;

        //Initialize our instance vars
        mMyLocationOverlay = null;
        useMyLocation = false;
        useCompass = false;
        
        //Getting and initialization of the mapview from resources
        mapview = (MapView) findViewById(map_resid);
        if(mapview == null) {
            throw new IllegalArgumentException("mapview not found at resid: " + map_resid);
        }
        
        //Initialize our map distance/zoom info
        int showAllZoom = Integer.parseInt(getString(R.string.config_show_all_zoom));
        //The group distance is scaled depending on the pixel density of the screen
        //This scaling is done so that roughly the same number of markers get grouped for all screen sizes
        DisplayMetrics metrics = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(metrics);
        // Scaled by screen density and truncated by the int cast. For example, density 1.5 and a
        // configured 20 give 30 pixels.
        int groupDistance = (int)(metrics.density * Integer.parseInt(getString(R.string.config_group_distance)));

        //Get the map controller
        mc = mapview.getController();

        //Initialize map overlays
        overlay = new MapMarkerOverlay(getResources().getDrawable(R.drawable.mapmarker), mapview, groupDistance, showAllZoom);
        overlay.setBalloonTapListener(this);
        overlay.setShadow(false);
        mapview.getOverlays().add(overlay);
                
        // Boolean.valueOf is true only for "true", ignoring case. Any other string hides the zoom
        // controls.
        mapview.setBuiltInZoomControls(Boolean.valueOf(getString(R.string.config_map_show_zoom)));
        
        // Counts as paused until the first onResume. refreshMyLocationOverlay() therefore creates
        // the overlay but defers turning on location and compass updates.
        activityPaused = true;
    }
    
    @Override
    public void onCreate(Bundle b) {
    	// onCreate(Bundle, int) is the real entry point, so subclasses must not call super here.
    	throw new IllegalArgumentException("BaseMapActivity onCreate must be overriden!");
    }
    
    @Override
    protected void onStart() {
        MyLog.v(getClass().getSimpleName(), "onStart");

        super.onStart();
        app.onActivityStarted(this);
        
        //Check if we need to call onSizeChanged to force the map to draw itself
        if (mapview.getWidth() != 0) {
            //Force call onSizeChanged with exiting height and width parameters
            mapview.onSizeChanged(mapview.getWidth(), mapview.getHeight(), mapview.getWidth(), mapview.getHeight());
        }
    }
    
    @Override
    protected void onResume() {
        MyLog.v(getClass().getSimpleName(), "onResume");

        super.onResume();
        app.onActivityResumed(this);
                
        //Enable Traffic
        mapview.setTraffic(app.isShowTrafficLayer());
        
        //Enable my location/compass overlay if necessary/possible
        //Sometimes, we may not be able to succeed with requested operation
        if (mMyLocationOverlay != null) {
            // If enabling fails, it is explicitly disabled so the overlay is left in a consistent
            // off state.
            if (useMyLocation && !mMyLocationOverlay.enableMyLocation()) {
                mMyLocationOverlay.disableMyLocation();
            }
            if (useCompass && !mMyLocationOverlay.enableCompass()) {
                mMyLocationOverlay.disableCompass();                
            }
        }

        //Resume at the last location we were at (if we have one)
        if (resumePoint != null) {
            mc.setCenter(resumePoint);
            mc.setZoom(resumeZoom);
        }
        
        activityPaused = false;
    }


    @Override
    protected void onPause() {
        MyLog.v(getClass().getSimpleName(), "onPause");
        super.onPause();
        app.onActivityPaused(this);
        
        //Disable my location/compass overlay while paused
        if (mMyLocationOverlay != null) {
                // Location and compass updates stop while in the background. useMyLocation and
                // useCompass are kept so onResume turns them back on.
                mMyLocationOverlay.disableMyLocation();
                mMyLocationOverlay.disableCompass();                
        }
        
      	//Hide the zoom buttons before going to background
        hideZoomButtonController();
        
        //Remember the last location we were at
        resumePoint = mapview.getMapCenter();
        resumeZoom =  mapview.getZoomLevel();
                
        activityPaused = true;
    }

    //Called after onPause was called and the activity is no longer visible to the user
    @Override
    protected void onStop() {
        MyLog.v(getClass().getSimpleName(), "onStop");

        super.onStop();
        app.onActivityStopped(this);
    }
    
    //Called just before this activity is about to be destroyed
    @Override
    protected void onDestroy() {
        MyLog.v(getClass().getSimpleName(), "onDestroy");

        super.onDestroy();
        app.onActivityDestroyed(this);
    }
    
    Context getDialogContext() {
    	MyLog.v(TAG, "parent is BAG: " + (getParent() instanceof BaseActivityGroup));
    	// When embedded in a BaseActivityGroup, dialogs are built against the group rather than
    	// this child.
    	return getParent() instanceof BaseActivityGroup ? getParent() : this;
    }
    
    //Start a child activity through the parent activity group
    void startChildActivity(Intent i) {
        ((BaseActivityGroup) getParent()).startChildActivity(i);
    }
    
    //Start a child activity for a result through the parent activity group
    void startChildActivityForResult(Intent i, int requestCode) {
        ((BaseActivityGroup) getParent()).startChildActivityForResult(i, requestCode);
    }
    
    /**
     * This is called by a child activity to indicate that it has completed with
     * the given result.
     * @param resultCode
     */
    void setChildResult(int resultCode, Intent data) {
        // Also kept locally so the group can read the result through getResultCode() and
        // getResultIntent().
        setResult(resultCode, data);
        this.resultCode = resultCode;
        this.resultIntent = data;
    }

    void setChildResult(int resultCode) {
        setResult(resultCode);
        this.resultCode = resultCode;
        this.resultIntent = null;
    }
    
    // Called when a map button is clicked (set by attribute in layout xml)
    public void toggleTraffic(View v) {
        // The new state is stored in the application, so other map activities pick it up in their
        // onResume.
        boolean show = !app.isShowTrafficLayer();
        mapview.setTraffic(show);
        app.setShowTrafficLayer(show);
    }

    public int getResultCode() {
        return resultCode;
    }   

    public Intent getResultIntent() {
        return resultIntent;
    }   

    public void sendActivityResult(int requestCode, int resultCode, Intent data) {
        onActivityResult(requestCode, resultCode, data);        
    }

    //Clients of the BaseMapActivity class must override and return true if they can draw a route
    protected boolean isRouteDisplayed() {
        return false;
    }

    /**
     * Overriden by subclasses to do something about the tap
     * (Can leave this method empty to do nothing)
     */
    @Override
    public void onBalloonTap(int index, MyOverlayItem item) {
        //Do nothing
    }    
    
    /**
     * Remembers the given location as the last known location
     *
     * @param location
     */
    @Override
    public void onLocationChanged(Location location) {
        lastKnownLocation = location;        
    }
    
    @Override
    public void onBackPressed() {
        // Inside an ActivityGroup, back handling is delegated to the group.
        if (getParent() instanceof ActivityGroup) {
            getParent().onBackPressed();
        } else {
            super.onBackPressed();
        }
    }
    
    /**
     * Walks up the parent chain to the nearest TabActivity. Nothing happens if there is none. A
     * BaseTabHost listener may still veto the switch.
     */
    public void setParentTab(int idx_tab) {
        Activity parent = getParent();
        
        while (parent != null) {
            if (parent instanceof TabActivity) {
                ((TabActivity)parent).getTabHost().setCurrentTab(idx_tab);
                break;
            }
            parent = parent.getParent();
        }
    }

    
    @Override
    public boolean onTabPreChanged(int fromIndex, int toIndex) {
        // By default a tab change is allowed. Subclasses return false to block it.
        return true;
    }

       
    public final void hideZoomButtonController() {
    	mapview.getZoomButtonsController().setVisible(false);
    }
    
    public final void setBuiltInZoomControls(boolean displayZoomControls) {
        mapview.setBuiltInZoomControls(displayZoomControls);
    }
    
    public final void setTraffic(boolean displayTraffic) {
        mapview.setTraffic(displayTraffic);
    }

    /**
     * Refreshes our my location/compass overlay, depending on the current configuration
     */
    private final void refreshMyLocationOverlay() {        
        //Check if we are to create the MyLocationOverlay for My Location and Compass
        if (!useMyLocation && !useCompass) {
            //We are to disable our My Location/Compass overlays
            if (mMyLocationOverlay != null) {
                // While paused, onPause has already disabled the updates.
                if (!activityPaused) {
                    mMyLocationOverlay.disableMyLocation();
                    mMyLocationOverlay.disableCompass();
                }
                mapview.getOverlays().remove(mMyLocationOverlay);
                mMyLocationOverlay = null;
            }
        } else {
            //Check if we need to first create the overlay
            if (mMyLocationOverlay == null) {
                // Created lazily the first time either location or compass is requested. It is
                // removed again once both are off.
                mMyLocationOverlay = new AutoFollowLocationOverlay(getApplicationContext(), mapview);
                mMyLocationOverlay.setLocationListener(this);
                mapview.getOverlays().add(mMyLocationOverlay);
                mapview.postInvalidate();
            }

            //Check if we are to enable My Location now
            if (!activityPaused) {
                // While paused, enabling is left to onResume. The one switched off is disabled.
                if (!useMyLocation || !mMyLocationOverlay.enableMyLocation()) {
                    mMyLocationOverlay.disableMyLocation();
                }
                if (!useCompass || !mMyLocationOverlay.enableCompass()) {
                    mMyLocationOverlay.disableCompass();                
                }
            }
        }        
    }
    
    /**
     * Gets my current location, either from the My Location overlay or from the last known location
     * This could return null
     * 
     * @return My current location
     */
    public final GeoPoint getMyLocation() {
        GeoPoint mylocation = null;
        
        //Check if my location is being displayed, and if so, get the location from the my location overlay
        if (useMyLocation) {
            // useMyLocation being true means the overlay exists, because
            // refreshMyLocationOverlay() creates it.
            mylocation = mMyLocationOverlay.getMyLocation();
        }

        //Check if mylocation is null (no location fix yet), then try getting last known location
        if ((mylocation == null) && (lastKnownLocation != null)) {
            //Use our last known location as the location to return
            mylocation = new GeoPoint((int)(lastKnownLocation.getLatitude() * 1E6), (int)(lastKnownLocation.getLongitude() * 1E6));
        }
        
        // Returns null when neither the overlay nor any earlier update gave a fix. The fallback
        // converts degrees to integer microdegrees; for example, 52.520008 becomes 52520008,
        // truncated toward zero.
        return mylocation;
    }

    /**
     * Enable or disable the My Location overlay based on the boolean passed in
     *
     * @param enable
     */
    public final void enableMyLocationOverlay(boolean enable){
        //Set whether we are using My Location
        useMyLocation = enable;
                
        //Refresh the My Location/Compass overlay
        refreshMyLocationOverlay();
    }
    
    /**
     * Enable or disable the compass overlay based on the boolean passed in
     *
     * @param enable
     */
    public final void enableCompassOverlay(boolean enable){
        //Set whether we are using the compass
        useCompass  = enable;
        
        //Refresh the My Location/Compass overlay
        refreshMyLocationOverlay();
    }
    
    
    /**
     * Returns a boolean indicating whether we are in the state of auto-follow to the current location
     * 
     * @return true if in auto-follow, otherwise false
     */
    public final boolean isAutoFollow() {
        // mMyLocationOverlay is non-null only while My Location or the compass is enabled.
        return mMyLocationOverlay.isAutoFollow();
    }
    
    /**
     * Toggle auto follow my location.  Allows disabling panning towards my location, but keeps
     * the My Location overlay on the map.
     * Use {@link #enableMyLocationOverlay(boolean)} to enable/disable the overlay entirely
     * 
     * @param autoFollow true to auto-follow current location, otherwise false
     */
    public final void setAutoFollow(boolean autoFollow) {
        mMyLocationOverlay.setAutoFollow(autoFollow);
    }

    
    /**
     * Center map on geopoint with provided latitude and longitude in degrees
     * 
     * @param latitude latitude in degrees
     * @param longitude longitude in degrees
     */
    public final void setMapCenter(double latitude, double longitude) {
        //Set the center of the map
        setMapCenter(new GeoPoint((int)(latitude * 1E6), (int)(longitude * 1E6)));
    }
    
    /**
     * Center map on geopoint with provided geopoint
     * 
     * @param gp the geopoint
     */
    public final void setMapCenter(GeoPoint gp) {
        // An explicit center cancels any pending delayed centering from setInitMapCenter, so it
        // cannot pull the map back afterwards.
        if (centerMapPosition != null) {
        	//Remove the previous Runnable for centering
        	app.removeRunnable(centerMapPosition);
        	centerMapPosition = null;        	
        }
        // Set while paused (a result from another screen), it is not undone by onResume.
        resumePoint = null;
        mc.animateTo(gp);
    }
    
    /**
     * Sets the map zoom to the included value
     * 
     * @param zoom the mapview zoom level
     */
    public final void setMapZoom(int zoom) {
        //Set the zoom
        mc.setZoom(zoom);        
    }
    
    /**
     * Center map on geopoint with provided latitude and longitude in degrees
     * 
     * @param latitude latitude in degrees
     * @param longitude longitude in degrees
     */
    public final void setInitMapCenter(double latitude, double longitude) {
        //Set the center of the map
        setInitMapCenter(new GeoPoint((int)(latitude * 1E6), (int)(longitude * 1E6)));
    }

    /**
     * Center map on geopoint
     * 
     * @param gp geopoint
     */
    public final void setInitMapCenter(GeoPoint gp) {
        //Center the map immediately
        mc.setCenter(gp);
        
        //Center on the new point (later)
        if (centerMapPosition != null) {
        	//Remove the previous Runnable for centering
        	app.removeRunnable(centerMapPosition);
        }
        // The map is centered immediately and then animated to the same point after 500 ms. Only
        // the latest pending recenter is kept; earlier ones are removed.
        centerMapPosition = new CenterMapPosition(gp);
        app.postRunnableDelayed(centerMapPosition, 500L);        
    }

    /**
     * Delayed recenter posted through the application. It applies its stored point when run.
     */
    private class CenterMapPosition implements Runnable {
    	//For holding the latest initial map center
    	GeoPoint pt;
    	
    	CenterMapPosition(GeoPoint pt) {
    		this.pt = pt;
    	}
    	
    	@Override
        public void run() {
    		//Remove our run
    		if (centerMapPosition == this) {
    			// The field is cleared only if it still refers to this run, so a newer pending
    			// recenter is not dropped.
    			centerMapPosition = null;
    		}    		
    		
    		mc.animateTo(pt);
        }
    }
    
    /**
     * Set whether the balloon is displayed with a shadow or not
     * 
     * @param shadow true to display a shadow, otherwise false
     */
    public final void setOverlayBalloonShadow(boolean shadow) {
        overlay.setShadow(shadow);
    }

    /**
     * Sets our OverlayItems
     * 
     * @param overlaylist a list of our respective OverlayItems
     */
    public final void setOverlayItems(List<MyOverlayItem> overlaylist) {
        //If overlay list is null, make it the empty list
        if (overlaylist == null) {
            // Null is treated as an empty list, which clears all markers.
            overlaylist = Collections.emptyList();
        }
        
        //Set our overlay focus to null if the new item to be set does not contain the current focus
        MyOverlayItem curfocus = overlay.getFocus();  
        // With no current focus, curfocus is null. A list without null entries then also resets
        // focus to null.
        if (!overlaylist.contains(curfocus)) {
            overlay.setFocus(null);
        }

        //Update our markers
        overlay.setOverlayList(overlaylist);
        
        //Only call populateNow() if overlay size is non-zero
        if (!overlaylist.isEmpty()) {
            overlay.populateNow();
        }
        
        //Ensure our overlay is refreshed
        overlay.refresh();
        
        mapview.postInvalidate();        
    }

    /**
     * Set the map overlay item to be focused
     * A negative index hides the balloon
     * 
     * @param idxFocus
     */
    public final void setFocusOverlayItem(int idxFocus) {
        //Check the range of our focus selection
        if (idxFocus >= 0) {
            //Set just this item as the focus
            MyOverlayItem item = overlay.getOverlayList().get(idxFocus);
            // idxFocus must be below the list size, or get() throws.
            overlay.setFocus(item);
            
            //Update the focus item to create the balloon
            overlay.refresh();

            //Update the mapview
            mapview.postInvalidate();
        } else {
            //Our request is for no selection
            overlay.hideBalloon();
        }        
    }
    
    /**
     * @return the focused item of the map marker overlay
     */
    public final MyOverlayItem getFocusOverlayItem() {
        return overlay.getFocus();
    }

    /**
     * Set the marker focus listener for any marker selection/unselection events
     * 
     * @param markerFocusListener the MarkerFocusListener if defined, otherwise null
     */
    public final void setMarkerFocusListener(MapMarkerOverlay.MarkerFocusListener markerFocusListener) {
    	overlay.setMarkerFocusListener(markerFocusListener);
    }

    /**
     * The billing callbacks default to no-ops. Subclasses override the ones they need.
     */
    @Override
    public void onBillingSupported(boolean supported) {
        //Do nothing
    }

    @Override
    public void onPurchaseStateChange(Consts.PurchaseState purchaseState,
            String itemId, int quantity, long purchaseTime,
            String developerPayload) {
        //Do nothing
    }

    @Override
    public void onRequestPurchaseResponse(BillingService.RequestPurchase request,
            Consts.ResponseCode responseCode) {
        //Do nothing
    }

    @Override
    public void onRestoreTransactionsResponse(BillingService.RestoreTransactions request,
            Consts.ResponseCode responseCode) {
        //Do nothing
    }    

}
