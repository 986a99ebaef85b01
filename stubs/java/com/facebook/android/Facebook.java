/*
 * Plain stand-in for the Facebook sign-in and wall-post service of the old Facebook Android SDK
 * (the served SDK is an AAR that needs support libraries and Facebook's servers, and sign-in
 * services are not rebuilt). Only the members FacebookShareActivity calls. authorize asks in a
 * dialog and grants a session token; dialog("stream.publish") shows the post and answers with a
 * post id when the user posts it. Without a network connection both fail, as the service's web
 * dialogs do. Listeners are called on the UI thread.
 */
package com.facebook.android;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;

import java.util.Arrays;
import java.util.UUID;

public class Facebook {

	public interface DialogListener {
		void onComplete(Bundle values);

		void onFacebookError(FacebookError e);

		void onError(DialogError e);

		void onCancel();
	}

	/** A granted session lasts this long. */
	private static final long SESSION_LENGTH = 60L * 24 * 60 * 60 * 1000;

	private final String appId;
	private String accessToken;
	private long accessExpires;

	public Facebook(String appId) {
		this.appId = appId;
	}

	public String getAccessToken() {
		return accessToken;
	}

	public void setAccessToken(String token) {
		accessToken = token;
	}

	/** Expiry in milliseconds since the epoch; 0 means the token does not expire. */
	public long getAccessExpires() {
		return accessExpires;
	}

	public void setAccessExpires(long time) {
		accessExpires = time;
	}

	public boolean isSessionValid() {
		return accessToken != null && (accessExpires == 0 || System.currentTimeMillis() < accessExpires);
	}

	/**
	 * Unlike the SDK, which signs in through the Facebook app or its web dialog and gets a token
	 * from the service, this grants a random local token when Sign in is pressed; activityCode is
	 * ignored.
	 */
	public void authorize(Activity activity, String[] permissions, int activityCode, final DialogListener listener) {
		show(activity, "Sign in to Facebook", "Application " + appId + " asks for " + Arrays.toString(permissions),
				"Sign in", new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						accessToken = UUID.randomUUID().toString();
						accessExpires = System.currentTimeMillis() + SESSION_LENGTH;
						Bundle values = new Bundle();
						values.putString("access_token", accessToken);
						values.putString("expires_in", String.valueOf(SESSION_LENGTH / 1000));
						listener.onComplete(values);
					}
				}, null, listener);
	}

	/**
	 * The SDK shows the service's web dialog; this shows the message, link and attachment as plain
	 * text and makes up a post id, while Skip completes with an empty bundle.
	 */
	public void dialog(Context context, String action, Bundle parameters, final DialogListener listener) {
		StringBuilder post = new StringBuilder();
		for (String key : new String[] { "message", "link", "attachment" }) {
			String value = parameters.getString(key);
			if (value != null && value.length() > 0)
				post.append(value).append('\n');
		}
		show(context, action, post.toString().trim(), "Post", new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				Bundle values = new Bundle();
				values.putString("post_id", UUID.randomUUID().toString());
				listener.onComplete(values);
			}
		}, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				listener.onComplete(new Bundle());
			}
		}, listener);
	}

	/**
	 * Shows the service's dialog. Cancel or back calls onCancel; a dialog that cannot be shown, or
	 * that has no network to load from, calls onError.
	 */
	private void show(Context context, String title, String message, String accept, DialogInterface.OnClickListener onAccept,
			DialogInterface.OnClickListener onSkip, final DialogListener listener) {
		NetworkInfo network = ((ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE)).getActiveNetworkInfo();
		if (network == null || !network.isConnected()) {
			listener.onError(new DialogError("No network connection", null));
			return;
		}
		AlertDialog.Builder builder = new AlertDialog.Builder(context).setTitle(title).setMessage(message)
				.setPositiveButton(accept, onAccept)
				.setOnCancelListener(new DialogInterface.OnCancelListener() {
					public void onCancel(DialogInterface dialog) {
						listener.onCancel();
					}
				});
		if (onSkip != null)
			builder.setNeutralButton("Skip", onSkip);
		builder.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				listener.onCancel();
			}
		});
		try {
			builder.show();
		} catch (RuntimeException e) {
			listener.onError(new DialogError(e.getMessage(), e));
		}
	}
}
