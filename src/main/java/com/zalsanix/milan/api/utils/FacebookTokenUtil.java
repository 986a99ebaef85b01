/*
 * Stores a Facebook access token and its expiry time in one private preferences file, so a later
 * session can read them back. The save writes both values together, and each restore method reads
 * one of them.
 */
package com.zalsanix.milan.api.utils;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * Keeps the Facebook access token and its expiry between sessions.
 */
public class FacebookTokenUtil {

	private static final String MILAN_LIB_FACEBOOK_KEY = "MILAN_LIB_FACEBOOK_KEY";
	private static final String MILAN_LIB_FACEBOOK_TOKEN = "MILAN_LIB_FACEBOOK_TOKEN";
	private static final String MILAN_LIB_FACEBOOK_EXPIRES = "MILAN_LIB_FACEBOOK_EXPIRES";

	/**
	 * Both values go into one edit, so they change together. The method returns commit's result,
	 * which is false when the write to storage failed.
	 */
	public static boolean saveFacebookCredentials(String accessToken, long accessExpires, Context context) {
		SharedPreferences.Editor editor = obtainSharedPreferences(context).edit();
		editor.putString(MILAN_LIB_FACEBOOK_TOKEN, accessToken);
		editor.putLong(MILAN_LIB_FACEBOOK_EXPIRES, accessExpires);
		return editor.commit();
	}

	/**
	 * Null when no token was saved.
	 */
	public static String restoreFacebookToken(Context context) {
		return obtainSharedPreferences(context).getString(MILAN_LIB_FACEBOOK_TOKEN, null);
	}

	/**
	 * 0 when no token was saved.
	 */
	public static long restoreFacebookExpiration(Context context) {
		return obtainSharedPreferences(context).getLong(MILAN_LIB_FACEBOOK_EXPIRES, 0);
	}

	/**
	 * Every method opens this same file, so a token saved here is the one the restore methods
	 * read.
	 */
	private static SharedPreferences obtainSharedPreferences(Context context) {
		return context.getSharedPreferences(MILAN_LIB_FACEBOOK_KEY, Context.MODE_PRIVATE);
	}
}
