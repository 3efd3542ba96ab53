/*
 * Presents several CameraAdapters as one. Lifecycle and refresh calls fan out to each adapter in
 * array order. Single lookups return the first non-null answer, and list queries merge all results
 * and drop duplicates by city code, state code or camera ID. isCityExpired is true if any adapter
 * reports expiry, and isEmptyCity is true only if no adapter reports the city as non-empty.
 * Nearest-city queries rank candidates by the distance android Location computes from the query
 * point.
 */
package com.prideza.trafficsmart;

import android.location.Location;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.ListIterator;
import java.util.NoSuchElementException;

public class UnionCameraAdapter extends CameraAdapter {
	/**
	 * Array order sets priority: earlier adapters win lookups and duplicate ties.
	 */
	CameraAdapter[] adapters;

	public UnionCameraAdapter(CameraAdapter... adapters) throws Exception {
		this.adapters = adapters;
	}

	@Override
	public void init() throws Exception {
		for (CameraAdapter adapter : adapters) {
			// An exception from one adapter stops the loop, leaving later adapters uninitialized.
			adapter.init();
		}
	}

	@Override
	public void initCameraData() throws Exception {
		for (CameraAdapter adapter : adapters) {
			adapter.initCameraData();
		}
	}

	@Override
	public void destroy() {
		for (CameraAdapter adapter : adapters) {
			adapter.destroy();
		}
	}

	@Override
	public void refreshCity() throws Exception {
		for (CameraAdapter adapter : adapters) {
			adapter.refreshCity();
		}
	}

	@Override
	public void refreshCamera() {
		for (CameraAdapter adapter : adapters) {
			adapter.refreshCamera();
		}
	}

	@Override
	public void checkRefreshCamera() {
		for (CameraAdapter adapter : adapters) {
			adapter.checkRefreshCamera();
		}
	}

	@Override
	public void cancelRefreshCamera() {
		for (CameraAdapter adapter : adapters) {
			adapter.cancelRefreshCamera();
		}
	}

	@Override
	public void refreshCityCamera(List<String> cities, boolean async) {
		for (CameraAdapter adapter : adapters) {
			adapter.refreshCityCamera(cities, async);
		}
	}

	@Override
	public void checkRefreshCityCamera(List<String> cities, boolean async) {
		for (CameraAdapter adapter : adapters) {
			adapter.checkRefreshCityCamera(cities, async);
		}
	}

	@Override
	public boolean isCityExpired(String code) {
		for (CameraAdapter adapter : adapters) {
			if (adapter.isCityExpired(code)) {
				return true;
			}
		}
		return false;
	}

	private final void removeDuplicateState(List<State> results) {
		// Duplicates are removed only when they are adjacent after sorting, so this relies on
		// State's natural order placing equal codes together; the first of each run is kept.
		Collections.sort(results);
		String lastcode = null;
		ListIterator<State> iter = results.listIterator();
		while (iter.hasNext()) {
			String currcode = iter.next().getCode();
			// lastcode starts as null, so the first element is always kept.
			if (currcode.equals(lastcode)) {
				iter.remove();
			} else {
				lastcode = currcode;
			}
		}
	}

	@Override
	public List<State> getStateList() {
		List<State> list = new ArrayList<State>();
		for (CameraAdapter adapter : adapters) {
			list.addAll(adapter.getStateList());
		}
		removeDuplicateState(list);
		return list;
	}

	@Override
	public City getNearestCity(double lat, double lon) {
		City c = null;
		// Starting at MAX_VALUE lets the first adapter's city win the first comparison; on equal
		// distances the earlier adapter's city is kept.
		int distance = Integer.MAX_VALUE;
		Location loc1 = new Location("reverseGeocoded");
		loc1.setLatitude(lat);
		loc1.setLongitude(lon);
		Location loc2 = new Location("reverseGeocoded");
		for (CameraAdapter adapter : adapters) {
			City c2 = adapter.getNearestCity(lat, lon);
			loc2.setLatitude(c2.getLat());
			loc2.setLongitude(c2.getLon());
			// distanceTo gives metres as a float; truncating to int is enough for ranking.
			int d2 = (int) loc1.distanceTo(loc2);
			if (d2 < distance) {
				c = c2;
				distance = d2;
			}
		}
		return c;
	}

	private final void removeDuplicateCity(List<City> results) {
		Collections.sort(results);
		String lastcode = null;
		ListIterator<City> iter = results.listIterator();
		while (iter.hasNext()) {
			String currcode = iter.next().getCode();
			if (currcode.equals(lastcode)) {
				iter.remove();
			} else {
				lastcode = currcode;
			}
		}
	}

	@Override
	public List<City> getNearestCities(double lat, double lon, int count, boolean checkEmpty) {
		// Upper bound on capacity, since each adapter returns at most count cities.
		ArrayList<CityDistance> cd = new ArrayList<CityDistance>(adapters.length * count);
		Location loc1 = new Location("reverseGeocoded");
		loc1.setLatitude(lat);
		loc1.setLongitude(lon);
		Location loc2 = new Location("reverseGeocoded");
		HashSet<String> cityset = new HashSet<String>();
		for (CameraAdapter adapter : adapters) {
			for (City c : adapter.getNearestCities(lat, lon, count, checkEmpty)) {
				// The first adapter to return a city code wins, and later copies are skipped
				// before any distance is computed.
				if (cityset.add(c.getCode())) {
					loc2.setLatitude(c.getLat());
		            loc2.setLongitude(c.getLon());
					cd.add(new CityDistance(c, (int) loc1.distanceTo(loc2)));
				}
			}
		}
		// Ascending by distance, e.g. 500, 120 and 900 metres with count 2 yields the cities at
		// 120 and 500.
		Collections.sort(cd);
		// Fewer candidates than requested just return them all.
		if (count > cd.size()) count = cd.size();
		ArrayList<City> results = new ArrayList<City>(count);
		for (int i=0; i<count; ++i) {
			results.add(cd.get(i).city);
		}
		return results;
	}

	@Override
	public List<City> getNeighborhoodCities(double lat, double lon, int distance) {
		ArrayList<City> results = new ArrayList<City>();
		for (CameraAdapter adapter : adapters) {
			results.addAll(adapter.getNeighborhoodCities(lat, lon, distance));
		}
		removeDuplicateCity(results);
		return results;
	}

	@Override
	public Iterator<City> cityIterator() {
		// Each call takes fresh iterators from every adapter, so successive calls start from the
		// beginning.
		ArrayList<Iterator<City>> iterlist = new ArrayList<Iterator<City>>(adapters.length);
		for (CameraAdapter adapter : adapters) {
			iterlist.add(adapter.cityIterator());
		}
		return new CityIterator(iterlist);
	}

	@Override
	public Iterable<City> cities() {
		ArrayList<Iterator<City>> iterlist = new ArrayList<Iterator<City>>(adapters.length);
		for (CameraAdapter adapter : adapters) {
			iterlist.add(adapter.cityIterator());
		}
		return new CityIterator(iterlist);
	}

	@Override
	public List<City> findStateCities(String code) {
		ArrayList<City> results = new ArrayList<City>();
		for (CameraAdapter adapter : adapters) {
			List<City> list = adapter.findStateCities(code);
			// Adapters that return null are skipped.
			if (list != null) {
				results.addAll(list);
			}
		}
		removeDuplicateCity(results);
		return results;
	}

	@Override
	public City findCity(String code) {
		City city;
		for (CameraAdapter adapter : adapters) {
			city = adapter.findCity(code);
			if (city != null) {
				return city;
			}
		}
		return null;
	}

	@Override
	public boolean isEmptyCity(String citycode) {
		for (CameraAdapter adapter : adapters) {
			// One adapter with cameras for the city is enough to make it non-empty; with no
			// adapters the result is true.
			if (!adapter.isEmptyCity(citycode)) {
				return false;
			}
		}
		return true;
	}

	@Override
	public CameraData findCamera(String citycode, String id) {
		CameraData data;
		for (CameraAdapter adapter : adapters) {
			data = adapter.findCamera(citycode, id);
			if (data != null) {
				return data;
			}
		}
		return null;
	}

	@Override
	public void findCameras(List<CameraKey> list, List<CameraData> results) {
		// Keyed by camera ID so the first adapter's camera wins; results are then emitted in the
		// order of the requested keys, matched by webid, and keys with no camera are skipped.
		HashMap<String, CameraData> map = new HashMap<String, CameraData>();
		for (CameraAdapter adapter : adapters) {
			ArrayList<CameraData> tmplist = new ArrayList<CameraData>();
			adapter.findCameras(list, tmplist);
			for (CameraData d : tmplist) {
				if (!map.containsKey(d.getID())) {
					map.put(d.getID(), d);
				}
			}
		}
		for (CameraKey k : list) {
			CameraData d = map.get(k.webid);
			if (d != null) {
				results.add(d);
			}
		}
	}

	@Override
	public void findCityCameras(String citycode, List<CameraData> data) {
		ArrayList<CameraData> tmplist = new ArrayList<CameraData>();
		for (CameraAdapter adapter : adapters) {
			// All adapters append into one list, which is then filtered by ID keeping first
			// occurrences; matches are appended to whatever data already holds.
			adapter.findCityCameras(citycode, tmplist);
		}
		HashSet<String> idset = new HashSet<String>();
		for (CameraData d : tmplist) {
			if (idset.add(d.getID())) {
				data.add(d);
			}
		}
	}

	/**
	 * Look-ahead iterator: it holds the next unseen city so hasNext is a null check. It drains the
	 * first source iterator, removes it when exhausted, and skips any code already returned.
	 */
	private class CityIterator implements Iterator<City>, Iterable<City> {
		ArrayList<Iterator<City>> iterlist;
		HashSet<String> cityset;
		City nextcity;

		public CityIterator(ArrayList<Iterator<City>> iterlist) {
			this.iterlist = iterlist;
			cityset = new HashSet<String>();
			// Primes the look-ahead so hasNext is correct before the first next call.
			getNextCity();
		}

		private final void getNextCity() {
			while (!iterlist.isEmpty()) {
				Iterator<City> iter = iterlist.get(0);
				while (iter.hasNext()) {
					nextcity = iter.next();
					if (cityset.add(nextcity.getCode())) {
						return;
					}
				}
				iterlist.remove(0);
			}
			// Null marks that every source is exhausted.
			nextcity = null;
		}

		@Override
		public Iterator<City> iterator() {
			return this;
		}

		@Override
		public boolean hasNext() {
			return nextcity != null;
		}

		@Override
		public City next() {
			if (nextcity == null) {
				throw new NoSuchElementException("no more city");
			} else {
				City c = nextcity;
				getNextCity();
				return c;
			}
		}

		@Override
		public void remove() {
			throw new UnsupportedOperationException("remove is not supported in CityIterator");
		}
	}

	private class CityDistance implements Comparable<CityDistance> {
		City city;
		int distance;

		public CityDistance(City city, int distance) {
			this.city = city;
			this.distance = distance;
		}

		@Override
		public int compareTo(CityDistance o) {
			// Orders by ascending distance; subtraction cannot overflow because truncated
			// distances are non-negative ints.
			return this.distance - o.distance;
		}
	}

}
