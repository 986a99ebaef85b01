/*
 * Checks the keyed cache of location pages. Each key holds a list and a page count: adding a set
 * starts the count at 1, and each addMoreToSet appends and adds one. Removing a key brings its
 * count back to 0, as for an unknown key.
 */
package com.zalsanix.milan.api.managers;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.zalsanix.milan.api.pojo.Loc;

import org.junit.Test;

import java.util.ArrayList;
import java.util.Date;

public class LocationsListsCacheManagerTest {

	/**
	 * Builds the given number of empty locations to stand as a page.
	 */
	private static ArrayList<Loc> page(int size) {
		ArrayList<Loc> locations = new ArrayList<Loc>();
		for (int i = 0; i < size; i++)
			locations.add(new Loc());
		return locations;
	}

	@Test
	public void eachKeyKeepsItsPagesAndTheirCount() {
		LocationsListsCacheManager cache = LocationsListsCacheManager.getInstance();
		// The cache is a process-wide singleton, so it is emptied before use.
		cache.removeAll();
		// keys are parent id ~ category id, as the screens build them
		String key = "3~17", sibling = "0~17";
		assertFalse(cache.containsKey(key));
		assertEquals(0, cache.getLocationListPageNumber(key));

		ArrayList<Loc> first = page(10);
		cache.addLocationDataSet(key, first, new Date());
		cache.addMoreToSet(key, page(4));
		cache.addLocationDataSet(sibling, page(2), new Date());
		assertEquals(2, cache.getLocationListPageNumber(key));
		assertEquals(14, cache.getLocationsList(key).size());
		// The test checks that the list passed in still holds its 10 after more were added under
		// its key.
		assertEquals(10, first.size());
		assertEquals(1, cache.getLocationListPageNumber(sibling));

		cache.removeLocationList(key);
		assertFalse(cache.containsKey(key));
		// A removed key reports page 0, like one never added.
		assertEquals(0, cache.getLocationListPageNumber(key));
		assertTrue(cache.containsKey(sibling));

		cache.removeAll();
		assertFalse(cache.containsKey(sibling));
	}
}
