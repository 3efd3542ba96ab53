/*
 * Wraps a CameraData and, for the disabled flag, refresh rate and image URLs, looks the camera up
 * in the adapter on every call so these follow the latest data; the other getters read the copy
 * held last.
 */
package com.prideza.trafficsmart;

/**
 *	used to represent CameraData, to get up-to-date disabled status, or any other camera status.
 */
public class CameraDataProxy extends CameraData {

	public CameraDataProxy(CameraAdapter camadapter, CameraData data) {
		this.camadapter = camadapter;
		this.data = data;
	}
	
	/**
	 * A failed lookup keeps the previous copy, and a successful one replaces it, so later plain
	 * getters also see the newer object.
	 */
	private final CameraData getData() {
		CameraData d = camadapter.findCamera(this.data.getCityCode(), this.data.getID());
		if (d != null) 
			this.data = d; 
		return this.data; 
	}
	
	private CameraData data;
	private CameraAdapter camadapter;
	
	public String getID() {
		return data.getID();
	}

	public String getCityCode() {
		return data.getCityCode();
	}

	public String getName() {
		return data.getName();
	}

	public String getOrientation() {
		return data.getOrientation();
	}

	public boolean isTempDis() {
		return getData().isTempDis();
	}

	public int getRefreshRate() {
		return getData().getRefreshRate();
	}

	public String getProvider() {
		return data.getProvider();
	}

	public String getLatitude() {
		return data.getLatitude();
	}

	public String getLongitude() {
		return data.getLongitude();
	}


	public String getHalfImageURL() {
		return getData().getHalfImageURL();
	}


	public String getFullImageURL() {
		return getData().getFullImageURL();
	}

}
