/*
 * Sends one XML body by HTTP POST on a new thread, so the caller never waits. Each call builds its
 * own client and sets the body as UTF-8 text/xml. It registers the login for any host and realm,
 * then shuts the connection manager down whether the post worked or not.
 */
package com.zalsanix.milan.api.utils;

import android.util.Log;

import org.apache.http.auth.AuthScope;
import org.apache.http.auth.UsernamePasswordCredentials;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.DefaultHttpClient;

/**
 * Posts an XML record to the API on a worker thread, with the credentials for the server's
 * challenge, as FeedbackAssistant does. The response and any failure are ignored.
 */
public class XmlPostUtil {

	private static final String TAG = "XmlPostUtil";

	public static void runPostXmlThread(final String url, final String xml, final String loginName,
			final String loginPassword) {

		Log.d(TAG, "@ runPostXmlThread: " + url + " " + xml);

		// Android rejects network calls on the main thread.
		Thread thread = new Thread() {
			@Override
			public void run() {

				DefaultHttpClient httpclient = new DefaultHttpClient();
				try {
					StringEntity se = new StringEntity(xml, "UTF-8");
					se.setContentType("text/xml");

					HttpPost httppost = new HttpPost(url);
					httppost.setHeader("Content-Type", "text/xml;charset=UTF-8");
					httppost.setEntity(se);

					// AuthScope(null, -1) matches any host and port, so the login answers a
					// challenge from whichever server the url names.
					httpclient.getCredentialsProvider().setCredentials(new AuthScope(null, -1),
							new UsernamePasswordCredentials(loginName, loginPassword));
					httpclient.execute(httppost);
				} catch (Exception e) {
					Log.e(TAG, "@ runPostXmlThread: " + url, e);
				} finally {
					// Runs after success and after failure alike. This releases the connections of
					// the client made for this call alone.
					httpclient.getConnectionManager().shutdown();
				}

			}
		};

		thread.start();
	}
}
