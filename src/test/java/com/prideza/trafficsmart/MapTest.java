/*
 * Exercises the camera map on the first tab of MainActivity after a first start on which Arlington
 * is chosen: which markers exist and which are drawn at each zoom, the neighbour-city distance
 * rule, layer choices and their upgrade prompt, showing a route, adding a favourite, centring on
 * the device's location, and switching city from a city marker. openMapTab runs before each test,
 * clears the static last location, walks the city chooser and taps tab 0. The helpers read the
 * MapMarkerOverlay held first in the map view, send touches and button clicks, and call idle()
 * after each so the delayed marker rebuild has run before anything is checked. buy() signs the
 * market's answer with a new RSA key pair whose public half BillingSecurity checks.
 */
package com.prideza.trafficsmart;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Point;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.os.SystemClock;
import android.util.Base64;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.android.vending.billing.MarketBillingService;
import com.prideza.trafficsmart.billing.BillingSecurity;
import com.prideza.trafficsmart.overlay.CameraOverlayItem;
import com.prideza.trafficsmart.overlay.MapMarkerOverlay;
import com.prideza.trafficsmart.overlay.MyOverlayItem;
import com.prideza.trafficsmart.overlay.RouteOverlayItem;

import java.io.File;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.TreeSet;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

/** The map tab's jobs, on the camera map that MainActivity shows for Arlington, chosen before. */
@RunWith(RobolectricTestRunner.class)
public class MapTest extends ServerTest {
	TrafficSmartApplication app;
	StartApp host;
	CameraActivity map;

	@Before
	public void openMapTab() throws Exception {
		// a new process: no fix yet (the map screens keep the last one in a static)
		ReflectionHelpers.setStaticField(BaseMapActivity.class, "lastKnownLocation", null);
		app = (TrafficSmartApplication) RuntimeEnvironment.getApplication();
		// a first start, on which the user chooses Arlington
		host = new StartApp();
		host.launch();
		ListView list = ((SelectCityActivity) host.settle()).lstView;
		// The chooser may list Arlington as its own row or under its state; when no "ARL" row is
		// found, the "VA" row opens a dialog and the "Arlington, VA" item is clicked by its index.
		if (!StartTest.clickRow(list, "ARL")) {
			assertTrue(StartTest.clickRow(list, "VA"));
			shadowOf(dialog()).clickOnItem(Arrays.asList(shadowOf(dialog()).getItems()).indexOf("Arlington, VA"));
		}
		assertEquals(MainActivity.class, host.settle().getClass());
		// tapTab(0) returns the map tab's screen; idling then lets the first marker build run
		// before any test reads the overlay.
		map = (CameraActivity) host.tapTab(0);
		idle();
	}

	/** Runs the map's delayed work: the marker rebuild 500 ms after the map moves. */
	static void idle() {
		// One second covers the 500 ms delay with room to spare, so a single call is enough after
		// one change of the map.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1000));
	}

	MapMarkerOverlay overlay() {
		// Every helper here takes the marker overlay as index 0 of the map's overlays; another
		// overlay added ahead of it would make this cast fail.
		return (MapMarkerOverlay) map.mapview.getOverlays().get(0);
	}

	MyOverlayItem item(String key) {
		for (MyOverlayItem i : overlay().getOverlayList()) {
			if (i.getKey().equals(key)) {
				return i;
			}
		}
		throw new AssertionError("no marker " + key);
	}

	/** The keys of the markers drawn now. */
	List<String> drawn() {
		List<String> keys = new ArrayList<String>();
		// m_overlaysdraw is read by reflection because it holds only the markers the overlay chose
		// to draw after grouping and leaving out those off screen, while getOverlayList holds
		// every marker.
		for (Object i : (List<?>) ReflectionHelpers.getField(overlay(), "m_overlaysdraw")) {
			keys.add(((MyOverlayItem) i).getKey());
		}
		return keys;
	}

	/** A finger on the map in the middle of where this item's marker is drawn. */
	void tap(MyOverlayItem item) {
		// toPixels gives the pixel of the marker's map point; the marker image is drawn above that
		// point, so moving up half its intrinsic height puts the touch in its middle, e.g. a 40 px
		// pin at y 300 is touched at y 280.
		Point pt = map.mapview.getProjection().toPixels(item.getPoint(), null);
		long t = SystemClock.uptimeMillis();
		// DOWN and UP carry the same time and place, so the map reads a tap rather than a drag or
		// a long press.
		for (int action : new int[] { MotionEvent.ACTION_DOWN, MotionEvent.ACTION_UP }) {
			map.mapview.dispatchTouchEvent(MotionEvent.obtain(t, t, action, pt.x, pt.y - item.getMarker(0).getIntrinsicHeight() / 2, 0));
		}
		idle();
	}

	/** The balloon shown on the map. */
	View balloon() {
		View v = map.findViewById(R.id.balloon_main_layout);
		// Returns null when the balloon is absent or hidden, so balloonTitle() throws a
		// NullPointerException whenever no balloon is up.
		return v != null && v.isShown() ? v : null;
	}

	String balloonTitle() {
		return ((TextView) balloon().findViewById(R.id.balloon_item_title)).getText().toString();
	}

	/** Clicks the map screen's button with this label. */
	void click(int label) {
		StartApp.clickButton(map.getWindow().getDecorView(), map.getString(label));
		idle();
	}

	static AlertDialog dialog() {
		return ShadowAlertDialog.getLatestAlertDialog();
	}

	static String message(AlertDialog d) {
		return shadowOf(d).getMessage().toString();
	}

	/** The user asks for an upgrade, buys it on the upgrade screen the app opens, and the market takes it. */
	void buy(Runnable ask) throws Exception {
		// A new key pair per purchase: the public half goes to BillingSecurity as Base64 without
		// line breaks, and the private half signs the market's next answer, so the purchase
		// verifies.
		KeyPair keys = KeyPairGenerator.getInstance("RSA").generateKeyPair();
		BillingSecurity.setPublicKey(Base64.encodeToString(keys.getPublic().getEncoded(), Base64.NO_WRAP));
		MarketBillingService.buyNextPurchase(keys.getPrivate());
		ask.run();
		// ask must lead to UpgradeActivity; the positive button of its dialog confirms, the app
		// must come back to MainActivity, and idling lets the map rebuild its markers with the new
		// products.
		assertEquals(UpgradeActivity.class, host.settle().getClass());
		dialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		assertEquals(MainActivity.class, host.settle().getClass());
		idle();
	}

	@Test
	public void mapShowsNeighbourCamerasAndOpensTheTappedOne() throws Exception {
		assertEquals("Arlington, VA", map.txtSubtitle.getText().toString());
		// A new map opens at zoom 11 on the chosen city's marker.
		assertEquals(11, map.mapview.getZoomLevel());
		assertEquals(item("ARL").getPoint().getLatitudeE6(), map.mapview.getMapCenter().getLatitudeE6());
		// a marker for every city, and the cameras of Arlington and of the cities within 50 km
		TreeSet<String> cities = new TreeSet<String>(), cameraCities = new TreeSet<String>();
		int cameras = 0;
		for (MyOverlayItem i : overlay().getOverlayList()) {
			// Camera keys are the city code, a tab and the camera id, so the part before the tab
			// names the camera's city; all other items are city markers keyed by the bare code.
			if (i instanceof CameraOverlayItem) {
				cameraCities.add(i.getKey().split("\t")[0]);
				cameras++;
			}
			else {
				cities.add(i.getKey());
			}
		}
		// All 18 cities get a marker, but cameras come only from the four cities within the
		// neighbour distance, 13 in all.
		assertEquals(18, cities.size());
		assertEquals("[ALX, ARL, BET, WAS]", cameraCities.toString());
		assertEquals(13, cameras);

		// the camera on US-50 lies 10 px from the Arlington marker at this zoom: it is grouped under it
		tap(item("ARL\t100203"));
		assertEquals("Arlington, VA", balloonTitle());

		tap(item("ARL\t100201"));
		assertEquals("I-66 at Glebe Rd", balloonTitle());
		balloon().performClick();
		// Clicking a camera's balloon starts ShowCameraActivity with the camera's full key as the
		// "camera" extra.
		Intent shown = shadowOf(map).getNextStartedActivity();
		assertEquals(ShowCameraActivity.class.getName(), shown.getComponent().getClassName());
		assertEquals("ARL\t100201", shown.getStringExtra("camera"));
	}

	@Test
	public void closeMarkersGroupBelowShowAllZoom() throws Exception {
		// zoom 11: city markers stay even when close to another or off screen; other markers off screen go
		List<String> drawn = drawn();
		// At zoom 11 the close ALX marker, its camera, the off-screen BAL city and an Arlington
		// camera are drawn, while the grouped Arlington camera and an off-screen Bethesda camera
		// are not.
		assertTrue(drawn.containsAll(Arrays.asList("ALX", "ALX\t100303", "BAL", "ARL\t100201")));
		assertFalse(drawn.contains("ARL\t100203"));
		assertFalse(drawn.contains("BET\t100501"));
		// from config_show_all_zoom, all markers on screen and only those
		map.mapview.getController().setZoom(15);
		idle();
		drawn = drawn();
		assertTrue(drawn.containsAll(Arrays.asList("ARL", "ARL\t100203")));
		assertFalse(drawn.contains("BAL"));
	}

	@Test
	public void neighbourCitiesAreThoseWithinTheDistanceInMetres() {
		CameraAdapter camera = map.camera;
		City arl = camera.findCity("ARL");
		// Annapolis 52.9 km and Baltimore 61.4 km away are not neighbours at config_nearby_city_distance
		assertEquals("[ALX, ARL, BET, WAS]", codes(camera.getNeighborhoodCities(arl.getLat(), arl.getLon(), 50000)));
		// whole metres, the limit included
		int toAlx = (int) location(arl).distanceTo(location(camera.findCity("ALX")));
		// With the limit set to the Arlington–Alexandria distance, ALX is in and BET, farther
		// away, is out.
		assertEquals("[ALX, ARL, WAS]", codes(camera.getNeighborhoodCities(arl.getLat(), arl.getLon(), toAlx)));
		assertEquals("[ARL, WAS]", codes(camera.getNeighborhoodCities(arl.getLat(), arl.getLon(), toAlx - 1)));
		// Dallas, from its own adapter, by the same rule
		City ftw = camera.findCity("FTW");
		// The same whole-metre rule is checked between two other cities of the same adapter.
		int toDfw = (int) location(ftw).distanceTo(location(camera.findCity("DFW")));
		assertEquals("[DFW, FTW]", codes(camera.getNeighborhoodCities(ftw.getLat(), ftw.getLon(), toDfw)));
		assertEquals("[FTW]", codes(camera.getNeighborhoodCities(ftw.getLat(), ftw.getLon(), toDfw - 1)));
	}

	static Location location(City c) {
		// The provider name only labels the Location; it carries the city's latitude and longitude
		// so distanceTo can measure between two cities.
		Location l = new Location("test");
		l.setLatitude(c.getLat());
		l.setLongitude(c.getLon());
		return l;
	}

	static String codes(List<City> list) {
		// A TreeSet sorts the codes and drops repeats, so the string does not depend on the order
		// in which the adapter returns cities.
		TreeSet<String> codes = new TreeSet<String>();
		for (City c : list) {
			codes.add(c.getCode());
		}
		return codes.toString();
	}

	@Test
	public void layersAreKeptAndAnUncoveredOneAsksForTheUpgrade() throws Exception {
		assertTrue(map.mapview.isTraffic());
		click(R.string.layers);
		assertArrayEquals(new String[] { "Cameras", "Traffic flow" }, shadowOf(dialog()).getItems());
		// The layers dialog is multi-choice: each click flips one item, so both layers go off here
		// and OK stores both choices and empties the overlay.
		shadowOf(dialog()).clickOnItem(0);
		shadowOf(dialog()).clickOnItem(1);
		dialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		idle();
		// The default passed is true, so reading false proves the preference was written.
		assertFalse(app.getPrefBoolean("showcamera", true));
		assertFalse(app.getPrefBoolean("showtraffic", true));
		assertFalse(map.mapview.isTraffic());
		assertTrue(overlay().getOverlayList().isEmpty());

		// cameras of the whole country, but no traffic flow
		buy(() -> app.buyProduct(TrafficSmartApplication.FEATURE_USA));
		click(R.string.layers);
		AlertDialog layers = dialog();
		shadowOf(layers).clickOnItem(0);
		shadowOf(layers).clickOnItem(1);
		layers.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		idle();
		assertEquals(app.getString(R.string.upgradeflow), message(dialog()));
		assertFalse(app.getPrefBoolean("showcamera", true));
		assertFalse(map.mapview.isTraffic());
	}

	@Test
	public void routeShowsAsNumberedMarkers() throws Exception {
		List<CameraKey> keys = Arrays.asList(new CameraKey("ARL", "100202"), new CameraKey("WAS", "100103"));
		app.setMyRoutes(new ArrayList<MyRoute>(Arrays.asList(new MyRoute("Commute", new ArrayList<CameraKey>(keys)),
				new MyRoute("Empty", new ArrayList<CameraKey>()))));
		click(R.string.showroute);
		// The route dialog lists "Do not show", "Favourites", then each saved route in order, so
		// index 3 is "Empty" and index 2 "Commute".
		assertArrayEquals(new String[] { "Do not show", "Favourites", "Commute", "Empty" }, shadowOf(dialog()).getItems());
		shadowOf(dialog()).clickOnItem(3);
		idle();
		// An empty route only brings a toast naming it; the route bar stays hidden.
		assertEquals(app.getString(R.string.nocamerasinroute, "Empty"), ShadowToast.getTextOfLatestToast());
		assertEquals(View.GONE, map.layerMapFunctionBar.getVisibility());

		click(R.string.showroute);
		shadowOf(dialog()).clickOnItem(2);
		idle();
		assertEquals(View.VISIBLE, map.layerMapFunctionBar.getVisibility());
		assertEquals("Commute", map.txtRouteName.getText().toString());
		assertEquals(View.VISIBLE, map.btnSlideShow.getVisibility());
		List<String> route = new ArrayList<String>();
		for (MyOverlayItem i : overlay().getOverlayList()) {
			if (i instanceof RouteOverlayItem) {
				// Route markers use numbered pins, map_pin_no1, map_pin_no2 and so on by position
				// on the route, so each pin's resource is looked up by name from the count of
				// route markers seen so far.
				assertEquals(app.getResources().getIdentifier("map_pin_no" + (route.size() + 1), "drawable", app.getPackageName()),
						shadowOf(i.getMarker(0)).getCreatedFromResId());
				route.add(i.getKey());
			}
			else if (i instanceof CameraOverlayItem) {
				// A camera on the route is not also drawn as a plain camera marker.
				assertFalse(keys.contains(new CameraKey(i.getKey())));
			}
		}
		assertEquals(Arrays.asList("ARL\t100202", "WAS\t100103"), route);
		// the map goes to the first camera
		assertEquals(item("ARL\t100202").getPoint().getLatitudeE6(), map.mapview.getMapCenter().getLatitudeE6());
		assertEquals(15, map.mapview.getZoomLevel());
	}

	@Test
	public void addCameraAddsTheFocusedOneOnce() throws Exception {
		click(R.string.add);
		// With nothing focused Add only warns; after a tap focuses a camera, Add stores it once,
		// and a second Add reports a duplicate and leaves one favourite.
		assertEquals(app.getString(R.string.add_favourite_error_no_selection), ShadowToast.getTextOfLatestToast());
		tap(item("ARL\t100201"));
		click(R.string.add);
		assertEquals(app.getString(R.string.add_favourite_ok, "I-66 at Glebe Rd"), ShadowToast.getTextOfLatestToast());
		click(R.string.add);
		assertEquals(app.getString(R.string.add_favourite_error_duplicate, "I-66 at Glebe Rd"), ShadowToast.getTextOfLatestToast());
		assertEquals(Arrays.asList(new CameraKey("ARL", "100201")), app.getFavourites());
	}

	@Test
	public void myLocationCentresTheMapOnTheFix() throws Exception {
		click(R.string.nearme);
		// The map holds no last location, so near me first only reports that a location is being
		// sought.
		assertEquals(app.getString(R.string.location_in_progress), ShadowToast.getTextOfLatestToast());
		Location fix = new Location(LocationManager.GPS_PROVIDER);
		fix.setLatitude(38.85);
		fix.setLongitude(-77.05);
		fix.setTime(System.currentTimeMillis());
		shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE)).simulateLocation(fix);
		idle();
		// A location arriving does not move the map on its own; only a later press of near me
		// centres on it, in microdegrees 38850000 and -77050000.
		assertEquals(item("ARL").getPoint().getLatitudeE6(), map.mapview.getMapCenter().getLatitudeE6());
		click(R.string.nearme);
		assertEquals(38850000, map.mapview.getMapCenter().getLatitudeE6());
		assertEquals(-77050000, map.mapview.getMapCenter().getLongitudeE6());
	}

	@Test
	public void cityMarkerSwitchesCityOrAsksForWholeCountry() throws Exception {
		// begin is taken before the city switch so the camera file written by the switch can be
		// compared with it.
		long begin = System.currentTimeMillis();
		// the user moves the map to Baltimore and taps its marker, then its balloon
		map.mapview.getController().setCenter(item("BAL").getPoint());
		idle();
		tap(item("BAL"));
		assertEquals("Baltimore, MD", balloonTitle());
		balloon().performClick();
		// Without the whole country another city cannot be opened, so the balloon asks for
		// upgradecountry, and the positive button of that prompt leads buy() to the upgrade
		// screen.
		assertEquals(app.getString(R.string.upgradecountry), message(dialog()));

		buy(() -> dialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick());
		balloon().performClick();
		// Once the country is owned, the same balloon asks to show the city's cameras, and yes
		// makes Baltimore the current city.
		assertEquals(app.getString(R.string.show_camera_prompt, "Baltimore, MD"), message(dialog()));
		dialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		host.settle();
		assertEquals("BAL", app.getCurrentCity().getCode());
		// begin is cut to whole seconds so that a file time kept only to the second still passes,
		// e.g. 12345 ms is compared as 12000.
		assertTrue(new File(app.getFileStreamPath("camera"), "BAL").lastModified() >= begin / 1000 * 1000);
		assertEquals("Baltimore, MD", map.txtSubtitle.getText().toString());
		assertTrue(item("BAL\t100601") instanceof CameraOverlayItem);
	}
}
