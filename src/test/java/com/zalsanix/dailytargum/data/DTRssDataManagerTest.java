/*
 * Loads the news and sports feeds from the replacement server through the shared DTRssDataManager
 * and checks the parsed articles and the image lists. Each start call takes a list URL and an
 * image URL and ends twice through the listener. The manager's has-checks turn true only for the
 * lists that loaded.
 */
package com.zalsanix.dailytargum.data;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import com.zalsanix.milan.api.ServerTest;

import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

public class DTRssDataManagerTest extends ServerTest {

	// the app's feed URLs: the Atom list with a one year window, and the RSS images
	static final String ATOM = "http://www.campusnews.example/search/?q=&t=article&l=10&d=&d1=1+year+ago&d2=&s=start_time&sd=desc&c[]=";
	static final String RSS = "http://www.campus-news.example/search/?q=&t=article&l=10&d=&d1=&d2=&s=start_time&sd=desc&c[]=";

	/**
	 * JUnit makes a new test instance for each method, so the count of ended loads starts at 0 in
	 * every test.
	 */
	private final Listener listener = new Listener();

	@Test
	public void newsAndSportsFeedsGiveTheNewestArticlesWithTheirImages() throws Exception {
		DTRssDataManager feeds = DTRssDataManager.getInstance();
		// Both calls hand the listener over for the list load and the image load, so the two calls
		// together end four times.
		feeds.startGetNews(ATOM + "news*&f=atom&altf=iatom", RSS + "news,news/*&f=rss", app, listener, listener);
		feeds.startGetSports(ATOM + "sports*&f=atom&altf=iatom", RSS + "sports,sports/*&f=rss", app, listener, listener);
		waitFor(() -> listener.done == 4);

		assertTrue(feeds.hasNewsList() && feeds.hasNewsImages() && feeds.hasSportsList() && feeds.hasSportsImages());
		assertEquals(10, feeds.getNewsList().size());
		DT_RssItem first = feeds.getNewsList().get(0);
		assertEquals("Board approves new library hours", first.getTitle());
		assertEquals("http://www.campusnews.example/news/article_101.html", first.getLink());
		assertEquals("The library opens until midnight from next week.", first.getSummary().trim());
		// the content closes the entry, its paragraphs are indented, the RFC 3339 date and the enclosure are read
		assertEquals("\tThe board voted on Tuesday to keep the library open until midnight.\n\n\tThe new hours start next week.\n\n\n", first.getDescription());
		assertNotNull(first.getPubdate());
		assertEquals("http://www.campusnews.example/images/news.png", first.getEnclosure());
		// The image URL comes from the RSS feed's host, not the Atom feed's, even for the same
		// picture.
		assertEquals("http://www.campus-news.example/images/news.png", feeds.getNewsImages().get(0));
		assertEquals("Larkfield wins the derby", feeds.getSportsList().get(0).getTitle());
		// Ten sports images, the same count as the news list holds.
		assertEquals(10, feeds.getSportsImages().size());
	}

	@Test
	public void anUnreachableFeedLeavesNoListAndShowsTheError() throws Exception {
		DTRssDataManager feeds = DTRssDataManager.getInstance();
		// The host cannot be reached, so both loads fail.
		feeds.startGetNews("http://nowhere.example/search/?f=atom", "http://nowhere.example/search/?f=rss", app, listener, listener);
		// A failed load still ends through the listener, so both ends arrive even though neither
		// list is filled.
		waitFor(() -> listener.done == 2);

		assertFalse(feeds.hasNewsList());
		assertFalse(feeds.hasNewsImages());
		assertTrue(ShadowToast.getTextOfLatestToast().startsWith("Error: "));
	}
}
