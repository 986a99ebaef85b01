/*
 * Sends the pojos through a real Parcel round trip to show that what one screen puts in an Intent
 * is what the next screen reads. Nested lists survive: the offers and images of a Loc, and the
 * children of a Category. A second test shows how the setters turn feed text into numbers and
 * dates, with 0 or null for text they cannot read, and that clones get their own lists.
 */
package com.zalsanix.milan.api.pojo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.os.Bundle;
import android.os.Parcel;

import java.io.Serializable;
import java.time.Instant;
import java.util.ArrayList;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class PojoIntentTest {

	/**
	 * These are the extra keys the screens pass the objects under; sender and receiver must use
	 * the same strings.
	 */
	private static final String LOCS = "com.talisman.milan.api.pojo.m_locs";
	private static final String LOC = "com.zalsanix.milan.api.pojos.Loc";
	private static final String OFFER = "com.zalsanix.milan.api.pojos.Offer";
	private static final String CATEGORY = "com.zalsanix.milan.api.pojo.Category";

	/** Marshals the intent as startActivity does and returns the extras the next screen reads. */
	private static Bundle trip(Intent intent) {
		Parcel parcel = Parcel.obtain();
		intent.writeToParcel(parcel, 0);
		// The parcel is rewound before reading, since writing leaves the position at its end.
		parcel.setDataPosition(0);
		Intent received = Intent.CREATOR.createFromParcel(parcel);
		parcel.recycle();
		return received.getExtras();
	}

	/**
	 * The id, end date and click price are given as feed text, and the setters parse them.
	 */
	private static Offer offer(String id, String endDate) {
		Offer offer = new Offer();
		offer.setId(id);
		offer.setHeadline("Two for one");
		offer.setActive_end_date(endDate);
		offer.setLocation_click_price("0.25");
		offer.setCategory_id(4);
		return offer;
	}

	@Test
	public void locWithOffersAndImagesAndCategoryWithChildrenSurviveAnIntent() {
		Loc loc = new Loc();
		loc.setId("12");
		loc.setName("Corner Cafe");
		loc.setLat("45.5");
		// The end date carries an offset of -0500, as in the feed.
		loc.getOffers().add(offer("7", "2026-12-31T21:00:00-0500"));
		loc.getImages().add("http://api.milan.example/img/1.png");
		ArrayList<Loc> locs = new ArrayList<Loc>();
		locs.add(loc);
		Category parent = new Category();
		parent.setId("3");
		parent.setName("Food");
		Category child = new Category();
		child.setId("5");
		child.setParent_id("3");
		child.setName("Cafes");
		parent.getChildren().add(child);
		Bundle bundle = new Bundle();
		bundle.putSerializable(OFFER, loc.getOffers().get(0));

		Intent intent = new Intent();
		intent.putExtra(LOC, loc);
		intent.putParcelableArrayListExtra(LOCS, locs);
		intent.putExtra(CATEGORY, parent);
		intent.putExtras(bundle);
		Bundle extras = trip(intent);

		Loc received = extras.getParcelable(LOC);
		// The id was set as the text "12" and arrives as the int 12.
		assertEquals(12, received.getId());
		assertEquals("Corner Cafe", received.getName());
		assertEquals(45.5f, received.getLat(), 0);
		assertEquals("http://api.milan.example/img/1.png", received.getImages().get(0));
		Offer receivedOffer = received.getOffers().get(0);
		assertEquals(7, receivedOffer.getId());
		assertEquals(0.25f, receivedOffer.getLocation_click_price(), 0);
		assertEquals(loc.getOffers().get(0).getActive_end_date(), receivedOffer.getActive_end_date());
		ArrayList<Loc> receivedList = extras.getParcelableArrayList(LOCS);
		assertEquals("Two for one", receivedList.get(0).getOffers().get(0).getHeadline());
		assertEquals(4, ((Offer) extras.getSerializable(OFFER)).getCategory_id());
		Category receivedCategory = (Category) extras.getParcelable(CATEGORY);
		// A Category's toString gives its name.
		assertEquals("Food", receivedCategory.toString());
		assertEquals(5, receivedCategory.getChildren().get(0).getId());
		assertEquals(3, receivedCategory.getChildren().get(0).getParent_id());

		// CategoryListActivity hands a cached list on as a Serializable; LocationsListActivity
		// reads it back as Parcelables.
		Intent cached = new Intent();
		cached.putExtra(LOCS, (Serializable) locs);
		ArrayList<Loc> cachedList = trip(cached).getParcelableArrayList(LOCS);
		assertEquals(12, cachedList.get(0).getId());
	}

	@Test
	public void settersParseFeedTextAndClonesKeepTheirOwnLists() {
		// The id "x7" is not a number, so it reads as 0.
		Offer offer = offer("x7", "2026-12-31T21:00:00-0500");
		// 21:00 at offset -0500 is 02:00 UTC on the next day, so both sides give the same epoch
		// millis.
		assertEquals(Instant.parse("2027-01-01T02:00:00Z").toEpochMilli(), offer.getActive_end_date().getTime());
		assertEquals(0, offer.getId());
		offer.setUpdated_at("2026-12-31T21:00:00-0500");
		assertEquals(offer.getActive_end_date().getTime(), offer.getUpdated_at());
		// Text in another date format gives null instead of failing; the empty latitude gives 0
		// and the null location id gives 0.
		offer.setActive_end_date("31/12/2026");
		offer.setLocation_lat("");
		offer.setLocation_id(null);
		assertNull(offer.getActive_end_date());
		assertEquals(0f, offer.getLocation_lat(), 0);
		assertEquals(0, offer.getLocation_id());

		Loc loc = new Loc();
		loc.getOffers().add(offer);
		// The copy's offer and image lists are its own, so adding to them leaves the original with
		// one offer and no images.
		Loc copy = loc.clone();
		copy.getOffers().add(offer.clone());
		copy.getImages().add("http://api.milan.example/img/2.png");
		assertEquals(1, loc.getOffers().size());
		assertTrue(loc.getImages().isEmpty());
		// The Loc reports the updated time of the offer it holds, though none was set on the Loc
		// itself.
		assertEquals(offer.getUpdated_at(), loc.getUpdated_at());
		Category category = new Category();
		// A Category clone has its own children list too.
		category.clone().getChildren().add(new Category());
		assertTrue(category.getChildren().isEmpty());
	}
}
