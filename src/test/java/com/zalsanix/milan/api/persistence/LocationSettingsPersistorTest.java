/*
 * Shows that saved location settings decide which area the loads ask for. Saved coordinates and
 * cities filter the banners until an address is saved, and then the loads return the banners of
 * the device fix again.
 */
package com.zalsanix.milan.api.persistence;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import com.zalsanix.milan.api.ServerTest;
import com.zalsanix.milan.api.managers.OfferBannersManager;
import com.zalsanix.milan.api.pojo.Offer_Banner;

import java.util.Arrays;

import org.junit.Test;

public class LocationSettingsPersistorTest extends ServerTest {

	/**
	 * A new listener for each call, so each load waits for its own end.
	 */
	private Object bannerUrls() throws Exception {
		Listener listener = new Listener();
		OfferBannersManager banners = OfferBannersManager.getInstance(app, listener);
		banners.startLoadingOfferBanners();
		waitFor(() -> listener.done == 1);
		Object urls = each(banners.getOfferBannersList(), Offer_Banner::get_url);
		return urls;
	}

	@Test
	public void savedCitiesFilterTheLoadsUntilAnAddressIsSaved() throws Exception {
		LocationSettingsPersistor.saveLatitudeAndLongitude(app, 41.3, -80.25);
		LocationSettingsPersistor.saveCities(app, new String[] {"Vessary", "Ombrey"});
		assertEquals(41.3, LocationSettingsPersistor.restoreLatitude(app), 1e-9);
		assertArrayEquals(new String[] {"Vessary", "Ombrey"}, LocationSettingsPersistor.restoreCities(app));
		// With Vessary among the saved cities, the second banner is the outfitter's, not the
		// café's.
		assertEquals(Arrays.asList("http://www.campusnews.example/shopping", "http://trail-outfitters.example/"), bannerUrls());

		LocationSettingsPersistor.saveAddress(app, "2 College Green, Larkfield");
		// The same two banners that the device fix gives in LoadingManagersTest.
		assertEquals(Arrays.asList("http://www.campusnews.example/shopping", "http://quill-cafe.example/"), bannerUrls());
	}
}
