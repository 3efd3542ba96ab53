/*
 * Holds a named, ordered list of camera keys with a favourite flag, compared by value. equals
 * matches the flag, the name and every key in order, and clone gives a new list holding the same
 * CameraKey objects.
 */
package com.prideza.trafficsmart;

import java.util.ArrayList;
import java.util.List;

public class MyRoute implements Cloneable {
	boolean favourite;
	String name;
	List<CameraKey> list;

	public MyRoute(String name, List<CameraKey> list) {
		this.name = name;
		this.favourite = false;
		// The list is stored as passed, not copied, so the caller's later changes show in the
		// route; getList likewise returns it directly.
		this.list = list;
	}

	public MyRoute(boolean favourite, String name, List<CameraKey> list) {
		this.favourite = favourite;
		this.name = name;
		this.list = list;
	}

	public void setName(String name) {
		this.name = name;
	}
	
	public void setList(List<CameraKey> list) {
		this.list = list;
	}
	
	public final boolean isFavourite() {
		return favourite;
	}
	
	public final String getName() {
		return name;
	}
	
	public final List<CameraKey> getList() {
		return list;
	}
	
	@Override
	public boolean equals(Object o) {
		if (!(o instanceof MyRoute))
			return false;
		MyRoute r = (MyRoute)o;
		if (r.favourite!=favourite || !r.name.equals(name) || r.list.size()!=list.size())
			return false;
		int sz = list.size();
		for (int i=0; i<sz; ++i)
			if (!r.list.get(i).equals(list.get(i)))
				return false;
		return true;
	}
	
	// Equal routes have equal names.
	@Override
	public int hashCode() {
		return name.hashCode();
	}
	
	@Override
	public MyRoute clone() {
		return new MyRoute(favourite, name, new ArrayList<CameraKey>(list));
	}
}
