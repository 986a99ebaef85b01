/*
 * Builds display labels for the fixed radius choices from the app's own string resources, which it
 * looks up by name through reflection.
 */
package com.zalsanix.milan.api.radius;

import android.content.Context;

import com.zalsanix.milan.api.utils.ResourceUtils;

/**
 * The search radius choices offered to the user, in the units the API is asked for (miles for
 * the "en" locale), and their labels.
 *
 */
public class RadiusValues {

	public static final int[] RADIUS_VALUES = { 1, 5, 10, 25, 50 };

	/**
	 * Return one label per radius value, in the same order, e.g. "1 mile", "5 miles"
	 * @param context context of the application, whose R$string holds "unit" and "units"
	 * @return String[] the labels
	 */
	public static String[] getRadiusValuesForUi(Context context) throws ClassNotFoundException {
		// Class.forName throws ClassNotFoundException, passed on to the caller, when the app has
		// no R$string class under its package name.
		Class<?> rClass = Class.forName(context.getPackageName() + ".R$string");
		String unit = context.getString(ResourceUtils.getResourceByName(rClass, "unit"));
		String units = context.getString(ResourceUtils.getResourceByName(rClass, "units"));

		String[] labels = new String[RADIUS_VALUES.length];
		for (int i = 0; i < RADIUS_VALUES.length; i++) {
			// Only values above 1 take the plural: 1 gives "1 " + unit, while 25 gives "25 " +
			// units.
			labels[i] = RADIUS_VALUES[i] + " " + (RADIUS_VALUES[i] > 1 ? units : unit);
		}
		return labels;
	}
}
