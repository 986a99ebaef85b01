/*
 * Answers blocking geocoder lookups from a static table of names to addresses that each test
 * fills. A known name gives its one address, an unknown name gives an empty list, and a name
 * mapped to null throws an IOException. The table outlives a single test, so tests clear it in
 * their setup.
 */
package com.zalsanix.milan.ui.activity.radius;

import android.location.Address;
import android.location.Geocoder;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/**
 * Geocoder of the tests: Robolectric's own shadow answers only the listener form of
 * getFromLocationName, per instance, while the location screens make their own Geocoder and ask
 * the blocking form. Knows the addresses a test puts in PLACES; a name put with no address fails
 * as a lost service does.
 */
@Implements(Geocoder.class)
public class TownGeocoder {
	/**
	 * Keys must match exactly the string the screen looks up. Nothing is trimmed or case-folded.
	 */
	static final Map<String, Address> PLACES = new HashMap<String, Address>();

	static void put(String name, String line, double lat, double lng) {
		Address address = new Address(Locale.US);
		address.setAddressLine(0, line);
		address.setLatitude(lat);
		address.setLongitude(lng);
		PLACES.put(name, address);
	}

	@Implementation
	protected List<Address> getFromLocationName(String name, int max) throws IOException {
		List<Address> found = new ArrayList<Address>();
		// containsKey is needed because get alone cannot tell a name put with null from a name
		// never put.
		if (PLACES.containsKey(name) && PLACES.get(name) == null)
			throw new IOException("Service not available");
		if (PLACES.containsKey(name))
			found.add(PLACES.get(name));
		return found;
	}
}
