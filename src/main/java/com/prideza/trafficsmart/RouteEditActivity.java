/*
 * Lets the user edit one saved route, an ordered list of traffic cameras, on a map. The route
 * comes from the launching intent, and edits are made on a copy. The key list in currentRoute and
 * the parallel currentRouteData list change together, and refreshOverlay rebuilds the markers
 * after each change. Because route markers are added last and in route order, counting route
 * markers gives a route position, which getRouteSelection and setRouteSelection use. Changes are
 * stored only through updateCurrentRoute, which runs when the user answers yes to the save prompt
 * on back press or tab change, or when enterRouteManagement is called.
 */
package com.prideza.trafficsmart;

import android.app.AlertDialog;
import android.content.Context;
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

/**
 * Map screen for route editing; the map calls back for marker focus and taps, and dialogs report
 * their buttons through onDialogClick.
 */
@ContentView(R.layout.routeedit)
public class RouteEditActivity extends BaseMapActivity implements DialogInterfaceHandler.OnDialogListener, MapMarkerOverlay.MarkerFocusListener {
	private static final String TAG = "RouteEditActivity";
	
	static final int REQUEST_CHOOSE_CITY = 1;
	static final int REQUEST_SLIDE_SHOW = 2;
	
	static final int DIALOG_CONFIRM_CITY = 1;
	static final int DIALOG_DELETE_CAMERA = 2;
	static final int DIALOG_SAVE_CHANGES = 3;
	
	private City currentCity;
	private List<City> cities;
	/**
	 * Cameras of the current city and its neighbouring cities, sorted; the source of the markers
	 * for cameras not yet on the route.
	 */
	private List<CameraData> data;
	private MyRoute currentRoute;
	/**
	 * Kept index-aligned with currentRoute.getList(), so that delete and move can use one index
	 * for both lists.
	 */
	private List<CameraData> currentRouteData;
	
	private int defaultZoom;
	private int defaultCameraZoom;
	private int nearbyDistance;
	private int maxCameraInList;
	
	/**
	 * The running city download, if any; it is cancelled in onPause and cleared when it finishes.
	 */
	private MyDownloadNewCityTask task;
	
	@InjectView(R.id.mapfunctionbar) View layerMapFunctionBar;
	@InjectView(R.id.mapfunctiontext) View layerMapFunctionText;
	@InjectView(R.id.txtRoute) TextView txtRoute;
	@InjectView(R.id.btnCameraMoveUp) ImageButton btnCameraMoveUp;
	@InjectView(R.id.btnCameraMoveDown) ImageButton btnCameraMoveDown;
	@InjectView(R.id.btnAddCamera) ImageButton btnAddCamera;
	@InjectView(R.id.btnDeleteCamera) ImageButton btnDeleteCamera;
	
	
	@Inject CameraAdapter camera;
	@Inject TrafficSmartApplication app;
	
	/**
	 * The list last handed to the map, in this order: cities, then free cameras, then route
	 * cameras.
	 */
	private ArrayList<MyOverlayItem> overlayitems;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState, R.id.mapview);
		// The config strings must be plain integers, or parseInt throws during onCreate.
		defaultZoom = Integer.parseInt(getString(R.string.config_default_zoom));
		defaultCameraZoom = Integer.parseInt(getString(R.string.config_default_slideshow_zoom));
		nearbyDistance = Integer.parseInt(getString(R.string.config_nearby_city_distance));
		maxCameraInList = Integer.parseInt(getString(R.string.config_max_camera_in_list));
		// This must run before setCurrentRoute, which needs currentCity when the route is empty
		// and needs data for refreshOverlay.
		setCurrentCity(app.getCurrentCity());
		enableMyLocationOverlay(true);
		setMarkerFocusListener(this);
		// With nothing focused, this hides the function bar and shows the hint text.
		onMarkerFocusChanged(null);

		
		// A missing extra gives -1 and closes the screen.
		int idx = getIntent().getIntExtra("selectedroute", -1);
		if (idx < 0) {
			finish();
		}
		else {
			MyRoute route;
			// Index 0 means favourites; any other index is offset by one into the saved routes, so
			// idx 3 loads getMyRoutes().get(2).
			if (idx == 0) route = app.getFavouriteAsMyRoute();
			else route = app.getMyRoutes().get(idx - 1);
			setCurrentRoute(route);
			// Edits go to a copy, which only updateCurrentRoute stores.
			cloneCurrentRoute();
			if (!route.getList().isEmpty()) {
				setRouteSelection(0);	//select the first camera on the route

			}
		}
		
	}
	
	@Override
	protected void onPause() {
		super.onPause();
		// Cancelling here keeps onFinished from switching the city after the screen has paused.
		if (task != null) {
			task.cancel(true);
			task = null;
		}
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		if (resultCode == RESULT_OK) {
			switch (requestCode) {
			case REQUEST_CHOOSE_CITY:
				if (resultCode == RESULT_OK) {
					MyLog.v(TAG, "selectedcity: " + data.getStringExtra("selectedcity"));
					// If the code matches no city, newcity is null and the current city stays.
					City newcity = camera.findCity(data.getStringExtra("selectedcity"));	//download new city may need to do, just go with the current list
					MyLog.v(TAG, "newcity: " + newcity);
					// The selection is read as a route position before setCurrentCity replaces the
					// marker objects, then restored by that position.
					int selectedIdx = getRouteSelection();
					if (newcity != null)
						setCurrentCity(newcity);
					setRouteSelection(selectedIdx);
					setMapCenter(currentCity.getLat(), currentCity.getLon());	//setRouteSelection may not be able to scroll to a camera item, set the center manually
					setMapZoom(defaultZoom);
				}
				break;
			case REQUEST_SLIDE_SHOW:
				// A missing extra gives -1, which clears the focus.
				int index = data.getIntExtra("selectedindex", -1);
				setRouteSelection(index);
				break;
			}
		}
		MyLog.v(TAG, "onActivityResult: " + requestCode + ", " + resultCode + ", " + data);	
	}
	
	@Override
	public void onBackPressed() {
		showSaveDialog(null);
	}
	
	private final void showSaveDialog(Integer tabIdx) {
		// tabIdx travels as the dialog tag: null for back press, or the target tab, which
		// onDialogClick then switches to.
		DialogInterfaceHandler listener = new DialogInterfaceHandler(DIALOG_SAVE_CHANGES, tabIdx, this);
		new AlertDialog.Builder(getDialogContext())
		.setMessage(getString(R.string.savechangesprompt))
		.setPositiveButton(R.string.button_yes, listener)
		.setNegativeButton(R.string.button_no, listener)
		.show();
	}
	
	protected final void setCurrentRoute(MyRoute route) {
		currentRoute = route;
		// Fresh camera data is looked up from the route's keys.
		currentRouteData = new ArrayList<CameraData>();
		app.findCameras(currentRoute.getList(), currentRouteData);
		txtRoute.setText(currentRoute.getName());
		
		if (currentRouteData.isEmpty()) {
			Toast.makeText(this, R.string.emptycameralist, Toast.LENGTH_SHORT).show();
			setMapCenter(currentCity.getLat(), currentCity.getLon());
			setMapZoom(defaultZoom);
		}
		else {
			CameraData d = currentRouteData.get(0);
			// Camera coordinates are stored as strings and parsed here, so a non-numeric value
			// throws.
			setMapCenter(Double.parseDouble(d.getLatitude()), Double.parseDouble(d.getLongitude()));
			setMapZoom(defaultCameraZoom);
		}
		refreshOverlay();
		if (!currentRouteData.isEmpty())
			setRouteSelection(0);
	}
	
	private final void setCurrentCity(City city) {
		app.setCurrentCity(city);
		currentCity = city;
		// All cities within nearbyDistance are loaded, and their cameras are gathered and sorted
		// by CameraData's natural order.
		cities = camera.getNeighborhoodCities(currentCity.getLat(), currentCity.getLon(), nearbyDistance);
		
		data = new ArrayList<CameraData>();
		for (City c : cities)
			camera.findCityCameras(c.getCode(), data);

		Collections.sort(data);
		refreshOverlay();
	}
	
	/**
	 * Returns the focused marker's position among the route markers, or -1 if no route marker is
	 * focused. For example, with items [city, city, cam, route, route] and the last one focused,
	 * it returns 1.
	 */
	private final int getRouteSelection() {
		OverlayItem item = getFocusOverlayItem();
		int sz = overlayitems.size(), idx = 0;
		for (int i = 0; i < sz; i++) {
			OverlayItem o = overlayitems.get(i);
			if (o instanceof RouteOverlayItem) {
				if (o == item) return idx;
				++idx;
			}
		}
		return -1;
	}

	/**
	 * Skips route markers until idx reaches zero. With idx 1, the first route marker is skipped
	 * and the second is focused. An idx beyond the route gives focusIdx -1, so focus is cleared
	 * and the map does not move.
	 */
	protected final void setRouteSelection(int idx) {
		MyLog.v(TAG, "setRouteSelection: " + idx);
		if (idx >= 0) {
			int focusIdx = -1;
			GeoPoint pt = null;
			int sz = overlayitems.size();
			for (int i = 0; i < sz; i++) {
				MyOverlayItem item = overlayitems.get(i);
				if (item instanceof RouteOverlayItem) {
					if (idx-- > 0)
						continue;
					focusIdx = i;
					pt = item.getPoint();
					break;
				}
			}
			MyLog.v(TAG, "focusIdx: " + focusIdx);
			setFocusOverlayItem(focusIdx);
			if (pt != null) {
				setMapCenter(pt);
			}
		}
		else setFocusOverlayItem(-1);
	}
	

	
	private final void refreshOverlay() {
		overlayitems = new ArrayList<MyOverlayItem>();
		// Every known city gets a marker, not just the neighbouring ones.
		for (City c : camera.cities())
			overlayitems.add(app.createCityOverlayItem(c));
		// Keys of cameras on the route, so that each of them is drawn once, as a route marker.
		HashSet<String> routecam = new HashSet<String>();
		if (currentRoute != null) {
			for (CameraData d : currentRouteData)
				routecam.add(d.getKey());
		}
		for (CameraData d : data)
			if (!routecam.contains(d.getKey()))	//only display the cameras that are not yet in the route
				overlayitems.add(app.createCameraOverlayItem(d));
		if (currentRoute != null) {
			int idx = 0;
			// Route markers go last and carry their position, which the selection helpers count
			// on.
			for (CameraData d : currentRouteData)
				overlayitems.add(app.createRouteOverlayItem(d, idx++));
		}
		MyLog.v(TAG, "overlay item size: " + overlayitems.size());
		
		setOverlayItems(overlayitems);
	}
	public void enterRouteManagement(View v) {
		MyLog.v(TAG, "enterRouteManagement");
		updateCurrentRoute();
		// Type 0 matches no case in onDialogClick, so OK only dismisses the dialog.
		DialogInterfaceHandler listener = new DialogInterfaceHandler(0, null, this);
		new AlertDialog.Builder(getDialogContext())
		.setMessage(getString(R.string.promptviewcameras))
		.setPositiveButton(R.string.button_ok, listener)
		.show();
		finish();
	}
	
	public void runSlideShow(View v) {
		if (currentRoute.getList().isEmpty()) {
			Toast.makeText(this, R.string.emptycameralist, Toast.LENGTH_SHORT).show();
		}
		else {
			// The show starts at the focused route camera, found by the first equal key in the
			// route, and falls back to 0.
			int startIdx = 0;
			MyOverlayItem item = getFocusOverlayItem();
			if (item != null && item instanceof RouteOverlayItem) {
				CameraKey key = new CameraKey(((RouteOverlayItem)item).getKey());
				int idx = currentRoute.getList().indexOf(key);
				if (idx >= 0)
					startIdx = idx;
			}
			MyLog.v(TAG, "runSlideShow: " + currentRoute.getName() + ", startIdx: " + startIdx);
			// The route is sent as a string built from its keys; SlideShowActivity returns
			// "selectedindex" to onActivityResult.
			Intent intent = new Intent(getApplicationContext(), SlideShowActivity.class)
				.putExtra("route", CameraKey.stringifyList(currentRoute.getList()))
				.putExtra("startidx", startIdx);
			startActivityForResult(intent, REQUEST_SLIDE_SHOW);

		}
	}
	
	private final void cloneCurrentRoute() {
		// The copy lets edits be dropped by answering no to the save prompt.
		currentRoute = currentRoute.clone();
		currentRouteData = new ArrayList<CameraData>(currentRouteData);	//NOT GOOD---SHOULD CLONE EACH ONE
	}
	
	private final void updateCurrentRoute() {	//store the edited route back in the application
		// Camera data is rebuilt from the edited keys.
		currentRouteData = new ArrayList<CameraData>();
		app.findCameras(currentRoute.getList(), currentRouteData);
		// A saved route is matched by name, and only the first match is replaced; if none matches,
		// nothing is stored. Favourites store just the key list.
		if (!currentRoute.isFavourite()) {
			int idx = 0;
			List<MyRoute> myroutelist = app.getMyRoutes();
			for (MyRoute r : myroutelist) {
				if (r.getName().equals(currentRoute.getName())) {
					myroutelist.set(idx, currentRoute);
					app.setMyRoutes(myroutelist);
					break;
				}
				++idx;
			}
		}
		else app.setFavourites(currentRoute.getList());
	}
	
	public void selectCity(View v) {
		MyLog.v(TAG, "selectCity");
		Intent intent = new Intent(getApplicationContext(), SelectCityActivity.class)
			.putExtra("currentcity", currentCity.getCode());
		GeoPoint pt = getMyLocation();
		if (pt != null) {
			// E6 integers become decimal degrees, for example 43651070 / 1E6 = 43.65107, sent as
			// "lat,lon".
			double lat = pt.getLatitudeE6() / 1E6;
			double lon = pt.getLongitudeE6() / 1E6;
			intent.putExtra("mylocation", lat + "," + lon);
		}
		startActivityForResult(intent, REQUEST_CHOOSE_CITY);
	}

	public void showMyLocation(View v) {
		MyLog.v(TAG, "showMyLocation");
		GeoPoint p = getMyLocation();
		if (p != null) {
			setMapCenter(p);
		}	
		else Toast.makeText(this, R.string.location_in_progress, Toast.LENGTH_SHORT).show();
	}	
	
	public void mapAddCamera(View v) {
		MyLog.v(TAG, "mapAddCamera");
		// A route already at maxCameraInList entries gets only a toast.
		if (currentRoute.getList().size() >= maxCameraInList) {
			Toast.makeText(this, getString(R.string.toomanycamerasinlist, maxCameraInList), Toast.LENGTH_SHORT).show();	
		}
		else {
			MyOverlayItem item = getFocusOverlayItem();
			// Adding works only when a camera that is not yet on the route is focused.
			if (item != null && item instanceof CameraOverlayItem) {
				CameraKey key = new CameraKey(item.getKey());
				CameraData d = camera.findCamera(key.citycode, key.webid);
				if (d != null) {
					// A camera from a city that is not allowed prompts an upgrade instead of being
					// added.
					if (!app.isAllowedCity(d.getCityCode()))
						app.promptUpgradeCountryInCamera();
					else {
						// Both lists grow at the end, so they stay aligned; refreshOverlay then
						// redraws the camera as the last route marker.
						currentRoute.getList().add(key);
						currentRouteData.add(d);
						refreshOverlay();
					}
				}
			}
		}
	}
	
	public void mapDeleteCamera(View v) {
		MyLog.v(TAG, "mapDeleteCamera");
		int selectedIdx = getRouteSelection();
		if (selectedIdx >= 0) {
			// The same index is removed from both lists, which relies on their being aligned.
			currentRoute.getList().remove(selectedIdx);
			currentRouteData.remove(selectedIdx);
			refreshOverlay();
		}
	}
	
	public void mapCameraMoveUp(View v) {
		MyLog.v(TAG, "mapCameraMoveUp");
		int selectedIdx = getRouteSelection();
		// The selected camera swaps places with the next entry; the last entry cannot move. For
		// example, position 2 of 5 becomes position 3.
		if (selectedIdx >= 0 && (selectedIdx + 1) < currentRoute.getList().size()) {
			CameraKey key = currentRoute.getList().get(selectedIdx);
			currentRoute.getList().set(selectedIdx, currentRoute.getList().get(selectedIdx + 1));
			currentRoute.getList().set(selectedIdx + 1, key);
			CameraData d = currentRouteData.get(selectedIdx);
			currentRouteData.set(selectedIdx, currentRouteData.get(selectedIdx + 1));
			currentRouteData.set(selectedIdx + 1, d);
			refreshOverlay();
			// The markers were rebuilt, so focus is set again at the camera's new position.
			setRouteSelection(selectedIdx + 1);	//keep the selection staying
		}
	}
	
	public void mapCameraMoveDown(View v) {
		MyLog.v(TAG, "mapCameraMoveDown");
		int selectedIdx = getRouteSelection();
		// The selected camera swaps places with the previous entry; position 0 cannot move.
		if (selectedIdx > 0) {
			CameraKey key = currentRoute.getList().get(selectedIdx);
			currentRoute.getList().set(selectedIdx, currentRoute.getList().get(selectedIdx - 1));
			currentRoute.getList().set(selectedIdx - 1, key);
			CameraData d = currentRouteData.get(selectedIdx);
			currentRouteData.set(selectedIdx, currentRouteData.get(selectedIdx - 1));
			currentRouteData.set(selectedIdx - 1, d);
			refreshOverlay();
			setRouteSelection(selectedIdx - 1);	//keep the selection staying
		}	
	}

	@Override
	public void onDialogClick(int type, Object tag, DialogInterface dialog, int whichButton) {
		switch (type) {
		case DIALOG_CONFIRM_CITY:
			if (whichButton == DialogInterface.BUTTON_POSITIVE) {
				// The tag is the City tapped in onBalloonTap.
				task = new MyDownloadNewCityTask(getDialogContext(), camera, (City)tag);
				Util.startAsyncTask(task);
			}
			break;
		case DIALOG_SAVE_CHANGES:
			if (whichButton == DialogInterface.BUTTON_POSITIVE) {
				// Only a yes answer stores the edits; a no answer drops the copy.
				updateCurrentRoute();
				//automatically ask the user to go to manage route tab
				DialogInterfaceHandler listener = new DialogInterfaceHandler(0, null, this);
				new AlertDialog.Builder(getDialogContext())
				.setMessage(getString(R.string.promptviewcameras))
				.setPositiveButton(R.string.button_ok, listener)
				.show();
			}
			finish();	//the activity will finish no matter yes or no
			// A non-null tag is the tab chosen in onTabPreChanged.
			if (tag != null)
				setParentTab((Integer)tag);
			break;
		}
		dialog.dismiss();
	}

	@Override 
    public void onDialogCancel(int type, Object tag, final DialogInterface dialog) {
		switch (type) {
		case DIALOG_SAVE_CHANGES:
			// Cancelling the save prompt counts as no: the screen closes without saving.
			onDialogClick(type, tag, dialog, DialogInterface.BUTTON_NEGATIVE);
			break;
		}
    }
	
	/**
	 * Downloads a tapped city's cameras, then switches the map to that city.
	 */
	private class MyDownloadNewCityTask extends DownloadNewCityTask {
		City city;
		public MyDownloadNewCityTask(Context context, CameraAdapter camera, City city) {
			super(context, camera, city.getCode());
			this.city = city;
		}
		@Override
		protected void onCancelled() {
			super.onCancelled();
			// A newer task may already be in task; it is kept.
			if (task == this) task = null;
		}	
		@Override
		protected void onRetry(String code) {
			super.onRetry(code);
			// A retry starts a fresh task for the same city and replaces the field, so onPause
			// cancels the newest one.
			task = new MyDownloadNewCityTask(getDialogContext(), camera, city);
			Util.startAsyncTask(task);
		}
		@Override		
		protected void onFinished(boolean result, String code) {
			super.onFinished(result, code);
			task = null;
			// The city switch does not check result.
			setCurrentCity(city);
			setMapCenter(currentCity.getLat(), currentCity.getLon());
			setMapZoom(defaultZoom);
		}
		
	}

	@Override
	public boolean onTabPreChanged(int fromIndex, int toIndex) {
		MyLog.v(TAG, "onTabPreChanged: " + fromIndex + " -> " + toIndex);
		// With an expired trial, the screen closes at once and returns true without the save
		// prompt. Otherwise it returns false and leaves the tab switch to the save prompt's
		// handler.
		if (app.isFreeTrialExpired()) {
			finish();
			return true;
		}
		else {
			showSaveDialog(toIndex);
			return false;
		}
	}
	
	@Override
	public void onBalloonTap(int index, MyOverlayItem item) {
		if (item instanceof CityOverlayItem) {
			// A city marker tap needs whole-country access, then a confirmation that starts the
			// download.
			if (!app.hasWholeCountry()) {
				app.promptUpgradeCountry();
			}
			else {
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
			}	
		}
		else if (item instanceof CameraOverlayItem) {
			String code = ((CameraOverlayItem)item).getKey();
			MyLog.v(TAG, "tap on : " + code);
			startActivity(new Intent(getApplicationContext(), ShowCameraActivity.class)
				.putExtra("camera", code));
		}
		else if (item instanceof RouteOverlayItem) {	//tap on the route, start the slide show at that particular camera
			// runSlideShow starts at whichever route marker is focused, or at 0 if none is.
			runSlideShow(null);
		}
	}
	
	@Override
	public void onMarkerFocusChanged(MyOverlayItem item) {	//show different function bar when the focus is on different kind of items
		MyLog.v(TAG, "onMarkerFocusChanged: " + item);
		// A route camera can be moved or deleted, a free camera can only be added, and any other
		// focus hides the bar. In that last case the buttons keep their previous state.
		if (item instanceof RouteOverlayItem) {
			layerMapFunctionBar.setVisibility(View.VISIBLE);
			layerMapFunctionText.setVisibility(View.GONE);
			btnCameraMoveUp.setEnabled(true);
			btnCameraMoveDown.setEnabled(true);
			btnAddCamera.setVisibility(View.GONE);
			btnDeleteCamera.setVisibility(View.VISIBLE);
		}
		else if (item instanceof CameraOverlayItem) {
			layerMapFunctionBar.setVisibility(View.VISIBLE);
			layerMapFunctionText.setVisibility(View.GONE);
			btnCameraMoveUp.setEnabled(false);
			btnCameraMoveDown.setEnabled(false);
			btnAddCamera.setVisibility(View.VISIBLE);
			btnDeleteCamera.setVisibility(View.GONE);
		}
		else {
			layerMapFunctionBar.setVisibility(View.GONE);
			layerMapFunctionText.setVisibility(View.VISIBLE);
		}
	}
	
}
