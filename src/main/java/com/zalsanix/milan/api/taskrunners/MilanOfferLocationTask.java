/*
 * Resolves the locations for a batch of offers in the background, fetching each location not yet
 * in OfferLocationCacheManager and adding it there. One task at a time lives in a static field.
 * getInstance reuses it, getNewInstance cancels a running one and makes a fresh one, and
 * completion or cancellation clears the field. Progress percentages and errors go to an optional
 * listener, and any "Error:" progress message cancels the task.
 */
package com.zalsanix.milan.api.taskrunners;

import android.app.Application;
import android.location.Location;
import android.os.AsyncTask;

import com.zalsanix.milan.api.location.LocationLoader;
import com.zalsanix.milan.api.managers.OfferLocationCacheManager;
import com.zalsanix.milan.api.parsers.LocationXmlParser;
import com.zalsanix.milan.api.pojo.Loc;
import com.zalsanix.milan.api.pojo.Offer;
import com.zalsanix.milan.api.taskrunners.MilanTaskRunnerManager.LoadingDataListener;
import com.zalsanix.milan.api.utils.ResourceUtils;
import com.zalsanix.milan.api.utils.UrlUtil;

import java.util.ArrayList;

public class MilanOfferLocationTask extends AsyncTask<Object,String,ArrayList<Loc>>{
	private String _loginName, _loginPass, _campaignId;	
	private LoadingDataListener _listener;
	private Application _app;
	private Location currentLocation;
	private Loc currentLoc;
	private int radiusSetting;

	/**
	 * Shared slot for the current task. It is cleared by removeInstance so that a later
	 * getInstance builds a new task, since an AsyncTask can be executed only once.
	 */
	private static MilanOfferLocationTask instance = null;

	public static MilanOfferLocationTask getInstance(Application app, LoadingDataListener listener) {
		if (instance == null) {
			instance = new MilanOfferLocationTask(app, listener);
		}
		return instance;
	}

	/**
	 * Replaces only a RUNNING instance. A PENDING or FINISHED instance is returned as it is.
	 */
	public static MilanOfferLocationTask getNewInstance(Application app, LoadingDataListener listener) {
		if (instance == null) {
			instance = new MilanOfferLocationTask(app, listener);
		}else if(instance.getStatus() == Status.RUNNING){
			instance.cancel(true);
			instance = new MilanOfferLocationTask(app, listener);
		}
		return instance;
	}

	public void setListener(LoadingDataListener listener){
		_listener = listener;
	}
	public void removeListener(){
		_listener = null;
	}
	private MilanOfferLocationTask(Application app, LoadingDataListener listener){
		_listener = listener;
		_app = app;
	}

	@Override
	protected void onPreExecute(){
		super.onPreExecute();
		if(_listener != null)
			_listener.onPreExecute();
		LocationLoader locationLoader = LocationLoader.getInstance(_app);
		// Location and radius are read once here on the UI thread, before doInBackground runs.
		currentLocation = locationLoader.getCurrentLocation();
		radiusSetting = locationLoader.getRadius();
		try {
			_campaignId = _app.getString(ResourceUtils.getResourceByName(Class.forName(_app.getPackageName()+".R$string"),"configurable_campaign_id"));
			_loginName = _app.getString(ResourceUtils.getResourceByName(Class.forName(_app.getPackageName()+".R$string"),"configurable_login_name"));
			_loginPass = _app.getString(ResourceUtils.getResourceByName(Class.forName(_app.getPackageName()+".R$string"),"configurable_login_password"));
		} catch (ClassNotFoundException e) {
			// The posted message reaches onProgressUpdate, which then cancels the task because it
			// contains "Error:".
			publishProgress("Error: " + e.getMessage());
		}
	}
	
	@Override
	protected void onCancelled(){
		super.onCancelled();
		// A task that getNewInstance replaced leaves its successor as the instance.
		if(instance == this)
			removeInstance();
	}

	@Override
	protected ArrayList<Loc> doInBackground(Object... params) {

		// lastLocationId skips an offer whose location id equals the previous offer's. Only
		// adjacent repeats are skipped; the cache check below covers the rest.
		int lastLocationId = -1;
		float count = params.length;
		float inc = 0;
		OfferLocationCacheManager offerLocations = OfferLocationCacheManager.getInstance();
		for (Object param : params) {
			try{
				Offer offer = (Offer)param;
				if (offer.getLocation_id() != lastLocationId){
					// The percent counts offers handled before this one. For example, with 4
					// offers the third reports round(2/4*100) = 50%. The counters are floats, so
					// the division is not truncated to 0.
					int percent = Math.round((inc/count) * 100);
					publishProgress("Gathering Info: " + String.valueOf(percent) + "%");
					if(!offerLocations.getOfferLocations().containsKey(offer.getLocation_id())){
						String url = 
								UrlUtil.composeLocationUrl(_app,offer.getLocation_id(), _campaignId, 0, 0);
						LocationXmlParser locationXmlParser = new LocationXmlParser(url,_app,_loginName,_loginPass);
						currentLoc = locationXmlParser.parse();
						// Each fetched location is stored under the offer's location id, so later
						// offers and later runs find it in the cache.
						offerLocations.addLocation(offer.getLocation_id(), currentLoc);
					}
				}
				// This runs whether or not the location was already cached.
				lastLocationId = offer.getLocation_id();
			}catch(Exception e){
				// A failure on one offer, including a param that is not an Offer, is reported and
				// the loop goes on to the next param. Cancelling happens only when
				// onProgressUpdate handles this message.
				publishProgress("Error: " + e.getLocalizedMessage());
			}
			inc ++;
		}
		// Results are delivered only through the cache, so the return value is always null.
		return null;
	}

	@Override
	protected void onProgressUpdate(String... values) {
		super.onProgressUpdate(values);
		if(_listener != null)
			_listener.onProgressUpdate(values[0]);
		// Any message containing "Error:" cancels the task, including the one posted from
		// onPreExecute.
		if(values[0].contains("Error:"))
			cancel(true);
	}

	@Override
	protected void onPostExecute(ArrayList<Loc> result){
		super.onPostExecute(result);
		if(_listener != null)
			_listener.onPostExecute();
		// Clearing the static slot lets getInstance build a fresh task next time.
		removeInstance();
	}

	public static void removeInstance(){
		instance = null;
	}

}
