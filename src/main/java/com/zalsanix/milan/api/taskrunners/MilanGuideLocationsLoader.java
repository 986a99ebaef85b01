/*
 * Loads one page of guide locations in the background and either replaces or extends the list held
 * by GuideLocationsListManager. The constructor takes the last page already loaded and reads
 * credentials, campaign id and locale from string resources. doInBackground moves to the next
 * page, chooses a city-filtered or unfiltered URL from saved location settings and parses the
 * feed. The listener is told of start, errors and normal completion.
 */
package com.zalsanix.milan.api.taskrunners;

import android.app.Application;
import android.os.AsyncTask;

import com.zalsanix.milan.api.managers.GuideLocationsListManager;
import com.zalsanix.milan.api.parsers.GuideLocationsXmlParser;
import com.zalsanix.milan.api.persistence.LocationSettingsPersistor;
import com.zalsanix.milan.api.utils.ResourceUtils;
import com.zalsanix.milan.api.utils.UrlUtil;

public class MilanGuideLocationsLoader extends	AsyncTask<Void, String, Void> {

	/**
	 * Holds the page count already loaded. doInBackground adds one before building the URL, so 0
	 * requests page 1.
	 */
	int _pageNum = 0;
	Application _app;
	MilanTaskRunnerManager.LoadingDataListener _listener;
	private String _userName;
	private String _password;
	private String _campaignId;
	private String _locale;

	public MilanGuideLocationsLoader(Application app, int pageNumber,
			MilanTaskRunnerManager.LoadingDataListener listener) {
		_app = app;
		_pageNum = pageNumber;
		_listener = listener;

		try {
			Class<?> rClass = Class.forName(_app.getPackageName()
					+ ".R$string");
			_userName = _app.getString(ResourceUtils.getResourceByName(rClass,
					"configurable_login_name"));
			_password = _app
					.getString(ResourceUtils.getResourceByName(rClass,
							"configurable_login_password"));
			_campaignId = _app.getString(ResourceUtils.getResourceByName(
					rClass, "configurable_campaign_id"));
			_locale = _app.getString(ResourceUtils.getResourceByName(rClass,
					"configurable_locale"));
		} catch (ClassNotFoundException e) {

			e.printStackTrace();

			if (_listener != null) {
				_listener.onProgressUpdate("Error Loading GuideLocations: "
						+ e.getMessage());
			}

			// Marking the task cancelled keeps AsyncTask from calling onPostExecute, so the
			// listener sees the error text but no completion.
			cancel(true);
		}

	}

	public void setListener(MilanTaskRunnerManager.LoadingDataListener listener) {
		_listener = listener;
	}

	@Override
	protected void onPreExecute() {
		super.onPreExecute();

		if (_listener != null) {
			_listener.onPreExecute();
		}
	}

	@Override
	protected Void doInBackground(Void... params) {
		
		try {
			_pageNum = _pageNum + 1;
			
			boolean hasCities = false;
			String[] cities = LocationSettingsPersistor
					.restoreCities(_app);
			if (cities.length > 0
					&& cities[0].length() > 0) {
				hasCities = true;
			}
			
			String url;						
			// City filtering applies only with a non-empty first city and no saved address. Any
			// saved address falls back to the unfiltered request.
			if (hasCities && LocationSettingsPersistor.restoreAddress(_app).length()==0) {
				url = UrlUtil.composeLocationGuidesUrl(_app,
						_campaignId, _locale, _pageNum, cities);				
			} else {
				url = UrlUtil.composeLocationGuidesUrl(_app,
						_campaignId, _locale, _pageNum);
			}

			GuideLocationsXmlParser guideLocationsXmlParser = new GuideLocationsXmlParser(
					url, _app, _userName, _password);
			GuideLocationsListManager guideManager = GuideLocationsListManager
					.getInstance();

			// later pages are appended to the existing list
			if (guideManager.getHasList() && _pageNum > 1) {
				guideManager
						.addToGuideLocationsList(guideLocationsXmlParser
								.parse());
			} else {
				guideManager
						.setGuideLocationsList(guideLocationsXmlParser
								.parse());
			}

		} catch (Exception e) {
			// Errors reach the listener only if one is set. The task is cancelled either way, so
			// onPostExecute is skipped.
			if (_listener != null) {
				publishProgress("Error: " + e.getMessage());
			}

			cancel(true);
		}
		return null;
	}

	@Override
	protected void onProgressUpdate(String... values) {
		super.onProgressUpdate(values);

		if (_listener != null) {
			_listener.onProgressUpdate(values[0]);
		}
	}

	@Override
	protected void onPostExecute(Void result) {
		super.onPostExecute(result);

		if (_listener != null) {
			_listener.onPostExecute();
		}
	}

}
