/*
 * Takes the one Loc from the intent extras and hides the header map. On Send, it checks that the
 * comment field isn't empty, then passes the location id, the comment and the configured campaign
 * and login strings to FeedbackAssistant.runPostFeedbackThread, thanks the user and closes.
 */
package com.zalsanix.milan.ui.activity.feedback;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.TextView;
import android.widget.Toast;

import com.zalsanix.milan.api.app.MilanApp;
import com.zalsanix.milan.api.assistants.FeedbackAssistant;
import com.zalsanix.milan.api.pojo.Loc;
import com.zalsanix.milan.api.utils.UrlUtil;
import com.zalsanix.milan.ui.R;

/**
 * Displays the UI for feedback submission for locations.<br/>
 * <br/>
 * Only one Loc Object is passed through intent named "com.zalsanix.milan.api.pojos.Loc"
 */
public class FeedbackActivity extends Activity {

	/**
	 * Closes the screen; onCreate gives the home button a back-arrow image to match.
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
		setContentView(R.layout.milan_lib_ui_feedback_layout);

		// Requires extras holding a Loc under this key; if there are no extras, or no Loc, this
		// line or the next throws a NullPointerException.
		final Loc currentLoc = getIntent().getExtras().getParcelable("com.zalsanix.milan.api.pojos.Loc");
		// The id is read once here so the click listener can capture it as a final local.
		final int currentLocId = currentLoc.getId();

		final EditText feedbackEditText = (EditText) findViewById(R.id.feedback_comments);

		findViewById(R.id.header_map_container).setVisibility(View.GONE);
		Button sendButton = (Button) findViewById(R.id.feedback_send_button);
		// Validates the entered text and runs the process to send the feedback
		sendButton.setOnClickListener(new View.OnClickListener() {

			public void onClick(View v) {
				// An empty field only shows a prompt and keeps the screen open; whitespace-only
				// text has length above zero, so it is sent.
				if (feedbackEditText.getText() == null || feedbackEditText.getText().length() == 0)
					Toast.makeText(FeedbackActivity.this, getString(R.string.feedback_entertext), Toast.LENGTH_LONG).show();
				else {
					FeedbackAssistant.runPostFeedbackThread(FeedbackActivity.this, UrlUtil.composeFeedbackUrl((MilanApp) getApplication()),
							currentLocId, getString(R.string.configurable_campaign_id), feedbackEditText.getText().toString(), getString(R.string.configurable_login_name), getString(R.string.configurable_login_password));
					Toast.makeText(getApplicationContext(), getString(R.string.feedback_thankyou), Toast.LENGTH_LONG).show();
					FeedbackActivity.this.finish();
				}
			}

		});

		TextView titleTextView = (TextView) findViewById(R.id.titleBarTitle);
		titleTextView.setText(R.string.menu_feedback_and_support);

		ImageButton homeButton = (ImageButton) findViewById(R.id.header_button_home);
		homeButton.setImageResource(R.drawable.back_arrow);

	}

}
