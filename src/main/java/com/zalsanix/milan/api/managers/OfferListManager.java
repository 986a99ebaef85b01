/*
 * Holds the loaded top ten offer list. Worker-thread loaders store it, and the UI thread reads it.
 * A null list means nothing has been loaded yet; an empty list means the load is done but found
 * nothing. destroyInstance clears the list and the singleton, so the next getInstance call starts
 * with no list.
 */
package com.zalsanix.milan.api.managers;

import com.zalsanix.milan.api.pojo.Offer;

import java.util.ArrayList;

/**
 * List Manager for the Top Ten Offers (singleton)
 *
 */
public class OfferListManager {

	// Set from the loaders' worker threads, read on the UI thread.
	private volatile ArrayList<Offer> offerList;
	/**
	 * Created by getInstance and cleared by destroyInstance, both synchronized on the class.
	 */
	private static OfferListManager instance = null;

	/**
	 * Singleton constructor
	 */
	private OfferListManager(){
		offerList = null;
	}

	/**
	 * Singleton creation method
	 * @return An instance of itself
	 */
	public static synchronized OfferListManager getInstance(){
		if(instance==null)
			instance = new OfferListManager();

		return instance;
	}

	/**
	 * Set the full list of Offers; the list itself is kept, not a copy
	 * @param offers List of all the offers loaded in search
	 */
	public void setOfferList(ArrayList<Offer> offers){
		// Passing null returns the manager to the not-loaded state, so getHasList then gives
		// false.
		offerList = offers;
	}

	/**
	 * Return the list of the top ten offers, or null when none was loaded
	 * @return ArrayList<Offer> List of all the offers loaded from search results
	 */
	public ArrayList<Offer> getOfferList(){
		return offerList;
	}

	/**
	 * Return whether a list was loaded. An empty list counts, so callers can tell "loaded, nothing
	 * found" from "not loaded yet".
	 * @return boolean true if there's a list, false otherwise
	 */
	public boolean getHasList(){
		return offerList != null;
	}

	/**
	 * Method to destroy the singleton and remove all the properties inside
	 */
	public static synchronized void destroyInstance(){
		// Clearing the field first means a stale instance no longer hands out the list.
		if(instance!=null)
			instance.offerList = null;

		instance = null;
	}

}
