/*
 * Shows the top-ranked offers as a tappable list and opens the location behind a tapped offer.
 * MilanTaskRunnerManager runs the offer and category loads and reports back through two listeners.
 * These are attached in onResume and detached on back or destroy. When a load ends, returnRes
 * rebuilds the adapter from the list OfferListManager holds and starts MilanOfferLocationTask over
 * those offers. A tap opens LocationShowActivity with a Loc from OfferLocationCacheManager, or
 * first fetches and caches it in LoadLocationTask. The last tapped offer is kept in mClickedOffer,
 * which that task reads again when it finishes.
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

import com.zalsanix.milan.api.app.MilanApp;
import com.zalsanix.milan.api.location.LocationLoader;
import com.zalsanix.milan.api.managers.LocationsListsCacheManager;
import com.zalsanix.milan.api.managers.OfferListManager;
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
import com.zalsanix.milan.ui.adapters.OfferAdapter;

import java.util.ArrayList;

/**
 * Builds on ListAndBannerActivity, which supplies tvHeaderText, btnRefresh, app, isHidden,
 * RADIUS_SELECT and the loading-bar methods used here.
 */
public class OfferListActivity extends ListAndBannerActivity {
	

	private final String MY_DEBUG_TAG = "MilanMarketplaceDebugTag";
	
    /**
     * Shared instances are fetched in onCreate; locationLoader is switched on there and off again
     * in onDestroy.
     */
    LocationLoader locationLoader;
    MilanTaskRunnerManager milanTaskManager;
    AsyncTask<Object, String, ArrayList<Loc>> loadLocationsTask;
    
	ListView list;
	OfferAdapter offerAdapter;

	/**
	 * Created when a location fetch starts and dismissed when it ends; null before the first
	 * fetch.
	 */
	private ProgressDialog m_ProgressDialog = null;
	/**
	 * Filled from resources in onCreate and handed to LocationXmlParser for each location fetch.
	 */
	private String loginName = "";
	private String loginPassword = "";

	private OfferLocationCacheManager offerLocationCacheManager;
	private OfferListManager top10OffersListManager;
	
	// Rebuilds the list from the cached top offers
	private Runnable returnRes = new Runnable() {
		
		public void run() {
			
			hideLoadingStatusBar();
			findViewById(R.id.header_refresh_container).setVisibility(View.VISIBLE);

			// The old adapter is emptied and its observers notified before a new adapter takes its
			// place.
			if (offerAdapter != null) {
				offerAdapter.clear();
				offerAdapter.notifyDataSetChanged();
			}

			// A list flagged as present but empty takes the else branch, so the toast shows and
			// the screen closes.
			if (top10OffersListManager.getHasList() && top10OffersListManager.getOfferList().size() > 0) {

				// The adapter gets a shallow copy of the manager's list, separate from the list
				// the manager keeps.
				offerAdapter = new OfferAdapter(OfferListActivity.this,
						R.layout.milan_lib_ui_list_item_offer,
						(ArrayList<Offer>) top10OffersListManager.getOfferList().clone());				
				list.setAdapter(offerAdapter);
				findViewById(R.id.header_map_container).setVisibility(View.VISIBLE);			
				// Runs in the background over every cached offer, and its result is not awaited
				// here.
				MilanOfferLocationTask loadOfferLocationsTask = MilanOfferLocationTask.getNewInstance(getApplication(), null);
				loadOfferLocationsTask.execute(top10OffersListManager.getOfferList().toArray());

			} else {
				
				//If we have no top 10 Offers, let the user know and close this activity
				Toast.makeText(getApplicationContext(), R.string.warning_offer_list_no_items, Toast.LENGTH_LONG).show();
				finish();
				
			}// end if/else for cached offers

		}// end run()
	};

	/**
	 * Set anew on each onResume, so it survives the screen being recreated while categories load.
	 */
	private MilanTaskRunnerManager.LoadingDataListener loadCategoriesListener = new MilanTaskRunnerManager.LoadingDataListener() {

		public void onProgressUpdate(String newText) {
						
			// A message counts as an error if it contains the literal "Error:" or the localized
			// error word plus a colon. For example, "Error: timeout" is shown as a toast and
			// cancels the categories load instead of appearing in the status bar.
			if (newText.contains("Error:") || newText.contains(OfferListActivity.this.getString(R.string.error)+":")) {
				
				Toast.makeText(OfferListActivity.this, newText, Toast.LENGTH_LONG).show();
				milanTaskManager.cancelLoadCategories();
				
			} else {

				showLoadingStatusBar(newText);
				findViewById(R.id.header_map_container).setVisibility(View.GONE);
				
			}
			
		}// end onProgressUpdate()

		public void onPreExecute() {
			showLoadingCategories();
			((ProgressBar) findViewById(R.id.pbLoading)).setVisibility(View.VISIBLE);
			findViewById(R.id.header_map_container).setVisibility(View.GONE);
		}// end onPreExcecute()

		public void onPostExecute() {
			hideLoadingStatusBar();
			
			// The list is rebuilt only after the load has finished and the status bar is hidden.
			runOnUiThread(returnRes);
		}//end onPostExecute()
	};//end LoadingDataListener
	
	/**
	 * Progress text from the offers load is ignored; only the start and end of the load change the
	 * screen.
	 */
	MilanTaskRunnerManager.LoadingDataListener loadOffersListener = new MilanTaskRunnerManager.LoadingDataListener() {

		public void onProgressUpdate(String newText) {
		}// end onProgressUpdate()

		public void onPreExecute() {
			showLoadingCategories();
		}// end onPreExcecute()

		public void onPostExecute() {
			hideLoadingStatusBar();
			
			runOnUiThread(returnRes);
		}//end onPostExecute()
	};//end LoadingDataListener

    /** Called when the activity is first created. **/
    @Override
    public void onCreate(Bundle savedInstanceState) {
    	
    	super.onCreate(savedInstanceState);
        
    	offerLocationCacheManager = OfferLocationCacheManager.getInstance();
    	top10OffersListManager = OfferListManager.getInstance();
        app = (MilanApp) getApplication();
        locationLoader = LocationLoader.getInstance(app);
        milanTaskManager = MilanTaskRunnerManager.getInstance(app);
        // Paired with enableLocationManager(false) in onDestroy.
        locationLoader.enableLocationManager(true);

        //this adds header
		tvHeaderText.setText(R.string.title_top_ranked_deals);
		
		setTitle(getString(R.string.title_top_ranked_deals));
        
        loginName = this.getResources().getString(R.string.configurable_login_name);
		loginPassword = this.getResources().getString(R.string.configurable_login_password);
        
        findViewById(R.id.header_refresh_container).setVisibility(View.VISIBLE);
        btnRefresh.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				refresh();
			}
		});
        
		// A failure while setting up the list is logged and does not end onCreate.
		try {

			list = (ListView) findViewById(android.R.id.list);
			getWindow().setBackgroundDrawableResource(R.color.color_white);
			list.setCacheColorHint(Color.TRANSPARENT);
			list.setOnItemClickListener(OICL);
			
			//Show the loader again if categories are still loading
			if (milanTaskManager.isLoadCategoriesRunning()) {
				showLoadingCategories();
			}

		} catch (Exception ex) {
			final TextView tv = new TextView(this);
			tv.setText(getString(R.string.error) + ": " + ex.getMessage());			

			Log.e(MY_DEBUG_TAG, "MilanMarketPlaceOfferLoadingError", ex);
			ex.printStackTrace();
		}

    }//end onCreate()
    
	@Override
	public void onBackPressed() {
		// Both listeners are dropped before leaving, so later callbacks no longer reach this
		// screen.
		milanTaskManager.removeCategoryListener();
		milanTaskManager.removeTopTenOffersListener();
		
		// When categories have been updated, the screen is closed with finish() instead of the
		// default back handling.
		if (!milanTaskManager.hasCategoriesUpdated()) {
			super.onBackPressed();
		} else {
			finish(); //close out this activity
		}
	}//end onBackPressed()
    
    @Override
    protected void onResume() {

    	super.onResume();

    	//Set our listeners each resume...
    	milanTaskManager.setCategoryListener(loadCategoriesListener);
    	
    	//Handle initial loading....
    	if (milanTaskManager.isLoadingTopTenOffers()) {
    		milanTaskManager.setTopTenOffersListener(loadOffersListener);
    		showLoadingCategories();
    	} else {    		
    		// With no load running, a list that is flagged but empty starts a new load. Otherwise
    		// returnRes runs at once: a missing list (getHasList false) makes it toast and finish,
    		// while a filled list is shown.
    		if (top10OffersListManager.getHasList() && top10OffersListManager.getOfferList().size() < 1) {    		
    			showLoadingCategories();
    			milanTaskManager.startLoadTopTenOffers(loadOffersListener, 0);    			
    		} else {
    			runOnUiThread(returnRes);
    			
    			// The bar is shown again here because returnRes hid it while a load is still
    			// running.
    			if (milanTaskManager.isLoadCategoriesRunning() || milanTaskManager.isLoadingTopTenOffers()) {
    				showLoadingCategories();
    			}
    			
    		}
    	}

    }//end onResume()
    
    @Override
	protected void onPause() {
    	
    	super.onPause();
		// The inherited flag marks the screen as no longer in front.
		isHidden = true;

	}//end onPause()

	public void onDestroy() {
		
		// Stops the location updates enabled in onCreate.
		locationLoader.enableLocationManager(false);

        // Remove adapter reference from list
        list.setAdapter(null);

        // A screen closed other than by back releases its listeners here, unless a newer screen
        // has set its own since.
        if (milanTaskManager.getCategoryListener() == loadCategoriesListener)
            milanTaskManager.removeCategoryListener();
        if (milanTaskManager.getTopTenOffersListener() == loadOffersListener)
            milanTaskManager.removeTopTenOffersListener();

        super.onDestroy();
        
    }//end onDestroy()

	private void refresh() {

		// A second load is not started while either load is running; the user is asked to wait
		// instead.
		if (milanTaskManager.isLoadCategoriesRunning() || milanTaskManager.isLoadingTopTenOffers()) {

			Toast.makeText(this, getString(R.string.progress_text_please_wait) + ", " + getString(R.string.warning_updating_list), Toast.LENGTH_LONG).show();

		} else {

			milanTaskManager.startLoadTopTenOffers(loadOffersListener, 0);

		}// end if isLoadCategoriesRunning

	}// end refresh()
	
	AdapterView.OnItemClickListener OICL = new AdapterView.OnItemClickListener() {
		public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

			// Rows reporting id -1 are ignored; for the others, the row id, not the position,
			// indexes the adapter.
			if (id != -1) {
				// Grab the offer that was clicked
				mClickedOffer = (Offer) list.getAdapter().getItem((int) id);

				// A cached location opens at once. Otherwise its location and category ids go to
				// LoadLocationTask, which opens it after fetching.
				if (offerLocationCacheManager.getOfferLocations().containsKey(mClickedOffer.getLocation_id())) {
					final Intent intent = new Intent(OfferListActivity.this, LocationShowActivity.class);
					intent.putExtra("com.zalsanix.milan.api.pojos.Loc", offerLocationCacheManager.getOfferLocations().get(mClickedOffer.getLocation_id()));

					startActivity(intent);

				} else {
					// Load the location and then open it up
					new LoadLocationTask().execute(
							mClickedOffer.getLocation_id(),
							mClickedOffer.getCategory_id());
				}

			}// end if id
		}// end onItemClick
	};// end OnItemClickListener

	@Override
    public boolean onOptionsItemSelected(MenuItem item) {
		
        return super.onOptionsItemSelected(item);
        
    }//end onOptionsItemSelected()

	@Override
	public void onClickHome(View v) {
		// The picker returns through onActivityResult under RADIUS_SELECT.
		final Intent intent = new Intent(getApplicationContext(), app.getLocationSelectClass());
		startActivityForResult(intent, RADIUS_SELECT);
	}

	public void onClickMap(View v) {
		try {
			// With no offers the map is not opened; any exception becomes a short error toast.
			if (!OfferListManager.getInstance().getOfferList().isEmpty()) {
				Intent intent = new Intent(this, LocationsMapActivity.class);
				intent.putParcelableArrayListExtra("com.zalsanix.milan.m_offers", OfferListManager.getInstance().getOfferList());
				intent.putExtra("MapTitle", getString(R.string.title_top_ranked_deals));
				startActivity(intent);
            }
		} catch (Exception e) {
			Toast.makeText(this,getString(R.string.error) + ": " + e.getMessage(),Toast.LENGTH_SHORT).show();
		}
	}

    /**
     * Set on every tap and read again in LoadLocationTask.onPostExecute, so a second tap before a
     * fetch ends changes which location gets checked and opened.
     */
    private Offer mClickedOffer;

    @Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {

		super.onActivityResult(requestCode, resultCode, data);

		switch (requestCode) {
		// RADIUS_SELECT belongs to the location picker opened in onClickHome.
		case RADIUS_SELECT:
			if (resultCode == RESULT_OK) {
				// Accepting a new location clears the cached location lists and passes RESULT_OK
				// back to this screen's caller.
				LocationsListsCacheManager.getInstance().removeAll();
				setResult(RESULT_OK);

			}

			break;
		}
	}

	private class LoadLocationTask extends AsyncTask<Integer, String, Loc> {
		
		private String strMsg = "";

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			m_ProgressDialog = ProgressDialog.show(OfferListActivity.this,
					getString(R.string.progress_text_please_wait),
					getString(R.string.progress_text_retrieving_data), true);
		}

		@Override
		protected Loc doInBackground(Integer... params) {

			Loc loc = null;
			// The order matches the execute call: location id first, then category id.
			int locationId = params[0];
			int categoryId = params[1];

			try {

				String url = UrlUtil.composeLocationUrl(app, locationId, getString(R.string.configurable_campaign_id), categoryId);

				LocationXmlParser locationXmlParser = new LocationXmlParser(
						url,
						OfferListActivity.this,
						loginName, loginPassword);

				loc = locationXmlParser.parse();

				// Disable the timers of all the offers for this location
				if (loc.getOffers().size() > 0) {
					// Each offer of the fetched location is stored with its timer off and zero
					// time left.
					for (Offer offer : loc.getOffers()) {
						offer.setTimed("false");
						offer.setTime_left("0");
					}
				}

				// Once cached under its id, the location opens directly on any later tap of an
				// offer with the same location.
				offerLocationCacheManager.addLocation(locationId, loc);

			} catch (Exception e) {
				// On failure the message is kept for onPostExecute; loc stays null if parsing
				// threw.
				Log.e("BACKGROUND_PROC", String.valueOf(e.getMessage()));
				e.printStackTrace();
				
				strMsg = getString(R.string.error) + ": " + e.getMessage();
			}

			return loc;
		}

		@Override
		protected void onPostExecute(Loc res) {

			super.onPostExecute(res);

			if (strMsg.length() > 0) {
				
				Toast.makeText(OfferListActivity.this, strMsg, Toast.LENGTH_LONG).show();
				
			}
			
			// The screen opens only when a result arrived and the clicked offer's location is now
			// cached.
			if (res != null && offerLocationCacheManager.getOfferLocations().containsKey(mClickedOffer.getLocation_id())) {
				
				final Intent intent = new Intent(OfferListActivity.this, LocationShowActivity.class);
				intent.putExtra("com.zalsanix.milan.api.pojos.Loc", offerLocationCacheManager.getOfferLocations().get(mClickedOffer.getLocation_id()));

				startActivity(intent);

			}

			// The dialog is dismissed whether or not the fetch succeeded.
			if (m_ProgressDialog != null) {
				
				m_ProgressDialog.dismiss();
				
			}

		}
	}

}//end OfferListActivity
