/*
 * Loads news and events in the background and stores the parsed result in the
 * NewsEventsListManager singleton rather than returning it. Configuration strings come from the
 * host app's resources. The URL is filtered by saved cities unless an address is saved. Progress,
 * errors and completion go to an optional LoadingDataListener, which setListener can replace while
 * the task runs.
 */
package com.zalsanix.milan.api.taskrunners;

import android.app.Application;
import android.os.AsyncTask;

import com.zalsanix.milan.api.managers.NewsEventsListManager;
import com.zalsanix.milan.api.parsers.NewsEventsXmlParser;
import com.zalsanix.milan.api.persistence.LocationSettingsPersistor;
import com.zalsanix.milan.api.taskrunners.MilanTaskRunnerManager.LoadingDataListener;
import com.zalsanix.milan.api.utils.ResourceUtils;
import com.zalsanix.milan.api.utils.UrlUtil;

public class MilanNewsEventsLoader extends AsyncTask<Object,String,Void>{
	private String _userName;
	private String _password;
	private String _campaignId;
	private String _locale;
	Application _app;
	LoadingDataListener _listener;

	public MilanNewsEventsLoader(Application app, LoadingDataListener listener){
		_app = app;
		_listener = listener;
		try {
			Class<?> rClass;
			rClass = Class.forName(_app.getPackageName()+".R$string");
			_userName = _app.getString(ResourceUtils.getResourceByName(rClass,"configurable_login_name"));
			_password = _app.getString(ResourceUtils.getResourceByName(rClass,"configurable_login_password"));
			_campaignId = _app.getString(ResourceUtils.getResourceByName(rClass,"configurable_campaign_id"));
			_locale = _app.getString(ResourceUtils.getResourceByName(rClass,"configurable_locale"));
		} catch (ClassNotFoundException e) {
			e.printStackTrace();
			if(_listener != null)
				_listener.onProgressUpdate("Error Loading News & Events: " + e.getMessage());
			// This marks the task cancelled before it starts. When it finishes, onCancelled runs
			// instead of onPostExecute, so the listener hears only the error message and no
			// completion.
			cancel(true);
		}		
	}
	
	public void setListener(LoadingDataListener listener){
		_listener = listener;
	}

	@Override
    protected void onPreExecute(){
		super.onPreExecute();
		if(_listener != null)
			_listener.onPreExecute();
	}
	
	@Override
	protected Void doInBackground(Object... params) {
		try {		
			boolean hasCities = false;
			String[] cities = LocationSettingsPersistor.restoreCities(_app);
			// A cities array of {""} counts as no cities.
			if(cities.length>0 && cities[0].length()>0)
				hasCities = true;
			String url;
			// Cities go into the URL only when the saved address is empty.
			if(hasCities && (LocationSettingsPersistor.restoreAddress(_app).length()==0))
				url = UrlUtil.composeNewsEventsUrl(_app, _campaignId, _locale, cities);
			else
				url = UrlUtil.composeNewsEventsUrl(_app, _campaignId, _locale);
			NewsEventsXmlParser newsEventsXmlParser = new NewsEventsXmlParser(url, _app, _userName, _password);
			// The list manager is updated only on success. On failure the previously stored list
			// stays in place.
			NewsEventsListManager.getInstance().setNewsEventsList(newsEventsXmlParser.parse());

		} catch (Exception e) {
			
			// The listener check happens on the background thread. The message itself reaches the
			// listener through onProgressUpdate on the UI thread.
			if(_listener != null)
				publishProgress("Error: " + e.getMessage());
			// The error is published before cancelling, so it is still delivered. After cancel,
			// onPostExecute is skipped.
			cancel(true);
		}
		
		return null;
	}
	
	@Override
    protected void onProgressUpdate(String... values) {
		super.onProgressUpdate(values);
		if(_listener != null)
			_listener.onProgressUpdate(values[0]);
	}
	
	@Override
    protected void onPostExecute(Void result){
		super.onPostExecute(result);
		if(_listener != null)
			_listener.onPostExecute();
	}
	
}
