/*
 * Loads the given address in a WebView with JavaScript on, after rejecting empty addresses and
 * adding a scheme to bare ones. One click listener handles the four toolbar buttons by view id,
 * and the back key walks the page history before leaving.
 */
package com.zalsanix.milan.ui.activity.web;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.zalsanix.milan.ui.R;

/**
 * Shows a web page inside the app, with back, forward, refresh and close buttons.<br/>
 * <br/>
 * The address is passed through intent named "url" ({@link #URL})
 */
public class WebSiteViewerActivity extends Activity {

	public static final String URL = "url";

	/**
	 * Stays null when onCreate finished early, which is why onBackPressed checks it.
	 */
	private WebView webView;

	/**
	 * On Create Override of Activity
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		String url = getIntent().getStringExtra(URL);
		// Some callers pass a banner address that may be missing.
		if (url == null || url.trim().length() == 0) {
			// Returning before setContentView means no views are created or wired.
			finish();
			return;
		}
		// Store addresses may be kept without a scheme, e.g. "www.example.com".
		if (!url.contains("://"))
			url = "http://" + url;

		setContentView(R.layout.milan_lib_ui_web_view_layout);

		webView = (WebView) findViewById(R.id.web_view);
		webView.getSettings().setJavaScriptEnabled(true);
		// Links open in this view rather than in a browser.
		webView.setWebViewClient(new WebViewClient());
		webView.loadUrl(url);

		findViewById(R.id.btnPageBack).setOnClickListener(onButtonClick);
		findViewById(R.id.btnPageForward).setOnClickListener(onButtonClick);
		findViewById(R.id.btnPageRefresh).setOnClickListener(onButtonClick);
		findViewById(R.id.btnCancel).setOnClickListener(onButtonClick);
	}

	View.OnClickListener onButtonClick = new View.OnClickListener() {
		public void onClick(View v) {
			int id = v.getId();
			// Back and forward do nothing at the ends of the history.
			if (id == R.id.btnPageBack) {
				if (webView.canGoBack())
					webView.goBack();
			} else if (id == R.id.btnPageForward) {
				if (webView.canGoForward())
					webView.goForward();
			} else if (id == R.id.btnPageRefresh) {
				webView.reload();
			} else if (id == R.id.btnCancel) {
				// Loading is stopped before the screen is closed.
				webView.stopLoading();
				finish();
			}
		}
	};

	/**
	 * Back goes back in the page history first, then closes the screen.
	 */
	@Override
	public void onBackPressed() {
		if (webView != null && webView.canGoBack())
			webView.goBack();
		else
			super.onBackPressed();
	}
}
