/*
 * Declares the three share actions that a shareable screen implements.
 */
package com.zalsanix.milan.api.interfaces;

/**
 * A screen whose content can be shared on Facebook, on Twitter and by email.
 */
public interface IShareActivity {

	void shareViaFacebook();

	void shareViaTwitter();

	void shareViaEmail();
}
