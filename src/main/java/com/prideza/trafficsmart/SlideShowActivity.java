/*
 * Shows a route of camera images in a Gallery beside a map, keeping the titles, map centre and
 * history in step with the selected position. The adapter's getView paints the last known image
 * for a position and queues its ImageView on loadingList. downloadImage drains that queue in a
 * loop: it fetches a per-position file when the file is stale, then posts a BitmapDisplayer whose
 * callback records imageState. A single RefreshView runnable is reposted every minimum refresh
 * interval. On each tick it either re-queues the selected image while the user was recently active
 * or, during a slide show, advances once the current image has been displayed.
 */
package com.prideza.trafficsmart;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Bundle;
import android.os.SystemClock;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Gallery;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ImageView.ScaleType;
import android.widget.TextView;
import android.widget.Toast;

import com.prideza.trafficsmart.framework.Async;
import com.prideza.trafficsmart.framework.ContentView;
import com.prideza.trafficsmart.framework.Inject;
import com.prideza.trafficsmart.framework.InjectView;
import com.prideza.trafficsmart.overlay.MyOverlayItem;
import com.prideza.trafficsmart.overlay.RouteOverlayItem;

import java.io.File;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URLConnection;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;

/**
 * The activity class to display a list of travel cameras in a slide show
 * mode.
 */
@ContentView(R.layout.slideshow)
public class SlideShowActivity extends BaseMapActivity 
	implements AdapterView.OnItemSelectedListener,
		AdapterView.OnItemClickListener, BitmapDisplayer.OnBitmapDisplayDoneListener
	{
	
	private static final String TAG = "SlideShowActivity";
	
	/**
	 * Per-position states kept in imageState. LOADING is 0, the default of a new int array, so
	 * every position starts as loading; onBitmapDisplayDone sets OK or ERROR.
	 */
	private static final int IMAGE_STATE_LOADING = 0;
	private static final int IMAGE_STATE_OK = 1;
	private static final int IMAGE_STATE_ERROR = 2;
	
	@InjectView(R.id.title)
	TextView txtTitle;
	
	@InjectView(R.id.subtitle)
	TextView txtSubTitle;
	
	@InjectView(R.id.gallery)
	Gallery gallery;
	
	@InjectView(R.id.upgradefastervideo)
	ImageButton btnFastVideo;
	
	@InjectView(R.id.playPanel)
	View playPanel;
	
	@InjectView(R.id.titlePanel)
	View titlePanel;
	
	@InjectView(R.id.btnsound)
	ImageButton btnSound;
	
	@Inject
	TrafficSmartApplication app;
	
	@Inject 
	CameraAdapter camera;
	
	/**
	 * When set from the intent, setCurrentImage does not add viewed cameras to the app history.
	 */
	private boolean noHistory;
	/**
	 * Camera keys in gallery order; gallery positions, cache file names and imageState indexes all
	 * refer to this list.
	 */
	private List<CameraKey> route;
	private int currentIdx;
	
	private boolean runningSlideShow;
	/**
	 * Set when the current slide's bitmap has been displayed during a slide show; RefreshView
	 * consumes it to advance by one position.
	 */
	private boolean readyToNextSlide;
	/**
	 * The one RefreshView instance that is posted and removed; RefreshView.run compares itself to
	 * this field and acts only when they match.
	 */
	private final RefreshView currentRefreshView =  new RefreshView();
	private MediaPlayer player;
	
	private boolean soundEnabled;
	
	/**
	 * ImageViews waiting to be downloaded. queueRefresh and downloadImage both use it, always
	 * while holding its own monitor, and the current position goes to the head.
	 */
	private LinkedList<ImageView> loadingList;
	private int[] imageState;
	/**
	 * Passed on by the one-argument setCurrentImage, which resets it to false after each use.
	 */
	private boolean initpos;
	
	/**
	 * Uptime of the last user action; RefreshView keeps refreshing the selected image only while
	 * no more than maxRefreshTime ms have passed since then.
	 */
	long lastManualRefreshTime;
	int maxRefreshTime;
	ArrayList<MyOverlayItem> overlayitems;
	/**
	 * Cameras whose refresh rate is above this value hide the faster-video button.
	 */
	private int maxFastCamRefreshRate;
	
	@Override
	public void onCreate(Bundle savedInstanceState)
		{
		super.onCreate(savedInstanceState, R.id.mapview);
		
		// Runs before any download starts, so files under the slide-show prefix left from earlier
		// runs are not reused as cached images.
		Util.clearContentFiles(this, app.getSlideShowTempFilePrefix());
		
		loadingList = new LinkedList<ImageView>();
		route = CameraKey.parseString(getIntent().getStringExtra("route"));
		int startIdx = getIntent().getIntExtra("startidx", 0);
		noHistory = getIntent().getBooleanExtra("nohistory", false);
		
		gallery.setAdapter(new ImageAdapter());
		gallery.setOnItemClickListener(this);
		gallery.setOnItemSelectedListener(this);
		gallery.setCallbackDuringFling(true);
		
		lastManualRefreshTime = SystemClock.uptimeMillis();
		maxRefreshTime = Integer.parseInt(getString(R.string.config_max_refresh_time));
		maxFastCamRefreshRate = Integer.parseInt(
				getString(R.string.config_max_fast_cam_refresh_rate));
		
		int defaultZoom = Integer.parseInt(getString(R.string.config_default_slideshow_zoom));
		
		enableMyLocationOverlay(true);
		setMapZoom(defaultZoom);
		
		// The start key is read before findCameras. The size check below shows that findCameras
		// can drop entries from route, so the start index is then recovered from this key.
		// Example: route of 5 with startidx 3; if one earlier camera is dropped, the size becomes
		// 4 and the key's new index is 2.
		CameraKey startkey = route.get(startIdx);
		
		overlayitems = new ArrayList<MyOverlayItem>();
		int orgsz = route.size(); 
		
		ArrayList<CameraData> results = new ArrayList<CameraData>();
		app.findCameras(route, results);
		
		// If no cameras remain, the activity finishes without setting up any gallery state.
		if (route.isEmpty())
			{
			finish();
			}
		else
			{
			if (route.size() != orgsz)
				{
				startIdx = route.indexOf(startkey);
				
				if (startIdx < 0)
					{
					startIdx = 0;
					}
				}
			
			// Sized after filtering so it matches route; every entry starts at
			// IMAGE_STATE_LOADING.
			imageState = new int[route.size()];
			
			int sz = results.size();
			
			for (int i = 0; i < sz; i++)
				{
				CameraData d = results.get(i);
				
				// The loop index i is passed with each camera, so overlay items are numbered in
				// the order of results.
				RouteOverlayItem overlayItem = app.createRouteOverlayItem(d, i);
				overlayitems.add(overlayItem);
				}
			
			setOverlayItems(overlayitems);
			
			gallery.setSelection(startIdx);
			// Passing true makes the first camera use setInitMapCenter instead of setMapCenter.
			setCurrentImage(startIdx, true);
			showPlayPanel();
			
			setSoundEnabled(app.isSoundEnabled());
			}
		}
	
	/**
	 * Stores the flag both locally and in the app, and swaps the button icon: mute while sound is
	 * on. Turning sound off releases the player, so playNextSlideSound creates a new one later.
	 */
	private final void setSoundEnabled(boolean b)
		{
		soundEnabled = b;
		app.setSoundEnabled(b);
		btnSound.setImageResource(b ? R.drawable.mute : R.drawable.sound);
		if (!b && player != null)
			{
			player.release();
			player = null;
			}
		}
	
	/**
	 * Creates the shutter player only when first needed and rewinds it before each start, so every
	 * slide replays the sound from the beginning.
	 */
	private final void playNextSlideSound()
		{
		if (soundEnabled)
			{
			if (player == null)
				{
				player = MediaPlayer.create(getApplicationContext(), R.raw.shutter);
				}
			
			player.seekTo(0);
			player.start();
			}
		}
	
	/**
	 * Each route position has its own cache file; for example, index 3 gives the prefix followed
	 * by 3.jpg. The file belongs to the position, not to the camera.
	 */
	private final String getFileName(int idx)
		{
		return app.getSlideShowTempFilePrefix() + idx + ".jpg";
		}
	
	/**
	 * Worker loop. It blocks until loadingList holds an ImageView and takes the head. It downloads
	 * that position's image if the cached file is missing or older than the camera's refresh rate,
	 * decodes the file and posts a BitmapDisplayer. It returns only on interruption; other errors
	 * are logged and the loop goes on.
	 */
	@Async(auto = true)
	void downloadImage()
		{
		while (!Thread.currentThread().isInterrupted())
			{
			InputStream is = null;
			OutputStream os = null;
			
			try
				{
				ImageView imageView;
				
				synchronized (loadingList)
					{
					// Waiting in a loop guards against wakeups with an empty queue; queueRefresh
					// calls notifyAll after adding.
					while (loadingList.isEmpty())
						{
						loadingList.wait();
						}
					
					imageView = loadingList.removeFirst();
					}
				
				// The position is read from the tag at this point, not when the view was queued.
				// getView retags recycled views, so a reused ImageView loads its current position.
				int idx = (Integer)imageView.getTag();
				CameraKey key = route.get(idx);
				
				camera.checkRefreshCityCamera(Collections.singletonList(key.citycode), false);
				
				CameraData d = camera.findCamera(key.citycode, key.webid);
				
				MyLog.v(TAG, "downloadImage: " + idx);
				
				Bitmap bmp = null;
				
				// A camera that is missing, disallowed or disabled skips the download and leaves
				// bmp null.
				if (d != null
					&& app.isAllowedCity(d.getCityCode())
					&& !d.isTempDis())
					{
					String filename = getFileName(idx);
					File f = getFileStreamPath(filename);
					
					try
						{
						final int refreshRate = app.getRefreshRate(d);
						
						// Fetches again when the file is unreadable or when its modification time
						// plus the refresh rate has been reached. Example: a file modified at t
						// with a rate of 60000 ms is fetched again at t+60000 or later.
						if (!f.canRead() || (f.lastModified() + refreshRate <= System.currentTimeMillis()))
							{
							// Shows the loading placeholder first. RefreshLoadingImage re-checks
							// the view's tag and the state before painting.
							app.postRunnable(new RefreshLoadingImage(imageView, idx));
							
							MyLog.v(TAG, "fetch again: " + idx);
							
							// Downloads into a .tmp file and renames it over the cache file only
							// after both streams are closed, so the readable file is replaced only
							// by a complete copy.
							String tmpfilename = filename + ".tmp";
					 		URLConnection conn = Util.getURLConnection(d.getFullImageURL());
							is = conn.getInputStream();
							os = openFileOutput(tmpfilename, MODE_PRIVATE);
							Util.copyStream(is, os);
							
							is.close();
							is = null;
							
							os.close();
							os = null;
							
							File tmpFile = getFileStreamPath(tmpfilename);
							tmpFile.renameTo(f);
							}
						
						is = openFileInput(filename);
						bmp = BitmapFactory.decodeStream(is);
						}
					catch (InterruptedException interrupt)
						{
						// An interruption during the fetch ends the worker without posting a
						// result.
						return;
						}
					catch (Exception ex)
						{
						// Any other failure deletes the cache file, so the next pass fetches
						// again, and leaves bmp null.
						app.postToast(R.string.download_error, Toast.LENGTH_SHORT);
						MyLog.e(TAG, "downloadImage error", ex);
						f.delete();
						}
					}
				
				// Posted even when bmp is null; the unavailable drawable is supplied for that
				// case.
				app.postRunnable(new BitmapDisplayer(bmp, R.drawable.imageunavailable, imageView, idx, this));
				}
			catch (InterruptedException e)
				{
				return;
				}
			catch (Exception e)
				{
				MyLog.e(TAG, "downloadImage error", e);
				}
			finally
				{
				// Closes whichever stream an exception or the final decode left open.
				if (is != null)
					{
					try
						{
						is.close();
						}
					catch (Exception ex) {}
					}

				if (os != null)
					{
					try
						{
						os.close();
						}
					catch (Exception ex) {}
					}
				}
			}
		
		MyLog.v(TAG, "downloadImage exit...");
		}
	
	private final void setCurrentImage(int position)
		{
		// Uses the pending initpos flag once, then clears it so later selections pan the map.
		setCurrentImage(position, initpos);
		initpos = false;
		}
	
	private final void setCurrentImage(int position, boolean initpos)
		{
		MyLog.v(TAG, "setCurrentImage: " + position + ", " + initpos);
		
		// currentIdx is updated even when the camera lookup fails; the title, map and history
		// change only if the camera is found.
		currentIdx = position;
		
		CameraKey key = route.get(currentIdx);
		CameraData d = camera.findCamera(key.citycode, key.webid);
		
		if (d != null)
			{
			// The title shows a 1-based position, for example index 0 of 5 as 1 of 5.
			txtTitle.setText(getString(R.string.show_camera_slideshow_title, d.getName(), currentIdx + 1, route.size()));
			
			if (d.isTempDis())
				{
				txtSubTitle.setText(getString(R.string.camera_temporarily_disabled));
				}
			else
				{
				txtSubTitle.setText(getString(R.string.show_camera_subtitle, d.getOrientation(), d.getProvider()));
				}
			
			if (initpos)
				{
				setInitMapCenter(Double.parseDouble(d.getLatitude()), 
						Double.parseDouble(d.getLongitude()));
				}
			else
				{
				setMapCenter(Double.parseDouble(d.getLatitude()), 
						Double.parseDouble(d.getLongitude()));
				}
			
			if (!noHistory)
				{
				app.addHistory(key);
				}
			
			// The upgrade button shows only for cameras refreshing at or below
			// maxFastCamRefreshRate, when the app lacks fast video and is upgradable.
			btnFastVideo.setVisibility((d.getRefreshRate() > maxFastCamRefreshRate
					|| app.hasFastVideo() || !app.isUpgradable()) ? View.GONE : View.VISIBLE);
			}
		}

	private final void togglePanel()
		{
		// showTitlePanel and showPlayPanel each set one panel visible and the other gone, so this
		// flips between them.
		if (titlePanel.getVisibility() != View.VISIBLE)
			{
			showTitlePanel();
			}
		else
			{
			showPlayPanel();
			}
		}

	private final void showTitlePanel()
		{
		titlePanel.setVisibility(View.VISIBLE);
		playPanel.setVisibility(View.GONE);
		}
	
	private final void showPlayPanel()
		{
		titlePanel.setVisibility(View.GONE);
		playPanel.setVisibility(View.VISIBLE);
		}
	
	/**
	 * Posted from the download loop. It re-checks the tag and the state when it runs, because the
	 * view may have been recycled or its image may have finished in between.
	 */
	private class RefreshLoadingImage implements Runnable
		{
		ImageView imageView;
		int idx;

		public RefreshLoadingImage(ImageView imageView, int idx)
			{
			super();
			
			this.imageView = imageView;
			this.idx = idx;
			}
		
		@Override
		public void run()
			{
			if (((Integer)imageView.getTag()) == idx 
				&& imageState[idx] == IMAGE_STATE_LOADING)
				{
				showLoadingImage(imageView, idx);
				}
			}
		}
	
	/**
	 * Periodic tick. It reschedules itself first and ends a slide show at the last position. Then
	 * it either queues a refresh of the selected image, if the user was active within
	 * maxRefreshTime, or advances one slide once readyToNextSlide is set.
	 */
	private class RefreshView implements Runnable
		{
		@Override
		public void run()
			{
			if (currentRefreshView == this)
				{
				startRefresh();
	
				// The last position has no next slide, so the show ends and the play panel comes
				// back.
				if (runningSlideShow && currentIdx + 1 >= route.size())
					{
					runningSlideShow = false;
					showPlayPanel();
					}
	
				if (!runningSlideShow)
					{
					if ((SystemClock.uptimeMillis() - lastManualRefreshTime) <= maxRefreshTime)
						{
						ImageView imageView = (ImageView)gallery.getSelectedView().findViewById(R.id.galleryimage);
						queueRefresh(imageView);
						}
					}
				else if (readyToNextSlide)
					{
					readyToNextSlide = false;
					playNextSlideSound();
	
					// Marking the next position as loading makes getView show the placeholder
					// rather than an older bitmap while the download loop handles it.
					imageState[currentIdx + 1] = IMAGE_STATE_LOADING;
					showNext(null);
					}
				}
			}
		}
	
	private final void startRefresh()
		{
		// Removing before posting leaves a single pending tick, delayed by the app's minimum
		// refresh rate.
		int refreshRate = app.getMinRefreshRate();
		app.removeRunnable(currentRefreshView);
		app.postRunnableDelayed(currentRefreshView, refreshRate);
		}
	
	private final void stopRefresh()
		{
		if (currentRefreshView != null)
			{
			app.removeRunnable(currentRefreshView);
			}
		}
	
	// should run on main ui thread
	private final void queueRefresh(ImageView imageView)
		{
		int tag = (Integer)imageView.getTag();
		
		synchronized (loadingList)
			{
			Iterator<ImageView> iter = loadingList.iterator();
			
			while (iter.hasNext())
				{
				ImageView v = iter.next();
				
				if (tag == (Integer)v.getTag())
					{
					iter.remove();
					break;
					}
				}
			
			if (tag == currentIdx)
				{
				loadingList.addFirst(imageView);
				}
			else
				{
				loadingList.add(imageView);
				}
			
			loadingList.notifyAll();
			}
		}
	
	private final void showLoadingImage(ImageView imageView, int idx)
		{
		// Paints only if the view still holds idx; an expired city gets the expiry drawable
		// instead of the refresh drawable.
		if (((Integer)imageView.getTag()) == idx)
			{
			boolean cityexpired = camera.isCityExpired(route.get(idx).citycode);
			imageView.setScaleType(ScaleType.CENTER_INSIDE);
			imageView.setImageDrawable( 
					cityexpired ? app.getExpiryDrawable() : app.getRefreshDrawable() );
			}
		}

	/**
	 * Restores what a position last showed, based on imageState. OK reloads the cached file, and
	 * falls back to ERROR with the unavailable image if decoding fails. ERROR shows the
	 * unavailable image. LOADING shows the placeholder.
	 */
	private final void loadLastImage(ImageView imageView, int idx)
		{
		MyLog.v(TAG, "loadLastImage: " + idx + ", " + imageState[idx]);

		switch (imageState[idx])
			{
		case IMAGE_STATE_OK:
			String filename = getFileName(idx);
			InputStream is = null;
			Bitmap bmp = null;

			try
				{
				is = openFileInput(filename);
				bmp = BitmapFactory.decodeStream(is);
				}
			catch (Exception ex)
				{
				// A file that cannot be opened or read is deleted, so the next download fetches it
				// again.
				getFileStreamPath(filename).delete();
				}
			finally
				{
				if (is != null)
					{
					try
						{
						is.close();
						}
					catch (Exception ex) {}
					}
				}
			
			imageView.setScaleType(ScaleType.FIT_CENTER);
			
			if (bmp != null)
				{
				imageView.setImageBitmap(bmp);
				}
			else
				{
				imageState[idx] = IMAGE_STATE_ERROR;
				imageView.setImageResource(R.drawable.imageunavailable);
				}
			
			break;
		case IMAGE_STATE_ERROR:
			imageView.setScaleType(ScaleType.FIT_CENTER);
			imageView.setImageResource(R.drawable.imageunavailable);
			break;
		default:
			showLoadingImage(imageView, idx);
			break;
			}
		}

	public void onItemClick(AdapterView<?> parent, View view, 
			int position, long id) 
		{
		MyLog.v(TAG, "onItemClick: " + position);
		
		// A tap stops any running slide show and flips the panels.
		runningSlideShow = false;
		togglePanel();
		}

	public void onItemSelected(AdapterView<?> parent, View view,
			int position, long id) 
		{
		MyLog.v(TAG, "onItemSelected: " + position);
		// Every selection counts as user activity for auto-refresh. Only a new position updates
		// the details, so reselecting currentIdx does nothing more.
		lastManualRefreshTime = SystemClock.uptimeMillis();
		
		if (position != currentIdx)
			{
			setCurrentImage(position);
			showTitlePanel();
			}
		}

	public void onNothingSelected(AdapterView<?> parent) 
		{
		MyLog.v(TAG, "onNothingSelected");
		}
	
	@Override
	public void onBalloonTap(int index, MyOverlayItem item) 
		{
		setFocusOverlayItem(-1);
		}
	
	// implement OnBitmapDisplayDoneListener
	@Override
	public void onBitmapDisplayDone(ImageView imageview, boolean ok) 
		{
		// Records the result for this index. During a slide show, completion of the current image
		// arms the advance and restarts the timer, so the next slide waits a full interval.
		int idx = (Integer)imageview.getTag();

		MyLog.v(TAG, "display done: " + idx + ", " + imageview + ", ok : " + ok);

		imageState[idx] = ok ? IMAGE_STATE_OK : IMAGE_STATE_ERROR;
		imageview.setScaleType(ScaleType.FIT_CENTER);

		if (runningSlideShow && idx == currentIdx)
			{
			readyToNextSlide = true;
			stopRefresh();
			startRefresh();
			}
		}
	
	@Override
	protected void onResume()
		{
		// Pending downloads are dropped and the refresh timer restarts with the activity time
		// reset.
		synchronized (loadingList)
			{
			loadingList.clear();
			}
		
		super.onResume();
		
		lastManualRefreshTime = SystemClock.uptimeMillis();
		
		startRefresh();
		
		if (app.hasFastVideo() || !app.isUpgradable())
			{
			btnFastVideo.setVisibility(View.GONE);
			}
		}

	@Override
	protected void onPause()
		{
		super.onPause();
		
		// Drops queued downloads, cancels the tick and releases the player, leaving the download
		// loop waiting on the empty queue.
		synchronized (loadingList)
			{
			loadingList.clear();
			}

		stopRefresh();
		
		if (player != null)
			{
			player.release();
			player = null;
			}
		}
	
	public void showPrevious(View v)
		{
		MyLog.v(TAG, "showPrevious: " + gallery.getSelectedItemPosition() + ", " + currentIdx);
		
		// Does nothing at position 0. Otherwise the details are updated before the gallery moves,
		// so the resulting onItemSelected sees currentIdx and skips a second update.
		int newidx = currentIdx - 1;
		
		if (newidx >= 0)
			{
			setCurrentImage(newidx);
			gallery.setSelection(newidx, true);
			}
		}
	
	public void startSlideShow(View v)
		{
		lastManualRefreshTime = SystemClock.uptimeMillis();
		
		// Starts from the current position, or wraps to position 0 when already at the last one.
		// The starting position is marked as loading so it shows the placeholder while it is
		// refreshed.
		runningSlideShow = true;
		readyToNextSlide = false;
		
		ImageView imageView = (ImageView)gallery.getSelectedView().findViewById(R.id.galleryimage);
		queueRefresh(imageView);
		
		if (currentIdx + 1 >= route.size())
			{
			imageState[0] = IMAGE_STATE_LOADING;
			gallery.setSelection(0);
			setCurrentImage(0);
			}
		else
			{
			imageState[currentIdx] = IMAGE_STATE_LOADING;
			}
		
		showTitlePanel();
		}

	public void showNext(View v)
		{
		MyLog.v(TAG, "showNext: " + gallery.getSelectedItemPosition() + ", " + currentIdx);
		
		// Stops at the last position. Like showPrevious, it updates the details before moving the
		// gallery.
		int newidx = currentIdx + 1;
		
		if (newidx < route.size())
			{
			setCurrentImage(newidx);
			gallery.setSelection(newidx, true);
			}
		}
	
	public void finishSlideShow(View v)
		{
		// Returns the current camera key and index to the caller.
		setResult(RESULT_OK, 
				new Intent()
					.putExtra("selectedcamera", route.get(currentIdx).getKey())
					.putExtra("selectedindex", currentIdx));
		finish();
		}
	
	public void toggleSound(View v)
		{
		setSoundEnabled(!soundEnabled);
		}
	
	public void sendEmail(View v)
		{
		// Shares only if the current position's cache file is readable. The file is copied to
		// shareimage plus the cache extension, such as .jpg, so sharing uses a fixed name separate
		// from the cache.
		String tempfilename = getFileName(currentIdx);
		File f = getFileStreamPath(tempfilename);
		
		if (f.canRead())
			{
			CameraKey key = route.get(currentIdx);
			CameraData data = camera.findCamera(key.citycode, key.webid);
			
			// pass content Uri
			String sharefilename = "shareimage" + tempfilename.substring(tempfilename.lastIndexOf("."));
			File f2 = getFileStreamPath(sharefilename);
			
			try
				{
				Util.copyFile(f, f2);
				
				Util.share(this, 
						getString(R.string.share_subject),
						getString(R.string.share_content, data.getName(), f.lastModified()),
						Uri.parse(Util.constructShareUri(this, "/" + sharefilename)),
						getString(R.string.share_content_mimetype));
				}
			catch (Exception ex)
				{
				MyLog.e(TAG, "Failed to share image", ex);
				Toast.makeText(this, R.string.share_error, Toast.LENGTH_SHORT).show();
				}
			}
		else
			{
			Toast.makeText(this, R.string.image_download_incomplete, Toast.LENGTH_SHORT).show();
			}
		}
	
	public void refreshImage(View v)
		{
		lastManualRefreshTime = SystemClock.uptimeMillis();
		// Marks the current position as loading and rebinds the gallery, so getView shows the
		// placeholder and re-queues the bound views.
		imageState[currentIdx] = IMAGE_STATE_LOADING;
		((ImageAdapter)gallery.getAdapter()).notifyDataSetChanged();
		}
	
	public void upgradeFasterVideo(View v)
		{
		app.buyProduct(16);
		}
	
	/**
	 * One item per route entry, with the id equal to the position. getView tags each view with its
	 * position, which the download loop and callbacks read back, and queues every bound view for
	 * refresh.
	 */
	private class ImageAdapter extends BaseAdapter 
		{
		public int getCount() 
			{
			return route.size();
			}

		public Object getItem(int position)
			{
			return route.get(position);
			}

		public long getItemId(int position) 
			{
			return position;
			}

		public View getView(int position, View convertView, ViewGroup parent)
			{
			MyLog.v(TAG, "getView: " + position + ", " + convertView);
			
			if (convertView == null)
				{
				convertView = LayoutInflater.from(SlideShowActivity.this).
						inflate(R.layout.galleryimage, parent, false);
				}
			
			ImageView imageView = (ImageView)convertView;
			imageView.setTag(position);
			
			loadLastImage(imageView, position);
			
			// auto refresh
			queueRefresh(imageView);

			return convertView;
			}
		}	
	}
