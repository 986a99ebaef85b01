package com.zalsanix.milan.ui.activity.lists;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.TextView;
import android.widget.Toast;

import com.zalsanix.milan.api.app.MilanApp;
import com.zalsanix.milan.api.location.LocationLoader;
import com.zalsanix.milan.api.managers.CategoryListManager;
import com.zalsanix.milan.api.managers.LimitedTimeOfferListManager;
import com.zalsanix.milan.api.managers.LocationsListManager;
import com.zalsanix.milan.api.managers.LocationsListsCacheManager;
import com.zalsanix.milan.api.managers.OfferListManager;
import com.zalsanix.milan.api.managers.OfferLocationCacheManager;
import com.zalsanix.milan.api.pojo.Category;
import com.zalsanix.milan.api.taskrunners.MilanOfferLocationTask;
import com.zalsanix.milan.api.taskrunners.MilanTaskRunnerManager;
import com.zalsanix.milan.api.utils.NetworkUtil;
import com.zalsanix.milan.api.utils.TrackUtil;
import com.zalsanix.milan.api.utils.UrlUtil;
import com.zalsanix.milan.ui.R;
import com.zalsanix.milan.ui.activity.outofarea.OutOfAreaActivity;
import com.zalsanix.milan.ui.adapters.CategoryListItemAdapter;

import java.util.ArrayList;
import java.util.List;
import java.util.TreeMap;

public class CategoryListActivity extends ListAndBannerActivity {
	private String rootOrChild;
	private CategoryListItemAdapter categoryArrayAdapter;
	private ArrayList<Category> categoryList = new ArrayList<Category>();
	private TreeMap<Integer, Category> categoryTree;
	private CategoryListManager categoryListManager;
	private String loginName, loginPassword;	
	LocationLoader locationLoader;
	MilanTaskRunnerManager milanTaskManager;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// set title text
		this.setTitle(this.getResources().getString(R.string.title_shopping));
		loginName = getString(R.string.configurable_login_name);
		loginPassword = getString(R.string.configurable_login_password);
		// Get managers
		categoryListManager = CategoryListManager.getInstance();
		locationLoader = LocationLoader
				.getInstance(app);
		milanTaskManager = MilanTaskRunnerManager.getInstance(app);		
		//Get an attempted location update
		locationLoader.enableLocationManager(true);
		
		// setRootList later replaces this with the categories title.
		tvHeaderText.setText(R.string.title_shopping);
		findViewById(R.id.header_map_container).setVisibility(View.GONE);
		findViewById(R.id.header_refresh_container).setVisibility(View.VISIBLE);
		btnRefresh.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				refresh();
			}

		});
		
		try {
			// set background and cache hint
			this.getWindow().setBackgroundDrawableResource(R.color.color_white);

			list.setCacheColorHint(Color.TRANSPARENT);
			TextView ctvNoNet = new TextView(this);
			ctvNoNet.setPadding(10, 10, 10, 10);
			ctvNoNet.setText(this.getString(R.string.warning_message_no_network));
			ctvNoNet.setVisibility(View.GONE);
			// A zero height keeps the hidden header from taking space; it grows to 100 only when
			// offline.
			ctvNoNet.setHeight(0);
			
			// The header must be added before setRootList sets an adapter, since older ListView
			// versions reject addHeaderView after setAdapter. It takes list position 0 and reports
			// id -1, which the click listener filters out.
			list.addHeaderView(ctvNoNet);
			
			// Load categories
			setDataSource();

			setRootList();

			list.setTextFilterEnabled(true);
			
			list.setOnItemClickListener(OICL);
			
			if(NetworkUtil.isOnline(this)) {
				
				if(!milanTaskManager.isLoadCategoriesRunning()) {
					// Categories already held by the manager are reused; a fetch starts only when
					// none are present.
					if( categoryListManager.getCategoryList() == null || categoryListManager.getCategoryList().isEmpty()) {
						milanTaskManager.startGetCategories(loadCategoriesListener);
					}
				}else {
					//Set interface to loading
					showLoadingCategories();
					// A load is already in flight, so this listener is attached to receive its
					// results instead of starting a second one.
					milanTaskManager.setCategoryListener(loadCategoriesListener);
				}
				
			}else {
				ctvNoNet.setVisibility(View.VISIBLE);
				ctvNoNet.setHeight(100);
				AlertDialog.Builder dialog = new AlertDialog.Builder(this);
				dialog.setTitle(this.getResources().getString(
						R.string.warning_title_no_network));
				dialog.setMessage(getString(R.string.app_name) + " "
						+ this.getResources().getString(
								R.string.warning_message_no_network));
				dialog.setNegativeButton(this.getResources().getString(
						R.string.go_back), new DialogInterface.OnClickListener() {
					// The button only dismisses the dialog.
					public void onClick(DialogInterface dialog, int which) {
	
					}
				});
				dialog.show();

			}
		} catch (Exception e) {
			e.printStackTrace();
			Toast.makeText(this,
					"Error: " + e.getMessage(), Toast.LENGTH_LONG).show();
		}
	} 

	private MilanTaskRunnerManager.LoadingDataListener loadCategoriesListener = new MilanTaskRunnerManager.LoadingDataListener() {

		public void onProgressUpdate(String update) {
			// Messages carrying "Error:" or the localized error word followed by a colon go to a
			// toast; all others update the status bar.
			if (!update.contains("Error:")
					&& !update.contains(CategoryListActivity.this
							.getString(R.string.error) + ":")) {
				CategoryListActivity.this.showLoadingStatusBar(update);
			} else {
				Toast.makeText(CategoryListActivity.this, update, Toast.LENGTH_LONG)
						.show();
			}
		}

		public void onPreExecute() {
			CategoryListActivity.this.showLoadingCategories();
		}

		public void onPostExecute() {
			CategoryListActivity.this.findViewById(R.id.header_refresh_container)
					.setVisibility(View.VISIBLE);
			CategoryListActivity.this.hideLoadingStatusBar();
			if (milanTaskManager.hasCategoriesUpdated()) {
				// The flag is cleared so onResume does not rebuild the list a second time for the
				// same load.
				milanTaskManager.setCategoriesUpdated(false);
			}
			
			//If the activity is not hidden and there are no categories
			if (!CategoryListActivity.this.isHidden
					&& (categoryListManager.getCategoryList() == null || categoryListManager.getCategoryList().size() == 0)) {
				Intent intent = new Intent(getApplicationContext(),
						OutOfAreaActivity.class);
				intent.putExtra("title", R.string.title_shopping);
				startActivity(intent);
				finish();
			}else {
				setDataSource();
				setRootList();
			}

		}

	};

	@Override
	public void onClickHome(View v){
		// Set up an intent to launch the app's location select activity
		Intent intent = new Intent(getApplicationContext(), app.getLocationSelectClass());
		// Use start activity for result so the calling activity knows when the
		// location select activity is done

		CategoryListActivity.this.startActivityForResult(intent, RADIUS_SELECT);
	}
		
	@Override
	public void onBackPressed() {
		// If we're at the root level then back out of the
		// activity
		if (rootOrChild.equals("ROOT")) {
			super.onBackPressed();
			// Location updates stop and the listener detaches only when leaving from the root
			// level.
			locationLoader.enableLocationManager(false);
			milanTaskManager.removeCategoryListener();
		// If we're at the child level then back out to the
		// root level of the list
		} else {
			// From a child list, back returns to the root list instead of closing the activity.
			setRootList();
			refreshBanner();
		}
	}
	
	@Override
	protected void onPause(){
		super.onPause();
	}
	
	@Override
	protected void onResume(){
		super.onResume();
		// Location updates restart only when neither GPS nor network listening is active.
		if(!locationLoader.isGPSListening() && !locationLoader.isNetworkListening()){
			locationLoader.enableLocationManager(true);
		}
		// The listener is re-attached every time, since leaving from the root list removes it.
		milanTaskManager.setCategoryListener(loadCategoriesListener);
		//first if the task is loading, show the ui
		if(milanTaskManager.isLoadCategoriesRunning()){
			showLoadingCategories();
		//then if we had an update, make sure the ui sees it
		}else if(milanTaskManager.hasCategoriesUpdated()){
			setDataSource();
			setRootList();
			milanTaskManager.setCategoriesUpdated(false);
			hideLoadingStatusBar();
			findViewById(R.id.header_refresh_container)
					.setVisibility(View.VISIBLE);
		}else if( !categoryListManager.getHasList()){
			Intent intent = new Intent(getApplicationContext(),
					OutOfAreaActivity.class);
			intent.putExtra("title", R.string.title_categories);
			startActivity(intent);
			finish();
		}
		
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		return super.onOptionsItemSelected(item);
	}

	/** Delivers an intent to launch the location select activity for the app **/
	private void launchRadiusSelectActivity() {
		// set the intent to launch the location select activity
		Intent radiusSelectIntent = new Intent(this, ((MilanApp) this
				.getApplication()).getLocationSelectClass());

		// start the location select activity
		startActivityForResult(radiusSelectIntent, RADIUS_SELECT);

	}

	private void refresh() {
		try {
			milanTaskManager.startGetCategories(this.loadCategoriesListener);
		} catch (Exception e) {
			Toast.makeText(this, e.getMessage(), Toast.LENGTH_LONG).show();
		}

	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// RADIUS_SELECT comes from the location select launches. A confirmed selection makes the
		// cached per-category location lists stale.
		if (requestCode == RADIUS_SELECT && resultCode == RESULT_OK) {
			// remove all lists from the cache
			LocationsListsCacheManager.getInstance().removeAll();
		}
	}

	/***
	 * Copies the category list and tree from the CategoryListManager
	 **/
	private void setDataSource() {

		// set the arraylist from the CategoryListManager
		if (CategoryListManager.getInstance().getHasList()) {
			// If the manager holds no list, the previous categoryList stays in use.
			categoryList = CategoryListManager.getInstance().getCategoryList();
		}

		// set the tree map from the CategoryListManager
		if (CategoryListManager.getInstance().getHasTree()) {
			categoryTree = CategoryListManager.getInstance().getCategoryTree();
		}

	}	

	/***
	 * Sets the root list
	 **/
	private void setRootList() {
		// create a new array adapter using categoryList as the data source and
		// relevant row layout
		if (categoryList != null) {
			categoryArrayAdapter = new CategoryListItemAdapter(this,
					R.layout.milan_lib_ui_list_item_category, categoryList);

			// give the new array adapter to this activity list
			list.setAdapter(categoryArrayAdapter);
		}

		// enabled filtering of root list
		list.setTextFilterEnabled(true);

		// set rootOrChild to root
		rootOrChild = "ROOT";

		// set the header text to root title
		tvHeaderText.setText(R.string.title_categories);
	}

	AdapterView.OnItemClickListener OICL = new AdapterView.OnItemClickListener() {
		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position,
				long id) {

			// Header rows report id -1, so clicks on the no-network header are ignored. Positions
			// include the header offset, which matches getItem on the wrapping adapter returned by
			// list.getAdapter().
			if (id > -1) {
				Category clickedCategory = (Category) list.getAdapter()
						.getItem(position);
				// Id -1 is the top offers entry: it reuses loaded offers for the location task, or
				// starts loading them, then opens the offer list.
				if (clickedCategory.getId() == -1) {

					OfferListManager top10Offers = OfferListManager
							.getInstance();

					if (top10Offers.getHasList()
							&& top10Offers.getOfferList().size() > 0) {
						MilanOfferLocationTask loadOfferLocationsTask = MilanOfferLocationTask
								.getInstance(getApplication(), null);
						// The shared task is not started again while it is already running.
						if (loadOfferLocationsTask.getStatus() != AsyncTask.Status.RUNNING) {
							loadOfferLocationsTask
									.execute(OfferListManager.getInstance()
											.getOfferList().toArray());
						}
					}else {
						milanTaskManager.startLoadTopTenOffers(null, 0);
					}
					
					//always open the offers list activity
					Intent intent = new Intent(CategoryListActivity.this,
							OfferListActivity.class);
					// A negative request code returns no result, so onActivityResult never sees
					// this launch.
					CategoryListActivity.this.startActivityForResult(intent, -1);

					OfferListManager olm = OfferListManager.getInstance();
					
					if (olm.getHasList()) {
						TrackUtil tu = new TrackUtil();
						// Track offers viewed
						tu.recordOffersViewed(UrlUtil.getApiUrl(app), loginName,
								loginPassword, olm.getOfferList(), String.valueOf(clickedCategory.getId()), CategoryListActivity.this.getString(R.string.configurable_campaign_id), CategoryListActivity.this );
					}
					
				} else if (clickedCategory.getId() == -2) {
					LimitedTimeOfferListManager limitedTimeOfferListManager = LimitedTimeOfferListManager
							.getInstance();
										
					if (limitedTimeOfferListManager.getHasList()
							&& limitedTimeOfferListManager
									.getLimitedTimeOfferList().size() > 0) {
						MilanOfferLocationTask loadOfferLocationsTask = MilanOfferLocationTask
								.getInstance(getApplication(), null);
						if (loadOfferLocationsTask.getStatus() != AsyncTask.Status.RUNNING) {
							loadOfferLocationsTask
									.execute(limitedTimeOfferListManager
											.getLimitedTimeOfferList().toArray());
						}
					}else {
						milanTaskManager.startLoadLimitedOffers(null, 0);
					}
					
					//Always open the offers list activity
					Intent intent = new Intent(CategoryListActivity.this,
							LimitedTimeOfferListActivity.class);
					// A negative request code returns no result, so onActivityResult never sees
					// this launch.
					CategoryListActivity.this.startActivityForResult(intent, -2);
					
					LimitedTimeOfferListManager ltolm = LimitedTimeOfferListManager
							.getInstance();

					if (ltolm.getHasList()) {
						TrackUtil tu = new TrackUtil();
						// Track offers viewed
						tu.recordOffersViewed(UrlUtil.getApiUrl(app), loginName,
								loginPassword,
								ltolm.getLimitedTimeOfferList(), String.valueOf(clickedCategory.getId()), 
								CategoryListActivity.this.getString(R.string.configurable_campaign_id), CategoryListActivity.this);
					}
				
				} else if (clickedCategory.getId() == -3) {
					Intent intent = new Intent(
							CategoryListActivity.this,
							LocationsListActivity.class);
					intent.putParcelableArrayListExtra("com.talisman.milan.api.pojo.m_locs",
							LocationsListManager.getInstance().getLocationList());
					intent.putExtra("com.zalsanix.milan.api.pojo.Category", clickedCategory);
					
					// start the list loading activity
					CategoryListActivity.this.startActivity(intent);
					

				} else {
					if (!clickedCategory.getChildren().isEmpty()) {
						// Children are read from categoryTree, keyed by display order, not from
						// clickedCategory.getChildren(); that list only decides whether to drill
						// down.
						List<Category> subcatlist = categoryTree
								.get(clickedCategory.getDisplay_order())
								.getChildren();

						list.setAdapter(new CategoryListItemAdapter(
								CategoryListActivity.this,
								R.layout.milan_lib_ui_list_item_category, subcatlist));
						// The child marker makes back return to the root list.
						rootOrChild = "CHILD";
						tvHeaderText.setText(clickedCategory.toString());

						//Refresh the banner for the new category children
						refreshBanner();
					} else {

						// create an intent for the LocationsListActivity
						Intent intent = new Intent(
								CategoryListActivity.this,
								LocationsListActivity.class);

						// prepare a key
						String key = clickedCategory.getParent_id() + "~"
								+ clickedCategory.getId();

						// get a cache manager instance
						LocationsListsCacheManager llcm = LocationsListsCacheManager
								.getInstance();

						// check to see if we have a list for this key in the
						// cache and add it to the intent if so
						if (llcm.containsKey(key)) {
							intent.putExtra("com.talisman.milan.api.pojo.m_locs",
									llcm.getLocationsList(key));
						}

						// otherwise start loading the locations list

						else {
							// use task runner manager to start task
							milanTaskManager.startLoadLocationsList(null,
									clickedCategory, 0);
							
						}
						// set the category object as an intent extra
						intent.putExtra("com.zalsanix.milan.api.pojo.Category",
								clickedCategory);

						// start the list loading activity
						CategoryListActivity.this.startActivity(intent);						

					}
				}
			}

		}
	};

	@Override
	public void onDestroy(){
		super.onDestroy();
		
		locationLoader.enableLocationManager(false);
		
		// Shared caches are released only when this activity is the app's home screen, so other
		// screens keep their data otherwise.
		if (app.getHomeActivityClass() == CategoryListActivity.class) {
			// release the root category list
			CategoryListManager clm = CategoryListManager.getInstance();
			clm.destroyList();
	
			// release the category tree map
			CategoryListManager ctmm = CategoryListManager.getInstance();
			ctmm.destroyTreeMap();
			
			// release the offer location cache
			OfferLocationCacheManager olcm = OfferLocationCacheManager.getInstance();
			olcm.destroyList();

			// clear the locations list cache
			LocationsListsCacheManager llcm = LocationsListsCacheManager.getInstance();
			llcm.removeAll();
		}
	}
}
