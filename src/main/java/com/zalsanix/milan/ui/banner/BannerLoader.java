package com.zalsanix.milan.ui.banner;

import android.app.Activity;
import android.view.View;
import android.webkit.WebView;

import com.zalsanix.milan.api.parsers.BannerXmlParser;
import com.zalsanix.milan.api.pojo.Banner;
import com.zalsanix.milan.api.pojo.Category;
import com.zalsanix.milan.api.utils.UrlUtil;
import com.zalsanix.milan.ui.R;

/**
 * Loads a banner on a background thread, then shows it in the given WebView or hides the view.
 */
public class BannerLoader {


	private Runnable bannerThread;
	/**
	 * Posted to the UI thread. It hides the view when no HTML was built, or when the banner text
	 * was literally "null", which wrapping turns into "<html>null</html>". The HTML is plain text,
	 * not URL-encoded, so it is loaded with loadDataWithBaseURL, which reads "%", "#" and "?" as
	 * they are.
	 */
	private Runnable returnBanner = new Runnable(){
		public void run() {
			if (bannerHtmlString!=null) {
				if (!bannerHtmlString.contentEquals("<html>null</html>")) {
					bannerWebView.setVisibility(View.VISIBLE);
					bannerWebView.loadDataWithBaseURL(null, bannerHtmlString, "text/html", "UTF-8", null);
				}else {
					bannerWebView.setVisibility(View.GONE);
				}
			}else {
				bannerWebView.setVisibility(View.GONE);
			}
		}
	};
	private String bannerHtmlString;
	private WebView bannerWebView;
	
	public void loadBannerInBackground(final Activity activity, WebView bannerView, final Category currentCategory,  String target, String loginName, String loginPassword) {

		bannerThread = new Runnable(){
			public void run() {
				loadBanner(activity, bannerView, currentCategory, target, loginName, loginPassword);
			}
		};

		Thread thread =  new Thread(null, bannerThread, "LoadingBanner");
		thread.start();

	}

	private void loadBanner(Activity activity, WebView bannerView, Category currentCategory,  String target, String loginName, String loginPassword) {

		// A failed or empty load hides the view instead of showing the previous banner.
		bannerHtmlString = null;
		try {
			bannerWebView = bannerView;
			
			String campaignId = activity.getString(R.string.configurable_campaign_id);
			// A missing category is sent as id 0.
			int categoryId = (currentCategory == null) ? 0 : currentCategory.getId();
			String bannerUrl = UrlUtil.composeBannerUrl(activity.getApplication(), campaignId, categoryId, target);

			BannerXmlParser parser = new BannerXmlParser(bannerUrl, activity, loginName, loginPassword);
			Banner newBanner = parser.parse();
			StringBuffer html = new StringBuffer();
			html.append("<html>");
			html.append(newBanner.getHtmltext().replaceAll("goto://",""));
			html.append("</html>");
			bannerHtmlString = html.toString();
		}catch(Exception e) {
			e.printStackTrace();
			//Assume no banner available.
		}

		// This is outside the try so the view is updated even when loading fails. WebView must
		// only be touched on the UI thread.
		activity.runOnUiThread(returnBanner);

	}

}
