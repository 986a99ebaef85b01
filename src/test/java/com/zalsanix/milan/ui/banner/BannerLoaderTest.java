/*
 * Checks the banner loader against the replacement server: each test has the loader fill a plain
 * WebView owned by a real screen, waits until the loader changes the view's visibility, then reads
 * that visibility and the HTML the shadow WebView was given.
 */
package com.zalsanix.milan.ui.banner;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.view.View;
import android.webkit.WebView;

import com.zalsanix.milan.api.ServerTest;
import com.zalsanix.milan.api.pojo.Category;
import com.zalsanix.milan.ui.activity.outofarea.OutOfAreaActivity;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import replacement.ReplacementServer;

/** J90: the server's banner HTML for a category, in a web view of a screen. */
public class BannerLoaderTest extends ServerTest {

	private OutOfAreaActivity screen;
	private WebView banner;

	@Before
	public void aScreenWithAWebView() {
		screen = Robolectric.buildActivity(OutOfAreaActivity.class).setup().get();
		banner = new WebView(screen);
	}

	private void load(BannerLoader loader, Category category) throws Exception {
		// Reset first: had the view stayed VISIBLE from an earlier load, the wait below would end
		// at once, before this load's result.
		banner.setVisibility(View.INVISIBLE);
		loader.loadBannerInBackground(screen, banner, category, "list", "", "");
		waitFor(() -> banner.getVisibility() != View.INVISIBLE);
	}

	private static Category category(int id) {
		Category category = new Category();
		category.setId(id);
		return category;
	}

	@Test
	public void showsTheBannerWithoutItsGotoScheme() throws Exception {
		// The expected HTML has the goto prefix stripped from the link, the image name made
		// absolute on the API host and the headline's special characters kept.
		ReplacementServer.load("<town><banner id=\"1\" headline=\"Pizza week: 50% off #1?\" url=\"goto://offers/501\" image_url=\"images/banner.png\"/></town>");
		load(new BannerLoader(), null);
		assertEquals(View.VISIBLE, banner.getVisibility());
		assertEquals("<html><a href=\"offers/501\"><img src=\"http://api.milan.example/images/banner.png\" alt=\"Pizza week: 50% off #1?\"/></a></html>",
				shadowOf(banner).getLastLoadDataWithBaseURL().data);
	}

	@Test
	public void aReusedLoaderHidesTheViewForACategoryWithoutABanner() throws Exception {
		BannerLoader loader = new BannerLoader();
		load(loader, category(12));
		assertEquals(View.VISIBLE, banner.getVisibility());
		// Same loader again, for a category expected to have no banner: the view must go GONE
		// rather than keep the first banner.
		load(loader, category(30));
		assertEquals(View.GONE, banner.getVisibility());
	}
}
