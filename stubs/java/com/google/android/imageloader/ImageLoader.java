/*
 * Stand-in for the image loader of Google's "libs-for-android" project, which no package registry
 * serves. Only the members the app calls: bind(ImageView, String, Callback), Callback and
 * BindResult. The image is fetched off the UI thread, set on the view on the UI thread, and the
 * callback follows there, always after bind has returned.
 */
package com.google.android.imageloader;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Handler;
import android.os.Looper;
import android.widget.ImageView;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Map;
import java.util.WeakHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class ImageLoader {

	public enum BindResult {
		OK, LOADING, ERROR
	}

	public interface Callback {
		void onImageLoaded(ImageView view, String url);

		void onImageError(ImageView view, String url, Throwable error);
	}

	private static final ExecutorService EXECUTOR = Executors.newFixedThreadPool(4, r -> {
		Thread t = new Thread(r, "ImageLoader");
		t.setDaemon(true);
		return t;
	});

	/**
	 * The last URL bound to each view: a result for an older URL is dropped, so a reused view
	 * keeps the image of its latest bind.
	 */
	private static final Map<ImageView, String> BOUND = new WeakHashMap<ImageView, String>();

	public BindResult bind(final ImageView view, final String url, final Callback callback) {
		if (url == null)
			throw new NullPointerException("url");
		synchronized (BOUND) {
			BOUND.put(view, url);
		}
		final Handler main = new Handler(Looper.getMainLooper());
		EXECUTOR.execute(() -> {
			Bitmap bitmap = null;
			Throwable error = null;
			try {
				bitmap = fetch(url);
			} catch (Throwable e) {
				error = e;
			}
			final Bitmap result = bitmap;
			final Throwable failure = error;
			main.post(() -> {
				synchronized (BOUND) {
					if (!url.equals(BOUND.get(view)))
						return;
				}
				if (failure != null) {
					callback.onImageError(view, url, failure);
				} else {
					view.setImageBitmap(result);
					callback.onImageLoaded(view, url);
				}
			});
		});
		// Always LOADING, with no cache: the library can return OK and set a cached image before
		// bind returns.
		return BindResult.LOADING;
	}

	private static Bitmap fetch(String url) throws IOException {
		HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
		connection.setConnectTimeout(15000);
		connection.setReadTimeout(30000);
		try {
			int code = connection.getResponseCode();
			if (code < 200 || code > 299)
				throw new IOException("HTTP " + code + " for " + url);
			InputStream in = connection.getInputStream();
			try {
				Bitmap bitmap = BitmapFactory.decodeStream(in);
				if (bitmap == null)
					throw new IOException("Not an image: " + url);
				return bitmap;
			} finally {
				in.close();
			}
		} finally {
			connection.disconnect();
		}
	}
}
