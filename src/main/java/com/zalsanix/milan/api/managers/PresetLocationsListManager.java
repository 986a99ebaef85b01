package com.zalsanix.milan.api.managers;

import android.app.Application;
import android.os.AsyncTask;
import android.os.Handler;
import android.os.Looper;
import android.widget.Toast;

import com.zalsanix.milan.api.parsers.PresetLocationsXMLParser;
import com.zalsanix.milan.api.taskrunners.MilanTaskRunnerManager;
import com.zalsanix.milan.api.utils.ResourceUtils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Preset Locations Manager
 * Retrieve the Locations for the app from a feed whose URL is defined in the string resources
 *
 */
public class PresetLocationsListManager
{
	private static PresetLocationsListManager instance = null;
	private boolean hasList = false;

	/***  Preset Locations Loading ***/
	private PresetLocationsLoader presetLocationsLoader;
	private  MilanTaskRunnerManager.LoadingDataListener _listener; //Progress notifier
	Application _app;

	/**
	 * Maps a state name to a Map of area name to an ArrayList of city names, as the casts below
	 * assume. The LinkedHashMap built in the constructor is replaced by whatever the parser
	 * returns after a load.
	 */
	private Map _presetLocations;

	/**
	 * Singleton constructor
	 */
	private PresetLocationsListManager(Application app, MilanTaskRunnerManager.LoadingDataListener listener)
	{
		//Get the app reference
		if(app!=null)
			_app = app;
		
		//Get the Listener
		if(listener!=null)
			_listener = listener;
		
		//Create the hashmap
		_presetLocations = Collections.synchronizedMap(new LinkedHashMap());
	}

	/**
	 * Singleton creation method
	 * @return An instance of itself
	 */
	public static PresetLocationsListManager getInstance(Application app, MilanTaskRunnerManager.LoadingDataListener listener)
	{
		// On first creation, null arguments are skipped. Afterwards, non-null ones replace the
		// stored ones.
		if(instance==null)
			instance = new PresetLocationsListManager(app, listener);
		else
		{
			if(listener!=null)
				instance._listener = listener;
			
			if(app!=null)
				instance._app = app;
		}

		return instance;
	}

	/**
	 * Set the Loading Data Listener for the progress bars
	 */
	public void setLoadingLocationsListener(MilanTaskRunnerManager.LoadingDataListener listener)
	{
		_listener = listener;
	}

	/**
	 * Return whether there's a list of results to show or not
	 * @return boolean true if there's a list, false otherwise
	 */
	public boolean getHasList(){
		return hasList;
	}
	
	/**
	 * Return whether there are areas assigned to a state or not
	 * @return boolean true if there are areas, false otherwise
	 */
	public boolean getHasAreas(String state)
	{
		// state must be a key, or get returns null and the cast map throws.
		return !((Map)_presetLocations.get(state)).isEmpty();
	}
	
	/**
	 * Return whether there are cities assigned to an area or not
	 * @return boolean true if there are cities, false otherwise
	 */
	public boolean getHasCities(String area, String state)
	{
		// An unknown area gives false, while an unknown state throws.
		return (!((Map)_presetLocations.get(state)).isEmpty()
				&& ((Map)_presetLocations.get(state)).get(area)!=null
				&& !((ArrayList)((Map)_presetLocations.get(state)).get(area)).isEmpty());
	}
	
	/**
	 * Return an array with the available states
	 * @return ArrayList<String> with state list
	 */
	public ArrayList<String> getStates()
	{
		// Key order follows the map: insertion order while it is the constructor's LinkedHashMap.
		return new ArrayList<String>(_presetLocations.keySet());
	}
	
	/**
	 * Return an array with the available areas
	 * @return ArrayList<String> with area list
	 */
	public ArrayList<String> getAreas(String state)
	{
		return new ArrayList<String>(((Map)_presetLocations.get(state)).keySet());
	}
	
	/**
	 * Return the list of cities for the specified state and area pair
	 * @return ArrayList<String> with cities list
	 */
	public ArrayList<String> getCities(String area, String state)
	{
		// Returns a copy, so changes made by callers do not reach the map. Both state and area
		// must exist.
		return new ArrayList<String>((ArrayList)((Map)_presetLocations.get(state)).get(area));
	}

	/**
	 * Fill the preset locations map with locations loaded from XML Feed
	 * in URL.
	 */
	public void startLoadingPresetLocations()
	{
		//Stop any process that is currently running; there can only be one at a time
		if(presetLocationsLoader!= null && presetLocationsLoader.getStatus()==AsyncTask.Status.RUNNING)
			presetLocationsLoader.cancel(true);

		presetLocationsLoader = new PresetLocationsLoader();
		presetLocationsLoader.execute();
	}

	/**
	 * Return whether the sub process inside of Manager is running or not
	 * @return boolean true if the sub task is running, false otherwise
	 */
	public boolean isLoadingLocations()
	{
		return (presetLocationsLoader!=null && presetLocationsLoader.getStatus()==AsyncTask.Status.RUNNING);
	}

	/**
	 * Method to destroy the singleton and remove all the properties inside
	 * to avoid leaking unused resources or variables
	 * All the current properties gets reset to zero or null
	 */
	public static void destroyInstance()
	{
		instance._presetLocations = null;
		instance.hasList = false;

		// Cancelling means onPostExecute is not delivered, so it never reads the map set to null
		// above.
		if(instance.presetLocationsLoader!=null)
		{
			if(instance.presetLocationsLoader.getStatus()==AsyncTask.Status.RUNNING)
				instance.presetLocationsLoader.cancel(true);

			instance.presetLocationsLoader = null;
		}

		instance = null;
	}

	/**
	 * Preset Locations Loader Engine
	 */
	private class PresetLocationsLoader extends AsyncTask<Void,String,Void>
	{
		String url = "";

		public PresetLocationsLoader()
		{
			try
			{
				//Get URL from the resources
			   	Class strings = Class.forName(_app.getPackageName()+".R$string");
			   	// _app must be set before loading starts. The URL is looked up by name through the
			   	// app's R$string class.
			   	url = _app.getString(ResourceUtils.getResourceByName(strings, "app_preset_locations_url"));
			}
			catch(ClassNotFoundException e)
			{
				e.printStackTrace();
				if(_listener!=null)
				{
					_listener.onProgressUpdate("Error Loading Preset Locations: "+e.getMessage());	
				}
				else
				{
					Toast.makeText(_app, "Preset Locations Parser Error: "+e.getMessage(), Toast.LENGTH_LONG).show();
				}					
				// The task is then not delivered onPostExecute, so hasList keeps its previous
				// value.
				cancel(true);
			}
		}

		/**
		 * Notify the listener before task going on
		 */
		@Override
		protected void onPreExecute()
		{
			super.onPreExecute();

			if(_listener!=null)
				_listener.onPreExecute();
		}

		/**
		 * Load the Preset Locations in background
		 * @return void
		 */
		@Override
		protected Void doInBackground(Void... params)
		{	
			try
			{
				PresetLocationsXMLParser parser = new PresetLocationsXMLParser(url, _app, null, null);
				// Replaced only when parse returns. On failure the previous map stays and, since
				// the task is not cancelled, onPostExecute still runs.
				_presetLocations = parser.parse();
			}
			catch(Exception e)
			{
				if(_listener!=null)
				{
					publishProgress("Preset Locations Parser Error: "+e.getMessage());
				}
				else
				{
					//Toasts must be shown from the main thread
					final String message = "Preset Locations Parser Error: "+e.getMessage();
					new Handler(Looper.getMainLooper()).post(new Runnable() {
						@Override
						public void run() {
							Toast.makeText(_app, message, Toast.LENGTH_LONG).show();
						}
					});
				}
			}

			return null;
		}

		/**
		 * Notify the listener of progress
		 */
		@Override
		protected void onProgressUpdate(String... values)
		{
			super.onProgressUpdate(values);

			if(_listener!=null)
				_listener.onProgressUpdate(values[0]);
		}

		/**
		 * Set the hasList flag depending on whether the
		 * locations map has content, then notify the listener
		 */
		@Override
		protected void onPostExecute(Void result)
		{
			super.onPostExecute(result);

			//Check list for items
			if(!_presetLocations.isEmpty())
				hasList = true;
			else
				hasList = false;
			
			if(_listener!=null)
				_listener.onPostExecute();
		}

	}

}
