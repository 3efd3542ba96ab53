/*
 * Groups street cameras under one district, compared by English name, while toString gives the
 * Chinese name. Streets are appended in call order to a list that getStreets hands out directly,
 * so changes through it show here.
 */
package com.prideza.trafficsmart.hk;

import java.util.ArrayList;
import java.util.List;

public class DistrictData {
	String engName;
	String chiName;
	List<StreetData> streets;
	
	public DistrictData(String ename, String cname) {
		this.engName = ename;
		this.chiName = cname;
		streets = new ArrayList<StreetData>();
	}
	
	public final void add(StreetData t) {
		streets.add(t);
	}
	
	public final List<StreetData> getStreets() {
		return streets;
	}

	public final String getEngName() {
		return engName;
	}
	
	public final String getChiName() {
		return chiName;
	}
	
	/**
	 * The key is the English name, which HKCameraAdapter also uses as the city code.
	 */
	public final String getKey() {
		return engName;
	}
	
	public String toString() {
		return chiName;
	}
	
	public boolean equals(Object o) {
		if (o == null || !(o instanceof DistrictData))
			return false;
		else 
			return engName.equals(((DistrictData)o).engName);
	}
}
