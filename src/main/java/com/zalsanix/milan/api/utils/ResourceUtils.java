/*
 * Reads a static int field of a resource class by reflection, so callers can find an id from its
 * name.
 */
package com.zalsanix.milan.api.utils;

import android.util.Log;

/**
 * Looks up resource ids by name in an R class loaded at run time.
 */
public class ResourceUtils {

	private static final String TAG = "ResourceUtils";

	/**
	 * Returns the value of the named field of rClass, or 0 when it has none.
	 */
	public static int getResourceByName(Class<?> rClass, String name) {
		try {
			return rClass.getField(name).getInt(null);
		} catch (Exception e) {
			Log.e(TAG, "@ getResourceByName: no " + name + " in " + rClass, e);
			return 0;
		}
	}
}
