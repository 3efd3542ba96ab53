/*
 * Serves traffic cameras for one Texas city from a local text file, first seeded from a bundled
 * resource and later replaced by downloads from cameraURL. init builds the single state and city,
 * and loads the file if it exists. initCameraData copies the bundled file when none exists.
 * refreshCamera runs one background thread that downloads, parses and swaps in a new list. The
 * file's modification time drives expiry, and parseCamera reads state, so init must run before any
 * load. refreshlock guards refreshThread, and city lookups compare against the code taken from the
 * file's fourth header line.
 */
package com.prideza.trafficsmart;

import android.content.Context;
import android.location.Location;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.LineNumberReader;
import java.io.OutputStream;
import java.net.URL;
import java.net.URLConnection;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;

public class DallasCameraAdapter extends CameraAdapter {

    private static final String TAG = "DallasCameraAdapter";
    private static final String LOCAL_CAMERA_FILE = "tx_data.txt";

    /**
     * A camera entry built from one tab-separated line; the half and full image URLs are the same
     * frame: base URL plus link id plus "_SingleFrame.jpg".
     */
    private class DallasCameraData extends CameraData {
        String citycode;
        String id;
        String description;
        String latitude;
        String longitude;
        int refreshRate;
        String baseimageurl;
        String linkid;
        String provider;
        public DallasCameraData(String citycode, String id, String description,
                String latitude, String longitude, int refreshRate,
                String provider, String baseimageurl, String linkid) {
            this.citycode = citycode;
            this.id = id;
            this.description = description;
            this.latitude = latitude;
            this.longitude = longitude;
            this.refreshRate = refreshRate;
            this.provider = provider;
            this.baseimageurl = baseimageurl;
            this.linkid = linkid;
        }
        public String getID() { return id; }
        public String getCityCode() { return citycode; }
        public String getName() { return description; }
        public String getOrientation() { return ""; }
        public boolean isTempDis() { return false; }
        public int getRefreshRate() { return refreshRate; }
        public String getProvider() { return provider; }
        public String getLatitude() { return latitude; }
        public String getLongitude() { return longitude; }
        public String getHalfImageURL() { return baseimageurl + linkid + "_SingleFrame.jpg"; }
        public String getFullImageURL() { return baseimageurl + linkid + "_SingleFrame.jpg"; }
    }

    Context context;
    URL cameraURL;
    int refreshTime;
    /**
     * Local copy named tx_data.txt in app storage; its last-modified time records when the data
     * was fetched.
     */
    File camerafile;

    ArrayList<DallasCameraData> cameralist;
    Thread refreshThread;
    /**
     * Guards refreshThread so that at most one refresh thread is tracked at a time.
     */
    Object refreshlock;

    State state;
    City city;
    List<City> citylist;

    public DallasCameraAdapter(Context context, URL url, int refreshTime)
            throws Exception {
        this.context = context;
        this.cameraURL = url;
        this.refreshTime = refreshTime;
        camerafile = context.getFileStreamPath(LOCAL_CAMERA_FILE);
        refreshlock = new Object();
    }

    @Override
    public void init() throws Exception {
        state = new State("TX", "Texas");
        // The city starts with code "DFW"; loadCameraFile and the refresh thread replace it with
        // the code read from the camera file.
        city = new City("DFW", "Dallas, TX", "", 32.802955, -96.769923);
        citylist = Collections.singletonList(city);
        if (camerafile.exists()) {
            loadCameraFile();
        }
    }

    @Override
    public void initCameraData() throws Exception {
        // Seeds only when no local file exists. It writes to a .tmp file first so that a partial
        // copy never takes the camera file's name.
        if (!camerafile.exists()) {
            InputStream is = context.getResources().openRawResource(R.raw.tx_data);
            OutputStream os = null;
            File tmpfile = new File(camerafile.getAbsolutePath() + ".tmp");
            try {
                os = new FileOutputStream(tmpfile);
                Util.copyStream(is, os);
            } finally {
                is.close();
                if (os != null) {
                    os.close();
                }
            }
            // Setting the time to 0 makes the seeded data count as expired, so the next expiry
            // check starts a download.
            tmpfile.setLastModified(0);
            tmpfile.renameTo(camerafile);

            loadCameraFile();
        }
    }

    @Override
    public void destroy() {
    }

    @Override
    public void refreshCity() throws Exception {
    }

    @Override
    public void refreshCamera() {
        // The thread is started under the lock, so a second call while a refresh runs does
        // nothing.
        synchronized (refreshlock) {
            if (refreshThread == null) {
                refreshThread = new RefreshCameraThread();
                refreshThread.start();
            }
        }
    }

    @Override
    public void checkRefreshCamera() {
        if (_isCityExpired()) {
            refreshCamera();
        }
    }

    @Override
    public void refreshCityCamera(List<String> cities, boolean async) {
        if (cities.contains(city.getCode())) {
            refreshCamera();
            // For a synchronous call, the running thread is read under the lock and joined outside
            // it. This lets the thread's own finally block take the lock to clear itself.
            if (!async) {
                Thread t;
                synchronized (refreshlock) {
                    t = refreshThread;
                }
                if (t != null) {
                    try {
                        t.join();
                    } catch (Exception e) {
                        MyLog.w(TAG, "refreshCityCamera join thread", e);
                    }
                }
            }
        }
    }

    @Override
    public void checkRefreshCityCamera(List<String> cities, boolean async) {
        if (cities.contains(city.getCode()) && _isCityExpired()) {
            refreshCityCamera(cities, async);
        }
    }

    private final void loadCameraFile() throws IOException {
        InputStream is = new FileInputStream(camerafile);
        try {
            cameralist = parseCamera(is);
        } finally {
            is.close();
        }
        // The file must hold at least one camera line, since the city code comes from the first
        // entry.
        city.setCode(cameralist.get(0).getCityCode());
    }

    /**
     * Reads four header lines (base image URL with a trailing slash added, provider, integer
     * refresh rate, city code), then camera lines until "<end>", skipping blank lines. For the
     * line "12<tab>Main St<tab>Elm St<tab>32.78<tab>-96.80", the entry gets id "TX12", name "Main
     * St - Elm St", latitude "32.78" and image link id "12".
     */
    private final ArrayList<DallasCameraData> parseCamera(InputStream is) throws IOException {
        LineNumberReader reader = new LineNumberReader(new InputStreamReader(is, "UTF-8"));
        String baseimageurl, provider, citycode;
        int refreshRate;
        try {
            baseimageurl = reader.readLine().trim();
            if (!baseimageurl.endsWith("/")) {
                baseimageurl = baseimageurl + "/";
            }
            provider = reader.readLine().trim();
            refreshRate = Integer.parseInt(reader.readLine().trim());
            citycode = reader.readLine().trim();
        } catch (Exception e) {
            MyLog.e(TAG, "parse file error", e);
            throw new IOException("failed to parse file");
        }
        ArrayList<DallasCameraData> result = new ArrayList<DallasCameraData>();
        for (;;) {
            String[] sa;
            String s = reader.readLine();
            if (s == null) {
                break;
            }
            s = s.trim();
            if ("".equals(s)) {
                continue;
            }
            if ("<end>".equals(s)) {
                return result;
            }
            sa = s.split("\t");
            // A line with fewer than five fields aborts the whole parse; extra fields are ignored.
            if (sa.length >= 5) {
                // id, two description parts, latitude, longitude
                result.add(new DallasCameraData(citycode,
                        state.getCode() + sa[0], sa[1] + " - " + sa[2],
                        sa[3], sa[4], refreshRate, provider, baseimageurl, sa[0]));
            } else {
                throw new IOException("failed to parse line: " + s);
            }
        }
        // Reaching end of input without the "<end>" marker means the file was cut short, so the
        // partial list is discarded.
        MyLog.e(TAG, "<end> is not found");
        throw new IOException("camera file is corrupted");
    }

    /**
     * Compares in whole seconds: the data is expired when the file time lies in the future or is
     * more than refreshTime seconds old. With refreshTime 3600 and mtime 1000, current 4600 is
     * still fresh and 4601 is expired. A missing file reports time 0 and so is expired.
     */
    private final boolean _isCityExpired() {
        long mtime = camerafile.lastModified() / 1000;
        long current = System.currentTimeMillis() / 1000;
        return mtime > current || current > refreshTime + mtime;
    }

    @Override
    public boolean isCityExpired(String citycode) {
        return city.getCode().equals(citycode) ? _isCityExpired() : false;
    }

    @Override
    public void cancelRefreshCamera() {
        synchronized (refreshlock) {
            if (refreshThread != null) {
                refreshThread.interrupt();
                refreshThread = null;
            }
        }
    }

    @Override
    public List<State> getStateList() {
        return Collections.singletonList(state);
    }

    @Override
    public City getNearestCity(double latitude, double longitude) {
        return city;
    }

    @Override
    public List<City> getNearestCities(double latitude, double longitude,
            int maximumResults, boolean checkEmpty) {
        return citylist;
    }

    @Override
    public List<City> getNeighborhoodCities(double latitude, double longitude,
            int distance) {
        // Measures the distance in meters from the given point to the city center and truncates it
        // to int; the single-city list is returned only when that distance is within the limit.
        Location ref = new Location("reverseGeocoded");
        ref.setLatitude(latitude);
        ref.setLongitude(longitude);
        Location loc = new Location("reverseGeocoded");
        loc.setLatitude(city.getLat());
        loc.setLongitude(city.getLon());
        return (int) ref.distanceTo(loc) <= distance ? citylist : Collections
                .<City>emptyList();
    }

    @Override
    public Iterator<City> cityIterator() {
        return citylist.iterator();
    }

    @Override
    public Iterable<City> cities() {
        return citylist;
    }

    @Override
    public List<City> findStateCities(String statecode) {
        return state.getCode().equals(statecode) ? citylist : null;
    }

    @Override
    public City findCity(String citycode) {
        return city.getCode().equals(citycode) ? city : null;
    }

    @Override
    public boolean isEmptyCity(String citycode) {
        return !city.getCode().equals(citycode);
    }

    @Override
    public CameraData findCamera(String citycode, String id) {
        // Matches on id alone; the citycode argument is ignored, and ids carry the state code
        // prefix "TX".
        for (DallasCameraData data : cameralist) {
            if (data.getID().equals(id)) {
                return data;
            }
        }
        return null;
    }

    @Override
    public void findCameras(List<CameraKey> cameras, List<CameraData> result) {
        CameraData data;
        for (CameraKey camera : cameras) {
            data = findCamera(camera.citycode, camera.webid);
            if (data != null) {
                result.add(data);
            }
        }
    }

    @Override
    public void findCityCameras(String citycode, List<CameraData> result) {
        if (city.getCode().equals(citycode)) {
            result.addAll(cameralist);
        }
    }

    private class RefreshCameraThread extends Thread {
        public RefreshCameraThread() {
            super("DallasRefreshThread");
            setPriority(Thread.MIN_PRIORITY);
        }
        @Override
        public void run() {
            MyLog.v(TAG, "refresh dallas camera list");
            try {
                refresh();
            } catch (Exception e) {
                MyLog.e(TAG, "Failed to dallas refresh camera list", e);
            } finally {
                synchronized (refreshlock) {
                    // Clears the field only if it still points to this thread, because
                    // cancelRefreshCamera may already have cleared it and a newer thread may have
                    // taken its place.
                    if (refreshThread == this) {
                        refreshThread = null;
                    }
                }
            }
            MyLog.v(TAG, "refresh dallas camera list done");
        }
        /**
         * Downloads to a .tmp file and parses it before touching any state; if the download or
         * parse throws, the current list and file stay as they were. On success the list, city
         * code and file are replaced, and the renamed file keeps its fresh write time, so it is no
         * longer expired.
         */
        private final void refresh() throws Exception {
            URLConnection conn = Util.getURLConnection(cameraURL);
            InputStream is = conn.getInputStream();
            OutputStream os = null;
            File tmpfile = new File(camerafile.getAbsolutePath() + ".tmp");
            try {
                os = new FileOutputStream(tmpfile);
                Util.copyStream(is, os);
            } finally {
                is.close();
                if (os != null) {
                    os.close();
                }
            }

            ArrayList<DallasCameraData> list;
            is = new FileInputStream(tmpfile);
            try {
                list = parseCamera(is);
            } finally {
                is.close();
            }
            if (list != null) {
                city.setCode(list.get(0).getCityCode());
                cameralist = list;
                tmpfile.renameTo(camerafile);
            }
        }
    }
};
