/*
 * Checks the city guide list against the replacement server's default town of 11 entries, so the
 * first page shows 10 rows and a drag to the bottom loads the 11th. Before each check the guide
 * manager's list is dropped. Each check then opens the screen and waits for the guide load to end
 * with the expected row count. Afterwards it waits for the banner so its image cannot arrive
 * during the next check, and assertOutOfArea is also used by the featured offers' tests.
 */
package com.zalsanix.milan.ui.activity.lists;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.zalsanix.milan.api.ServerTest;
import com.zalsanix.milan.api.app.MilanApp;
import com.zalsanix.milan.api.managers.GuideLocationsListManager;
import com.zalsanix.milan.api.pojo.GuideLocation;
import com.zalsanix.milan.api.taskrunners.MilanTaskRunnerManager;
import com.zalsanix.milan.ui.R;
import com.zalsanix.milan.ui.activity.location.GuideLocationShowActivity;
import com.zalsanix.milan.ui.activity.map.LocationsMapActivity;
import com.zalsanix.milan.ui.activity.outofarea.OutOfAreaActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowToast;
import replacement.ReplacementServer;

/** J79, J80: the city guide list, 11 entries near the device (pages of 10). */
public class GuideListActivityTest extends ServerTest {

	private MilanTaskRunnerManager tasks;
	private GuideListActivity guide;

	@Before
	public void noGuideYet() {
		// getInstance makes sure a manager exists before it is destroyed, so the screen starts
		// with no guide held from an earlier check.
		GuideLocationsListManager.getInstance();
		GuideLocationsListManager.destroyInstance();
		tasks = MilanTaskRunnerManager.getInstance(app);
	}

	private GuideListActivity open() {
		return guide = Robolectric.buildActivity(GuideListActivity.class).setup().get();
	}

	@After
	public void bannerShown() throws Exception {
		bannerSettled(guide);
	}

	/** Waits for the screen's banner, whose image would otherwise reach the next test's banner manager. */
	static void bannerSettled(ListAndBannerActivity screen) throws Exception {
		ImageView banner = screen.findViewById(R.id.bannerAds);
		// Settled means the banner load has ended and either no banner list came back, the image
		// has been drawn, or the banner is hidden.
		waitFor(() -> !screen.bannerManager.isLoadingOfferBanners()
				&& (!screen.bannerManager.getHasList() || banner.getDrawable() != null || banner.getVisibility() == View.GONE));
	}

	private LinearLayout rowsWhenLoaded(int count) throws Exception {
		LinearLayout rows = guide.findViewById(R.id.lyList);
		// Rows grow one page at a time, so waiting on the count as well as the flag makes sure the
		// page has been added to the layout.
		waitFor(() -> !tasks.isLoadingGuideLocations() && rows.getChildCount() == count);
		return rows;
	}

	private void dragToTheBottom(LinearLayout rows) {
		ScrollView list = guide.findViewById(R.id.svList);
		// Scrolls so the last row's bottom meets the view's bottom edge, at an offset equal to the
		// rows' bottom minus the visible height. The move event that follows lets the list's touch
		// handling see the new position and ask for the next page.
		list.scrollTo(0, rows.getBottom() - list.getHeight());
		list.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_MOVE, 1, 1, 0));
	}

	static String text(View row, int id) {
		return ((TextView) row.findViewById(id)).getText().toString();
	}

	/** A finger down and up on a row, as the rows open on release. */
	static void tap(View row) {
		row.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 1, 1, 0));
		row.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 1, 1, 0));
	}

	/**
	 * The title resource is expected in the int extra "title", and a missing extra reads as 0. The
	 * screen must also be finishing.
	 */
	static void assertOutOfArea(Activity screen, int title) {
		Intent next = shadowOf(screen).getNextStartedActivity();
		assertEquals(OutOfAreaActivity.class.getName(), next.getComponent().getClassName());
		assertEquals(title, next.getIntExtra("title", 0));
		assertTrue(screen.isFinishing());
	}

	@Test
	public void cityGuideWithDistancesAndPaging() throws Exception {
		open();
		LinearLayout rows = rowsWhenLoaded(10);
		assertEquals("City guide", ((TextView) guide.findViewById(R.id.titleBarTitle)).getText().toString());
		View first = rows.getChildAt(0);
		assertEquals("Geology Museum", text(first, R.id.toptext));
		assertEquals("1 College Green\nLarkfield, Eastmark 00101", text(first, R.id.bottomtext));
		assertEquals("0.09 mi", text(first, R.id.distance));
		assertEquals(View.VISIBLE, first.findViewById(R.id.imgDivider).getVisibility());
		// Only the page's last row, index 9 of 10, hides its divider.
		assertEquals(View.GONE, rows.getChildAt(9).findViewById(R.id.imgDivider).getVisibility());
		assertTrue(guide.findViewById(R.id.mapBttn).isShown());

		dragToTheBottom(rows);
		// The drag appends the 11th entry after the first ten, and the map button then hands all
		// 11 to the map.
		rowsWhenLoaded(11);
		assertEquals("Geology Museum", text(rows.getChildAt(0), R.id.toptext));
		assertEquals("Lighthouse", text(rows.getChildAt(10), R.id.toptext));
		guide.findViewById(R.id.mapBttn).performClick();
		Intent map = shadowOf(guide).getNextStartedActivity();
		assertEquals(LocationsMapActivity.class.getName(), map.getComponent().getClassName());
		assertEquals(11, map.getParcelableArrayListExtra("com.zalsanix.milan.m_guide_locs").size());

		guide.findViewById(R.id.header_button_refresh).performClick();
		// Refresh starts over from the first page.
		rowsWhenLoaded(10);
	}

	private static void loadTwentyThreePlaces() throws Exception {
		StringBuilder town = new StringBuilder("<town>");
		for (int i = 1; i <= 23; i++)
			town.append("<guide id=\"" + i + "\" name=\"Place " + i + "\" lat=\"" + (41 + i * 0.001) + "\" lng=\"-80\" updated=\"-1\"/>");
		ReplacementServer.load(town.append("</town>").toString());
	}

	@Test
	public void pagingGoesOnWhileThePagesAreFull() throws Exception {
		loadTwentyThreePlaces();
		open();
		LinearLayout rows = rowsWhenLoaded(10);
		dragToTheBottom(rows);
		rowsWhenLoaded(20);
		dragToTheBottom(rows);
		// The third page holds only 3 rows, fewer than a full page of 10, so paging ends there.
		rowsWhenLoaded(23);
		assertEquals("Place 23", text(rows.getChildAt(22), R.id.toptext));
	}

	@Test
	public void theGuideTheAppLoadedPagesOnAndIsShownAgainWhenReopened() throws Exception {
		loadTwentyThreePlaces();
		// a location chosen: the app loads the guide's first page with no screen open
		((MilanApp) app).reloadData();
		// The manager now holds the first page before any screen is open.
		waitFor(() -> GuideLocationsListManager.getInstance().getHasList() && !tasks.isLoadingGuideLocations());
		open();
		dragToTheBottom(rowsWhenLoaded(10));
		rowsWhenLoaded(20);
		bannerSettled(guide);
		// Reopening must show both held pages at once, 20 rows, and the next drag must load page 3
		// (Places 21 to 23) rather than page 2 again.
		guide.onBackPressed();
		open();
		LinearLayout rows = rowsWhenLoaded(20);
		dragToTheBottom(rows);
		rowsWhenLoaded(23);
		assertEquals("Place 21", text(rows.getChildAt(20), R.id.toptext));
		assertEquals("Place 23", text(rows.getChildAt(22), R.id.toptext));
	}

	@Test
	public void withoutALocationFixTheErrorIsToastedAndTheLoadEnds() throws Exception {
		noFix();
		open();
		// After noFix the load fails: the error is toasted, the next-page row is hidden and
		// refresh stays available.
		waitFor(() -> !tasks.isLoadingGuideLocations());
		assertTrue(ShadowToast.getTextOfLatestToast().startsWith("Error: "));
		assertEquals(View.GONE, guide.findViewById(R.id.lyNextPage).getVisibility());
		assertTrue(guide.findViewById(R.id.header_button_refresh).isShown());
	}

	@Test
	public void openAnEntry() throws Exception {
		open();
		// The third row opens the entry screen with that guide location as a parcelable extra.
		tap(rowsWhenLoaded(10).getChildAt(2));
		Intent entry = shadowOf(guide).getNextStartedActivity();
		assertEquals(GuideLocationShowActivity.class.getName(), entry.getComponent().getClassName());
		assertEquals("Town Library", ((GuideLocation) entry.getParcelableExtra(GuideLocationShowActivity.GUIDE_LOCATION)).get_name());
	}

	@Test
	public void openedWhileNewsAndEventsLoadShowsTheLoadedGuide() throws Exception {
		Listener loaded = new Listener();
		// The guide is loaded directly through the task manager, and a news-and-events load starts
		// before the screen opens. The screen must show the 10 loaded rows at once, with no
		// next-page row and refresh shown.
		tasks.startloadingGuideLocations(loaded, 0);
		waitFor(() -> loaded.done == 1);
		tasks.startloadingNewsEvents(null);
		open();
		assertEquals(10, ((LinearLayout) guide.findViewById(R.id.lyList)).getChildCount());
		assertEquals(View.GONE, guide.findViewById(R.id.lyNextPage).getVisibility());
		assertTrue(guide.findViewById(R.id.header_button_refresh).isShown());
	}

	@Test
	public void noEntryInTheAreaOpensOutOfArea() throws Exception {
		// An empty town has no entry in the area, so the screen finishes into the out-of-area
		// screen with the guide title.
		ReplacementServer.load("<town/>");
		open();
		waitFor(() -> guide.isFinishing());
		assertOutOfArea(guide, R.string.title_guide);
	}
}
