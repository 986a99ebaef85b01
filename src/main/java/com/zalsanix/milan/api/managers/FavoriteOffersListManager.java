package com.zalsanix.milan.api.managers;

import android.app.Application;
import android.os.AsyncTask;

import com.zalsanix.milan.api.pojo.Offer;
import com.zalsanix.milan.api.taskrunners.MilanFavoriteOffersLoader;
import com.zalsanix.milan.api.taskrunners.MilanTaskRunnerManager;

import java.util.ArrayList;

/**
 * List Manager for Favorite Offers
 *
 */
public class FavoriteOffersListManager
{
		/**
		 * Holds the caller's list itself, not a copy. It is null until setOfferList runs and again
		 * after destroyList.
		 */
		private ArrayList<Offer> offerList;
		private static FavoriteOffersListManager instance = null;
		private boolean hasList = false;

		/***  Favorite Offers Loading ***/
		MilanFavoriteOffersLoader favoriteOffersLoader;
		MilanTaskRunnerManager.LoadingDataListener _listener; //Progress notifier
		Application _app;


		/**
		 * Singleton constructor
		 */
		private FavoriteOffersListManager(Application app, MilanTaskRunnerManager.LoadingDataListener listener)
		{
			//Get the loading listener
			if(listener!=null)
				_listener = listener;

			//Get the application reference
			if(app!=null)
				_app = app;
		}

		/**
		 * Singleton creation method
		 * @return An instance of itself
		 */
		public static FavoriteOffersListManager getInstance(Application app, MilanTaskRunnerManager.LoadingDataListener listener)
		{
			// The listener is taken only when the instance is first created. Later calls replace
			// the application when it is non-null but keep the listener, so use setLoadingListener
			// to change it.
			if(instance==null)
				instance = new FavoriteOffersListManager(app, listener);

			if(app!=null)
				instance._app = app;

			return instance;
		}

		/**
		 * Set the full list of Offers
		 * @param offers List of all the offers loaded in search
		 */
		public void setOfferList(ArrayList<Offer> offers){
			// offers must not be null, since size() is called on it. An empty list is stored but
			// reports hasList as false.
			offerList = offers;

			if(offerList.size()>0)
				hasList = true;
			else
				hasList = false;
		}

		/**
		 * Return a list of all the offers as a result of the Offer Search
		 * @return ArrayList<Offer> List of all the offerts loaded from search results
		 */
		public ArrayList<Offer> getOfferList(){
			return offerList;
		}

		/**
		 * Set false to the flag hasList and remove the reference to the
		 * object persisted, so it can be garbage collected 
		 */
		public void destroyList(){
			offerList = null;
			hasList = false;
		}

		/**
		 * Return whether there's a list of results to show or not
		 * @return boolean true if there's a list, false otherwise
		 */
		public boolean getHasList(){
			return hasList;
		}

		public void setHasList(boolean flag)
		{
			hasList = flag;
		}
		
		public void setLoadingListener(MilanTaskRunnerManager.LoadingDataListener listener)
		{
			_listener = listener;
			if(favoriteOffersLoader != null)
				favoriteOffersLoader.setListener(listener);
		}
		
		/**
		 * Start loading the favorite offers with the given ids, page number
		 * and number of results per page.
		 * @param ids ids of the favorite offers to load
		 */
		public void startLoadingFavoriteOffers(Object[] ids, int pageNumber, int resultsPerPage)
		{
			//Stop any process that is currently running; there can only be one at a time
			if(favoriteOffersLoader!= null && favoriteOffersLoader.getStatus()==AsyncTask.Status.RUNNING)
				favoriteOffersLoader.cancel(true);

			// The loader gets the current _app and _listener. setLoadingListener hands a later
			// listener to it.
			favoriteOffersLoader = new MilanFavoriteOffersLoader(_app, _listener);
			// pageNumber and resultsPerPage are boxed into the Object varargs after ids.
			favoriteOffersLoader.execute(ids, pageNumber, resultsPerPage);
		}
		
		/**
		 * Return whether the sub process inside of Manager is running or not
		 * @return boolean true if the sub task is running, false otherwise
		 */
		public boolean isLoadingFavoriteOffers()
		{
			return (favoriteOffersLoader!=null && favoriteOffersLoader.getStatus()==AsyncTask.Status.RUNNING);
		}

		/**
		 * Method to destroy the singleton and remove all the properties inside
		 * to avoid leaking unused resources or variables
		 * All the current properties gets reset to zero or null
		 */
		public static void destroyInstance(){
			// Must follow at least one getInstance call, because instance is dereferenced here.
			instance.offerList = null;
			instance.hasList = false;

			instance = null;
		}
}
