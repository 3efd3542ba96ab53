/*
 * Loads camera snapshots into ImageViews, using a local JPEG cache when it is fresh and otherwise
 * queuing the view for a background download. update() tags each view with its camera and then
 * shows one of four things: a cached bitmap, a placeholder, the unavailable image, or a
 * placeholder while the view is pushed onto loadingList. run() blocks waiting on loadingList, so
 * it runs on a thread of its own. For each view it takes, run() downloads to a temporary file,
 * renames that into the cache and posts a BitmapDisplayer through the app. finishedID is shared by
 * both sides and marks IDs whose cached file counts as current until refresh() empties it.
 */
package com.prideza.trafficsmart;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.widget.ImageView;
import android.widget.ImageView.ScaleType;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URLConnection;
import java.util.Collections;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.Set;

public class CameraAsyncUpdate {
    
	/**
	 * Views awaiting a download, most recent request first; the list itself is the monitor that
	 * run() waits on and queueRefresh() notifies.
	 */
	private LinkedList <ImageView> loadingList = new LinkedList<ImageView>();
	
    /**
     * Synchronized because update() and run() both read and add to it.
     */
    private Set<String> finishedID;
    
    private File tmpdir;
    
    private TrafficSmartApplication app;
    
    private CameraAdapter camera;
    
    public CameraAsyncUpdate(TrafficSmartApplication app, CameraAdapter camera) {
        this.app = app;
        this.camera = camera;
        tmpdir = app.getTmpCacheDir();
        
        finishedID = Collections.synchronizedSet(new HashSet<String>());
    }
    
    /**
     * After this, every cached file is judged again by its age against the camera's refresh rate.
     */
    public final void refresh() {
    	finishedID.clear();
    }
    
    /**
     * Drops pending requests only; a view already taken by run() is still processed.
     */
    public final void clear() {
    	synchronized(loadingList) {
    		loadingList.clear();
    	}
    }
    
    /**
     * Removing first keeps each view queued once and moves it to the front, so the latest request
     * is fetched next; notifyAll wakes run() from its wait.
     */
    public final void queueRefresh(ImageView imageView) {
    	synchronized(loadingList) {
    		loadingList.remove(imageView);
    		loadingList.addFirst(imageView);
    		loadingList.notifyAll();
		}
    }

    public final void update(ImageView imageView, CameraData d) {
    	// run() reads this tag to know which camera to fetch, and RefreshLoadingImage compares it
    	// to spot a view reused for another camera.
    	imageView.setTag(d);
    	
    	// Cached files are not trusted for an expired city; run() refreshes the city through
    	// checkRefreshCityCamera before fetching.
    	if (camera.isCityExpired(d.getCityCode())) {
			showLoadingImage(imageView, d);
			queueRefresh(imageView);
			return;
		}
		
		// get latest data
		CameraData ld = camera.findCamera(d.getCityCode(), d.getID());
		// Falls back to the passed data when the adapter no longer lists this camera.
		if (ld == null) {
			ld = (CameraData) imageView.getTag();
		}
		d = ld;
		
		if (d.isTempDis()) {
			 imageView.setScaleType(ScaleType.FIT_CENTER);
			 imageView.setImageResource(R.drawable.imageunavailable);
			 return;
		}
		
		tmpdir = app.getTmpCacheDir();
		final File f = new File(tmpdir, d.getID() + ".jpg");
	
		InputStream is = null;
		Bitmap bmp = null;
		try {
			final int refreshRate = app.getRefreshRate(d);
			// Example: with refreshRate 60000, a file written 30 s ago gives lastModified + 60000
			// >= now and is read; at 90 s old it is skipped and the view is queued instead.
			if (f.canRead() && (finishedID.contains(d.getID()) || f.lastModified() + refreshRate >= System.currentTimeMillis())) {
				is = new FileInputStream(f);
				bmp = BitmapFactory.decodeStream(is);
			}
		} catch (Exception e) {
			MyLog.e("CameraAsyncUpdate", "downloadImage error", e);
		} finally {
			if (is != null) {
				try {
					is.close();
				} catch (Exception e) {
				}
			}
		}

		if (bmp != null) {
			// A false return means the ID was already current; a true return marks it now, and the
			// bitmap is handed to postRunnable behind a placeholder instead of being set directly.
			if (!finishedID.add(d.getID())) {
				// already in finishedID, so the image can be displayed now
				imageView.setScaleType(ScaleType.FIT_CENTER);
				imageView.setImageBitmap(bmp);
			} else {
				showLoadingImage(imageView, d);
				app.postRunnable(new BitmapDisplayer(bmp, R.drawable.imageunavailable, imageView, imageView.getTag()));
			}
		} else {
			// Reached when the file is missing, stale or fails to decode.
			showLoadingImage(imageView, d);
			queueRefresh(imageView);
		}

    }
    
    private final void showLoadingImage(ImageView imageView, CameraData d) {
    	boolean hasExpired = camera.isCityExpired(d.getCityCode());
		MyLog.v("CameraAsyncUpdate", "imageView: " + imageView + ", " + d.getCityCode() + ", " + hasExpired);
		imageView.setScaleType(ScaleType.CENTER_INSIDE);
		imageView.setImageDrawable(hasExpired ? app.getExpiryDrawable() : app.getRefreshDrawable());
    }

	
	/**
	 * Lets the download loop set the placeholder through postRunnable; the identity check skips
	 * views whose tag a later update() call replaced.
	 */
	private class RefreshLoadingImage implements Runnable {
		ImageView imageView;
		CameraData d;
		
		public RefreshLoadingImage(ImageView imageView, CameraData d) {
			this.imageView = imageView;
			this.d = d;
		}
		
		@Override
		public void run() {
			// only update if tag still points to the camera.
			if (imageView.getTag() == d) {
				showLoadingImage(imageView, d);
			}
		}
		
	}
	
	public void run() {
		while (!Thread.currentThread().isInterrupted()) {
            
			InputStream is = null;
            OutputStream os = null;
            
            try {
            	ImageView imageView;
        		synchronized (loadingList) {
            		// Re-checks after each wake so an empty list never reaches removeFirst.
            		while (loadingList.isEmpty()) {
            			loadingList.wait();
            		}
            		imageView = loadingList.removeFirst();
            	}
        		
            	CameraData request = (CameraData) imageView.getTag();
				// Refreshes the city's camera list first, so the disabled flag and URL read next
				// are current.
				camera.checkRefreshCityCamera(Collections.singletonList(request.getCityCode()), false);

				// get latest data
				CameraData ld = camera.findCamera(request.getCityCode(), request.getID());
				if (ld == null) {
					ld = request;
				}
				
				Bitmap bmp = null;
				
				// Disallowed or disabled cameras leave bmp null, so the displayer is posted with
				// null and the unavailable drawable.
				if (app.isAllowedCity(ld.getCityCode()) && !ld.isTempDis()) {
					final File tmpdir = app.getTmpCacheDir();	//may have changed
					
					final File f = new File(tmpdir, ld.getID() + ".jpg");

					try {		
						final int refreshRate = app.getRefreshRate(ld);
						
						if (!f.canRead() || (!finishedID.contains(ld.getID()) && f.lastModified() + refreshRate <= System.currentTimeMillis())) {
							// first show the loading image
							app.postRunnable(new RefreshLoadingImage(imageView, request));
							
							// now download to tmp file
							MyLog.v("CameraAsyncUpdate", "fetch again: " + ld.getHalfImageURL());
							// Writing to a .tmp file and renaming keeps a half-written download
							// from being decoded under the cache name.
							final File tmpfile = new File(f.getAbsolutePath() + ".tmp");
							URLConnection conn = Util.getURLConnection(ld.getHalfImageURL());
							is = conn.getInputStream();
							os = new FileOutputStream(tmpfile);
							Util.copyStream(is, os);
							is.close();
							is = null;
							os.close();
							os = null;
							tmpfile.renameTo(f);
						}
					
						is = new FileInputStream(f);
						bmp = BitmapFactory.decodeStream(is);
						// Marks the ID so later update() calls show this file without checking its
						// age.
						finishedID.add(ld.getID());
					} catch (InterruptedException e) {
						return;
					} catch (Exception e) {
						MyLog.e("CameraAsyncUpdate", "downloadImage error", e);
						// Deletes the cache file so the next request downloads it again.
						f.delete();
					}
				}
				
				// Posts with the original request as the tag to compare, even when bmp is null.
				app.postRunnable(new BitmapDisplayer(bmp, R.drawable.imageunavailable, imageView, request));
            } catch (InterruptedException e) {
            	return;
            } catch (Exception e) {
				MyLog.e("CameraAsyncUpdate", "downloadImage error", e);
				// fall through to cleanup
			} finally {
				if (is != null) {
					try {
						is.close();
					} catch (Exception e) {
					}
				}
				if (os != null) {
					try {
						os.close();
					} catch (Exception e) {
					}
				}
			}
		}
		
		// Reached once the thread's interrupt flag is seen at the loop head.
		MyLog.v("CameraAsyncUpdate", "downloadImage exit...");
	}

}
