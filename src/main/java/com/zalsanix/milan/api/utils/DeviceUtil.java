/*
 * Keeps one generated id per installation in private preferences.
 */
package com.zalsanix.milan.api.utils;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.UUID;

/**
 * The id this installation sends to the server as its device id.
 */
public class DeviceUtil {

	private static final String MILAN_LIB_DEVICE_KEY = "MILAN_LIB_DEVICE_KEY";
	private static final String MILAN_LIB_UUID = "MILAN_LIB_UUID";

	/**
	 * A random UUID made on the first call and kept in the preferences from then on.
	 */
	public static synchronized String getUUID(Context context) {
		// The method is synchronized on the class, so two threads in this process cannot both find
		// no value and store different ids.
		SharedPreferences preferences = context.getSharedPreferences(MILAN_LIB_DEVICE_KEY, Context.MODE_PRIVATE);
		String uuid = preferences.getString(MILAN_LIB_UUID, null);
		if (uuid == null) {
			uuid = UUID.randomUUID().toString();
			// commit writes synchronously, so the id is stored before it is returned.
			preferences.edit().putString(MILAN_LIB_UUID, uuid).commit();
		}
		return uuid;
	}
}
