/*
 * Runs the MilanTaskRunnerManager loads and the tasks behind them against the replacement server,
 * then reads what they left in the singleton managers. Loads report through the listeners passed
 * to them or set on the runner, and each test waits on the count of ended loads. Paged loads
 * either replace a list or append to it. Missing location, missing strings or an unreachable
 * answer end with an error reported on the main thread.
 */
package com.zalsanix.milan.api.taskrunners;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.os.AsyncTask;
import android.os.Looper;

import com.zalsanix.milan.api.ServerTest;
import com.zalsanix.milan.api.managers.CampaignPicturesManager;
import com.zalsanix.milan.api.location.LocationLoader;
import com.zalsanix.milan.api.managers.CategoryListManager;
import com.zalsanix.milan.api.managers.FavoriteOffersListManager;
import com.zalsanix.milan.api.managers.GuideLocationsListManager;
import com.zalsanix.milan.api.managers.LimitedTimeOfferListManager;
import com.zalsanix.milan.api.managers.LocationsListManager;
import com.zalsanix.milan.api.managers.NewsEventsListManager;
import com.zalsanix.milan.api.managers.OfferBannersManager;
import com.zalsanix.milan.api.managers.OfferListManager;
import com.zalsanix.milan.api.managers.OfferLocationCacheManager;
import com.zalsanix.milan.api.pojo.CampaignPicture;
import com.zalsanix.milan.api.pojo.Category;
import com.zalsanix.milan.api.pojo.GuideLocation;
import com.zalsanix.milan.api.pojo.Loc;
import com.zalsanix.milan.api.pojo.NewsEvent;
import com.zalsanix.milan.api.pojo.Offer;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.junit.Test;

public class MilanTaskRunnerManagerTest extends ServerTest {

	@Test
	public void theCategoryBundleFillsItsManagers() throws Exception {
		Listener listener = new Listener();
		MilanTaskRunnerManager runner = MilanTaskRunnerManager.getInstance(app);
		// One category load fills four managers: categories, locations, top offers and limited
		// offers.
		runner.startGetCategories(listener);
		waitFor(() -> listener.done == 1);

		assertEquals(Arrays.asList(-2, -1, -3, 10, 20, 30), each(CategoryListManager.getInstance().getCategoryList(), Category::getId));
		// The tree nests Pizza and Cafes under its second entry, while the flat list holds every
		// category once.
		assertEquals(Arrays.asList("Pizza", "Cafes"), each(CategoryListManager.getInstance().getCategoryTree().get(1).getChildren(), Category::getName));
		assertEquals(Arrays.asList("Island Grind", "Island Pie"), each(LocationsListManager.getInstance().getLocationList(), Loc::getName));
		assertEquals(10, OfferListManager.getInstance().getOfferList().size());
		assertEquals(Arrays.asList(505, 512, 502, 508), each(LimitedTimeOfferListManager.getInstance().getLimitedTimeOfferList(), Offer::getId));
		// The runner records that the categories were refreshed.
		assertTrue(runner.hasCategoriesUpdated());
	}

	@Test
	public void offerPagesReplaceTheTopAndTheLimitedLists() throws Exception {
		Listener top = new Listener(), limited = new Listener();
		MilanTaskRunnerManager runner = MilanTaskRunnerManager.getInstance(app);
		// Page 1 replaces the list that the setup left behind, so only its two offers remain.
		runner.startLoadTopTenOffers(top, 1);
		waitFor(() -> top.done == 1);
		assertEquals(Arrays.asList(510, 511), each(OfferListManager.getInstance().getOfferList(), Offer::getId));

		runner.startLoadLimitedOffers(limited, 0);
		waitFor(() -> limited.done == 1);
		// The first limited offer is the one ending soonest.
		Offer soonest = LimitedTimeOfferListManager.getInstance().getLimitedTimeOfferList().get(0);
		assertEquals("Island pie half price", soonest.getHeadline());
		assertEquals("true", soonest.getTimed());
		// The time left is formatted as h:mm:ss; the pattern accepts 5:50:00 to 5:59:59, just
		// under six hours.
		assertTrue(soonest.getTime_left(), soonest.getTime_left().matches("5:5\\d:\\d\\d"));
	}

	@Test
	public void aCategoryPagesItsStoresNearestFirst() throws Exception {
		List<ArrayList<Loc>> pages = new ArrayList<ArrayList<Loc>>();
		// This listener gets each page's stores as the argument of onPostExecute.
		MilanTaskRunnerManager.LoadingLocationsListener listener = new MilanTaskRunnerManager.LoadingLocationsListener() {
			public void onPreExecute() { }

			public void onPostExecute(ArrayList<Loc> locations) { pages.add(locations); }
		};
		Category food = new Category();
		// Only the id matters to the locations load.
		food.setId(10);
		MilanTaskRunnerManager runner = MilanTaskRunnerManager.getInstance(app);
		// Page 0 holds ten stores, nearest to the setup fix first; page 1 holds the two that
		// remain.
		runner.startLoadLocationsList(listener, food, 0);
		waitFor(() -> pages.size() == 1);
		runner.startLoadLocationsList(listener, food, 1);
		waitFor(() -> pages.size() == 2);

		assertEquals(10, pages.get(0).size());
		Loc nearest = pages.get(0).get(0);
		assertEquals("Lantern Pizza", nearest.getName());
		// Each store's offers carry the category and the store's name.
		assertEquals(10, nearest.getOffers().get(0).getCategory_id());
		assertEquals("Lantern Pizza", nearest.getOffers().get(0).getLocation_name());
		assertEquals(Arrays.asList("Island Pie", "Tidewater Tea"), each(pages.get(1), Loc::getName));
	}

	@Test
	public void storesOfListedOffersAreCachedAndCleanedOut() throws Exception {
		Listener top = new Listener(), fetch = new Listener();
		MilanTaskRunnerManager.getInstance(app).startLoadTopTenOffers(top, 0);
		waitFor(() -> top.done == 1);
		Offer unlisted = new Offer();
		// An offer outside the top list, so its store is fetched too, and the cleaner later
		// removes it.
		unlisted.setLocation_id("3017");
		List<Object> offers = new ArrayList<Object>(OfferListManager.getInstance().getOfferList());
		offers.add(unlisted);
		// The task takes the offers as varargs of Object.
		MilanOfferLocationTask.getNewInstance(app, fetch).execute(offers.toArray());
		waitFor(() -> fetch.done == 1);

		OfferLocationCacheManager cache = OfferLocationCacheManager.getInstance();
		// The keys are compared in ascending id order, including 3017 from the extra offer.
		assertEquals(Arrays.asList(3001, 3002, 3003, 3006, 3007, 3009, 3012, 3013, 3016, 3017), new ArrayList<Integer>(cache.getOfferLocations().keySet()));
		Loc lantern = cache.getOfferLocations().get(3001);
		assertEquals(Arrays.asList(501, 502), each(lantern.getOffers(), Offer::getId));
		assertEquals(2, lantern.getImages().size());

		// The cleaner keeps the stores of listed offers (3001) and drops the rest (3017).
		MilanLocationCacheCleaner cleaner = new MilanLocationCacheCleaner();
		cleaner.execute();
		waitFor(() -> cleaner.getStatus() == AsyncTask.Status.FINISHED);
		assertTrue(cache.getOfferLocations().containsKey(3001));
		assertFalse(cache.getOfferLocations().containsKey(3017));
	}

	@Test
	public void aStoreFetchReplacedWhileRunningLeavesItsSuccessorShared() throws Exception {
		MilanOfferLocationTask first = MilanOfferLocationTask.getNewInstance(app, null);
		first.execute();
		// The second task is made while the first may still be running, replacing it as the shared
		// instance.
		MilanOfferLocationTask second = MilanOfferLocationTask.getNewInstance(app, null);
		waitFor(() -> first.getStatus() == AsyncTask.Status.FINISHED);

		// The first task's end does not take the shared slot back from its successor.
		assertSame(second, MilanOfferLocationTask.getInstance(app, null));
		// The shared task is dropped so later tests start without it.
		MilanOfferLocationTask.removeInstance();
	}

	@Test
	public void loadsOfAnAppWhoseStringsAreNotFoundEndWithAnError() throws Exception {
		// This application uses the test app's context but reports another package name; the
		// loaders made with it end with an error.
		Application elsewhere = new Application() {
			{ attachBaseContext(app); }

			public String getPackageName() { return "com.zalsanix.elsewhere"; }
		};
		Listener listener = new Listener();
		MilanTaskRunnerManager runner = MilanTaskRunnerManager.getInstance(app);
		// Loaders built directly report through the listeners set on the runner, so one listener
		// counts all three ends.
		runner.setCategoryListener(listener);
		runner.setTopTenOffersListener(listener);
		runner.setLimitedOffersListener(listener);
		new MilanCategoryLoader(elsewhere).execute();
		new MilanTopTenOfferLoader(elsewhere, 0).execute();
		new MilanLimitedOffersLoader(elsewhere, 0).execute();
		waitFor(() -> listener.done == 3);

		// All three loads end, but only one progress message, an error, reaches the shared
		// listener.
		assertEquals(1, listener.messages.size());
		assertTrue(listener.messages.get(0).startsWith("Error: "));
	}

	@Test
	public void campaignPicturesOfTheAreaComeInPositionOrder() throws Exception {
		Listener listener = new Listener();
		MilanTaskRunnerManager.getInstance(app).startLoadCampaignPictures(listener);
		waitFor(() -> listener.done == 1);

		List<CampaignPicture> slides = CampaignPicturesManager.getInstance().getCampaignPictureList();
		// Slides come in their position order.
		assertEquals(Arrays.asList("http://www.campusnews.example/shopping", "http://lantern-pizza.example/slices"), each(slides, CampaignPicture::getUrl));
		assertEquals("http://api.milan.example/images/slide.png", slides.get(0).getPhoto_url());
	}

	@Test
	public void newsAndEventsNotYetEndedComeWithTheirPlaces() throws Exception {
		Listener listener = new Listener();
		MilanTaskRunnerManager.getInstance(app).startloadingNewsEvents(listener);
		waitFor(() -> listener.done == 1);

		List<NewsEvent> events = NewsEventsListManager.getInstance().getNewsEventsList();
		assertEquals(Arrays.asList("Pizza Crawl", "Spring Jazz Night"), each(events, NewsEvent::get_headline));
		// The first event carries its two places.
		assertEquals(2, events.get(0).get_locations().size());
		assertNotNull(events.get(0).get_active_end_date());

		// The fixed location is switched on with no coordinates set in this test, and the reload
		// finds no events.
		LocationLoader.getInstance(app).setFixedLocation("");
		MilanTaskRunnerManager.getInstance(app).startloadingNewsEvents(listener);
		waitFor(() -> listener.done == 2);
		assertEquals(0, NewsEventsListManager.getInstance().getNewsEventsList().size());
		// The reload empties the list instead of keeping the earlier events, and has-list turns
		// false.
		assertFalse(NewsEventsListManager.getInstance().getHasList());
	}

	@Test
	public void guidePagesAppendToTheGuideList() throws Exception {
		Listener listener = new Listener();
		MilanTaskRunnerManager runner = MilanTaskRunnerManager.getInstance(app);
		runner.startloadingGuideLocations(listener, 0);
		waitFor(() -> listener.done == 1);
		// The same listener is used, so the second page is the second end.
		runner.startloadingGuideLocations(listener, 1);
		waitFor(() -> listener.done == 2);

		List<GuideLocation> guides = GuideLocationsListManager.getInstance().getGuideLocationsList();
		// Both pages are appended into one list of 11, with the lighthouse last.
		assertEquals(11, guides.size());
		assertEquals("Geology Museum", guides.get(0).getTitle());
		assertEquals(1, guides.get(0).get_location_images().size());
		assertNotNull(guides.get(0).get_updated_at());
		assertEquals("Lighthouse", guides.get(10).get_name());
	}

	@Test
	public void loadersWithoutALocationReportTheErrorOnTheMainThread() throws Exception {
		// Setup's loader is dropped and none is made, so every load starts without a location.
		LocationLoader.destroyInstance();
		List<String> onMain = new ArrayList<String>();
		Listener listener = new Listener() {
			public void onProgressUpdate(String message) {
				// Only messages delivered on the main looper are kept, cut at the first colon; for
				// example, "Error: x" becomes "Error".
				if (Looper.myLooper() == Looper.getMainLooper()) onMain.add(message.replaceAll(":.*", ""));
			}
		};
		MilanTaskRunnerManager runner = MilanTaskRunnerManager.getInstance(app);
		runner.startloadingGuideLocations(listener, 0);
		runner.startloadingNewsEvents(listener);
		runner.startLoadCampaignPictures(listener);
		FavoriteOffersListManager.getInstance(app, listener).startLoadingFavoriteOffers(new Object[] {"501"}, 1, 1);
		OfferBannersManager.getInstance(app, listener).startLoadingOfferBanners();
		// Five loads were started, so five messages are expected.
		waitFor(() -> onMain.size() == 5);

		// The loads finish in any order, so the messages are sorted before comparing.
		Collections.sort(onMain);
		assertEquals(Arrays.asList("Error", "Error", "Error", "Error Loading Favorites", "Error Loading Offer Banners"), onMain);
	}
}
