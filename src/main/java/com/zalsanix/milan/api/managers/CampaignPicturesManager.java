/*
 * Holds the latest campaign picture list for the featured offers. Two flags come with it: hasList
 * is set when the list has entries, and hasUpdated is set on every set call. The loader sets the
 * list from a worker thread. The UI thread polls isUpdated, which reports a change only once, and
 * then reads the list.
 */
package com.zalsanix.milan.api.managers;

import com.zalsanix.milan.api.pojo.CampaignPicture;

import java.util.ArrayList;

/**
 * List Manager for the Campaign Pictures of the featured offers (singleton)
 *
 */
public class CampaignPicturesManager {

	// Set from the loader's worker thread, read on the UI thread.
	private volatile ArrayList<CampaignPicture> campaignPictureList;
	private static CampaignPicturesManager instance = null;
	/**
	 * Both flags are derived in setCampaignPictureList and read from other threads, so they are
	 * volatile.
	 */
	private volatile boolean hasList = false, hasUpdated = false;

	/**
	 * Singleton constructor
	 */
	private CampaignPicturesManager(){
		campaignPictureList = null;
	}

	/**
	 * Singleton creation method
	 * @return An instance of itself
	 */
	public static synchronized CampaignPicturesManager getInstance(){
		if(instance==null)
			instance = new CampaignPicturesManager();

		return instance;
	}

	/**
	 * Set the full list of Campaign Pictures
	 * @param pictures List of all the pictures from search
	 */
	public void setCampaignPictureList(ArrayList<CampaignPicture> pictures){
		campaignPictureList = pictures;
		// A null or empty list leaves hasList false, but it still counts as an update.
		hasList = pictures != null && pictures.size() > 0;
		hasUpdated = true;
	}

	public ArrayList<CampaignPicture> getCampaignPictureList(){
		return campaignPictureList;
	}

	/**
	 * Return whether there's a list of pictures to show or not
	 * @return boolean true if there's a non-empty list, false otherwise
	 */
	public boolean getHasList(){
		return hasList;
	}

	/**
	 * Return whether the list has been updated since the last call; read-and-clear
	 * @return boolean true if was updated, false otherwise
	 */
	public boolean isUpdated()
	{
		// The check and the clear are not atomic. If two callers poll at the same moment, both may
		// see true. Otherwise only the first caller after a set sees true.
		if(hasUpdated)
		{
			hasUpdated = false;
			return true;
		}

		return false;
	}

}
