/*
 * Caches the loaded locations of offers in a single TreeMap keyed by location id, so iteration
 * follows ascending id. Worker threads add and remove entries while holding the map's own lock.
 * The map is final and is never replaced; destroyList empties it in place. Because of this,
 * callers that hold the map from getOfferLocations always see the current contents.
 */
package com.zalsanix.milan.api.managers;

import com.zalsanix.milan.api.pojo.Loc;

import java.util.TreeMap;

/**
 * Cache of the locations of the offers shown, keyed by location id (singleton). Locations are
 * added and removed from worker threads.
 *
 */
public class OfferLocationCacheManager {

	/**
	 * Final, so the lock object and the map that callers hold stay the same for the life of the
	 * instance.
	 */
	private final TreeMap<Integer, Loc> offerLocations = new TreeMap<Integer, Loc>();
	private static OfferLocationCacheManager instance = null;

	/**
	 * Singleton constructor
	 */
	private OfferLocationCacheManager(){
	}

	/**
	 * Singleton creation method
	 * @return An instance of itself
	 */
	public static synchronized OfferLocationCacheManager getInstance(){
		if(instance==null)
			instance = new OfferLocationCacheManager();

		return instance;
	}

	/**
	 * Return the cached locations; never null
	 * @return TreeMap<Integer, Loc> the locations by id
	 */
	public TreeMap<Integer, Loc> getOfferLocations(){
		// The live map is returned. Writers lock on it, so a caller that iterates it must hold the
		// same lock, or it may get ConcurrentModificationException.
		return offerLocations;
	}

	/**
	 * Cache the location of an id. A location that failed to load (null) is not cached.
	 */
	public void addLocation(int locationId, Loc loc){
		// A null value would be indistinguishable from a missing entry, so it is dropped before
		// locking.
		if(loc==null)
			return;

		synchronized(offerLocations){
			// A second location for the same id replaces the first.
			offerLocations.put(locationId, loc);
		}
	}

	public void removeLocation(int locationId){
		synchronized(offerLocations){
			offerLocations.remove(locationId);
		}
	}

	/**
	 * Empty the cache. The map itself stays, since running tasks keep using it.
	 */
	public void destroyList(){
		// The map is cleared under its lock, so a concurrent add lands either before or after the
		// clear.
		synchronized(offerLocations){
			offerLocations.clear();
		}
	}

	/**
	 * Method to destroy the singleton and remove all the properties inside
	 */
	public static synchronized void destroyInstance(){
		if(instance!=null)
			instance.destroyList();

		instance = null;
	}

}
