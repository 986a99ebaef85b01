/*
 * Holds the current Local Buzz location list as a single shared reference. setLocationList stores
 * the caller's list, and getLocationList returns that same object. destroyList drops the list
 * while keeping the manager. destroyInstance also drops the singleton, so the next getInstance
 * call starts with a null list.
 */
package com.zalsanix.milan.api.managers;

import com.zalsanix.milan.api.pojo.Loc;

import java.util.ArrayList;

/**
 * List Manager for the Local Buzz Locations (singleton)
 *
 */
public class LocationsListManager {

	/**
	 * This field is not volatile, and the accessors do no locking.
	 */
	private ArrayList<Loc> locationList;
	private static LocationsListManager instance = null;

	/**
	 * Singleton constructor
	 */
	private LocationsListManager(){
		locationList = null;
	}

	/**
	 * Singleton creation method
	 * @return An instance of itself
	 */
	public static synchronized LocationsListManager getInstance(){
		if(instance==null)
			instance = new LocationsListManager();

		return instance;
	}

	/**
	 * Set the full list of Local Buzz locations; the list itself is kept, not a copy
	 * @param locations List of all the locations from search
	 */
	public void setLocationList(ArrayList<Loc> locations){
		locationList = locations;
	}

	/**
	 * Return the list of Local Buzz locations, or null when none was loaded
	 * @return ArrayList<Loc> List of all the locations loaded from search results
	 */
	public ArrayList<Loc> getLocationList(){
		return locationList;
	}

	/**
	 * Remove the reference to the list, so it can be garbage collected
	 */
	public void destroyList(){
		// After this call, getLocationList returns null until the next set.
		locationList = null;
	}

	/**
	 * Method to destroy the singleton and remove all the properties inside
	 */
	public static synchronized void destroyInstance(){
		// Clearing the field first cuts off an old instance that someone may still reference.
		if(instance!=null)
			instance.locationList = null;

		instance = null;
	}

}
