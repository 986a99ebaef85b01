/*
 * Keeps one process-wide view of where the user is and how far to search. The device fix is held
 * in realLocation, which is updated by two ProviderListener instances on the main looper. The fix
 * is seeded from the newest last-known fix of the GPS and network providers. enableLocationManager
 * and enableNetworkLocationProvider first remove every registration and then register again.
 * Because of this, repeated calls never stack listeners. A non-null fixedLocation switches
 * getCurrentLocation over to the fixed coordinates. The radius is read once from
 * RadiusSettingsPersistor when the instance is built.
 */
package com.zalsanix.milan.api.location;

import android.content.Context;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Looper;

import com.zalsanix.milan.api.persistence.RadiusSettingsPersistor;

/**
 * Location source of the library (singleton): the device fix from the GPS and network providers,
 * an optional fixed location chosen by the user, and the search radius.
 * The current location is the fixed one when set, else the device fix; the real location is
 * always the device fix. Getters are read from worker threads.
 *
 */
public class LocationLoader {

	/**
	 * Updates are requested at most every 30 seconds, and only after a move of 50 metres.
	 */
	private static final long MIN_TIME_MS = 30000;
	private static final float MIN_DISTANCE_M = 50;

	/**
	 * Created lazily by getInstance and cleared by destroyInstance; both are synchronized on the
	 * class.
	 */
	private static LocationLoader instance = null;

	private final LocationManager _locationManager;
	private LocationListener gpsListener, networkListener;
	/**
	 * realLocation is written by the listener on the main thread and read by other threads, so it
	 * is volatile.
	 */
	private volatile Location realLocation;
	private volatile String fixedLocation;
	/**
	 * The coordinates are separate fields from the address. Set them before setFixedLocation, so
	 * that a reader never pairs a new address with old coordinates.
	 */
	private volatile double fixedLat, fixedLng;
	private volatile int radius;
	private volatile boolean gpsListening = false, networkListening = false;

	/**
	 * Singleton constructor
	 */
	private LocationLoader(Context context){
		// Only the application context is kept, so the singleton does not hold on to an activity.
		Context appContext = context.getApplicationContext();
		_locationManager = (LocationManager) appContext.getSystemService(Context.LOCATION_SERVICE);
		radius = RadiusSettingsPersistor.restoreRadius(appContext);
	}

	/**
	 * Singleton creation method
	 * @return An instance of itself
	 */
	public static synchronized LocationLoader getInstance(Context context){
		if(instance==null)
			instance = new LocationLoader(context);

		return instance;
	}

	/**
	 * Stop listening and destroy the singleton
	 */
	public static synchronized void destroyInstance(){
		if(instance!=null)
			instance.enableLocationManager(false);

		instance = null;
	}

	/**
	 * Initializes the location listeners, and takes the newest last known fix of the providers
	 * while there's no fix yet
	 */
	public void enableLocationListeners(){
		// Both listeners are created together the first time, so a non-null gpsListener means
		// networkListener exists too.
		if(gpsListener==null)
		{
			gpsListener = new ProviderListener();
			networkListener = new ProviderListener();
		}

		// The seeding happens only while there is no fix yet. Later calls keep the fix that the
		// listeners deliver.
		if(realLocation==null)
		{
			Location gps = _locationManager.getLastKnownLocation(LocationManager.GPS_PROVIDER);
			Location network = _locationManager.getLastKnownLocation(LocationManager.NETWORK_PROVIDER);
			// The newer fix wins, and GPS wins a tie. For example, GPS at time 1000 and network at
			// time 2000 gives the network fix. If only one provider has a fix, that one is used.
			// If neither has one, the fix stays null.
			if(gps!=null && (network==null || gps.getTime()>=network.getTime()))
				realLocation = gps;
			else
				realLocation = network;
		}
	}

	/**
	 * Start listening to every enabled provider (GPS and network), or stop listening to all
	 * @param enable true to listen, false to stop
	 * @return boolean true if at least one provider is listened to
	 */
	public boolean enableLocationManager(boolean enable){
		// Every earlier registration is removed first, and both flags are cleared, so a disable or
		// a re-enable starts from nothing.
		if(gpsListener!=null)
		{
			_locationManager.removeUpdates(gpsListener);
			_locationManager.removeUpdates(networkListener);
		}
		gpsListening = false;
		networkListening = false;

		if(!enable)
			return false;

		// This makes sure the listeners exist before listen passes them to the LocationManager.
		enableLocationListeners();
		gpsListening = listen(LocationManager.GPS_PROVIDER, gpsListener);
		networkListening = listen(LocationManager.NETWORK_PROVIDER, networkListener);
		return gpsListening || networkListening;
	}

	/**
	 * Listen to the network provider only, the fallback when GPS gives no fix
	 * @return boolean true if the network provider is listened to
	 */
	public boolean enableNetworkLocationProvider(){
		// Stopping all updates first leaves only the network provider active.
		enableLocationManager(false);
		enableLocationListeners();
		networkListening = listen(LocationManager.NETWORK_PROVIDER, networkListener);
		return networkListening;
	}

	/**
	 * Returns false without registering when the provider is switched off in settings.
	 */
	private boolean listen(String provider, LocationListener listener){
		if(!_locationManager.isProviderEnabled(provider))
			return false;

		// Callbacks are delivered on the main looper, so this works from a thread that has no
		// looper of its own.
		_locationManager.requestLocationUpdates(provider, MIN_TIME_MS, MIN_DISTANCE_M, listener, Looper.getMainLooper());
		return true;
	}

	public boolean isGPSListening(){
		return gpsListening;
	}

	public boolean isNetworkListening(){
		return networkListening;
	}

	/**
	 * Return the location searches are made around: the fixed location when one is set,
	 * else the device fix
	 * @return Location the location, or null when there's no fix yet
	 */
	public Location getCurrentLocation(){
		if(fixedLocation==null)
			return realLocation;

		// A new Location is built on every call, so callers may change it freely. It carries only
		// the latitude and the longitude.
		Location fixed = new Location("fixed");
		fixed.setLatitude(fixedLat);
		fixed.setLongitude(fixedLng);
		return fixed;
	}

	/**
	 * Return the device fix, whatever the fixed location
	 * @return Location the device fix, or null when there's none yet
	 */
	public Location getRealLocation(){
		return realLocation;
	}

	/**
	 * Return the address of the fixed location, or null when the device fix is used
	 */
	public String getFixedLocation(){
		return fixedLocation;
	}

	/**
	 * Set the address of the fixed location; any non-null value, "" included, makes the
	 * fixed latitude and longitude the current location, null goes back to the device fix
	 */
	public void setFixedLocation(String address){
		fixedLocation = address;
	}

	public void setFixedLat(double lat){
		fixedLat = lat;
	}

	public void setFixedLng(double lng){
		fixedLng = lng;
	}

	public int getRadius(){
		return radius;
	}

	public void setRadius(int radius){
		this.radius = radius;
	}

	/**
	 * Keeps the latest fix of its provider, and clears the provider's listening flag when the
	 * provider is disabled
	 */
	private class ProviderListener implements LocationListener {

		@Override
		public void onLocationChanged(Location location){
			// Both providers write here, so whichever reported last is the fix.
			realLocation = location;
		}

		@Override
		public void onProviderDisabled(String provider){
			// Any provider other than GPS is treated as the network provider.
			if(LocationManager.GPS_PROVIDER.equals(provider))
				gpsListening = false;
			else
				networkListening = false;
		}

		@Override
		public void onProviderEnabled(String provider){
		}

		@Override
		public void onStatusChanged(String provider, int status, Bundle extras){
		}
	}
}
