/*
 * Holds a state's code, name and city list, and orders states by name without regard to case.
 */
package com.prideza.trafficsmart;

import java.util.ArrayList;

public class State implements Comparable<State>
	{
	ArrayList<City> cities;
	String code;
	String name;
	
	public State(String code, String name)
		{
		this.code = code;
		this.name = name;
		}

	public final ArrayList<City> getCities()
		{
		return cities;
		}

	public final void setCities(ArrayList<City> cities)
		{
		this.cities = cities;
		}

	public final String getCode()
		{
		return code;
		}
	
	public final String getName()
		{
		return name;
		}
	
	/**
	 * Compares names only, ignoring case; for example, a state named ohio sorts before Texas.
	 */
	@Override
	public int compareTo(State another) 
		{
		return name.compareToIgnoreCase(another.name);
		}
	}
