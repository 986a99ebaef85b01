/*
 * A TextView subclass that adds no behaviour of its own; each of its three constructors passes its
 * arguments unchanged to the matching TextView constructor, so layouts can inflate it with or
 * without a style.
 */
package com.zalsanix.milan.ui.objects;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.TextView;

/**
 * The title of the shared screen header (titleBarTitle in milan_lib_ui_header_layout).
 */
public class HeaderTextView extends TextView {

	public HeaderTextView(Context context) {
		super(context);
	}

	public HeaderTextView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public HeaderTextView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}
}
