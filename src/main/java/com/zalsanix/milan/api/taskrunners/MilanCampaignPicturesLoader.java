/*
 * Loads the campaign picture list in the background and stores it in the shared
 * CampaignPicturesManager singleton for views to read. The constructor reads login name, password,
 * campaign id and locale from the app's string resources. doInBackground then chooses a
 * city-filtered or unfiltered URL from saved location settings, parses the XML feed and hands the
 * result to the manager. The listener sees onPreExecute, error text through onProgressUpdate, and
 * onPostExecute on normal completion.
 */
package com.zalsanix.milan.api.taskrunners;

import android.app.Application;
import android.os.AsyncTask;

import com.zalsanix.milan.api.managers.CampaignPicturesManager;
import com.zalsanix.milan.api.parsers.CampaignPicturesXmlParser;
import com.zalsanix.milan.api.persistence.LocationSettingsPersistor;
import com.zalsanix.milan.api.utils.ResourceUtils;
import com.zalsanix.milan.api.utils.UrlUtil;

public class MilanCampaignPicturesLoader extends AsyncTask<Object, String, Void> {
	
	Application _app;
	MilanTaskRunnerManager.LoadingDataListener _listener;
	private String _userName;
    private String _password;
    private String _campaignId;
    private String _locale;
    
    public MilanCampaignPicturesLoader(Application app, MilanTaskRunnerManager.LoadingDataListener listener){
    	_app = app;
    	_listener = listener;	
    	
    	try {
			// Resource ids are looked up by name through the app's generated R.string class, found
			// by reflection from the package name. If that class is missing, every credential
			// field stays null.
			Class<?> rClass = Class.forName(_app.getPackageName()+".R$string");
			_userName = _app.getString(ResourceUtils.getResourceByName(rClass, "configurable_login_name"));
	        _password = _app.getString(ResourceUtils.getResourceByName(rClass, "configurable_login_password"));	        
	        _campaignId = _app.getString(ResourceUtils.getResourceByName(rClass, "configurable_campaign_id"));
	        _locale = _app.getString(ResourceUtils.getResourceByName(rClass, "configurable_locale"));
    	} catch(ClassNotFoundException e) {
    		
    		e.printStackTrace();
    		
    		if (_listener != null) {
				_listener.onProgressUpdate("Error Loading Favorites: " + e.getMessage());
			}
    		
    		// Cancelling marks the task so that, under AsyncTask's rules, onPostExecute is not
    		// delivered to the listener when the task finishes.
    		cancel(true);
    	}

    }
    
    public void setListener(MilanTaskRunnerManager.LoadingDataListener listener){
    	_listener = listener;
    }
    
    @Override
	protected void onPreExecute() {
		super.onPreExecute();
		
		if(_listener != null){
			_listener.onPreExecute();
		}
	}
    
    @Override
	protected Void doInBackground(Object... params) {
    	try {
    	boolean hasCities = false;
    	String[] cities = LocationSettingsPersistor.restoreCities(_app);
		// Cities count only when the first saved entry is non-empty, so a saved array {""} leaves
		// hasCities false.
		if(cities.length>0 && cities[0].length()>0){
			hasCities = true;
		}	
		String url;
		// The city filter is used only when cities exist and no address is saved. With cities
		// {"X"} and address "", the city URL is built; any saved address selects the unfiltered
		// URL.
		if(hasCities && LocationSettingsPersistor.restoreAddress(_app).length()==0){
			url = UrlUtil.composeOfferSlidesUrl(_app, _campaignId, _locale, cities);		
		}else{
			url = UrlUtil.composeOfferSlidesUrl(_app, _campaignId, _locale);
		}
		
		CampaignPicturesXmlParser campaignPicsXmlParser =  new CampaignPicturesXmlParser(url,_app, _userName, _password);
		
		/* set data so  the view can get to it*/
		CampaignPicturesManager.getInstance().setCampaignPictureList(campaignPicsXmlParser.parse());
    	} catch (Exception e) {
    		// Any failure, parse errors included, is passed to the UI thread as progress text and
    		// the task is cancelled. When parse throws, the manager is not updated.
    		publishProgress("Error: " + e.getMessage());
    		cancel(true);
    	}
		return null;
	}
 
	
	@Override
	protected void onProgressUpdate(String... values) {
		super.onProgressUpdate(values);
		
		if(_listener != null){
			_listener.onProgressUpdate(values[0]);
		}
	}
	
	@Override
	protected void onPostExecute(Void result) {
		super.onPostExecute(result);
		
		if(_listener != null){
			_listener.onPostExecute();
		}
	}

}
