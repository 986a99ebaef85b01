/*
 * Checks the time-limited offers list against the replacement server's default town. Each check
 * starts the offers load through the task manager, opens the screen through the shared list-screen
 * setup and reads the rows straight from the list's adapter. The expected rows hold headline,
 * subheading and hours:minutes left, so they don't depend on the seconds that pass while a check
 * runs.
 */
package com.zalsanix.milan.ui.activity.lists;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.AsyncTask;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.zalsanix.milan.api.managers.OfferLocationCacheManager;
import com.zalsanix.milan.api.pojo.Loc;
import com.zalsanix.milan.api.taskrunners.MilanOfferLocationTask;
import com.zalsanix.milan.api.taskrunners.MilanTaskRunnerManager;
import com.zalsanix.milan.ui.R;
import com.zalsanix.milan.ui.activity.location.LocationShowActivity;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

import replacement.ReplacementServer;

/** J41-J43: the time-limited offers. */
public class LimitedTimeOfferListActivityTest extends ListScreenTest {

	private LimitedTimeOfferListActivity activity;
	private ListView list;

	/** Opens the list while the offers load, as the categories' Time-limited offers row does. */
	private void open() throws Exception {
		MilanTaskRunnerManager.getInstance(app).startLoadLimitedOffers(null, 0);
		activity = open(LimitedTimeOfferListActivity.class, null);
		list = activity.findViewById(android.R.id.list);
		// Both an adapter and an ended load are needed before rows can be read.
		waitFor(() -> list.getAdapter() != null && !MilanTaskRunnerManager.getInstance(app).isLoadingLimitedOffers());
	}

	/** Each row as headline | subheading | time left, the hours and minutes only. */
	private List<String> rows() {
		List<String> rows = new ArrayList<String>();
		for (int i = 0; i < list.getAdapter().getCount(); i++) {
			View row = list.getAdapter().getView(i, null, list);
			String left = ((TextView) row.findViewById(R.id.timeleftvalue)).getText().toString();
			rows.add(((TextView) row.findViewById(R.id.toptext)).getText() + " | " + ((TextView) row.findViewById(R.id.bottomtext)).getText()
					+ " | " + left.substring(0, left.lastIndexOf(':')));
		}
		return rows;
	}

	@Test
	public void timedOffersShowTheTimeLeft() throws Exception {
		open();
		assertEquals("Time-limited offers", ((TextView) activity.findViewById(R.id.titleBarTitle)).getText());
		// Rows come in order of time left, and hours past a day stay counted as hours, as 119:59
		// shows.
		assertEquals(Arrays.asList("Island pie half price | Tonight only | 5:59", "Spring tune-up | This week | 23:59",
				"Free garlic knots | With any pie | 47:59", "Cold brew happy hour | Four to six | 119:59"), rows());
		assertEquals(View.VISIBLE, activity.findViewById(R.id.header_map_container).getVisibility());
	}

	@Test
	public void refreshReloadsTheOffers() throws Exception {
		open();
		ReplacementServer.load("<town><store id=\"1\" cats=\"50\" name=\"Page One\" lat=\"41.001\" lng=\"-80\">"
				+ "<offer id=\"9\" headline=\"Book hour\" subheading=\"Today\" timed=\"true\" start=\"-1\" end=\"0.5\"/></store></town>");
		activity.findViewById(R.id.header_button_refresh).performClick();
		waitFor(() -> rows().equals(Arrays.asList("Book hour | Today | 11:59")));
	}

	@Test
	public void anOfferOpensItsStore() throws Exception {
		open();
		list.performItemClick(null, 1, list.getAdapter().getItemId(1));
		// The store is looked up after the click, so the started activity can come later than the
		// click returns.
		waitFor(() -> shadowOf(activity).peekNextStartedActivity() != null);
		Intent store = shadowOf(activity).getNextStartedActivity();
		assertEquals(LocationShowActivity.class.getName(), store.getComponent().getClassName());
		assertEquals("Fenwick Bike Repair", ((Loc) store.getParcelableExtra("com.zalsanix.milan.api.pojos.Loc")).getName());
	}

	@Test
	public void anOfferWhoseStoreCannotBeFetchedOpensNothing() throws Exception {
		open();
		// The store lookup task must have stopped before the cache is dropped, so it cannot fill
		// the cache again. With the server down as well, the store cannot be fetched, an error is
		// toasted and nothing starts.
		waitFor(() -> MilanOfferLocationTask.getInstance(app, null).getStatus() != AsyncTask.Status.RUNNING);
		OfferLocationCacheManager.getInstance().destroyList();
		stopServer();
		list.performItemClick(null, 1, list.getAdapter().getItemId(1));
		waitFor(() -> ShadowToast.getTextOfLatestToast() != null);
		assertTrue(ShadowToast.getTextOfLatestToast().startsWith("Error: "));
		assertNull(shadowOf(activity).getNextStartedActivity());
	}
}
