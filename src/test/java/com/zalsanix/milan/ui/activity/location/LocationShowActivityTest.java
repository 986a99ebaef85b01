/*
 * Opens a store screen the way the lists do, parsing the store from the server with
 * LocationXmlParser and passing the Loc as an intent extra, then checks its texts, photo, offer
 * list and countdown, the screens its buttons start, the about dialog, the click tracking posted
 * to the server, and a store with almost no data. openStore and press are public so the offer
 * screen tests reach a store along the same path.
 */
package com.zalsanix.milan.ui.activity.location;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.os.Looper;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.zalsanix.milan.api.ServerTest;
import com.zalsanix.milan.api.parsers.LocationXmlParser;
import com.zalsanix.milan.api.pojo.Loc;
import com.zalsanix.milan.api.pojo.Offer;
import com.zalsanix.milan.api.utils.UrlUtil;
import com.zalsanix.milan.ui.R;
import com.zalsanix.milan.ui.activity.gallery.GalleryShowActivity;
import com.zalsanix.milan.ui.activity.offer.OfferShowActivity;
import com.zalsanix.milan.ui.activity.web.WebSiteViewerActivity;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import replacement.ReplacementServer;

/** J50, J52-J54, J57: a store as a list opens it, its website, phone, about text and offers. */
public class LocationShowActivityTest extends ServerTest {

	/** Fetches the store as the lists do and opens its screen. */
	public static LocationShowActivity openStore(Application app, int id) throws Exception {
		// Parsed on the test thread, so the Loc is complete before the screen is built.
		Loc loc = new LocationXmlParser(UrlUtil.composeLocationUrl(app, id, "1", 0.25f), app, "campusnews", "campusnews").parse();
		// The extra key must match the one the screen reads.
		Intent intent = new Intent(app, LocationShowActivity.class).putExtra("com.zalsanix.milan.api.pojos.Loc", loc);
		return Robolectric.buildActivity(LocationShowActivity.class, intent).setup().get();
	}

	/** Clicks a view of the screen and returns the intent it started. */
	public static Intent press(Activity screen, int id) {
		screen.findViewById(id).performClick();
		// getNextStartedActivity removes the intent it returns, so a second press sees only its
		// own.
		return shadowOf(screen).getNextStartedActivity();
	}

	private static String text(Activity screen, int id) {
		return ((TextView) screen.findViewById(id)).getText().toString();
	}

	@Test
	public void showsTheStoreItsPhotoAndItsOffers() throws Exception {
		LocationShowActivity screen = openStore(app, 3001);
		assertEquals("Lantern Pizza", text(screen, R.id.titleBarTitle));
		assertEquals("Lantern Pizza", text(screen, R.id.locshow_name));
		assertEquals("12 Mill Lane", text(screen, R.id.locshow_address1));
		assertEquals("Larkfield, Eastmark 00101", text(screen, R.id.locshow_citystatezip));
		assertEquals("(555) 010-0101", text(screen, R.id.locshow_phonenumber));
		assertEquals("Cash, Card", text(screen, R.id.locshow_paymenttypes));
		ImageView photo = (ImageView) screen.findViewById(R.id.locshow_photo);
		// Waits on the loader rather than the photo: the loader goes INVISIBLE when the fetch
		// ends, and the failing-photo test below relies on that as well.
		waitFor(() -> screen.findViewById(R.id.pbLoader).getVisibility() == View.INVISIBLE);
		// A BitmapDrawable 48 pixels wide shows that the fetched picture, not a default drawable,
		// is set.
		assertEquals(48, ((BitmapDrawable) photo.getDrawable()).getBitmap().getWidth());
		ListView offers = (ListView) screen.findViewById(R.id.locshow_offerlistview);
		assertEquals(2, offers.getAdapter().getCount());
		// Row 1 is the timed offer; getView builds it without a layout pass.
		View timed = offers.getAdapter().getView(1, null, offers);
		assertEquals("Free garlic knots", ((TextView) timed.findViewById(R.id.toptext)).getText().toString());
		// Accepts 47 or 48 hours left so the check holds on either side of a second boundary: an
		// end exactly 48:00:00 away reads 47:59:59 once a second has passed.
		assertTrue(((TextView) timed.findViewById(R.id.timeleftvalue)).getText().toString().matches("4[78]:\\d\\d:\\d\\d"));
		assertEquals(View.VISIBLE, screen.findViewById(R.id.header_photo_container).getVisibility());
		screen.findViewById(R.id.header_button_home).performClick();
		assertTrue(screen.isFinishing());
	}

	@Test
	public void opensTheGalleryAndTheWebsite() throws Exception {
		LocationShowActivity screen = openStore(app, 3001);
		Intent gallery = press(screen, R.id.locshow_button_gallery);
		assertEquals(GalleryShowActivity.class.getName(), gallery.getComponent().getClassName());
		Intent site = press(screen, R.id.locshow_button_website);
		assertEquals(WebSiteViewerActivity.class.getName(), site.getComponent().getClassName());
		// The website button passes the link under the url key.
		assertEquals("http://lantern-pizza.example/", site.getStringExtra("url"));
	}

	@Test
	public void callsTheStore() throws Exception {
		Intent call = press(openStore(app, 3001), R.id.locshow_phonenumber);
		assertEquals(Intent.ACTION_CALL, call.getAction());
		assertEquals("tel:(555) 010-0101", call.getData().toString());
		// A toast announces the number before dialing.
		assertEquals("About to dial: (555) 010-0101", ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void aboutShowsTheHoursADayALineAndTheDescription() throws Exception {
		openStore(app, 3001).findViewById(R.id.locshow_button_about).performClick();
		AlertDialog about = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("About", shadowOf(about).getTitle().toString());
		// The message joins the Hours heading, one line per day range and the description,
		// separated by newlines.
		assertEquals("Hours\nMon-Fri 11-22\nSat 12-23\nWood-fired pies by the slice", shadowOf(about).getMessage().toString());
		about.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
		// Idling the main looper lets the dismissal run before isShowing is read.
		shadowOf(Looper.getMainLooper()).idle();
		assertFalse(about.isShowing());
	}

	@Test
	public void openingAnOfferTracksTheClick() throws Exception {
		LocationShowActivity screen = openStore(app, 3001);
		((ListView) screen.findViewById(R.id.locshow_offerlistview)).performItemClick(null, 1, 1);
		// The click on row 1 starts the offer screen with the Offer as a serializable extra.
		Intent offer = shadowOf(screen).getNextStartedActivity();
		assertEquals(OfferShowActivity.class.getName(), offer.getComponent().getClassName());
		assertEquals("Free garlic knots", ((Offer) offer.getSerializableExtra("com.zalsanix.milan.api.pojos.Offer")).getHeadline());
		// The tracking post is sent in the background, so the test waits for exactly one.
		waitFor(() -> ReplacementServer.posts("/tracks.xml").size() == 1);
		assertTrue(ReplacementServer.posts("/tracks.xml").get(0).contains("<event>offer_click</event><campaign_id>1</campaign_id>"));
		assertTrue(ReplacementServer.posts("/tracks.xml").get(0).contains("<ids>502</ids>"));
	}

	@Test
	public void aBareStoreHidesItsButtonsAndAPhotoThatFailsShowsTheDefault() throws Exception {
		// A store with no categories, offers, website or gallery, and a photo that fails to load.
		ReplacementServer.load("<town><store id=\"3100\" name=\"Bare Shop\" lat=\"41.0\" lng=\"-80.0\" city=\"Larkfield\""
				+ " photo_url=\"images/gone.png\"/></town>");
		LocationShowActivity screen = openStore(app, 3100);
		for (int button : new int[] { R.id.locshow_button_gallery, R.id.locshow_button_website, R.id.locshow_button_about })
			assertEquals(View.GONE, screen.findViewById(button).getVisibility());
		// With no offers the list gets no adapter at all, not an empty one.
		assertNull(((ListView) screen.findViewById(R.id.locshow_offerlistview)).getAdapter());
		waitFor(() -> screen.findViewById(R.id.pbLoader).getVisibility() == View.INVISIBLE);
		ImageView photo = (ImageView) screen.findViewById(R.id.locshow_photo);
		// After the failed fetch the photo view shows the default medium location drawable.
		assertEquals(R.drawable.milan_lib_ui_location_default_medium, shadowOf(photo.getDrawable()).getCreatedFromResId());
	}
}
