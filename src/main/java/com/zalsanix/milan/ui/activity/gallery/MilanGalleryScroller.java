package com.zalsanix.milan.ui.activity.gallery;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.Gallery;

/**
 * Overrides the normal gallery scroller to have slow motion by overriding the onFling scroller.
 */
public class MilanGalleryScroller extends Gallery {

	public MilanGalleryScroller(Context context) {
		super(context);
	}

	public MilanGalleryScroller(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public MilanGalleryScroller(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	/**
	 * Replaces the horizontal fling velocity with a fixed value of 300 in the direction of the fling.
	 */
	@Override
	public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
		// Any velocity below 1, including 0, becomes -300, and anything else becomes 300. For
		// example, 2500 gives 300, and both -40 and 0.5 give -300.
		return velocityX < 1 ? super.onFling(e1, e2, -300, velocityY) : super.onFling(e1, e2, 300, velocityY);
	}

}
