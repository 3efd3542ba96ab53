/*
 * Robolectric tests of the app's background work, each driving the app or a ServerLogger and then
 * checking files, server logs, content provider answers or backup counts. waitFor is the shared
 * link between the test thread and the app: it polls a condition while draining the main looper,
 * so that work that background threads hand back to the main thread gets to run. Two tests change
 * global state, the default time zone and the share-image file, and the time-zone test restores
 * what it changed in a finally block.
 */
package com.prideza.trafficsmart;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.backup.BackupManager;
import android.content.ContentResolver;
import android.content.Context;
import android.content.ContextWrapper;
import android.database.Cursor;
import android.net.Uri;
import android.os.Looper;
import android.provider.MediaStore;
import android.webkit.WebView;

import com.prideza.trafficsmart.server.FeedServer;

import java.io.File;
import java.io.InputStream;
import java.net.URL;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Map;
import java.util.TimeZone;
import java.util.concurrent.Callable;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

/** The app's background work: camera data refresh, log upload, the shared image provider, backup. */
@RunWith(RobolectricTestRunner.class)
public class BackgroundTest extends ServerTest {
	/**
	 * Polls every 50 ms and fails the test with "timed out" once 60 s have gone by without the
	 * condition holding.
	 */
	static void waitFor(Callable<Boolean> condition) throws Exception {
		long end = System.currentTimeMillis() + 60000;
		while (!condition.call()) {
			assertTrue("timed out", System.currentTimeMillis() < end);
			Thread.sleep(50);
			// Robolectric's main looper runs nothing on its own, so without this idle callbacks
			// posted from worker threads would never run and most conditions would never turn
			// true.
			shadowOf(Looper.getMainLooper()).idle();
		}
	}

	/** The camera lines the server hands out for a city, as many as its feed has. */
	static int serverCameras(String code) throws Exception {
		// Splitting on the tag gives one piece more than the tag occurs, so three cameras give
		// four pieces and the count 3.
		return new String(StartTest.get("/cameras?v=1&city=" + code), "UTF-8").split("<camera ").length - 1;
	}

	@Test
	public void staleCitiesAndDallasFeedAreFetchedAgainAndAWarnedCityShowsItsAlert() throws Exception {
		TrafficSmartApplication app = MoreTest.app();
		// Rounded down to the whole second so that a file time stored at one-second precision
		// still compares at or after begin.
		long begin = System.currentTimeMillis() / 1000 * 1000;
		// a Dallas camera viewed before
		app.setPrefString("history", "DFW\tTX1001\n");
		StartApp host = new StartApp();
		host.launch();
		host.settle();
		// Long Beach: the server marks two of its three cameras disabled and gives the city an alert
		if (!StartTest.clickRow(((SelectCityActivity) host.top()).lstView, "LGB")) {
			// Long Beach is not a row of the first city list here, so it is picked from the dialog
			// that its state's row opens.
			assertTrue(StartTest.clickRow(((SelectCityActivity) host.top()).lstView, "CA"));
			AlertDialog cities = ShadowAlertDialog.getLatestAlertDialog();
			shadowOf(cities).clickOnItem(Arrays.asList(shadowOf(cities).getItems()).indexOf("Long Beach, CA"));
		}
		assertEquals(MainActivity.class, host.settle().getClass());
		assertEquals("LGB", app.getCurrentCity().getCode());
		assertTrue(ShadowToast.showedToast("Many Long Beach cameras are off while the I-710 bridge is rebuilt"));

		// its neighbours' bundled cameras (dated 0) and the bundled Dallas feed are replaced by the server's
		File dir = app.getFileStreamPath("camera");
		File dallas = app.getFileStreamPath("tx_data.txt");
		// Each file must be rewritten after the test began, which tells a fresh download apart
		// from the bundled copy.
		waitFor(() -> new File(dir, "LAX").lastModified() >= begin && new File(dir, "PAS").lastModified() >= begin
				&& dallas.lastModified() >= begin);
		for (String code : new String[] { "LAX", "PAS" }) {
			assertEquals(serverCameras(code), Files.readAllLines(new File(dir, code).toPath()).size());
		}
		assertArrayEquals(StartTest.get("/dallas.txt"), Files.readAllBytes(dallas.toPath()));
		// a city far away is left as it was
		assertEquals(0, new File(dir, "SEA").lastModified());
	}

	@Test
	public void sessionLogIsPostedWhenTheLastScreenStopsAndItsFileRemoved() throws Exception {
		TrafficSmartApplication app = MoreTest.app();
		TimeZone zone = TimeZone.getDefault();
		// a zone where it is now early afternoon, which a 12-hour clock would stamp 02
		int hour = (int) (System.currentTimeMillis() / 3600000 % 24);
		// Chooses an offset in the range -12 to 11 that makes the local hour 14; for UTC hour 20,
		// (14 - 20 + 36) % 24 - 12 = -6, so GMT-6 and 20 - 6 = 14. The +36 keeps the left operand
		// of % from going negative.
		TimeZone.setDefault(TimeZone.getTimeZone(String.format("GMT%+d", (14 - hour + 36) % 24 - 12)));
		try {
			// The index the log of this session will get in the server's list.
			int posted = FeedServer.logs.size();
			long begin = System.currentTimeMillis() / 1000 * 1000;
			StartApp host = new StartApp();
			MoreActivity more = MoreTest.openMore(host);
			// the like widget's login popup reaches the logged-in page and closes
			WebView page = MoreTest.openPopup(more).getWebView();
			shadowOf(page).getWebViewClient().onPageFinished(page, "http://localhost:18080/connect_to_external_page_widget_loggedin.php");
			shadowOf(page).getWebChromeClient().onCloseWindow(page);
			shadowOf(Looper.getMainLooper()).idle();
			// Every screen is finished so that the last one stops, which is what should post the
			// log.
			while (!host.task.isEmpty()) {
				host.top().finish();
				host.finishTop();
			}
			// Waits for both the upload and the removal of each local filelog- file.
			waitFor(() -> FeedServer.logs.size() > posted && Arrays.stream(app.getFilesDir().list()).noneMatch(f -> f.startsWith("filelog-")));

			String id = Util.getDeviceId(app, app.getSharedPreferences("devprefs-" + app.getPackageName(), Context.MODE_PRIVATE));
			String[] lines = FeedServer.logs.get(posted).split("\r\n");
			assertEquals(4, lines.length);
			String[] start = lines[1].split(",");
			assertEquals(Arrays.asList("TrafficSmart", id), Arrays.asList(start).subList(0, 2));
			assertEquals(Arrays.asList("action", "start", "2014.1"), Arrays.asList(start).subList(4, 7));
			// The stamp is read in the shifted default zone with a 24-hour HH, so a 12-hour stamp
			// of 02 would land 12 hours off and fail the range check below.
			long time = new SimpleDateFormat("yyyyMMddHHmmss").parse(start[3]).getTime();
			assertTrue(time >= begin && time <= System.currentTimeMillis());
			assertTrue(lines[2].endsWith(",action,fbLikeLoginSuccess"));
			assertTrue(lines[3].endsWith(",action,exit"));
		}
		finally {
			// The default zone is global to the JVM, so it is put back even when an assertion
			// fails.
			TimeZone.setDefault(zone);
		}
	}

	@Test
	public void logsKeptWhileTheServerIsDownOrFailsOutliveTheNextSessionOfTheProcess() throws Exception {
		File dir = Files.createTempDirectory("logs").toFile();
		// Port 1 is used as a server that is expected not to answer, so each session's file should
		// stay behind.
		ServerLogger logger = new ServerLogger(dir, new URL("http://localhost:1/applog"), "TrafficSmart", "id");
		for (String session : new String[] { "first", "second" }) {
			// Keeps the two starts apart in time; the assertions below expect the sorted file
			// names in session order.
			Thread.sleep(5);
			logger.start();
			logger.log("action", session);
			logger.finish();
			// A null thread is taken as the end of the upload attempt for that session.
			waitFor(() -> logger.thread == null);
		}
		String[] files = dir.list();
		Arrays.sort(files);
		assertEquals(2, files.length);
		// The kept files are read as UTF-16, and every entry ends with CRLF.
		assertTrue(new String(Files.readAllBytes(new File(dir, files[0]).toPath()), "UTF-16").endsWith(",action,first\r\n"));
		assertTrue(new String(Files.readAllBytes(new File(dir, files[1]).toPath()), "UTF-16").endsWith(",action,second\r\n"));

		// a server that answers with an error keeps them all, with the new one
		ServerLogger failing = new ServerLogger(dir, new URL("http://localhost:18080/applog/none"), "TrafficSmart", "id");
		// This path on the local server answers with an error, and the two older files must
		// survive next to the new third one.
		failing.start();
		failing.log("action", "third");
		failing.finish();
		waitFor(() -> failing.thread == null);
		assertEquals(3, dir.list().length);
		// no file for the session: its lines are dropped, and the app goes on
		ServerLogger lost = new ServerLogger(new File(dir, "none"), new URL("http://localhost:1/applog"), "TrafficSmart", "id");
		// The directory does not exist; the test passes as long as these calls throw nothing.
		lost.start();
		lost.log("action", "fourth");
		lost.finish();
	}

	@Test
	public void sharedImageReadsBackThroughItsContentUri() throws Exception {
		TrafficSmartApplication app = MoreTest.app();
		byte[] image = StartTest.get("/image/100201-full.jpg");
		// The provider serves the file by name from the app's files directory, so the image is
		// written there first.
		Files.write(app.getFileStreamPath("shareimage.jpg").toPath(), image);
		Uri uri = Uri.parse(Util.constructShareUri(app, "/shareimage.jpg"));
		ContentResolver resolver = app.getContentResolver();

		assertEquals("image/jpeg", resolver.getType(uri));
		Cursor c = resolver.query(uri, null, null, null, null);
		assertTrue(c.moveToFirst());
		assertEquals("shareimage.jpg", c.getString(c.getColumnIndexOrThrow(MediaStore.MediaColumns.DISPLAY_NAME)));
		assertEquals(image.length, c.getLong(c.getColumnIndexOrThrow(MediaStore.MediaColumns.SIZE)));
		assertEquals("image/jpeg", c.getString(c.getColumnIndexOrThrow(MediaStore.MediaColumns.MIME_TYPE)));
		c.close();
		InputStream in = resolver.openInputStream(uri);
		assertArrayEquals(image, in.readAllBytes());
		in.close();
	}

	@Test
	public void backupTakesTheSettingsAndRoutesAndHearsOfEachChange() throws Exception {
		TrafficSmartApplication app = MoreTest.app();
		BackupManager backup = new BackupManager(app);
		// A baseline, since earlier work in the same application may already have counted changes.
		int told = shadowOf(backup).getDataChangedCount();
		// the slideshow's sound switch, and a route saved
		app.setSoundEnabled(false);
		assertEquals(told + 1, shadowOf(backup).getDataChangedCount());
		app.getMyRoutes().add(new MyRoute("Commute", Arrays.asList(new CameraKey("ARL", "100201"))));
		// Saving the same list back is what reports the change; adding to it alone is not counted.
		app.setMyRoutes(app.getMyRoutes());
		assertEquals(told + 2, shadowOf(backup).getDataChangedCount());

		// the agent the system runs backs up that settings file and that routes file
		MyBackupAgent agent = new MyBackupAgent();
		// attachBaseContext is protected, so reflection gives the agent its context before
		// onCreate registers its helpers.
		ReflectionHelpers.callInstanceMethod(ContextWrapper.class, agent, "attachBaseContext", ClassParameter.from(Context.class, app.getBaseContext()));
		agent.onCreate();
		// Reads the framework's private fields of the backup helper dispatcher to find the helpers
		// registered under the keys prefs and files.
		Map<String, Object> helpers = ReflectionHelpers.getField(ReflectionHelpers.getField(agent, "mDispatcher"), "mHelpers");
		String[] prefs = ReflectionHelpers.getField(helpers.get("prefs"), "mPrefGroups");
		assertEquals(1, prefs.length);
		assertFalse(app.getSharedPreferences(prefs[0], Context.MODE_PRIVATE).getBoolean("sound", true));
		String[] files = ReflectionHelpers.getField(helpers.get("files"), "mFiles");
		assertEquals(1, files.length);
		// The saved route appears as its name line followed by one city-tab-id line per camera.
		assertTrue(new String(Files.readAllBytes(new File(app.getFilesDir(), files[0]).toPath()), "UTF-8").contains("Commute\nARL\t100201\n"));
	}
}
