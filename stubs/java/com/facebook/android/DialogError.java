/*
 * Stand-in for the dialog error type of the old Facebook Android SDK (see Facebook.java): the
 * sign-in or post dialog could not be shown.
 */
package com.facebook.android;

public class DialogError extends Throwable {

	private static final long serialVersionUID = 1L;

	public DialogError(String message, Throwable cause) {
		super(message, cause);
	}
}
