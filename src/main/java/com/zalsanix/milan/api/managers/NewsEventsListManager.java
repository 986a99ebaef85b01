package com.zalsanix.milan.api.managers;

import com.zalsanix.milan.api.pojo.NewsEvent;

import java.util.ArrayList;

/**
 * List Manager for Misc News Events (singleton)
 *
 */
public class NewsEventsListManager {

	private ArrayList<NewsEvent> newsEventsList;
	private static NewsEventsListManager instance = null;
	private boolean hasList = false, hasUpdated = false;

	/**
	 * Singleton constructor
	 */
	private NewsEventsListManager(){
		newsEventsList = null;
	}

	/**
	 * Singleton creation method
	 * @return An instance of itself
	 */
	public static NewsEventsListManager getInstance(){
		if(instance==null)
			instance = new NewsEventsListManager();

		return instance;
	}

	/**
	 * Set the full list of News/Events models
	 * @param newsEvents List of all the News/Events Elements from Search
	 */
	public void setNewsEventsList(ArrayList<NewsEvent> newsEvents){
		newsEventsList = newsEvents;

		// newsEvents must not be null. An empty list reports hasList as false. hasUpdated is set either
		// way.
		if(newsEventsList.size()>0)
			hasList = true;
		else
			hasList = false;

		hasUpdated = true;
	}

	/**
	 * Return a list of all the News/Events as a result of the News/Events Search
	 * @return ArrayList<NewsEvent> List of all the News/Events loaded from search results
	 */
	public ArrayList<NewsEvent> getNewsEventsList(){
		return newsEventsList;
	}

	/**
	 * Set false to the flag hasList and remove the reference to the
	 * object persisted, so it can be garbage collected 
	 */
	public void destroyList(){
		newsEventsList = null;
		hasList = false;
		hasUpdated = false;
	}

	/**
	 * Return whether there's a list of results to show or not
	 * @return boolean true if there's a list, false otherwise
	 */
	public boolean getHasList(){
		return hasList;
	}

	/**
	 * Return whether the result list has been updated or not
	 * @return boolean true if was updated, false otherwise
	 */
	public boolean isUpdated()
	{
		// Read-and-clear: this returns true once per set, then false until the next set. The final
		// return is always false.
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
	 * Method to destroy the singleton and remove all the properties inside
	 * to avoid leaking unused resources or variables
	 * All the current properties gets reset to zero or null
	 */
	public static void destroyInstance(){
		// Must follow at least one getInstance call. hasUpdated is not reset here, but it is
		// dropped along with the instance.
		instance.newsEventsList = null;
		instance.hasList = false;

		instance = null;
	}

}
