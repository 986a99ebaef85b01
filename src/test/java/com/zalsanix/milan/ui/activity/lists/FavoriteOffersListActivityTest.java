/*
 * Robolectric tests for the coupon book, whose saved offers live as id-to-id entries in the
 * "MilanFavoriteOffers" preferences. Before each test, three ids are saved, the book is opened
 * from store 3001's menu, and the test waits for the rows to load. The server knows only two of
 * those offers, so the list shows two rows and the unknown id is removed from the preferences.
 * loaded() waits for the loading footer to hide and the row count to match, then lays the list out
 * so its child views exist for the checkbox and text checks. The edit tests select rows, answer
 * the delete confirmation dialog and check what remains saved. The remaining tests cover a failed
 * load, a refresh and opening an offer.
 */
package com.zalsanix.milan.ui.activity.lists;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.view.View;
import android.widget.CheckBox;
import android.widget.ListView;
import android.widget.TextView;

import com.zalsanix.milan.api.ServerTest;
import com.zalsanix.milan.api.managers.FavoriteOffersListManager;
import com.zalsanix.milan.api.pojo.Offer;
import com.zalsanix.milan.ui.R;
import com.zalsanix.milan.ui.activity.location.LocationShowActivity;
import com.zalsanix.milan.ui.activity.location.LocationShowActivityTest;
import com.zalsanix.milan.ui.activity.offer.OfferShowActivity;
import com.zalsanix.milan.ui.activity.outofarea.OutOfAreaActivity;

import java.util.Arrays;
import java.util.HashSet;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import replacement.ReplacementServer;

/** J65-J68: the coupon book, opened from a store's menu, refreshed, edited and opening its offers. */
public class FavoriteOffersListActivityTest extends ServerTest {

	private SharedPreferences saved;
	private FavoriteOffersListActivity screen;
	private ListView list;

	@Before
	public void openFromAStoreMenu() throws Exception {
		saved = app.getSharedPreferences("MilanFavoriteOffers", 0);
		// Offer 514 is saved here although the server lacks it, so the load should drop it.
		saved.edit().putString("502", "502").putString("513", "513").putString("514", "514").commit();
		LocationShowActivity store = LocationShowActivityTest.openStore(app, 3001);
		shadowOf(store).clickMenuItem(R.id.menu_app_coupon_book);
		screen = Robolectric.buildActivity(FavoriteOffersListActivity.class, shadowOf(store).getNextStartedActivity()).setup().get();
		list = (ListView) screen.findViewById(android.R.id.list);
		// Two rows, not three, because only 502 and 513 come back from the server.
		loaded(2);
	}

	private void loaded(int rows) throws InterruptedException {
		waitFor(() -> screen.findViewById(R.id.lyNextPage).getVisibility() == View.GONE && list.getAdapter() != null
				&& list.getAdapter().getCount() == rows);
		// A fixed 480 by 800 measure and layout creates the row views, so getChildAt returns real
		// rows.
		list.measure(480, 800);
		list.layout(0, 0, 480, 800);
	}

	private String row(int i, int id) {
		return ((TextView) list.getChildAt(i).findViewById(id)).getText().toString();
	}

	private void check(int i, boolean on) {
		((CheckBox) list.getChildAt(i).findViewById(R.id.ckbSelected)).setChecked(on);
	}

	private void click(int id) {
		screen.findViewById(id).performClick();
		// Idling runs the UI work that the click posts before the test reads any view state.
		shadowOf(Looper.getMainLooper()).idle();
	}

	private void answerDelete(int button) {
		click(R.id.btn_delete_selected);
		// The delete button raises a confirmation dialog, and the given button answers it.
		ShadowAlertDialog.getLatestAlertDialog().getButton(button).performClick();
		shadowOf(Looper.getMainLooper()).idle();
	}

	private int visibility(int id) {
		return screen.findViewById(id).getVisibility();
	}

	@Test
	public void listsTheSavedOffersAndForgetsThoseTheServerNoLongerHas() {
		assertEquals("Coupon book", ((TextView) screen.findViewById(R.id.titleBarTitle)).getText().toString());
		assertEquals("Free garlic knots", row(0, R.id.toptext));
		assertEquals("Lantern Pizza", row(0, R.id.bottomtext));
		assertEquals("0.14 mi", row(0, R.id.distance));
		assertEquals("Trail map free with boots", row(1, R.id.toptext));
		assertEquals(new HashSet<String>(Arrays.asList("502", "513")), saved.getAll().keySet());
		assertEquals(View.VISIBLE, visibility(R.id.header_map_container));
		assertEquals(View.VISIBLE, visibility(R.id.header_edit_container));
	}

	@Test
	public void aFailedLoadKeepsTheSavedOffersForALaterLoad() throws Exception {
		// the app started afresh, with the server out of reach
		FavoriteOffersListManager.destroyInstance();
		stopServer();
		// Built without an intent, the screen still loads the favourites on its own.
		screen = Robolectric.buildActivity(FavoriteOffersListActivity.class).setup().get();
		list = (ListView) screen.findViewById(android.R.id.list);
		waitFor(() -> !FavoriteOffersListManager.getInstance(app, null).isLoadingFavoriteOffers());
		assertTrue(ShadowToast.getTextOfLatestToast().startsWith("Error Loading Favorites: "));
		assertEquals(View.GONE, visibility(R.id.lyNextPage));
		assertFalse(screen.isFinishing());
		// The failed load must leave the saved ids untouched so that the refresh below can list
		// them again.
		assertEquals(new HashSet<String>(Arrays.asList("502", "513")), saved.getAll().keySet());
		ReplacementServer.start();
		screen.findViewById(R.id.header_button_refresh).performClick();
		loaded(2);
	}

	@Test
	public void refreshReloadsAndAsksToWaitWhileLoading() throws Exception {
		screen.findViewById(R.id.header_button_refresh).performClick();
		assertEquals(View.VISIBLE, visibility(R.id.lyNextPage));
		// Asking for the coupon book during a reload only shows a toast and starts nothing.
		shadowOf(screen).clickMenuItem(R.id.menu_app_coupon_book);
		assertEquals("Please wait, updating the list", ShadowToast.getTextOfLatestToast());
		assertNull(shadowOf(screen).getNextStartedActivity());
		loaded(2);
		assertEquals(View.VISIBLE, visibility(R.id.header_refresh_container));
	}

	@Test
	public void editSelectsAndDeletesTheCheckedOffersAfterYes() throws Exception {
		click(R.id.header_button_edit_offers);
		assertEquals(View.VISIBLE, visibility(R.id.lyEditControls));
		assertEquals(View.GONE, visibility(R.id.header_refresh_container));
		CheckBox all = (CheckBox) screen.findViewById(R.id.ckb_select_all);
		all.setChecked(true);
		// Laying the rows out again shows the select-all state on each row's checkbox.
		loaded(2);
		assertTrue(((CheckBox) list.getChildAt(1).findViewById(R.id.ckbSelected)).isChecked());
		check(0, false);
		// Unchecking any single row clears select-all.
		assertFalse(all.isChecked());
		// Answering No deletes nothing, and both ids stay saved.
		answerDelete(AlertDialog.BUTTON_NEGATIVE);
		assertEquals(2, saved.getAll().size());
		answerDelete(AlertDialog.BUTTON_POSITIVE);
		// After Yes only the checked row, offer 513, is deleted; the list reloads with one row and
		// edit mode ends.
		assertEquals(new HashSet<String>(Arrays.asList("502")), saved.getAll().keySet());
		loaded(1);
		assertEquals("Free garlic knots", row(0, R.id.toptext));
		assertEquals(View.GONE, visibility(R.id.lyEditControls));
		click(R.id.header_button_edit_offers);
		assertEquals(View.VISIBLE, visibility(R.id.lyEditControls));
	}

	@Test
	public void aRecycledRowKeepsTheSelectionOfItsEarlierOffer() throws Exception {
		click(R.id.header_button_edit_offers);
		check(0, true);
		com.zalsanix.milan.ui.adapters.OfferAdapter rows = (com.zalsanix.milan.ui.adapters.OfferAdapter) list.getAdapter();
		// Row 0's view is reused for row 1. The selection stays with offer 502 instead of
		// following the view.
		rows.getView(1, rows.getView(0, null, list), list);
		assertEquals(Arrays.asList("502"), rows.getSelectedOffers());
	}

	@Test
	public void deletingEveryOfferOpensTheEmptyBook() throws Exception {
		click(R.id.header_button_edit_offers);
		((CheckBox) screen.findViewById(R.id.ckb_select_all)).setChecked(true);
		answerDelete(AlertDialog.BUTTON_POSITIVE);
		// Deleting every offer closes the book and opens the out-of-area screen with the
		// coupon_book flag set.
		waitFor(() -> screen.isFinishing());
		Intent empty = shadowOf(screen).getNextStartedActivity();
		assertEquals(OutOfAreaActivity.class.getName(), empty.getComponent().getClassName());
		assertTrue(empty.getBooleanExtra("coupon_book", false));
		assertTrue(saved.getAll().isEmpty());
	}

	@Test
	public void opensASavedOfferButNotWhileEditing() throws Exception {
		click(R.id.header_button_edit_offers);
		list.performItemClick(list.getChildAt(1), 1, 1);
		// While editing, a row click opens nothing; the second edit click leaves edit mode.
		assertNull(shadowOf(screen).getNextStartedActivity());
		click(R.id.header_button_edit_offers);
		list.performItemClick(list.getChildAt(1), 1, 1);
		Intent offer = shadowOf(screen).getNextStartedActivity();
		assertEquals(OfferShowActivity.class.getName(), offer.getComponent().getClassName());
		// Row 1 is offer 513, which is passed to the offer screen as a serializable extra.
		assertEquals(513, ((Offer) offer.getSerializableExtra("com.zalsanix.milan.api.pojos.Offer")).getId());
		// The click also posts exactly one offer_click track event naming offer 513.
		waitFor(() -> ReplacementServer.posts("/tracks.xml").size() == 1);
		assertTrue(ReplacementServer.posts("/tracks.xml").get(0).contains("<event>offer_click</event>"));
		assertTrue(ReplacementServer.posts("/tracks.xml").get(0).contains("<ids>513</ids>"));
	}
}
