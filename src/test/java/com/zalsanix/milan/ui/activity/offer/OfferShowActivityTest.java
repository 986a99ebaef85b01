/*
 * Opens offers the way a user does, through the store screen of a one-store town, and checks the
 * offer screen: its texts and countdown, saving to the coupon book kept in shared preferences,
 * liking and disliking, and the three share choices with the posts each sends to the server.
 * @Before loads TOWN and opens row 0 into screen, so every test starts on offer 601; the one test
 * that needs offer 602 reopens with open(1). share drives the share dialog and returns the started
 * intent, and shares polls the share posts.
 */
package com.zalsanix.milan.ui.activity.offer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.os.AsyncTask;
import android.os.Looper;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.zalsanix.milan.api.ServerTest;
import com.zalsanix.milan.api.managers.FavoriteOffersListManager;
import com.zalsanix.milan.ui.R;
import com.zalsanix.milan.ui.activity.facebook.FacebookShareActivity;
import com.zalsanix.milan.ui.activity.lists.FavoriteOffersListActivity;
import com.zalsanix.milan.ui.activity.location.LocationShowActivity;
import com.zalsanix.milan.ui.activity.location.LocationShowActivityTest;
import com.zalsanix.milan.ui.activity.twitter.TwitterAuthActivity;

import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import replacement.ReplacementServer;

/** J58-J63: an offer opened from its store, saved, rated and shared. */
public class OfferShowActivityTest extends ServerTest {

	/**
	 * Row 0 is offer 601, timed, with a fixed end and a picture; row 1 is offer 602, untimed,
	 * whose picture a test below expects never to be shown.
	 */
	private static final String TOWN = "<town><store id=\"3200\" name=\"Corner Deli\" lat=\"41.0\" lng=\"-80.0\" city=\"Larkfield\">"
			+ "<offer id=\"601\" headline=\"Soup and bread\" subheading=\"Lunch\" details=\"A bowl of soup with bread.\" offercode=\"SOUP\""
			+ " timed=\"true\" start=\"-1\" end=\"2030-06-30T12:00:00+0000\" image_url=\"images/offer.png\"/>"
			+ "<offer id=\"602\" headline=\"Free cookie\" offercode=\"COOKIE\" start=\"-1\" end=\"30\" image_url=\"images/missing.png\"/>"
			+ "</store></town>";

	private OfferShowActivity screen;

	@Before
	public void loadTheDeli() throws Exception {
		ReplacementServer.load(TOWN);
		screen = open(0);
	}

	/** Opens the offer of the store's row as the store screen does. */
	private OfferShowActivity open(int row) throws Exception {
		// Goes through the store screen, so the offer arrives in the same extra the store sends.
		LocationShowActivity store = LocationShowActivityTest.openStore(app, 3200);
		((ListView) store.findViewById(R.id.locshow_offerlistview)).performItemClick(null, row, row);
		return Robolectric.buildActivity(OfferShowActivity.class, shadowOf(store).getNextStartedActivity()).setup().get();
	}

	private String text(int id) {
		return ((TextView) screen.findViewById(id)).getText().toString();
	}

	/** Chooses a way to share in the dialog of the share button and returns the screen started. */
	private Intent share(int choice) {
		screen.findViewById(R.id.header_button_share).performClick();
		// Choice 0 shares on Facebook, 1 on Twitter and 2 by e-mail, as the tests below use them.
		ListView choices = (ListView) ShadowDialog.getLatestDialog().findViewById(R.id.vgItems);
		choices.performItemClick(null, choice, choice);
		assertFalse(ShadowDialog.getLatestDialog().isShowing());
		// getNextStartedActivity also removes the intent from the queue.
		return shadowOf(screen).getNextStartedActivity();
	}

	private static List<String> shares() throws InterruptedException {
		// Share posts are sent in the background; returns every body once at least one has
		// arrived.
		waitFor(() -> !ReplacementServer.posts("/offer_shares.xml").isEmpty());
		return ReplacementServer.posts("/offer_shares.xml");
	}

	@Test
	public void showsTheOffer() throws Exception {
		assertEquals("Soup and bread", text(R.id.offershow_headline));
		assertEquals("Lunch", text(R.id.offershow_subheading));
		assertEquals("A bowl of soup with bread.", text(R.id.offershow_details));
		// The expiry comes from the offer's fixed end, printed as a US long date.
		assertEquals("Expires: June 30, 2030", text(R.id.offershow_expires));
		assertEquals("SOUP", text(R.id.offershow_couponcode));
		assertEquals(View.VISIBLE, screen.findViewById(R.id.RelativeLayoutTimeLimited).getVisibility());
		// The hour field is \d+ rather than two digits because the end lies far ahead, so the
		// hours run past two digits.
		assertTrue(text(R.id.timeleftvalue).matches("\\d+:\\d\\d:\\d\\d"));
		ImageView picture = (ImageView) screen.findViewById(R.id.offershow_image);
		waitFor(() -> picture.getDrawable() instanceof BitmapDrawable);
		screen.findViewById(R.id.header_button_home).performClick();
		assertTrue(screen.isFinishing());
	}

	@Test
	public void anUntimedOfferHidesItsTimeLeftAndAMissingPictureIsNotFetched() throws Exception {
		screen = open(1);
		assertEquals(View.GONE, screen.findViewById(R.id.RelativeLayoutTimeLimited).getVisibility());
		// Idling runs any pending main-thread work, so a picture set late would show up before the
		// null check.
		shadowOf(Looper.getMainLooper()).idle();
		assertNull(((ImageView) screen.findViewById(R.id.offershow_image)).getDrawable());
	}

	@Test
	public void savesTheOfferToTheCouponBook() throws Exception {
		assertEquals(View.VISIBLE, screen.findViewById(R.id.header_add_offer_container).getVisibility());
		screen.findViewById(R.id.header_button_add_offer).performClick();
		assertEquals("Offer added to your coupon book", ShadowToast.getTextOfLatestToast());
		// The save is stored in the MilanFavoriteOffers preferences with the offer id as both key
		// and value.
		assertEquals("601", app.getSharedPreferences("MilanFavoriteOffers", 0).getString("601", null));
		assertEquals(View.GONE, screen.findViewById(R.id.header_button_add_offer).getVisibility());
		FavoriteOffersListManager book = FavoriteOffersListManager.getInstance(app, null);
		// The coupon book's list loads in the background; getHasList turns true when it ends.
		waitFor(book::getHasList);
		assertEquals("Soup and bread", book.getOfferList().get(0).getHeadline());
		// Reopening the saved offer hides its add button container, so the saved state outlives
		// the screen.
		assertEquals(View.GONE, open(0).findViewById(R.id.header_add_offer_container).getVisibility());
	}

	@Test
	public void theCouponBookOpenedWhileTheSaveLoadsListsTheOfferWhenTheLoadEnds() throws Exception {
		// the load the save starts waits behind this task, as behind a slow answer
		CountDownLatch answer = new CountDownLatch(1);
		// Blocks for up to five seconds; answer.countDown below releases it only after the coupon
		// book screen is built, so the book opens while the load is still pending.
		AsyncTask.SERIAL_EXECUTOR.execute(() -> { try { answer.await(5, TimeUnit.SECONDS); } catch (InterruptedException e) { } });
		screen.findViewById(R.id.header_button_add_offer).performClick();
		shadowOf(screen).clickMenuItem(R.id.menu_app_coupon_book);
		FavoriteOffersListActivity book = Robolectric.buildActivity(FavoriteOffersListActivity.class, shadowOf(screen).getNextStartedActivity()).setup().get();
		answer.countDown();
		ListView list = book.findViewById(android.R.id.list);
		// The book must end with its next-page row hidden and exactly one row, the saved offer.
		waitFor(() -> book.findViewById(R.id.lyNextPage).getVisibility() == View.GONE && list.getAdapter() != null && list.getAdapter().getCount() == 1);
	}

	@Test
	public void likeAndDislikeReachTheServerAndSwapTheButtons() throws Exception {
		View like = screen.findViewById(R.id.offershow_button_like);
		View dislike = screen.findViewById(R.id.offershow_button_dislike);
		like.performClick();
		// A pressed rating button is disabled and drawn with the selected background.
		assertFalse(like.isEnabled());
		assertEquals(R.drawable.milan_lib_ui_button_selected, shadowOf(like.getBackground()).getCreatedFromResId());
		dislike.performClick();
		assertTrue(like.isEnabled());
		assertFalse(dislike.isEnabled());
		waitFor(() -> ReplacementServer.posts("/ratings.xml").size() == 2);
		// each rating is posted on its own thread: they may arrive in either order
		List<String> ratings = ReplacementServer.posts("/ratings.xml");
		// One post carries value 1 and one carries value -1, both for offer 601.
		assertTrue(ratings.stream().anyMatch(body -> body.contains("<offer_id>601</offer_id>") && body.contains("<value>1</value>")));
		assertTrue(ratings.stream().anyMatch(body -> body.contains("<offer_id>601</offer_id>") && body.contains("<value>-1</value>")));
	}

	@Test
	public void sharesOnFacebook() throws Exception {
		Intent facebook = share(0);
		assertEquals(FacebookShareActivity.class.getName(), facebook.getComponent().getClassName());
		// Facebook gets the offer's view link with its campaign and locale parameters.
		assertEquals("http://api.milan.example//viewoffer/601?cid=1&locale=en", facebook.getStringExtra("facebook.attachment"));
		assertTrue(shares().get(0).contains("<share_type>Facebook</share_type>"));
	}

	@Test
	public void sharesOnTwitterWithTheServersShortLink() throws Exception {
		Intent twitter = share(1);
		assertEquals(TwitterAuthActivity.class.getName(), twitter.getComponent().getClassName());
		String tweet = twitter.getStringExtra("content.to.tweet");
		// The tweet holds the short link the server returned, whose numeric path varies, followed
		// by the headline.
		assertTrue(tweet, tweet.matches("Check out this offer: http://api\\.milan\\.example/s/\\d+ Soup and bread"));
		// Sharing on Twitter leads to two posts here, so the test waits for both before matching.
		waitFor(() -> ReplacementServer.posts("/offer_shares.xml").size() == 2);
		assertTrue(shares().stream().anyMatch(body -> body.contains("<share_type>Twitter</share_type>")));
	}

	@Test
	public void sharesByEmail() throws Exception {
		Intent mail = share(2);
		assertEquals(Intent.ACTION_SEND, mail.getAction());
		// The mail is sent as HTML.
		assertEquals("text/html", mail.getType());
		assertEquals("Soup and bread", mail.getStringExtra(Intent.EXTRA_SUBJECT));
		assertTrue(mail.getCharSequenceExtra(Intent.EXTRA_TEXT).toString().contains("Link to the offer: http://api.milan.example//viewoffer/601"));
		assertTrue(shares().get(0).contains("<share_type>Email</share_type>"));
	}

	@Test
	public void anEmailShareWithoutAMailAppAsksToSetOneUp() {
		// With activity checking on, Robolectric starts only intents that resolve, and no mail app
		// is registered, so the send fails and the screen shows its set-up toast.
		shadowOf(app).checkActivities(true);
		share(2);
		assertEquals("Please set up an e-mail account first", ShadowToast.getTextOfLatestToast());
	}
}
