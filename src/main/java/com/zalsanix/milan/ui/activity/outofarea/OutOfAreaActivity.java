/*
 * Shows a message in place of an empty list, with texts and home button chosen by the coupon_book
 * flag. The coupon-book case shows a back arrow and the no-offers text. Any other case shows the
 * radius icon and a check-back message.
 */
package com.zalsanix.milan.ui.activity.outofarea;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageButton;
import android.widget.TextView;

import com.zalsanix.milan.api.app.MilanApp;
import com.zalsanix.milan.ui.R;

/**
 * Takes the place of a list that has nothing for the chosen area.<br/>
 * <br/>
 * The list's title is passed as a string resource id through intent named "title"; "coupon_book"
 * is true when the coupon book is empty.
 */
public class OutOfAreaActivity extends Activity {

	/**
	 * Read once in onCreate and checked again by onClickHome.
	 */
	private boolean couponBook;

	/**
	 * Home opens the location screen in place of this one; from the empty coupon book it goes back.
	 */
	public void onClickHome(View v) {
		if (!couponBook)
			startActivity(new Intent(this, ((MilanApp) getApplication()).getLocationSelectClass()));
		this.finish();
	}

	/**
	 * On Create Override of Activity
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.milan_lib_ui_out_of_area_layout);

		// An absent extra means false, which is the out-of-area case. A missing title falls back
		// to the app name.
		couponBook = getIntent().getBooleanExtra("coupon_book", false);

		((TextView) findViewById(R.id.titleBarTitle)).setText(getIntent().getIntExtra("title", R.string.app_name));
		((TextView) findViewById(R.id.txt_message)).setText(couponBook ? R.string.coupon_no_offers : R.string.warning_please_check_back);
		((ImageButton) findViewById(R.id.header_button_home)).setImageResource(couponBook ? R.drawable.back_arrow : R.drawable.header_button_radius);
	}

}
