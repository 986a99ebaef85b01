/*
 * Checks the shared options menu: one test opens the category list, collects the visible item
 * titles and selects each item in turn, comparing what was started with the expected class or
 * action plus any address or mail recipient; the other uses a subclass whose flag strings switch
 * every optional item off.
 */
package com.zalsanix.milan.ui.objects;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.res.Resources;
import android.view.Menu;

import com.zalsanix.milan.ui.R;
import com.zalsanix.milan.ui.activity.lists.CategoryListActivity;
import com.zalsanix.milan.ui.activity.lists.ListScreenTest;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.fakes.RoboMenu;

/** J28: the library's options menu. */
public class MainMenuActivityTest extends ListScreenTest {

	/**
	 * Runs create and then prepare, as the framework does before a menu shows, and lists the
	 * titles of the items left visible, in menu order.
	 */
	private static List<String> shown(MainMenuActivity screen, Menu menu) {
		screen.onCreateOptionsMenu(menu);
		screen.onPrepareOptionsMenu(menu);
		List<String> titles = new ArrayList<String>();
		for (int i = 0; i < menu.size(); i++)
			if (menu.getItem(i).isVisible())
				titles.add(menu.getItem(i).getTitle().toString());
		return titles;
	}

	@Test
	public void eachItemOpensItsScreenOrPage() throws Exception {
		CategoryListActivity screen = open(CategoryListActivity.class, null);
		screen.findViewById(R.id.footer_button_menu).performClick();
		Menu menu = new RoboMenu(screen);
		assertEquals(Arrays.asList("Campus News", "Shopping", "Coupon book", "Featured offers", "News and events", "City guide",
				"Photo share", "More", "Facebook", "Twitter", "Feedback and support", "Notifications", "About"), shown(screen, menu));
		// Item id to expected description; LinkedHashMap keeps insertion order, so items are
		// selected in the order the titles are listed above.
		Map<Integer, String> opens = new LinkedHashMap<Integer, String>();
		opens.put(R.id.menu_app_news_sports, "com.zalsanix.dailytargum.DTNewsAndSportsActivity");
		opens.put(R.id.menu_app_shopping, "com.zalsanix.milan.ui.activity.lists.CategoryListActivity");
		opens.put(R.id.menu_app_coupon_book, "com.zalsanix.milan.ui.activity.lists.FavoriteOffersListActivity");
		opens.put(R.id.menu_app_featured, "com.zalsanix.milan.ui.activity.lists.FeaturedOffersListActivity");
		opens.put(R.id.menu_app_news_events, "com.zalsanix.milan.ui.activity.lists.OfferActivityListActivity");
		opens.put(R.id.menu_app_guide, "com.zalsanix.milan.ui.activity.lists.GuideListActivity");
		opens.put(R.id.menu_app_photo, "com.zalsanix.dailytargum.APP_PhotoShare");
		opens.put(R.id.menu_app_more, "com.zalsanix.dailytargum.APP_LinksPage");
		opens.put(R.id.milan_on_facebook, "com.zalsanix.milan.ui.activity.web.WebSiteViewerActivity http://www.facebook.example/campusnews");
		opens.put(R.id.milan_on_twitter, "com.zalsanix.milan.ui.activity.web.WebSiteViewerActivity http://www.twitter.example/campusnews");
		opens.put(R.id.feedback_and_support, "android.intent.action.SEND support@campusnews.example");
		opens.put(R.id.milan_notifications, "com.zalsanix.milan.ui.notifications.MilanNotificationsActivity");
		opens.put(R.id.about_milan_marketplace, "com.zalsanix.milan.ui.activity.about.AboutActivity");
		for (Map.Entry<Integer, String> item : opens.entrySet()) {
			// getNextStartedActivity also takes the intent off the shadow's queue, so each pass
			// sees only what its own selection started.
			screen.onOptionsItemSelected(menu.findItem(item.getKey()));
			Intent next = shadowOf(screen).getNextStartedActivity();
			// An explicit intent is named by its class, an implicit one by its action; a url extra
			// or the first mail recipient follows after a space, as for the two social items.
			String opened = next.getComponent() != null ? next.getComponent().getClassName() : next.getAction();
			if (next.hasExtra("url"))
				opened += " " + next.getStringExtra("url");
			if (next.hasExtra(Intent.EXTRA_EMAIL))
				opened += " " + next.getStringArrayExtra(Intent.EXTRA_EMAIL)[0];
			assertEquals(item.getValue(), opened);
		}
	}

	/** A screen whose flag strings turn every optional item off. */
	public static class FlaggedOff extends MainMenuActivity {
		private Resources flagged;

		/**
		 * Wraps the real resources so getString gives fixed values for the menu's flag strings and
		 * passes every other id through; the wrapper is built once, then reused.
		 */
		@Override
		public Resources getResources() {
			final Resources real = super.getResources();
			if (flagged == null)
				flagged = new Resources(real.getAssets(), real.getDisplayMetrics(), real.getConfiguration()) {
					@Override
					public String getString(int id) {
						// Per the expected list, a social link of REMOVE, a disable flag of true
						// and a uses flag of false each take their item out.
						if (id == R.string.facebook_page_link || id == R.string.twitter_page_link)
							return "REMOVE";
						if (id == R.string.disableEvents || id == R.string.disableGuide)
							return "true";
						if (id == R.string.uses_coupon_book || id == R.string.uses_featured || id == R.string.uses_app_photoshare)
							return "false";
						return real.getString(id);
					}
				};
			return flagged;
		}
	}

	@Test
	public void theFlagStringsRemoveTheirItems() {
		FlaggedOff screen = Robolectric.buildActivity(FlaggedOff.class).setup().get();
		assertEquals(Arrays.asList("Campus News", "Shopping", "More", "Feedback and support", "Notifications", "About"),
				shown(screen, new RoboMenu(screen)));
	}
}
