/*
 * Puts every server-backed test on the same footing. The replacement server starts with its data,
 * and the app's singleton managers are dropped so no state or listener from an earlier test
 * survives. A GPS fix is delivered before the test body runs. Tests then start loads and poll with
 * waitFor, which idles the main looper so AsyncTask results reach the listeners, and the teardown
 * keeps image downloads from spilling into the next test.
 */
package com.zalsanix.milan.api;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;

import com.sun.net.httpserver.HttpServer;
import com.zalsanix.dailytargum.data.DTRssDataManager;
import com.zalsanix.milan.api.location.LocationLoader;
import com.zalsanix.milan.api.managers.CategoryListManager;
import com.zalsanix.milan.api.managers.FavoriteOffersListManager;
import com.zalsanix.milan.api.managers.LimitedTimeOfferListManager;
import com.zalsanix.milan.api.managers.LocationsListManager;
import com.zalsanix.milan.api.managers.OfferBannersManager;
import com.zalsanix.milan.api.managers.OfferListManager;
import com.zalsanix.milan.api.managers.OfferLocationCacheManager;
import com.zalsanix.milan.api.taskrunners.MilanTaskRunnerManager;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;
import java.util.function.Function;
import java.util.stream.Collectors;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLocationManager;

import replacement.ReplacementServer;

/**
 * Shared setup of the jobs' tests: the replacement server serving the town of
 * stubs/server/data.xml, the loads the app started dropped, and the device standing in its centre
 * with a 10 mile radius.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class ServerTest {

	/**
	 * The Robolectric application, set in setup; subclasses pass it to the managers and loaders.
	 */
	protected Application app;

	@Before
	public void startServerAndLocate() throws Exception {
		ReplacementServer.start();
		ReplacementServer.load("stubs/server/data.xml");
		app = RuntimeEnvironment.getApplication();
		// Each singleton is destroyed so the next getInstance makes a fresh one. The banner and
		// feed managers are made again at once, the banners without a listener.
		MilanTaskRunnerManager.destroyInstance();
		CategoryListManager.destroyInstance();
		OfferListManager.destroyInstance();
		LimitedTimeOfferListManager.destroyInstance();
		LocationsListManager.destroyInstance();
		OfferLocationCacheManager.destroyInstance();
		OfferBannersManager.destroyInstance();
		OfferBannersManager.getInstance(app, null);
		DTRssDataManager.destroyInstance();
		DTRssDataManager.getInstance();
		LocationLoader.destroyInstance();
		// GPS is enabled before enableLocationManager, which only listens to enabled providers
		// (see LocationLoaderTest).
		ShadowLocationManager providers = shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE));
		providers.setProviderEnabled(LocationManager.GPS_PROVIDER, true);
		LocationLoader loader = LocationLoader.getInstance(app);
		loader.enableLocationManager(true);
		loader.setRadius(10);
		Location fix = new Location(LocationManager.GPS_PROVIDER);
		fix.setLatitude(41.0);
		fix.setLongitude(-80.0);
		// The fix carries the current time, like a fresh device reading.
		fix.setTime(System.currentTimeMillis());
		providers.simulateLocation(fix);
		// The simulated fix reaches the loader through the main looper, which waitFor idles.
		waitFor(() -> loader.getCurrentLocation() != null);
		// The app's start-up load of the coupon book ends first: ending later, it would make the
		// manager again without the test's listener.
		FavoriteOffersListManager startUp = FavoriteOffersListManager.getInstance(app, null);
		waitFor(() -> !startUp.isLoadingFavoriteOffers());
		// Destroyed only once it is idle, so a test asking for the manager gets a new one with its
		// own listener.
		FavoriteOffersListManager.destroyInstance();
	}

	/** The images still on their way arrive in the test that asked for them, not in the next one. */
	@After
	public void imagesArrived() throws InterruptedException {
		// A thread named ImageLoader that is still RUNNABLE counts as an unfinished download. The
		// looper is idled afterwards so the results those threads posted are delivered now.
		waitFor(() -> Thread.getAllStackTraces().keySet().stream()
				.noneMatch(t -> t.getName().equals("ImageLoader") && t.getState() == Thread.State.RUNNABLE));
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Counts the loads that ended and keeps the progress messages. */
	public static class Listener implements MilanTaskRunnerManager.LoadingDataListener {
		/**
		 * Tests wait until it equals the number of loads they started with this listener.
		 */
		public int done;
		public final List<String> messages = new ArrayList<String>();

		public void onPreExecute() { }

		public void onProgressUpdate(String message) { messages.add(message); }

		public void onPostExecute() { done++; }
	}

	/** The device has no location fix. */
	protected void noFix() {
		// Dropping both the loader and the last GPS fix means the next getInstance starts without
		// a location.
		LocationLoader.destroyInstance();
		shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE)).setLastKnownLocation(LocationManager.GPS_PROVIDER, null);
	}

	/** Stops the server, as when it is out of reach; the next test's setup, or start(), starts it again. */
	protected static void stopServer() {
		// The replacement server keeps its state in a map stored in the system properties. The
		// HttpServer is removed from that map and stopped with no delay, so later requests find no
		// server.
		@SuppressWarnings("unchecked")
		Map<String, Object> state = (Map<String, Object>) System.getProperties().get("replacement.server");
		((HttpServer) state.remove("server")).stop(0);
	}

	/**
	 * Maps each element, so a list of objects can be compared with a list of ids, names or URLs.
	 */
	protected static <T, V> List<V> each(List<T> list, Function<T, V> value) {
		return list.stream().map(value).collect(Collectors.toList());
	}

	/** Runs the main looper until the condition holds, for thirty seconds at most: the
	 * loads share AsyncTask's serial executor with those an earlier test left running. */
	protected static void waitFor(BooleanSupplier done) throws InterruptedException {
		// The deadline is 30000 ms after the call. Each pass runs the pending main looper work,
		// then sleeps 10 ms so background threads can progress. Once the deadline passes, the loop
		// fails with "timed out".
		long end = System.currentTimeMillis() + 30000;
		while (!done.getAsBoolean()) {
			assertTrue("timed out", System.currentTimeMillis() < end);
			shadowOf(Looper.getMainLooper()).idle();
			Thread.sleep(10);
		}
	}
}
