package com.zalsanix.milan.api.app;

import android.app.Activity;
import android.app.Application;
import android.content.SharedPreferences;

import com.zalsanix.milan.api.location.LocationLoader;
import com.zalsanix.milan.api.managers.CategoryListManager;
import com.zalsanix.milan.api.managers.FavoriteOffersListManager;
import com.zalsanix.milan.api.managers.LimitedTimeOfferListManager;
import com.zalsanix.milan.api.managers.LocationsListManager;
import com.zalsanix.milan.api.managers.LocationsListsCacheManager;
import com.zalsanix.milan.api.managers.OfferBannersManager;
import com.zalsanix.milan.api.managers.OfferListManager;
import com.zalsanix.milan.api.managers.OfferLocationCacheManager;
import com.zalsanix.milan.api.taskrunners.MilanTaskRunnerManager;
import com.zalsanix.milan.api.utils.ResourceUtils;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Locale;

/**
 * Creates the shared manager singletons when the process starts, picks the activity classes to
 * launch, and reads the feature flags from the app's string resources.
 */
public class MilanApp extends Application {

	private boolean _isDebugMode;
	private boolean _loadingForFeatured;
	private boolean _loadingForEvents;
	private boolean _loadingForGuide;
	private String  _currentLocale;
	
	private ArrayList<WeakReference<Activity>> activeScreens;
	public static final String MILAN_COUPON_BOOK = "MilanFavoriteOffers";


	private Class<?> homeActivityClass;
	private Class<?> locationSelectClass;
	private Class<?> startupActivityClass;
	
	/**
	 * initialize() runs before the flags and activity classes are read, so anything it starts sees
	 * the flags as false and the class fields as null.
	 */
	@Override
	public void onCreate() {
		super.onCreate();
		this.initialize();
		
		/**
		 * Loads the app specific activity classes and the
		 * string resources that define the behavior for
		 * the application.
		 */
		try {
			// The classes are looked up by name, so this package has no compile-time reference to
			// the UI package. The setters below can replace them later.
			this.homeActivityClass = Class.forName("com.zalsanix.milan.ui.activity.lists.CategoryListActivity");
			this.locationSelectClass = Class.forName("com.zalsanix.milan.ui.activity.radius.LocationSelectActivity");
			this.startupActivityClass = Class.forName("com.zalsanix.milan.ui.activity.splash.StartupScreenActivity");
			
		} catch (ClassNotFoundException e) {
			
			e.printStackTrace();
			
		}
		
		try {
			// R$string is found from the running package name, so the flags come from whichever
			// app embeds this code. A flag is on only when the string is exactly "true"; "True" or
			// "1" leave it off.
			this._loadingForFeatured = this.getString(ResourceUtils.getResourceByName(Class.forName(this.getPackageName() + ".R$string"), "uses_featured")).contentEquals("true");
			this._loadingForEvents = this.getString(ResourceUtils.getResourceByName(Class.forName(this.getPackageName() + ".R$string"), "uses_events")).contentEquals("true");
			this._loadingForGuide = this.getString(ResourceUtils.getResourceByName(Class.forName(this.getPackageName() + ".R$string"), "uses_guide")).contentEquals("true");

			this._currentLocale = this.getString(ResourceUtils.getResourceByName(Class.forName(this.getPackageName() + ".R$string"), "configurable_locale"));
			
		} catch (ClassNotFoundException e) {
			
			// Only a missing R$string ends up here: the flags stay off and the locale null.
			e.printStackTrace();
			
		}
	}

	/**
	 * Initialize start-up values.
	 */
	private void initialize() {

		// Initiates CategoryListManager.
		CategoryListManager.getInstance();

		// Initiates OfferListManager
		OfferListManager.getInstance();

		// Initiates LocationsListManager.
		LocationsListManager.getInstance();
		
		// Initiates LimitedTimeOfferListManager.
		LimitedTimeOfferListManager.getInstance();

		// Initiates OffersBannerManager.
		OfferBannersManager.getInstance(this, null);
				
		// Initiates OfferLocationCacheManager.
		OfferLocationCacheManager.getInstance();
		
		// Initiates LocationListCacheManager.
		LocationsListsCacheManager.getInstance();

		// Initiates MilanTaskRunnerManager.
		MilanTaskRunnerManager.getInstance(this);
		
		// Initiates LocationLoader.
		LocationLoader locationLoader = LocationLoader.getInstance(this);
		
		// Initiates FavoriteOffersListManager
		SharedPreferences spSavedOfferList = getSharedPreferences(MILAN_COUPON_BOOK, MODE_PRIVATE);
		// Every stored value in the favorites preferences file is passed along with the count.
		// getAll() is a Map, so the order of the values is not defined.
		FavoriteOffersListManager favListManager = FavoriteOffersListManager.getInstance(this, null);
		favListManager.startLoadingFavoriteOffers(spSavedOfferList.getAll().values().toArray(), 0x01, spSavedOfferList.getAll().size());
		
		// Creates an ArrayList to hold active activities.
		this.activeScreens = new ArrayList<WeakReference<Activity>>();

		// Initializes location listeners.
		locationLoader.enableLocationListeners();
		
	}
	
	/**
	 * Adds a activity to the ArrayList.
	 * 
	 * @param activity
	 */
	public void addActiveActivity(Activity activity){
		
		// activeScreens is created in initialize(), so this works only after onCreate has run.
		// The activity is held weakly, so it can be collected once destroyed.
		this.activeScreens.add(new WeakReference<Activity>(activity));
		
	}
	
	/**
	 * Removes the cached objects whenever
	 * the system is running low on memory.
	 */
	@Override
	public void onLowMemory() {
		
		// Only the location list caches are cleared; the other managers keep their data.
		LocationsListsCacheManager.getInstance().removeAll();
		LocationsListManager.getInstance().destroyList();
		
		super.onLowMemory();
		
	}

	/**
	 * When says to terminate, destroy everything.
	 */
	@Override
	public void onTerminate() {

		// Android calls onTerminate only in emulated process environments, never on production
		// devices, so this teardown cannot be relied on to run.
		CategoryListManager.destroyInstance();
		OfferListManager.destroyInstance();
		LocationsListManager.destroyInstance();
		LimitedTimeOfferListManager.destroyInstance();
		OfferBannersManager.destroyInstance();
		OfferLocationCacheManager.destroyInstance();
		LocationsListsCacheManager.destroyInstance();
		MilanTaskRunnerManager.destroyInstance();
		LocationLoader.destroyInstance();

		super.onTerminate();
	}
	
	/**
	 * Loads data for the app.
	 */
	public void reloadData(){
		
		// Categories always load; each other load runs only if its flag read in onCreate was
		// "true".
		MilanTaskRunnerManager taskManager = MilanTaskRunnerManager.getInstance(this);
		
		// Loads the initial categories listing.
		taskManager.startGetCategories(null);
		
		// load for the featured offers, if needed
		if (this._loadingForFeatured){
			
			taskManager.startLoadCampaignPictures(null);
			
		}
	
		//  load the news events, if needed
		if(this._loadingForEvents){
			
			taskManager.startloadingNewsEvents(null);
			
		}

		//  load for the city guide, if needed
		if(this._loadingForGuide){
			
			taskManager.startloadingGuideLocations(null, 0x00);
			
		}


	}

	/**
	 * Gets the loaded locale for the application.
	 * 
	 * @return
	 */
	public Locale getAppLocale(){

		// Any locale string other than exactly "ja" gives English.
		return (this._currentLocale.contentEquals("ja")) ? Locale.JAPANESE : Locale.ENGLISH;
		
	}
	
	/**
	 * A setter to set the class origin for the first 
	 * activity of the milan app that will be called
	 * in the code.
	 * 
	 * @param homeActivityClass
	 */
	public void setHomeActivityClass(Class<?> homeActivityClass){
		
		// Replaces the class that onCreate loaded by name.
		this.homeActivityClass = homeActivityClass;
		
	}
	
	/**
	 * A setter to set the class origin for the first 
	 * start up activity of the milan app that will be called
	 * in the code.
	 * 
	 * @param startupActivityClass
	 */
	public void setStartupActivityClass(Class<?> startupActivityClass){
		
		this.startupActivityClass = startupActivityClass;
		
	}
	

	/**
	 * A getter for the class of the home activity, used in the 
	 * code to be able to run a particular activity.
	 * 
	 * @return Class<?>
	 */
	public Class<?> getHomeActivityClass(){
		
		return this.homeActivityClass;
		
	}
	
	public Class<?> getStartupActivityClass(){
		
		return this.startupActivityClass;
		
	}
	
	public Class<?> getLocationSelectClass() {
		
		return this.locationSelectClass;
		
	}

	public void setLocationSelectClass(Class<?> locationSelectClass) {
		
		this.locationSelectClass = locationSelectClass;
		
	}
	
	public void setIsDebugMode(boolean isDebug){
		
		_isDebugMode = isDebug;
		
	}
	
	public boolean isDebugMode(){
		
		return _isDebugMode;
		
	}
	
}
