package com.zalsanix.milan.api.managers;

import android.app.Application;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;

import com.zalsanix.milan.api.parsers.OfferBannersXmlParser;
import com.zalsanix.milan.api.persistence.LocationSettingsPersistor;
import com.zalsanix.milan.api.pojo.Offer_Banner;
import com.zalsanix.milan.api.taskrunners.MilanTaskRunnerManager;
import com.zalsanix.milan.api.utils.ResourceUtils;
import com.zalsanix.milan.api.utils.UrlUtil;

import java.util.ArrayList;
import java.util.Hashtable;

/**
 * OfferBanners List Manager
 *
 */
public class OfferBannersManager {

	private ArrayList<Offer_Banner> offerBannersList = null;
	private static OfferBannersManager instance = null;
	private boolean hasList = false;
	private Offer_Banner _lastDisplayedBanner;
	/**
	 * Image cache keyed by image URL. It is cleared at the start of every load and set to null by
	 * destroyInstance, so a reference kept past destroyInstance has no cache.
	 */
	private Hashtable<String, Drawable> _cachedImages;

	/***  Offer Banners Loading ***/
	MilanOfferBannersLoader offerBannersLoader;
	MilanTaskRunnerManager.LoadingDataListener _listener; //Progress notifier
	Application _app;


	/**
	 * Singleton constructor
	 */
	private OfferBannersManager(Application app, MilanTaskRunnerManager.LoadingDataListener listener)
	{
		//Get the application reference
		if(_app!=null)
			_app = app;

		//Get the loading listener
		if(_listener!=null)
			_listener = listener;

		//Cached images
		_cachedImages = new Hashtable<String, Drawable>();
	}

	/**
	 * Singleton creation method
	 * @return An instance of itself
	 */
	public static OfferBannersManager getInstance(Application app, MilanTaskRunnerManager.LoadingDataListener listener){
		// Non-null app and listener are applied on every call, including the first, so they always
		// reach the instance.
		if(instance==null)
			instance = new OfferBannersManager(app, listener);

		if(listener!=null)
			instance._listener = listener;

		if(app!=null)
			instance._app = app;

		return instance;
	}

	/**
	 * Set the full list of Banners
	 * @param banners List of all the Banner Elements from XML parsing
	 */
	protected void setOfferBannersList(ArrayList<Offer_Banner> banners)
	{
		offerBannersList = banners;

		// banners must not be null. An empty list reports hasList as false.
		if(offerBannersList.size()>0)
			hasList = true;
		else
			hasList = false;
	}

	public void setLoadingOfferBannersListener(MilanTaskRunnerManager.LoadingDataListener listener)
	{
		_listener = listener;
	}

	/**
	 * Pick a random Offer Banner from the list and mark it so it
	 * avoid loading the same item twice
	 * @return Offer_Banner Banner picked from the ArrayList
	 */
	public Offer_Banner getNextBanner()
	{
		// The pick is remembered so the next call avoids returning the same banner twice in a row.
		_lastDisplayedBanner = getRandomBanner();

		return _lastDisplayedBanner;
	}

	/**
	 * Check if there's an image drawable for the current Offer
	 */
	public boolean containsCachedImageWithUrl(String url)
	{
		return _cachedImages.containsKey(url);
	}

	/**
	 * Pick the cached image for the current Offer
	 */
	public Drawable getCachedImageForUrl(String url)
	{
		return _cachedImages.get(url);
	}

	/**
	 * Set the image to the current offer so it can be cached
	 */
	public void setCachedImage(Drawable image, Offer_Banner item)
	{
		// The key is item.get_image_url(), the same string that later lookups pass as url.
		_cachedImages.put(item.get_image_url(), image);
	}

	/**
	 * Return a random item from the full list of banners
	 * @return Offer_Banner item picked from the list
	 */
	private Offer_Banner getRandomBanner()
	{
		// The list must be non-null and non-empty, or get throws. Math.random is in [0,1), so the
		// index runs from 0 to size-1. For example, size 4 and 0.8 give index 3.
		int pickedItem = (int) (Math.random()*offerBannersList.size()); 

		if(_lastDisplayedBanner!=null)
		{
			// Rerolls while the pick is the same object as the last shown, and only when there are
			// at least two banners. With a single banner it is repeated. The comparison is by
			// reference.
			while(offerBannersList.get(pickedItem)==_lastDisplayedBanner && offerBannersList.size()>1)
				pickedItem = (int) (Math.random()*offerBannersList.size());

			return offerBannersList.get(pickedItem);
		}
		else
			return offerBannersList.get(pickedItem);
	}

	/**
	 * Return a list of all the loaded banners
	 * @return ArrayList<Offer_Banner> List of all the banners loaded from the feed
	 */
	public ArrayList<Offer_Banner> getOfferBannersList(){
		return offerBannersList;
	}

	/**
	 * Set false to the flag hasList and remove the reference to the
	 * object persisted, so it can be garbage collected 
	 */
	public void destroyList(){
		offerBannersList = null;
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
	 * Fill the ArrayList<Offer_Banner> list with Banners loaded from the XML Feed
	 */
	public void startLoadingOfferBanners()
	{
		//Stop any process that is currently running; there can only be one at a time
		if(offerBannersLoader!= null && offerBannersLoader.getStatus()==AsyncTask.Status.RUNNING)
			offerBannersLoader.cancel(true);

		// Passes the current _app and _listener. The loader writes _listener back into the manager
		// field.
		offerBannersLoader = new MilanOfferBannersLoader(_app, _listener);
		offerBannersLoader.execute();
	}

	/**
	 * Return whether the sub process inside of Manager is running or not
	 * @return boolean true if the sub task is running, false otherwise
	 */
	public boolean isLoadingOfferBanners()
	{
		return (offerBannersLoader!=null && offerBannersLoader.getStatus()==AsyncTask.Status.RUNNING);
	}

	/**
	 * Method to destroy the singleton and remove all the properties inside
	 * to avoid leaking unused resources or variables
	 * All the current properties gets reset to zero or null
	 */
	public static void destroyInstance(){
		instance.offerBannersList = null;
		instance.hasList = false;
		instance._lastDisplayedBanner = null;
		instance._cachedImages = null;

		if(instance.offerBannersLoader!=null)
		{
			if(instance.offerBannersLoader.getStatus()==AsyncTask.Status.RUNNING)
				instance.offerBannersLoader.cancel(true);

			instance.offerBannersLoader = null;
		}

		instance = null;
	}

	/**
	 * Offer Banners Loader Engine
	 */
	private class MilanOfferBannersLoader extends AsyncTask<Object, String, Void>
	{
		private String _userName, _password;
		private String _campaignId, _locale;

		Application _app;

		/**
		 * The loader has no _listener field of its own, so this sets the manager's field. A later
		 * setLoadingOfferBannersListener therefore also reaches a running loader.
		 */
		public MilanOfferBannersLoader(Application app, MilanTaskRunnerManager.LoadingDataListener listener)
		{
			//Get a reference to the Application
			_app = app;

			//Get the listener reference	
			_listener = listener;

			try
			{
				//Get name, password, campaign and locale from resources
				Class strings = Class.forName(_app.getPackageName()+".R$string");	
				// Ids are looked up by name through the app's generated R$string class. The host
				// app must define these four strings and keep R under its package name.
				_userName = _app.getString(ResourceUtils.getResourceByName(strings, "configurable_login_name"));
				_password = _app.getString(ResourceUtils.getResourceByName(strings, "configurable_login_password"));
				_campaignId = _app.getString(ResourceUtils.getResourceByName(strings, "configurable_campaign_id"));
				_locale = _app.getString(ResourceUtils.getResourceByName(strings, "configurable_locale"));
			}
			catch(ClassNotFoundException e)
			{
				e.printStackTrace();
				if(_listener!=null)
					_listener.onProgressUpdate("Error Loading Offer Banners: "+e.getMessage());	
				// Once cancelled, AsyncTask calls onCancelled instead of onPostExecute, so hasList
				// is not updated and the listener gets no onPostExecute.
				cancel(true);
			}
		}

		/**
		 * Clear the cached images and notify the listener before task going on
		 */
		@Override
		protected void onPreExecute()
		{
			super.onPreExecute();

			// Runs on the main thread before loading, so images cached for the previous banners
			// are dropped before new ones arrive.
			if(_cachedImages!=null)
				_cachedImages.clear();

			if(_listener!=null)
				_listener.onPreExecute();
		}

		/**
		 * Load the Offer Banners in background
		 */
		@Override
		protected Void doInBackground(Object... params)
		{		
			try
			{
				//Check for existing saved cities
				boolean cityExists = false;
				String[] cityArray = LocationSettingsPersistor.restoreCities(_app);
				if(cityArray.length>0)
				{
					// Only the first saved city decides whether cities exist, and it must be
					// non-empty.
					if(cityArray[0].length()>0) //There's at least 1 city saved, use it
						cityExists = true;
				}

				String urlString = "";
				// Cities go into the URL only when no address is saved. A saved address, or no
				// city, gives the URL without cities.
				if(cityExists && LocationSettingsPersistor.restoreAddress(_app).length()==0)
				{
					//If not address but cities use cities
					urlString = UrlUtil.composeOfferBannersUrl(_app, _campaignId, _locale, cityArray);
				}
				else
				{
					//Otherwise compose the URL without cities
					urlString = UrlUtil.composeOfferBannersUrl(_app, _campaignId, _locale);
				}

				OfferBannersXmlParser parser = new OfferBannersXmlParser(urlString, _app, _userName, _password);
				// Assigned directly rather than through setOfferBannersList, and only when parse
				// returns. hasList is worked out later in onPostExecute on the main thread.
				offerBannersList = parser.parse();	
			}
			catch(Exception e)
			{
				if(_listener!=null)
					publishProgress("Error Loading Offer Banners: "+e.getMessage());
				cancel(true);
			}

			return null;
		}

		/**
		 * Pass the progress message to the listener
		 * @param values progress messages
		 */
		@Override
		protected void onProgressUpdate(String... values)
		{
			super.onProgressUpdate(values);

			if(_listener!=null)
				_listener.onProgressUpdate(values[0]);
		}

		/**
		 * If the ArrayList is not null, set the hasList flag
		 * depending on whether it has content, then notify the listener.
		 */
		@Override
		protected void onPostExecute(Void result)
		{
			super.onPostExecute(result);

			//Check list for items
			if(offerBannersList!=null)
			{
				// A null list leaves hasList as it was.
				if(offerBannersList.size()>0)
					hasList = true;
				else
					hasList = false;
			}

			if(_listener!=null)
				_listener.onPostExecute();
		}

	}

}
