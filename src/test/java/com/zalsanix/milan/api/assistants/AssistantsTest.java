/*
 * Drives the assistants that post feedback, ratings and shares to the replacement server, and the
 * ones that compose share emails. The server records each POST body by path, and the test reads
 * those bodies back to check the XML the assistants sent. One test answers a tweet request with a
 * socket that never replies, to show that the assistant returns null instead of hanging.
 */
package com.zalsanix.milan.api.assistants;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;

import com.zalsanix.milan.api.ServerTest;
import com.zalsanix.milan.api.pojo.Offer;
import com.zalsanix.milan.api.utils.UrlUtil;

import java.net.InetAddress;
import java.net.ServerSocket;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowToast;

import replacement.ReplacementServer;

public class AssistantsTest extends ServerTest {

	/**
	 * The headline, subheading, place and details set here are the texts the email assertions look
	 * for.
	 */
	private static Offer offer() {
		Offer offer = new Offer();
		offer.setId("501");
		offer.setCategory_id(11);
		offer.setHeadline("Two slices for one");
		offer.setSubheading("Any topping");
		offer.setLocation_name("Lantern Pizza");
		offer.setDetails("Buy one slice, get one free.");
		return offer;
	}

	@Test
	public void feedbackRatingShareAndTweetReachTheServer() throws Exception {
		Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
		// The feedback text holds an ampersand, so the posted XML must escape it (checked below).
		FeedbackAssistant.runPostFeedbackThread(activity, UrlUtil.composeFeedbackUrl(app), 3001, "1", "Hot & fresh", "campusnews", "campusnews");
		// A negative rating is posted with the value -1.
		OfferShowRatingAssistant.postNegativeRating(activity, UrlUtil.composeOfferRatingsUrl(app), offer(), "1", "campusnews", "campusnews");
		OfferShowShareRegistrationAssistant.postRegistration(activity, "en", "1", offer(), "1", "Email", "campusnews", "campusnews");
		// The tweet text returns synchronously, and its request is the second post to
		// /offer_shares.xml beside the Email registration.
		String tweet = OfferShareTwitterTweetAssistant.runObtainShareTextThread(activity, UrlUtil.composeOfferSharesUrl(app), "1", 501, 11,
				"Two slices for one", "Look:", "campusnews", "campusnews");
		// The feedback reports only through a toast, so the wait covers the toast as well as the
		// counted posts.
		waitFor(() -> ReplacementServer.posts("/offer_shares.xml").size() == 2 && ReplacementServer.posts("/ratings.xml").size() == 1
				&& "Your feedback was sent".equals(ShadowToast.getTextOfLatestToast()));

		// The tweet is the prefix, a short link ending in digits, then the headline.
		assertTrue(tweet, tweet.matches("Look: http://api\\.milan\\.example/s/\\d+ Two slices for one"));
		assertTrue(ReplacementServer.posts("/feedbacks.xml").get(0).contains("<location_id>3001</location_id>"));
		assertTrue(ReplacementServer.posts("/feedbacks.xml").get(0).contains("<feedback>Hot &amp; fresh</feedback>"));
		assertTrue(ReplacementServer.posts("/ratings.xml").get(0).contains("<offer_id>501</offer_id>"));
		assertTrue(ReplacementServer.posts("/ratings.xml").get(0).contains("<value>-1</value>"));
		// Exactly one of the two share posts is the Email registration; the other is the tweet's.
		assertEquals(1, ReplacementServer.posts("/offer_shares.xml").stream().filter(body -> body.contains("<share_type>Email</share_type>")).count());
	}

	@Test
	public void aTweetShareGivesUpOnAServerThatNeverAnswers() throws Exception {
		Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
		String[] tweet = {"waiting"};
		// Port 0 picks a free port. Connections queue in the backlog of 1, but nothing accepts or
		// answers them, so the request waits until the assistant gives up.
		try (ServerSocket silent = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
			Thread share = new Thread(() -> tweet[0] = OfferShareTwitterTweetAssistant.runObtainShareTextThread(activity,
					"http://127.0.0.1:" + silent.getLocalPort() + "/offer_shares.xml", "1", 501, 11, "Two slices for one", "Look:", "campusnews", "campusnews"));
			share.start();
			// The join waits at most 20 s; the socket is closed after that either way.
			share.join(20000);
		}
		// The slot starts as "waiting", so null proves the thread finished and the assistant
		// returned null.
		assertNull(tweet[0]);
	}

	@Test
	public void shareEmailsLinkTheArticleAndTheOffer() {
		String article = EmailAssistant.composeShareEmail("http://www.campus-news.example/news/article_101.html", "Board approves new library hours",
				"Campus News", "Android app", "Download the app at", "1");
		assertTrue(article.contains("<a href='http://www.campus-news.example/news/article_101.html' >Board approves new library hours</a>"));
		assertTrue(article.contains("Link shared using the Campus News Android app"));
		// The campaign id "1" is placed in the app download link.
		assertTrue(article.contains("<a href='http://www.offers-app.example/mobile_apps/campaign/1/list'>"));

		String mail = EmailAssistant.composeOfferEmail(app, offer(), "1", "en");
		assertTrue(mail, mail.contains("<a href=\"http://api.milan.example//viewoffer/501?cid=1&locale=en\" >Two slices for one</a>"));
		assertTrue(mail.contains("Any topping<br/>Lantern Pizza - Buy one slice, get one free.</p>"));
		assertTrue(mail.contains("Campus News. <br/>Download the app at:<br/>"));
	}
}
