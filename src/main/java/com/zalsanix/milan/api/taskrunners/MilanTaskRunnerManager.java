/*
 * Singleton that starts and tracks the app's background loaders and keeps one listener slot per
 * loader. Every start method follows one pattern: store a non-null listener, then create and
 * execute a fresh task unless the current one is RUNNING. Campaign pictures, news and events, and
 * guide locations hand the listener to the task itself, and their set methods push a new listener
 * into the current task. MilanLocationsListLoader instead reads its listener back through
 * getLocationListListner. The manager must first be obtained with a non-null Application.
 */
package com.zalsanix.milan.api.taskrunners;

import android.app.Application;
import android.os.AsyncTask;

import com.zalsanix.milan.api.pojo.Category;
import com.zalsanix.milan.api.pojo.Loc;

import java.util.ArrayList;
import java.util.Date;

public class MilanTaskRunnerManager {
	
	/**
	 * Callbacks for loaders that publish text progress and signal completion without a result.
	 */
	public interface LoadingDataListener{
		public void onPreExecute();
		public void onProgressUpdate(String message);
		public void onPostExecute();
	}
	
	/**
	 * Callbacks for the locations list, whose completion carries the loaded page.
	 * MilanLocationsListLoader passes null when loading failed.
	 */
	public interface LoadingLocationsListener{
		public void onPreExecute();
		public void onPostExecute(ArrayList<Loc> locations);
	}
	
	private static MilanTaskRunnerManager instance = null;
	
	private MilanCampaignPicturesLoader loadCampaignPictures;
	private MilanLocationsListLoader loadLocationList;
	private MilanNewsEventsLoader loadNewsEvents;
	private MilanCategoryLoader loadCategories;
	private LoadingDataListener categoriesListener;
	private LoadingDataListener loadingCampaignPicturesListener;
	private LoadingDataListener loadingNewsEventsListener;
	private LoadingLocationsListener loadingLocationsListener;
	/**
	 * Set in the constructor to the time the manager was created. The field is public, so other
	 * code can reset it.
	 */
	public Date lastCategoryUpdate;
	/**
	 * Only setCategoriesUpdated changes this flag. The manager reads it only through
	 * hasCategoriesUpdated.
	 */
	private boolean updatedCategories;
	private Application _app;
	
	private MilanTopTenOfferLoader loadTopTenOffers;
	private LoadingDataListener loadingTop10Listener;
	private LoadingDataListener loadingLimitedOffersListener;
	private LoadingDataListener loadingGuideLocationsListener;
	private MilanLimitedOffersLoader loadLimitedOffers;
	private MilanGuideLocationsLoader loadGuideLocations;
	
	private MilanTaskRunnerManager(Application app){
		_app = app;
		lastCategoryUpdate = new Date();
	}
	
	/**
	 * Returns null when called with a null app before any instance exists. Once an instance
	 * exists, the app argument is ignored.
	 */
	public static MilanTaskRunnerManager getInstance(Application app) {
		if (app != null && instance == null) {
			instance = new MilanTaskRunnerManager(app);
		}
		return instance;
	}
	
	public boolean hasCategoriesUpdated(){
		return updatedCategories;
	}
	
	public void setCategoriesUpdated(boolean updated){
		updatedCategories = updated;
	}
	
	/**
	 * True only while the task is RUNNING. A PENDING or FINISHED task reports false.
	 */
	public boolean isLoadCategoriesRunning(){
		return loadCategories != null && loadCategories.getStatus() == AsyncTask.Status.RUNNING;
	}
	
	/**
	 * A null listener keeps the one already stored. For example, a call made while loading is
	 * RUNNING only updates the listener and starts nothing.
	 */
	public void startGetCategories(LoadingDataListener listener){
		if(listener != null)
			categoriesListener = listener;
		if(loadCategories != null){
			// Any status other than RUNNING leads to a new task, including PENDING, so a task that
			// has not started yet is replaced rather than reused.
			if(loadCategories.getStatus() != AsyncTask.Status.RUNNING){
				loadCategories = new MilanCategoryLoader(_app);
				loadCategories.execute();
			}
		}
		else{
			loadCategories = new MilanCategoryLoader(_app);
			loadCategories.execute();
		}
	}
	
	public void setCategoryListener(LoadingDataListener listener){
		categoriesListener = listener;
	}
	
	public void removeCategoryListener(){
		categoriesListener = null;
	}
	
	public LoadingDataListener getCategoryListener(){ return categoriesListener;}
	/**
	 * Only a RUNNING task is cancelled, and the field still refers to the cancelled task
	 * afterwards.
	 */
	public void cancelLoadCategories(){
		if(loadCategories != null){
			if(loadCategories.getStatus() == AsyncTask.Status.RUNNING){
				loadCategories.cancel(true);
			}
		}
	}
	
	/**
	 * pageNum goes straight to the new task. It is ignored when a load is already RUNNING.
	 */
	public void startLoadTopTenOffers(LoadingDataListener listener, int pageNum){
		if(listener != null)
			loadingTop10Listener = listener;
		if(loadTopTenOffers != null){
			if(loadTopTenOffers.getStatus() != AsyncTask.Status.RUNNING){
				loadTopTenOffers = new MilanTopTenOfferLoader(_app, pageNum);
				loadTopTenOffers.execute();
			}
		}
		else{
			loadTopTenOffers = new MilanTopTenOfferLoader(_app, pageNum);
			loadTopTenOffers.execute();
		}
	}
	
	/**
	 * Same RUNNING-only test as the other isLoading methods.
	 */
	public boolean isLoadingTopTenOffers(){
		return (loadTopTenOffers != null && loadTopTenOffers.getStatus() == AsyncTask.Status.RUNNING);
	}
	
	public void setTopTenOffersListener(LoadingDataListener listener){
		loadingTop10Listener = listener;
	}
	
	public LoadingDataListener getTopTenOffersListener(){ return loadingTop10Listener;}
	public void removeTopTenOffersListener(){
		loadingTop10Listener = null;
	}
	
	public void startLoadLimitedOffers(LoadingDataListener listener, int pageNum){
		if(listener != null)
			loadingLimitedOffersListener = listener;
		if(loadLimitedOffers != null){
			if(loadLimitedOffers.getStatus() != AsyncTask.Status.RUNNING){
				loadLimitedOffers = new MilanLimitedOffersLoader(_app, pageNum);
				loadLimitedOffers.execute();
			}
		}
		else{
			loadLimitedOffers = new MilanLimitedOffersLoader(_app, pageNum);
			loadLimitedOffers.execute();
		}
	}
	
	public boolean isLoadingLimitedOffers(){
		return (loadLimitedOffers != null && loadLimitedOffers.getStatus() == AsyncTask.Status.RUNNING);
	}
	
	public void setLimitedOffersListener(LoadingDataListener listener){
		loadingLimitedOffersListener = listener;
	}
	
	public LoadingDataListener getLimitedOffersListener(){ return loadingLimitedOffersListener;}
	public void removeLimitedOffersListener(){
		loadingLimitedOffersListener = null;
	}
	
	/**
	 * The category and page go to the new task. MilanLocationsListLoader increments the page
	 * before requesting, so passing 0 fetches page 1.
	 */
	public void startLoadLocationsList(LoadingLocationsListener listener, Category cat, int pageNum){
		if(listener != null)
			loadingLocationsListener = listener;
		if(loadLocationList != null){
			if(loadLocationList.getStatus() != AsyncTask.Status.RUNNING){
				loadLocationList = new MilanLocationsListLoader(cat,_app,pageNum);//has to be new, a task runs only once
				loadLocationList.execute();
			}
		}
		else{
			loadLocationList = new MilanLocationsListLoader(cat,_app,pageNum);
			loadLocationList.execute();
		}
	}
	
	public boolean isLoadingLocationsList(){
		return (loadLocationList != null && loadLocationList.getStatus() == AsyncTask.Status.RUNNING);
	}
	
	public void setLocationListListener(LoadingLocationsListener listener){
		loadingLocationsListener = listener;
	}
	
	/**
	 * MilanLocationsListLoader calls this at pre- and post-execute, so whichever listener is
	 * stored at those moments receives the callbacks.
	 */
	public LoadingLocationsListener getLocationListListner(){ return loadingLocationsListener;}
	public void removeLocationsListListener(){
		loadingLocationsListener = null;
	}
	
	public void cancelLoadingLocationsList(){
		if(loadLocationList != null){
			if(loadLocationList.getStatus() == AsyncTask.Status.RUNNING){
				loadLocationList.cancel(true);
			}
		}
	}
	
	/**
	 * Here the argument itself is passed to the task. A null argument keeps the stored listener in
	 * its slot, but the new task receives null and reports to no one.
	 */
	public void startLoadCampaignPictures(LoadingDataListener listener){
		
		if(listener != null)
			loadingCampaignPicturesListener = listener;
		if(loadCampaignPictures != null){
			if(loadCampaignPictures.getStatus() != AsyncTask.Status.RUNNING){
				loadCampaignPictures = new MilanCampaignPicturesLoader(_app, listener);
				loadCampaignPictures.execute();
			}
		}
		else{
			loadCampaignPictures = new MilanCampaignPicturesLoader(_app, listener);
			loadCampaignPictures.execute();
		}
	}
	
	public boolean isLoadingCampaignPictures(){
		return (loadCampaignPictures != null && loadCampaignPictures.getStatus() == AsyncTask.Status.RUNNING);
	}
	
	/**
	 * Updates both the stored slot and the current task, so a running load reports to the new
	 * listener from then on.
	 */
	public void setCampaignPicturesListener(LoadingDataListener listener){
		
		loadingCampaignPicturesListener = listener;
		if(loadCampaignPictures != null)
			loadCampaignPictures.setListener(listener);
	}
	
	public LoadingDataListener getCampaignPicturesListner(){ return loadingCampaignPicturesListener;}
	/**
	 * Clears only the stored slot. The current task keeps the listener it already has.
	 */
	public void removeCampaignPicturesListener(){
		loadingCampaignPicturesListener = null;
	}
	
	/**
	 * As with campaign pictures, the task gets the argument itself, so passing null starts a task
	 * with no listener even though the stored slot is kept.
	 */
	public void startloadingNewsEvents(LoadingDataListener listener){
		
		if(listener != null)
			loadingNewsEventsListener = listener;
		if(loadNewsEvents != null){
			if(loadNewsEvents.getStatus() != AsyncTask.Status.RUNNING){
				loadNewsEvents = new MilanNewsEventsLoader(_app, listener);
				loadNewsEvents.execute();
			}
		}
		else{
			loadNewsEvents = new MilanNewsEventsLoader(_app, listener);
			loadNewsEvents.execute();
		}
	}
	
	public boolean isLoadingNewsEvents(){
		return (loadNewsEvents != null && loadNewsEvents.getStatus() == AsyncTask.Status.RUNNING);
	}
	
	/**
	 * Also pushes the listener into the current task when one exists.
	 */
	public void setNewsEventsListener(LoadingDataListener listener){
		
		loadingNewsEventsListener = listener;
		if(loadNewsEvents != null)
			loadNewsEvents.setListener(listener);
	}
	
	public LoadingDataListener getNewsEventsListner(){ return loadingNewsEventsListener;}
	/**
	 * The current task keeps its listener, because only the slot is cleared.
	 */
	public void removeNewsEventsListener(){
		loadingNewsEventsListener = null;
	}
	
	/**
	 * The listener and page go to MilanGuideLocationsLoader directly, so a null listener starts a
	 * task with no listener.
	 */
	public void startloadingGuideLocations(LoadingDataListener listener, int pageNum){
		if(listener != null)
			loadingGuideLocationsListener = listener;
		if(loadGuideLocations != null){
			if(loadGuideLocations.getStatus() != AsyncTask.Status.RUNNING){
				loadGuideLocations = new MilanGuideLocationsLoader(_app, pageNum, listener);
				loadGuideLocations.execute();
			}
		}
		else{
			loadGuideLocations = new MilanGuideLocationsLoader(_app, pageNum, listener);
			loadGuideLocations.execute();
		}
	}
	
	public boolean isLoadingGuideLocations(){
		return (loadGuideLocations != null && loadGuideLocations.getStatus() == AsyncTask.Status.RUNNING);
	}
	
	/**
	 * Also pushes the listener into the current task when one exists.
	 */
	public void setGuideLocationsListener(LoadingDataListener listener){
		loadingGuideLocationsListener = listener;
		if(loadGuideLocations != null)
			loadGuideLocations.setListener(listener);
	}
	
	public LoadingDataListener getGuideLocationsListner(){ return loadingGuideLocationsListener;}
	public void removeGuideLocationsListener(){
		loadingGuideLocationsListener = null;
	}
	
	/**
	 * Drops the singleton. The next getInstance with a non-null app creates a manager with empty
	 * task and listener slots and a fresh lastCategoryUpdate. Tasks already started are not
	 * cancelled here.
	 */
	public static void destroyInstance(){
		instance = null;
	}
}
