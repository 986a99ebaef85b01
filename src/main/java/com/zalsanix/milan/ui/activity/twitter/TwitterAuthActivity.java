/*
 * Lets the user edit prefilled text with a live count of characters left. The button then opens
 * the web tweet page in WebSiteViewerActivity with the text in its query string and closes this
 * screen. The text watcher is attached before the initial text is set, so the first count already
 * reflects the passed content.
 */
package com.zalsanix.milan.ui.activity.twitter;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.TextView;

import com.zalsanix.milan.ui.R;
import com.zalsanix.milan.ui.activity.web.WebSiteViewerActivity;

/**
 * Lets the user edit the text to tweet, then hands it to Twitter's web tweet page.<br/>
 * <br/>
 * The text is passed through intent named "content.to.tweet" (it may be null)
 */
public class TwitterAuthActivity extends Activity {

	/**
	 * The counter shows this minus the text length, for example 140 - 25 = 115.
	 */
	private static final int TWEET_LENGTH = 140;
	private static final String TWEET_PAGE = "https://twitter.com/intent/tweet?text=";

	private EditText tweetText;
	private TextView tweetCount;

	public void onClickHome(View v) {
		this.finish();
	}

	/**
	 * On Create Override of Activity
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.milan_lib_ui_layout_twitter_tweet);

		((TextView) findViewById(R.id.titleBarTitle)).setText(R.string.share_menu_twitter);
		((ImageButton) findViewById(R.id.header_button_home)).setImageResource(R.drawable.back_arrow);

		tweetText = (EditText) findViewById(R.id.twitter_text_edit_text);
		tweetCount = (TextView) findViewById(R.id.twitter_text_count);
		// Shows the characters left as the user types.
		tweetText.addTextChangedListener(new TextWatcher() {
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
			}

			public void onTextChanged(CharSequence s, int start, int before, int count) {
			}

			public void afterTextChanged(Editable s) {
				tweetCount.setText(String.valueOf(TWEET_LENGTH - s.length()));
			}
		});
		// A missing extras bundle and a missing key both leave the field empty.
		String content = getIntent().getExtras() == null ? null : getIntent().getExtras().getString("content.to.tweet");
		tweetText.setText(content == null ? "" : content);

		findViewById(R.id.twitter_tweet_button).setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				Intent intent = new Intent(TwitterAuthActivity.this, WebSiteViewerActivity.class);
				// Uri.encode escapes spaces and reserved characters, so "a b&c" becomes
				// "a%20b%26c".
				intent.putExtra(WebSiteViewerActivity.URL, TWEET_PAGE + Uri.encode(tweetText.getText().toString()));
				startActivity(intent);
				// Finishing here means going back from the web page skips this editor.
				finish();
			}
		});
	}

}
