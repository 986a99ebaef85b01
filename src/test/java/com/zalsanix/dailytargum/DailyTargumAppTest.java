/*
 * Tests that rerun the application's onCreate on the Robolectric-created app before each test. Two
 * offer ids are stored in the coupon book and the LocationLoader singleton is dropped first, so
 * the restart builds everything anew. The tests then check the screen classes and locale the app
 * reports and the GPS listener it starts. They also check the coupon book and feed preloads, what
 * onLowMemory keeps, and what onTerminate tears down. Many of these results arrive from background
 * loads, so the tests poll with the inherited waitFor.
 */
package com.zalsanix.dailytargum;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.zalsanix.dailytargum.data.DTRssDataManager;
import com.zalsanix.milan.api.ServerTest;
import com.zalsanix.milan.api.app.MilanApp;
import com.zalsanix.milan.api.location.LocationLoader;
import com.zalsanix.milan.api.managers.FavoriteOffersListManager;
import com.zalsanix.milan.api.managers.LocationsListManager;
import com.zalsanix.milan.api.managers.OfferBannersManager;
import com.zalsanix.milan.api.pojo.Loc;
import com.zalsanix.milan.api.pojo.Offer;
import com.zalsanix.milan.api.taskrunners.MilanTaskRunnerManager;
import com.zalsanix.milan.ui.activity.radius.RadiusSelectActivity;
import com.zalsanix.milan.ui.activity.splash.StartupScreenActivity;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Locale;

import org.junit.Before;
import org.junit.Test;

/**
 * The process start of the app Robolectric created: the host made it before the server was up and
 * the device had a fix, so each test starts it again, as the OS would, on the server's town with
 * two offers saved in the coupon book.
 */
public class DailyTargumAppTest extends ServerTest {

	private MilanApp milan;
	private DTRssDataManager feeds;

	@Before
	public void startTheProcess() throws Exception {
		milan = (DailyTargumApp) app;
		// Each coupon book entry uses the offer id as both key and value; the preload is expected
		// to turn these into offers 502 and 506.
		app.getSharedPreferences(MilanApp.MILAN_COUPON_BOOK, 0).edit().putString("502", "502").putString("506", "506").commit();
		// Without this, onCreate would reuse the existing LocationLoader and not start listening
		// again.
		LocationLoader.destroyInstance();
		milan.onCreate();
		feeds = DTRssDataManager.getInstance();
	}

	private void waitForTheFeeds() throws Exception {
		// Both lists must be present and both image loads finished before the feeds count as
		// loaded.
		waitFor(() -> feeds.hasNewsList() && feeds.hasSportsList() && !feeds.isLoadNewsImagesRunning() && !feeds.isLoadSportsImagesRunning());
	}

	@Test
	public void startSetsTheScreensReadsTheFlagsAndListensForLocation() throws Exception {
		assertEquals(DTNewsAndSportsActivity.class, milan.getHomeActivityClass());
		assertEquals(RadiusSelectActivity.class, milan.getLocationSelectClass());
		assertEquals(StartupScreenActivity.class, milan.getStartupActivityClass());
		assertEquals(Locale.ENGLISH, milan.getAppLocale());
		LocationLoader loader = LocationLoader.getInstance(app);
		assertTrue(loader.isGPSListening());
		// The first location fix is already available right after start.
		assertEquals(41.0, loader.getCurrentLocation().getLatitude(), 1e-9);

		// the uses_* flags read at start decide what a data reload fetches
		MilanTaskRunnerManager tasks = MilanTaskRunnerManager.getInstance(app);
		milan.reloadData();
		// All four loads are running as soon as reloadData returns.
		assertTrue(tasks.isLoadCategoriesRunning() && tasks.isLoadingCampaignPictures() && tasks.isLoadingNewsEvents() && tasks.isLoadingGuideLocations());
		// The test waits for the loads to end so that none of them outlives this test.
		waitFor(() -> !tasks.isLoadCategoriesRunning() && !tasks.isLoadingCampaignPictures() && !tasks.isLoadingNewsEvents() && !tasks.isLoadingGuideLocations());
	}

	@Test
	public void startPreloadsTheSavedCouponBook() throws Exception {
		FavoriteOffersListManager book = FavoriteOffersListManager.getInstance(app, null);
		waitFor(() -> book.getHasList());
		// Maps each offer to its id; sorting follows because the loaded order is not fixed.
		List<Integer> ids = each(book.getOfferList(), Offer::getId);
		Collections.sort(ids);
		assertEquals(Arrays.asList(502, 506), ids);
		// 502 is a timed offer on the server; the coupon book shows none as timed
		assertEquals(Arrays.asList("false", "false"), each(book.getOfferList(), Offer::getTimed));
	}

	@Test
	public void startLoadsTheNewsAndSportsFeeds() throws Exception {
		waitForTheFeeds();
		assertEquals("Board approves new library hours", feeds.getNewsList().get(0).getTitle());
		assertEquals("Larkfield wins the derby", feeds.getSportsList().get(0).getTitle());
		// There is one news image address per article, so ten articles give ten addresses.
		assertEquals(10, feeds.getNewsImages().size());
		assertEquals("http://www.campusnews.example/images/sports.png", feeds.getSportsImages().get(0));
	}

	@Test
	public void lowMemoryKeepsOnlyTheSectionChosen() throws Exception {
		waitForTheFeeds();
		// A one-item location list is put in so the test can see it cleared.
		LocationsListManager.getInstance().setLocationList(new ArrayList<Loc>(Arrays.asList(new Loc())));
		app.onLowMemory();
		assertTrue(feeds.hasNewsList());
		// Low memory drops the sports list and the location list but keeps news, the section
		// chosen while the News setting is unset.
		assertFalse(feeds.hasSportsList());
		assertNull(LocationsListManager.getInstance().getLocationList());

		// With News set to false, a second low-memory call drops the news list as well.
		app.getSharedPreferences("DailyTargumSettings", 0).edit().putBoolean("News", false).commit();
		app.onLowMemory();
		assertFalse(feeds.hasNewsList());
	}

	@Test
	public void terminateTearsDownTheFeedsAndStopsLocation() throws Exception {
		waitForTheFeeds();
		LocationLoader loader = LocationLoader.getInstance(app);
		app.onTerminate();
		assertFalse(feeds.hasNewsList() || feeds.hasSportsList());
		assertFalse(loader.isGPSListening());
		// Terminating discards the feed manager, so getInstance builds a new one.
		assertNotSame(feeds, DTRssDataManager.getInstance());
		// the host terminates the app again when the test ends: it needs the banner manager
		OfferBannersManager.getInstance(app, null);
	}
}
