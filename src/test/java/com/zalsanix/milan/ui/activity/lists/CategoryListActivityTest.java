/*
 * Robolectric tests for the category list, using open() and each() from ListScreenTest and the
 * replacement server's default data. The open() helper waits for the category load to stop and for
 * rows to show. rows() reads the row texts from the adapter, skipping the list's header. click()
 * clicks a row by its text and returns the intent it started, or null when the screen stayed in
 * place and showed child rows. The tests cover the root list, the no-network dialog, an empty
 * area, refresh, the tracking posts for the offer lists, drilling down, cached stores and back
 * navigation.
 */
package com.zalsanix.milan.ui.activity.lists;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.zalsanix.milan.api.managers.LocationsListsCacheManager;
import com.zalsanix.milan.api.pojo.Category;
import com.zalsanix.milan.api.pojo.Loc;
import com.zalsanix.milan.api.taskrunners.MilanTaskRunnerManager;
import com.zalsanix.milan.ui.R;
import com.zalsanix.milan.ui.activity.outofarea.OutOfAreaActivity;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;

import replacement.ReplacementServer;

/** J31-J37: the shopping categories. */
public class CategoryListActivityTest extends ListScreenTest {

	/**
	 * The root rows, in order, expected from the default server data.
	 */
	private static final List<String> ROOT = Arrays.asList("Time-limited offers", "Top ranked deals", "Local buzz", "Food and Drink",
			"Shopping", "Services");

	private CategoryListActivity activity;
	private ListView list;

	private void open() throws Exception {
		activity = open(CategoryListActivity.class, null);
		list = activity.findViewById(android.R.id.list);
		// Both conditions are needed: the load must have finished and the adapter must show at
		// least one row.
		waitFor(() -> !MilanTaskRunnerManager.getInstance(app).isLoadCategoriesRunning() && rows().size() > 0);
	}

	/** The rows' texts, the hidden no-network header left out. */
	private List<String> rows() {
		List<String> rows = new ArrayList<String>();
		// The loop starts after the header rows and ends at the adapter count, and a missing
		// adapter gives an empty list. Each row is freshly inflated through getView with no
		// recycled view.
		for (int i = list.getHeaderViewsCount(); list.getAdapter() != null && i < list.getAdapter().getCount(); i++)
			rows.add(((TextView) list.getAdapter().getView(i, null, list).findViewById(R.id.category_text)).getText().toString());
		return rows;
	}

	private Intent click(String row) {
		// A row's adapter position is its index among the texts plus the header count. For
		// example, "Local buzz" at index 2 with one header is position 3.
		int position = rows().indexOf(row) + list.getHeaderViewsCount();
		list.performItemClick(null, position, list.getAdapter().getItemId(position));
		// This is null when the click starts no activity, as when a parent category only replaces
		// the rows.
		return shadowOf(activity).getNextStartedActivity();
	}

	private String title() {
		return ((TextView) activity.findViewById(R.id.titleBarTitle)).getText().toString();
	}

	@Test
	public void categoriesLoadWhenNoneAreHeld() throws Exception {
		open();
		assertEquals("Categories", title());
		assertEquals(ROOT, rows());
		// The loading footer is hidden once the categories are shown.
		assertEquals(View.GONE, activity.findViewById(R.id.lyNextPage).getVisibility());
		assertEquals(View.VISIBLE, activity.findViewById(R.id.header_refresh_container).getVisibility());
	}

	@Test
	public void aNewCategoryListGivesTheRows() throws Exception {
		open();
		Category pizza = new Category();
		pizza.setName("Pizza");
		((com.zalsanix.milan.ui.adapters.CategoryListItemAdapter) ((android.widget.HeaderViewListAdapter) list.getAdapter()).getWrappedAdapter())
				.setCategoryList(new ArrayList<Category>(Arrays.asList(pizza)));
		assertEquals(Arrays.asList("Pizza"), rows());
		assertEquals(LocationsListActivity.class.getName(), click("Pizza").getComponent().getClassName());
	}

	@Test
	public void offlineShowsTheNoNetworkDialogOverTheHeldCategories() throws Exception {
		open();
		// The network is removed after a first load has filled the held categories, so the second
		// open() shows the dialog but still lists ROOT.
		shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
		open();
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("No network", shadowOf(dialog).getTitle());
		assertEquals("Campus News needs a network connection. Please connect and try again.", shadowOf(dialog).getMessage());
		assertEquals("Go back", dialog.getButton(AlertDialog.BUTTON_NEGATIVE).getText());
		// Position 0 is the no-network header row, which is shown while offline.
		assertEquals(View.VISIBLE, list.getAdapter().getView(0, null, list).getVisibility());
		assertEquals(ROOT, rows());
	}

	@Test
	public void anEmptyAreaOpensTheOutOfAreaScreen() throws Exception {
		// Empty town data gives no categories, so the screen closes and starts the out-of-area
		// screen instead.
		ReplacementServer.load("<town/>");
		activity = open(CategoryListActivity.class, null);
		waitFor(() -> activity.isFinishing());
		Intent next = shadowOf(activity).getNextStartedActivity();
		assertEquals(OutOfAreaActivity.class.getName(), next.getComponent().getClassName());
		OutOfAreaActivity outOfArea = open(OutOfAreaActivity.class, next);
		assertEquals("Shopping", ((TextView) outOfArea.findViewById(R.id.titleBarTitle)).getText());
		assertEquals("There is nothing here for your area yet. Please check back soon, or choose another location.",
				((TextView) outOfArea.findViewById(R.id.txt_message)).getText());
	}

	@Test
	public void refreshReloadsTheCategories() throws Exception {
		open();
		ReplacementServer.load("<town><category id=\"50\" name=\"Books\" order=\"1\"/>"
				+ "<store id=\"1\" cats=\"50\" name=\"Page One\" lat=\"41.001\" lng=\"-80\"/></town>");
		activity.findViewById(R.id.header_button_refresh).performClick();
		// The loading footer shows while the refresh runs, and the rows become just Books once it
		// ends.
		assertEquals(View.VISIBLE, activity.findViewById(R.id.lyNextPage).getVisibility());
		waitFor(() -> rows().equals(Arrays.asList("Books")));
	}

	@Test
	public void topRankedDealsOpenTheirListAndAreRecordedAsViewed() throws Exception {
		open();
		Intent next = click("Top ranked deals");
		assertEquals(OfferListActivity.class.getName(), next.getComponent().getClassName());
		waitFor(() -> ReplacementServer.posts("/tracks.xml").size() > 0);
		// Opening the list posts an offers_viewed track event for campaign 1, listing the offer
		// ids in the order the assert gives.
		assertTrue(ReplacementServer.posts("/tracks.xml").get(0).startsWith("<track><event>offers_viewed</event><campaign_id>1</campaign_id>"));
		assertTrue(ReplacementServer.posts("/tracks.xml").get(0).endsWith("<ids>501,505,503,506,512,502,508,509,504,507</ids></track>"));
	}

	@Test
	public void timeLimitedOffersOpenTheirList() throws Exception {
		open();
		Intent next = click("Time-limited offers");
		assertEquals(LimitedTimeOfferListActivity.class.getName(), next.getComponent().getClassName());
		waitFor(() -> ReplacementServer.posts("/tracks.xml").size() > 0);
		// This post carries category id -2 along with a shorter list of offer ids.
		assertTrue(ReplacementServer.posts("/tracks.xml").get(0).endsWith("<category_id>-2</category_id><ids>505,512,502,508</ids></track>"));
	}

	@Test
	public void localBuzzOpensItsPlaces() throws Exception {
		open();
		Intent next = click("Local buzz");
		assertEquals(LocationsListActivity.class.getName(), next.getComponent().getClassName());
		assertEquals("Local buzz", ((Category) next.getParcelableExtra("com.zalsanix.milan.api.pojo.Category")).getName());
		// The places are handed over under this extra key.
		ArrayList<Loc> places = next.getParcelableArrayListExtra("com.talisman.milan.api.pojo.m_locs");
		assertEquals(Arrays.asList("Island Grind", "Island Pie"), each(places, Loc::getName));
	}

	@Test
	public void aCategoryWithChildrenDrillsDownAndALeafOpensItsStores() throws Exception {
		open();
		// A parent category starts no activity; it retitles the screen and shows its children.
		assertNull(click("Food and Drink"));
		assertEquals("Food and Drink", title());
		assertEquals(Arrays.asList("Pizza", "Cafes"), rows());
		Intent next = click("Pizza");
		assertEquals(LocationsListActivity.class.getName(), next.getComponent().getClassName());
		assertEquals(11, ((Category) next.getParcelableExtra("com.zalsanix.milan.api.pojo.Category")).getId());
		// No stores are held for Pizza, so clicking it starts loading the list.
		assertTrue(MilanTaskRunnerManager.getInstance(app).isLoadingLocationsList());
	}

	@Test
	public void aLeafWhoseStoresAreCachedHandsThemOn() throws Exception {
		open();
		click("Food and Drink");
		Loc held = new Loc();
		held.setName("Held");
		// The stores are held under the key "10~12", so clicking Cafes passes them on and starts
		// no load.
		LocationsListsCacheManager.getInstance().addLocationDataSet("10~12", new ArrayList<Loc>(Arrays.asList(held)), null);
		Intent next = click("Cafes");
		ArrayList<Loc> places = next.getParcelableArrayListExtra("com.talisman.milan.api.pojo.m_locs");
		assertEquals(Arrays.asList("Held"), each(places, Loc::getName));
		assertTrue(!MilanTaskRunnerManager.getInstance(app).isLoadingLocationsList());
	}

	@Test
	public void backFromAChildListReturnsToTheRootThenCloses() throws Exception {
		open();
		click("Shopping");
		// The first back press returns from the child list to the root and keeps the screen open;
		// only the second press closes it.
		activity.onBackPressed();
		assertEquals(ROOT, rows());
		assertEquals("Categories", title());
		assertTrue(!activity.isFinishing());
		activity.onBackPressed();
		assertTrue(activity.isFinishing());
	}
}
