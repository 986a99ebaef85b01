/*
 * Checks the top-ranked deals list: the test starts the top-ten load itself, as the categories
 * screen would, then opens the list and compares its rows, the map button's extras, a refresh
 * against new server data, a tap on a deal and the case with no deals. rows() renders every
 * adapter view so each row can be compared as one string.
 */
package com.zalsanix.milan.ui.activity.lists;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.zalsanix.milan.api.pojo.Loc;
import com.zalsanix.milan.api.pojo.Offer;
import com.zalsanix.milan.api.taskrunners.MilanTaskRunnerManager;
import com.zalsanix.milan.ui.R;
import com.zalsanix.milan.ui.activity.location.LocationShowActivity;
import com.zalsanix.milan.ui.activity.map.LocationsMapActivity;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

import replacement.ReplacementServer;

/** J38-J40: the top ranked deals. */
public class OfferListActivityTest extends ListScreenTest {

	private OfferListActivity activity;
	private ListView list;

	/** Opens the list while the top deals load, as the categories' Top ranked deals row does. */
	private void open() throws Exception {
		// Started before the screen exists; the screen shows whatever this load brings.
		MilanTaskRunnerManager.getInstance(app).startLoadTopTenOffers(null, 0);
		activity = open(OfferListActivity.class, null);
		list = activity.findViewById(android.R.id.list);
		// Waits for both the adapter and the end of loading before any row is read.
		waitFor(() -> list.getAdapter() != null && !MilanTaskRunnerManager.getInstance(app).isLoadingTopTenOffers());
	}

	/** Each row as headline | place | distance. */
	private List<String> rows() {
		List<String> rows = new ArrayList<String>();
		for (int i = 0; i < list.getAdapter().getCount(); i++) {
			// getView with a null convertView builds a fresh row for each position, so rows are
			// read without the list being laid out or scrolled.
			View row = list.getAdapter().getView(i, null, list);
			rows.add(((TextView) row.findViewById(R.id.toptext)).getText() + " | " + ((TextView) row.findViewById(R.id.bottomtext)).getText()
					+ " | " + ((TextView) row.findViewById(R.id.distance)).getText());
		}
		return rows;
	}

	@Test
	public void topDealsShowWithTheirPlacesAndDistances() throws Exception {
		open();
		assertEquals("Top ranked deals", ((TextView) activity.findViewById(R.id.titleBarTitle)).getText());
		// The distances are not in ascending order, so the list is not sorted by distance.
		assertEquals(Arrays.asList("Two slices for one | Lantern Pizza | 0.14 mi", "Island pie half price | Island Pie | 3.49 mi",
				"Family pie deal | Red Oven | 0.33 mi", "Second coffee free | Quill Cafe | 0.16 mi", "Spring tune-up | Fenwick Bike Repair | 3.11 mi",
				"Free garlic knots | Lantern Pizza | 0.14 mi", "Cold brew happy hour | Island Grind | 0.22 mi",
				"Ten percent off used books | Paper Moth Books | 0.33 mi", "Lunch slice and drink | Slice Harbor | 3.21 mi",
				"Pastry with any latte | Bean Lantern | 3.08 mi"), rows());
		assertEquals(View.VISIBLE, activity.findViewById(R.id.header_map_container).getVisibility());
		activity.findViewById(R.id.mapBttn).performClick();
		Intent map = shadowOf(activity).getNextStartedActivity();
		assertEquals(LocationsMapActivity.class.getName(), map.getComponent().getClassName());
		assertEquals("Top ranked deals", map.getStringExtra("MapTitle"));
		ArrayList<Offer> offers = map.getParcelableArrayListExtra("com.zalsanix.milan.m_offers");
		assertEquals(10, offers.size());
	}

	@Test
	public void refreshReloadsTheTopDeals() throws Exception {
		open();
		// Swaps the server's data after the first load, so only a fresh fetch can produce the
		// single new row.
		ReplacementServer.load("<town><store id=\"1\" cats=\"50\" name=\"Page One\" lat=\"41.001\" lng=\"-80\">"
				+ "<offer id=\"9\" headline=\"Two for one\" start=\"-1\" end=\"2\" rank=\"1\"/></store></town>");
		activity.findViewById(R.id.header_button_refresh).performClick();
		// Polled, because refresh loads in the background and the old rows must be replaced, not
		// kept.
		waitFor(() -> rows().equals(Arrays.asList("Two for one | Page One | 0.07 mi")));
	}

	@Test
	public void aDealOpensItsStore() throws Exception {
		open();
		list.performItemClick(null, 0, list.getAdapter().getItemId(0));
		// The store screen starts after a delay, so this polls peekNextStartedActivity, which
		// leaves the intent queued, and only then takes it with getNextStartedActivity.
		waitFor(() -> shadowOf(activity).peekNextStartedActivity() != null);
		Intent store = shadowOf(activity).getNextStartedActivity();
		assertEquals(LocationShowActivity.class.getName(), store.getComponent().getClassName());
		// Row 0's deal belongs to Lantern Pizza.
		assertEquals("Lantern Pizza", ((Loc) store.getParcelableExtra("com.zalsanix.milan.api.pojos.Loc")).getName());
	}

	@Test
	public void withNoTopDealsTheScreenSaysSoAndCloses() throws Exception {
		// Unlike open(), nothing starts the top-ten load first, so the screen has no deals, toasts
		// and is already finishing when setup returns.
		activity = open(OfferListActivity.class, null);
		assertEquals("There are no offers in this list", ShadowToast.getTextOfLatestToast());
		assertTrue(activity.isFinishing());
	}
}
