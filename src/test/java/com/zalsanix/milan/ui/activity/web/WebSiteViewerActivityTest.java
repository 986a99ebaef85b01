/*
 * Drives the web viewer under Robolectric: each test starts it with an address extra, then checks
 * its buttons against the shadow WebView's loads, history and reload count, and whether the
 * activity is finishing.
 */
package com.zalsanix.milan.ui.activity.web;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.webkit.WebView;

import com.zalsanix.milan.ui.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The web viewer's back, forward, refresh and close. */
@RunWith(RobolectricTestRunner.class)
public class WebSiteViewerActivityTest {

	/**
	 * Runs create, start and resume through setup, so the page load and the button wiring are done
	 * before a test looks at the screen.
	 */
	private static WebSiteViewerActivity open(String url) {
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), WebSiteViewerActivity.class).putExtra(WebSiteViewerActivity.URL, url);
		return Robolectric.buildActivity(WebSiteViewerActivity.class, intent).setup().get();
	}

	@Test
	public void backForwardRefreshAndClose() {
		WebSiteViewerActivity viewer = open("http://www.facebook.example/campusnews");
		WebView web = (WebView) viewer.findViewById(R.id.web_view);
		assertEquals("http://www.facebook.example/campusnews", shadowOf(web).getLastLoadedUrl());
		// the page loaded, then the user followed a link on it
		shadowOf(web).pushEntryToHistory("http://www.facebook.example/campusnews");
		shadowOf(web).pushEntryToHistory("http://www.facebook.example/campusnews/photos");
		viewer.findViewById(R.id.btnPageBack).performClick();
		assertEquals("http://www.facebook.example/campusnews", web.getUrl());
		viewer.findViewById(R.id.btnPageForward).performClick();
		assertEquals("http://www.facebook.example/campusnews/photos", web.getUrl());
		viewer.findViewById(R.id.btnPageRefresh).performClick();
		assertEquals(1, shadowOf(web).getReloadInvocations());
		// Forward left the view on the second page, so the system back press must step the page
		// back and keep the activity open; only cancel then finishes it.
		viewer.onBackPressed();
		assertEquals("back goes back in the page first", "http://www.facebook.example/campusnews", web.getUrl());
		assertFalse(viewer.isFinishing());
		viewer.findViewById(R.id.btnCancel).performClick();
		assertTrue(viewer.isFinishing());
	}

	@Test
	public void noAddressClosesTheViewer() {
		// A blank address of one space is expected to finish the viewer during setup.
		assertTrue(open(" ").isFinishing());
	}
}
