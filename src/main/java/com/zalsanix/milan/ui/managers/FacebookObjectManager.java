/*
 * Holds one process-wide instance, created on the first getInstance call, which stores a Facebook
 * object for later use.
 */
package com.zalsanix.milan.ui.managers;

import com.facebook.android.Facebook;

/**
 * Keeps the Facebook object of the signed-in session (singleton)
 */
public class FacebookObjectManager {

	/**
	 * Null until setFacebook is called, and replaced on each later call.
	 */
	private Facebook facebook;
	private static FacebookObjectManager instance = null;

	/**
	 * Singleton constructor
	 */
	private FacebookObjectManager() {
	}

	/**
	 * Singleton creation method
	 * @return An instance of itself
	 */
	public static FacebookObjectManager getInstance() {
		if (instance == null)
			instance = new FacebookObjectManager();

		return instance;
	}

	/**
	 * Keeps the Facebook object whose session is valid
	 */
	public void setFacebook(Facebook facebook) {
		this.facebook = facebook;
	}
}
