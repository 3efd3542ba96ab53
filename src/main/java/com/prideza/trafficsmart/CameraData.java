package com.prideza.trafficsmart;

public abstract class CameraData implements Comparable<CameraData> {
	/**
	 * Compares case insensitively the name attribute
	 */
	@Override
	public int compareTo(CameraData another) {
		return this.getName().compareToIgnoreCase(another.getName());
	}
	
	public abstract String getID();
	public abstract String getCityCode();
	public abstract String getName();
	public abstract String getOrientation();
	/**
	 * supplies the latest temporarily disabled status
	 */
	public abstract boolean isTempDis();
	public abstract int getRefreshRate();
	public abstract String getProvider();
	public abstract String getLatitude();
	public abstract String getLongitude();
	public abstract String getHalfImageURL();
	public abstract String getFullImageURL();
	/**
	 * Key combining city code and ID
	 */
	public final String getKey() {
		// Uses the same tab-separated form as CameraKey.getKey, so both give the same key for one
		// camera.
		return this.getCityCode() + "\t" + this.getID();
	}
}
