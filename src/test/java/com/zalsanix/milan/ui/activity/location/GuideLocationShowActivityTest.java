/*
 * Loads the city guide's first page through the task runner before each test, then opens the guide
 * entry screen with single entries from it and checks the shown texts, the rows hidden for missing
 * data, the picture gallery, the screens each row starts and the three share choices. Entries are
 * picked by index from the shared guide list, and one test edits an entry before opening it. click
 * consumes the started intent, so each call returns only what its own click started.
 */
package com.zalsanix.milan.ui.activity.location;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.os.Looper;
import android.view.View;
import android.widget.Gallery;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.zalsanix.milan.api.ServerTest;
import com.zalsanix.milan.api.managers.GuideLocationsListManager;
import com.zalsanix.milan.api.pojo.GuideLocation;
import com.zalsanix.milan.api.taskrunners.MilanTaskRunnerManager;
import com.zalsanix.milan.ui.R;
import com.zalsanix.milan.ui.activity.facebook.FacebookShareActivity;
import com.zalsanix.milan.ui.activity.map.LocationsMapActivity;
import com.zalsanix.milan.ui.activity.twitter.TwitterAuthActivity;
import com.zalsanix.milan.ui.activity.web.WebSiteViewerActivity;

import java.text.DateFormat;
import java.time.Duration;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;

/** J81, J82: a city guide entry as the guide list sends it, from the server's first page. */
public class GuideLocationShowActivityTest extends ServerTest {

	private List<GuideLocation> guide;

	@Before
	public void loadTheGuide() throws Exception {
		GuideLocationsListManager.getInstance();
		// Dropped first so the load below fills a fresh list, not an earlier test's.
		GuideLocationsListManager.destroyInstance();
		Listener loaded = new Listener();
		MilanTaskRunnerManager.getInstance(app).startloadingGuideLocations(loaded, 0);
		// The load is asynchronous; the listener's done count reaching 1 marks that it has ended.
		waitFor(() -> loaded.done == 1);
		guide = GuideLocationsListManager.getInstance().getGuideLocationsList();
	}

	private GuideLocationShowActivity open(GuideLocation entry) {
		// The entry travels as an intent extra under GUIDE_LOCATION, as the guide list sends it.
		Intent intent = new Intent(app, GuideLocationShowActivity.class).putExtra(GuideLocationShowActivity.GUIDE_LOCATION, entry);
		return Robolectric.buildActivity(GuideLocationShowActivity.class, intent).setup().get();
	}

	private static String text(GuideLocationShowActivity entry, int id) {
		return ((TextView) entry.findViewById(id)).getText().toString();
	}

	/** Clicks a view and returns the screen it starts. */
	private static Intent click(GuideLocationShowActivity entry, int id) {
		entry.findViewById(id).performClick();
		return shadowOf(entry).getNextStartedActivity();
	}

	@Test
	public void viewAnEntry() throws Exception {
		GuideLocationShowActivity entry = open(guide.get(0));
		assertEquals("City guide", text(entry, R.id.titleBarTitle));
		assertEquals("Geology Museum", text(entry, R.id.tvGuideTitle));
		assertEquals("Rocks and fossils", text(entry, R.id.tv_guide_description));
		assertEquals("1 College Green\nLarkfield, Eastmark 00101", text(entry, R.id.tv_table_value_address));
		assertEquals("(555) 020-0001", text(entry, R.id.tv_table_value_phone));
		// Thirty days back: 30 * 86400000L = 2592000000 ms, computed in long because the product
		// is too large for an int.
		String updated = DateFormat.getDateInstance(DateFormat.LONG, Locale.US).format(new Date(System.currentTimeMillis() - 30 * 86400000L));
		assertEquals("Updated: " + updated, text(entry, R.id.tv_updated));
		assertTrue(entry.findViewById(R.id.rl_row_website).isShown());
		// One indicator dot per picture, and this entry has one picture.
		assertEquals(1, ((LinearLayout) entry.findViewById(R.id.gallery_page_indicator)).getChildCount());
		ImageView picture = ((Gallery) entry.findViewById(R.id.gallery_guide_images)).getChildAt(0).findViewById(R.id.idImage);
		// The picture is fetched in the background.
		waitFor(() -> picture.getDrawable() instanceof BitmapDrawable);
		// Advancing the main looper four seconds runs the delayed step that leaves the page strip
		// INVISIBLE.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(4));
		assertEquals(View.INVISIBLE, entry.findViewById(R.id.sv_gallery_pages).getVisibility());

		Intent call = click(entry, R.id.rl_row_phone);
		assertEquals(Intent.ACTION_CALL, call.getAction());
		// The number goes into the tel: URI exactly as it is shown.
		assertEquals("tel:(555) 020-0001", call.getDataString());
		assertEquals("http://geology-museum.example/", click(entry, R.id.rl_row_website).getStringExtra(WebSiteViewerActivity.URL));
		// The address row and the map button must both open the map for this one entry, titled
		// with its name.
		for (int id : new int[] { R.id.rl_row_address, R.id.mapBttn }) {
			Intent map = click(entry, id);
			assertEquals(LocationsMapActivity.class.getName(), map.getComponent().getClassName());
			assertEquals("Geology Museum", map.getStringExtra("MapTitle"));
			assertEquals(1, map.getParcelableArrayListExtra("com.zalsanix.milan.m_guide_locs").size());
		}
		entry.findViewById(R.id.header_button_home).performClick();
		// Home closes the entry screen.
		assertTrue(entry.isFinishing());
	}

	@Test
	public void entryWithoutAddressPhonePicturesOrLinkHidesThem() {
		GuideLocationShowActivity entry = open(guide.get(1));
		assertEquals("Campus Gardens", text(entry, R.id.tvGuideTitle));
		// Entry 1 has none of these, so each row and the gallery wrapper are GONE.
		for (int id : new int[] { R.id.rl_row_address, R.id.rl_row_phone, R.id.rl_row_website, R.id.rl_gallery_wrapper })
			assertEquals(View.GONE, entry.findViewById(id).getVisibility());
		// Without a link the share button is hidden too.
		assertFalse(entry.findViewById(R.id.header_button_share).isShown());
	}

	@Test
	public void websiteWithoutSchemeOpensOverHttp() {
		guide.get(3).set_url("old-mill.example");
		assertEquals("http://old-mill.example", click(open(guide.get(3)), R.id.rl_row_website).getStringExtra(WebSiteViewerActivity.URL));
	}

	@Test
	public void shareOnFacebookTwitterAndByEmail() {
		GuideLocationShowActivity entry = open(guide.get(0));
		assertTrue(entry.findViewById(R.id.header_button_share).isShown());
		// True means the screen handled the menu item.
		assertTrue(shadowOf(entry).clickMenuItem(R.id.facebook));
		Intent facebook = shadowOf(entry).getNextStartedActivity();
		assertEquals(FacebookShareActivity.class.getName(), facebook.getComponent().getClassName());
		assertEquals("http://geology-museum.example/", facebook.getStringExtra("facebook.attachment"));
		assertTrue(shadowOf(entry).clickMenuItem(R.id.twitter));
		Intent twitter = shadowOf(entry).getNextStartedActivity();
		assertEquals(TwitterAuthActivity.class.getName(), twitter.getComponent().getClassName());
		// Facebook gets the bare link, while Twitter gets the name and link joined by a colon.
		assertEquals("Geology Museum: http://geology-museum.example/", twitter.getStringExtra("content.to.tweet"));
		assertTrue(shadowOf(entry).clickMenuItem(R.id.email));
		Intent mail = shadowOf(entry).getNextStartedActivity();
		assertEquals(Intent.ACTION_SEND, mail.getAction());
		assertEquals("Geology Museum", mail.getStringExtra(Intent.EXTRA_SUBJECT));
		String body = mail.getStringExtra(Intent.EXTRA_TEXT);
		// The mail body holds the link as an HTML anchor named after the entry.
		assertTrue(body, body.contains("<a href='http://geology-museum.example/' >Geology Museum</a>"));
	}
}
