/*
 * Identifies a camera by city code and web ID, and turns bookmark lists into text and back with
 * one "citycode TAB webid" line per key, the same layout as CameraData.getKey().
 */
package com.prideza.trafficsmart;

import java.util.ArrayList;
import java.util.List;

public class CameraKey {
	/**
	 * Each entry ends with a newline, so an empty list gives an empty string and two keys give
	 * "A\t1\nB\t2\n".
	 */
	public static final String stringifyList(final List<CameraKey> bookmarks) {
		final StringBuilder sb = new StringBuilder();
		for(CameraKey b: bookmarks) {
			sb.append(b.citycode);
			sb.append('\t');
			sb.append(b.webid);
			sb.append('\n');
		}
		return sb.toString();
	}

	/**
	 * A null input gives an empty list; lines that do not split into exactly two tab fields are
	 * skipped, and split drops the trailing empty entry left by the final newline.
	 */
	public static final ArrayList<CameraKey> parseString(final String bookmarksStr) {
		final ArrayList<CameraKey> list = new ArrayList<CameraKey> ();
		
		if (bookmarksStr != null) {
			final String [] bookmarks = bookmarksStr.split("\n");
			
			for (String b: bookmarks) {
				final String [] kv = b.split("\t");
				if (kv != null && kv.length == 2) {
					list.add(new CameraKey(kv[0],kv[1]));
				}
			}
		}
		return list;
	}
   	public String citycode;
   	public String webid;
   	
   	/**
   	 * Expects a tab; without one, sa[1] throws ArrayIndexOutOfBoundsException.
   	 */
   	public CameraKey(final String combined) {
   		final String[] sa = combined.split("\t");
			citycode = sa[0];
			webid = sa[1];
   	}
   	
   	public CameraKey(final String _citycode, final String _webid) {
   		citycode = _citycode;
   		webid = _webid;
   	}
   	
   	public final String getKey() {
   		return citycode + "\t" + webid;
   	}
   	
   	/**
   	 * object must be of type CameraKey, and citycode and webid must match.
   	 */
   	public boolean equals(Object d) {
   		// Compares by field values, so keys parsed separately from the same text are equal.
   		if (d instanceof CameraKey) {
   			CameraKey k = (CameraKey) d;
   			if (citycode.equals(k.citycode) && webid.equals(k.webid))
   				return true;
   		}
   		return false;
   	}
}
