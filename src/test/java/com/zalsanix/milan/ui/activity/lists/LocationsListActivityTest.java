/*
 * Checks the store list screen for a category and for local buzz against the replacement server,
 * where the default town's Pizza category has six stores and helpers swap in other towns. Screens
 * are opened with a category parcelable in the intent. Loaded lists are held in
 * LocationsListsCacheManager under a parent~category key, "10~11" for Pizza under 10, which the
 * paging, handed-on and location checks read. Touches, header clicks and activity results drive
 * the screen, and tracked clicks are read back from the server's posts to /tracks.xml.
 */
package com.zalsanix.milan.ui.activity.lists;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ScrollView;
import android.widget.TextView;

import com.zalsanix.milan.api.app.MilanApp;
import com.zalsanix.milan.api.location.LocationLoader;
import com.zalsanix.milan.api.managers.LocationsListsCacheManager;
import com.zalsanix.milan.api.pojo.Category;
import com.zalsanix.milan.api.pojo.Loc;
import com.zalsanix.milan.api.taskrunners.MilanTaskRunnerManager;
import com.zalsanix.milan.ui.R;
import com.zalsanix.milan.ui.activity.location.LocationShowActivity;
import com.zalsanix.milan.ui.activity.map.LocationsMapActivity;
import com.zalsanix.milan.ui.activity.radius.RadiusSelectActivity;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import replacement.ReplacementServer;

/** J44-J49 (a category's stores, and local buzz), J29 and J30 from their header. */
public class LocationsListActivityTest extends ListScreenTest {

	/**
	 * Every town loaded here includes this category, so stores with cats 11 belong to the opened
	 * list.
	 */
	private static final String PIZZA = "<category id=\"11\" name=\"Pizza\"/>";

	private LocationsListActivity activity;
	private LinearLayout rows;

	private static Category category(int id, int parent, String name) {
		Category category = new Category();
		category.setId(id);
		// The parent id is held as a string.
		category.setParent_id(String.valueOf(parent));
		category.setName(name);
		return category;
	}

	private Intent intent(Category category) {
		return new Intent(app, LocationsListActivity.class).putExtra("com.zalsanix.milan.api.pojo.Category", category);
	}

	/** Opens Pizza's stores as a leaf category does, and waits for the load to end. */
	private void openPizza() throws Exception {
		open(intent(category(11, 10, "Pizza")));
		waitFor(() -> !MilanTaskRunnerManager.getInstance(app).isLoadingLocationsList());
	}

	private void open(Intent intent) {
		activity = open(LocationsListActivity.class, intent);
		// Re-read for every screen opened, since some checks open Pizza several times and need the
		// latest screen's rows.
		rows = activity.findViewById(R.id.lyList);
	}

	/** Each row as name | address | distance, and + when it shows the deal badge. */
	private List<String> rows() {
		List<String> texts = new ArrayList<String>();
		for (int i = 0; i < rows.getChildCount(); i++) {
			View row = rows.getChildAt(i);
			texts.add(((TextView) row.findViewById(R.id.toptext)).getText() + " | " + ((TextView) row.findViewById(R.id.bottomtext)).getText()
					+ " | " + ((TextView) row.findViewById(R.id.distance)).getText() + (row.findViewById(R.id.ivDeal).getVisibility() == View.VISIBLE ? " +" : ""));
		}
		return texts;
	}

	private static void touch(View view, int action) {
		long now = SystemClock.uptimeMillis();
		// Both event times are the current uptime, so each event carries a real timestamp.
		view.dispatchTouchEvent(MotionEvent.obtain(now, now, action, 1, 1, 0));
	}

	/** Twelve pizza stores going north from the device, 0.14 mi apart: seven within 1 mile. */
	private static void loadTwelveStores() throws Exception {
		StringBuilder town = new StringBuilder("<town>" + PIZZA);
		for (int i = 1; i <= 12; i++)
			town.append("<store id=\"" + i + "\" cats=\"11\" name=\"Store " + i + "\" lat=\"" + (41 + i * 0.002) + "\" lng=\"-80\"/>");
		ReplacementServer.load(town.append("</town>").toString());
	}

	@Test
	public void aCategorysStoresShowNearestFirst() throws Exception {
		openPizza();
		assertEquals("Pizza", ((TextView) activity.findViewById(R.id.titleBarTitle)).getText());
		// Nearest first; the + marks rows whose deal badge is visible, and only the last row's
		// divider is hidden.
		assertEquals(Arrays.asList("Lantern Pizza | 12 Mill Lane\nLarkfield, Eastmark 00101 | 0.14 mi +",
				"Red Oven | 4 Kiln Street\nLarkfield, Eastmark 00101 | 0.33 mi +",
				"Stone Deck Pizza | 30 Mill Lane\nLarkfield, Eastmark 00101 | 0.35 mi",
				"Slice Harbor | 1 Quay Road\nOmbrey, Eastmark 00102 | 3.21 mi +",
				"Crust and Co | 8 Baker Row\nOmbrey, Eastmark 00102 | 3.35 mi",
				"Island Pie | 22 Shore Walk\nOmbrey, Eastmark 00102 | 3.49 mi +"), rows());
		assertEquals(View.GONE, rows.getChildAt(5).findViewById(R.id.imgDivider).getVisibility());
		assertEquals(View.VISIBLE, activity.findViewById(R.id.header_map_container).getVisibility());
	}

	@Test
	public void theNextPageLoadsAtTheBottom() throws Exception {
		loadTwelveStores();
		openPizza();
		assertEquals(10, rows.getChildCount());
		ScrollView list = activity.findViewById(R.id.svList);
		// Scrolls past the last row, then sends a move so the list sees it is at the bottom and
		// loads page 2.
		list.scrollTo(0, rows.getBottom());
		touch(list, MotionEvent.ACTION_MOVE);
		waitFor(() -> rows.getChildCount() == 12);
		assertTrue(rows().get(11).startsWith("Store 12 |"));
		// Row 9 is no longer last, so its divider shows again, and the cache records page 2 for
		// key 10~11.
		assertEquals(View.VISIBLE, rows.getChildAt(9).findViewById(R.id.imgDivider).getVisibility());
		assertEquals(2, LocationsListsCacheManager.getInstance().getLocationListPageNumber("10~11"));
	}

	@Test
	public void aFailedNextPageAddsNoRows() throws Exception {
		loadTwelveStores();
		openPizza();
		// The server stops after the first page, so the next page fails and the ten rows stay as
		// they were.
		stopServer();
		ScrollView list = activity.findViewById(R.id.svList);
		list.scrollTo(0, rows.getBottom());
		touch(list, MotionEvent.ACTION_MOVE);
		waitFor(() -> !MilanTaskRunnerManager.getInstance(app).isLoadingLocationsList());
		assertEquals(10, rows.getChildCount());
	}

	@Test
	public void refreshReloadsTheStores() throws Exception {
		openPizza();
		// A single store 0.001 degrees north of the device, which works out to about 0.07 mi.
		ReplacementServer.load("<town>" + PIZZA + "<store id=\"1\" cats=\"11\" name=\"Dough Bros\" lat=\"41.001\" lng=\"-80\" address1=\"1 Main\""
				+ " city=\"Larkfield\" state=\"Eastmark\" zip=\"00101\"/></town>");
		activity.findViewById(R.id.header_button_refresh).performClick();
		waitFor(() -> rows().equals(Arrays.asList("Dough Bros | 1 Main\nLarkfield, Eastmark 00101 | 0.07 mi")));
	}

	@Test
	public void aStoreOpensAndItsClickIsTracked() throws Exception {
		openPizza();
		View row = rows.getChildAt(1);
		// Rows open on release, so a down comes before the up; the second row is the second
		// nearest store.
		touch(row, MotionEvent.ACTION_DOWN);
		touch(row, MotionEvent.ACTION_UP);
		Intent store = shadowOf(activity).getNextStartedActivity();
		assertEquals(LocationShowActivity.class.getName(), store.getComponent().getClassName());
		assertEquals("Red Oven", ((Loc) store.getParcelableExtra("com.zalsanix.milan.api.pojos.Loc")).getName());
		// The track is posted after the store screen starts, hence the wait. Its start and end
		// must carry the event name, campaign, category 11 and the ids.
		waitFor(() -> ReplacementServer.posts("/tracks.xml").size() > 0);
		String track = ReplacementServer.posts("/tracks.xml").get(0);
		assertTrue(track, track.startsWith("<track><event>location_click</event><campaign_id>1</campaign_id>"));
		assertTrue(track, track.endsWith("<category_id>11</category_id><ids>3002</ids></track>"));
	}

	@Test
	public void handedOnStoresShowWithoutALoadAndAreRecordedAsViewed() throws Exception {
		Loc held = new Loc();
		held.setId("7");
		held.setName("Held");
		ArrayList<Loc> stores = new ArrayList<Loc>(Arrays.asList(held));
		// The stores are held in the cache under 10~12 and also passed in the intent. The screen
		// must show them with no load running and still post a track with category 12 and store id
		// 7.
		LocationsListsCacheManager.getInstance().addLocationDataSet("10~12", stores, null);
		open(intent(category(12, 10, "Cafes")).putExtra("com.talisman.milan.api.pojo.m_locs", stores));
		assertFalse(MilanTaskRunnerManager.getInstance(app).isLoadingLocationsList());
		assertTrue(rows().get(0).startsWith("Held |"));
		waitFor(() -> ReplacementServer.posts("/tracks.xml").size() > 0);
		assertTrue(ReplacementServer.posts("/tracks.xml").get(0).endsWith("<category_id>12</category_id><ids>7</ids></track>"));
	}

	@Test
	public void theLocalBuzzInfoPanelOpensAndBackClosesIt() throws Exception {
		Loc place = new Loc();
		place.setName("Island Grind");
		// Category -3 under parent 0 shows the buzz bar and hides the banner.
		open(intent(category(-3, 0, "Local buzz")).putExtra("com.talisman.milan.api.pojo.m_locs", new ArrayList<Loc>(Arrays.asList(place))));
		assertEquals(View.VISIBLE, activity.findViewById(R.id.rlBuzz).getVisibility());
		assertEquals(View.GONE, activity.findViewById(R.id.bannerAds).getVisibility());
		ImageButton info = activity.findViewById(R.id.btnBuzzInfo);
		// The info button opens the panel and switches its icon to the touch drawable. The first
		// back closes the panel and restores the icon without finishing, and the second back
		// finishes.
		info.performClick();
		assertEquals(View.VISIBLE, activity.findViewById(R.id.svBuzzInfo).getVisibility());
		assertEquals(R.drawable.milan_lib_ui_header_info_button_small_blue_touch, shadowOf(info.getDrawable()).getCreatedFromResId());
		activity.onBackPressed();
		assertEquals(View.GONE, activity.findViewById(R.id.svBuzzInfo).getVisibility());
		assertEquals(R.drawable.milan_lib_ui_header_info_button_small_blue, shadowOf(info.getDrawable()).getCreatedFromResId());
		assertFalse(activity.isFinishing());
		activity.onBackPressed();
		assertTrue(activity.isFinishing());
	}

	@Test
	public void theLoadErrorAlertRetriesOrCancels() throws Exception {
		openPizza();
		// The alert is raised directly with an error text and must be titled Error. Its positive
		// button retries the load, which now finds the one swapped-in store, and its negative
		// button finishes the screen.
		activity.showAlert("Error: Try again or cancel");
		AlertDialog alert = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("Error", shadowOf(alert).getTitle());
		ReplacementServer.load("<town>" + PIZZA + "<store id=\"1\" cats=\"11\" name=\"Dough Bros\" lat=\"41.001\" lng=\"-80\"/></town>");
		alert.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		waitFor(() -> rows().size() == 1 && rows().get(0).startsWith("Dough Bros |"));
		activity.showAlert("Error: Try again or cancel");
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
		waitFor(() -> activity.isFinishing());
	}

	@Test
	public void aFailedLoadSaysNoMerchantsFoundAndCloses() throws Exception {
		// With the server stopped before opening, the load fails, and the screen toasts that no
		// merchants were found and finishes.
		stopServer();
		openPizza();
		assertEquals("No merchants found", ShadowToast.getTextOfLatestToast());
		assertTrue(activity.isFinishing());
	}

	@Test
	public void aNewLocationFromTheHeaderReloadsTheStoresThere() throws Exception {
		openPizza();
		activity.findViewById(R.id.header_button_home).performClick();
		// The home button starts the radius screen for a result. A fixed Ombrey location with a
		// 1-mile radius and an OK result must reload the list to the three Ombrey stores, and the
		// screen passes RESULT_OK on as its own result.
		ShadowActivity.IntentForResult select = shadowOf(activity).getNextStartedActivityForResult();
		assertEquals(RadiusSelectActivity.class.getName(), select.intent.getComponent().getClassName());
		LocationLoader loader = LocationLoader.getInstance(app);
		loader.setFixedLocation("1 Quay Road, Ombrey");
		loader.setFixedLat(41.041);
		loader.setFixedLng(-80.029);
		loader.setRadius(1);
		shadowOf(activity).receiveResult(select.intent, Activity.RESULT_OK, null);
		waitFor(() -> rows().size() == 3);
		assertEquals(Arrays.asList("Slice Harbor", "Crust and Co", "Island Pie"), each(rows(), row -> row.substring(0, row.indexOf(" |"))));
		assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
	}

	@Test
	public void aSmallerRadiusFromTheHeaderKeepsTheListOpenWithTheStoresInIt() throws Exception {
		loadTwelveStores();
		openPizza();
		activity.findViewById(R.id.header_button_home).performClick();
		ShadowActivity.IntentForResult select = shadowOf(activity).getNextStartedActivityForResult();
		// what the location screen's OK does for 1 mile: a reload of the app's data, then OK
		LocationLoader.getInstance(app).setRadius(1);
		((MilanApp) app).reloadData();
		shadowOf(activity).receiveResult(select.intent, Activity.RESULT_OK, null);
		MilanTaskRunnerManager tasks = MilanTaskRunnerManager.getInstance(app);
		waitFor(() -> !tasks.isLoadCategoriesRunning() && !tasks.isLoadingLocationsList());
		// Seven of the twelve stores lie within 1 mile, so the list stays open with those seven
		// instead of closing.
		assertEquals(7, rows().size());
		assertFalse(activity.isFinishing());
	}

	@Test
	public void aLocationChosenFromTheNewsFeaturedOrGuideHeaderDropsTheStoreLists() throws Exception {
		MilanTaskRunnerManager tasks = MilanTaskRunnerManager.getInstance(app);
		// Each round reopens Pizza so key 10~11 is cached again, then picks a location from the
		// other screen's header, which must drop that key.
		for (Class<? extends Activity> screen : Arrays.asList(OfferActivityListActivity.class, FeaturedOffersListActivity.class, GuideListActivity.class)) {
			openPizza();
			assertTrue(LocationsListsCacheManager.getInstance().containsKey("10~11"));
			Activity header = open(screen, new Intent(app, screen));
			header.findViewById(R.id.header_button_home).performClick();
			shadowOf(header).receiveResult(shadowOf(header).getNextStartedActivityForResult().intent, Activity.RESULT_OK, null);
			assertFalse(screen.getSimpleName(), LocationsListsCacheManager.getInstance().containsKey("10~11"));
			// The loads started by the header's result must end before the next round begins.
			waitFor(() -> !tasks.isLoadingNewsEvents() && !tasks.isLoadingCampaignPictures() && !tasks.isLoadingGuideLocations());
		}
	}

	@Test
	public void theMapShowsTheListsPlaces() throws Exception {
		openPizza();
		activity.findViewById(R.id.mapBttn).performClick();
		Intent map = shadowOf(activity).getNextStartedActivity();
		// The map intent is opened as a real screen so its place list can be read: six places,
		// each with the address on one comma-separated line and the distance below it.
		LocationsMapActivity mapScreen = open(LocationsMapActivity.class, map);
		ListView places = mapScreen.findViewById(R.id.map_view);
		assertEquals(6, places.getAdapter().getCount());
		View first = places.getAdapter().getView(0, null, places);
		assertEquals("Lantern Pizza", ((TextView) first.findViewById(android.R.id.text1)).getText());
		assertEquals("12 Mill Lane, Larkfield, Eastmark 00101\n0.14 mi", ((TextView) first.findViewById(android.R.id.text2)).getText());
	}
}
