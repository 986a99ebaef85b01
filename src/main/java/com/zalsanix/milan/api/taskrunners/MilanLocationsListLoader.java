/*
 * Fetches one page of locations for a category in the background and passes the parsed list to the
 * locations listener held by MilanTaskRunnerManager. Login, campaign id and locale come from
 * string resources looked up by name in the host app's R$string class. The request URL is narrowed
 * to the saved cities unless an address is saved. The manager's listener is read at each callback,
 * so a listener swapped in mid-run gets the result.
 */
package com.zalsanix.milan.api.taskrunners;

import android.app.Application;
import android.os.AsyncTask;

import com.zalsanix.milan.api.parsers.LocationsXmlParser;
import com.zalsanix.milan.api.persistence.LocationSettingsPersistor;
import com.zalsanix.milan.api.pojo.Category;
import com.zalsanix.milan.api.pojo.Loc;
import com.zalsanix.milan.api.utils.ResourceUtils;
import com.zalsanix.milan.api.utils.UrlUtil;

import java.util.ArrayList;

public class MilanLocationsListLoader extends AsyncTask<Void,String,ArrayList<Loc>>{
	private String _userName;
	private String _password;
	private String _campaignId;
	private String _locale;
	Application _app;
	MilanTaskRunnerManager _runnerManager;
	/**
	 * Holds the page before the request. doInBackground increments it first, so a task built with
	 * 0 requests page 1.
	 */
	int _pageNum = 0;
	Category _cat;

	public MilanLocationsListLoader(Category cat, Application app, int pageNumber){
		_app = app;
		_pageNum = pageNumber;
		_cat = cat;
		_runnerManager = MilanTaskRunnerManager.getInstance(_app);
		// If the R$string class is missing, all four config strings stay null and the task still
		// runs.
		try {
			Class<?> rClass;
			rClass = Class.forName(_app.getPackageName()+".R$string");
			_userName = _app.getString(ResourceUtils.getResourceByName(rClass,"configurable_login_name"));
			_password = _app.getString(ResourceUtils.getResourceByName(rClass,"configurable_login_password"));
			_campaignId = _app.getString(ResourceUtils.getResourceByName(rClass,"configurable_campaign_id"));
			_locale = _app.getString(ResourceUtils.getResourceByName(rClass,"configurable_locale"));
		} catch (ClassNotFoundException e) {
			e.printStackTrace();
		}		
	}

	@Override
    protected void onPreExecute(){
		super.onPreExecute();
		if(_runnerManager.getLocationListListner() != null)
			_runnerManager.getLocationListListner().onPreExecute();
	}
	
	@Override
	protected ArrayList<Loc> doInBackground(Void... params) {
		ArrayList<Loc> list = null;
		try {

			_pageNum++;
			String[] cities = LocationSettingsPersistor.restoreCities(_app);
			// Cities count only when the first saved entry is non-empty, so a saved array of {""}
			// means no city filter.
			boolean hasCities = (cities.length>0 && cities[0].length()>0);
			String url;
			// A saved address takes precedence: with any non-empty address, the city list is left
			// out of the URL.
			if(hasCities && (LocationSettingsPersistor.restoreAddress(_app).length()==0))
				url = UrlUtil.composeLocationsUrl(_app, _campaignId,_cat.getId(),_pageNum,_locale,true,cities);
			else
				url = UrlUtil.composeLocationsUrl(_app, _campaignId,_cat.getId(),_pageNum,_locale,true);

			LocationsXmlParser locationsXmlParser = new LocationsXmlParser(url, _app, _userName, _password);
			// Any failure while building the URL or parsing leaves list null, so the listener
			// receives null rather than an empty list.
			list = locationsXmlParser.parse(_cat.getId());	
		} catch (Exception e) {
		}
		return list;
	}

	@Override
    protected void onPostExecute(ArrayList<Loc> result){
		super.onPostExecute(result);
		// The listener is optional. With none set, the result is dropped.
		if(_runnerManager.getLocationListListner() != null)
			_runnerManager.getLocationListListner().onPostExecute(result);
	}
	
}
