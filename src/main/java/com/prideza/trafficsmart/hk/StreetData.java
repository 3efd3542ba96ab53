/*
 * Holds one camera's key, English and Chinese names, and coordinates, which stay 0 until setLatLon
 * is called. Equality compares only the key, and toString shows the Chinese name.
 */
package com.prideza.trafficsmart.hk;

public class StreetData {
	String key;
	String engName;
	String chiName;
	
	double lat;
	double lon;
	
	public StreetData(String key, String ename, String cname) {
		this.key = key;
		this.engName = ename;
		this.chiName = cname;
	}

	public final String getKey() {
		return key;
	}
	
	public final String getEngName() {
		return engName;
	}
	
	public final String getChiName() {
		return chiName;
	}
	
	public final double getLat() {
		return lat;
	}
	
	public final double getLon() {
		return lon;
	}
	
	/**
	 * Parser calls this right after construction with the coordinates looked up by key.
	 */
	public final void setLatLon(double lat, double lon) {
		this.lat = lat;
		this.lon = lon;
	}
	
	public String toString() {
		return chiName;
	}
	
	public boolean equals(Object o) {
		if (o == null || !(o instanceof StreetData))
			return false;
		else 
			return key.equals(((StreetData)o).key);
	}
}
