/*
 * Shows a map of the current city's cameras and those of nearby cities, lets the user pick a
 * route, and edits that route's ordered camera list in place. refreshOverlay rebuilds the markers
 * in a fixed order: every city, then nearby cameras not in the route, then route cameras by
 * position. getRouteSelection and setRouteSelection depend on that order because they count only
 * RouteOverlayItem entries. currentRoute.getList() and currentRouteData are kept parallel, so each
 * edit changes both at the same index. Edits are stored by updateCurrentRoute, either when
 * returning to route selection or when the user agrees to save on a tab change.
 */
package com.prideza.trafficsmart;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageButton;
import android.widget.TextView;
import android.widget.Toast;

import com.prideza.trafficsmart.framework.ContentView;
import com.prideza.trafficsmart.framework.Inject;
import com.prideza.trafficsmart.framework.InjectView;
import com.prideza.trafficsmart.overlay.CameraOverlayItem;
import com.prideza.trafficsmart.overlay.CityOverlayItem;
import com.prideza.trafficsmart.overlay.MapMarkerOverlay;
import com.prideza.trafficsmart.overlay.MyOverlayItem;
import com.prideza.trafficsmart.overlay.RouteOverlayItem;
import com.google.android.maps.GeoPoint;
import com.google.android.maps.OverlayItem;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;

@ContentView(R.layout.manageroute)
public class ManageRouteActivity extends BaseMapActivity 
	implements DialogInterfaceHandler.OnDialogListener, MapMarkerOverlay.MarkerFocusListener {
	
	private static final String TAG = "ManageRouteActivity";
	
    static final int REQUEST_SELECT_ROUTE=1;
    static final int REQUEST_CHOOSE_CITY=2;
    static final int REQUEST_SLIDE_SHOW=3;
	
    static final int DIALOG_CONFIRM_CITY = 1;
    static final int DIALOG_DELETE_CAMERA     = 2;
    static final int DIALOG_SAVE_CHANGES = 3;
	
	@Inject TrafficSmartApplication app;
	@Inject CameraAdapter camera;
	@InjectView(R.id.txtRoute) TextView txtRoute;
	
	@InjectView(R.id.mapfunctionbar)        View layerMapFunctionBar;
	@InjectView(R.id.btnCameraMoveUp)       ImageButton btnCameraMoveUp;
	@InjectView(R.id.btnCameraMoveDown)     ImageButton btnCameraMoveDown;
    @InjectView(R.id.btnAddCamera)          ImageButton btnAddCamera;
	@InjectView(R.id.btnDeleteCamera)       ImageButton btnDeleteCamera;
	
	private MyRoute currentRoute;
	/**
	 * Camera records for currentRoute's keys, in the same order as currentRoute.getList() so one
	 * index addresses both; null while no route is selected.
	 */
	private List<CameraData> currentRouteData;
	private City currentCity;
	private int defaultZoom;
	private int defaultCameraZoom;
	private int nearbyDistance;
	private int maxCameraInList;
	private List<City> cities;
	/**
	 * Cameras of every city near currentCity, sorted; rebuilt by setCurrentCity and used by
	 * refreshOverlay for the non-route markers.
	 */
	private List<CameraData> data;
	/**
	 * layer data is a tiny wrapper that adapts the data into a format that MapMarkerOverlay recognizes
	 */
	private ArrayList<MyOverlayItem> overlayitems;
	private boolean favourite;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		
        super.onCreate(savedInstanceState, R.id.mapview);
		
		// Zoom levels, neighbour radius and route size limit come from string resources parsed as
		// integers, so a non-numeric resource makes Integer.parseInt throw here.
		defaultZoom = Integer.parseInt(getString(R.string.config_default_zoom));
		defaultCameraZoom = Integer.parseInt(getString(R.string.config_default_slideshow_zoom));
		nearbyDistance = Integer.parseInt(getString(R.string.config_nearby_city_distance));
		maxCameraInList = Integer.parseInt(getString(R.string.config_max_camera_in_list));
		
        setCurrentCity(app.getCurrentCity());
		enableMyLocationOverlay(true);
	
		setMarkerFocusListener(this);
		// Passing null hides the function bar until a marker gets focus.
		onMarkerFocusChanged(null);
	}

	@Override
	protected void onResume() {
		super.onResume();

		City newcity = app.getCurrentCity();
		// The application's city may differ from currentCity after this activity was paused; only
		// a different code triggers the rebuild.
		if (!currentCity.getCode().equals(newcity.getCode()))
			setCurrentCity(newcity);
		
		// With no route chosen, route selection is deferred through app.postRunnable instead of
		// being started inside onResume.
		if (currentRoute == null)
			app.postRunnable(new Runnable() {
				
				@Override
				public void run() {
					requestSelectRoute();
				}
			});
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		if (resultCode == Activity.RESULT_OK)
		switch (requestCode) {
		case REQUEST_SELECT_ROUTE:
			// Index 0 stands for the favourites list; any other index n picks
			// app.getMyRoutes().get(n - 1), so 3 selects the third saved route. A missing extra
			// gives -1 and nothing changes.
			int idx = data.getIntExtra("selectedroute", -1);
			if (idx >= 0) {
				MyRoute r = null;
				if (idx == 0) r = app.getFavouriteAsMyRoute();
				else r = app.getMyRoutes().get(idx - 1);
				setCurrentRoute(r);
				if (!r.getList().isEmpty())
					setRouteSelection(0);
			}
			break;
			
		case REQUEST_CHOOSE_CITY:
			if (resultCode == Activity.RESULT_OK) {
				MyLog.v(TAG, "selectedcity: " + data.getStringExtra("selectedcity"));
				City newcity = camera.findCity(data.getStringExtra("selectedcity"));
				MyLog.v(TAG, "newcity: " + newcity);
				// The selection is read before setCurrentCity rebuilds the overlay, because the
				// rebuilt items are new objects and the focus can only be restored by route
				// position.
				int selectedIdx = getRouteSelection();

				if (newcity != null)
					setCurrentCity(newcity);
				setRouteSelection(selectedIdx);
				setMapCenter(currentCity.getLat(), currentCity.getLon());
				setMapZoom(defaultZoom);
			}
			break;
			
		case REQUEST_SLIDE_SHOW:
			// The slide show returns the index it ended on; a missing extra gives -1, which clears
			// the focus through setRouteSelection.
			int index = data.getIntExtra("selectedindex", -1);
			setRouteSelection(index);
			break;
		}
		
		MyLog.v(TAG, "onActivityResult: " + requestCode + ", " + resultCode + ", " + data);
	}
	
	protected void requestSelectRoute() {
		startChildActivityForResult(new Intent(this, SelectRouteActivity.class), REQUEST_SELECT_ROUTE);
	}

	/**
	 * Loads the route's camera records through app.findCameras, centres the map on the first found
	 * camera at defaultCameraZoom, or on the city at defaultZoom when none was found, rebuilds the
	 * overlay and focuses route camera 0. Passing null clears the route and leaves only city and
	 * nearby camera markers.
	 */
	protected final void setCurrentRoute(MyRoute route) {
		currentRoute = route;
		
		if (currentRoute != null) {
			currentRouteData = new ArrayList<CameraData>();
			app.findCameras(currentRoute.getList(), currentRouteData);

			txtRoute.setText(currentRoute.getName());
			if (currentRouteData.isEmpty()) {
				Toast.makeText(this, R.string.emptycameralist, Toast.LENGTH_SHORT).show();
				setMapCenter(currentCity.getLat(), currentCity.getLon());
				setMapZoom(defaultZoom);
			} else {
				CameraData d = currentRouteData.get(0);
				setMapCenter(Double.parseDouble(d.getLatitude()), Double.parseDouble(d.getLongitude()));
				setMapZoom(defaultCameraZoom);
			}
			refreshOverlay();
			
			if (!currentRouteData.isEmpty())
				setRouteSelection(0);
		} else {
			currentRouteData = null;
			refreshOverlay();
		}
	}
	
	/**
	 * Stores the city in the application too, then gathers the cameras of every city returned by
	 * getNeighborhoodCities within nearbyDistance into a fresh sorted list and rebuilds the
	 * overlay; currentRoute is left as it is.
	 */
	private final void setCurrentCity(City city) {
		app.setCurrentCity(city);
		currentCity = city;
		cities = camera.getNeighborhoodCities(currentCity.getLat(), currentCity.getLon(), nearbyDistance);
		data = new ArrayList<CameraData>();
		for (City c : cities)
			camera.findCityCameras(c.getCode(), data);
		Collections.sort(data);
		refreshOverlay();
	}
	
	/**
	 * Returns the focused marker's position among RouteOverlayItem entries only. That position
	 * matches its index in the route list because refreshOverlay adds route items in list order.
	 * Gives -1 when nothing or a non-route marker is focused. The comparison is by identity, so a
	 * focused item from an older overlayitems list is not found.
	 */
	private final int getRouteSelection() {
		OverlayItem item = getFocusOverlayItem();
		int sz = overlayitems.size();
		int idx = 0;
		for (int i = 0; i < sz; ++ i) {
			OverlayItem o = overlayitems.get(i);
			if (o instanceof RouteOverlayItem) {
				if (o == item) return idx; 
				else ++ idx;
			}
		}
		return -1;
	}
	
	/**
	 * Turns a route position into an index in overlayitems by counting RouteOverlayItem entries,
	 * then focuses that item and centres the map on it. With 5 city items, 40 camera items and
	 * position 2, the count reaches 0 at overlay index 47, which gets the focus. A position past
	 * the route's end focuses -1 and leaves the map where it is.
	 */
	protected final void setRouteSelection(int idx) {
		MyLog.v(TAG, "setRouteSelection: " + idx);
		if (idx >= 0) {
			int focusIdx = -1;
			GeoPoint pt = null;
			int sz = overlayitems.size();
			for (int i = 0; i < sz; ++ i) {
				MyOverlayItem item = overlayitems.get(i);
				if (item instanceof RouteOverlayItem) {
					if (idx -- <= 0) {
						focusIdx = i;
						pt = item.getPoint();
						break;
					}
				}
			}
			MyLog.v(TAG, "focusIdx: " + focusIdx);
			setFocusOverlayItem(focusIdx);
			if (pt != null) setMapCenter(pt);
		} else setFocusOverlayItem(-1);
	}
	
	private final void refreshOverlay() {
		// A new list is built on every call, so earlier item references no longer match the focus
		// lookups.
		overlayitems = new ArrayList<MyOverlayItem>();
		
		for (City c : camera.cities())
			overlayitems.add(app.createCityOverlayItem(c));

		// Cameras already in the route are left out of the nearby layer so each appears once, as a
		// numbered route marker. They are matched by CameraKey strings built from city code and
		// ID.
		HashSet<String> routecam = new HashSet<String>();
		if (currentRoute != null) {
			for (CameraKey key : currentRoute.getList())
				routecam.add(key.getKey());
		}
		
		for (CameraData d : data) {
			String key = new CameraKey(d.getCityCode(), d.getID()).getKey();
			if (!routecam.contains(key))
				overlayitems.add(app.createCameraOverlayItem(d));
		}
		
		if (currentRoute != null) {
			// Each route marker gets its list position as the number passed to
			// createRouteOverlayItem.
			int idx = 0;
			for (CameraData d : currentRouteData)
				overlayitems.add(app.createRouteOverlayItem(d, idx ++));
		}

		MyLog.v(TAG, "overlay item size: " + overlayitems.size());
		setOverlayItems(overlayitems);
	}
	
	/**
	 * Saves edits to the current route without asking, clears it, then opens route selection.
	 */
	public void enterRouteManagement(View v) {
		MyLog.v(TAG, "enterRouteManagement");
		updateCurrentRoute();
		setCurrentRoute(null);
		startChildActivityForResult(new Intent(this, SelectRouteActivity.class), REQUEST_SELECT_ROUTE);
	}
	
	public void runSlideShow(View v) {
		if (currentRoute.getList().isEmpty())
			Toast.makeText(this, R.string.emptycameralist, Toast.LENGTH_SHORT).show();
		else {
			// Starts from the focused route camera, located by its key in the route list, or from
			// the first camera when no route stop is focused. The route travels as the string
			// produced by CameraKey.stringifyList.
			int startIdx = 0;
			MyOverlayItem item = getFocusOverlayItem();
			if (item != null && item instanceof RouteOverlayItem) {
				CameraKey key = new CameraKey(((RouteOverlayItem)item).getKey());
				int idx = currentRoute.getList().indexOf(key);
				if (idx >= 0)
					startIdx = idx;
			}
			MyLog.v(TAG, "runSlideShow: " + currentRoute.getName() + ", startIdx: " + startIdx);
			Intent intent = new Intent(getApplicationContext(), SlideShowActivity.class)
				.putExtra("route", CameraKey.stringifyList(currentRoute.getList()))
				.putExtra("startidx", startIdx);
			startActivityForResult(intent, REQUEST_SLIDE_SHOW);
		}
	}
	
	private final void cloneCurrentRoute() {
		currentRoute = currentRoute.clone();
		currentRouteData = new ArrayList<CameraData>(currentRouteData);
	}
	
	/**
	 * Reloads currentRouteData from the keys, then writes the route back. A favourites route
	 * replaces the favourites list; any other replaces the first saved route with the same name.
	 * If no saved route has that name, nothing is stored.
	 */
	private final void updateCurrentRoute() {
		currentRouteData = new ArrayList<CameraData>();
		app.findCameras(currentRoute.getList(), currentRouteData);
		if (!currentRoute.isFavourite()) {
			int idx = 0;
			List<MyRoute> myroutelist = app.getMyRoutes();
			for (MyRoute r : myroutelist) {
				if (r.getName().equals(currentRoute.getName())) {
					myroutelist.set(idx, currentRoute);
					app.setMyRoutes(myroutelist);
					break;
				} else ++ idx;
			}
		} else {
			app.setFavourites(currentRoute.getList());
		}
	}
	
	public void selectCity(View v) {
		MyLog.v(TAG, "selectCity");
		Intent intent = new Intent(getApplicationContext(), SelectCityActivity.class)
			.putExtra("currentcity", currentCity.getCode());
		GeoPoint pt = getMyLocation();
		if (pt != null) {
			// GeoPoint holds microdegrees, so dividing by 1e6 gives degrees: 51500000 becomes
			// 51.5. The location is sent as "lat,lon" text.
			double lat = pt.getLatitudeE6() / 1e6;
			double lon = pt.getLongitudeE6() / 1e6;
			intent.putExtra("mylocation", lat + "," + lon);
		}
		startActivityForResult(intent, REQUEST_CHOOSE_CITY);
	}
	
	public void showMyLocation(View v) {
		MyLog.v(TAG, "showMyLocation");
		GeoPoint p = getMyLocation();
		if (p != null) setMapCenter(p);
		else Toast.makeText(this, R.string.location_in_progress, Toast.LENGTH_SHORT).show();
	}

	public void mapAddCamera(View v) {
		MyLog.v(TAG, "mapAddCamera");
		// A route holds at most maxCameraInList cameras.
		if (currentRoute.getList().size() >= maxCameraInList)
			Toast.makeText(
					this, getString(R.string.toomanycamerasinlist, maxCameraInList), Toast.LENGTH_SHORT).show();
		else {
			// Only a focused nearby camera can be added. It is appended to both parallel lists, so
			// it becomes the last stop, and refreshOverlay moves it from the nearby layer to the
			// route layer. If findCamera returns null, nothing is added.
			MyOverlayItem item = getFocusOverlayItem();
			if (item != null && item instanceof CameraOverlayItem) {
				CameraKey key = new CameraKey(item.getKey());
				CameraData d = camera.findCamera(key.citycode, key.webid);
				if (d != null) {
					currentRoute.getList().add(key);
					currentRouteData.add(d);
					refreshOverlay();
				}
			}
		}
	}
	
	public void mapDeleteCamera(View v) {
		MyLog.v(TAG, "mapDeleteCamera");
		// The position from getRouteSelection is the same index in both the key list and
		// currentRouteData, so both are removed at it.
		int selectedIdx = getRouteSelection();
		if (selectedIdx >= 0) {
			currentRoute.getList().remove(selectedIdx);
			currentRouteData.remove(selectedIdx);
			refreshOverlay();
		}
	}
	
	/**
	 * Swaps the focused stop with the one after it in both lists, so nothing happens for the last
	 * stop. The focus is set again after refreshOverlay because the rebuilt items are new objects.
	 */
	public void mapCameraMoveUp(View v) {
		MyLog.v(TAG, "mapCameraMoveUp");
		int selectedIdx = getRouteSelection();
		if (selectedIdx >= 0 && selectedIdx + 1 < currentRoute.getList().size()) {			
			CameraKey key = currentRoute.getList().get(selectedIdx);
			currentRoute.getList().set(selectedIdx, currentRoute.getList().get(selectedIdx + 1));
			currentRoute.getList().set(selectedIdx + 1, key);
			CameraData d = currentRouteData.get(selectedIdx);
			currentRouteData.set(selectedIdx, currentRouteData.get(selectedIdx + 1));
			currentRouteData.set(selectedIdx + 1, d);
			refreshOverlay();
			setRouteSelection(selectedIdx + 1);
		}
	}
	
	/**
	 * Swaps the focused stop with the one before it in both lists; nothing happens for the first
	 * stop.
	 */
	public void mapCameraMoveDown(View v) {
		MyLog.v(TAG, "mapCameraMoveDown");
		int selectedIdx = getRouteSelection();
		if (selectedIdx > 0) {
			CameraKey key = currentRoute.getList().get(selectedIdx);
			currentRoute.getList().set(selectedIdx, currentRoute.getList().get(selectedIdx - 1));
			currentRoute.getList().set(selectedIdx - 1, key);
			CameraData d = currentRouteData.get(selectedIdx);
			currentRouteData.set(selectedIdx, currentRouteData.get(selectedIdx - 1));
			currentRouteData.set(selectedIdx - 1, d);
			refreshOverlay();
			setRouteSelection(selectedIdx - 1);
		}
	}

	@Override
	public void onDialogClick(int type, Object tag, DialogInterface dialog, int whichButton) {
		// tag is the dialog's payload: the City to switch to for DIALOG_CONFIRM_CITY, or the
		// target tab index, or null, for DIALOG_SAVE_CHANGES.
		switch (type) {
		case DIALOG_CONFIRM_CITY:
		    if (whichButton == DialogInterface.BUTTON_POSITIVE) {
		    	setCurrentCity((City)tag);
		    	setMapCenter(currentCity.getLat(), currentCity.getLon());
				setMapZoom(defaultZoom);
		    }
			break;
			
		case DIALOG_SAVE_CHANGES:
		    if (whichButton == DialogInterface.BUTTON_POSITIVE)
		    	updateCurrentRoute();
		    // The route is cleared whether or not updateCurrentRoute ran.
		    setCurrentRoute(null);
		    // no target tab: go back to route selection
		    if(tag == null)
				startChildActivityForResult(new Intent(this, SelectRouteActivity.class), REQUEST_SELECT_ROUTE);
		    else setParentTab((Integer)tag);
			break;
		}
		
		dialog.dismiss();
	}

	@Override
	public void onDialogCancel(int type, Object tag, DialogInterface dialog) {
		switch(type) {
		case DIALOG_SAVE_CHANGES:
			// cancelling is handled like answering "no"
			onDialogClick(type, tag, dialog, DialogInterface.BUTTON_NEGATIVE);
			break;
		}
	}

	@Override
	public boolean onTabPreChanged(int fromIndex, int toIndex) {
		boolean pass = true;
		MyLog.v(TAG, "onTabPreChanged: " + fromIndex + " -> " + toIndex);
		
		if (currentRoute != null) {
			if (app.isFreeTrialExpired()) setCurrentRoute(null);
			else {
				DialogInterfaceHandler listener = new DialogInterfaceHandler(DIALOG_SAVE_CHANGES, toIndex, this);
		        new AlertDialog.Builder(getDialogContext())
			        .setMessage(getString(R.string.savechangesprompt))
		            .setPositiveButton(R.string.button_yes, listener)
		            .setNegativeButton(R.string.button_no, listener)
		            .show();
		        pass = false;
			}
		}
		return pass;
	}
	
	@Override
	public void onBalloonTap(int index, MyOverlayItem item){
		if (item instanceof CityOverlayItem) {
			String code = ((CityOverlayItem)item).getKey();
			MyLog.v(TAG, "tap on : " + code);
			City city = camera.findCity(code);
			if (city != null) {
				DialogInterfaceHandler listener = new DialogInterfaceHandler(DIALOG_CONFIRM_CITY, city, this);
		        new AlertDialog.Builder(getDialogContext())
			        .setMessage(getString(R.string.show_camera_prompt, city.getName()))
		            .setPositiveButton(R.string.button_yes, listener)
		            .setNegativeButton(R.string.button_no, listener)
		            .show();
			}
		} else if (item instanceof CameraOverlayItem) {
			String code = ((CameraOverlayItem)item).getKey();
			MyLog.v(TAG, "tap on : " + code);
			startActivity(new Intent(getApplicationContext(), ShowCameraActivity.class)
				.putExtra("camera", code));
		} else if (item instanceof RouteOverlayItem) {
			runSlideShow(null);
		}
	}

	@Override
	public void onMarkerFocusChanged(MyOverlayItem item) {
		MyLog.v(TAG, "onMarkerFocusChanged: " + item);
		if (item instanceof RouteOverlayItem) {
			layerMapFunctionBar.setVisibility(View.VISIBLE);
			btnCameraMoveUp.setEnabled(true);
			btnCameraMoveDown.setEnabled(true);
			btnAddCamera.setVisibility(View.GONE);
			btnDeleteCamera.setVisibility(View.VISIBLE);
		} else if (item instanceof CameraOverlayItem) {
			layerMapFunctionBar.setVisibility(View.VISIBLE);
			btnCameraMoveUp.setEnabled(false);
			btnCameraMoveDown.setEnabled(false);
			btnAddCamera.setVisibility(View.VISIBLE);
			btnDeleteCamera.setVisibility(View.GONE);
		} else {
			layerMapFunctionBar.setVisibility(View.GONE);
		}
	}
}
