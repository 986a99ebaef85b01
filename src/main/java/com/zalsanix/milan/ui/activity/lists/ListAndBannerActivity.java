/*
 * Base screen for lists, with a shared header, a loading bar and a rotating offer banner. onCreate
 * binds the shared views and the banner manager. onResume either shows the next banner from a
 * loaded list or starts loading banners, and when loading ends, loadingOfferBannersListener shows
 * one. Banner images come from the manager's cache or are downloaded with ImageLoader, cached and
 * then faded in. When isBuzz is set, a buzz info panel replaces the banner, and the back button
 * and info button toggle that panel.
 */
package com.zalsanix.milan.ui.activity.lists;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.ScrollView;

import com.google.android.imageloader.ImageLoader;
import com.zalsanix.milan.api.animations.ImageViewFadeInTask;
import com.zalsanix.milan.api.app.MilanApp;
import com.zalsanix.milan.api.managers.OfferBannersManager;
import com.zalsanix.milan.api.pojo.Offer_Banner;
import com.zalsanix.milan.api.taskrunners.MilanTaskRunnerManager;
import com.zalsanix.milan.ui.R;
import com.zalsanix.milan.ui.activity.web.WebSiteViewerActivity;
import com.zalsanix.milan.ui.objects.HeaderTextView;
import com.zalsanix.milan.ui.objects.MainMenuActivity;

public class ListAndBannerActivity extends MainMenuActivity {
	
	/**
	 * This screen's inflater, set in onCreate.
	 */
	protected LayoutInflater inflater;
	
	protected MilanApp app;
	
	protected LinearLayout lyList;
	
	protected ScrollView svList;
	
	protected ScrollView svBuzzInfo;
	
	protected ListView list;
	
	protected Button btnRefresh;
	
	protected ImageButton bannerView;
	
	protected OfferBannersManager  bannerManager;
	
	protected HeaderTextView tvHeaderText;
	
	/**
	 * Set false in onResume and true in onPause; while it is true, the loading-bar helpers do
	 * nothing.
	 */
	protected boolean isHidden;
	
	public final static int RADIUS_SELECT = 1;
	
	/**
	 * Read in onPostCreate and onResume, so a subclass must set it before its own onCreate
	 * returns.
	 */
	protected boolean isBuzz;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.milan_lib_ui_dynamic_layout);
		
		app = (MilanApp)getApplication();
		
		lyList = (LinearLayout)findViewById(R.id.lyList);
		svList = (ScrollView)findViewById(R.id.svList);
		list = (ListView) findViewById(android.R.id.list);
		
		btnRefresh = (Button)findViewById(R.id.header_button_refresh);
		
		tvHeaderText = (HeaderTextView)findViewById(R.id.titleBarTitle);
		
		bannerView = (ImageButton)findViewById(R.id.bannerAds);
		svBuzzInfo = (ScrollView)findViewById(R.id.svBuzzInfo);
		
		// The listener is passed here and set again in each onResume.
		bannerManager = OfferBannersManager.getInstance(app, loadingOfferBannersListener);
		
		inflater = (LayoutInflater) getSystemService(LAYOUT_INFLATER_SERVICE);
		
		bannerView.setOnClickListener(onWebClick);
		
		// The debug marker image is shown only when the app runs in debug mode.
		if(app.isDebugMode()){
			((ImageView)findViewById(R.id.imgDebug)).setVisibility(View.VISIBLE);
		}
	}

	@Override
	protected void onPostCreate(Bundle savedInstanceState) {
		super.onPostCreate(savedInstanceState);
		
		// In buzz mode the banner is hidden for good and the buzz panel with its info button is
		// shown in its place.
		if(isBuzz){
			bannerView.setVisibility(View.GONE);
			RelativeLayout rlBuzz = (RelativeLayout)findViewById(R.id.rlBuzz);
			rlBuzz.setVisibility(View.VISIBLE);
			
			((ImageButton)findViewById(R.id.btnBuzzInfo)).setOnClickListener(onBuzzClick);
		}
	}

	@Override
	protected void onResume() {
		super.onResume();

		isHidden = false;
		
		// In buzz mode banners are never loaded or shown.
		if(!isBuzz){
			bannerManager.setLoadingOfferBannersListener(loadingOfferBannersListener);
			
			// A banner is shown at once only when loading is finished and a list exists; otherwise
			// a load is started and the listener shows a banner when it ends.
			if(!bannerManager.isLoadingOfferBanners() && bannerManager.getHasList()){
				bannerView.setVisibility(View.VISIBLE);
				_currentBanner = bannerManager.getNextBanner();
				setBannerImage(_currentBanner.get_image_url());
			}else{
				bannerManager.startLoadingOfferBanners();
			}
		}
	}

	@Override
	protected void onPause() {
		super.onPause();
		
		isHidden = true;
	}

	@Override
	public void onBackPressed() {
		// Back first closes an open buzz panel and resets its button image; only a second back
		// leaves the screen.
		if(svBuzzInfo.getVisibility() == View.VISIBLE){
			//Hide buzz info
			svBuzzInfo.setVisibility(View.GONE);
			svList.setVisibility(View.VISIBLE);
			((ImageButton)findViewById(R.id.btnBuzzInfo)).setImageResource(R.drawable.milan_lib_ui_header_info_button_small_blue);
		}else
			super.onBackPressed();
	}

	/**
	 * Does nothing here; subclasses override it, as LimitedTimeOfferListActivity does to open
	 * location selection.
	 */
	protected void onClickHome(View v){
		
	}
	
	@Override
	public void onClickMenu(View v){
		openOptionsMenu();
	}

	/**
	 * The banner on screen. It is the target of a click, and a download started for it is cached
	 * under it.
	 */
	private Offer_Banner _currentBanner;
	/**
	 * Shows the image for url in the banner, either from the manager's cache or by downloading it,
	 * then fades it in.
	 */
	private void setBannerImage(String url){
		
		if(bannerManager.containsCachedImageWithUrl(url)){
			
			bannerView.setImageDrawable(bannerManager.getCachedImageForUrl(url));
			// The alpha starts at 0 so the fade-in task can raise it from fully transparent.
			bannerView.setAlpha(0);
			ImageViewFadeInTask fadeInTask = new ImageViewFadeInTask();
			fadeInTask.execute(new ImageView[]{bannerView});

		}else{
			ImageLoader imgLoader = new ImageLoader();
			// The image is cached under the banner it was asked for, even if the screen moves on.
			final Offer_Banner banner = _currentBanner;
			// With an empty URL no download starts and the view keeps whatever image it already
			// had.
			if (url.length() > 0) {
				imgLoader.bind(bannerView, url, new ImageLoader.Callback() {
					@Override
					public void onImageLoaded(ImageView imageView, String url) {
						//Cache image
						bannerManager.setCachedImage(imageView.getDrawable(), banner);
						
						imageView.setAlpha(0);
						ImageViewFadeInTask fadeInTask = new ImageViewFadeInTask();
						fadeInTask.execute(new ImageView[]{imageView});
					}

					@Override
					public void onImageError(ImageView imageView, String url,
							Throwable error) {
						// A banner whose image fails to load is hidden and does not stay blank.
						bannerView.setVisibility(View.GONE);
						System.err.append(error.getMessage());
					}
				});
			}
		}
	}
	
	View.OnClickListener onWebClick = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			Intent webIntent = new Intent(ListAndBannerActivity.this, WebSiteViewerActivity.class);
			// The click opens the link of whichever banner is current at the moment of the click.
			webIntent.putExtra(WebSiteViewerActivity.URL, _currentBanner.get_url());
			startActivity(webIntent);
		}
	};
	
	View.OnClickListener onBuzzClick = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			
			if(svBuzzInfo.getVisibility() == View.GONE){
				svBuzzInfo.setVisibility(View.VISIBLE);
				((ImageButton)v).setImageResource(R.drawable.milan_lib_ui_header_info_button_small_blue_touch);
			}else{
				svBuzzInfo.setVisibility(View.GONE);
				((ImageButton)v).setImageResource(R.drawable.milan_lib_ui_header_info_button_small_blue);
			}
		}
	};
	
	MilanTaskRunnerManager.LoadingDataListener loadingOfferBannersListener = new MilanTaskRunnerManager.LoadingDataListener() {
		
		@Override
		public void onPreExecute() {
		}

		@Override
		public void onPostExecute() {
			// Any exception while showing the banner is swallowed, so a bad banner never stops the
			// screen.
			try{
				if(bannerManager.getHasList()){
					bannerView.setVisibility(View.VISIBLE);
					_currentBanner = bannerManager.getNextBanner();
					setBannerImage(_currentBanner.get_image_url());
				}
			}catch(Exception ex){}
		}

		@Override
		public void onProgressUpdate(String status) {
		}
		
	};
	
	/**
	 * Lets subclasses move to the next banner in the loaded list; it does nothing when no list
	 * exists.
	 */
	protected void refreshBanner(){
		if(bannerManager.getHasList()){
			bannerView.setVisibility(View.VISIBLE);
			_currentBanner = bannerManager.getNextBanner();
			setBannerImage(_currentBanner.get_image_url());
		}
	}

	protected void showLoadingCategories(){
		// Hides refresh and shows the loading bar with the retrieving-data text and the spinner.
		if(!isHidden){
		findViewById(R.id.header_refresh_container).setVisibility(View.GONE);
		
		LinearLayout lyLoading = (LinearLayout) findViewById(R.id.lyNextPage);
		lyLoading.setVisibility(View.VISIBLE);
		
		(((Button)lyLoading.findViewById(R.id.btnNextPage))).setText(getString(R.string.progress_text_retrieving_data));
		
		((ProgressBar) findViewById(R.id.pbLoading)).setVisibility(View.VISIBLE);
		}
	}

	protected void showLoadingStatusBar(String text){
		if(!isHidden){
		LinearLayout lyLoading = (LinearLayout) findViewById(R.id.lyNextPage);
		
		View refresh = findViewById(R.id.header_refresh_container);
		// Not every layout is assumed to hold the refresh container, so it is null-checked.
		if (refresh != null)
			refresh.setVisibility(View.GONE);

		if(lyLoading.getVisibility() != View.VISIBLE)
			lyLoading.setVisibility(View.VISIBLE);
		
		(((Button)lyLoading.findViewById(R.id.btnNextPage))).setText(text);
		}
	}

	/**
	 * Unlike the show helpers, this one is not guarded by isHidden, so it also runs while the
	 * screen is paused.
	 */
	protected void hideLoadingStatusBar(){
		findViewById(R.id.lyNextPage).setVisibility(View.GONE);
		
		View refresh = findViewById(R.id.header_refresh_container);
		if (refresh != null)
			refresh.setVisibility(View.VISIBLE);
	}
	
	protected void showAlert(String message){
	    AlertDialog.Builder alertbox = new AlertDialog.Builder(this);
	    alertbox.setMessage(message);
	    alertbox.setNeutralButton("Ok", new DialogInterface.OnClickListener() {

	        // Click listener on the neutral button
	        @Override
	        public void onClick(DialogInterface dialog, int which) {
	    	        // Only a message containing "Offline" closes the screen when Ok is pressed;
	    	        // any other message just dismisses the dialog.
	    	        if (message.contains("Offline") ) 
	                {
	    	        	finish();            }
	        }
	    });

	    alertbox.show();
	}
}
