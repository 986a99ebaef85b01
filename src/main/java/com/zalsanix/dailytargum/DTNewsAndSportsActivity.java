/*
 * Shows a list of news or sports feed items, with the choice kept under the "News" preference key
 * (true when unset) so it survives restarts. Both tabs go through the shared feed data manager:
 * show* either starts a download or rebuilds rows from a list already loaded. The loading
 * listeners then start PopulateListTask, which inflates one row per item off the UI thread and
 * adds each row on the UI thread. Touching a row opens its details screen. A rotating banner from
 * the banners manager opens a web viewer when clicked, and the options menu handles navigation and
 * refreshing the current tab.
 */
package com.zalsanix.dailytargum;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.imageloader.ImageLoader;
import com.zalsanix.dailytargum.data.DTRssDataManager;
import com.zalsanix.dailytargum.data.DT_RssItem;
import com.zalsanix.milan.api.animations.ImageViewFadeInTask;
import com.zalsanix.milan.api.app.MilanApp;
import com.zalsanix.milan.api.location.LocationLoader;
import com.zalsanix.milan.api.managers.CategoryListManager;
import com.zalsanix.milan.api.managers.OfferBannersManager;
import com.zalsanix.milan.api.pojo.Offer_Banner;
import com.zalsanix.milan.api.taskrunners.MilanTaskRunnerManager;
import com.zalsanix.milan.ui.activity.lists.CategoryListActivity;
import com.zalsanix.milan.ui.activity.lists.FavoriteOffersListActivity;
import com.zalsanix.milan.ui.activity.web.WebSiteViewerActivity;

import java.util.ArrayList;

public class DTNewsAndSportsActivity extends
		Activity {
	/**
	 * Shared by both tab buttons; each write is committed at once so the listeners, menu and list
	 * task read the new mode.
	 */
	SharedPreferences.Editor editor; 
	/**
	 * The "News" boolean here is the only record of the current tab that the listeners, menu and
	 * PopulateListTask read; a missing key counts as News.
	 */
	SharedPreferences sharedPreferences; 
	/***
	 * @var LayoutInflater inflater is used to provide the layout resource from XML for Views,
	 * such as holding the data for the List of Query items in the custom list system.
	 */
	private LayoutInflater inflater = null;
	/** btnNews is the Button used to show News feeds. */
	private Button btnNews;
	/** btnSports is the Button used to show Sports feeds. */
	private Button btnSports;
	/** lyList holds the list output for the News and Sports feeds. */
	private LinearLayout lyList;
	/**
	 * Set from getInstance in onCreate; holds the feed lists, image addresses and load state this
	 * activity reads.
	 */
	DTRssDataManager rssDataManager;
	/**
	 * The latest list build; startPopulateList checks its status so that a running build is
	 * cancelled before a new one starts.
	 */
	PopulateListTask populateListTask;
	/**
	 * showLoading shows the progress bar only while this is false.
	 */
	private boolean isHidden = false;
	// Highlights a touched list item and opens its details when released
	View.OnTouchListener itemTouchListener = new View.OnTouchListener() {
		@Override
		public boolean onTouch(View v, MotionEvent event) {
			// Compares the runtime class's simple name, so only views whose class is exactly
			// RelativeLayout react; a subclass would not match.
			if (v.getClass().getSimpleName().contentEquals("RelativeLayout") == true) {
				// Down highlights the row; up clears the highlight and opens details; any other
				// action, such as a move or cancel, only clears the highlight.
				switch (event.getAction()) {
      			   case MotionEvent.ACTION_DOWN:
      				   ((RelativeLayout) v)
      					.setBackgroundResource(R.drawable.milan_lib_ui_item_bg_touch);	       
      				break;
        			case MotionEvent.ACTION_UP:
        				((RelativeLayout) v)
        					.setBackgroundResource(Color.TRANSPARENT);
        				Intent detailsIntent = new Intent(DTNewsAndSportsActivity.this, DTRssItemDetails.class);
        				// The tag is the DT_RssItem that PopulateListTask set on the row; the
        				// details screen must read it under this same key.
        				detailsIntent.putExtra("com.zalsanix.dailytargum.data.DT_RssItem", (DT_RssItem)v.getTag());
        				startActivity(detailsIntent);
        				break;
        			default:
        				((RelativeLayout) v)
    					.setBackgroundResource(Color.TRANSPARENT);
    				break;
        			}
			}
			// Returning false leaves the event unconsumed, so the view's own touch and click
			// handling still runs after this.
			return false;
		}
	};

	protected ImageButton bannerView;
	protected OfferBannersManager bannerManager;
	/**
	 * Banner last taken from getNextBanner; the image-cache callback and the click handler both
	 * read it, so it must be set before the banner becomes visible.
	 */
	private Offer_Banner _currentBanner;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.dt_rss_activity_layout);
		
		rssDataManager = DTRssDataManager.getInstance();
		
		// Get the Header UI Elements
		btnNews = (Button)	findViewById(R.id.btnNews);
		btnSports = (Button) findViewById(R.id.btnSports);
		
		// Get preferences
		sharedPreferences = getSharedPreferences("DailyTargumSettings",Activity.MODE_PRIVATE);
	    editor = sharedPreferences.edit();
		
		// Use Button Titles to Show News or Sports User Interface
		btnNews.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// commit writes synchronously, so the loading listener sees the new mode if a
				// download finishes right after the switch.
				editor.putBoolean("News", true);
				editor.commit(); 
				showNews();
			}
		});
		btnSports.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				editor.putBoolean("News", false);
				editor.commit();
				showSports();
			}
		});
		
		// Application's Banner Advertisement
		bannerView = ((ImageButton) findViewById(R.id.bannerAds));
		// The same listener is set again in onResume, which also decides whether to start loading
		// banners.
		bannerManager = OfferBannersManager.getInstance(getApplication(), loadingOfferBannersListener);
		bannerView.setOnClickListener(onWebClick);
		
		// A failure in the inflater lookup or the first showNews/showSports call is shown as a
		// toast instead of ending the activity.
		try {
			/* Get Default Inflater Instance */
	    	inflater = (LayoutInflater) this.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
	    	
	    	lyList = (LinearLayout) findViewById(R.id.lyList);
	    	
	    	// The default of true means a first launch shows News.
	    	if (sharedPreferences.getBoolean("News", true)) {
	    		showNews();
	    	}
	    	else {
	    		showSports();
	    	}
	    	
		} catch (Exception ex) { Toast.makeText(this, ex.getMessage(), Toast.LENGTH_LONG).show(); }
		
		// Application is in DEBUG MODE
		if (((MilanApp) getApplication()).isDebugMode() == true) {
			ImageView imgDebug = (ImageView) findViewById(R.id.imgDebug);
			imgDebug.setVisibility(View.VISIBLE);
		}
	}
	
	/**
	 * Three cases: while a news load is running, only the progress bar is shown; with no list yet,
	 * a download starts and loadingNewsListener populates when it ends; with a list already
	 * loaded, the rows are rebuilt at once.
	 */
	private void showNews() {	
		
		// Marks the selected tab with a fixed colour value and clears the other tab.
		btnNews.setBackgroundColor(1706629133);
		btnSports.setBackgroundColor(Color.TRANSPARENT);
		
    	// News Isn't Loading, could be done loading OR first load!
		if (rssDataManager.isLoadNewsRunning() == false) {
    		// News hasn't been loaded, download current News
			if (rssDataManager.hasNewsList() == false) {
	    		String url = "http://www.campus-news.example/search/?q=&t=article&l=10&d=&d1=1+year+ago&d2=&s=start_time&sd=desc&c[]=news*&f=atom&altf=iatom";
				String rssUrl = "http://www.campus-news.example/search/?q=&t=article&l=10&d=&d1=&d2=&s=start_time&sd=desc&c[]=news,news/*&f=rss";
				// Passes both feed addresses and both listeners; the manager reports progress and
				// completion through them.
				rssDataManager.startGetNews(url, rssUrl, getApplicationContext(), loadingNewsListener, loadingNewsImagesListener);
    		}
    		else {
    			startPopulateList();
    		}
		}
		// News is currently being loaded ... 
		else {
			// Show loading ...
			showLoading();
		}
    			
	}
	
	
	/**
	 * Same flow as showNews, using the sports state, addresses and listeners.
	 */
	private void showSports() {
		btnSports.setBackgroundColor(1706629133);
		btnNews.setBackgroundColor(Color.TRANSPARENT);

				
		// Sports Isn't Loading, could be done loading OR first load!
		if (rssDataManager.isLoadSportsRunning() == false) {
			if (rssDataManager.hasSportsList() == false) {
	    		String url = "http://www.campus-news.example/search/?q=&t=article&l=10&d=&d1=1+year+ago&d2=&s=start_time&sd=desc&c[]=sports*&f=atom&altf=iatom";
				String rssUrl = "http://www.campus-news.example/search/?q=&t=article&l=10&d=&d1=&d2=&s=start_time&sd=desc&c[]=sports,sports/*&f=rss";
				rssDataManager.startGetSports(url, rssUrl, getApplicationContext(),loadingSportsListener, loadingSportsImagesListener);
			}
			else {
	    		startPopulateList();
	    	}
		}
		else {
			showLoading();
		}
	}
	
	/**
	 * Reuses the next-page bar as a progress indicator; its text joins two string resources with a
	 * comma.
	 */
	private void showLoading() {
		if (isHidden == false) {
			LinearLayout lyLoading = (LinearLayout) this.findViewById(R.id.lyNextPage);
			lyLoading.setVisibility(View.VISIBLE);
			Button btnLoading = (Button) lyLoading.findViewById(R.id.btnNextPage);
			btnLoading.setText(getString(R.string.progress_text_please_wait) + ", " + getString(R.string.progress_text_retrieving_data));
		}
	}
	
	
	/**
	 * When the load ends, hides the bar, then shows a toast if no list came back; otherwise it
	 * populates only if the list is non-empty and News is still selected. For example, if the user
	 * switches to Sports during the download, the key is false and no news rows are built.
	 */
	private MilanTaskRunnerManager.LoadingDataListener loadingNewsListener = new MilanTaskRunnerManager.LoadingDataListener()
	{
		@Override
		public void onPreExecute() {
			showLoading();
		}
		@Override
		public void onPostExecute() {
			((LinearLayout) findViewById(R.id.lyNextPage)).setVisibility(View.GONE);
			
			// The null check short-circuits ahead of the size() call below.
			if (rssDataManager.hasNewsList() == false || rssDataManager.getNewsList() == null) {
				Toast.makeText(getApplicationContext(), "Rss feed may be out of service at this time. Please try again later.", Toast.LENGTH_LONG).show();
			}
			else {
				// Create the populate list, unless Sports was chosen while the news loaded.
				if (rssDataManager.getNewsList().size() > 0 && sharedPreferences.getBoolean("News", true)) {
					startPopulateList();
				}
			}
		}
		@Override
		public void onProgressUpdate(String status)
		{
			Toast.makeText(getApplicationContext(), status, Toast.LENGTH_LONG).show();
		}
	};

	/**
	 * No-op callbacks; PopulateListTask instead waits by polling isLoadNewsImagesRunning.
	 */
	private MilanTaskRunnerManager.LoadingDataListener loadingNewsImagesListener = new MilanTaskRunnerManager.LoadingDataListener()
	{
		@Override
		public void onPreExecute()
		{
		}
		@Override
		public void onPostExecute()
		{
		}
		@Override
		public void onProgressUpdate(String status)
		{
		}
	};
	

	/**
	 * Mirror of the news listener, with the mode test inverted so that sports rows are built only
	 * while Sports is selected.
	 */
	private MilanTaskRunnerManager.LoadingDataListener loadingSportsListener = new MilanTaskRunnerManager.LoadingDataListener()
	{
		@Override
		public void onPreExecute() {
			showLoading();
		}
		@Override
		public void onPostExecute() {
			((LinearLayout) findViewById(R.id.lyNextPage)).setVisibility(View.GONE);
			
			if (rssDataManager.hasSportsList() == false || rssDataManager.getSportsList() == null) {
				Toast.makeText(getApplicationContext(), "Rss feed may be out of service at this time. Please try again later.", Toast.LENGTH_LONG).show();
			}
			else {
				// Create the populate list, unless News was chosen while the sports loaded.
				if (rssDataManager.getSportsList().size() > 0 && !sharedPreferences.getBoolean("News", true)) {
					startPopulateList();
				}
			}
		}
		@Override
		public void onProgressUpdate(String status)
		{
			Toast.makeText(getApplicationContext(), status, Toast.LENGTH_LONG).show();
		}
	};

	private MilanTaskRunnerManager.LoadingDataListener loadingSportsImagesListener = new MilanTaskRunnerManager.LoadingDataListener()
	{
		@Override
		public void onPreExecute()
		{
		}
		@Override
		public void onPostExecute()
		{
		}
		@Override
		public void onProgressUpdate(String status)
		{
		}
	};

	/**
	 * When banners finish loading, shows the first one; an exception here leaves the banner view
	 * unchanged.
	 */
	MilanTaskRunnerManager.LoadingDataListener loadingOfferBannersListener = new MilanTaskRunnerManager.LoadingDataListener()
	{
		@Override
		public void onPreExecute()
		{
		}
		@Override
		public void onPostExecute()
		{
			try {
				// Show the first banner once the banner list is loaded
				if (bannerManager.getHasList()) {
					bannerView.setVisibility(View.VISIBLE);
					_currentBanner = bannerManager.getNextBanner();
					setBannerImage(_currentBanner.get_image_url());
				}
			}
			catch (Exception ex) { }
		}
		@Override
		public void onProgressUpdate(String status)
		{
		}
	};
	
	/**
	 * Registers only the current tab's listeners, so a load started earlier reports to this
	 * activity. If banners are already loaded, each resume moves on to the next banner; otherwise
	 * loading starts and loadingOfferBannersListener shows the first banner.
	 */
	@Override
	protected void onResume() {
		super.onResume();
		if (sharedPreferences.getBoolean("News", true)) {
			rssDataManager.setLoadingNewsListener(loadingNewsListener);
			rssDataManager.setLoadingNewsImagesListener(loadingNewsImagesListener);
		}
		else {
			rssDataManager.setLoadingSportsListener(loadingSportsListener);
			rssDataManager.setLoadingSportsImagesListener(loadingSportsImagesListener);
		}
		bannerManager.setLoadingOfferBannersListener(loadingOfferBannersListener);
    	if(!bannerManager.isLoadingOfferBanners() && bannerManager.getHasList()){
    		bannerView.setVisibility(View.VISIBLE);
			_currentBanner = bannerManager.getNextBanner();
    		setBannerImage(_currentBanner.get_image_url());
    	} 
    	else {
    		bannerManager.startLoadingOfferBanners();
    	}

	}
	
	/**
	 * Turns off the location manager, detaches the news and sports listeners, and asks the manager
	 * to destroy both lists.
	 */
	@Override
	protected void onDestroy() {
		super.onDestroy();
		LocationLoader.getInstance(getApplicationContext()).enableLocationManager(false);
		rssDataManager.removeLoadingNewsListener();
		rssDataManager.removeLoadingSportsListener();
		rssDataManager.destroyNewsList();
		rssDataManager.destroySportsList();
	}
	
	/**
	 * A cached image is set at once and faded in from alpha 0. Otherwise, a non-empty address is
	 * fetched with ImageLoader, whose callback caches the drawable and fades it in, while a failed
	 * fetch hides the banner. An empty address changes nothing.
	 */
	private void setBannerImage(String url) {
		if(bannerManager.containsCachedImageWithUrl(url)){
			bannerView.setImageDrawable(bannerManager.getCachedImageForUrl(url));
			bannerView.setAlpha(0);
			ImageViewFadeInTask task = new ImageViewFadeInTask();
			task.execute(bannerView);
		} 
		else {
			ImageLoader imgLoader = new ImageLoader();
			if(url.length() > 0){
				imgLoader.bind(bannerView, url, new ImageLoader.Callback()
				{
					@Override
					public void onImageLoaded(ImageView view, String url) {
						// Stores the drawable against the current banner, so a later call with the
						// same address takes the cached branch above.
						bannerManager.setCachedImage(view.getDrawable(), _currentBanner);
						view.setAlpha(0);
						ImageViewFadeInTask task = new ImageViewFadeInTask();
						task.execute(view);
					}

					@Override
					public void onImageError(ImageView view, String url, Throwable error) {
						bannerView.setVisibility(View.GONE);
						System.err.append(error.getMessage());
					}
				});
			}
		}
		
	}
	
	/**
	 * Moves to the next banner and shows it, only once the banner list has loaded.
	 */
	protected void refreshBanner()
	{
		if (bannerManager.getHasList()) {
			bannerView.setVisibility(View.VISIBLE);
			_currentBanner = bannerManager.getNextBanner();
			setBannerImage(_currentBanner.get_image_url());
		}
	}
	/**
	 * Opens the web viewer on the link of the banner currently shown.
	 */
	View.OnClickListener onWebClick = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			Intent myIntent = new Intent(DTNewsAndSportsActivity.this, WebSiteViewerActivity.class);
			myIntent.putExtra(WebSiteViewerActivity.URL, _currentBanner.get_url());
			startActivity(myIntent);
		}
	};
	
    /**
     * Opening the menu triggers onPrepareOptionsMenu, which rebuilds it for the current state.
     */
    public void onClickMenu(View v) {
    	openOptionsMenu();
    }
    
    /**
     * Rebuilt on every open, then one item is removed depending on category state. With categories
     * loaded, the radius item goes; if they are neither loaded nor loading, the shopping item
     * goes; while they load, the radius item goes. The refresh title follows the current tab.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
    	menu.clear();
    	getMenuInflater().inflate(R.menu.dailytargum_milan_menu, menu);
    	CategoryListManager clm = CategoryListManager.getInstance();
    	if (clm.getCategoryList() != null
    		&& clm.getCategoryList().size() >= 1)
    	{
    		// Category List is ready - No need to display loading title
    		menu.removeItem(R.id.menu_app_radius);
    	}
    	else {
    		MilanTaskRunnerManager tm = MilanTaskRunnerManager.getInstance(getApplication());
    		if (tm.isLoadCategoriesRunning() == false) {
    			menu.removeItem(R.id.menu_app_shopping);
    		}
    		else {
    			// Loading categories
        		menu.removeItem(R.id.menu_app_radius);
    		}
    	}
    	MenuItem item = menu.findItem(R.id.menu_app_refresh);
    	if (sharedPreferences.getBoolean("News", true)) {
		    item.setTitle("Refresh News");
    	}
    	else{
    		item.setTitle("Refresh Sports");	
    	}
    	return super.onPrepareOptionsMenu(menu);
    }
    
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.dailytargum_milan_menu, menu);
		return true;
	}
	
	/**
	 * Handles the selected menu item.
	 * @return true if the item was handled here
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Returns true for each item handled here and defers any other item to the superclass.
		Intent myIntent;
		// Handle item selection
	    switch (item.getItemId()) {
	    
	        case R.id.menu_app_photo:
	        	myIntent = new Intent(this, APP_PhotoShare.class);
	        	startActivity(myIntent);
	            return true;
	            
	        // This item names the current screen, so it is consumed without action.
	        case R.id.menu_app_news_sports:
	            return true;
	            
	        case R.id.menu_app_shopping:
	        	myIntent = new Intent(getApplicationContext(), CategoryListActivity.class);
	        	startActivity(myIntent);
	            return true;
	            
	        case R.id.menu_app_radius:
	        	myIntent = new Intent(getApplicationContext(), ((MilanApp) getApplication()).getLocationSelectClass());
	        	startActivity(myIntent);
	            return true;
	            
	        case R.id.menu_app_coupon_book:
	        	myIntent = new Intent(getApplicationContext(), FavoriteOffersListActivity.class);
	            startActivity(myIntent);
	            return true;
	            
	        case R.id.menu_app_more:
	        	myIntent = new Intent(getApplicationContext(), APP_LinksPage.class);
	        	startActivity(myIntent);
	        	return true;
	        // Restarts the download for the current tab with the same addresses as show*; unlike
	        // show*, it does not first check whether a load is running. The listener repopulates
	        // the list when the load ends.
	        case R.id.menu_app_refresh:
	        	if (sharedPreferences.getBoolean("News", true)) {
	        		rssDataManager.startGetNews("http://www.campus-news.example/search/?q=&t=article&l=10&d=&d1=1+year+ago&d2=&s=start_time&sd=desc&c[]=news*&f=atom&altf=iatom", "http://www.campus-news.example/search/?q=&t=article&l=10&d=&d1=&d2=&s=start_time&sd=desc&c[]=news,news/*&f=rss", getApplicationContext(), loadingNewsListener, loadingNewsImagesListener);
	        	}
	        	else {
	        		rssDataManager.startGetSports("http://www.campus-news.example/search/?q=&t=article&l=10&d=&d1=1+year+ago&d2=&s=start_time&sd=desc&c[]=sports*&f=atom&altf=iatom", "http://www.campus-news.example/search/?q=&t=article&l=10&d=&d1=&d2=&s=start_time&sd=desc&c[]=sports,sports/*&f=rss", getApplicationContext(), loadingSportsListener, loadingSportsImagesListener);
	        	}
	        	return true;
	        default:
	            return super.onOptionsItemSelected(item);
	    }
	}
	
	/**
	 * A running build is cancelled and its rows cleared before the new one starts. After cancel,
	 * AsyncTask no longer delivers publishProgress calls, so the old task adds no further rows.
	 */
	private void startPopulateList() {	
		
		if (populateListTask != null && populateListTask.getStatus() == AsyncTask.Status.RUNNING) {
			populateListTask.cancel(true); // If cancelled the list will destroy itself.
			lyList.removeAllViews();
		}
		
		populateListTask = new PopulateListTask();
		populateListTask.execute();
	}
	
	
	/**
	 * Builds one row per feed item off the UI thread and hands each to onProgressUpdate with its
	 * message; the findViewWithTag check keeps the same row from being added twice.
	 */
	private class PopulateListTask extends AsyncTask<Void, Object, Void> {
		/**
		 * Reused for each item in the loop; count is the zero-based index of the row being built.
		 */
		View item = null;
		ViewActivityHolder holder = null;
		int count = 0;
		/**
		 * Captured in onPreExecute and reused by the progress and finish callbacks.
		 */
		LinearLayout lyLoading;
		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			// Clears old rows so the list is always rebuilt from scratch.
			if (lyList.getChildCount() > 0) {
				lyList.removeAllViews();
			}
			try {
				lyLoading = (LinearLayout) findViewById(R.id.lyNextPage);
				lyLoading.setVisibility(View.VISIBLE);
				if (sharedPreferences.getBoolean("News", true)) {
					Button btnLoading = (Button) lyLoading.findViewById(R.id.btnNextPage);
					// Shows the starting count, for example "0 of 10" for ten items; a null list
					// throws here and is shown as a toast.
					btnLoading.setText("Populating News: 0 of " + String.valueOf(rssDataManager.getNewsList().size()));
				}
				else {
					Button btnLoading = (Button) lyLoading.findViewById(R.id.btnNextPage);
					btnLoading.setText("Populating Sports: 0 of " + String.valueOf(rssDataManager.getSportsList().size()));
				}
				
			}
			catch (Exception e) { Toast.makeText(DTNewsAndSportsActivity.this, e.getMessage(), Toast.LENGTH_LONG).show(); }
			
		}
		@Override
		protected Void doInBackground(Void... params) {

			ArrayList<DT_RssItem> dtRssList;
			ArrayList<String> dtRssImages = new ArrayList<String>();
			// The mode is read once at the start, and the list chosen here is used for the whole
			// run.
			if (sharedPreferences.getBoolean("News", true)) {
				dtRssList = rssDataManager.getNewsList();
				// Wait until the feed images have been loaded
				while(rssDataManager.isLoadNewsImagesRunning()) {
					try {
						Thread.sleep(125L);
					} catch (InterruptedException e) {
						e.printStackTrace();
					}
				}
				// Without images, dtRssImages stays empty and each row keeps the placeholder icon.
				if (rssDataManager.hasNewsImages()) {
					dtRssImages = rssDataManager.getNewsImages();
				}
			}
			else {
				dtRssList = rssDataManager.getSportsList();
				while(rssDataManager.isLoadSportsImagesRunning()) {
					try {
						Thread.sleep(125L);
					} catch (InterruptedException e) {
						e.printStackTrace();
					}
				}
				if (rssDataManager.hasSportsImages()) {
					dtRssImages = rssDataManager.getSportsImages();
				}
			}
			

			for (final DT_RssItem rssItem : dtRssList) {
				
				try {
					// Inflated with no parent; the row gets its layout parameters when lyList adds
					// it.
					item = inflater.inflate(R.layout.dt_rss_item, null);
					
					holder = new ViewActivityHolder();
					holder.tvTitle = (TextView)item.findViewById(R.id.toptext);
					holder.tvDates = (TextView)item.findViewById(R.id.middletext);
					holder.tvSummary = (TextView) item.findViewById(R.id.bottomtext);
					holder.imgIcon = (ImageView) item.findViewById(R.id.icon);
					holder.imgDivider = (ImageView) item.findViewById(R.id.imgDivider);
					holder.tvTitle.setText(rssItem.getTitle().replace("\t", ""));
					holder.tvDates.setSingleLine(false);
					holder.tvSummary.setLines(3);
					holder.tvSummary.setText(rssItem.getSummary());
					holder.tvDates.setText(rssItem.getPubdate());
					
					// The placeholder goes before bind, which sets a cached image at once.
					holder.imgIcon.setImageResource(R.drawable.appicon_square_bw);
					if (dtRssImages.isEmpty() == false) {
						ImageLoader il = new ImageLoader();
						// Image addresses run parallel to the item list by index: the item at
						// index 2 gets image 2. indexOf returns the first equal item, and an
						// images list shorter than the item list throws, which is caught below and
						// reported as an error.
						rssItem.setEnclosure(dtRssImages.get(dtRssList.indexOf(rssItem)));
						il.bind(holder.imgIcon, rssItem.getEnclosure(), new ImageLoader.Callback()
							{
								@Override
								public void onImageLoaded(ImageView view, String url) {
									view.setAlpha(0);
									ImageViewFadeInTask task = new ImageViewFadeInTask();
									task.execute(view);
								}
	
								@Override
								public void onImageError(ImageView view, String url, Throwable error) {
								}
							});
					}
	
					// count is advanced on this thread, once per item, so it equals size - 1
					// only for the last row; with 10 items the ninth index hides the divider.
					if ((dtRssList.size() - 1) == count) {
						holder.imgDivider.setVisibility(View.INVISIBLE);
					}
					item.setFocusable(true);
					item.setFocusableInTouchMode(true);
					// The tag links the row to its item for the touch listener and for the
					// duplicate check in onProgressUpdate.
					item.setTag(rssItem);
					item.setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View v) {
						}
					});
					item.setOnTouchListener(itemTouchListener);
				
					// Sends the message and the row together; count is zero-based, so the first
					// row reads "Populating List 0 of 10".
					publishProgress("Populating List " + String.valueOf(count) + " of " + String.valueOf(dtRssList.size()), item);
				}
				catch (Exception e) {
					// Sends only a message, so onProgressUpdate must test for the error text
					// before reading a second value.
					publishProgress("Error: " + e.getMessage());					
				}
				count++;

				try {
					// A 45 ms pause per row, so ten rows take at least about 0.45 s beyond the
					// image wait.
					Thread.sleep(45);
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
			}

			return null;
		}

		@Override
		protected void onProgressUpdate(Object... values) {
			super.onProgressUpdate(values);
			try {
				// Error messages are shown as a toast instead of adding a row.
				if (values[0].toString().contains("Error: ")) {
					Toast.makeText(DTNewsAndSportsActivity.this, values[0].toString(), Toast.LENGTH_LONG).show();
				}
				else {
					// findViewWithTag compares tags with equals, so a row whose item equals one
					// already shown is not added.
					if (lyList.findViewWithTag(((View) values[1]).getTag()) == null) {
						lyList.addView((View) values[1]);
					}
				}
				
				
				// The progress text is updated for both errors and added rows.
				Button btnLoading = (Button) lyLoading.findViewById(R.id.btnNextPage);
				btnLoading.setText(values[0].toString());
			}
			catch (Exception e) { Toast.makeText(DTNewsAndSportsActivity.this, e.getMessage(), Toast.LENGTH_LONG).show(); }
			
			
		}

		@Override
		protected void onPostExecute(Void result) {
			super.onPostExecute(result);
			lyLoading.setVisibility(View.GONE);
		}

		/**
		 * Runs instead of onPostExecute after cancel, and leaves the bar visible for the next
		 * build to reuse.
		 */
		@Override
		protected void onCancelled() {
			super.onCancelled();
			if (lyList.getChildCount() > 0) {
				lyList.removeAllViews();
			}
		}
	}
	
	
	/**
	 * Groups one row's views while it is filled in; a new holder is made per item and is not
	 * stored on the row.
	 */
	private static class ViewActivityHolder
	{
		TextView tvTitle, tvDates, tvSummary;
	    ImageView imgIcon, imgDivider;
	}
}
