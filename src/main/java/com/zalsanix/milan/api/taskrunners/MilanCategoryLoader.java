/*
 * Builds the category list shown to the user. It waits briefly for a location fix, fetches the
 * real categories, then optionally a local buzz feed, top-ranked offers and time-limited offers;
 * each of these adds a pseudo category with a negative id when non-empty. Results are gathered in
 * the temp fields, which onPreExecute creates fresh, and are published on the UI thread in
 * onPostExecute or onCancelled to CategoryListManager, LocationsListManager, OfferListManager and
 * LimitedTimeOfferListManager. Progress text and completion go to whichever category listener
 * MilanTaskRunnerManager holds at each callback, and lastCategoryUpdate records when publishing
 * happened.
 */
package com.zalsanix.milan.api.taskrunners;

import android.app.Application;
import android.os.AsyncTask;
import android.util.Log;

import com.zalsanix.milan.api.location.LocationLoader;
import com.zalsanix.milan.api.managers.CategoryListManager;
import com.zalsanix.milan.api.managers.LimitedTimeOfferListManager;
import com.zalsanix.milan.api.managers.LocationsListManager;
import com.zalsanix.milan.api.managers.OfferListManager;
import com.zalsanix.milan.api.parsers.CategoriesXmlParser;
import com.zalsanix.milan.api.parsers.LocationsXmlParser;
import com.zalsanix.milan.api.parsers.OffersXmlParser;
import com.zalsanix.milan.api.persistence.LocationSettingsPersistor;
import com.zalsanix.milan.api.pojo.Category;
import com.zalsanix.milan.api.pojo.Loc;
import com.zalsanix.milan.api.pojo.Offer;
import com.zalsanix.milan.api.utils.ResourceUtils;
import com.zalsanix.milan.api.utils.UrlUtil;

import java.util.ArrayList;
import java.util.Date;
import java.util.TreeMap;

public class MilanCategoryLoader extends  AsyncTask<Void, String, Void> {
	 
	/**
	 * Shared runner manager. It supplies the category listener and receives the updated flag and
	 * the update timestamp.
	 */
	private MilanTaskRunnerManager _runnerManager;
	private ArrayList<Offer> tempTopTenOffers;
	private ArrayList<Offer> tempLimitedOffers;
	
	private ArrayList<Loc> tempLocalBuzzList;
	private ArrayList<Category> tempCategories;
	private TreeMap<Integer, Category> tempCategoryTree;
    private String _userName;
    private String _password;
    private String _campaignId;
    private String _locale;
    private Application _app;
    /**
     * Kept as a field because doInBackground resolves progress and title strings by name. It stays
     * null if the class is not found.
     */
    private Class<?> _rClass;
	
	public MilanCategoryLoader(Application app) {
		
		_app = app;
		
		_runnerManager = MilanTaskRunnerManager.getInstance(_app);
		try {
			_rClass = Class.forName(_app.getPackageName()+".R$string");
			_userName = _app.getString(ResourceUtils.getResourceByName(_rClass, "configurable_login_name"));
	        _password = _app.getString(ResourceUtils.getResourceByName(_rClass, "configurable_login_password"));
	        _campaignId = _app.getString(ResourceUtils.getResourceByName(_rClass, "configurable_campaign_id"));
	        _locale = _app.getString(ResourceUtils.getResourceByName(_rClass, "configurable_locale"));
		} catch (ClassNotFoundException e) {
			
			e.printStackTrace();
		}
		
	}

	@Override
	protected void onPreExecute() {
		super.onPreExecute();
		
		// Because these collections are fresh and empty on each run, a run that gets no location
		// fix or fails early publishes empty lists instead of the previous run's data.
		tempLimitedOffers = new ArrayList<Offer>();
		tempTopTenOffers = new ArrayList<Offer>();
		tempLocalBuzzList = new ArrayList<Loc>();
		tempCategories = new ArrayList<Category>();
		tempCategoryTree = new TreeMap<Integer, Category>();
		
		if(_runnerManager.getCategoryListener() != null){
			_runnerManager.getCategoryListener().onPreExecute();
		}
	}
	
	@Override
	protected Void doInBackground(Void... params) {
		
		try{
			
			publishProgress(_app.getString(ResourceUtils.getResourceByName(_rClass, "progress_text_retrieving_data")) + ", " + _app.getString(ResourceUtils.getResourceByName(_rClass, "title_categories")));
			
			int timeout = 0;
			
			// wait up to ten seconds for a location fix
			LocationLoader locationLoader = LocationLoader.getInstance(_app);
			// Polls once a second for at most ten checks. If no fix arrives, the whole fetch is
			// skipped, and onPostExecute still publishes the empty lists.
			while(locationLoader.getCurrentLocation() == null && timeout < 10000){
				Thread.sleep(1000);
				timeout+=1000;
			}
			
			if(locationLoader.getCurrentLocation() != null){
				
				String url;
				
				String[] cities = LocationSettingsPersistor.restoreCities(_app);						
				boolean hasCities = false;
				if(cities.length > 0 && cities[0].length() > 0)
					hasCities = true;
				
				boolean useCurrentLoc = false;
				String addr = LocationSettingsPersistor.restoreAddress(_app);
				if(addr.length() > 0){
					useCurrentLoc = true;
				}
				
				// This is the same rule as in the other loaders, written inversely: the unfiltered
				// URL is used when there are no cities or an address is saved, so a saved address
				// overrides saved cities.
				if(!hasCities || useCurrentLoc)
				{
					url = UrlUtil.composeCategoriesUrl(_app, _campaignId, _locale);
				}
				else
				{
					url = UrlUtil.composeCategoriesUrl(_app, _campaignId, _locale, cities);	
				}			
				
				CategoriesXmlParser categoriesXmlParser = new CategoriesXmlParser(url, _app, _userName, _password);	
				tempCategoryTree = categoriesXmlParser.parse();
				
				// The extra feeds are fetched only when at least one real category came back. An
				// empty tree leaves every pseudo category out.
				if(tempCategoryTree.size() >= 1)
				{		
					String locale = _app.getString(ResourceUtils.getResourceByName(_rClass, "configurable_locale"));
					String uses_local_buzz = _app.getString(ResourceUtils.getResourceByName(_rClass, "uses_local_buzz"));
					String buzz_name = _app.getString(ResourceUtils.getResourceByName(_rClass, "title_local_buzz"));
					
					// Local buzz is skipped when the locale string contains "ja" or the
					// uses_local_buzz resource is exactly "false". The check is case-sensitive, so
					// "False" still enables it.
					if(!locale.contains("ja") && !uses_local_buzz.contentEquals("false"))
					{
						
						publishProgress(_app.getString(ResourceUtils.getResourceByName(_rClass, "progress_text_retrieving_data")) + ", " + buzz_name);
						
						// The buzz request always asks for page 1 and does not pass the saved
						// cities.
						url = UrlUtil.composeLocalBuzzUrl(_app, "Island", _campaignId, true, 1, _locale);
					    
						LocationsXmlParser locationsXmlParser = new LocationsXmlParser(url, _app, _userName, _password);
		
						tempLocalBuzzList = locationsXmlParser.parse(0);					
						
						// pseudo categories use negative ids and go in front of the real ones
						if(tempLocalBuzzList.size() > 0){
							Category theBuzCat = new Category();
							theBuzCat.setId(-3);
							theBuzCat.setName(buzz_name);
							// Each pseudo category is inserted at index 0, so later ones end up in
							// front. With all three present, the order is time-limited (-2), top
							// deals (-1), local buzz (-3), followed by the real categories
							// appended in onPostExecute.
							tempCategories.add(0, theBuzCat);
						}
					}
	
					publishProgress(_app.getString(ResourceUtils.getResourceByName(_rClass, "progress_text_retrieving_data")) + ", " + _app.getString(ResourceUtils.getResourceByName(_rClass, "title_top_ranked_deals")));
					
					if(!hasCities || useCurrentLoc)
					{					
						url = UrlUtil.composeOffersUrl(_app, _campaignId, _locale, 1) ;
					}
					else
					{
						url = UrlUtil.composeOffersUrl(_app, _campaignId, _locale, 1, cities);	
					}
					
					OffersXmlParser topTenOffersXmlParser = new OffersXmlParser(url, _app, _userName, _password);
					// Only page 1 of the top-ranked offers is loaded here, and the list is later
					// stored unchanged in OfferListManager.
					tempTopTenOffers = topTenOffersXmlParser.parse();
					
					if(tempTopTenOffers.size() > 0){
						Category topDealsCat = new Category();							
						topDealsCat.setId(-1);
						topDealsCat.setName(_app.getString(ResourceUtils.getResourceByName(_rClass, "title_top_ranked_deals")));					
						
						tempCategories.add(0, topDealsCat);	
					}
	
					publishProgress(_app.getString(ResourceUtils.getResourceByName(_rClass, "progress_text_retrieving_data")) + ", " + _app.getString(ResourceUtils.getResourceByName(_rClass, "title_time_limited_offers")));
					
					if(!hasCities || useCurrentLoc)
					{						
						 url = UrlUtil.composeTimeLimitedDealsUrl(_app, _campaignId, _locale, 1);					
					}
					else
					{
						url = UrlUtil.composeTimeLimitedDealsUrl(_app, _campaignId, _locale, 1, cities);	
					}
					
					OffersXmlParser timeLimitedOffersXmlParser = new OffersXmlParser(url, _app, _userName,_password);
					tempLimitedOffers =  timeLimitedOffersXmlParser.parse();
					
					// Only this result is null-checked; a null result leaves the time-limited
					// pseudo category out.
					if(tempLimitedOffers != null && tempLimitedOffers.size() > 0){				
						Category limitedTimeOffersCat = new Category();							
						limitedTimeOffersCat.setId(-2);
						limitedTimeOffersCat.setName(_app.getString(ResourceUtils.getResourceByName(_rClass, "title_time_limited_offers")));
						
						
						tempCategories.add(0, limitedTimeOffersCat);							
					}
					
					Log.i("ARRAY", ""+tempCategories.size());
				}
			}	
		}
		catch (Exception e)
		{
			// An exception ends the remaining steps, but the task is not cancelled. onPostExecute
			// therefore still publishes whatever was gathered up to that point, for example real
			// categories without the offer-based pseudo categories.
			publishProgress("Error: " + e.getMessage());
			Log.e("BACKGROUND_PROC", String.valueOf(e.getMessage()));
			e.printStackTrace();
		}
		
		return null;
	}

	@Override
	protected void onProgressUpdate(String... values) {
		super.onProgressUpdate(values);
		
		if(_runnerManager.getCategoryListener() != null){
			_runnerManager.getCategoryListener().onProgressUpdate(values[0]);
		}
	}

	@Override
	protected void onCancelled() {
		// Runs only if the task is cancelled from outside, since doInBackground never cancels
		// itself. It publishes the partial results in the same steps as onPostExecute, so the
		// listener gets onPostExecute in both cases.
		super.onCancelled();
		
		new MilanLocationCacheCleaner().execute();
		
		CategoryListManager.getInstance().setCategoryList(tempCategories);
		CategoryListManager.getInstance().getCategoryList().addAll(tempCategoryTree.values());
		CategoryListManager.getInstance().setCategoryTree(tempCategoryTree);
		
		LocationsListManager.getInstance().setLocationList(tempLocalBuzzList);
		
		OfferListManager.getInstance().setOfferList(tempTopTenOffers);
		
		LimitedTimeOfferListManager.getInstance().setLimitedTimeOfferList(tempLimitedOffers);
		
		_runnerManager.setCategoriesUpdated(true);
		
		if(_runnerManager.getCategoryListener() != null){
			_runnerManager.getCategoryListener().onPostExecute();
		}
		
		_runnerManager.lastCategoryUpdate = new Date();
	}

	@Override
	protected void onPostExecute(Void result) {
		super.onPostExecute(result);

		new MilanLocationCacheCleaner().execute();
		
		// The pseudo categories go first, then the tree's values are appended in ascending key
		// order because a TreeMap iterates by sorted key. For example, keys 7 and 3 follow as 3,
		// then 7.
		CategoryListManager.getInstance().setCategoryList(tempCategories);
		CategoryListManager.getInstance().getCategoryList().addAll(tempCategoryTree.values());
		CategoryListManager.getInstance().setCategoryTree(tempCategoryTree);
		
		LocationsListManager.getInstance().setLocationList(tempLocalBuzzList);
		
		OfferListManager.getInstance().setOfferList(tempTopTenOffers);
		
		LimitedTimeOfferListManager.getInstance().setLimitedTimeOfferList(tempLimitedOffers);
		
		// The updated flag and the listener callback come after every manager is set, so a
		// listener reading the managers sees this run's data. The timestamp is recorded last.
		_runnerManager.setCategoriesUpdated(true);
		
		if(_runnerManager.getCategoryListener() != null){
			_runnerManager.getCategoryListener().onPostExecute();
		}
		
		_runnerManager.lastCategoryUpdate = new Date();
	}

}
