/*
 * Stand-in for the error type of the old Facebook Android SDK (see Facebook.java): an error that
 * the service reports.
 */
package com.facebook.android;

public class FacebookError extends RuntimeException {

	private static final long serialVersionUID = 1L;

	public FacebookError(String message) {
		super(message);
	}
}
