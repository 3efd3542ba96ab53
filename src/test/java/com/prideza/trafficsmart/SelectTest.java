package com.prideza.trafficsmart;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.location.Location;
import android.location.LocationManager;
import android.util.Base64;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.android.vending.billing.MarketBillingService;
import com.google.android.maps.GeoPoint;
import com.prideza.trafficsmart.billing.BillingSecurity;
import com.prideza.trafficsmart.overlay.MyOverlayItem;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

/** Choosing a city and searching a camera from the map tab. */
@RunWith(RobolectricTestRunner.class)
public class SelectTest extends ServerTest {
	/** The app started from the launcher on a city chosen before, then its map tab. */
	static CameraActivity openMap(StartApp host, String city) throws Exception {
		// the app the screens keep in static fields is the one of this test
		for (String f : new String[] { "BaseMapActivity.app", "BaseMapActivity.lastKnownLocation", "BaseTabActivity.app" }) {
			ReflectionHelpers.setStaticField(Class.forName("com.prideza.trafficsmart." + f.split("\\.")[0]), f.split("\\.")[1], null);
		}
		((TrafficSmartApplication) RuntimeEnvironment.getApplication()).setPrefString("current_city", city);
		host.launch();
		host.settle();
		CameraActivity map = (CameraActivity) host.tapTab(0);
		host.settle();
		return map;
	}

	/** Clicks the button that shows the text. */
	static void click(Activity a, int text) {
		click(a, a.getString(text));
	}

	static void click(Activity a, String text) {
		assertTrue(click(a.getWindow().getDecorView(), text));
	}

	private static boolean click(View v, String text) {
		if (v instanceof TextView && text.equals(((TextView) v).getText().toString())) {
			return v.performClick();
		}
		if (v instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
				if (click(((ViewGroup) v).getChildAt(i), text)) {
					return true;
				}
			}
		}
		return false;
	}

	/** The market sells the next purchase, signed with a key the app is given. */
	static void buyNext() throws Exception {
		KeyPair keys = KeyPairGenerator.getInstance("RSA").generateKeyPair();
		BillingSecurity.setPublicKey(Base64.encodeToString(keys.getPublic().getEncoded(), Base64.NO_WRAP));
		MarketBillingService.buyNextPurchase(keys.getPrivate());
	}

	/** Chooses the item of the list dialog on top. */
	static void chooseItem(String item) {
		AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
		shadowOf(d).clickOnItem(Arrays.asList(shadowOf(d).getItems()).indexOf(item));
	}

	static SelectCityActivity selectCity(StartApp host, CameraActivity map) throws Exception {
		click(map, R.string.city);
		return (SelectCityActivity) host.settle();
	}

	static void assertMapAt(CameraActivity map, String code, long since) {
		TrafficSmartApplication app = map.app;
		City city = app.getCurrentCity();
		assertEquals(code, city.getCode());
		assertEquals(city.getName(), map.txtSubtitle.getText().toString());
		assertEquals(new GeoPoint((int) (city.getLat() * 1E6), (int) (city.getLon() * 1E6)), map.mapview.getMapCenter());
		assertTrue(new File(app.getFileStreamPath("camera"), code).lastModified() >= since / 1000 * 1000);
	}

	@Test
	public void choosingCityByStateSearchOrNearestDownloadsItAndMovesMap() throws Exception {
		TrafficSmartApplication app = (TrafficSmartApplication) RuntimeEnvironment.getApplication();
		StartApp host = new StartApp();
		CameraActivity map = openMap(host, "ARL");
		Location fix = new Location(LocationManager.GPS_PROVIDER);
		fix.setLatitude(47.58);
		fix.setLongitude(-122.32);
		shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE)).simulateLocation(fix);

		// the trial covers one city: a choice asks for the whole country, which the market sells
		assertTrue(StartTest.clickRow(selectCity(host, map).lstView, "VA"));
		chooseItem("Richmond, VA");
		AlertDialog upgrade = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(app.getString(R.string.upgradecountry), shadowOf(upgrade).getMessage().toString());
		buyNext();
		upgrade.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		assertEquals(UpgradeActivity.class, host.settle().getClass());
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		ListView list = ((SelectCityActivity) host.settle()).lstView;
		assertTrue(app.hasWholeCountry());

		// by state, then city
		long begin = System.currentTimeMillis();
		assertTrue(StartTest.clickRow(list, "VA"));
		chooseItem("Richmond, VA");
		assertEquals(map.getParent(), host.settle());
		assertMapAt(map, "RIC", begin);

		// by search: the list holds the cities whose name has the text
		SelectCityActivity select = selectCity(host, map);
		select.txtSearch.requestFocus();
		select.txtSearch.setText("PASA");
		host.settle();
		assertEquals(1, select.lstView.getAdapter().getCount());
		assertTrue(StartTest.clickRow(select.lstView, "PAS"));
		assertEquals(map.getParent(), host.settle());
		assertMapAt(map, "PAS", begin);

		// nearest to the map's location fix, with miles
		selectCity(host, map);
		click(host.top(), R.string.nearest);
		CharSequence[] items = shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getItems();
		assertEquals(Arrays.asList("Seattle, WA (1 mi)", "Bellevue, WA (5 mi)", "Tacoma, WA (23 mi)"), Arrays.asList(items).subList(0, 3));
		chooseItem("Tacoma, WA (23 mi)");
		assertEquals(map.getParent(), host.settle());
		assertMapAt(map, "TAC", begin);
	}

	@Test
	public void searchingCameraFiltersAsTypedAndFocusesChosenOneOnMap() throws Exception {
		StartApp host = new StartApp();
		CameraActivity map = openMap(host, "ARL");
		// with a route on the map that does not hold the chosen camera
		map.app.setMyRoutes(new ArrayList<MyRoute>(Arrays.asList(new MyRoute("Commute",
				new ArrayList<CameraKey>(Arrays.asList(new CameraKey("ARL", "100201")))))));
		click(map, R.string.showroute);
		chooseItem("Commute");
		host.settle();
		click(map, R.string.search);
		SelectCameraActivity search = (SelectCameraActivity) host.settle();
		// the cameras of Arlington and of Washington, Alexandria and Bethesda, the cities near it
		assertEquals(13, search.lstView.getAdapter().getCount());
		search.txtSearch.requestFocus();
		search.txtSearch.setText("glebe");
		host.settle();
		assertEquals(2, search.lstView.getAdapter().getCount());
		assertTrue(StartTest.clickRow(search.lstView, "ARL\t100202"));
		assertEquals(map.getParent(), host.settle());
		MyOverlayItem focus = map.getFocusOverlayItem();
		assertEquals("ARL\t100202", focus.getKey());
		assertEquals(focus.getPoint(), map.mapview.getMapCenter());
	}

	@Test
	public void nearestCitiesComeNearestFirstFromBothFeedsSkippingEmptyOnes() throws Exception {
		CameraActivity map = openMap(new StartApp(), "ARL");
		CameraAdapter camera = map.camera;
		// from downtown Dallas: the Dallas feed's city, then the nearest of the others
		assertEquals("DFW,FTW,AUS", codes(camera.getNearestCities(32.78, -96.80, 3, true)));
		assertEquals("SEA", codes(camera.getNearestCities(47.61, -122.33, 1, true)));
		// a city without cameras is left out when asked
		new FileOutputStream(new File(map.app.getFileStreamPath("camera"), "FTW")).close();
		assertEquals("DFW,AUS,HOU", codes(camera.getNearestCities(32.78, -96.80, 3, true)));
		assertEquals("DFW,FTW,AUS", codes(camera.getNearestCities(32.78, -96.80, 3, false)));
	}

	static String codes(List<City> cities) {
		StringBuilder sb = new StringBuilder();
		for (City c : cities) {
			sb.append(sb.length() > 0 ? "," : "").append(c.getCode());
		}
		return sb.toString();
	}

	/** Writes the city's cameras file: n cameras, of which the first ones, as many as disabled, are off for now. */
	static void cameras(TrafficSmartApplication app, String city, int n, int disabled) throws Exception {
		StringBuilder sb = new StringBuilder();
		for (int i = 0; i < n; i++) {
			sb.append("9" + city.hashCode() + i).append("\tCam " + i + "\tNorth\t" + (i < disabled) + "\t2000\tDOT\t32.7\t-117.1\thttp://localhost/h.jpg\thttp://localhost/f.jpg\n");
		}
		Files.write(new File(app.getFileStreamPath("camera"), city).toPath(), sb.toString().getBytes("UTF-8"));
	}

	@Test
	public void choosingCityWarnsFromThresholdShareOfDisabledCameras() throws Exception {
		CameraActivity map = openMap(new StartApp(), "ARL");
		TrafficSmartApplication app = map.app;
		CameraAdapter camera = map.camera;
		// 2 of Long Beach's 3 cameras are off: its own alert
		app.setCurrentCity(camera.findCity("LGB"));
		assertEquals("Many Long Beach cameras are off while the I-710 bridge is rebuilt", ShadowToast.getTextOfLatestToast());
		// exactly config_tempdis_threshold (30 %) off: the general warning
		cameras(app, "SAN", 10, 3);
		app.setCurrentCity(camera.findCity("SAN"));
		assertEquals(app.getString(R.string.too_many_tempdis_message), ShadowToast.getTextOfLatestToast());
		// fewer: none
		cameras(app, "PAS", 10, 2);
		int shown = ShadowToast.shownToastCount();
		app.setCurrentCity(camera.findCity("PAS"));
		assertEquals(shown, ShadowToast.shownToastCount());
	}
}
