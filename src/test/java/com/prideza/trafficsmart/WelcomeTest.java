package com.prideza.trafficsmart;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.os.Looper;
import android.view.View;
import android.widget.Button;


import java.io.File;
import java.nio.file.Files;
import java.security.Permission;
import java.util.Map;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

/** The splash on later and first starts, and the server's messages it shows. */
@RunWith(RobolectricTestRunner.class)
public class WelcomeTest extends ServerTest {
	static final String OLD = "com.prideza.trafficsmart";
	final TrafficSmartApplication app = (TrafficSmartApplication) RuntimeEnvironment.getApplication();


	/** The file the server hands out as its sysmsg or expiredmsg for this version. */
	File served(String kind) {
		return new File("stubs/server/data", kind + "_" + Util.getVersionName(app) + ".txt");
	}

	@After
	public void unserve() {
		served("sysmsg").delete();
		served("expiredmsg").delete();
	}

	static void write(File f, String s) throws Exception {
		Files.write(f.toPath(), s.getBytes("UTF-8"));
	}

	static String text(AlertDialog d, int which) {
		Button b = d.getButton(which);
		return b.getVisibility() == View.VISIBLE ? b.getText().toString() : null;
	}

	static void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	@Test
	public void laterStartRefreshesCityShowsServerMessageOnceAndAppExpiry() throws Exception {
		long begin = System.currentTimeMillis();
		// a later start: the version is stored already, and the city chosen before
		app.setCheckImport(false);
		app.setPrefString("current_city", "ARL");
		write(served("sysmsg"), "1,http://localhost:18080/news.html\nRichmond is here.\nHave a look.\n");
		StartApp host = new StartApp();
		host.launch();
		assertEquals(WelcomeActivity.class, host.settle().getClass());
		// the city's cameras came from the server before the message
		assertTrue(new File(app.getFileStreamPath("camera"), "ARL").lastModified() >= begin / 1000 * 1000);
		AlertDialog msg = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("Richmond is here.\nHave a look.\n", shadowOf(msg).getMessage().toString());
		assertEquals(app.getString(R.string.sysmsg_type1_btn1), text(msg, DialogInterface.BUTTON_POSITIVE));
		assertEquals(app.getString(R.string.sysmsg_type1_btn2), text(msg, DialogInterface.BUTTON_NEGATIVE));
		msg.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();

		MainActivity main = (MainActivity) host.settle();
		assertEquals("ARL", app.getCurrentCity().getCode());
		// config_app_expiry_date has passed: the main screen says so, and OK dismisses it
		AlertDialog expiry = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(app.getString(R.string.exitappexpired), shadowOf(expiry).getMessage().toString());
		expiry.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		idle();
		assertFalse(expiry.isShowing());
		assertFalse(main.isFinishing());

		// the next start does not show the same message again
		ShadowAlertDialog.reset();
		StartApp again = new StartApp();
		again.launch();
		assertEquals(MainActivity.class, again.settle().getClass());
		assertEquals(app.getString(R.string.exitappexpired), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
	}

	@Test
	public void expiredMessageStopsAtSplashAndItsButtonsEndTheApp() throws Exception {
		write(served("expiredmsg"), "2,http://localhost:18080/new.html\nThis edition has ended.\n");
		StartApp host = new StartApp();
		host.launch();
		Activity welcome = host.settle();
		assertEquals(WelcomeActivity.class, welcome.getClass());
		assertFalse(welcome.isFinishing());
		AlertDialog msg = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("This edition has ended.\n", shadowOf(msg).getMessage().toString());
		assertEquals(app.getString(R.string.sysmsg_type2_btn1), text(msg, DialogInterface.BUTTON_POSITIVE));
		assertEquals(app.getString(R.string.sysmsg_type2_btn2), text(msg, DialogInterface.BUTTON_NEGATIVE));
		// each button ends the process; the exit is turned into an exception here
		SecurityManager previous = System.getSecurityManager();
		System.setSecurityManager(new SecurityManager() {
			public void checkPermission(Permission p) {
			}

			public void checkPermission(Permission p, Object context) {
			}

			public void checkExit(int status) {
				throw new SecurityException("exit " + status);
			}
		});
		try {
			for (int which : new int[] { DialogInterface.BUTTON_NEGATIVE, DialogInterface.BUTTON_POSITIVE }) {
				msg.getButton(which).performClick();
				try {
					idle();
					fail("no exit");
				}
				catch (SecurityException e) {
					assertEquals("exit 0", e.getMessage());
				}
			}
		}
		finally {
			System.setSecurityManager(previous);
		}
		// the positive one opened the link first
		Intent link = shadowOf(app).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, link.getAction());
		assertEquals("http://localhost:18080/new.html", link.getDataString());
	}

	/**
	 * Installs the older edition beside the app, with its label in its own resources (packaged by
	 * aapt as the build does), its settings and its routes; returns its context.
	 */
	Context installOld() throws Exception {
		File dir = new File(app.getDataDir().getParentFile(), "old");
		new File(dir, "res/values").mkdirs();
		write(new File(dir, "AndroidManifest.xml"), "<manifest package=\"" + OLD + "\"/>");
		write(new File(dir, "res/values/strings.xml"), "<resources><string name=\"app_name\">TrafficSmart 2013</string></resources>");
		File apk = new File(dir, "old.apk");
		assertEquals(0, new ProcessBuilder("aapt", "package", "-M", dir + "/AndroidManifest.xml", "-S", dir + "/res", "-F", apk.getPath())
				.inheritIO().start().waitFor());
		PackageInfo pi = new PackageInfo();
		pi.packageName = OLD;
		pi.applicationInfo = new ApplicationInfo();
		pi.applicationInfo.packageName = OLD;
		pi.applicationInfo.sourceDir = apk.getPath();
		pi.applicationInfo.publicSourceDir = apk.getPath();
		pi.applicationInfo.dataDir = new File(dir, "data").getPath();
		shadowOf(app.getPackageManager()).installPackage(pi);
		Context old = app.createPackageContext(OLD, Context.CONTEXT_IGNORE_SECURITY);
		old.getSharedPreferences("prefs-" + OLD, Context.MODE_PRIVATE).edit().putString("current_city", "ARL")
				.putString("favourites", "ARL\t100201\n").putString("history", "ARL\t100203\nARL\t100202\n")
				.putBoolean("sound", false).putBoolean("showtraffic", false).putBoolean("showcamera", false).commit();
		old.getFilesDir().mkdirs();
		write(new File(old.getFilesDir(), "myroute.dat"), "Commute\nARL\t100201\nARL\t100202\n\n");
		return old;
	}

	/** Starts the app for the first time and answers the import question; returns the screen after the splash. */
	Activity answerImport(int which) throws Exception {
		StartApp host = new StartApp();
		host.launch();
		// the screen goes off and on while the init task runs, which starts again, and at the question
		host.task.get(0).pause().resume();
		assertEquals(WelcomeActivity.class, host.settle().getClass());
		host.task.get(0).pause().resume();
		assertEquals(WelcomeActivity.class, host.settle().getClass());
		AlertDialog ask = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(app.getString(R.string.import_title), shadowOf(ask).getTitle().toString());
		assertEquals(app.getString(R.string.import_message, "TrafficSmart 2013"), shadowOf(ask).getMessage().toString());
		ask.getButton(which).performClick();
		return host.settle();
	}

	@Test
	public void firstStartImportsOlderEditionOnYes() throws Exception {
		Context old = installOld();
		// its city comes along, so the splash goes on to the main screen
		assertEquals(MainActivity.class, answerImport(DialogInterface.BUTTON_POSITIVE).getClass());
		Map<String, ?> settings = old.getSharedPreferences("prefs-" + OLD, Context.MODE_PRIVATE).getAll();
		for (String key : settings.keySet()) {
			assertEquals(key, settings.get(key), app.getSharedPreferences().getAll().get(key));
		}
		assertEquals("ARL", app.getCurrentCity().getCode());
		// the imported city is the allowed one in this very session
		assertTrue(app.isAllowedCity("ARL"));
		assertArrayEquals(Files.readAllBytes(new File(old.getFilesDir(), "myroute.dat").toPath()),
				Files.readAllBytes(app.getFileStreamPath("myroute.dat").toPath()));
		assertEquals("Commute", app.getMyRoutes().get(0).getName());
	}

	@Test
	public void firstStartImportsNothingOnNo() throws Exception {
		installOld();
		byte[] routes = Files.readAllBytes(app.getFileStreamPath("myroute.dat").toPath());
		// no city yet, so the splash goes on to the city choice
		assertEquals(SelectCityActivity.class, answerImport(DialogInterface.BUTTON_NEGATIVE).getClass());
		for (String key : new String[] { "current_city", "favourites", "history", "sound", "showtraffic", "showcamera" }) {
			assertFalse(key, app.getSharedPreferences().contains(key));
		}
		assertArrayEquals(routes, Files.readAllBytes(app.getFileStreamPath("myroute.dat").toPath()));
	}

	@Test
	public void sysMsgFileTypesAndNoMessage() throws Exception {
		Activity a = Robolectric.buildActivity(EmptyActivity.class).setup().get();
		File f = app.getFileStreamPath("msg.txt");
		final StringBuilder said = new StringBuilder();
		DialogInterfaceHandler.OnDialogListener listener = new DialogInterfaceHandler.OnDialogListener() {
			public void onDialogClick(int type, Object tag, DialogInterface d, int which) {
				said.append(type + " " + tag + " " + which + ";");
			}

			public void onDialogCancel(int type, Object tag, DialogInterface d) {
				said.append(type + " " + tag + " cancel;");
			}
		};
		// no message: an empty file, a blank first line, type 0, no type; none at all
		for (String s : new String[] { "", " \nText\n", "0\nText\n", "0,http://h/\nText\n", "x\nText\n" }) {
			write(f, s);
			assertFalse(s, app.showSysMsg(a, 7, f, listener));
		}
		assertFalse(app.showSysMsg(a, 7, app.getFileStreamPath("none.txt"), listener));
		assertNull(ShadowAlertDialog.getLatestAlertDialog());

		// the buttons of types 1 to 4, none for another type; the BOM is skipped and the link keeps its commas
		int[][] buttons = { { R.string.sysmsg_type1_btn1, R.string.sysmsg_type1_btn2 }, { R.string.sysmsg_type2_btn1, R.string.sysmsg_type2_btn2 },
				{ 0, R.string.sysmsg_type3_btn1 }, { R.string.sysmsg_type4_btn1, 0 }, { 0, 0 } };
		for (int type = 1; type <= 5; type++) {
			write(f, "\uFEFF" + type + ",http://h/?a=1,2\nLine one\nLine two");
			assertTrue(app.showSysMsg(a, 7, f, listener));
			AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
			assertEquals("Line one\nLine two\n", shadowOf(d).getMessage().toString());
			int[] b = buttons[type - 1];
			assertEquals(b[0] == 0 ? null : app.getString(b[0]), text(d, DialogInterface.BUTTON_POSITIVE));
			assertEquals(b[1] == 0 ? null : app.getString(b[1]), text(d, DialogInterface.BUTTON_NEGATIVE));
			assertEquals(type != 4, shadowOf(d).isCancelable());
			if (b[0] != 0) {
				d.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
			}
			else {
				d.cancel();
			}
			idle();
		}
		String link = "7 http://h/?a=1,2 ";
		assertEquals(link + "-1;" + link + "-1;" + link + "cancel;" + link + "-1;" + link + "cancel;", said.toString());
	}
}
