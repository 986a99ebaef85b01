/*
 * Loads the about layout and reuses the shared title bar, giving it the about title and a back
 * arrow on its home button.
 */
package com.zalsanix.milan.ui.activity.about;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageButton;
import android.widget.TextView;

import com.zalsanix.milan.ui.R;

/**
 * Displays the about text of the app.
 */
public class AboutActivity extends Activity {

	/**
	 * Finishing returns to the screen below this one on the back stack.
	 */
	public void onClickHome(View v) {
		this.finish();
	}

	/**
	 * On Create Override of Activity
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.milan_lib_ui_layout_about);

		TextView titleTextView = (TextView) findViewById(R.id.titleBarTitle);
		titleTextView.setText(R.string.about);

		ImageButton homeButton = (ImageButton) findViewById(R.id.header_button_home);
		homeButton.setImageResource(R.drawable.back_arrow);
	}

}
