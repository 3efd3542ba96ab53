/*
 * Keeps a camera catalogue on local storage and answers location and camera lookups from it. A
 * bundled states list and a downloaded city feed define the states and their cities. Camera
 * records live in one text file per city code under an app-private directory, with one
 * tab-separated line per camera; they are read back by byte search, with an LRU cache in front. A
 * low-priority thread takes city codes from a queue, downloads camera XML, writes per-city files
 * into a temporary directory, then swaps or merges them into place under cameradirlock. File
 * modification times act as freshness stamps, compared in seconds against refreshTime.
 */
package com.prideza.trafficsmart;

import android.content.Context;
import android.content.res.Resources;
import android.location.Location;
import android.text.TextUtils;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.LineNumberReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.PipedInputStream;
import java.io.PipedOutputStream;
import java.io.Writer;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLEncoder;
import java.nio.CharBuffer;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.ListIterator;
import java.util.NoSuchElementException;
import java.util.zip.GZIPInputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

/**
 * The find methods build CameraData from the per-city files, while the refresh methods only queue
 * work for refreshThread and return at once unless asked to wait.
 */
public class TrafficLandAdapter extends CameraAdapter {
	/**
	 * The live directory is "camera". A new set is built in the temp directory, and the old live
	 * directory is parked in the trash directory during the swap and then removed.
	 */
	private static final String LOCAL_CAMERA_DIR = "camera";
	private static final String LOCAL_CAMERA_TEMP_DIR = "camera.tmp";
	private static final String LOCAL_CAMERA_TRASH_DIR = "camera.trash";
	private static final String LOCAL_CITY_FILENAME = "city.dat";

	private static final String TAG = "TrafficLandAdapter";

	/**
	 * %1$s takes the camera's webid and %2$s the token stored in the city file when the feed URL
	 * had this default form.
	 */
	private static final String DEFAULT_HALFIMAGE_URL_FORMAT = "http://pub2.camera.trafficland.com/image/live.jpg?system=YOUR_SYSTEM_ID&webid=%1$s&size=half&pubtoken=%2$s";
	private static final String DEFAULT_FULLIMAGE_URL_FORMAT = "http://pub2.camera.trafficland.com/image/live.jpg?system=YOUR_SYSTEM_ID&webid=%1$s&size=full&pubtoken=%2$s";
	/**
	 * Character sums of the two formats, filled in by the static block.
	 * CameraXMLHandler.endElement compares them with the prefix of a feed URL to decide whether
	 * only the token needs storing.
	 */
	private static int DEFAULT_HALFIMAGE_URL_FORMAT_CKSUM = 0;
	private static int DEFAULT_FULLIMAGE_URL_FORMAT_CKSUM = 0;
	static {
		// The sum is taken over the string left after replaceAll. Addition order does not matter,
		// so the backward loop gives the same total as a forward one.
		String s = DEFAULT_HALFIMAGE_URL_FORMAT.replaceAll("%[0-9]$s", "");
		for (int i = s.length() - 1; i >= 0; i--) {
			DEFAULT_HALFIMAGE_URL_FORMAT_CKSUM += s.charAt(i);
		}

		s = DEFAULT_FULLIMAGE_URL_FORMAT.replaceAll("%[0-9]$s", "");
		for (int i = s.length() - 1; i >= 0; i--) {
			DEFAULT_FULLIMAGE_URL_FORMAT_CKSUM += s.charAt(i);
		}
	}

	Context app;
	URL cityURL;
	URL cameraURL;
	/**
	 * In seconds; every freshness check compares it with lastModified()/1000 against the current
	 * time in seconds.
	 */
	int refreshTime;
	/**
	 * Maximum entry count passed to LRUCache, which is rebuilt empty after each camera data load.
	 */
	int cacheSize;

	/**
	 * Null until init runs; the lookup methods check for null and return null instead of failing.
	 */
	ArrayList<State> states;
	HashSet<String> statesCode;
	File cameradir;
	/**
	 * Held while files in cameradir are renamed, sized or opened, so readers never see the
	 * directory halfway through a swap.
	 */
	Object cameradirlock;
	LRUCache<String, TrafficLandCameraData> cameracache;

	/**
	 * Codes of the cities kept by the last loadCity. checkRefreshCityCamera drops any requested
	 * code not in this set.
	 */
	HashSet<String> cityCodeSet;

	RefreshCameraThread refreshThread;

	/**
	 * Only stores settings and creates the objects; nothing is read and the thread is not started
	 * until init is called.
	 */
	public TrafficLandAdapter(Context app, URL cityURL, URL cameraURL, int refreshTime, int cacheSize) {
		this.app = app;
		this.cityURL = cityURL;
		this.cameraURL = cameraURL;
		this.refreshTime = refreshTime;
		this.cacheSize = cacheSize;
		this.cameradir = this.app.getFileStreamPath(LOCAL_CAMERA_DIR);
		this.cameradirlock = new Object();
		this.refreshThread = new RefreshCameraThread();
		this.cityCodeSet = new HashSet<String>();
	}
	/**
	 * Must run once before lookups. It reads states, loads any saved city file into them, creates
	 * the cache and starts the refresh thread.
	 */
	public final void init() throws Exception {
		InputStream in = null;
		Resources res = app.getResources();
		try {
			in = res.openRawResource(R.raw.states);
			LineNumberReader r = new LineNumberReader(new InputStreamReader(in, "UTF-8"));
			this.states = new ArrayList<State>();
			String s;
			while ((s = r.readLine()) != null) {
				int idx = s.indexOf('\t');
				this.states.add(new State(s.substring(0, idx), s.substring(idx + 1)));
			}
			// Closed and nulled here so the finally block does not close it twice and the variable
			// can hold the city file stream next.
			in.close();
			in = null;
			
			this.statesCode = new HashSet<String>();
			for(State state:this.states) {
				this.statesCode.add(state.getCode());
			}

			// On first run there is no saved city file; states then keep null city lists until
			// refreshCity succeeds.
			try {
				in = app.openFileInput(LOCAL_CITY_FILENAME);
				loadCity(in);
			}
			catch(FileNotFoundException e) {
			}
			// The cache must exist before any find call, and the thread starts last so states and
			// cities are in place when it runs.
			this.initCache();
			this.refreshThread.start();
		}
		finally {
			if (in != null) {
				in.close();
			}
		}
	}
	/**
	 * Seeds the camera directory from the bundled zip only when it does not exist yet.
	 */
	public final void initCameraData() throws Exception {
		if (this.cameradir.exists()) {
			return;
		}
		InputStream in = app.getResources().openRawResource(R.raw.trafficlandcamera);
		try {
			loadCameraDataFromZip(in);
		}
		finally {
			in.close();
		}
		// renameTo reports failure only through its return value, which loadCameraDataFromZip
		// ignores, so success is checked by existence here.
		if (!this.cameradir.exists()) {
			throw new IOException("Failed to load initial camera data");
		}
		// A time of 0 makes checkRefreshCamera see the data as stale (t = 0, so n exceeds 0 +
		// refreshTime), so the next check queues a full download.
		this.cameradir.setLastModified(0);
	}
	/**
	 * cancel clears the queue and interrupts; the null queued afterwards at the front makes run
	 * leave its loop. In the reverse order, cancel would clear the null away.
	 */
	public void destroy() {
		this.refreshThread.cancel();
		this.refreshThread.queue(null, true);
		this.refreshThread = null;
	}

	private final void initCache() {
		this.cameracache = new LRUCache<String, TrafficLandCameraData>(this.cacheSize);
	}
	/**
	 * Unpacks each zip entry as a flat file named after the entry into a fresh temp directory,
	 * then swaps that directory in as the live one.
	 */
	private final void loadCameraDataFromZip(InputStream in) throws Exception {
		File tempdir = this.app.getFileStreamPath(LOCAL_CAMERA_TEMP_DIR);
		Util.removeDir(tempdir);
		tempdir.mkdirs();

		ZipInputStream zin = new ZipInputStream(in);
		byte[] buffer = new byte[10240];
		for (ZipEntry ze = zin.getNextEntry(); ze != null; ze = zin.getNextEntry()) {
			File out = new File(tempdir, ze.getName());
			OutputStream os = new FileOutputStream(out);
			try {
				for (;;) {
					int len = zin.read(buffer);
					if (len <= 0) {
						break;
					}
					// The interrupt check lets cancel stop a long extraction between buffer
					// writes.
					if (Thread.currentThread().isInterrupted()) {
						throw new InterruptedException("interrupted");
					}
					os.write(buffer, 0, len);
				}
				zin.closeEntry();
			}
			finally {
				os.close();
			}
			// Each city file gets time 0, so every city counts as expired for the per-city checks.
			out.setLastModified(0);
		}
		
		File trashdir = this.app.getFileStreamPath(LOCAL_CAMERA_TRASH_DIR);
		Util.removeDir(trashdir);
		// Both renames happen under the lock so readers holding it find either the old or the new
		// directory, never a missing one.
		synchronized (cameradirlock) {
			this.cameradir.renameTo(trashdir);
			tempdir.renameTo(this.cameradir);
		}
		// Cached records may come from the replaced files, so the cache starts empty again.
		initCache();
		Util.removeDir(trashdir);
	}
	/**
	 * A full list replaces the whole directory. A partial list moves each newly written city file
	 * over its old one and leaves other cities untouched.
	 */
	private final void loadCameraData(InputStream in, boolean fulllist) throws Exception {
		File tempdir = this.app.getFileStreamPath(LOCAL_CAMERA_TEMP_DIR);
		Util.removeDir(tempdir);
		tempdir.mkdirs();
		// The handler writes one file per city code into tempdir while parsing.
		Util.parseXML(in, new CameraXMLHandler(tempdir));

		File trashdir = this.app.getFileStreamPath(LOCAL_CAMERA_TRASH_DIR);
		Util.removeDir(trashdir);
		synchronized (cameradirlock) {
			if (fulllist) {
				this.cameradir.renameTo(trashdir);
				tempdir.renameTo(this.cameradir);
			}
			else {
				// The directory's time stays that of the last full list, which checkRefreshCamera reads.
				long fulltime = this.cameradir.lastModified();
				File[] files = tempdir.listFiles();
				if (files != null) {
					for (File f : files) {
						if (f.isFile()) {
							File t = new File(this.cameradir, f.getName());
							f.renameTo(t);
						}
					}
				}
				this.cameradir.setLastModified(fulltime);
				tempdir.delete();
			}
		}
		initCache();
		Util.removeDir(trashdir);
	}

	/**
	 * Takes the last two characters of the name as a state code. For "CA" it also requires lat <
	 * 42.41 and lon < -113.77; for example, lat 38.58 and lon -121.49 passes, while lat 45.5
	 * fails.
	 */
	private final boolean isInsideUS(City c) {
		String n = c.getName();
		if(n.length() < 2) return false;
		n = n.substring(n.length() - 2, n.length());
		if("CA".equals(n)) {
			return c.getLat() < 42.41 && c.getLon() < -113.77;
		}
		return this.statesCode.contains(n);
	}
	/**
	 * Rebuilds every state's city list and cityCodeSet from a city XML stream, keeping only cities
	 * that isInsideUS accepts.
	 */
	private final void loadCity(InputStream in) throws Exception {
		CityXMLHandler handler = new CityXMLHandler();
		Util.parseXML(in, handler);

		HashMap<String, ArrayList<City>> cs = new HashMap<String, ArrayList<City>>();
		for (City c : handler.getCities()) {
			if (!isInsideUS(c)) {
				continue;
			}
			// isInsideUS already needs at least two characters; here a name of exactly two is also
			// skipped, since it has no text before the code.
			int l = c.getName().length();
			if (l <= 2) {
				continue;
			}
			String code = c.getName().substring(l - 2);
			ArrayList<City> list = cs.get(code);
			if (list == null) {
				list = new ArrayList<City>();
				cs.put(code, list);
			}
			list.add(c);
		}

		// The set is cleared and refilled from this feed alone, so codes from a previous feed
		// disappear.
		cityCodeSet.clear();
		for (State state : this.states) {
			ArrayList<City> list = cs.get(state.getCode());
			if (list != null) {
				Collections.sort(list);
				for (City c : list) {
					cityCodeSet.add(c.getCode());
				}
			}
			// A state with no cities in this feed gets a null list; CityIterator and
			// findStateCities both handle that.
			state.setCities(list);
		}
	}
	/**
	 * Copies the feed to city.dat.tmp and parses it, which also replaces the in-memory cities,
	 * before renaming it over city.dat. If parsing throws, the temp file is deleted and the old
	 * file stays.
	 */
	private final void updateCity(InputStream in) throws Exception {
		File out = app.getFileStreamPath(LOCAL_CITY_FILENAME + ".tmp");
		OutputStream os = new FileOutputStream(out);
		try {
			Util.copyStream(in, os);
			os.close();
			os = null;

			// load it to check availability
			InputStream tempIn = new FileInputStream(out);
			try {
				loadCity(tempIn);
			}
			finally {
				tempIn.close();
			}

			boolean ok = out.renameTo(app.getFileStreamPath(LOCAL_CITY_FILENAME));
			if (ok) {
				out = null;
			}
		}
		finally {
			if (os != null) {
				os.close();
			}
			// out is still set if parsing failed or the rename returned false, so the temp file is
			// removed either way.
			if (out != null) {
				out.delete();
			}
		}
	}

	/**
	 * Downloads the city feed on the calling thread and blocks until it is stored and loaded.
	 */
	public final void refreshCity() throws Exception {
		URLConnection conn = Util.getURLConnection(cityURL);
		InputStream in = conn.getInputStream();
		try {
			updateCity(in);
		}
		finally {
			in.close();
		}
	}
	/**
	 * The empty string means the full camera list; it is appended only when not already queued or
	 * active.
	 */
	public final void refreshCamera() {
		this.refreshThread.queue("", false);
	}
	/**
	 * Example: refreshTime 3600, directory time t = 1000 and now n = 5000; since 5000 > 4600 a
	 * refresh is queued. t > n covers stamps in the future after a clock change.
	 */
	public final void checkRefreshCamera() {
		long t = this.cameradir.lastModified() / 1000;
		long n = System.currentTimeMillis() / 1000;
		if (t > n || n > t + this.refreshTime) {
			refreshCamera();
		}
	}
	public final void cancelRefreshCamera() {
		this.refreshThread.cancel();
	}
	/**
	 * Moves the cities to the front of the queue. When not async it blocks until the whole queue
	 * is empty and nothing is active, not just until these cities finish.
	 */
	public void refreshCityCamera(List<String> cities, boolean async) {
		MyLog.v(TAG, "refreshCityCamera: " + TextUtils.join(",", cities) + ", " + async);
		refreshThread.queueAtFirst(cities);
		if (!async) {
			refreshThread.waitRefresh();
		}
	}
	/**
	 * Works on a copy so the caller's list is not changed. Unknown codes are dropped, and the
	 * empty code checks the directory's own time, which is the full-list time.
	 */
	public void checkRefreshCityCamera(List<String> cities, boolean async) {
		MyLog.v(TAG, "checkRefreshCityCamera: " + TextUtils.join(",", cities) + ", " + async);
		ArrayList<String> needscheck = new ArrayList<String>(cities);
		long n = System.currentTimeMillis() / 1000;
		ListIterator<String> iter = needscheck.listIterator();
		while (iter.hasNext()) {
			String c = iter.next();
			File f = null;
			if ("".equals(c)) {
				f = cameradir;
			}
			else if (cityCodeSet.contains(c)) {
				f = new File(cameradir, c);
			}
			if (f == null) {
				iter.remove();
				continue;
			}

			long t = f.lastModified() / 1000;
			// Fresh entries are removed, so only stale or future-stamped ones are refreshed.
			if(t <= n && n <= t + refreshTime) {
				iter.remove();
			}
		}
		if (!needscheck.isEmpty()) {
			refreshCityCamera(needscheck, async);
		}
	}
	/**
	 * A city without a file is reported as not expired.
	 */
	public boolean isCityExpired(String city) {
		File f = new File(cameradir, city);
		if (f.exists()) {
			long t = f.lastModified() / 1000;
			long n = System.currentTimeMillis() / 1000;
			return t > n || n > t + refreshTime;
		}
		return false;
	}


	public final List<State> getStateList() {
		return this.states;
	}
	/**
	 * Distances are in meters, truncated to int. On a tie the first city in state order wins, and
	 * the result is null when no city is loaded.
	 */
	public final City getNearestCity(double lat, double lon) {
		City city = null;
		if (this.states == null) {
			return city;
		}

		int dis = Integer.MAX_VALUE;
		Location lt = new Location("reverseGeocoded");
		lt.setLatitude(lat);
		lt.setLongitude(lon);
		Location lt2 = new Location("reverseGeocoded");
		for (City c : cities()) {
			lt2.setLatitude(c.getLat());
			lt2.setLongitude(c.getLon());
			int d = (int) lt.distanceTo(lt2);
			if(d < dis) {
				dis = d;
				city = c;
			}
		}
		return city;
	}
	/**
	 * count is clamped to the number of candidates; with skipemptycity, cities without a non-empty
	 * camera file are left out before sorting by CityDistance's ordering.
	 */
	public final List<City> getNearestCities(double lat, double lon, int count, boolean skipemptycity) {
		ArrayList<City> cs = null;
		if (this.states == null) {
			return cs;
		}

		ArrayList<CityDistance> list = new ArrayList<CityDistance>();
		Location lt = new Location("reverseGeocoded");
		lt.setLatitude(lat);
		lt.setLongitude(lon);
		Location lt2 = new Location("reverseGeocoded");
		for (City c : cities()) {
			if (skipemptycity && isEmptyCity(c.getCode())) {
				continue;
			}
			lt2.setLatitude(c.getLat());
			lt2.setLongitude(c.getLon());
			list.add(new CityDistance(c, (int) lt.distanceTo(lt2)));
		}
		Collections.sort(list);
		if (count > list.size()) {
			count = list.size();
		}
		cs = new ArrayList<City>(count);
		for (int i = 0; i < count; i++) {
			cs.add(list.get(i).city);
		}
		return cs;
	}
	/**
	 * Includes every city whose truncated distance in meters is at most distance.
	 */
	public final List<City> getNeighborhoodCities(double lat, double lon, int distance) {
		ArrayList<City> cs = null;
		if (this.states == null) {
			return cs;
		}

		cs = new ArrayList<City>();
		Location lt = new Location("reverseGeocoded");
		lt.setLatitude(lat);
		lt.setLongitude(lon);
		Location lt2 = new Location("reverseGeocoded");
		for (City c : cities()) {
			lt2.setLatitude(c.getLat());
			lt2.setLongitude(c.getLon());
			int d = (int) lt.distanceTo(lt2);
			if(d <= distance) {
				cs.add(c);
			}
		}
		return cs;
	}
	/**
	 * Each call walks the current states afresh.
	 */
	public final Iterator<City> cityIterator() {
		return new CityIterator();
	}
	/**
	 * The returned object is its own iterator, so each Iterable from this call can be walked only
	 * once.
	 */
	public final Iterable<City> cities() {
		return new CityIterator();
	}
	/**
	 * Returns the State's own list, or null when the code is unknown, the state has no cities, or
	 * states is not loaded.
	 */
	public final List<City> findStateCities(String stateCode) {
		ArrayList<City> cs = null;
		if (this.states == null) {
			return cs;
		}

		for (State state : this.states) {
			if (state.getCode().equals(stateCode)) {
				cs = state.getCities();
				break;
			}
		}
		return cs;
	}
	public final City findCity(String cityCode) {
		for (City city : cities()) {
			if (city.getCode().equals(cityCode)) {
				return city;
			}
		}
		return null;
	}

	private final File getCameraFile(String city) {
		return new File(this.cameradir, city);
	}
	/**
	 * A zero-length file counts as empty, the same as a missing one.
	 */
	public final boolean isEmptyCity(String city) {
		File f = getCameraFile(city);
		synchronized (this.cameradirlock) {
			return !f.exists() || f.length() == 0;
		}
	}

	/**
	 * Splits on tabs into fields in the order webid, name, orientation, tempdis, refreshRate,
	 * provider, latitude, longitude, half image, full image. Fewer fields leave nulls; a
	 * non-numeric refreshRate throws NumberFormatException.
	 */
	private final TrafficLandCameraData parseCameraLine(String city, String line) {
		String[] ss = new String[10];
		int i = 0;
		int l = 0;
		int r = 0;
		for (;;) {
			r = line.indexOf('\t', l);
			if (r >= 0) {
				ss[i++] = line.substring(l, r);
				l = r + 1;
			}
			else {
				ss[i++] = line.substring(l);
				break;
			}
		}

		return new TrafficLandCameraData(ss[0], city, ss[1], ss[2], "true".equals(ss[3]), Integer.parseInt(ss[4]), ss[5], ss[6], ss[7], ss[8], ss[9]);
	}
	/**
	 * The cache is keyed by webid alone. On a miss, the city's file is read whole and the line
	 * starting with webid plus a tab is parsed and cached.
	 */
	public final CameraData findCamera(String city, String webID) {
		TrafficLandCameraData data = this.cameracache.get(webID);
		if (data != null) {
			return data;
		}
		
		InputStream in = null;
		try {
			int len;
			synchronized (this.cameradirlock) {
				File f = getCameraFile(city);
				// The size is read under the lock together with opening the stream, so the buffer
				// matches the file that was opened.
				len = (int)(f.exists() ? f.length() : 0);
				if (len == 0) {
					return null;
				}

				in = new FileInputStream(f);
			}
			byte[] ptn = (webID + '\t').getBytes("UTF-8");
			byte[] bs = new byte[len];
			in.read(bs);
			in.close();
			in = null;

			// the id must start a line
			KMP kmp = new KMP(bs, ptn);
			int idx = -1;
			for (;;) {
				idx = kmp.nextIndex();
				if (idx < 0 || idx == 0 || bs[idx-1] == '\n') {
					break;
				}
			}
			if (idx < 0) {
				return null;
			}

			// The line ends at the next '\n' or at the end of the file for the last line.
			int n = idx + 1;
			while (n < bs.length && bs[n] != '\n') {
				n++;
			}
			String s = new String(bs, idx, n - idx, "UTF-8");
			data = parseCameraLine(city, s);
			this.cameracache.put(data.getID(), data);
			return data;
		}
		catch (Exception e) {
			MyLog.e(TAG, "Failed to find camera: " + city + "-" + webID, e);
		}
		finally {
			if (in != null) {
				try {
					in.close();
				}
				catch (IOException e) {
				}
			}
		}
		return null;
	}
	/**
	 * First fills from the cache. Then, for each distinct city of a missing key, it reads that
	 * file once and resolves every remaining key of that city from this index on. Results are
	 * added in key order and misses are dropped.
	 */
	public final void findCameras(List<CameraKey> camerakeys, List<CameraData> result) {
		int len = camerakeys.size();
		TrafficLandCameraData[] datas = new TrafficLandCameraData[len];
		HashSet<String> finishedcity = new HashSet<String>();
		for (int i = 0; i < len; i++) {
			datas[i] = this.cameracache.get(camerakeys.get(i).webid);
		}
		for (int i = 0; i < len; i++) {
			if (datas[i] != null) {
				continue;
			}

			CameraKey ckey = camerakeys.get(i);
			String city = ckey.citycode;
			// Once a city is tried, later keys of it were already handled in the inner loop, so
			// the city is not read again.
			if (!finishedcity.add(city)) {
				continue;
			}

			InputStream in = null;
			try {
				int filelen;
				synchronized (this.cameradirlock) {
					File f = getCameraFile(city);
					filelen = (int)(f.exists() ? f.length() : 0);
	 				// This continue leaves the synchronized block and moves to the next key; the
	 				// empty city stays marked finished.
	 				if (filelen == 0) {
	 					continue;
	 				}
	
	 				in = new FileInputStream(f);
				}
				byte[] bs = new byte[filelen];
				in.read(bs);
				in.close();
				in = null;

				// Starting at i is enough, because keys before i for this city would have made the
				// city finished already.
				for (int j = i; j < len; j++) {
					if (datas[j] != null) {
						continue;
					}

					ckey = camerakeys.get(j);
					if (!ckey.citycode.equals(city)) {
						continue;
					}

					byte[] ptn = (ckey.webid + '\t').getBytes("UTF-8");
					KMP kmp = new KMP(bs, ptn);
					int idx = -1;
					for (;;) {
						idx = kmp.nextIndex();
						if (idx < 0 || idx == 0 || bs[idx-1] == '\n') {
							break;
						}
					}
					if (idx < 0) {
						continue;
					}

					int n = idx + 1;
					while (n < bs.length && bs[n] != '\n') {
						n++;
					}
					String s = new String(bs, idx, n - idx, "UTF-8");
					datas[j] = parseCameraLine(city, s);
					this.cameracache.put(datas[j].getID(), datas[j]);
				}
			}
			catch (Exception e) {
				MyLog.e(TAG, "Failed to find cameras in city: " + city, e);
			}
			finally {
				if (in != null) {
					try {
						in.close();
					}
					catch (IOException e) {
					}
				}
			}
		}

		for (CameraData data : datas) {
			if (data != null) {
				result.add(data);
			}
		}
	}
	/**
	 * Parses every line of the city's file, caching and returning each record. Only IOException is
	 * caught, so a malformed line propagates out.
	 */
	public final void findCityCameras(String city, List<CameraData> result) {
		InputStream in = null;
		try {
			String line;
			synchronized (this.cameradirlock) {
				File f = getCameraFile(city);
				if (!f.exists()) {
					return;
				}

				in = new FileInputStream(f);
			}
			LineNumberReader r = new LineNumberReader(new InputStreamReader(in, "UTF-8"));
			while ((line = r.readLine()) != null) {
				TrafficLandCameraData data = parseCameraLine(city, line);
				this.cameracache.put(data.getID(), data);
				result.add(data);
			}
		}
		catch (IOException e) {
			MyLog.e(TAG, "Failed to load camera file for city: " + city, e);
		}
		finally {
			if (in != null) {
				try {
					in.close();
				}
				catch (IOException e) {
				}
			}
		}
	}

	/**
	 * Latitude and longitude are kept as the strings read from the file.
	 */
	private class TrafficLandCameraData extends CameraData {
		String webid;
		String cityCode;
		String name;
		String orientation;
		boolean tempdis;
		int refreshRate;
		String provider;
		String latitude;
		String longitude;
		String halfimage;
		String fullimage;

		public TrafficLandCameraData() {
		}
		public TrafficLandCameraData(String webid, String cityCode, String name, String orientation, boolean tempdis, int refreshRate, String provider, String lat, String lon, String halfimageURL, String fullimageURL) {
			this.webid = webid;
			this.cityCode = cityCode;
			this.name = name;
			this.orientation = orientation;
			this.tempdis = tempdis;
			this.refreshRate = refreshRate;
			this.provider = provider;
			this.latitude = lat;
			this.longitude = lon;
			this.halfimage = halfimageURL;
			this.fullimage = fullimageURL;
		}
		@Override
		public String getID() {
			return webid;
		}
		@Override
		public String getCityCode() {
			return cityCode;
		}
		@Override
		public String getName() {
			return name;
		}
		@Override
		public String getOrientation() {
			return orientation;
		}
		@Override
		public boolean isTempDis() {
			return tempdis;
		}
		@Override
		public int getRefreshRate() {
			return refreshRate;
		}
		@Override
		public String getProvider() {
			return provider;
		}
		@Override
		public String getLatitude() {
			return latitude;
		}
		@Override
		public String getLongitude() {
			return longitude;
		}
		@Override
		public String getHalfImageURL() {
			// The stored value is either a full URL, taken as is when it starts with "http", or a
			// token placed into the default format with the webid.
			return halfimage.startsWith("http") ? halfimage : String.format(DEFAULT_HALFIMAGE_URL_FORMAT, webid, halfimage);
		}
		@Override
		public String getFullImageURL() {
			return fullimage.startsWith("http") ? fullimage : String.format(DEFAULT_FULLIMAGE_URL_FORMAT, webid, fullimage);
		}
	}

	/**
	 * Streams camera elements to per-city writers. Each camera becomes one line, in the order
	 * camera attributes, then the location coordinates, then the half and full image text, each
	 * preceded by a tab, so it relies on that element order.
	 */
	private class CameraXMLHandler extends DefaultHandler {
		/**
		 * 0 means ignore text; 1 or 2 while inside halfimage or fullimage, when characters are
		 * collected into imageurl.
		 */
		int cdata;
		int cksum;
		Writer w;
		StringBuffer rdata = new StringBuffer(512);
		/**
		 * Text beyond 256 characters in one image element makes CharBuffer.put throw
		 * BufferOverflowException, which fails the parse.
		 */
		CharBuffer imageurl = CharBuffer.allocate(256);
		ArrayList<String> namelist = new ArrayList<String>();
		HashMap<String, Writer> writermap = new HashMap<String, Writer>();
		File filesdir;

		public CameraXMLHandler(File filesdir) throws Exception {
			this.filesdir = filesdir;
		}

		/**
		 * Rejects codes whose canonical parent is not filesdir, such as "../x" or "a/b", so every
		 * file stays directly in the target directory.
		 */
		private File cityFile(String city) throws IOException {
			File f = new File(this.filesdir, city);
			if (!this.filesdir.getCanonicalFile().equals(f.getCanonicalFile().getParentFile())) {
				throw new IOException("Invalid city code: " + city);
			}
			return f;
		}

		@Override
		public void characters(char[] ch, int start, int length) throws SAXException {
			if (this.cdata > 0) {
				this.imageurl.put(ch, start, length);
			}
		}
		@Override
		public void startElement(String uri, String localName, String qName, Attributes attributes) throws SAXException {
			if (Thread.currentThread().isInterrupted()) {
				throw new SAXException("interrupted");
			}

			this.cdata = 0;
			try {
				if (localName.equals("camera")) {
					String city = attributes.getValue("cityCode");
					// Writers stay open for the whole document, so cameras of one city append to
					// the same file in whatever order they arrive; endDocument closes them.
					this.w = writermap.get(city);
					if (this.w == null) {
						this.w = new BufferedWriter(new OutputStreamWriter(
								new FileOutputStream(cityFile(city)), "UTF-8"));
						writermap.put(city, this.w);
					}

					String id = attributes.getValue("webid");
					// Sum of the webid's characters, added to the format checksum when the image
					// URLs of this camera are checked.
					this.cksum = 0;
					for (int i = id.length() - 1; i >= 0; i--) {
						this.cksum += id.charAt(i);
					}
					this.w.write(id);
					this.w.write('\t');
					String name = attributes.getValue("name");
					this.w.write(name);
					this.w.write('\t');
					this.w.write(attributes.getValue("orientation"));
					this.w.write('\t');
					this.w.write(attributes.getValue("tempdis"));
					this.w.write('\t');
					this.w.write(attributes.getValue("refreshRate"));
					this.w.write('\t');
					this.w.write(attributes.getValue("provider"));
				}
				else if (localName.equals("location")) {
					this.w.write('\t');
					this.w.write(attributes.getValue("latitude"));
					this.w.write('\t');
					this.w.write(attributes.getValue("longitude"));
				}
				else if (localName.equals("halfimage")) {
					this.w.write('\t');
					this.cdata = 1;
				}
				else if (localName.equals("fullimage")) {
					this.w.write('\t');
					this.cdata = 2;
				}
			}
			catch (IOException e) {
				throw new SAXException(e.getMessage(), e);
			}
		}
		@Override
		public void endElement(String uri, String localName, String qName) throws SAXException {
			try {
				if (localName.equals("camera")) {
					this.w.write('\n');
					this.w = null;
				}
				else if (localName.equals("halfimage")) {
					// flip sets the limit to the collected length and the position to 0, so
					// limit() is the text length.
					this.imageurl.flip();
					char[] chars = this.imageurl.array();
					int i = this.imageurl.limit() - 1;
					for (; i >= 0 && chars[i] != '='; i--) {
					}
					// Sum of every character up to and including the last '='; with no '=' the
					// index is -1 and the sum is 0.
					int psum = 0;
					for (int j = 0; j <= i; j++) {
						psum += chars[j];
					}
					// keep only the token when the url matches the default format
					if (psum == DEFAULT_HALFIMAGE_URL_FORMAT_CKSUM + this.cksum) {
						this.w.write(chars, i + 1, this.imageurl.limit() - i - 1);
					}
					else {
						this.w.write(chars, 0, this.imageurl.limit());
					}
					// Clears the buffer for the next image element.
					this.imageurl.clear();
					this.cdata = 0;
				}
				else if (localName.equals("fullimage")) {
					this.imageurl.flip();
					char[] chars = this.imageurl.array();
					int i = this.imageurl.limit() - 1;
					for (; i >= 0 && chars[i] != '='; i--) {
					}
					int psum = 0;
					for (int j = 0; j <= i; j++) {
						psum += chars[j];
					}
					if (psum == DEFAULT_FULLIMAGE_URL_FORMAT_CKSUM + this.cksum) {
						this.w.write(chars, i + 1, this.imageurl.limit() - i - 1);
					}
					else {
						this.w.write(chars, 0, this.imageurl.limit());
					}
					this.imageurl.clear();
					this.cdata = 0;
				}
			}
			catch (IOException e) {
				throw new SAXException(e.getMessage(), e);
			}
		}
		/**
		 * Closes every writer, which also flushes it. If any close fails, the last error is
		 * rethrown after all are tried.
		 */
		@Override
		public void endDocument() throws SAXException {
			Exception error = null;
			for(Writer w:this.writermap.values()) {
				try {
					w.close();
				}
				catch (Exception e) {
					MyLog.e(TAG, "failed to flush files", e);
					error = e;
				}
			}
			if (error != null) {
				throw new SAXException(error.getMessage(), error);
			}
		}
	}

	/**
	 * Builds City objects from the city feed; coordinates come from the bundled code-to-"lat,lon"
	 * table when it has the code.
	 */
	private class CityXMLHandler extends DefaultHandler {
		ArrayList<City> cities;
		City current;
		HashMap<String, String> citiesGPS;

		public CityXMLHandler() throws Exception {
			// Each line is "code<TAB>lat,lon", loaded into citiesGPS before parsing starts.
			InputStream in = app.getResources().openRawResource(R.raw.cities_gps);
			try {
				LineNumberReader r = new LineNumberReader(new InputStreamReader(in, "UTF-8"));
				String s;
				this.citiesGPS = new HashMap<String, String>();
				while ((s = r.readLine()) != null) {
					int idx = s.indexOf('\t');
					this.citiesGPS.put(s.substring(0, idx), s.substring(idx + 1));
				}
			}
			finally {
				if (in != null) {
					in.close();
				}
			}
		}
		
		public final ArrayList<City> getCities() {
			return this.cities;
		}
		@Override
		public void startDocument() throws SAXException {
			// Resets per parse, so a handler instance could parse again.
			this.cities = new ArrayList<City>();
			this.current = null;
		}
		@Override
		public void startElement(String uri, String localName, String qName, Attributes attributes) throws SAXException {
			if (localName.equals("city")) {
				this.current = new City(attributes.getValue("code"), attributes.getValue("fullCityName"), attributes.getValue("alert"));
				this.cities.add(this.current);
			}
			else if (localName.equals("location")) {
				// A location element must follow a city element, since current is dereferenced
				// here.
				String s = this.citiesGPS.get(this.current.getCode());
				String lat, lon;
				if (s != null) {
					// bundled coordinates take precedence over the feed's
					int idx = s.indexOf(',');
					lat = s.substring(0, idx);
					lon = s.substring(idx + 1);
				}
				else {
					MyLog.v(TAG, "new city: " + this.current.getCode() + ", " + this.current.getName());
					lat = attributes.getValue("latitude");
					lon = attributes.getValue("longitude");
				}
				// A missing or non-numeric coordinate throws NumberFormatException and aborts the
				// parse.
				this.current.setLatLon(Double.parseDouble(lat), Double.parseDouble(lon));
			}
		}
	}

	/**
	 * Copies a stream into another on its own thread; errors are only logged, so the reading side
	 * simply sees the pipe end.
	 */
	private class IOThread extends Thread {
		InputStream is;
		OutputStream os;
		public IOThread(InputStream is, OutputStream os) {
			super("IOThread");
			this.is = is;
			this.os = os;
		}
		public void run() {
			try {
				Util.copyStream(this.is, this.os);
			} catch (Exception e) {
				MyLog.e(TAG, "Error in iothread", e);
			}
		}
	}
	/**
	 * The cities list is both the queue and the monitor. active holds the item being processed;
	 * the empty string means the full list, and null stops the thread.
	 */
	private class RefreshCameraThread extends Thread {
		private ArrayList<String> cities;
		private String active;

		public RefreshCameraThread() {
			super("RefreshThread");
			setPriority(Thread.MIN_PRIORITY);
			this.cities = new ArrayList<String>();
		}
		/**
		 * Clears the queue, wakes waiters, then interrupts any download or parse in progress.
		 */
		public final void cancel() {
			synchronized (this.cities) {
				this.cities.clear();
				this.cities.notifyAll();
			}
			super.interrupt();
		}
		/**
		 * A city already being processed is not queued again. atfirst moves an existing entry to
		 * the front instead of duplicating it.
		 */
		public final void queue(String city, boolean atfirst) {
			synchronized (this.cities) {
				if (this.active != null && this.active.equals(city)) {
					return;
				}

				if (atfirst) {
					this.cities.remove(city);
					this.cities.add(0, city);
					this.cities.notifyAll();
				}
				else if (!this.cities.contains(city)) {
					this.cities.add(city);
					this.cities.notifyAll();
				}
			}
		}
		/**
		 * Puts the given cities first in their given order, without duplicates, and drops the
		 * active one since it is already running.
		 */
		public final void queueAtFirst(List<String> cities) {
			synchronized (this.cities) {
				this.cities.removeAll(cities);
				this.cities.addAll(0, cities);
				if (this.active != null) {
					this.cities.remove(this.active);
				}
				this.cities.notifyAll();
			}
		}
		/**
		 * Returns once the queue is empty and nothing is active; an interrupt ends the wait
		 * silently.
		 */
		public final void waitRefresh() {
			try {
				synchronized (this.cities) {
					while (this.active != null || !this.cities.isEmpty()) {
						this.cities.wait();
					}
				}
			}
			catch (InterruptedException e) {
			}
		}

		public void run() {
			MyLog.v(TAG, "refresh camera thread started");
			String url = cameraURL.toString();
			for (;;) {
				try {
					String city;
					synchronized (this.cities) {
						while (this.cities.isEmpty()) {
							this.cities.wait();
						}
						// A null entry stops the thread.
						city = this.cities.remove(0);
						// a null entry stops the thread
						if (city == null) {
							break;
						}

						this.active = city;
						// A cancel's interrupt that is still pending was meant for an earlier item.
						Thread.interrupted();
						// Wakes waitRefresh callers, since the queue changed.
						this.cities.notifyAll();
					}
					// Freshness is checked again here because the item may have been refreshed
					// since it was queued.
					File f = "".equals(city) ? cameradir : new File(cameradir, city);
					long t = f.lastModified() / 1000;
					long n = System.currentTimeMillis() / 1000;
					if(t <= n && n <= t + refreshTime) {
						continue;
					}

					if (!"".equals(city)) {
						// The city is appended as an extra query parameter, so cameraURL is
						// expected to carry a query already.
						refresh(new URL(url + "&city=" + URLEncoder.encode(city, "UTF-8")), false);
					}
					else {
						refresh(cameraURL, true);
					}
				}
				catch (InterruptedException e) {
					MyLog.d(TAG, "Failed to refresh city camera list", e);
				}
				catch (Exception e) {
					MyLog.e(TAG, "Failed to refresh city camera list", e);
				}
				finally {
					// Runs even after continue or an error, so active is cleared and waiters see
					// progress.
					synchronized (this.cities) {
						this.active = null;
						this.cities.notifyAll();
					}
				}
			}

			// Reached only through the null entry; waiters are woken one last time.
			synchronized (this.cities) {
				this.active = null;
				this.cities.notifyAll();
			}

			MyLog.v(TAG, "refresh camera thread ended");
		}
		/**
		 * Downloads camera XML through a pipe: IOThread copies the network stream into it while
		 * this thread decompresses and parses the other end.
		 */
		private final void refresh(URL url, boolean fulllist) throws Exception {
			URLConnection conn = Util.getURLConnection(url);
			conn.setRequestProperty("Accept-Encoding", "gzip");
			InputStream in = conn.getInputStream();
			IOThread iot = null;
			try {
				PipedOutputStream pos = new PipedOutputStream();
				// The pipe buffers 307200 bytes (4096 * 75) between the copying thread and the
				// parser.
				InputStream pin = new PipedInputStream(pos, 4096 * 75);
				iot = new IOThread(in, pos);
				// Started before the GZIPInputStream is built, because its constructor reads the
				// header from the pipe and would otherwise wait for data nobody writes.
				iot.start();
				String contentEncoding = conn.getContentEncoding();
				pin = (contentEncoding != null && contentEncoding.toLowerCase().indexOf("gzip") >= 0) ? new GZIPInputStream(pin) : pin;
				loadCameraData(pin, fulllist);
			}
			finally {
				// Interrupting and closing the connection stream end the copy when parsing stops
				// early.
				if (iot != null) {
					iot.interrupt();
				}
				in.close();
			}
		}
	}
	/**
	 * Walks the cities of all states in order, skipping states whose list is null or empty; more
	 * is computed ahead so hasNext does no work.
	 */
	private class CityIterator implements Iterator<City>, Iterable<City> {
		Iterator<State> stateIter;
		Iterator<City> cityIter;
		boolean more;

		public CityIterator() {
			if (states != null) {
				this.stateIter = states.iterator();
			}
			updateMore();
		}
		private final void updateMore() {
			// Advances to the next state until a city iterator with remaining items is found or
			// the states run out.
			while (this.stateIter != null && this.stateIter.hasNext() && (this.cityIter == null || !this.cityIter.hasNext())) {
				State state = this.stateIter.next();
				this.cityIter = state.getCities() != null ? state.getCities().iterator() : null;
			}
			this.more = this.cityIter != null && this.cityIter.hasNext();
		}
		@Override
		public Iterator<City> iterator() {
			return this;
		}
		@Override
		public boolean hasNext() {
			return this.more;
		}
		@Override
		public City next() {
			if (!this.more) {
				throw new NoSuchElementException("no more city");
			}
			City city = this.cityIter.next();
			updateMore();
			return city;
		}
		@Override
		public void remove() {
			throw new UnsupportedOperationException("remove is not supported in CityIterator");
		}
	}
}
