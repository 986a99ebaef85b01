/*
 * Drives the news-and-events list screen against the replacement server and checks its rows, its
 * map and refresh buttons, opening one event, the no-fix error and the empty town. Loads run in
 * the background, so each test builds the activity and then polls the task runner manager's
 * loading flag, mostly together with the row count of R.id.lyList, before asserting. @Before drops
 * the NewsEventsListManager instance so no test sees an earlier test's events, and @After hands
 * the screen left in news to GuideListActivityTest.bannerSettled.
 */
package com.zalsanix.milan.ui.activity.lists;

import static com.zalsanix.milan.ui.activity.lists.GuideListActivityTest.assertOutOfArea;
import static com.zalsanix.milan.ui.activity.lists.GuideListActivityTest.tap;
import static com.zalsanix.milan.ui.activity.lists.GuideListActivityTest.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.AsyncTask;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.zalsanix.milan.api.ServerTest;
import com.zalsanix.milan.api.managers.NewsEventsListManager;
import com.zalsanix.milan.api.taskrunners.MilanTaskRunnerManager;
import com.zalsanix.milan.ui.R;
import com.zalsanix.milan.ui.activity.map.LocationsMapActivity;
import com.zalsanix.milan.ui.activity.offer.OfferActivityShowActivity;

import java.text.DateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;
import replacement.ReplacementServer;

/** J77, J78: the events of the stores near the device, the one running now first. */
public class OfferActivityListActivityTest extends ServerTest {

	private OfferActivityListActivity news;
	private LinearLayout rows;

	@Before
	public void noEventsYet() {
		// Dropping the manager makes each screen start a fresh load instead of showing a list kept
		// from an earlier test.
		NewsEventsListManager.getInstance();
		NewsEventsListManager.destroyInstance();
	}

	@After
	public void bannerShown() throws Exception {
		GuideListActivityTest.bannerSettled(news);
	}

	/**
	 * Both conditions are needed: with count 0 the row check holds from the start, so only the
	 * loading flag keeps the wait going until the load ends.
	 */
	private void openWhenLoaded(int count) throws Exception {
		news = Robolectric.buildActivity(OfferActivityListActivity.class).setup().get();
		rows = news.findViewById(R.id.lyList);
		waitFor(() -> !MilanTaskRunnerManager.getInstance(app).isLoadingNewsEvents() && rows.getChildCount() == count);
	}

	private static String day(double daysFromNow) {
		// For -0.2 the shift is 0.2 * 86400000 = 17280000 ms, 4.8 hours back, formatted in US long
		// style as the screen's dates are expected to read.
		return DateFormat.getDateInstance(DateFormat.LONG, Locale.US).format(new Date(System.currentTimeMillis() + (long) (daysFromNow * 86400000L)));
	}

	@Test
	public void newsAndEventsWithDatesAndDistances() throws Exception {
		openWhenLoaded(2);
		assertEquals("News and events", ((TextView) news.findViewById(R.id.titleBarTitle)).getText().toString());
		View crawl = rows.getChildAt(0);
		assertEquals("Pizza Crawl", text(crawl, R.id.toptext));
		// Row 0 is the running event: it began 0.2 days ago and ends 0.3 days from now.
		assertEquals("Starts: " + day(-0.2) + "\nEnds: " + day(0.3), text(crawl, R.id.bottomtext));
		assertEquals("0.14 mi", text(crawl, R.id.distance));
		assertEquals("Spring Jazz Night", text(rows.getChildAt(1), R.id.toptext));
		assertEquals(View.GONE, rows.getChildAt(1).findViewById(R.id.imgDivider).getVisibility());
		news.findViewById(R.id.mapBttn).performClick();
		Intent map = shadowOf(news).getNextStartedActivity();
		assertEquals(LocationsMapActivity.class.getName(), map.getComponent().getClassName());
		// Four map entries against two rows shows that the map's count is not taken from the rows.
		assertEquals(4, map.getParcelableArrayListExtra("com.zalsanix.milan.m_basic_locs").size());

		news.findViewById(R.id.header_button_refresh).performClick();
		// The flag is already true when performClick returns, so refresh starts its load
		// synchronously.
		assertTrue(MilanTaskRunnerManager.getInstance(app).isLoadingNewsEvents());
		waitFor(() -> !MilanTaskRunnerManager.getInstance(app).isLoadingNewsEvents());
		// Two rows again: a refresh replaces the rows instead of adding to them.
		assertEquals(2, rows.getChildCount());
	}

	@Test
	public void openAnEvent() throws Exception {
		openWhenLoaded(2);
		tap(rows.getChildAt(1));
		Intent started = shadowOf(news).getNextStartedActivity();
		assertEquals(OfferActivityShowActivity.class.getName(), started.getComponent().getClassName());
		OfferActivityShowActivity event = Robolectric.buildActivity(OfferActivityShowActivity.class, started).setup().get();
		assertEquals("Spring Jazz Night", ((TextView) event.findViewById(R.id.tv_news_event_title)).getText().toString());
		assertEquals("A jazz trio plays in both cafes.", ((TextView) event.findViewById(R.id.tv_news_event_description)).getText().toString());
	}

	@Test
	public void aLoadEndingBeforeTheScreenResumesStillShowsTheEvents() throws Exception {
		ActivityController<OfferActivityListActivity> opening = Robolectric.buildActivity(OfferActivityListActivity.class).create().start().postCreate(null);
		news = opening.get();
		// the load's background work ends before onResume, and its end reaches the screen after it
		CountDownLatch loaded = new CountDownLatch(1);
		// AsyncTask's serial executor runs tasks in queue order, so when this one counts down, the
		// background work queued before it has finished.
		AsyncTask.SERIAL_EXECUTOR.execute(loaded::countDown);
		assertTrue(loaded.await(30, TimeUnit.SECONDS));
		opening.resume();
		rows = news.findViewById(R.id.lyList);
		waitFor(() -> !MilanTaskRunnerManager.getInstance(app).isLoadingNewsEvents());
		assertEquals(2, rows.getChildCount());
		assertFalse(news.isFinishing());
	}

	@Test
	public void withoutALocationFixTheErrorIsToastedAndTheLoadEnds() throws Exception {
		noFix();
		// With no fix the load fails, so zero rows is the count awaited.
		openWhenLoaded(0);
		assertTrue(ShadowToast.getTextOfLatestToast().startsWith("Error: "));
		assertEquals(View.GONE, news.findViewById(R.id.lyNextPage).getVisibility());
		assertTrue(news.findViewById(R.id.header_button_refresh).isShown());
	}

	@Test
	public void noEventInTheAreaOpensOutOfArea() throws Exception {
		// A town with no stores yields no events, so the screen finishes itself rather than
		// showing an empty list.
		ReplacementServer.load("<town/>");
		news = Robolectric.buildActivity(OfferActivityListActivity.class).setup().get();
		waitFor(() -> news.isFinishing());
		assertOutOfArea(news, R.string.title_news_events);
	}
}
