/*
 * Shows traffic cameras on a map around the current city, with an optional route drawn on top, and
 * lets the user pick a city, route, camera or map layers through dialogs and child activities.
 * setCurrentCity loads the cameras of every city near the chosen one into data, setCurrentRoute
 * looks up the cameras of a route, and refreshOverlay rebuilds overlayitems from both. Focus
 * helpers then work by position in that list. Child-activity results are applied at once, stored
 * in app, or held in a field until onResume, which compares app state with the fields and
 * refreshes. Dialog choices return through onDialogClick, keyed by the DIALOG_ constants.
 */
package com.prideza.trafficsmart;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import com.prideza.trafficsmart.framework.ContentView;
import com.prideza.trafficsmart.framework.Inject;
import com.prideza.trafficsmart.framework.InjectView;
import com.prideza.trafficsmart.overlay.CameraOverlayItem;
import com.prideza.trafficsmart.overlay.CityOverlayItem;
import com.prideza.trafficsmart.overlay.MyOverlayItem;
import com.prideza.trafficsmart.overlay.RouteOverlayItem;
import com.google.android.maps.GeoPoint;
import com.google.android.maps.OverlayItem;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;

@ContentView(value = R.layout.camera)
public class CameraActivity extends BaseMapActivity implements DialogInterfaceHandler.OnDialogListener
{
	private static final String TAG = "CameraActivity";
	/**
	 * Request codes passed to startActivityForResult and matched in onActivityResult.
	 */
	private static final int REQUEST_CHOOSE_CITY = 1;
	private static final int REQUEST_SLIDE_SHOW = 2;
	private static final int REQUEST_CHOOSE_CAMERA = 3;
	/**
	 * Dialog type ids given to DialogInterfaceHandler and switched on in onDialogClick.
	 */
	private static final int DIALOG_CONFIRM_CITY = 1;
	private static final int DIALOG_CHOOSE_ROUTE = 2;
	private static final int DIALOG_ADD_CAMERA = 3;
	private static final int DIALOG_LAYER = 4;
	@Inject
	TrafficSmartApplication app;
	@Inject
	CameraAdapter camera;
	private City currentCity;
	private MyRoute currentRoute;
	/**
	 * Cameras found for currentRoute, in the order findCameras added them; null whenever
	 * currentRoute is null.
	 */
	private List<CameraData> currentRouteData;
	private List<City> cities;
	/**
	 * Sorted cameras of all cities within nearbyDistance of currentCity, replaced on each
	 * setCurrentCity.
	 */
	private List<CameraData> data;
	/**
	 * The running city download, cleared when it finishes, is cancelled, or the activity pauses.
	 */
	private MyDownloadNewCityTask task;
	private int defaultZoom, defaultCameraZoom, nearbyDistance;
	/**
	 * The list last given to setOverlayItems; focus indexes are positions in it, so it must change
	 * only through refreshOverlay.
	 */
	private ArrayList<MyOverlayItem> overlayitems;
	/**
	 * Camera-layer setting as of the last check, so onResume rebuilds the overlay only when the
	 * setting changed elsewhere.
	 */
	private boolean showcam;
	/**
	 * Camera key returned by SelectCameraActivity, held until onResume focuses it after the city,
	 * route and overlay are refreshed.
	 */
	private String chosenCamera;
	@InjectView(R.id.txtroutename) TextView txtRouteName;
	@InjectView(R.id.slideshow) View btnSlideShow;
	@InjectView(R.id.mapfunctionbar) View layerMapFunctionBar;
	@InjectView(R.id.subtitle) TextView txtSubtitle;
	
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
	    super.onCreate(savedInstanceState, R.id.mapview);
	    
	    data = new ArrayList<CameraData>();
	    // The config values are string resources, so they are parsed; a non-numeric value throws
	    // NumberFormatException here.
	    defaultZoom = Integer.parseInt(getString(R.string.config_default_zoom));
	    defaultCameraZoom = Integer.parseInt(getString(R.string.config_default_slideshow_zoom));
	    nearbyDistance = Integer.parseInt(getString(R.string.config_nearby_city_distance));

	    enableMyLocationOverlay(true);

	    // setCurrentCity needs defaultZoom and nearbyDistance, so it must come after the lines
	    // above.
	    City city = app.getCurrentCity();
	    setCurrentCity(city);
	    setCurrentRoute(null, null);
	    showcam = app.isShowCameraLayer();
	}
	
	@Override
	protected void onPause()
	{
		super.onPause();
		// onCancelled also clears task, but it is set to null here as well so a later pause finds
		// nothing to cancel.
		if (task != null)
		{
			task.cancel(true);
			task = null;
		}
	}

	private final void setCurrentRoute(MyRoute r, ArrayList<CameraData> results)
	{
		setCurrentRoute(r, results, true);
	}
	
	/**
	 * A null route clears the route and hides its bar and the slide-show button. Null results make
	 * it look up the cameras from the route's key list. The slide show is offered only when at
	 * least one camera was found. followroute centres on the first camera at slide-show zoom;
	 * refreshCurrentRoute passes false to keep the view.
	 */
	private final void setCurrentRoute(MyRoute r, ArrayList<CameraData> results, boolean followroute)
	{
		if (r == null)
		{
			currentRoute = null;
			currentRouteData = null;
			layerMapFunctionBar.setVisibility(View.GONE);
			btnSlideShow.setVisibility(View.GONE);
			refreshOverlay();
		}
		else
		{
        	if (results == null)
        	{
        		results = new ArrayList<CameraData>();
        		camera.findCameras(r.getList(), results);
        	}
    		currentRoute = r;
    		currentRouteData = results;
    		layerMapFunctionBar.setVisibility(View.VISIBLE);
    		btnSlideShow.setVisibility(results.isEmpty() ? View.GONE : View.VISIBLE);
    		txtRouteName.setText(currentRoute.getName());
    		refreshOverlay();
    		if (followroute && !results.isEmpty())
    		{
    			CameraData d = results.get(0);
    		    setMapCenter(Double.parseDouble(d.getLatitude()), Double.parseDouble(d.getLongitude()));
    		    setMapZoom(defaultCameraZoom);
    		}
		}
	}
	
	/**
	 * Builds items in a fixed order: city markers, then non-route cameras (both only with the
	 * camera layer on), then route cameras numbered from 0. With 3 cities, 10 cameras and a
	 * 2-camera route, that gives 3 + 8 + 2 = 13 items, with the route at positions 11 and 12. The
	 * route-selection helpers depend on this order.
	 */
	private final void refreshOverlay()
	{
		overlayitems = new ArrayList<MyOverlayItem>();
		if (app.isShowCameraLayer())
		{
			for (City c : camera.cities())
			{
				overlayitems.add(app.createCityOverlayItem(c));
			}
			// Keys of the route cameras, skipped below so that each route camera appears once, as
			// a numbered route item.
			HashSet<String> routecam = new HashSet<String>();
	        if (currentRoute != null)
	        {
	        	for (CameraData d : currentRouteData)
	        	{
	        		routecam.add(d.getKey());
	        	}
	        }
			for (CameraData d : data)
			{
				if (!routecam.contains(d.getKey()))
				{
					overlayitems.add(app.createCameraOverlayItem(d));
				}
			}
		}
		if (currentRoute != null)
		{
			int idx = 0;
			for (CameraData d : currentRouteData)
			{
				overlayitems.add(app.createRouteOverlayItem(d, idx++));
			}
		}			
	    MyLog.v(TAG, "overlay item size: " + overlayitems.size());
	    setOverlayItems(overlayitems);
	}
	
	/**
	 * Re-reads the route from app after favourites or routes may have changed. Named routes are
	 * matched by name, and if none matches, newr stays null and the route is cleared.
	 */
	private final void refreshCurrentRoute()
	{
		if (currentRoute != null)
		{
			// Taken before the rebuild, because the rebuild replaces overlayitems and the focused
			// item.
			int routeSelection = getRouteSelection();
			if (!currentRoute.isFavourite())
			{
				String name = currentRoute.getName();
				MyRoute newr = null;
				for (MyRoute r : app.getMyRoutes())
				{
					if (r.getName().equals(name))
					{
						newr = r;
						break;
					}
				}
				setCurrentRoute(newr, null, false);
			}
			else
			{
				setCurrentRoute(app.getFavouriteAsMyRoute(), null, false);
			}
			// Selection is restored by position, so it may land on a different camera if the list
			// changed. The view is kept where it was.
			if (routeSelection >= 0)
			{
				// setRouteSelection recentres and zooms, so the current centre and zoom are saved
				// and put back afterwards.
				GeoPoint center = mapview.getMapCenter();
				int zoom = mapview.getZoomLevel();
				setRouteSelection(routeSelection);
				setMapCenter(center);
				setMapZoom(zoom);
			}
		}
	}

	/**
	 * Stores the city in app, collects the cities within nearbyDistance metres, fills data with
	 * their cameras in CameraData's natural order, then centres at the default zoom. The current
	 * route is left as it is.
	 */
	private final void setCurrentCity(City city)
	{
		app.setCurrentCity(city);
		currentCity = city;
		cities = camera.getNeighborhoodCities(currentCity.getLat(), currentCity.getLon(), nearbyDistance);
		data = new ArrayList<CameraData>();
		for (City c : cities)
		{
			camera.findCityCameras(c.getCode(), data);
		}
	    Collections.sort(data);
	    
        txtSubtitle.setText(currentCity.getName());
	    setMapCenter(currentCity.getLat(), currentCity.getLon());
	    setMapZoom(defaultZoom);
	    refreshOverlay();
	}
	
	/**
	 * Matches the key's webid against the IDs in data only, so a camera in a city outside the
	 * neighbourhood gives null.
	 */
	private final CameraData findCameraFromList(String id)
	{
		if (id != null)
		{
			String cameraid = new CameraKey(id).webid;
			for (CameraData data : this.data)
			{
				if (data.getID().equals(cameraid)) return data;
			}
		}
		return null;
	}
	
	/**
	 * Returns the focused item's position among route items only, not its overlay index: with
	 * [city, cam, route0, route1] and route1 focused, it returns 1. Returns -1 when the focus is
	 * not on a route item.
	 */
	private final int getRouteSelection()
	{
		OverlayItem item = getFocusOverlayItem();
        int idx = 0;
        for (int i = 0, sz = overlayitems.size(); i < sz; i++)
        {
        	OverlayItem o = overlayitems.get(i);
        	if (o instanceof RouteOverlayItem)
        	{
        		if (o == item) return idx;
        		idx++;
        	}
        }
        return -1;
	}
	
	/**
	 * The inverse of getRouteSelection: idx-- <= 0 hits on the idx-th route item, counting from 0.
	 * If idx is past the last route item, focusIdx stays -1, so the focus is cleared and the view
	 * is not moved.
	 */
	protected final void setRouteSelection(int idx)
	{
		MyLog.v(TAG, "setRouteSelection: " + idx);
		if (idx >= 0)
		{
			int focusIdx = -1;
			GeoPoint pt = null;
			for (int i = 0, sz = overlayitems.size(); i < sz; i++)
			{
				MyOverlayItem item = overlayitems.get(i);
				if (item instanceof RouteOverlayItem)
				{
					if (idx-- <= 0)
					{
						focusIdx = i;
						pt = item.getPoint();
						break;
					}
				}
			}
			MyLog.v(TAG, "focusIdx: " + focusIdx);
        	setFocusOverlayItem(focusIdx);
        	if (pt != null)
        	{
        		setMapCenter(pt);
        		setMapZoom(defaultCameraZoom);
        	}
		}
		else
		{
        	setFocusOverlayItem(-1);
		}
	}
	
	/**
	 * Matches the key against camera and route items and skips city markers, whose keys are city
	 * codes. With no match, the focus is cleared and the view is kept.
	 */
	protected final void setCameraSelection(String key)
	{
		MyLog.v(TAG, "setCameraSelection: " + key);
		int focusIdx = -1;
		GeoPoint pt = null;
		for (int i = 0, sz = overlayitems.size(); i < sz; i++)
		{
			MyOverlayItem item = overlayitems.get(i);
			if (item instanceof CameraOverlayItem || item instanceof RouteOverlayItem)
			{
				if (item.getKey().equals(key))
				{
					focusIdx = i;
					pt = item.getPoint();
					break;
				}
			}
		}
		MyLog.v(TAG, "focusIdx: " + focusIdx);
    	setFocusOverlayItem(focusIdx);
    	if (pt != null)
    	{
    		setMapCenter(pt);
    		setMapZoom(defaultCameraZoom);                			
    	}
	}
	
	public void toggleRoute(View v)
	{
		if (!app.hasCity())
		{
			app.promptUpgradeCity();
			return;
		}
		List<MyRoute> myroutes = app.getMyRoutes();
		// Entry 0 is "none", 1 is favourites, then routes shifted by 2; onDialogClick undoes the
		// shift with whichButton - 2 against the same myroutes passed as tag.
		String[] list = new String[myroutes.size() + 2];
		list[0] = getString(R.string.donotshow);
		list[1] = getString(R.string.favourites);
		for (int i = 2; i < list.length; i++)
		{
			list[i] = myroutes.get(i - 2).getName();
		}
		DialogInterfaceHandler listener = new DialogInterfaceHandler(DIALOG_CHOOSE_ROUTE, myroutes, this);
		Dialog d = new AlertDialog.Builder(getDialogContext())
			.setTitle(R.string.showroute)
			.setItems(list, listener)
			.setOnCancelListener(listener)
			.create();
		d.setCanceledOnTouchOutside(false);
		d.show();
	}

	public void showLayers(View v)
	{
		String[] list;
		if (app.isUpgradable() || app.hasFlow())
		{
			list = new String[] { getString(R.string.cameralayer), getString(R.string.trafficlayer) };
		}
		else
		{
			list = new String[] { getString(R.string.cameralayer) };									
		}
		// The array always has two entries, so checked[1] keeps the current traffic setting even
		// when only the camera layer is listed. The same array is the handler's tag, and
		// onDialogClick reads the choices from it.
		boolean[] checked = { app.isShowCameraLayer(), app.isShowTrafficLayer() };
		DialogInterfaceHandler listener = new DialogInterfaceHandler(DIALOG_LAYER, checked, this);
		Dialog d = new AlertDialog.Builder(getDialogContext())
			.setTitle(R.string.layers)
			.setMultiChoiceItems(list, checked, listener)
			.setPositiveButton(R.string.button_ok, listener)
			.setNegativeButton(R.string.button_cancel, listener)
			.create();
		d.setCanceledOnTouchOutside(false);
		d.show();
	}
	
	public void addCamera(View v)
	{
		MyLog.v(TAG, "addCamera");
		if (!app.hasCity())
		{
			app.promptUpgradeCity();
			return;
		}
    	MyOverlayItem item = getFocusOverlayItem();
    	if (item == null || !(item instanceof CameraOverlayItem || item instanceof RouteOverlayItem))
    	{
    		Toast.makeText(this, R.string.add_favourite_error_no_selection, Toast.LENGTH_SHORT).show();
    	}
    	else
    	{
        	// Looks in data first, then asks the adapter using the city code and web id parsed
        	// from the key. If neither finds the camera, nothing happens.
        	CameraData d = findCameraFromList(item.getKey());
        	// A route camera outside the neighbourhood list is looked up in its own city.
        	if (d == null)
        	{
        		CameraKey key = new CameraKey(item.getKey());
        		d = camera.findCamera(key.citycode, key.webid);
        	}
        	if (d != null && !app.isAllowedCity(d.getCityCode()))
        	{
        		app.promptUpgradeCountryInCamera();
        		return;
        	}
        	if (d != null)
        	{
        		app.addFavourite(d);
        		// Refreshing lets a shown favourites route pick up the new camera.
        		refreshCurrentRoute();
        	}
    		
    	}
	}
	
	public void selectCity(View v)
	{
		MyLog.v(TAG, "selectCity");
		if (!app.hasCity())
		{
			app.promptUpgradeCity();
			return;
		}
		Intent intent = new Intent(getApplicationContext(), SelectCityActivity.class)
			.putExtra("currentcity", currentCity.getCode());
		GeoPoint pt = getMyLocation();
		if (pt != null)
		{
			// GeoPoint holds microdegrees, so 1352000 becomes 1.352; the extra is sent as
			// "lat,lon".
			double lat = pt.getLatitudeE6() / 1E6;
			double lon = pt.getLongitudeE6() / 1E6;
			intent.putExtra("mylocation", lat + "," + lon);
		}
		startActivityForResult(intent, REQUEST_CHOOSE_CITY);
	}
	
	public void searchCamera(View v)
	{
		MyLog.v(TAG, "searchCamera");
		if (!app.hasCity())
		{
			app.promptUpgradeCity();
			return;
		}
		Intent intent = new Intent(getApplicationContext(), SelectCameraActivity.class)
			.putExtra("currentcity", currentCity.getCode());
		startActivityForResult(intent, REQUEST_CHOOSE_CAMERA);
	}
	
	public void showMyLocation(View v)
	{
		MyLog.v(TAG, "showMyLocation");
		GeoPoint p = getMyLocation();
		if (p != null)
		{
			mc.animateTo(p);
		}
		else
		{
			Toast.makeText(this, R.string.location_in_progress, Toast.LENGTH_SHORT).show();
		}
	}
	
	public void runSlideShow(View v)
	{
		if (currentRoute == null)
		{
			Toast.makeText(this, R.string.no_routes_selected, Toast.LENGTH_SHORT).show();
			return;
		}
		if (currentRoute.getList().isEmpty())
		{
			return;
		}
		// Starts at the focused route camera's position in the route's key list (found with
		// indexOf on a CameraKey), otherwise at 0.
		int startIdx = 0;
		{
	    	MyOverlayItem item = getFocusOverlayItem();
	    	if (item != null && item instanceof RouteOverlayItem)
	    	{
	    		CameraKey key = new CameraKey(item.getKey());
	    		int idx = currentRoute.getList().indexOf(key);
	    		if (idx >= 0)
	    		{
	    			startIdx = idx;
	    		}
	    	}
		}
		MyLog.v(TAG, "runSlideShow: " + currentRoute.getName() + ", startIdx: " + startIdx);
		Intent intent = new Intent(getApplicationContext(), SlideShowActivity.class)
			.putExtra("route", CameraKey.stringifyList(currentRoute.getList()))
			.putExtra("startidx", startIdx);
		startActivityForResult(intent, REQUEST_SLIDE_SHOW);
	}

	@Override
	protected void onResume()
	{
		super.onResume();
		// currentCity is set in onCreate, so it is never null here. The city is refreshed first
		// because it rebuilds data and the overlay. The route, the layer and any pending camera
		// focus follow, so the focus index refers to the final list.
		City newcity = app.getCurrentCity();
		if (!currentCity.getCode().equals(newcity.getCode()))
		{
			setCurrentCity(newcity);
		}
		refreshCurrentRoute();
		if (showcam != app.isShowCameraLayer())
		{
			showcam = app.isShowCameraLayer();
			refreshOverlay();
		}
		// A camera chosen in SelectCameraActivity is focused here too, after the overlay is rebuilt.
		if (chosenCamera != null)
		{
			setCameraSelection(chosenCamera);
			chosenCamera = null;
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		MyLog.v(TAG, "onActivityResult: " + requestCode + ", " + resultCode);
		switch (requestCode)
		{
		case REQUEST_CHOOSE_CITY:
			if (resultCode == RESULT_OK)
			{
				// Only stored in app; onResume sees the new code and switches city.
				City newcity = camera.findCity(data.getStringExtra("selectedcity"));
				if (newcity != null)
				{
					app.setCurrentCity(newcity);
				}
			}
			break;
		case REQUEST_SLIDE_SHOW:
			if (resultCode == RESULT_OK)
			{
				// The -1 default makes setRouteSelection clear the focus.
				int index = data.getIntExtra("selectedindex", -1);
				setRouteSelection(index);
			}
			break;
		case REQUEST_CHOOSE_CAMERA:
			if (resultCode == RESULT_OK)
			{
				chosenCamera = data.getStringExtra("selectedcamera");
			}
			break;
		}
	}
	
	@Override
	public void onBalloonTap(int index, MyOverlayItem item)
	{
		// Switching to a tapped city needs the whole-country option, and the user confirms it
		// before the download starts.
		if (item instanceof CityOverlayItem)
		{
			if (!app.hasWholeCountry())
			{
				app.promptUpgradeCountry();
				return;
			}
			String code = item.getKey();
			MyLog.v(TAG, "tap on : " + code);
			City city = camera.findCity(code);
			if (city != null)
			{
				DialogInterfaceHandler listener = new DialogInterfaceHandler(DIALOG_CONFIRM_CITY, city, this);
				new AlertDialog.Builder(getDialogContext())
					.setMessage(getString(R.string.show_camera_prompt, city.getName()))
					.setPositiveButton(R.string.button_ok, listener)
					.setNegativeButton(R.string.button_cancel, listener)
					.show();
			}
		}
		else if (item instanceof CameraOverlayItem)
		{
			String code = item.getKey();
			MyLog.v(TAG, "tap on : " + code);
			startActivity(new Intent(getApplicationContext(), ShowCameraActivity.class).putExtra("camera", code));
		}
		else if (item instanceof RouteOverlayItem)
		{
			runSlideShow(null);
		}
	}

	/**
	 * Keeps the City to switch to once the download ends. onRetry replaces task with a fresh
	 * instance so onPause can still cancel the one that is running. onFinished calls
	 * setCurrentCity whether or not result is true.
	 */
	private class MyDownloadNewCityTask extends DownloadNewCityTask
	{
		City city;
		public MyDownloadNewCityTask(Context context, CameraAdapter camera, City city)
		{
			super(context, camera, city.getCode());
			this.city = city;
		}
		
		@Override
		protected void onCancelled()
		{
			super.onCancelled();
			CameraActivity.this.task = null;
		}
		
		@Override
		protected void onRetry(String code)
		{
			super.onRetry(code);
			CameraActivity.this.task = new MyDownloadNewCityTask(CameraActivity.this.getDialogContext(), camera, city);
			Util.startAsyncTask(CameraActivity.this.task);
		}
		
		@Override
		protected void onFinished(boolean result, String code)
		{
			super.onFinished(result, code);
			CameraActivity.this.task = null;
			CameraActivity.this.setCurrentCity(city);
		}
	}

	@Override
	public void onDialogClick(int type, Object tag, DialogInterface dialog, int whichButton)
	{
		// Every branch ends at dialog.dismiss(), including the negative button and the early
		// breaks.
		switch(type)
		{
		case DIALOG_CONFIRM_CITY:
			if (whichButton == DialogInterface.BUTTON_POSITIVE)
			{
				task = new MyDownloadNewCityTask(getDialogContext(), camera, (City) tag);
				Util.startAsyncTask(task);
			}
			break;
		case DIALOG_CHOOSE_ROUTE:
		{
			@SuppressWarnings("unchecked")
			List<MyRoute> myroutes = (List<MyRoute>) tag;
			if (whichButton == 0)
			{
				setCurrentRoute(null, null); 
			}
			else if (whichButton == 1)
			{
				setCurrentRoute(app.getFavouriteAsMyRoute(), null);
			}
			else
			{
				int idx = whichButton - 2;
				if (idx < myroutes.size())
				{
					MyRoute r = myroutes.get(idx);
					// An empty route shows a message and keeps the current route; the break leaves
					// the switch.
					if (r.getList().isEmpty())
					{
	            		Toast.makeText(this, getString(R.string.nocamerasinroute, r.getName()), Toast.LENGTH_LONG).show();
	            		break;
					}
					setCurrentRoute(r, null);
				}
			}
		}
			break;
		case DIALOG_ADD_CAMERA:
		{
			@SuppressWarnings("unchecked")
			List<MyRoute> myroutes = (List<MyRoute>) tag;
	    	CameraData d = null;
	    	MyOverlayItem item = getFocusOverlayItem();
	    	if (item != null)
	    	{
	        	d = findCameraFromList(item.getKey());
	    	}
	    	if (d != null)
	    	{
				// Here entry 0 is favourites and routes are shifted by 1.
				if (whichButton == 0)
				{
					app.addFavourite(d);
				}
				else
				{
					int idx = whichButton - 1;
					if (idx < myroutes.size())
					{
						MyRoute r = myroutes.get(idx);
						app.addMyRoute(r.getName(), d);
					}
				}
				refreshCurrentRoute();
	    	}
		}
			break;
		case DIALOG_LAYER:
			if (whichButton == DialogInterface.BUTTON_POSITIVE)
			{
				boolean[] checked = (boolean[]) tag;
				MyLog.v(TAG, "checked: " + checked[0] + ", " + checked[1]);
				// If either upgrade check fails, the break leaves both layer settings unchanged.
				if (checked[0] && !app.hasCity())
				{
					app.promptUpgradeCity();
					break;
				}
				else if (checked[1] && !app.hasFlow())
				{
					app.promptUpgradeFlow();
					break;
				}
				app.setShowCameraLayer(checked[0]);
				app.setShowTrafficLayer(checked[1]);
				setTraffic(app.isShowTrafficLayer());
				refreshOverlay();
			}
			break;
		}
		dialog.dismiss();
	}

	/**
	 * Cancelling leaves the current route and layers as they were.
	 */
	@Override
	public void onDialogCancel(int type, Object tag, DialogInterface dialog)
	{
	}
}
