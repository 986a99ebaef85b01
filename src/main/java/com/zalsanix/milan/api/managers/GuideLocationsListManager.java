package com.zalsanix.milan.api.managers;

import com.zalsanix.milan.api.pojo.GuideLocation;

import java.util.ArrayList;

/**
 * Guide Locations List Manager (singleton)
 * 
 */
public class GuideLocationsListManager {

	private ArrayList<GuideLocation> guideLocationsList;
	private static GuideLocationsListManager instance = null;
	private boolean hasList = false;
	private boolean hasUpdated = false;

	/**
	 * Singleton constructor
	 */
	private GuideLocationsListManager(){
		guideLocationsList = null;
	}

	/**
	 * Singleton creation method
	 * @return An instance of itself
	 */
	public static GuideLocationsListManager getInstance(){
		if(instance==null)
			instance = new GuideLocationsListManager();

		return instance;
	}

	/**
	 * Set the full list of Guide Location models
	 * @param guideLocations List of all the GuideLocation Elements from Search
	 */
	public void setGuideLocationsList(ArrayList<GuideLocation> guideLocations){
		// guideLocations must not be null. hasUpdated is set even when the list is empty.
		guideLocationsList = guideLocations;

		if(guideLocationsList.size()>0)
			hasList = true;
		else
			hasList = false;
			
		hasUpdated = true;
	}
	
	/**
	 * Add elements to current list of Guide Location models
	 * @param guideLocations List of all the GuideLocation Elements from Load More Search
	 */
	public void addToGuideLocationsList(ArrayList<GuideLocation> guideLocations){
		//Add elements to current array, or use the new one if there's none yet
		if(guideLocationsList!=null)
		{
			// Appends in place, so the list object given to setGuideLocationsList grows too. For
			// example, 10 items plus 5 gives 15 and hasList true. A null argument adds nothing but
			// still marks the list updated.
			if(guideLocations!=null)
				guideLocationsList.addAll(guideLocations);
		}
		else
			guideLocationsList = guideLocations;

		if(guideLocationsList!=null && guideLocationsList.size()>0)
			hasList = true;
		else
			hasList = false;
		
		hasUpdated = true;
	}

	/**
	 * Return a list of all the Guide Locations as a result of the Search
	 * @return ArrayList<GuideLocation> List of all the Guide Locations loaded from search results
	 */
	public ArrayList<GuideLocation> getGuideLocationsList(){
		return guideLocationsList;
	}
	
	/**
	 * Return whether the result list has been updated or not
	 * @return boolean true if was updated, false otherwise
	 */
	public boolean isUpdated()
	{
		// Read-and-clear: this returns true once per set or add, then false until the next one.
		// The final return is always false.
		if(hasUpdated)
		{
			hasUpdated = false;
			return true;
		}
		
		return hasUpdated;
	}
	
	/**
	 * Set whether the results list has been updated or not
	 */
	public void setHasUpdated(boolean flag)
	{
		hasUpdated = flag;
	}

	/**
	 * Set false to the flag hasList and remove the reference to the
	 * object persisted, so it can be garbage collected 
	 */
	public void destroyList(){
		guideLocationsList = null;
		hasList = false;
	}

	/**
	 * Return whether there's a list of results to show or not
	 * @return boolean true if there's a list, false otherwise
	 */
	public boolean getHasList(){
		return hasList;
	}

	/**
	 * Method to destroy the singleton and remove all the properties inside
	 * to avoid leaking unused resources or variables
	 * All the current properties gets reset to zero or null
	 */
	public static void destroyInstance(){
		// Must follow at least one getInstance call, because instance is dereferenced here.
		instance.guideLocationsList = null;
		instance.hasList = false;

		instance = null;
	}

}
