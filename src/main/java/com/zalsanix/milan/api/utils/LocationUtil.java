/*
 * Gives the straight-line distance from the search centre to a point in kilometres or miles. The
 * metre value comes from Location.distanceBetween, and each public method only divides it: 5000 m
 * becomes 5 km, or about 3.107 miles with 1609.344 m per mile.
 */
package com.zalsanix.milan.api.utils;

import android.content.Context;
import android.location.Location;

import com.zalsanix.milan.api.location.LocationLoader;

/**
 * Distances from the search centre (the current location, else the device's own) to a point.
 * Both are 0 while no location is known.
 */
public class LocationUtil {

	public static float getDistanceInKilometersToPoint(double lat, double lng, Context context) {
		return getDistanceInMetersToPoint(lat, lng, context) / 1000f;
	}

	public static float getDistanceInMilesToPoint(double lat, double lng, Context context) {
		return getDistanceInMetersToPoint(lat, lng, context) / 1609.344f;
	}

	private static float getDistanceInMetersToPoint(double lat, double lng, Context context) {
		LocationLoader locationLoader = LocationLoader.getInstance(context);
		Location from = locationLoader.getCurrentLocation();
		// When no current location is set, the device's own fix is used instead.
		if (from == null) {
			from = locationLoader.getRealLocation();
		}
		if (from == null) {
			return 0;
		}
		// distanceBetween writes into the array it is given, and index 0 holds the distance in
		// metres.
		float[] results = new float[1];
		Location.distanceBetween(from.getLatitude(), from.getLongitude(), lat, lng, results);
		return results[0];
	}
}
