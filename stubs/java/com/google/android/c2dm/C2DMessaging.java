/*
 * Stand-in for Google's retired C2DM push client library (no registry serves it, and the service
 * is shut down). It keeps a registration id and the time of its last change in its own
 * preferences: register grants a new id, unregister drops it. getRegistrationId returns "" when
 * there is none. No call throws.
 */
package com.google.android.c2dm;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.UUID;

public class C2DMessaging {

	private static final String PREFERENCES = "com.google.android.c2dm";
	private static final String REGISTRATION_ID = "dm_registration";
	private static final String LAST_REGISTRATION_CHANGE = "last_registration_change";

	public static String getRegistrationId(Context context) {
		try {
			return preferences(context).getString(REGISTRATION_ID, "");
		} catch (RuntimeException e) {
			return "";
		}
	}

	/**
	 * Time of the last registration or unregistration in milliseconds, 0 when there was none.
	 */
	public static long getLastRegistrationChange(Context context) {
		try {
			return preferences(context).getLong(LAST_REGISTRATION_CHANGE, 0);
		} catch (RuntimeException e) {
			return 0;
		}
	}

	/**
	 * The library sends a registration request and the id arrives later by broadcast; this stub
	 * stores a random id at once and ignores senderId.
	 */
	public static void register(Context context, String senderId) {
		store(context, UUID.randomUUID().toString());
	}

	public static void unregister(Context context) {
		store(context, "");
	}

	private static void store(Context context, String registrationId) {
		try {
			preferences(context).edit().putString(REGISTRATION_ID, registrationId)
					.putLong(LAST_REGISTRATION_CHANGE, System.currentTimeMillis()).commit();
		} catch (RuntimeException e) {
		}
	}

	private static SharedPreferences preferences(Context context) {
		return context.getApplicationContext().getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE);
	}
}
