/*
 * Robolectric tests of the home screen against the stub server set up by ServerTest. They check
 * that the news list fills, that the sports button switches lists and is remembered, the
 * empty-feed message, the banner, and which options menu items appear. Feeds load in the
 * background, so the tests poll the inherited waitFor until the rows, the loading bar or the menu
 * reach the state being checked. Before the next test starts, the @After step waits for every feed
 * load, image load and list build to end. Otherwise that work would finish while the next test
 * runs.
 */
package com.zalsanix.dailytargum;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.os.AsyncTask;
import android.os.Looper;
import android.view.Menu;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.zalsanix.dailytargum.data.DTRssDataManager;
import com.zalsanix.dailytargum.data.DT_RssItem;
import com.zalsanix.milan.api.ServerTest;
import com.zalsanix.milan.api.app.MilanApp;
import com.zalsanix.milan.api.location.LocationLoader;
import com.zalsanix.milan.api.taskrunners.MilanTaskRunnerManager;
import com.zalsanix.milan.ui.activity.lists.CategoryListActivity;
import com.zalsanix.milan.ui.activity.lists.FavoriteOffersListActivity;
import com.zalsanix.milan.ui.activity.radius.RadiusSelectActivity;
import com.zalsanix.milan.ui.activity.web.WebSiteViewerActivity;

import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.junit.After;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;

import replacement.ReplacementServer;

/**
 * Home: the news and sports lists, the banner and the options menu, on the server's town.
 */
public class DTNewsAndSportsActivityTest extends ServerTest {

	/**
	 * Kept so a test can pause, stop and destroy the screen and then build a new one.
	 */
	private ActivityController<DTNewsAndSportsActivity> controller;
	private DTNewsAndSportsActivity home;
	/**
	 * The layout that holds one child view per article row.
	 */
	private LinearLayout rows;

	@After
	public void waitForTheBackgroundWork() throws Exception {
		// work left running would end after the app's terminate, in the next test: the banner's
		// image, and a list that waits for its images
		DTRssDataManager feeds = DTRssDataManager.getInstance();
		// Waits for four things: the banner image is cached, none of the four news and sports
		// loads is running, and populateListTask is either unset or has FINISHED. populateListTask
		// is read as an AsyncTask to get that status.
		waitFor(() -> home.bannerManager.containsCachedImageWithUrl("http://api.milan.example/images/banner.png")
				&& !feeds.isLoadNewsRunning() && !feeds.isLoadNewsImagesRunning() && !feeds.isLoadSportsRunning() && !feeds.isLoadSportsImagesRunning()
				&& (home.populateListTask == null || ((AsyncTask<?, ?, ?>) home.populateListTask).getStatus() == AsyncTask.Status.FINISHED));
	}

	private void open() {
		controller = Robolectric.buildActivity(DTNewsAndSportsActivity.class).setup();
		home = controller.get();
		rows = home.findViewById(R.id.lyList);
	}

	/**
	 * A page counts as complete only when all three hold: 10 rows, the expected first title, and
	 * the next-page bar hidden. Rows can already exist from an earlier list while the bar still
	 * shows loading.
	 */
	private void waitForRows(String first) throws Exception {
		waitFor(() -> rows.getChildCount() == 10 && text(0, R.id.toptext).equals(first)
				&& home.findViewById(R.id.lyNextPage).getVisibility() == View.GONE);
	}

	private String text(int row, int id) {
		View item = rows.getChildAt(row);
		// Returns "" for a row that does not exist yet, so a polled condition compares strings
		// instead of throwing while the list is still empty.
		return item == null ? "" : ((TextView) item.findViewById(id)).getText().toString();
	}

	private String loading() {
		// The next-page button's label shows the loading state, for example "Please wait,
		// Retrieving data" or text starting with "Populating List".
		return ((Button) home.findViewById(R.id.btnNextPage)).getText().toString();
	}

	private Menu menu() {
		// Builds a fresh menu and lets the activity prepare it, so each call shows which items the
		// screen would offer at that moment.
		Menu menu = new RoboMenu(home);
		home.onPrepareOptionsMenu(menu);
		return menu;
	}

	@Test
	public void homeShowsTheNewsArticles() throws Exception {
		open();
		waitForRows("Board approves new library hours");
		// The date line must look like "Ddd, Mmm dd, yyyy hh:mm" followed by at least one more
		// character.
		assertTrue(text(0, R.id.middletext).matches("\\w{3}, \\w{3} \\d{2}, \\d{4} \\d{2}:\\d{2} .+"));
		assertEquals("The library opens until midnight from next week.", text(0, R.id.bottomtext).trim());
		assertEquals("Market hall repairs finished", text(9, R.id.toptext));
		// the thumbnail replaces the placeholder
		ImageView icon = rows.getChildAt(0).findViewById(R.id.icon);
		// Done once the icon's drawable is no longer the one created from the black-and-white
		// placeholder resource.
		waitFor(() -> shadowOf(icon.getDrawable()).getCreatedFromResId() != R.drawable.appicon_square_bw);
		assertEquals(View.GONE, home.findViewById(R.id.imgDebug).getVisibility());
	}

	@Test
	public void everyRowIsAddedWhileTheScreenLagsBehind() throws Exception {
		open();
		waitFor(() -> loading().startsWith("Populating List"));
		// the UI thread is busy while the other rows are built
		Thread.sleep(1000);
		waitForRows("Board approves new library hours");
	}

	@Test
	public void anEmptyFeedSaysItMayBeOutOfService() throws Exception {
		String data = new String(Files.readAllBytes(Paths.get("stubs/server/data.xml")), "UTF-8");
		// Deletes every line that starts with "<article ", so the server returns a feed with no
		// items.
		ReplacementServer.load(data.replaceAll("<article [^\n]*\n", ""));
		open();
		waitFor(() -> "Rss feed may be out of service at this time. Please try again later.".equals(ShadowToast.getTextOfLatestToast()));
		assertEquals(0, rows.getChildCount());
		// With no items the loading bar is hidden again instead of staying on screen.
		assertEquals(View.GONE, home.findViewById(R.id.lyNextPage).getVisibility());
	}

	@Test
	public void debugModeShowsTheDebugMark() {
		((MilanApp) app).setIsDebugMode(true);
		open();
		assertEquals(View.VISIBLE, home.findViewById(R.id.imgDebug).getVisibility());
	}

	@Test
	public void sportsButtonSwitchesTheListAndIsRemembered() throws Exception {
		open();
		waitForRows("Board approves new library hours");
		Button sports = home.findViewById(R.id.btnSports);
		sports.performClick();
		assertEquals(View.VISIBLE, home.findViewById(R.id.lyNextPage).getVisibility());
		assertEquals("Please wait, Retrieving data", loading());
		waitForRows("Larkfield wins the derby");
		assertEquals(1706629133, ((ColorDrawable) sports.getBackground()).getColor());

		// Tears the screen down completely. The new screen must start on sports, so the choice was
		// kept outside the activity.
		controller.pause().stop().destroy();
		open();
		waitForRows("Larkfield wins the derby");
	}

	@Test
	public void sportsChosenWhileTheNewsLoadShowsTheSportsAlone() throws Exception {
		// the loads run one after the other, as AsyncTask runs them, each when the test says
		List<Runnable> tasks = new ArrayList<Runnable>();
		// AsyncTasks are collected instead of run. The loop then runs them in order and idles the
		// main looper after each, so each task's results are posted before the next task starts.
		// Tasks queued during the loop are run as well.
		ShadowPausedAsyncTask.overrideExecutor(tasks::add);
		int toasts = ShadowToast.shownToastCount();
		open();
		home.findViewById(R.id.btnSports).performClick();
		while (!tasks.isEmpty()) {
			tasks.remove(0).run();
			shadowOf(Looper.getMainLooper()).idle();
		}
		waitForRows("Larkfield wins the derby");
		// The news load that was overtaken must not surface as an error toast.
		assertEquals("no error shown", toasts, ShadowToast.shownToastCount());
	}

	@Test
	public void refreshFromTheMenuShowsTheNewArticles() throws Exception {
		open();
		waitForRows("Board approves new library hours");
		String data = new String(Files.readAllBytes(Paths.get("stubs/server/data.xml")), "UTF-8");
		// Inserts a new article ahead of article 101 in the server data. After the refresh it is
		// expected as the first row.
		ReplacementServer.load(data.replace("<article id=\"101\"",
				"<article id=\"100\" section=\"news\" title=\"Late result\" date=\"-0.1\" summary=\"Just in.\"><p>Just in.</p></article>\n<article id=\"101\""));
		assertEquals("Refresh News", menu().findItem(R.id.menu_app_refresh).getTitle());
		shadowOf(home).clickMenuItem(R.id.menu_app_refresh);
		waitForRows("Late result");
	}

	@Test
	public void tappingARowOpensItsArticle() throws Exception {
		open();
		waitForRows("Board approves new library hours");
		View row = rows.getChildAt(1);
		// The row is tapped with a raw down and up touch pair at (1,1) rather than performClick;
		// row 1 is the second article.
		row.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 1, 1, 0));
		row.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 1, 1, 0));
		Intent details = shadowOf(home).getNextStartedActivity();
		assertEquals(DTRssItemDetails.class.getName(), details.getComponent().getClassName());
		// The article travels as a Serializable extra whose key is the DT_RssItem class name.
		DT_RssItem article = (DT_RssItem) details.getSerializableExtra("com.zalsanix.dailytargum.data.DT_RssItem");
		assertEquals("Student council elects a new chair", article.getTitle());
	}

	@Test
	public void bannerShowsAnOfferAndOpensItsPage() throws Exception {
		open();
		ImageButton banner = home.findViewById(R.id.bannerAds);
		waitFor(() -> banner.getVisibility() == View.VISIBLE && banner.getDrawable() != null);
		banner.performClick();
		Intent page = shadowOf(home).getNextStartedActivity();
		assertEquals(WebSiteViewerActivity.class.getName(), page.getComponent().getClassName());
		// The banner shows one of three offers, so any of their pages is accepted.
		assertTrue(Arrays.asList("http://www.campusnews.example/shopping", "http://quill-cafe.example/", "http://trail-outfitters.example/")
				.contains(page.getStringExtra(WebSiteViewerActivity.URL)));
	}

	@Test
	public void menuItemsOpenTheirScreens() throws Exception {
		open();
		home.findViewById(R.id.footer_button_menu).performClick();
		Map<Integer, Class<?>> screens = new LinkedHashMap<Integer, Class<?>>();
		screens.put(R.id.menu_app_photo, APP_PhotoShare.class);
		screens.put(R.id.menu_app_shopping, CategoryListActivity.class);
		screens.put(R.id.menu_app_radius, RadiusSelectActivity.class);
		screens.put(R.id.menu_app_coupon_book, FavoriteOffersListActivity.class);
		screens.put(R.id.menu_app_more, APP_LinksPage.class);
		// LinkedHashMap keeps the items in the order they were put in, so each click's started
		// screen is read in that same order.
		for (Map.Entry<Integer, Class<?>> item : screens.entrySet()) {
			assertTrue(shadowOf(home).clickMenuItem(item.getKey()));
			assertEquals(item.getValue().getName(), shadowOf(home).getNextStartedActivity().getComponent().getClassName());
		}
		// Choosing news and sports while already on home is handled but starts nothing.
		assertTrue(shadowOf(home).clickMenuItem(R.id.menu_app_news_sports));
		assertNull(shadowOf(home).getNextStartedActivity());
	}

	@Test
	public void menuOffersShoppingOnceCategoriesLoadAndTheLocationBefore() throws Exception {
		open();
		Menu menu = menu();
		// Before any categories load, the menu offers radius selection but not shopping.
		assertNull(menu.findItem(R.id.menu_app_shopping));
		assertNotNull(menu.findItem(R.id.menu_app_radius));

		MilanTaskRunnerManager tasks = MilanTaskRunnerManager.getInstance(app);
		// Shopping appears as soon as the categories load starts, and radius disappears.
		tasks.startGetCategories(null);
		menu = menu();
		assertNotNull(menu.findItem(R.id.menu_app_shopping));
		assertNull(menu.findItem(R.id.menu_app_radius));

		waitFor(() -> !tasks.isLoadCategoriesRunning());
		menu = menu();
		assertNotNull(menu.findItem(R.id.menu_app_shopping));
		assertNull(menu.findItem(R.id.menu_app_radius));
		// Once the load ends, the menu settles at six items.
		assertEquals(6, menu.size());
	}

	@Test
	public void closingHomeDropsTheFeedsAndStopsLocation() throws Exception {
		open();
		waitForRows("Board approves new library hours");
		controller.pause().stop().destroy();
		DTRssDataManager feeds = DTRssDataManager.getInstance();
		// Destroying home releases the news list and its images and stops GPS listening.
		assertFalse(feeds.hasNewsList() || feeds.hasNewsImages());
		assertFalse(LocationLoader.getInstance(app).isGPSListening());
	}
}
