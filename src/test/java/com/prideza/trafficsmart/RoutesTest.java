/*
 * Drives the gallery and my-routes tabs: the route list's edit mode with add, rename, drag,
 * delete, Back and Done, the route editor map with its camera limit, moves, slideshow, city
 * choice, location and Back prompt, the save prompt that holds a tab switch until the trial has
 * run out, the gallery's lists and thumbnails, and the myroute.dat format. My routes is an
 * ActivityGroup, so screen() reads the current child from its LocalActivityManager. idle()
 * advances the main looper in 500 ms steps so delayed marker rebuilds and posted clicks have run
 * before checks, and each change to routes is checked both on screen and in the file it is saved
 * to.
 */
package com.prideza.trafficsmart;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.ActivityGroup;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Point;
import android.graphics.drawable.BitmapDrawable;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.os.SystemClock;
import android.util.Base64;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TabHost;
import android.widget.TextView;

import com.android.vending.billing.MarketBillingService;
import com.prideza.trafficsmart.billing.BillingSecurity;
import com.prideza.trafficsmart.overlay.CameraOverlayItem;
import com.prideza.trafficsmart.overlay.MapMarkerOverlay;
import com.prideza.trafficsmart.overlay.MyOverlayItem;
import com.prideza.trafficsmart.overlay.RouteOverlayItem;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.text.MessageFormat;
import java.text.SimpleDateFormat;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.Properties;
import java.util.TimeZone;

import javax.imageio.ImageIO;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** The gallery, my routes, the route editor and leaving them by a tab switch; the route file. */
@RunWith(RobolectricTestRunner.class)
public class RoutesTest extends ServerTest {
	final TrafficSmartApplication app = (TrafficSmartApplication) RuntimeEnvironment.getApplication();
	final StartApp host = new StartApp();


	/** The app from the launcher on Arlington, chosen before. */
	MainActivity start() throws Exception {
		// The city is stored before launch so the start settles on MainActivity.
		app.setPrefString("current_city", "ARL");
		host.launch();
		return (MainActivity) host.settle();
	}

	/** The my-routes tab tapped: its group shows the route list. */
	RouteManageActivity openRoutes() throws Exception {
		// Tab 2 is my routes; its group's current child is the route list.
		return (RouteManageActivity) screen(host.tapTab(2));
	}

	/** The screen on top in the tab's group. */
	static Activity screen(Activity group) {
		// Idling first lets the group's pending start happen before its current child is read.
		idle();
		return ((ActivityGroup) group).getLocalActivityManager().getCurrentActivity();
	}

	static String rows(ListView list) {
		StringBuilder sb = new StringBuilder();
		for (int i = 0; i < list.getChildCount(); i++) {
			TextView title = (TextView) list.getChildAt(i).findViewById(R.id.listitemtitle);
			// Rows without a title view, the add row in edit mode, show as "+", and commas join
			// rows, e.g. "Favourites,To work,To home,+"; only child views on screen are read.
			sb.append(title == null ? "+" : title.getText()).append(i + 1 < list.getChildCount() ? "," : "");
		}
		return sb.toString();
	}

	String routeFile() throws Exception {
		// The route file is read as UTF-8 from the app's files directory.
		return new String(Files.readAllBytes(new File(app.getFilesDir(), "myroute.dat").toPath()), "UTF-8");
	}

	static void answer(int button) {
		ShadowAlertDialog.getLatestAlertDialog().getButton(button).performClick();
		// Idling lets the work the button's handler posts run before the caller checks anything.
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** The add row, or Rename in the action menu, with this name typed. */
	static void name(String name) {
		AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
		((EditText) shadowOf(d).getView()).setText(name);
		answer(DialogInterface.BUTTON_POSITIVE);
	}

	static void click(View v) {
		assertTrue(v.performClick());
		idle();
	}

	static void choose(String item) {
		AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
		shadowOf(d).clickOnItem(Arrays.asList(shadowOf(d).getItems()).indexOf(item));
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Drags row from by its grabber down by rows rows. */
	static void drag(ListView list, int from, int rows) {
		View row = list.getChildAt(from), grab = row.findViewById(R.id.grabber);
		// The press starts at the grabber's middle and the row's middle; the drop point lies rows
		// row heights lower, so a negative count drags up, e.g. a 100 px row with rows 2 ends 200
		// px down.
		float x = grab.getLeft() + grab.getWidth() / 2f, y = row.getTop() + row.getHeight() / 2f, to = y + row.getHeight() * rows;
		long t = SystemClock.uptimeMillis();
		list.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
		// Ten moves, 50 ms apart, each a tenth of the way, with idling between so the list
		// follows; the UP at 600 ms drops the row.
		for (int i = 1; i <= 10; i++) {
			list.dispatchTouchEvent(MotionEvent.obtain(t, t + i * 50, MotionEvent.ACTION_MOVE, x, y + (to - y) * i / 10, 0));
			shadowOf(Looper.getMainLooper()).idle();
		}
		list.dispatchTouchEvent(MotionEvent.obtain(t, t + 600, MotionEvent.ACTION_UP, x, to, 0));
		shadowOf(Looper.getMainLooper()).idle();
	}

	@Test
	public void myRoutesAddRenameMoveDeleteAndOpen() throws Exception {
		start();
		RouteManageActivity rma = openRoutes();
		ListView list = rma.lstView;
		// first start: favourites, then the default routes
		assertEquals("Favourites,To work,To home", rows(list));
		// Favourites is kept apart from the file, which holds each named route as a name line, its
		// camera lines and a blank line.
		assertEquals("To work\n\nTo home\n\n", routeFile());

		// edit mode: an empty or used name is refused, a new one is stored at once
		click(rma.btnMode);
		assertEquals("Favourites,To work,To home,+", rows(list));
		click(list.getChildAt(3));
		// A name of only spaces counts as empty, and names are trimmed, so " Shops " is stored as
		// "Shops".
		name(" ");
		assertEquals(app.getString(R.string.emptyroutetitle), ShadowToast.getTextOfLatestToast());
		click(list.getChildAt(3));
		name("To home");
		assertEquals(app.getString(R.string.duplicateroutetitle), ShadowToast.getTextOfLatestToast());
		click(list.getChildAt(3));
		name(" Shops ");
		idle();
		assertEquals("Favourites,To work,To home,Shops,+", rows(list));
		// A route added in edit mode is written at once, unlike drags and deletes.
		assertEquals("To work\n\nTo home\n\nShops\n\n", routeFile());

		// a row dragged and a route deleted after asking; Back asks, and No drops them
		drag(list, 1, 2);
		assertEquals("Favourites,To home,Shops,To work,+", rows(list));
		click(list.getChildAt(2).findViewById(R.id.button_delete));
		assertEquals(app.getString(R.string.confirmdeleteroute, "Shops"), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
		answer(DialogInterface.BUTTON_POSITIVE);
		assertEquals("Favourites,To home,To work,+", rows(list));
		rma.onBackPressed();
		// Back in edit mode asks; No drops every unsaved change, bringing back the deleted route
		// and the old order, and leaves edit mode, so the "+" row goes.
		answer(DialogInterface.BUTTON_NEGATIVE);
		assertEquals("Favourites,To work,To home,Shops", rows(list));

		// edits stored by Done
		click(rma.btnMode);
		// Row 3, "Shops", dragged two rows up to row 1; the second mode press is Done, which
		// writes the new order.
		drag(list, 3, -2);
		click(rma.btnMode);
		assertEquals("Favourites,Shops,To work,To home", rows(list));
		assertEquals("Shops\n\nTo work\n\nTo home\n\n", routeFile());

		// the action menu: favourites can only be edited, a route renamed too
		click(list.getChildAt(0).findViewById(R.id.button_action));
		// The favourites row's action menu offers only Edit, while a route's also offers Rename,
		// which rewrites the file.
		assertEquals("[Edit]", Arrays.toString(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getItems()));
		ShadowAlertDialog.getLatestAlertDialog().dismiss();
		click(list.getChildAt(1).findViewById(R.id.button_action));
		choose("Rename");
		name("Mall");
		assertEquals("Mall\n\nTo work\n\nTo home\n\n", routeFile());
		assertEquals("Favourites,Mall,To work,To home", rows(list));

		// a route opens the route editor in the tab
		click(list.getChildAt(2));
		// rma.getParent() is the tab's group; the editor replaces the list as its current child.
		RouteEditActivity edit = (RouteEditActivity) screen(rma.getParent());
		assertEquals("To work", edit.txtRoute.getText().toString());
	}

	static MapMarkerOverlay overlay(BaseMapActivity map) {
		return (MapMarkerOverlay) map.mapview.getOverlays().get(0);
	}

	static MyOverlayItem item(BaseMapActivity map, String key) {
		for (MyOverlayItem i : overlay(map).getOverlayList()) {
			if (i.getKey().equals(key)) {
				return i;
			}
		}
		throw new AssertionError("no marker " + key);
	}

	/** The route's markers, in their order. */
	static String routeMarkers(BaseMapActivity map) {
		StringBuilder sb = new StringBuilder();
		for (MyOverlayItem i : overlay(map).getOverlayList()) {
			if (i instanceof RouteOverlayItem) {
				sb.append(i.getKey().split("\t")[1]).append(' ');
			}
		}
		return sb.toString().trim();
	}

	/** A finger on the map in the middle of where this marker is drawn; the map's delayed work runs. */
	static void tap(BaseMapActivity map, String key) {
		MyOverlayItem item = item(map, key);
		Point pt = map.mapview.getProjection().toPixels(item.getPoint(), null);
		long t = SystemClock.uptimeMillis();
		for (int action : new int[] { MotionEvent.ACTION_DOWN, MotionEvent.ACTION_UP }) {
			// DOWN and UP at the same time and place read as a tap, half a marker height above its
			// point, where the image's middle lies.
			map.mapview.dispatchTouchEvent(MotionEvent.obtain(t, t, action, pt.x, pt.y - item.getMarker(0).getIntrinsicHeight() / 2, 0));
		}
		idle();
	}

	/** Runs the map's delayed work: the markers are built again 500 ms after the map is drawn. */
	static void idle() {
		// Four separate 500 ms steps let work that delayed work posts also run, up to two seconds
		// in all.
		for (int i = 0; i < 4; i++) {
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
		}
	}

	static void click(Activity a, int label) {
		assertTrue(StartApp.clickButton(a.getWindow().getDecorView(), a.getString(label)));
		idle();
	}

	/** The user buys the whole country on the upgrade screen, and the market takes it. */
	void buyWholeCountry() throws Exception {
		KeyPair keys = KeyPairGenerator.getInstance("RSA").generateKeyPair();
		// A new key pair: the public half goes to BillingSecurity and the private half signs the
		// market's answer to this purchase.
		BillingSecurity.setPublicKey(Base64.encodeToString(keys.getPublic().getEncoded(), Base64.NO_WRAP));
		MarketBillingService.buyNextPurchase(keys.getPrivate());
		// buyProduct opens the upgrade screen; settle() reaches it and the positive button of its
		// dialog confirms.
		app.buyProduct(TrafficSmartApplication.FEATURE_USA);
		host.settle();
		answer(DialogInterface.BUTTON_POSITIVE);
		assertEquals(MainActivity.class, host.settle().getClass());
	}

	@Test
	public void routeEditorAddsMovesDeletesChoosesCityAndAsksOnBack() throws Exception {
		start();
		buyWholeCountry();
		// a route of config_max_camera_in_list cameras, from the server's list, Arlington's left out
		ArrayList<CameraKey> full = new ArrayList<CameraKey>();
		// Each line of the server's camera list is tab-separated, camera id first and city code
		// second; Arlington's cameras are left out so the one tapped below is not already on the
		// route, and at most 50 are kept.
		for (String line : Files.readAllLines(new File("stubs/server/data/cameras.txt").toPath())) {
			String[] f = line.split("\t");
			if (!f[1].equals("ARL") && full.size() < 50) {
				full.add(new CameraKey(f[1], f[0]));
			}
		}
		// The list then shows Favourites, Full and To work as rows 0, 1 and 2.
		app.setMyRoutes(new ArrayList<MyRoute>(Arrays.asList(new MyRoute("Full", full), new MyRoute("To work", new ArrayList<CameraKey>()))));
		RouteManageActivity rma = openRoutes();
		click(rma.lstView.getChildAt(1));
		RouteEditActivity edit = (RouteEditActivity) screen(rma.getParent());
		assertEquals(50, routeMarkers(edit).split(" ").length);
		// The map is centred on the Arlington camera so the tap lands on it.
		edit.mapview.getController().setCenter(item(edit, "ARL\t100201").getPoint());
		idle();
		tap(edit, "ARL\t100201");
		click(edit.btnAddCamera);
		// A full route refuses the add with a toast naming the limit, and No on Back leaves it as
		// it was.
		assertEquals(app.getString(R.string.toomanycamerasinlist, 50), ShadowToast.getTextOfLatestToast());
		assertEquals(50, routeMarkers(edit).split(" ").length);
		edit.onBackPressed();
		answer(DialogInterface.BUTTON_NEGATIVE);
		host.settle();

		// an empty route: the focused cameras added, moved, shown in a slideshow, deleted
		click(rma.lstView.getChildAt(2));
		edit = (RouteEditActivity) screen(rma.getParent());
		// An empty route opens with a toast and shows plain camera markers; the function bar
		// appears only once a marker is focused.
		assertEquals(app.getString(R.string.emptycameralist), ShadowToast.getTextOfLatestToast());
		assertTrue(item(edit, "WAS\t100101") instanceof CameraOverlayItem);
		assertEquals(View.GONE, edit.layerMapFunctionBar.getVisibility());
		tap(edit, "ARL\t100201");
		assertEquals(View.VISIBLE, edit.layerMapFunctionBar.getVisibility());
		assertEquals(View.VISIBLE, edit.btnAddCamera.getVisibility());
		click(edit.btnAddCamera);
		tap(edit, "ARL\t100202");
		click(edit.btnAddCamera);
		assertEquals("100201 100202", routeMarkers(edit));
		tap(edit, "ARL\t100201");
		assertEquals(View.VISIBLE, edit.btnDeleteCamera.getVisibility());
		click(edit.btnCameraMoveUp);
		// With two cameras, moving the first up puts it last and moving the last down puts it
		// first.
		assertEquals("100202 100201", routeMarkers(edit));
		click(edit.btnCameraMoveDown);
		assertEquals("100201 100202", routeMarkers(edit));
		tap(edit, "ARL\t100202");
		click(edit, R.string.slideshow);
		Activity show = screen(rma.getParent());
		// The slideshow gets every route key, each followed by a newline, and starts at the
		// focused camera's index.
		assertEquals("ARL\t100201\nARL\t100202\n", show.getIntent().getStringExtra("route"));
		assertEquals(1, show.getIntent().getIntExtra("startidx", -1));
		assertTrue(StartApp.clickButton(show.getWindow().getDecorView(), "Previous"));
		click(show, R.string.button_done);
		host.countTasks = false;
		host.settle();
		host.countTasks = true;
		assertEquals(edit, screen(rma.getParent()));
		// After Previous and Done the editor focuses the camera the slideshow showed last.
		assertEquals("ARL\t100201", edit.getFocusOverlayItem().getKey());
		click(edit.btnDeleteCamera);
		assertEquals("100202", routeMarkers(edit));

		// the city chosen comes back through the group: the map moves there and the route stays
		click(edit, R.string.city);
		// The city chooser opens inside the group, and its choice comes back through the group to
		// the editor, which stays current.
		ListView cities = ((SelectCityActivity) screen(rma.getParent())).lstView;
		if (!StartTest.clickRow(cities, "WAS")) {
			assertTrue(StartTest.clickRow(cities, "DC"));
			choose("Washington, DC");
		}
		host.settle();
		assertEquals(edit, screen(rma.getParent()));
		assertEquals("WAS", app.getCurrentCity().getCode());
		// The map centres on Washington in microdegrees, and the route's remaining camera stays.
		assertEquals(38907200, edit.mapview.getMapCenter().getLatitudeE6());
		assertEquals(-77036900, edit.mapview.getMapCenter().getLongitudeE6());
		assertEquals("100202", routeMarkers(edit));

		// my location, from the device's fix
		Location fix = new Location(LocationManager.GPS_PROVIDER);
		fix.setLatitude(38.85);
		fix.setLongitude(-77.05);
		fix.setTime(System.currentTimeMillis());
		shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE)).simulateLocation(fix);
		idle();
		// The location arrives first, then near me centres the editor's map on it.
		click(edit, R.string.nearme);
		assertEquals(38850000, edit.mapview.getMapCenter().getLatitudeE6());

		// Back asks: No drops the edits, Yes keeps them
		edit.onBackPressed();
		answer(DialogInterface.BUTTON_NEGATIVE);
		host.settle();
		assertEquals(rma, screen(rma.getParent()));
		assertEquals("Favourites,Full,To work", rows(rma.lstView));
		// The subtitle is a MessageFormat pattern filled with the camera count, 0 here, since No
		// dropped the route's edits.
		assertEquals(MessageFormat.format(app.getString(R.string.myroute_listitem_subtitle_list), 0),
				((TextView) rma.lstView.getChildAt(2).findViewById(R.id.listitemsubtitle)).getText().toString());
		click(rma.lstView.getChildAt(2));
		edit = (RouteEditActivity) screen(rma.getParent());
		tap(edit, "WAS\t100101");
		click(edit.btnAddCamera);
		edit.onBackPressed();
		answer(DialogInterface.BUTTON_POSITIVE);
		// Yes saves the route and then shows the promptviewcameras prompt; the file ends with the
		// route, its one camera and the blank line.
		assertEquals(app.getString(R.string.promptviewcameras), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
		host.settle();
		assertEquals(rma, screen(rma.getParent()));
		assertTrue(routeFile().endsWith("To work\nWAS\t100101\n\n"));
	}

	/** The server saw this device first so long ago that its seven-day trial ends after seconds. */
	void trialEndsIn(int seconds) throws Exception {
		// The device id is the one the app derives from its devprefs file, so the server's entry
		// matches this device.
		String id = Util.getDeviceId(app, app.getSharedPreferences("devprefs-" + app.getPackageName(), Context.MODE_PRIVATE));
		SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMddHHmmss");
		sdf.setTimeZone(TimeZone.getTimeZone("Etc/GMT+8"));
		File f = new File("target/server/trial.properties");
		Properties p = new Properties();
		if (f.exists()) {
			try (FileInputStream in = new FileInputStream(f)) {
				p.load(in);
			}
		}
		// First seen seven days less seconds ago, so the trial ends seconds from now; the long
		// literals keep the product long.
		p.setProperty(id, sdf.format(new Date(System.currentTimeMillis() - 7 * 24 * 3600 * 1000L + seconds * 1000L)));
		try (FileOutputStream out = new FileOutputStream(f)) {
			p.store(out, null);
		}
	}

	@Test
	public void tabSwitchAsksToSaveEditsUntilTheTrialRunsOut() throws Exception {
		// Forty seconds leaves time for the asking rounds before the trial ends; the loop below
		// waits for the end.
		trialEndsIn(40);
		TabHost tabs = start().getTabHost();
		RouteManageActivity rma = openRoutes();
		// the route list in edit mode holds the switch until asked: Yes saves, then the tab changes
		click(rma.btnMode);
		click(rma.lstView.getChildAt(1).findViewById(R.id.button_delete));
		answer(DialogInterface.BUTTON_POSITIVE);
		// tapTab returns null while the list holds the switch, and the tag stays "myroutes" until
		// the save prompt is answered.
		assertNull(host.tapTab(0));
		assertEquals("myroutes", tabs.getCurrentTabTag());
		assertEquals(app.getString(R.string.savechangesprompt), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
		answer(DialogInterface.BUTTON_POSITIVE);
		assertEquals("map", tabs.getCurrentTabTag());
		// Yes saved the deletion of "To work", so only "To home" remains in the file.
		assertEquals("To home\n\n", routeFile());
		// the route editor likewise: No drops its edits
		openRoutes();
		click(rma.lstView.getChildAt(1));
		RouteEditActivity edit = (RouteEditActivity) screen(rma.getParent());
		tap(edit, "ARL\t100201");
		click(edit.btnAddCamera);
		// The editor with an added camera holds the switch too; No drops the camera and the group
		// goes back to the route list.
		assertNull(host.tapTab(0));
		answer(DialogInterface.BUTTON_NEGATIVE);
		host.settle();
		assertEquals("map", tabs.getCurrentTabTag());
		assertEquals(rma, screen(rma.getParent()));
		assertEquals("To home\n\n", routeFile());

		// once the trial has run out, both drop the edits without asking and the switch goes on
		for (int i = 0; i < 300 && !app.isFreeTrialExpired(); i++) {
			Thread.sleep(200);
		}
		assertTrue(app.isFreeTrialExpired());
		openRoutes();
		click(rma.btnMode);
		click(rma.lstView.getChildAt(1).findViewById(R.id.button_delete));
		answer(DialogInterface.BUTTON_POSITIVE);
		// The count of dialogs shown so far lets the end prove that no prompt appeared.
		int asked = ShadowDialog.getShownDialogs().size();
		assertNotNull(host.tapTab(0));
		assertEquals("map", tabs.getCurrentTabTag());
		// The list left edit mode without saving: its button reads Edit again and "To home" is
		// still the first route.
		assertEquals(app.getString(R.string.button_edit), rma.btnMode.getText().toString());
		assertEquals("To home", app.getMyRoutes().get(0).getName());
		openRoutes();
		click(rma.lstView.getChildAt(1));
		edit = (RouteEditActivity) screen(rma.getParent());
		tap(edit, "ARL\t100201");
		click(edit.btnAddCamera);
		assertNotNull(host.tapTab(0));
		host.settle();
		assertEquals("map", tabs.getCurrentTabTag());
		assertEquals(rma, screen(rma.getParent()));
		assertEquals(asked, ShadowDialog.getShownDialogs().size());
		assertEquals("To home\n\n", routeFile());
	}

	@Test
	public void galleryShowsTheChosenListWithThumbnailsFromTheServerAndItsSlideshow() throws Exception {
		start();
		app.setFavourites(Arrays.asList(new CameraKey("ARL", "100201"), new CameraKey("ARL", "100202")));
		app.setMyRoutes(new ArrayList<MyRoute>(Arrays.asList(new MyRoute("Commute", new ArrayList<CameraKey>(Arrays.asList(new CameraKey("WAS", "100101")))))));
		// the thumbnails' worker lasts as long as the screen
		host.countTasks = false;
		ListModeActivity gallery = (ListModeActivity) host.tapTab(1);
		host.settle();
		ListView list = gallery.lstView;
		assertEquals("Favourites", gallery.txtRoute.getText().toString());
		assertEquals("I-66 at Glebe Rd,I-395 at Glebe Rd", rows(list));
		assertEquals("Arlington, VA", ((TextView) list.getChildAt(0).findViewById(R.id.listitemsubtitle)).getText().toString());
		// The thumbnail is cached under the camera id with a .jpg suffix in the app's temporary
		// cache directory.
		File thumb = new File(app.getTmpCacheDir(), "100201.jpg");
		// the server's half-size picture, 160 px wide
		assertEquals(160, ImageIO.read(thumb).getWidth());
		assertTrue(((ImageView) list.getChildAt(0).findViewById(R.id.imageview)).getDrawable() instanceof BitmapDrawable);

		// refresh fetches again what is older than the camera's refresh rate
		long fetched = thumb.lastModified();
		// Waiting over two seconds lets the fetch made by refresh leave a later modification time
		// than the first.
		Thread.sleep(2100);
		click(gallery, R.string.refresh);
		host.settle();
		assertTrue(thumb.lastModified() > fetched);

		// another list: a saved route (its city is not the trial's, so no picture), the recents
		click(gallery, R.string.selectroute);
		// The route dialog lists Favourites, Recent and then each saved route.
		assertEquals("[Favourites, Recent, Commute]", Arrays.toString(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getItems()));
		choose("Commute");
		host.settle();
		assertEquals("I-395 at 14th St Bridge", rows(list));
		// The saved route's camera lies in a city the trial does not cover, so its row shows the
		// imageunavailable drawable.
		assertEquals(R.drawable.imageunavailable, shadowOf(((ImageView) list.getChildAt(0).findViewById(R.id.imageview)).getDrawable()).getCreatedFromResId());
		click(gallery, R.string.selectroute);
		choose("Recent");
		assertEquals(View.VISIBLE, gallery.txtEmpty.getVisibility());
		assertEquals(app.getString(R.string.emptycamerainroute), gallery.txtEmpty.getText().toString());

		// a row starts the list's slideshow there; the camera shown last is marked on return
		click(gallery, R.string.selectroute);
		choose("Favourites");
		// Clicking row 1 starts the slideshow at index 1 with every key of the list; after
		// Previous and Done the row of the camera shown last, row 0, gets the selected background.
		list.performItemClick(list.getChildAt(1), 1, 1);
		Activity show = host.settle();
		assertEquals(SlideShowActivity.class, show.getClass());
		assertEquals("ARL\t100201\nARL\t100202\n", show.getIntent().getStringExtra("route"));
		assertEquals(1, show.getIntent().getIntExtra("startidx", -1));
		assertTrue(StartApp.clickButton(show.getWindow().getDecorView(), "Previous"));
		click(show, R.string.button_done);
		assertEquals(MainActivity.class, host.settle().getClass());
		assertSame(app.getListSelectedDrawable(), list.getChildAt(0).getBackground());
	}

	@Test
	public void routeFileReadsBackWhatWasWritten() throws Exception {
		// a name line, its cameras, a blank line; any name a user can type, empty routes anywhere
		List<MyRoute> routes = Arrays.asList(
				new MyRoute("Home \u21c4 Work", new ArrayList<CameraKey>(Arrays.asList(new CameraKey("ARL", "100201"), new CameraKey("WAS", "100101")))),
				new MyRoute("Empty", new ArrayList<CameraKey>()),
				new MyRoute("Stra\u00dfe\t2", new ArrayList<CameraKey>(Arrays.asList(new CameraKey("ALX", "100301")))),
				new MyRoute("Last", new ArrayList<CameraKey>()));
		// Each route is a name line, one "city, tab, id" line per camera and a blank line, so an
		// empty route is its name and a blank line wherever it falls, and a tab inside a name
		// stays on the name line.
		app.setMyRoutes(new ArrayList<MyRoute>(routes));
		assertEquals("Home \u21c4 Work\nARL\t100201\nWAS\t100101\n\nEmpty\n\nStra\u00dfe\t2\nALX\t100301\n\nLast\n\n", routeFile());
		app.loadMyRouteList();
		// Reading the file back gives routes equal to those written, with the non-ASCII names kept
		// through UTF-8.
		assertEquals(routes, app.getMyRoutes());
		// no file: no routes
		assertTrue(new File(app.getFilesDir(), "myroute.dat").delete());
		// With the file gone, loading yields an empty list.
		app.loadMyRouteList();
		assertTrue(app.getMyRoutes().isEmpty());
	}
}
