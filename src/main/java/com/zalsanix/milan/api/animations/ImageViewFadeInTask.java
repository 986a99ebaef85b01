/*
 * Fades in a batch of image views. The work done in the background is a no-op, so the animations
 * are started in onPostExecute on the UI thread. Callers first set each view's image alpha to 0
 * and then execute the task with the views.
 */
package com.zalsanix.milan.api.animations;

import android.animation.ObjectAnimator;
import android.os.AsyncTask;
import android.widget.ImageView;

/**
 * Fades the images of the given views in: their image alpha, which the callers set to 0, rises
 * to 255. The task shares AsyncTask's serial executor with the loaders, so the fade itself runs
 * as an animation on the UI thread rather than in the background.
 */
public class ImageViewFadeInTask extends AsyncTask<ImageView, Void, ImageView[]> {

	private static final long FADE_DURATION = 400;

	@Override
	protected ImageView[] doInBackground(ImageView... views) {
		// The views are passed through unchanged, so they reach onPostExecute as the result.
		return views;
	}

	@Override
	protected void onPostExecute(ImageView[] views) {
		for (ImageView view : views) {
			if (view != null) {
				// This animates the imageAlpha property from its current value to 255 over 400 ms.
				// Null entries in the array are skipped.
				ObjectAnimator.ofInt(view, "imageAlpha", 255).setDuration(FADE_DURATION).start();
			}
		}
	}
}
