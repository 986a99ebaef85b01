/*
 * Robolectric tests of the article details screen. Each test builds an article by hand and opens
 * the screen with the same extra the news list sends. The tests then check what the screen shows
 * and what each share option starts. For the Facebook and Twitter options, the started activity is
 * built from its intent and driven to the end, so the link is followed all the way into the post,
 * the tweet or the mail.
 */
package com.zalsanix.dailytargum;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.os.Looper;
import android.view.View;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.zalsanix.dailytargum.data.DT_RssItem;
import com.zalsanix.milan.api.ServerTest;
import com.zalsanix.milan.ui.activity.facebook.FacebookShareActivity;
import com.zalsanix.milan.ui.activity.twitter.TwitterAuthActivity;
import com.zalsanix.milan.ui.activity.web.WebSiteViewerActivity;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

/** J15-J19: an article from the news list, read and shared. */
public class DTRssItemDetailsTest extends ServerTest {

	/**
	 * The article's link, which every share path is expected to carry.
	 */
	private static final String LINK = "http://www.campusnews.example/news/101";

	private DT_RssItem item;

	@Before
	public void article() {
		item = new DT_RssItem();
		// The title holds a tab and the date holds a newline. The screen shows both without them,
		// while the mail subject keeps the title exactly as set.
		item.setTitle("Board approves\tnew library hours");
		item.setLink(LINK);
		item.setPubdate("Tue, 2 Apr 2024\n10:00");
		item.setDescription("The library opens until midnight.");
		item.setEnclosure("http://www.campusnews.example/images/news.png");
	}

	/** Opens the screen with the extra the news list sends. */
	private DTRssItemDetails open() {
		Intent intent = new Intent(app, DTRssItemDetails.class);
		// The extra key is the DT_RssItem class name, the same key the news list uses.
		intent.putExtra("com.zalsanix.dailytargum.data.DT_RssItem", item);
		return Robolectric.buildActivity(DTRssItemDetails.class, intent).setup().get();
	}

	private static String text(android.app.Activity activity, int id) {
		return ((TextView) activity.findViewById(id)).getText().toString();
	}

	/** Chooses a share menu item and returns the screen it starts. */
	private Intent share(int item) {
		DTRssItemDetails details = open();
		// clickMenuItem returns true when the screen handled the item, whether or not it started
		// anything.
		assertTrue(shadowOf(details).clickMenuItem(item));
		return shadowOf(details).getNextStartedActivity();
	}

	@Test
	public void readAnArticle() throws Exception {
		DTRssItemDetails details = open();
		assertEquals("Details", text(details, R.id.titleBarTitle));
		assertEquals("Board approvesnew library hours", text(details, R.id.tvAppRssTitle));
		assertEquals("Tue, 2 Apr 202410:00", text(details, R.id.tvAppRssPostDate));
		assertEquals("The library opens until midnight.", text(details, R.id.tvAppRssDescription));
		assertTrue(details.findViewById(R.id.btnAppWebLink).isShown());
		ImageView picture = (ImageView) details.findViewById(R.id.imgItemImage);
		// The picture loads in the background, so the test waits until a bitmap replaces whatever
		// was there.
		waitFor(() -> picture.getDrawable() instanceof BitmapDrawable);
		assertEquals(View.VISIBLE, picture.getVisibility());
		assertTrue(details.findViewById(R.id.header_button_share).isShown());
		details.findViewById(R.id.header_button_home).performClick();
		assertTrue(details.isFinishing());
	}

	@Test
	public void articleWithoutPictureOrLinkHidesThemAndSharesNothing() {
		// With no enclosure and no link, the picture and the web link button are both hidden.
		item.setEnclosure(null);
		item.setLink(null);
		DTRssItemDetails details = open();
		assertEquals(View.GONE, details.findViewById(R.id.imgItemImage).getVisibility());
		assertEquals(View.GONE, details.findViewById(R.id.btnAppWebLink).getVisibility());
		for (int id : new int[] { R.id.facebook, R.id.twitter, R.id.email })
			assertTrue(shadowOf(details).clickMenuItem(id));
		assertNull(shadowOf(details).getNextStartedActivity());
	}

	@Test
	public void missingArticleClosesTheScreen() {
		// An intent without the article extra makes the screen finish at once and show an error
		// toast.
		DTRssItemDetails details = Robolectric.buildActivity(DTRssItemDetails.class, new Intent(app, DTRssItemDetails.class).putExtra("other", 1)).setup().get();
		assertTrue(details.isFinishing());
		assertTrue(ShadowToast.showedToast("An error happened when opening details!"));
	}

	@Test
	public void openTheFullArticleInTheWebViewer() {
		DTRssItemDetails details = open();
		details.findViewById(R.id.btnAppWebLink).performClick();
		Intent started = shadowOf(details).getNextStartedActivity();
		WebSiteViewerActivity viewer = Robolectric.buildActivity(WebSiteViewerActivity.class, started).setup().get();
		// The web viewer loads exactly the link the details screen passed to it.
		assertEquals(LINK, shadowOf((WebView) viewer.findViewById(R.id.web_view)).getLastLoadedUrl());
	}

	@Test
	public void shareOnFacebook() {
		Intent started = share(R.id.facebook);
		assertEquals(FacebookShareActivity.class.getName(), started.getComponent().getClassName());
		FacebookShareActivity facebook = Robolectric.buildActivity(FacebookShareActivity.class, started).setup().get();
		// The first dialog's positive button is clicked; the second dialog that follows shows the
		// link as the message to be posted.
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		AlertDialog post = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(LINK, shadowOf(post).getMessage().toString());
		post.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(ShadowToast.showedToast("Message posted to your facebook wall.."));
		assertTrue(facebook.isFinishing());
	}

	@Test
	public void shareOnTwitter() {
		Intent started = share(R.id.twitter);
		TwitterAuthActivity twitter = Robolectric.buildActivity(TwitterAuthActivity.class, started).setup().get();
		assertEquals(LINK, ((EditText) twitter.findViewById(R.id.twitter_text_edit_text)).getText().toString());
		// The counter shows the characters left out of 140. The link is 38 characters long, so it
		// reads 102.
		assertEquals(String.valueOf(140 - LINK.length()), text(twitter, R.id.twitter_text_count));
		twitter.findViewById(R.id.twitter_tweet_button).performClick();
		// Tweeting opens the web viewer on the tweet intent address, with the link URL-encoded as
		// the text parameter.
		assertEquals("https://twitter.com/intent/tweet?text=http%3A%2F%2Fwww.campusnews.example%2Fnews%2F101",
				shadowOf(twitter).getNextStartedActivity().getStringExtra(WebSiteViewerActivity.URL));
		assertTrue(twitter.isFinishing());
	}

	@Test
	public void shareByEmail() {
		Intent mail = share(R.id.email);
		assertEquals(Intent.ACTION_SEND, mail.getAction());
		assertEquals("text/html", mail.getType());
		assertEquals(item.getTitle(), mail.getStringExtra(Intent.EXTRA_SUBJECT));
		String body = mail.getStringExtra(Intent.EXTRA_TEXT);
		// The mail body links the title to the article, tab included, and adds the app's promotion
		// text and its campaign address.
		assertTrue(body, body.contains("<a href='" + LINK + "' >Board approves\tnew library hours</a>"));
		assertTrue(body, body.contains("Campus News Android app"));
		assertTrue(body, body.contains("http://www.offers-app.example/mobile_apps/campaign/1/list"));
	}

	@Test
	public void blankLinkMailsNothingToShare() {
		item.setLink(" ");
		// A link that is only a space counts as no link, and the mail text falls back to "nothing
		// to share".
		assertEquals("nothing to share", share(R.id.email).getStringExtra(Intent.EXTRA_TEXT));
	}
}
