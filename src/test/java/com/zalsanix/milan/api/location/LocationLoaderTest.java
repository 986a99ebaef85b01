/*
 * Checks how LocationLoader picks its current location and which providers it listens to. A fixed
 * location, once set, overrides the device fix, and setting it to null hands control back.
 * Provider changes reach the loader through the main looper, so tests idle it before asserting.
 */
package com.zalsanix.milan.api.location;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLocationManager;

@RunWith(RobolectricTestRunner.class)
public class LocationLoaderTest {

	private Application app;
	private ShadowLocationManager providers;

	@Before
	public void setUp() {
		// Both providers start enabled; each test turns off the ones it needs off.
		app = RuntimeEnvironment.getApplication();
		providers = shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE));
		providers.setProviderEnabled(LocationManager.GPS_PROVIDER, true);
		providers.setProviderEnabled(LocationManager.NETWORK_PROVIDER, true);
		// The loader is a singleton, so it is destroyed on both sides of each test to avoid
		// carrying listeners or fixes between tests.
		LocationLoader.destroyInstance();
	}

	@After
	public void tearDown() {
		LocationLoader.destroyInstance();
	}

	private static Location fix(String provider, double lat, double lng, long time) {
		Location location = new Location(provider);
		location.setLatitude(lat);
		location.setLongitude(lng);
		location.setTime(time);
		return location;
	}

	@Test
	public void currentLocationIsTheFixedOneWhenSetElseTheDeviceFix() {
		// A last known network fix at latitude 40.5 is what the loader picks up when it starts
		// listening.
		providers.setLastKnownLocation(LocationManager.NETWORK_PROVIDER, fix(LocationManager.NETWORK_PROVIDER, 40.5, -74.4, 1000));
		LocationLoader loader = LocationLoader.getInstance(app);
		loader.enableLocationListeners();
		assertEquals(40.5, loader.getCurrentLocation().getLatitude(), 1e-9);

		// This returns true because at least one provider is enabled.
		assertTrue(loader.enableLocationManager(true));
		providers.simulateLocation(fix(LocationManager.GPS_PROVIDER, 41.0, -73.0, 2000));
		// The GPS update is delivered only when the main looper runs.
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(41.0, loader.getCurrentLocation().getLatitude(), 1e-9);

		// "" is a fixed location too (chosen cities); null goes back to the device fix
		loader.setFixedLocation("");
		loader.setFixedLat(35.5);
		loader.setFixedLng(139.5);
		assertEquals(35.5, loader.getCurrentLocation().getLatitude(), 1e-9);
		assertEquals(139.5, loader.getCurrentLocation().getLongitude(), 1e-9);
		// The real location stays the device fix (41.0) while the fixed one (35.5) is reported as
		// current.
		assertEquals(41.0, loader.getRealLocation().getLatitude(), 1e-9);

		loader.setFixedLocation(null);
		assertEquals(41.0, loader.getCurrentLocation().getLatitude(), 1e-9);
	}

	@Test
	public void listensToTheEnabledProvidersOnly() {
		LocationLoader loader = LocationLoader.getInstance(app);
		assertTrue(loader.enableLocationManager(true));
		assertTrue(loader.isGPSListening() && loader.isNetworkListening());

		providers.setProviderEnabled(LocationManager.GPS_PROVIDER, false);
		// The provider-disabled callback arrives through the main looper, and the loader then
		// stops its GPS listener.
		shadowOf(Looper.getMainLooper()).idle();
		assertFalse(loader.isGPSListening());
		assertTrue(loader.isNetworkListening());

		// the GPS fallback listens to the network only
		providers.setProviderEnabled(LocationManager.GPS_PROVIDER, true);
		assertTrue(loader.enableNetworkLocationProvider());
		assertFalse(loader.isGPSListening());
		assertTrue(loader.isNetworkListening());

		providers.setProviderEnabled(LocationManager.NETWORK_PROVIDER, false);
		// The network fallback returns false when the network provider is off.
		assertFalse(loader.enableNetworkLocationProvider());
		// With only GPS enabled, the loader listens to GPS alone.
		assertTrue(loader.enableLocationManager(true));
		assertTrue(loader.isGPSListening());
		assertFalse(loader.isNetworkListening());

		providers.setProviderEnabled(LocationManager.GPS_PROVIDER, false);
		// With no provider enabled, the call fails and no listener is left running.
		assertFalse(loader.enableLocationManager(true));
		assertFalse(loader.isGPSListening() || loader.isNetworkListening());
	}
}
