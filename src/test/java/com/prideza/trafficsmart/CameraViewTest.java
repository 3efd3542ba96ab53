package com.prideza.trafficsmart;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Build;
import android.os.Looper;
import android.view.View;
import android.widget.ImageView;


import java.io.File;
import java.io.InputStream;
import java.nio.file.Files;
import java.time.Duration;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.Callable;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowMediaPlayer;

/** Showing one camera, and a route's cameras as a slide show. */
@RunWith(RobolectricTestRunner.class)
public class CameraViewTest extends ServerTest {
	/** Lets the app's clock run with the real one until the condition holds; false if it does not within ms. */
	static boolean runUntil(long ms, Callable<Boolean> condition) throws Exception {
		for (long end = System.currentTimeMillis() + ms; System.currentTimeMillis() < end; Thread.sleep(50)) {
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
			if (condition.call()) {
				return true;
			}
		}
		return false;
	}

	/** The width of the image shown, 0 for none. */
	static int width(View image) {
		return image instanceof ImageView && ((ImageView) image).getDrawable() instanceof BitmapDrawable
				? ((BitmapDrawable) ((ImageView) image).getDrawable()).getBitmap().getWidth() : 0;
	}

	@Test
	public void showCameraRefreshesImageAtRateUntilMaxTimeSharesItAndKeepsItInRecents() throws Exception {
		StartApp host = new StartApp();
		CameraActivity map = SelectTest.openMap(host, "ARL");
		TrafficSmartApplication app = map.app;
		// as on a platform from N on, where world-readable files are refused
		app.getApplicationInfo().targetSdkVersion = Build.VERSION_CODES.N;
		host.countTasks = false;
		host.start(new Intent(app, ShowCameraActivity.class).putExtra("camera", "ARL\t100201"), -1);
		final ShowCameraActivity show = (ShowCameraActivity) host.settle();
		assertEquals("I-66 at Glebe Rd", show.txtTitle.getText().toString());
		assertEquals("Facing East, from VDOT", show.txtSubTitle.getText().toString());
		// the server's full-size image
		assertEquals(320, width(show.imageview));
		assertEquals(new CameraKey("ARL", "100201"), app.getHistory().get(0));
		// the trial has fast video: no upgrade offered, and the camera's own 2 s rate
		assertEquals(View.GONE, show.btnFastVideo.getVisibility());
		final File image = app.getFileStreamPath("ss-1.jpg");
		final long first = image.lastModified();
		assertTrue(runUntil(10000, () -> image.lastModified() != first));
		assertTrue(image.lastModified() - first >= 2000);

		// after config_max_refresh_time no more, until the user refreshes
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(Long.parseLong(app.getString(R.string.config_max_refresh_time))));
		host.settle();
		final long last = image.lastModified();
		assertTrue(!runUntil(5000, () -> image.lastModified() != last));
		SelectTest.click(show, R.string.refresh);
		assertTrue(runUntil(5000, () -> image.lastModified() != last));

		// share: a copy of the image, through the app's content provider
		SelectTest.click(show, R.string.share);
		Intent send = shadowOf(show).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals(Intent.ACTION_SEND, send.getAction());
		assertEquals("image/jpeg", send.getType());
		Uri uri = send.getParcelableExtra(Intent.EXTRA_STREAM);
		assertEquals("content://" + app.getPackageName() + "/shareimage.jpg", uri.toString());
		InputStream in = app.getContentResolver().openInputStream(uri);
		assertArrayEquals(Files.readAllBytes(app.getFileStreamPath("shareimage.jpg").toPath()), in.readAllBytes());
		in.close();
		assertTrue(send.getStringExtra(Intent.EXTRA_TEXT).startsWith("Traffic camera I-66 at Glebe Rd, image of "));

		// a tap on the image closes it
		show.imageview.performClick();
		assertEquals(map.getParent(), host.settle());
	}

	@Test
	public void citiesAndRefreshRatesFollowFeaturesAndFasterVideoIsOffered() throws Exception {
		StartApp host = new StartApp();
		CameraActivity map = SelectTest.openMap(host, "ARL");
		final TrafficSmartApplication app = map.app;
		CameraAdapter camera = map.camera;
		CameraData fast = camera.findCamera("WAS", "100101"), slower = camera.findCamera("WAS", "100103"), slow = camera.findCamera("ALX", "100303");
		// the trial: the current city alone, at the camera's own rate from 2 s
		assertTrue(app.isAllowedCity("ARL") && !app.isAllowedCity("WAS"));
		app.setCurrentCity(camera.findCity("WAS"));
		assertTrue(app.isAllowedCity("WAS") && !app.isAllowedCity("ARL"));
		app.setCurrentCity(camera.findCity("ARL"));
		assertEquals(Arrays.asList(2000, 5000, 60000), Arrays.asList(app.getRefreshRate(fast), app.getRefreshRate(slower), app.getRefreshRate(slow)));

		// a camera of another city shows no image and offers the whole country
		host.countTasks = false;
		host.start(new Intent(app, ShowCameraActivity.class).putExtra("camera", "WAS\t100101"), -1);
		final ShowCameraActivity show = (ShowCameraActivity) host.settle();
		assertEquals(R.drawable.imageunavailable, shadowOf(show.imageview.getDrawable()).getCreatedFromResId());
		AlertDialog upgrade = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(app.getString(R.string.upgradecountrycamera), shadowOf(upgrade).getMessage().toString());
		SelectTest.buyNext();
		upgrade.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		assertEquals(UpgradeActivity.class, host.settle().getClass());
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		assertEquals(show, host.settle());

		// the whole country: every city, at 90 s at least, and faster video is for sale
		assertTrue(runUntil(10000, () -> width(show.imageview) == 320));
		assertEquals(Arrays.asList(90000, 90000, 90000), Arrays.asList(app.getRefreshRate(fast), app.getRefreshRate(slower), app.getRefreshRate(slow)));
		assertEquals(View.VISIBLE, show.btnFastVideo.getVisibility());
		show.btnFastVideo.performClick();
		assertEquals(TrafficSmartApplication.FEATURE_FASTVIDEO, shadowOf(show).getNextStartedActivity().getIntExtra("buyproduct", 0));
		// closed, so that its image task ends with it
		show.imageview.performClick();
		host.settle();
	}

	@Test
	public void slideShowOfRouteStepsPlaysWithShutterSharesRefreshesAndMapFocusesLastCamera() throws Exception {
		TrafficSmartApplication app = (TrafficSmartApplication) RuntimeEnvironment.getApplication();
		app.setPrefString("favourites", "ARL\t100201\nARL\t100202\nARL\t100203\n");
		final int[] sounds = { 0 };
		ShadowMediaPlayer.setMediaInfoProvider(source -> {
			sounds[0]++;
			return new ShadowMediaPlayer.MediaInfo(300, 0);
		});
		app.getApplicationInfo().targetSdkVersion = Build.VERSION_CODES.N;
		StartApp host = new StartApp();
		CameraActivity map = SelectTest.openMap(host, "ARL");
		SelectTest.click(map, R.string.showroute);
		SelectTest.chooseItem(app.getString(R.string.favourites));
		host.countTasks = false;
		map.btnSlideShow.performClick();
		final SlideShowActivity show = (SlideShowActivity) host.settle();
		assertEquals(3, show.gallery.getCount());
		assertEquals("I-66 at Glebe Rd (1 of 3)", show.txtTitle.getText().toString());
		assertTrue(runUntil(5000, () -> width(show.gallery.getSelectedView()) == 320));

		// next and previous: title, map and recents follow
		SelectTest.click(show, "Next");
		assertEquals("I-395 at Glebe Rd (2 of 3)", show.txtTitle.getText().toString());
		assertEquals(new CameraKey("ARL", "100202"), app.getHistory().get(0));
		SelectTest.click(show, "Previous");
		assertEquals("I-66 at Glebe Rd (1 of 3)", show.txtTitle.getText().toString());

		// play with the sound off: the next slide comes without the shutter; a tap on the image stops
		show.btnSound.performClick();
		assertEquals(R.drawable.sound, shadowOf(show.btnSound.getDrawable()).getCreatedFromResId());
		assertTrue(!app.isSoundEnabled());
		SelectTest.click(show, R.string.slideshow);
		assertTrue(runUntil(10000, () -> show.txtTitle.getText().toString().endsWith("(2 of 3)")));
		show.gallery.performItemClick(show.gallery.getSelectedView(), 1, 1);
		assertEquals(View.VISIBLE, show.playPanel.getVisibility());
		assertTrue(!runUntil(5000, () -> show.txtTitle.getText().toString().endsWith("(3 of 3)")));
		assertEquals(0, sounds[0]);
		// sound on: the shutter plays, and the show stops at the last slide
		show.btnSound.performClick();
		assertEquals(R.drawable.mute, shadowOf(show.btnSound.getDrawable()).getCreatedFromResId());
		SelectTest.click(show, R.string.slideshow);
		assertTrue(runUntil(10000, () -> show.txtTitle.getText().toString().endsWith("(3 of 3)") && show.playPanel.getVisibility() == View.VISIBLE));
		assertEquals(1, sounds[0]);

		// after config_max_refresh_time the shown image is fetched again only on refresh; share sends it
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(Long.parseLong(app.getString(R.string.config_max_refresh_time))));
		host.settle();
		final File image = app.getFileStreamPath("ss-2.jpg");
		final long fetched = image.lastModified();
		assertTrue(!runUntil(4000, () -> image.lastModified() != fetched));
		SelectTest.click(show, R.string.refresh);
		assertTrue(runUntil(5000, () -> image.lastModified() != fetched));
		SelectTest.click(show, R.string.share);
		Intent send = shadowOf(show).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals("content://" + app.getPackageName() + "/shareimage.jpg", send.getParcelableExtra(Intent.EXTRA_STREAM).toString());

		// done: the map focuses the camera shown last
		SelectTest.click(show, R.string.button_done);
		assertEquals(map.getParent(), host.settle());
		assertEquals("ARL\t100203", map.getFocusOverlayItem().getKey());
		assertEquals(map.getFocusOverlayItem().getPoint(), map.mapview.getMapCenter());
	}

	@Test
	public void recentsPutLatestFirstOnceAndKeepAtMostMaxSize() throws Exception {
		TrafficSmartApplication app = (TrafficSmartApplication) RuntimeEnvironment.getApplication();
		int max = Integer.parseInt(app.getString(R.string.config_max_history_size));
		for (int i = 0; i < max + 5; i++) {
			app.addHistory(new CameraKey("ARL", "" + i));
		}
		app.addHistory(new CameraKey("ARL", "" + (max + 1)));
		// kept in the settings, latest first, each once, the oldest dropped
		List<CameraKey> recents = CameraKey.parseString(app.getPrefString("history", null));
		assertEquals(max, recents.size());
		assertEquals("ARL\t" + (max + 1) + "\nARL\t" + (max + 4) + "\nARL\t" + (max + 3) + "\nARL\t" + (max + 2) + "\n", CameraKey.stringifyList(recents.subList(0, 4)));
		assertEquals(new CameraKey("ARL", "5"), recents.get(max - 1));
	}
}
