/*
 * Runs a single offers download as an AsyncTask. The constructor reads the login, campaign and
 * locale strings from resources. doInBackground builds the offers URL from the stored location
 * settings and parses the result into OfferListManager. The UI-thread callbacks then notify the
 * listener held by MilanTaskRunnerManager. After every run, the task starts a
 * MilanLocationCacheCleaner.
 */
package com.zalsanix.milan.api.taskrunners;

import android.app.Application;
import android.os.AsyncTask;
import android.util.Log;

import com.zalsanix.milan.api.managers.OfferListManager;
import com.zalsanix.milan.api.parsers.OffersXmlParser;
import com.zalsanix.milan.api.persistence.LocationSettingsPersistor;
import com.zalsanix.milan.api.utils.ResourceUtils;
import com.zalsanix.milan.api.utils.UrlUtil;

/**
 * Loads one page of the top ten offers. Each page replaces the manager's list rather than being
 * appended to it.
 */
public class MilanTopTenOfferLoader extends  AsyncTask<Void, String, Void> {
	
	/**
	 * Holds the page number given to the constructor and, once doInBackground has run, the page
	 * that was requested.
	 */
	int _pageNum = 0;
	Application _app;
	MilanTaskRunnerManager _runnerManager;
	private String _userName;
    private String _password;
    private String _campaignId;
    private String _locale;

	public MilanTopTenOfferLoader(Application app, int pageNumber){
		
		// pageNumber is incremented before use, so passing 0 loads page 1.
		_pageNum = pageNumber;
		_app = app;
		
		_runnerManager = MilanTaskRunnerManager.getInstance(_app);
		try {
			// If the R$string class is not found, the exception is only printed, and the four
			// settings stay null for the whole run.
			Class<?> rClass = Class.forName(_app.getPackageName()+".R$string");
			_userName = _app.getString(ResourceUtils.getResourceByName(rClass, "configurable_login_name"));
	        _password = _app.getString(ResourceUtils.getResourceByName(rClass, "configurable_login_password"));	        
	        _campaignId = _app.getString(ResourceUtils.getResourceByName(rClass, "configurable_campaign_id"));
	        _locale = _app.getString(ResourceUtils.getResourceByName(rClass, "configurable_locale"));
		} catch (ClassNotFoundException e) {
			
			e.printStackTrace();
		}
	}

	@Override
	protected void onPreExecute() {
		super.onPreExecute();
		
		// The listener is read from the shared manager at each callback. If another listener is
		// set while the task runs, that listener receives the later callbacks.
		if(_runnerManager.getTopTenOffersListener() != null){
			_runnerManager.getTopTenOffersListener().onPreExecute();
		}
	}
	
	@Override
	protected Void doInBackground(Void... params) {
		
		try{
			// For example, a loader built with pageNumber 2 requests page 3.
			_pageNum = _pageNum + 1;
			
			boolean hasCities = false;
			String[] cities = LocationSettingsPersistor.restoreCities(_app);
			// A city counts only when the first stored entry is non-empty, so an array like [""]
			// behaves as if no city is stored.
			if(cities.length>0 && cities[0].length()>0){
				hasCities = true;
			}
			
			String url;
			// A stored address takes priority. The city-filtered URL is used only when a city is
			// stored and no address is.
			if(hasCities && LocationSettingsPersistor.restoreAddress(_app).length()==0){
				url = UrlUtil.composeOffersUrl(_app, _campaignId, _locale, _pageNum, cities);				
			}else{
				url = UrlUtil.composeOffersUrl(_app, _campaignId, _locale, _pageNum);
			}
		    
			OffersXmlParser offersXmlParser = new OffersXmlParser(url, _app,_userName, _password);
			// If building the URL or parsing throws, this line is skipped and the manager keeps
			// its previous list.
			OfferListManager.getInstance().setOfferList(offersXmlParser.parse());
			
			Log.i("ARRAY", ""+OfferListManager.getInstance().getOfferList().size());
		}
		catch (Exception e)
		{
			// String.valueOf turns a null message into the text "null" before it is logged.
			Log.e("BACKGROUND_PROC", String.valueOf(e.getMessage()));
			e.printStackTrace();
		}
		
		// Nothing is returned; results reach the screens only through OfferListManager and the
		// listener's onPostExecute.
		return null;
	}

	@Override
	protected void onProgressUpdate(String... values) {
		// Progress is not forwarded to the listener.
		super.onProgressUpdate(values);
	}

	@Override
	protected void onPostExecute(Void result) {
		super.onPostExecute(result);
		
		// The location cache cleaner runs after every load, including one that failed.
		new MilanLocationCacheCleaner().execute();
		
		if(_runnerManager.getTopTenOffersListener() != null){
			_runnerManager.getTopTenOffersListener().onPostExecute();
		}
	}	
}
