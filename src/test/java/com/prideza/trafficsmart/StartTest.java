/*
 * Drives a first launch against the local feed server and checks each step: the city choice
 * appears, the city list and trial expiry come from the server, picking Arlington opens the map
 * tab, and the city's cameras file matches the server's feed. get fetches server answers to
 * compare with the app's files, and clickRow picks list rows by tag.
 */
package com.prideza.trafficsmart;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.view.View;
import android.widget.ListAdapter;
import android.widget.ListView;

import com.prideza.trafficsmart.server.FeedServer;

import java.io.File;
import java.io.InputStream;
import java.net.URL;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.TimeZone;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

/** First run: from the launcher intent to the map tab of a chosen city. */
@RunWith(RobolectricTestRunner.class)
public class StartTest extends ServerTest {
	static byte[] get(String path) throws Exception {
		InputStream in = new URL("http://localhost:" + FeedServer.PORT + path).openStream();
		try {
			return in.readAllBytes();
		}
		finally {
			in.close();
		}
	}

	/**
	 * Builds each row afresh through the adapter and clicks the first whose tag equals code. A row
	 * with a null tag never matches, and it returns false when no row matches or the click goes
	 * unhandled.
	 */
	static boolean clickRow(ListView list, String code) {
		ListAdapter adapter = list.getAdapter();
		for (int i = 0; i < adapter.getCount(); i++) {
			View row = adapter.getView(i, null, list);
			if (code.equals(row.getTag())) {
				return list.performItemClick(row, i, adapter.getItemId(i));
			}
		}
		return false;
	}

	@Test
	public void firstRunDownloadsChoosesCityAndOpensMapTab() throws Exception {
		TrafficSmartApplication app = (TrafficSmartApplication) RuntimeEnvironment.getApplication();
		long begin = System.currentTimeMillis();
		StartApp host = new StartApp();
		host.launch();
		assertEquals(SelectCityActivity.class, host.settle().getClass());

		// bundled cameras unpacked (never downloaded, so still dated 0), city list and trial date from the server
		assertEquals(0, new File(app.getFileStreamPath("camera"), "RIC").lastModified());
		assertArrayEquals(get("/cities"), Files.readAllBytes(app.getFileStreamPath("city.dat").toPath()));
		String id = Util.getDeviceId(app, app.getSharedPreferences("devprefs-" + app.getPackageName(), Context.MODE_PRIVATE));
		SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMddHHmmss");
		// Etc/GMT+8 is eight hours behind UTC, because the sign in these zone names is reversed.
		sdf.setTimeZone(TimeZone.getTimeZone("Etc/GMT+8"));
		// The answer is key=value. Splitting on the first equals sign with limit 2 and trimming
		// the line end leaves the yyyyMMddHHmmss part.
		long start = sdf.parse(new String(get("/trial?id=" + id), "UTF-8").trim().split("=", 2)[1]).getTime();
		assertEquals(start + 7 * 24 * 3600 * 1000L, app.getDevPrefLong("expiry", 0));

		// Arlington: from the city list the screen shows, or else its state's list
		ListView list = ((SelectCityActivity) host.top()).lstView;
		if (!clickRow(list, "ARL")) {
			assertTrue(clickRow(list, "VA"));
			AlertDialog cities = ShadowAlertDialog.getLatestAlertDialog();
			shadowOf(cities).clickOnItem(Arrays.asList(shadowOf(cities).getItems()).indexOf("Arlington, VA"));
		}

		MainActivity main = (MainActivity) host.settle();
		assertEquals("map", main.getTabHost().getCurrentTabTag());
		// Robolectric's TabHost does not start tab contents: the map tab is the one whose content is the camera map
		assertEquals(CameraActivity.class.getName(), shadowOf(shadowOf(main.getTabHost()).getCurrentTabSpec()).getContentAsIntent().getComponent().getClassName());
		assertEquals("ARL", app.getCurrentCity().getCode());

		// the city's cameras file is the server's, fetched now
		File arl = new File(app.getFileStreamPath("camera"), "ARL");
		// The file time may only keep whole seconds, so begin is cut to the second first:
		// 12,345,678,901 ms becomes 12,345,678,000.
		assertTrue(arl.lastModified() >= begin / 1000 * 1000);
		String lines = new String(Files.readAllBytes(arl.toPath()), "UTF-8");
		// Without DOTALL the dot stops at line ends. Each match therefore needs a camera's webid
		// and its fullimage on one line, and the greedy .* takes that line's last fullimage.
		Matcher m = Pattern.compile("<camera webid=\"(\\d+)\".*<fullimage>(.*)</fullimage>").matcher(new String(get("/cameras?v=1&city=ARL"), "UTF-8"));
		int n = 0;
		for (; m.find(); n++) {
			// The leading newline lets the first stored line match too. Each line must start with
			// the webid and a tab, and end with a tab, the link and a newline.
			assertTrue(("\n" + lines).contains("\n" + m.group(1) + "\t"));
			assertTrue(lines.contains("\t" + m.group(2) + "\n"));
		}
		// split drops trailing empty strings, so this counts the stored lines.
		assertEquals(n, lines.split("\n").length);
	}
}
