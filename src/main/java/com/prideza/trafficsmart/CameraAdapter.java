/*
 * Abstract source of city and camera data: implementations load and refresh it and answer lookups
 * by code, position or state. findCityCameras and findCameras append to a list the caller supplies
 * rather than returning a new one. This lets CameraActivity gather the cameras of several
 * neighbouring cities into one list.
 */
package com.prideza.trafficsmart;

import java.util.Iterator;
import java.util.List;

public abstract class CameraAdapter
{
	public abstract void init() throws Exception;
	public abstract void refreshCity() throws Exception;
	public abstract void initCameraData() throws Exception;
	public abstract void checkRefreshCamera();
	public abstract void checkRefreshCityCamera(List<String> cities, boolean async);
	public abstract void refreshCamera();
	public abstract void refreshCityCamera(List<String> cities, boolean async);
	public abstract void cancelRefreshCamera();
	public abstract void destroy();
	public abstract boolean isCityExpired(String code);
	public abstract boolean isEmptyCity(String cityCode);
	public abstract CameraData findCamera(String cityCode, String cameraID);
	public abstract City getNearestCity(double latitude, double longitude);
	/**
	 * The distance is in metres.
	 */
	public abstract List<City> getNeighborhoodCities(double latitude, double longitude, int distance);
	public abstract List<City> getNearestCities(double latitude, double longitude, int count, boolean skipEmptyCity);
	public abstract void findCityCameras(String cityCode, List<CameraData> results);
	/**
	 * CameraActivity numbers route overlay items in the order this method adds them to results.
	 */
	public abstract void findCameras(List<CameraKey> cameras, List<CameraData> results);
	public abstract City findCity(String cityCode);
	public abstract Iterable<City> cities();
	public abstract Iterator<City> cityIterator();
	public abstract List<State> getStateList();
	public abstract List<City> findStateCities(String statecode);
}
