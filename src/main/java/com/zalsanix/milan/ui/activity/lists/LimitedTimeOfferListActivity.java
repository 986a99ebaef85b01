/*
 * Shows the list of limited-time offers and lets the user open an offer's location or see all
 * offers on a map. Loading runs through the shared MilanTaskRunnerManager: refresh and onResume
 * start a load from page 0. The loadOffersListener and loadCategoriesListener callbacks switch the
 * loading bar and then run returnRes, which rebuilds the adapter from
 * LimitedTimeOfferListManager's list. Both listeners are released on back or destroy. Tapping an
 * offer opens its location straight from OfferLocationCacheManager when it is cached; otherwise
 * LoadLocationTask fetches and caches the location before opening that screen.
 */
package com.zalsanix.milan.ui.activity.lists;

import android.app.ProgressDialog;
import android.content.Intent;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.zalsanix.milan.api.location.LocationLoader;
import com.zalsanix.milan.api.managers.LimitedTimeOfferListManager;
import com.zalsanix.milan.api.managers.LocationsListsCacheManager;
import com.zalsanix.milan.api.managers.OfferLocationCacheManager;
import com.zalsanix.milan.api.parsers.LocationXmlParser;
import com.zalsanix.milan.api.pojo.Loc;
import com.zalsanix.milan.api.pojo.Offer;
import com.zalsanix.milan.api.taskrunners.MilanOfferLocationTask;
import com.zalsanix.milan.api.taskrunners.MilanTaskRunnerManager;
import com.zalsanix.milan.api.utils.UrlUtil;
import com.zalsanix.milan.ui.R;
import com.zalsanix.milan.ui.activity.location.LocationShowActivity;
import com.zalsanix.milan.ui.activity.map.LocationsMapActivity;
import com.zalsanix.milan.ui.adapters.LimitedTimeOfferAdapter;

import java.util.ArrayList;

public class LimitedTimeOfferListActivity extends ListAndBannerActivity {

	private LimitedTimeOfferListManager limitedTimeOfferListManager;
	private OfferLocationCacheManager offerLocationCacheManager;
	/**
	 * Request code for the location select screen opened in onClickHome, checked again in
	 * onActivityResult; it has the same value as the base class constant.
	 */
	private static final int RADIUS_SELECT = 1;
	
	/**
	 * Set by LoadLocationTask.onPreExecute and dismissed in its onPostExecute.
	 */
	private ProgressDialog progressDialog = null;

	/**
	 * Both credentials are read from resources in onCreate and passed to LocationXmlParser when a
	 * location is fetched.
	 */
	private String loginName = "";
	private String loginPassword = "";

	/**
	 * In the code shown, it is reset to 0 before every load, so each load asks for the first page.
	 */
	private int _pageNum = 0;

	LocationLoader locationLoader;

	MilanTaskRunnerManager milanTaskManager;
	
	LimitedTimeOfferAdapter offerAdapter;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setTitle(getString(R.string.title_time_limited_offers));

		loginName = getResources().getString(R.string.configurable_login_name);
		loginPassword = getResources().getString(R.string.configurable_login_password);

		offerLocationCacheManager = OfferLocationCacheManager.getInstance();
		limitedTimeOfferListManager = LimitedTimeOfferListManager.getInstance();
		
		locationLoader = LocationLoader.getInstance(app);
		milanTaskManager = MilanTaskRunnerManager.getInstance(app);
		// Location updates are turned on here and turned off again in onPause.
		locationLoader.enableLocationManager(true);

		// Cleared here so showLoadingCategories, which does nothing while hidden, can act before
		// the base onResume runs.
		isHidden = false;

		tvHeaderText.setText(R.string.title_time_limited_offers);
		findViewById(R.id.header_refresh_container).setVisibility(View.VISIBLE);
		
		btnRefresh.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				refresh();
			}
		});

		try {
			list = (ListView) findViewById(android.R.id.list);
			getWindow().setBackgroundDrawableResource(R.color.color_white);
			// A transparent cache color hint stops scrolling from painting a solid colour over the
			// white window background.
			list.setCacheColorHint(Color.TRANSPARENT);
			list.setOnItemClickListener(OICL);
			
			// A category load may already be running when the screen opens, so the loading bar is
			// shown at once.
			if(milanTaskManager.isLoadCategoriesRunning())
				showLoadingCategories();
			
		} catch (Exception e) {
			TextView textView = new TextView(this);
			textView.setText(getString(R.string.error) + ": "
					+ e.getMessage());
			e.printStackTrace();
			// A setup failure is only reported as a toast; the screen stays open.
			Toast.makeText(getApplicationContext(),
					"Exception in LimitedTimeOfferList - " + e.getMessage(),
					Toast.LENGTH_LONG).show();
		}
	}

	private void refresh() {
		// A new load starts only when neither load is running, so two loads never overlap from
		// here; otherwise the user just gets a wait message.
		if(!milanTaskManager.isLoadCategoriesRunning() && 
				!milanTaskManager.isLoadingLimitedOffers()){
			
			// The list always restarts from the first page.
			_pageNum = 0;
			milanTaskManager.startLoadLimitedOffers(loadOffersListener, _pageNum);
		}else{
			Toast.makeText(this, getString(R.string.progress_text_please_wait) + ", " + getString(R.string.warning_updating_list), Toast.LENGTH_LONG).show();
		}
	}

	@Override
	protected void onPause() {
		super.onPause();
		locationLoader.enableLocationManager(false);
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
		// Detaching the listeners keeps the manager from calling back into a closed screen.
		milanTaskManager.removeCategoryListener();
		milanTaskManager.removeLimitedOffersListener();
	}
	
	@Override
	protected void onResume() {
		super.onResume();

		milanTaskManager.setCategoryListener(loadCategoriesListener);
		
		// If a load is still running, for example after the screen was recreated, the listener is
		// reattached so its completion reaches this instance instead of starting a second load.
		if (milanTaskManager.isLoadingLimitedOffers()) {
			showLoadingCategories();
			milanTaskManager.setLimitedOffersListener(loadOffersListener);
		}else{
			// A new load starts only when the manager has a list and that list is empty. If
			// getHasList is false, the else branch runs returnRes, which finds no items, shows a
			// toast and finishes the screen.
			if (limitedTimeOfferListManager.getHasList() && limitedTimeOfferListManager.getLimitedTimeOfferList().size() < 1) {
				showLoadingCategories();
				_pageNum = 0;
				milanTaskManager.startLoadLimitedOffers(loadOffersListener, _pageNum);
			} else {
				runOnUiThread(returnRes);
				
				if(milanTaskManager.isLoadCategoriesRunning())
					showLoadingCategories();
			}
		}
	}

	@Override
	public void onDestroy() {
		// Detaching the adapter lets the list drop its rows before the screen is torn down.
		list.setAdapter(null);
		// A screen closed other than by back releases its listeners here, unless a newer screen
		// has set its own since.
		if (milanTaskManager.getCategoryListener() == loadCategoriesListener)
			milanTaskManager.removeCategoryListener();
		if (milanTaskManager.getLimitedOffersListener() == loadOffersListener)
			milanTaskManager.removeLimitedOffersListener();
		super.onDestroy();
	}

	AdapterView.OnItemClickListener OICL = new AdapterView.OnItemClickListener() {
		@Override
		public void onItemClick(AdapterView<?> parent,
				View view, int position,
				long id) {
			if (id != -1){
				clickedOffer = (Offer)list.getAdapter().getItem((int)id);
				// The cache is keyed by location id, so offers that share a location reuse one
				// fetched Loc.
				if(offerLocationCacheManager.getOfferLocations().containsKey(clickedOffer.getLocation_id())){
					Intent intent = new Intent(LimitedTimeOfferListActivity.this, LocationShowActivity.class);
					intent.putExtra("com.zalsanix.milan.api.pojos.Loc",
							offerLocationCacheManager.getOfferLocations().get(clickedOffer.getLocation_id()));
					LimitedTimeOfferListActivity.this.startActivity(intent);
				}else{
					// clickedOffer must be set before this task runs, because doInBackground reads
					// the category and click price from it.
					new LoadLocationTask().execute((new Integer[] {(clickedOffer.getLocation_id())}));
				}
			}
		}
	};
	
	/*
	 * Shows the loaded offers and starts loading their locations,
	 * or closes the screen when there are none.
	 */
	private Runnable returnRes = new Runnable() {

		public void run() {
			
			findViewById(R.id.header_refresh_container).setVisibility(View.VISIBLE);
			((ProgressBar) findViewById(R.id.pbLoading)).setVisibility(View.GONE);
			
			// The old adapter is emptied first so stale rows are gone even when the screen
			// finishes because there are no offers.
			if(offerAdapter != null){
				offerAdapter.clear();
				offerAdapter.notifyDataSetChanged();
			}
				
			if (limitedTimeOfferListManager.getHasList() && limitedTimeOfferListManager.getLimitedTimeOfferList().size() > 0) {
				
				// ArrayList.clone makes a shallow copy, so when the next run calls clear() it
				// empties only the adapter's copy and leaves the manager's list intact.
				offerAdapter = new LimitedTimeOfferAdapter(
						LimitedTimeOfferListActivity.this,
						R.layout.milan_lib_ui_list_item_limited_time_offer,
						(ArrayList<Offer>) limitedTimeOfferListManager
								.getLimitedTimeOfferList().clone(), true);
				
				list.setAdapter(offerAdapter);
				
				findViewById(R.id.header_map_container).setVisibility(View.VISIBLE);
				
				// Locations for all loaded offers are fetched in the background, so later taps can
				// often be served from the cache.
				MilanOfferLocationTask loadOfferLocationsTask = MilanOfferLocationTask.getNewInstance(getApplication(), null);
				loadOfferLocationsTask.execute(limitedTimeOfferListManager
						.getLimitedTimeOfferList().toArray());
			} else {
				
				Toast.makeText(getApplicationContext(),
						R.string.warning_offer_list_no_items, Toast.LENGTH_LONG)
						.show();
				// With nothing to show, the screen closes instead of showing an empty list.
				finish();
			}
		}
	};

	MilanTaskRunnerManager.LoadingDataListener loadOffersListener = new MilanTaskRunnerManager.LoadingDataListener() {

		@Override
		public void onPreExecute() {
			showLoadingCategories();
		}

		@Override
		public void onPostExecute() {
			// The status bar is hidden before the list is rebuilt, which also brings the refresh
			// button back.
			hideLoadingStatusBar();
			runOnUiThread(returnRes);
		}
		
		@Override
		public void onProgressUpdate(String status) {
		}
	};
	
	/**
	 * Unlike the offers listener, this one also shows the progress spinner and hides the map
	 * button while categories load.
	 */
	private MilanTaskRunnerManager.LoadingDataListener loadCategoriesListener = new MilanTaskRunnerManager.LoadingDataListener() {

		@Override
		public void onPreExecute() {
			showLoadingCategories();
			
			((ProgressBar) findViewById(R.id.pbLoading)).setVisibility(View.VISIBLE);
			
			findViewById(R.id.header_map_container).setVisibility(View.GONE);
		}

		@Override
		public void onPostExecute() {
			hideLoadingStatusBar();
			runOnUiThread(returnRes);
		}
		
		@Override
		public void onProgressUpdate(String status) {
			// A status carrying an error prefix, in English or in the localized form, is shown as
			// a toast instead of in the status bar.
			if(status.contains("Error:") || status.contains(getString(R.string.error) + ":")){
				Toast.makeText(LimitedTimeOfferListActivity.this, status, Toast.LENGTH_LONG).show();
			}else{
				showLoadingStatusBar(status);
				findViewById(R.id.header_map_container).setVisibility(View.GONE);
			}
		}
	};
	
	@Override
	public void onClickHome(View v) {
		Intent intent = new Intent(getApplicationContext(), app.getLocationSelectClass());
		// The result comes back to onActivityResult under RADIUS_SELECT.
		startActivityForResult(intent, RADIUS_SELECT);
	}
	
	public void onClickMap(View v){
		try{
			// The map opens only when there are offers; any failure while building the intent is
			// shown as a short toast with its cause.
			if (!limitedTimeOfferListManager.getLimitedTimeOfferList().isEmpty()) {
				Intent intent = new Intent(this, LocationsMapActivity.class);
				intent.putParcelableArrayListExtra("com.zalsanix.milan.m_offers", limitedTimeOfferListManager.getLimitedTimeOfferList());
				intent.putExtra("MapTitle", getString(R.string.title_time_limited_offers));
				startActivity(intent);
			}
		} catch (Exception e) {
			Toast.makeText(this, getString(R.string.error) + ": " + e.getCause(), Toast.LENGTH_SHORT).show();
		}
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		
		return super.onOptionsItemSelected(item);
	}
	
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		
		super.onActivityResult(requestCode, resultCode, data);
		
		// After a new location is chosen, the cached location lists are cleared and RESULT_OK is
		// passed on to whichever screen opened this one.
		if(requestCode == RADIUS_SELECT && resultCode == RESULT_OK) {
			LocationsListsCacheManager.getInstance().removeAll();
			setResult(RESULT_OK);
		}
	}

	/**
	 * The offer last tapped; LoadLocationTask reads it on its background thread.
	 */
	private Offer clickedOffer;
	
	/**
	 * Fetches one location by id, caches it and opens the location screen, with a progress dialog
	 * shown while it runs.
	 */
	private class LoadLocationTask extends
			AsyncTask<Integer, String, Loc> {

		private String strMsg = "";

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			progressDialog = ProgressDialog.show(
					LimitedTimeOfferListActivity.this,
					getString(R.string.progress_text_please_wait),
					getString(R.string.progress_text_retrieving_data), true);
		}

		@Override
		protected Loc doInBackground(Integer... sendValue) {
			Loc retLoc = null;
			int id = sendValue[0];
			try {
				String url = UrlUtil.composeLocationUrl(app,
						id,
						getString(R.string.configurable_campaign_id,clickedOffer.getCategory_id()),
						clickedOffer.getLocation_click_price());
				LocationXmlParser parser = new LocationXmlParser(url,
						LimitedTimeOfferListActivity.this, loginName,
						loginPassword);
				retLoc = parser.parse();
				// Caching the result lets the next tap on any offer at this location open it
				// without a fetch.
				offerLocationCacheManager.addLocation(id, retLoc);
			} catch (Exception e) {
				Log.e("BACKGROUND_PROC", String.valueOf(e.getMessage()));
				e.printStackTrace();
				// A non-empty strMsg is how onPostExecute learns that the fetch failed.
				strMsg = getString(R.string.error) + ": " + e.getMessage();
			}
			return retLoc;
		}

		@Override
		protected void onPostExecute(Loc result) {
			super.onPostExecute(result);
			if (strMsg.length() > 0)
				Toast.makeText(LimitedTimeOfferListActivity.this, strMsg,
						Toast.LENGTH_LONG).show();

			// The location screen is opened only when a location was returned.
			if (result != null) {
				Intent intent = new Intent(LimitedTimeOfferListActivity.this, LocationShowActivity.class);
				intent.putExtra("com.zalsanix.milan.api.pojos.Loc", result);
				LimitedTimeOfferListActivity.this.startActivity(intent);
			}
			
			if (progressDialog != null)
				progressDialog.dismiss();
		}
	}
}
