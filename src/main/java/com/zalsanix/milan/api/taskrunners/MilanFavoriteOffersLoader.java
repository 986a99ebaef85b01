/*
 * Loads a page of offers for a given set of favorite ids and stores them in
 * FavoriteOffersListManager, which also receives the listener. Credentials, campaign id and locale
 * come from string resources in the constructor. execute must be given the ids array, page number
 * and page size in that order. The listener is told of start, errors and normal completion; a
 * failed load cancels the task, so no completion is reported.
 */
package com.zalsanix.milan.api.taskrunners;

import android.app.Application;
import android.os.AsyncTask;

import com.zalsanix.milan.api.managers.FavoriteOffersListManager;
import com.zalsanix.milan.api.parsers.OffersXmlParser;
import com.zalsanix.milan.api.pojo.Offer;
import com.zalsanix.milan.api.utils.ResourceUtils;
import com.zalsanix.milan.api.utils.UrlUtil;

import java.util.ArrayList;

public class MilanFavoriteOffersLoader extends AsyncTask<Object, String, Void> {
	
	Application _app;
	MilanTaskRunnerManager.LoadingDataListener _listener;
	private String _userName;
    private String _password;
    private String _campaignId;
    private String _locale;
    
    public MilanFavoriteOffersLoader(Application app, MilanTaskRunnerManager.LoadingDataListener listener){
    	_app = app;
    	_listener = listener;	
    	
    	try {
			// Reflection on the app's generated R.string class lets resources be found by name. If
			// the class is missing, the listener gets the error at once and the task is marked
			// cancelled.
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
			
			// params: favorite ids, page number, results per page
			Object[] ids = (Object[])params[0];
			// These casts and indexes throw if an argument is missing or of another type. That
			// exception lands in the catch below, which cancels the task.
			int _pageNum = (Integer)params[1];
			int _pageResults = (Integer)params[2];
						
			String url = UrlUtil.composeFavoriteOffersUrl(_app, ids, _campaignId, _locale, _pageNum, _pageResults);			

			OffersXmlParser offersXmlParser =  new OffersXmlParser(url, _app, _userName, _password);
			
			ArrayList<Offer> offers = offersXmlParser.parse();

			
			// Every returned offer is flagged with the string "false" as its timed value, whatever
			// the feed said, before the list is handed to the manager.
			for(Offer offer: offers){
				offer.setTimed("false");
			}
			
			FavoriteOffersListManager.getInstance(_app, _listener).setOfferList(offers);
		
		} catch (Exception ex) {
			// Error text is published only when a listener is set; without one, the task is still
			// cancelled silently.
			if (_listener != null) {
				publishProgress("Error Loading Favorites: " + ex.getMessage());
			}
			// Cancelling keeps onPostExecute from reporting a normal finish after a failed load,
			// so the saved ids are not taken for offers that no longer exist.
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
