/*
 * Serves Hong Kong traffic cameras from data built once in the constructor. A string array of
 * "key,lat,lon" entries and the raw image list are passed through Parser into districts of
 * streets. Each district then becomes a City placed at the mean of its cameras' coordinates, all
 * under one State. Later lookups only search these in-memory lists, and the lifecycle and refresh
 * overrides do nothing. Camera records are created on each lookup as HKCameraData objects wrapping
 * a StreetData, with image URLs built from the street key.
 */
package com.prideza.trafficsmart.hk;

import android.content.Context;
import android.content.res.Resources;
import android.location.Location;

import com.prideza.trafficsmart.CameraAdapter;
import com.prideza.trafficsmart.CameraData;
import com.prideza.trafficsmart.CameraKey;
import com.prideza.trafficsmart.City;
import com.prideza.trafficsmart.CityDistance;
import com.prideza.trafficsmart.R;
import com.prideza.trafficsmart.State;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

public class HKCameraAdapter extends CameraAdapter {

    /**
     * The only state; getStateList returns it in a one-element list.
     */
    State state;
    /**
     * One City per district, in the order Parser first met each district.
     */
    ArrayList<City> cities;
    /**
     * Districts as parsed; findCamera and findCityCameras search these by English name.
     */
    ArrayList<DistrictData> districts; 
	/**
	 * Adapts a StreetData to CameraData: the ID is the street key and the city code is the
	 * district key passed in.
	 */
	private class HKCameraData extends CameraData {
		
		String citycode;
		StreetData street;
		
		public HKCameraData(String cc, StreetData _street) {
			citycode = cc;
			street = _street;
		}
		
		@Override
		public String getID() {
			return street.getKey();
		}
		
		@Override
		public String getCityCode() {
			return citycode;
		}
		
		@Override
		public String getName() {
			return street.getEngName();
		}
		
		@Override
		public String getOrientation() {
			return "Unknown Orientation";
		}
		
		@Override
		public boolean isTempDis() {
			return false;
		}

		@Override
		public int getRefreshRate() {
		    // One minute in milliseconds: 60 * 1000 = 60000.
		    return 60 * 1000;
		}

		@Override
		public String getProvider() {
			return "HKTD";
		}

		@Override
		public String getLatitude() {
			return Double.toString(street.getLat());
		}
		
		@Override
		public String getLongitude() {
			return Double.toString(street.getLon());
		}
		
		@Override
		public String getHalfImageURL() {
			// No smaller image is built, so the half URL equals the full one.
			return getFullImageURL();
		}
		
		@Override
		public String getFullImageURL() {
			// The street key plus ".JPG", so a key X gives the path "X.JPG" under this host.
			return "http://tdcctv.data.one.gov.hk/" + street.getKey() + ".JPG";
		}
	}

	public HKCameraAdapter(final Context context) throws Exception {
		final Resources res = context.getResources();
		String[] locations = res.getStringArray(R.array.camera_gps_location);
		HashMap<String, String[]> cameralocation = new HashMap<String, String[]>();
		for (String loc : locations) {
			// Fields are key, latitude, longitude; an entry with fewer than three fields throws
			// ArrayIndexOutOfBoundsException and aborts construction, and a repeated key replaces
			// the earlier entry.
			String[] s = loc.split(",");
			cameralocation.put(s[0], new String[] {s[1], s[2]});
		}
		InputStream input = res.openRawResource(R.raw.imagelist);
		// Parser keeps only images whose key is in cameralocation.
		districts = Parser.loadImageList(input, cameralocation);
		input.close();
		
		state = new State("HKG", "Hong Kong");
		cities = new ArrayList<City>(districts.size());
		// each district becomes a city located at the average position of its cameras
		for (DistrictData d : districts) {
			double lat = 0;
			double lon = 0;
			for (StreetData sd : d.getStreets()) {
				lat += sd.getLat();
				lon += sd.getLon();
			}
			// Parser creates a district only while adding a street to it, so the size is at least
			// one and this never divides by zero.
			lat /= d.getStreets().size();
			lon /= d.getStreets().size();
			// Code and name are both the English district name; the third field is left empty.
			cities.add(new City(d.getKey(), d.getEngName(), "", lat, lon));
		}
		state.setCities(cities);
	}
	
    /**
     * All data is loaded in the constructor, and these lifecycle and refresh overrides do nothing.
     */
    @Override
    public void init()  throws Exception { }
    
    @Override
    public void initCameraData()  throws Exception { }
    
    @Override
    public void destroy() { }
    
    @Override
    public void refreshCity() throws Exception { }
    
    @Override
    public void refreshCamera() { }
    
    @Override
    public void checkRefreshCamera() { }
    
    @Override
    public void cancelRefreshCamera() { }
    
    @Override
    public void refreshCityCamera(List<String> cities, boolean async) { }
    
    @Override
    public void checkRefreshCityCamera(List<String> cities, boolean async) { }
    
	@Override
	public boolean isCityExpired(String citycode) {
		return false;
	}

	@Override
	public List<State> getStateList() {
		return Collections.singletonList(state);
	}
	
	/**
	 * Linear scan using Location.distanceTo in metres, truncated to int; a tie keeps the earlier
	 * city, and an empty list returns null.
	 */
	@Override
	public City getNearestCity(double lat, double lon) {	
		City c = null;
		Location loc1 = new Location("reverseGeocoded");
		loc1.setLatitude(lat);
		loc1.setLongitude(lon);
		Location loc2 = new Location("reverseGeocoded");
		int distance = Integer.MAX_VALUE;
		for (City city : cities) {
			loc2.setLatitude(city.getLat());
			loc2.setLongitude(city.getLon());
			int d = (int)loc1.distanceTo(loc2);
			if (d < distance) {
				c = city;
				distance = d;
			}
		}
		return c;
	}

	@Override
	public List<City> getNearestCities(double lat, double lon, int max,
			boolean checkEmpty) {
		ArrayList<CityDistance> cd = new ArrayList<CityDistance>();
		Location loc1 = new Location("reverseGeocoded");
		loc1.setLatitude(lat);
		loc1.setLongitude(lon);
		Location loc2 = new Location("reverseGeocoded");
		for (City c : cities) {
			loc2.setLatitude(c.getLat());
			loc2.setLongitude(c.getLon());
			cd.add(new CityDistance(c, (int)loc1.distanceTo(loc2)));
		}
		// Order comes from CityDistance's natural ordering.
		Collections.sort(cd);
		
		// Clamps to the city count, so max 10 with 4 cities returns 4; a max of zero or less
		// returns an empty list.
		if (max > cd.size())
			max = cd.size();
		
		ArrayList<City> ret = new ArrayList<City>();
		for (int i = 0; i < max; i++)
			ret.add(cd.get(i).city);
		
		return ret;
	}

	@Override
	public List<City> getNeighborhoodCities(double lat, double lon,
			int distance) {
		ArrayList<City> ret = new ArrayList<City>();
		Location loc1 = new Location("reverseGeocoded");
		loc1.setLatitude(lat);
		loc1.setLongitude(lon);
		Location loc2 = new Location("reverseGeocoded");
		for (City c : cities) {
			loc2.setLatitude(c.getLat());
			loc2.setLongitude(c.getLon());
			int d = (int)loc1.distanceTo(loc2);
			// Inclusive: a city exactly distance metres away is kept.
			if (d <= distance)
				ret.add(c);
		}
		return ret;
	}

	@Override
	public Iterator<City> cityIterator() {
		return cities.iterator();
	}
	
	@Override
	public Iterable<City> cities() {
		return cities;
	}
	
	@Override
	public List<City> findStateCities(String statecode) {
		// Returns the shared cities list itself when the code matches, otherwise null.
		return state.getCode().equals(statecode) ? cities : null;
	}
	
	@Override
	public City findCity(String citycode) {
		for (City city : cities) {
			if (city.getCode().equals(citycode))
				return city;
		}
		return null;
	}
	
	@Override
	public boolean isEmptyCity(String citycode) {
		// A known district always has at least one camera, so only an unknown code counts as
		// empty.
		for (City c : cities)
			if (c.getCode().equals(citycode))
				return false;
		return true;
	}
	
	@Override
	public CameraData findCamera(String citycode, String webid) {
		// Searches only the first district whose key matches; if the street is not there the loop
		// breaks and null is returned.
		for (DistrictData d : districts) {
			if (d.getKey().equals(citycode)) {
				for (StreetData sd : d.getStreets()) {
					if (sd.getKey().equals(webid)) {
						return new HKCameraData(d.getKey(), sd);
					}
				}
				break;
			}
		}
		return null;
	}

	@Override
	public void findCameras(List<CameraKey> keys, List<CameraData> data) {
		// Results are appended, and keys with no match are skipped, so fewer entries than keys may
		// be added.
		for (CameraKey key : keys) {
			CameraData cd = findCamera(key.citycode, key.webid);
			if (cd != null)
				data.add(cd);
		}
	}
	
	@Override
	public void findCityCameras(String citycode, List<CameraData> data) {
		// Appends a new HKCameraData for every street of the first matching district; an unknown
		// code adds nothing.
		for (DistrictData d : districts) {
			if (d.getKey().equals(citycode)) {
				for (StreetData sd : d.getStreets())
					data.add(new HKCameraData(d.getKey(), sd));
				break;
			}
		}
	}
}
