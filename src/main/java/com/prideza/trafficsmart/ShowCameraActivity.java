/*
 * Shows one traffic camera: a map centred on its location with a single marker, a title, and a
 * camera image kept fresh by a background loop. onCreate looks the camera up from an intent extra
 * and sets the shared fields; downloadImage, marked @Async, loops until its thread is interrupted,
 * re-checking the city, fetching the image into a private file when it is stale and posting a
 * displayer to the UI. DisplayUpdateClass and EventClass link the UI and that loop: a manual
 * refresh sets loading, stamps the time and raises the event so the loop's wait ends early.
 */
package com.prideza.trafficsmart;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.os.SystemClock;
import android.util.Log;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.prideza.trafficsmart.framework.Async;
import com.prideza.trafficsmart.framework.ContentView;
import com.prideza.trafficsmart.framework.Inject;
import com.prideza.trafficsmart.framework.InjectView;
import com.prideza.trafficsmart.overlay.CameraOverlayItem;
import com.prideza.trafficsmart.overlay.MyOverlayItem;

import java.io.File;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URLConnection;
import java.util.Collections;

@ContentView(R.layout.showcamera)
public class ShowCameraActivity extends BaseMapActivity {
	private static final String TAG = "ShowCameraActivity";

	@InjectView(R.id.title)
	TextView txtTitle;
	@InjectView(R.id.subtitle)
	TextView txtSubTitle;
	@InjectView(R.id.imageview)
	ImageView imageview;
	@InjectView(R.id.upgradefastervideo)
	ImageButton btnFastVideo;
	
	@Inject
	TrafficSmartApplication app;

	@Inject
	CameraAdapter camera;
	
	CameraData data;
	
	DisplayUpdateClass displayupdate;
	boolean cityexpired;
	boolean loading;
	String filename;
	long lastManualRefreshTime;
	int maxRefreshTime;
	boolean promptupgrade;
	EventClass refreshEvent;
	boolean fastcam;
	boolean imageready;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState, R.id.mapview);
		
		Util.clearContentFiles(this, app.getSlideShowTempFilePrefix());
		// Plain string concatenation, so a prefix of "slide" gives "slide1.jpg"; the download loop
		// and sendEmail both use this name.
		filename = app.getSlideShowTempFilePrefix() + 1 + ".jpg";
		
		String cameraKey = getIntent().getStringExtra("camera");
		// The extra must be city code and camera ID joined by a tab; without a tab parts[1] throws.
		String[] parts = cameraKey.split("\t");
		data = camera.findCamera(parts[0], parts[1]);

		// An unknown camera closes the activity before any of the other fields are set.
		if (data == null) {
			finish();
		} else {
			updateTitleText();

			displayupdate = new DisplayUpdateClass();
			refreshEvent = new EventClass();
			cityexpired = camera.isCityExpired(data.getCityCode());
			loading = true;
			lastManualRefreshTime = SystemClock.uptimeMillis();
			maxRefreshTime = Integer.parseInt(getString(R.string.config_max_refresh_time));
			int maxfastcamrefreshrate = Integer.parseInt(getString(R.string.config_max_fast_cam_refresh_rate));
			// Fast means the refresh rate is no greater than the configured limit: with a rate of
			// 2000 and a limit of 5000 this is true, and onResume may then show the upgrade
			// button.
			fastcam = data.getRefreshRate() <= maxfastcamrefreshrate;
			
			int zoom = Integer.parseInt(getString(R.string.config_default_slideshow_zoom));
			
			enableMyLocationOverlay(true);
			CameraOverlayItem overlay = app.createCameraOverlayItem(data);
			setOverlayItems(Collections.singletonList(overlay));
			app.addHistory(new CameraKey(data.getCityCode(), data.getID()));

			setMapZoom(zoom);
			setInitMapCenter(Double.parseDouble(data.getLatitude()), Double
					.parseDouble(data.getLongitude()));

			// The upgrade prompt is only flagged here; onResume shows it and clears the flag so it
			// appears once.
			promptupgrade = !app.isAllowedCity(data.getCityCode());
		}
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		btnFastVideo.setVisibility(fastcam && !app.hasFastVideo() && app.isUpgradable() ? View.VISIBLE : View.GONE);
		// Resuming restarts the window in which the loop keeps downloading.
		lastManualRefreshTime = SystemClock.uptimeMillis();
		
		if(promptupgrade) {
			app.promptUpgradeCountryInCamera();
			promptupgrade = false;
		}
	}
	
	private final void updateTitleText() {
		txtTitle.setText(data.getName());
		if(data.isTempDis())
			txtSubTitle.setText(getString(R.string.camera_temporarily_disabled));
		else
			txtSubTitle.setText(getString(R.string.show_camera_subtitle,
					data.getOrientation(), data.getProvider()));
	}

	@Async(auto = true)
	void downloadImage() {
		while(!Thread.currentThread().isInterrupted()){
			camera.checkRefreshCityCamera(Collections.singletonList(data.getCityCode()), true);
			cityexpired = camera.isCityExpired(data.getCityCode());
			
			CameraData d1 = camera.findCamera(data.getCityCode(), data.getID());
			if (d1 == null) {
				MyLog.w(TAG, "Failed to find camera for "+data.getCityCode()+":"+data.getID());
				d1 = data;
			}
			else {
				data = d1;
			}
			
			// Images are fetched only within maxRefreshTime ms of the last resume or manual
			// refresh: with a limit of 300000 and 400000 ms elapsed, the loop just sleeps until
			// refreshImage or onResume resets the time.
			if(SystemClock.uptimeMillis() - lastManualRefreshTime <= maxRefreshTime) {
				// The posted runnable redraws the title from the freshly reloaded data and, while
				// loading, shows the refresh or expiry drawable.
				app.postRunnable(displayupdate);
	
				Log.v(TAG, "cityexpired: " + cityexpired);
				if(!cityexpired) {
					InputStream input = null;
					OutputStream output = null;
					try {
						Bitmap bmp = null;
						Log.v(TAG, "d.isTempDis(): " + d1.isTempDis());
						if (app.isAllowedCity(d1.getCityCode()) && !d1.isTempDis()) {
							try {
								File imagefile = getFileStreamPath(filename);
								int refreshrate = app.getRefreshRate(d1);
								// lastModified and currentTimeMillis are in ms, so a file written
								// at T with a rate of 60000 is reused until T+60000, when it is
								// fetched again.
								if(!imagefile.canRead() || imagefile.lastModified()+refreshrate <= System.currentTimeMillis()) {
									// Writing to a .tmp file and renaming it afterwards means the
									// decoded file is only replaced once a copy has finished.
									String tmpfilename = filename + ".tmp";
									URLConnection conn = Util.getURLConnection(d1
											.getFullImageURL());

									input = conn.getInputStream();
									output = openFileOutput(tmpfilename,
											MODE_PRIVATE);
									Util.copyStream(input, output);
									input.close();
									input = null;
									output.close();
									output = null;

									File tmpfile = getFileStreamPath(tmpfilename);
									tmpfile.renameTo(imagefile);
								}

								input = openFileInput(filename);
								bmp = BitmapFactory.decodeStream(input);
								imageready = true;
							}
							catch(InterruptedException e) {
								return;
							}
							catch (Exception e) {
								MyLog.e(TAG, "downloadImage error", e);
							}
						}
						// bmp stays null when the city is not allowed, the camera is disabled
						// or the download failed.
						loading = false;
						// BitmapDisplayer gets imageunavailable as the fallback drawable for a
						// null bitmap.
						app.postRunnable(new BitmapDisplayer(bmp,
								R.drawable.imageunavailable, imageview));
					} catch (Exception e) {
						app.postToast(R.string.download_error, Toast.LENGTH_SHORT);
						MyLog.e(TAG, "downloadImage error", e);
					} finally {
						if (input != null) {
							try {
								input.close();
							} catch (Exception e) {
							}
						}
	
						if (output != null) {
							try {
								output.close();
							} catch (Exception e) {
							}
						}
					}
				}
			}
			
			if(Thread.currentThread().isInterrupted()){
				return;
			}

			try {
				int sleeptime;
				// Once an image has loaded the loop waits the camera's full refresh rate; before
				// that it retries at the shorter minimum rate.
				if(imageready) {
					sleeptime = app.getRefreshRate(d1);
				}
				else {
					sleeptime = app.getMinRefreshRate();
				}
				
				MyLog.v(TAG, "sleeptime: " + sleeptime);
				// The wait ends early when DisplayUpdateClass raises the event, and the loop then
				// runs again at once.
				refreshEvent.waitForEvent(sleeptime);
			}
			catch(InterruptedException e) {
				return;
			}
		}
	}

	/**
	 * Runs on the UI thread, whether posted by the loop or called from refreshImage.
	 */
	private class DisplayUpdateClass implements Runnable {
		@Override
		public void run() {
			updateTitleText();
			if(loading) {
				imageview.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
				imageview.setImageDrawable(cityexpired?app.getExpiryDrawable():app.getRefreshDrawable());

				// restart the loop
				refreshEvent.raiseEvent();
			}
		}
	}
	
	@Override
	public void onBalloonTap(int index, MyOverlayItem item) {
		// A tap on the balloon just clears the focused marker.
		setFocusOverlayItem(-1);
	}

	public void onClickImage(View v) {
		finish();
	}

	/**
	 * The view is updated straight away; because loading is true, displayupdate also raises the
	 * event and wakes the loop.
	 */
	public void refreshImage(View v) {
		loading = true;
		lastManualRefreshTime = SystemClock.uptimeMillis();
		displayupdate.run();
	}

	public void sendEmail(View v) {
		if(imageready) {
			File imagefile = getFileStreamPath(filename);
			// The share copy keeps only the extension, so "slide1.jpg" gives "shareimage.jpg", a
			// file apart from the one the loop replaces.
			String sharefilename = "shareimage" + filename.substring(filename.lastIndexOf("."));
			File shareimagefile = getFileStreamPath(sharefilename);

			try {
				Util.copyFile(imagefile, shareimagefile);
				Util.share(this,
					getString(R.string.share_subject),
					getString(R.string.share_content, data.getName(), imagefile.lastModified()),
					Uri.parse(Util.constructShareUri(this, "/" + sharefilename)),
					getString(R.string.share_content_mimetype));
			}
			catch(Exception e) {
				MyLog.e(TAG, "Failed to share image", e);
				Toast.makeText(this, R.string.share_error, Toast.LENGTH_SHORT).show();
			}
		}
		else {
            Toast.makeText(this, R.string.image_download_incomplete, Toast.LENGTH_SHORT).show();
		}
	}

	public void upgradeFasterVideo(View v) {
		app.buyProduct(16);
	}
	
	/**
	 * A flag guarded by the object's monitor: a raise that comes before the wait is not lost,
	 * since trigger stays set until waitForEvent consumes it.
	 */
	private class EventClass {
		boolean trigger;
		
		synchronized void raiseEvent() {
			trigger = true;
			notifyAll();
		}
		
		synchronized boolean waitForEvent(long waittime) throws InterruptedException {
			boolean v;
			long tmpwakeuptime = SystemClock.uptimeMillis() + waittime;
			long tmpwaittime = waittime;
			// Repeats after wakeups that came without a raise, waiting only the rest of the time:
			// with 10000 ms asked for and a wakeup after 4000 ms, it waits about 6000 ms more. A
			// wait time of zero or less returns at once without calling wait.
			while(!trigger && tmpwaittime > 0) {
				wait(tmpwaittime);
				tmpwaittime = tmpwakeuptime - SystemClock.uptimeMillis();
			}
			v = trigger;
			// Clearing the flag makes the next call block again until a new raise.
			trigger = false;
			return v;
		}
	}
}
