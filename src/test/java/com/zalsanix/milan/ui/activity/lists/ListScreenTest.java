/*
 * Opens every list screen through open so each one is recorded. It clears the store-list cache
 * before each check and, at the end, waits on every recorded screen's banner.
 */
package com.zalsanix.milan.ui.activity.lists;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.ImageButton;

import com.zalsanix.milan.api.ServerTest;
import com.zalsanix.milan.api.managers.LocationsListsCacheManager;
import com.zalsanix.milan.api.managers.OfferBannersManager;
import com.zalsanix.milan.ui.R;

import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.robolectric.Robolectric;

/**
 * Shared setup of the list screens' tests: the screens are opened through open(), and each test
 * ends once the banner images they asked for have come in, so that none lands in the next test.
 */
public abstract class ListScreenTest extends ServerTest {

	/**
	 * Every screen opened through open, in order, read by the end-of-check wait.
	 */
	private final List<Activity> screens = new ArrayList<Activity>();

	@Before
	public void clearListsCache() {
		LocationsListsCacheManager.destroyInstance();
	}

	protected <T extends Activity> T open(Class<T> screen, Intent intent) {
		T activity = Robolectric.buildActivity(screen, intent).setup().get();
		screens.add(activity);
		return activity;
	}

	@After
	public void bannersSettled() throws Exception {
		OfferBannersManager banners = OfferBannersManager.getInstance(app, null);
		for (Activity screen : screens) {
			ImageButton banner = screen.findViewById(R.id.bannerAds);
			// A screen without a banner view passes at once; any other waits for the banner load
			// to end and for the banner to be hidden or have its image.
			waitFor(() -> banner == null || !banners.isLoadingOfferBanners() && (banner.getVisibility() != View.VISIBLE || banner.getDrawable() != null));
		}
	}
}
