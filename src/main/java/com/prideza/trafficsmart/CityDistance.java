/*
 * Pairs a city with an integer distance; sorting orders ascending by distance, nearest city first.
 */
package com.prideza.trafficsmart;

public class CityDistance implements Comparable <CityDistance> 
{
	public City city;
	public int distance;
	
	public CityDistance(City city, int distance) {
		this.city = city;
		this.distance = distance;
	}
	
	@Override
	public int compareTo(CityDistance cityDistance) {
		return this.distance - cityDistance.distance;
	}
}
