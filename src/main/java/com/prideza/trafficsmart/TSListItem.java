/*
 * Holds one list row: selection tag, title and optional subtitle.
 */
package com.prideza.trafficsmart;

public class TSListItem {
	Object tag;
	String title;
	String subtitle;

	public TSListItem(Object tag, String title, String subtitle) {
		this.tag = tag;
		this.title = title;
		this.subtitle = subtitle;
	}
}
