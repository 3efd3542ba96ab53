/*
 * Holds a city's code, name, alert text and coordinates; cities sort by name, ignoring case.
 */
package com.prideza.trafficsmart;

public class City implements Comparable <City> 
{
	String code;
	String name;
	String alert;
	double lat, lon;

	/**
	 * Leaves lat and lon at 0.0 until setLatLon is called.
	 */
	public City(String code, String name, String alert) {
		this.code = code;
		this.name = name;
		this.alert = alert;
	}
	
	public City(String code, String name, String alert, double lat, double lon) {
		this.code = code;
		this.name = name;
		this.alert = alert;
		this.lat = lat;
		this.lon = lon;
	}
	
	public final void setLatLon(double lat, double lon) {
		this.lat = lat;
		this.lon = lon;
	}
	
	public final void setCode(String code) {
		this.code = code;
	}

	public final String getCode() {
		return code;
	}
	
	public final String getName() {
		return name;
	}
	
	public final String getAlert() {
		return alert;
	}

	public final double getLat() {
		return lat;
	}
	
	public final double getLon() {
		return lon;
	}
	
	/**
	 * Only the name is compared, so cities with different codes but names differing only in case
	 * compare as equal.
	 */
	@Override
	public int compareTo(City city) {
		return name.compareToIgnoreCase(city.name);
	}
}
