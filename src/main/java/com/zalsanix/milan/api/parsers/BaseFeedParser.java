/*
 * Fetches a feed over HTTP for the subclass parsers. The URL and credentials are fixed at
 * construction. getInputStream first sends a plain GET. Only if the server answers 401 with a
 * Basic challenge, and both credentials are set, does it retry once on a new connection with an
 * Authorization header. The whole body is then read into memory, so the connection can be closed
 * before the parser starts.
 */
package com.zalsanix.milan.api.parsers;

import android.content.Context;
import android.util.Base64;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Keeps a feed's URL and credentials and fetches the feed for the parsers. The credentials are
 * sent only when the server asks for them with a Basic challenge.
 */
public abstract class BaseFeedParser {

	private final String feedUrl;
	private final String loginName;
	private final String loginPassword;

	/**
	 * The context is accepted but not kept.
	 */
	protected BaseFeedParser(String feedUrl, Context context, String loginName, String loginPassword) {
		this.feedUrl = feedUrl;
		this.loginName = loginName;
		this.loginPassword = loginPassword;
	}

	/**
	 * GETs the feed and returns its whole body. A status other than 2xx throws.
	 */
	protected InputStream getInputStream() throws IOException {
		HttpURLConnection connection = (HttpURLConnection) new URL(feedUrl).openConnection();
		try {
			// The first request carries no credentials, so they are sent only to servers that ask
			// for them.
			int status = connection.getResponseCode();
			// The challenge is checked case-insensitively for the Basic scheme. Any other scheme,
			// or a missing header, skips the retry.
			String challenge = connection.getHeaderField("WWW-Authenticate");
			if (status == HttpURLConnection.HTTP_UNAUTHORIZED && loginName != null && loginPassword != null
					&& challenge != null && challenge.regionMatches(true, 0, "Basic", 0, 5)) {
				connection.disconnect();
				// A fresh connection is opened, because the first one has already been used for a
				// response.
				connection = (HttpURLConnection) new URL(feedUrl).openConnection();
				// Name and password are joined with a colon, encoded as UTF-8, and Base64-encoded
				// on one line with no line breaks.
				String credentials = loginName + ":" + loginPassword;
				connection.setRequestProperty("Authorization",
						"Basic " + Base64.encodeToString(credentials.getBytes("UTF-8"), Base64.NO_WRAP));
				status = connection.getResponseCode();
			}
			// Any status outside 200 to 299 ends the fetch. For example, a 404, or a 401 that
			// remains after the retry or when no credentials were sent, throws "HTTP 401 for"
			// followed by the URL.
			if (status < 200 || status > 299) {
				throw new IOException("HTTP " + status + " for " + feedUrl);
			}
			InputStream in = connection.getInputStream();
			// The body is copied in 8 KB chunks into memory.
			ByteArrayOutputStream body = new ByteArrayOutputStream();
			byte[] buffer = new byte[8192];
			int count;
			while ((count = in.read(buffer)) != -1) {
				body.write(buffer, 0, count);
			}
			in.close();
			return new ByteArrayInputStream(body.toByteArray());
		} finally {
			// This runs on success and on every exception, so no connection is left open.
			connection.disconnect();
		}
	}
}
