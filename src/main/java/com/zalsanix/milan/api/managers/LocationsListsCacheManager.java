/*
 * Caches paged location lists, one entry per category key. A set is started with
 * addLocationDataSet, which copies the first page and records 1 page. Each addMoreToSet call
 * appends the next page and adds 1 to the count. Callers use getLocationListPageNumber to decide
 * which page to request next. Entries stay until they are removed one by one, cleared together, or
 * dropped by destroyInstance.
 */
package com.zalsanix.milan.api.managers;

import com.zalsanix.milan.api.pojo.Loc;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;

/**
 * Cache of the paged location lists of each category (singleton). Keys are built by the callers
 * as parent id + "~" + category id; each entry holds every page loaded so far and their count.
 *
 */
public class LocationsListsCacheManager {

	/**
	 * The list map and the page-count map always hold the same keys, since every method adds or
	 * removes a key in both.
	 */
	private HashMap<String, ArrayList<Loc>> locationsLists;
	private HashMap<String, Integer> pageNumbers;
	private static LocationsListsCacheManager instance = null;

	/**
	 * Singleton constructor
	 */
	private LocationsListsCacheManager(){
		locationsLists = new HashMap<String, ArrayList<Loc>>();
		pageNumbers = new HashMap<String, Integer>();
	}

	/**
	 * Singleton creation method
	 * @return An instance of itself
	 */
	public static synchronized LocationsListsCacheManager getInstance(){
		if(instance==null)
			instance = new LocationsListsCacheManager();

		return instance;
	}

	public boolean containsKey(String key){
		return locationsLists.containsKey(key);
	}

	/**
	 * Start the set of a category with its first page. A copy of the page is kept, so the next
	 * pages do not grow the caller's list. The load date is not used: entries stay until removed.
	 */
	public void addLocationDataSet(String key, ArrayList<Loc> locations, Date loadedAt){
		// Calling this for an existing key replaces its locations and resets its count to 1.
		locationsLists.put(key, new ArrayList<Loc>(locations));
		pageNumbers.put(key, 1);
	}

	/**
	 * Append the next page to the set of a category
	 */
	public void addMoreToSet(String key, ArrayList<Loc> locations){
		// The key must already have been started with addLocationDataSet. Otherwise get returns
		// null and this line throws NullPointerException. For example, a first page of 20 and then
		// one more page of 20 give 40 locations and a page count of 2.
		locationsLists.get(key).addAll(locations);
		pageNumbers.put(key, pageNumbers.get(key) + 1);
	}

	/**
	 * Return every page loaded so far for the key, or null when there's none
	 * @return ArrayList<Loc> the locations of all the pages, in order
	 */
	public ArrayList<Loc> getLocationsList(String key){
		// The cached list itself is returned, not a copy, so changes to it change the cache.
		return locationsLists.get(key);
	}

	/**
	 * Return how many pages of the key are loaded, 0 when none
	 */
	public int getLocationListPageNumber(String key){
		Integer pageNumber = pageNumbers.get(key);
		// An unknown key reports 0 pages, which tells the caller to begin with the first page.
		return pageNumber == null ? 0 : pageNumber;
	}

	public void removeLocationList(String key){
		locationsLists.remove(key);
		pageNumbers.remove(key);
	}

	/**
	 * Both maps are emptied, but the instance is kept.
	 */
	public void removeAll(){
		locationsLists.clear();
		pageNumbers.clear();
	}

	/**
	 * Method to destroy the singleton and remove all the properties inside
	 */
	public static synchronized void destroyInstance(){
		if(instance!=null)
			instance.removeAll();

		instance = null;
	}

}
