/*
 * Runs the banner, favourite and preset location managers against the replacement server, each
 * with its own listener, and waits for one end before checking the lists. The banners and
 * favourites come from the area of the fix that ServerTest sets up.
 */
package com.zalsanix.milan.api.managers;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;

import com.zalsanix.milan.api.ServerTest;
import com.zalsanix.milan.api.pojo.Offer;
import com.zalsanix.milan.api.pojo.Offer_Banner;

import java.util.Arrays;

import org.junit.Test;

public class LoadingManagersTest extends ServerTest {

	@Test
	public void offerBannersOfTheAreaLoadAndRotate() throws Exception {
		Listener listener = new Listener();
		// getInstance takes the listener that the load reports its end to.
		OfferBannersManager banners = OfferBannersManager.getInstance(app, listener);
		banners.startLoadingOfferBanners();
		waitFor(() -> listener.done == 1);

		assertTrue(banners.getHasList());
		assertEquals(Arrays.asList("http://www.campusnews.example/shopping", "http://quill-cafe.example/"), each(banners.getOfferBannersList(), Offer_Banner::get_url));
		// getNextBanner rotates, so two calls in a row give different banners.
		Offer_Banner shown = banners.getNextBanner();
		assertEquals("http://api.milan.example/images/banner.png", shown.get_image_url());
		assertNotSame(shown, banners.getNextBanner());
	}

	@Test
	public void favouriteOffersComeByIdAndUntimed() throws Exception {
		Listener listener = new Listener();
		FavoriteOffersListManager favourites = FavoriteOffersListManager.getInstance(app, listener);
		// Three ids are asked for, but the list holds only the two that the server returns.
		favourites.startLoadingFavoriteOffers(new Object[] {"502", "513", "514"}, 1, 3);
		waitFor(() -> listener.done == 1);

		assertEquals(Arrays.asList(502, 513), each(favourites.getOfferList(), Offer::getId));
		// Favourites always come untimed, as the string "false".
		assertEquals(Arrays.asList("false", "false"), each(favourites.getOfferList(), Offer::getTimed));
		assertEquals("Vessary Trail Outfitters", favourites.getOfferList().get(1).getLocation_name());
	}

	@Test
	public void presetStatesAreasAndCitiesLoad() throws Exception {
		Listener listener = new Listener();
		PresetLocationsListManager presets = PresetLocationsListManager.getInstance(app, listener);
		presets.startLoadingPresetLocations();
		waitFor(() -> listener.done == 1);

		assertTrue(presets.getHasList());
		assertEquals(Arrays.asList("Eastmark", "Westmark"), presets.getStates());
		assertEquals(Arrays.asList("Fenwick County", "Brannock County"), presets.getAreas("Eastmark"));
		assertEquals(Arrays.asList("Larkfield", "Ombrey"), presets.getCities("Fenwick County", "Eastmark"));
		// ServerTest's setup does not reset this manager, so the test drops it itself.
		PresetLocationsListManager.destroyInstance();
	}
}
