/*
 * Shows the user's saved favourite offers, whose ids are kept as both key and value in a private
 * shared-preferences file. On resume or refresh, every stored value is handed to the shared
 * FavoriteOffersListManager, which reports back through loadOffersListener. Its onPostExecute runs
 * returnRes, which rebuilds the list from a copy of the loaded offers and rewrites the preferences
 * to match them, or opens OutOfAreaActivity when nothing loaded. An edit mode, toggled by the
 * header button, shows selection checkboxes and a delete action that removes the chosen ids and
 * then reloads.
 */
package com.zalsanix.milan.ui.activity.lists;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.CompoundButton.OnCheckedChangeListener;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.zalsanix.milan.api.app.MilanApp;
import com.zalsanix.milan.api.location.LocationLoader;
import com.zalsanix.milan.api.managers.FavoriteOffersListManager;
import com.zalsanix.milan.api.pojo.Loc;
import com.zalsanix.milan.api.pojo.Offer;
import com.zalsanix.milan.api.taskrunners.MilanLocationCacheCleaner;
import com.zalsanix.milan.api.taskrunners.MilanTaskRunnerManager;
import com.zalsanix.milan.api.taskrunners.MilanTaskRunnerManager.LoadingDataListener;
import com.zalsanix.milan.api.utils.TrackUtil;
import com.zalsanix.milan.api.utils.UrlUtil;
import com.zalsanix.milan.ui.R;
import com.zalsanix.milan.ui.activity.map.LocationsMapActivity;
import com.zalsanix.milan.ui.activity.offer.OfferShowActivity;
import com.zalsanix.milan.ui.activity.outofarea.OutOfAreaActivity;
import com.zalsanix.milan.ui.adapters.OfferAdapter;

import java.util.ArrayList;

@SuppressWarnings("deprecation")
public class FavoriteOffersListActivity extends ListAndBannerActivity {

	/**
	 * Log tag used when wiring the list view in onCreate fails.
	 */
	private final String MY_DEBUG_TAG = "MilanMarketplaceDebugTag";
	/**
	 * Holds one entry per favourite offer id. The single editor below is shared by returnRes and
	 * the delete dialog, so each commit writes whatever changes are pending from either.
	 */
	SharedPreferences sharedPreferences;
	SharedPreferences.Editor editor;

	private FavoriteOffersListManager favoriteOffersListManager;

	AsyncTask<Object, String, ArrayList<Loc>> loadLocationsTask;
	LocationLoader locationLoader;
	OfferAdapter offerAdapter;

	/**
	 * Read from string resources in onCreate and passed only to click tracking.
	 */
	private String loginName = "";
	private String loginPassword = "";
	
	/**
	 * Its visibility doubles as the edit-mode flag: OICL opens an offer only while it is GONE.
	 */
	private RelativeLayout lyEditControls;
	private CheckBox ckbSelectAll;
	private Button btnDeleteSelected;
	private Button btnEdit;

	/** Called when the activity is first created. */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		sharedPreferences = getApplication().getSharedPreferences(
				MilanApp.MILAN_COUPON_BOOK, Context.MODE_PRIVATE);
		editor = sharedPreferences.edit();

		// The manager outlives this activity, so its loading listener is swapped out in
		// onBackPressed and onDestroy and set again in onResume.
		favoriteOffersListManager = FavoriteOffersListManager.getInstance(
				getApplication(), loadOffersListener);

		locationLoader = LocationLoader.getInstance(app);
		
		tvHeaderText.setText(R.string.title_favorite_offers);
		setTitle(getString(R.string.title_favorite_offers));
		
		loginName = getResources().getString(R.string.configurable_login_name);
        loginPassword = getResources().getString(
				R.string.configurable_login_password);
        
        lyEditControls = (RelativeLayout) findViewById(R.id.lyEditControls);
        
        ckbSelectAll = (CheckBox) findViewById(R.id.ckb_select_all);
        ckbSelectAll.setOnCheckedChangeListener(selectAllChanged);
        
        btnDeleteSelected = (Button) findViewById(R.id.btn_delete_selected);
        btnDeleteSelected.setOnClickListener(editControlClick);
        
        btnEdit = (Button) findViewById(R.id.header_button_edit_offers);
        // The tag records the edit state, "0" for normal and "1" for editing, and editControlClick
        // flips it.
        btnEdit.setTag("0");
		btnEdit.setOnClickListener(editControlClick);
		
		ImageButton btnBack = (ImageButton) findViewById(R.id.header_button_home);
		btnBack.setImageResource(R.drawable.back_arrow);
		
		View container = findViewById(R.id.header_refresh_container);
		container.setVisibility(View.VISIBLE);
		
		btnRefresh.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				refresh();
			}
		});

		// Any exception while wiring the list is logged and shown in a toast instead of
		// propagating out of onCreate.
		try {
			list = (ListView) findViewById(android.R.id.list);
			getWindow().setBackgroundDrawableResource(R.color.color_white);
			// A transparent cache colour hint keeps the white window background showing while the
			// list scrolls.
			list.setCacheColorHint(Color.TRANSPARENT);
			list.setOnItemClickListener(OICL);
		} catch (Exception ex) {
			TextView tv = new TextView(this);
			tv.setText("Error: " + ex.getMessage());
			Log.e(MY_DEBUG_TAG, "MilanMarketPlaceOfferLoadingError", ex);
			ex.printStackTrace();
			Toast.makeText(getApplicationContext(),
					"Exception in OfferList - " + ex.getMessage(),
					Toast.LENGTH_LONG).show();
		}
	}
	
	@Override
	public void onBackPressed() {
		favoriteOffersListManager.setLoadingListener(null);
		// When the task runner reports updated categories, the activity simply finishes instead of
		// taking the superclass back handling.
		if(!MilanTaskRunnerManager.getInstance(getApplication()).hasCategoriesUpdated())
			super.onBackPressed();
		else
			finish();
	}

	@Override
	protected void onResume() {
		super.onResume();

		// Reattached here because onBackPressed and onDestroy clear it.
		favoriteOffersListManager.setLoadingListener(loadOffersListener);

		// Check favoriteOffersListManager
		if (favoriteOffersListManager.isLoadingFavoriteOffers()) {
			showLoadingCategories();
		} else {
			hideLoadingStatusBar();
			if (favoriteOffersListManager.getHasList()) {
				// onResume already runs on the UI thread, so runOnUiThread executes returnRes
				// immediately.
				runOnUiThread(returnRes);
			} else {
				favoriteOffersListManager.startLoadingFavoriteOffers(
						sharedPreferences.getAll().values().toArray(), 1,
						sharedPreferences.getAll().size());
			}
		}
	}

	@Override
	protected void onPause() {
		super.onPause();
	}

	@Override
	public void onDestroy() {
		// The adapter is detached from the list before the activity is torn down, and the
		// manager's listener released when the screen closes other than by back.
		list.setAdapter(null);
		favoriteOffersListManager.setLoadingListener(null);
		super.onDestroy();
	}

	private void refresh() {
		// A second load is not started while one runs; the user gets a wait message instead. The
		// banner is refreshed in both cases.
		if (!favoriteOffersListManager.isLoadingFavoriteOffers()) {
			favoriteOffersListManager.setLoadingListener(loadOffersListener);
			favoriteOffersListManager.startLoadingFavoriteOffers(
					sharedPreferences.getAll().values().toArray(), 1,
					sharedPreferences.getAll().size());
		} else {
			Toast.makeText(
					this,
					getString(R.string.progress_text_please_wait) + ", "
							+ getString(R.string.warning_updating_list), Toast.LENGTH_LONG).show();
		}
		refreshBanner();
	}

	@Override
	public void onClickHome(View v) {
		finish();
	}

	public void onClickMap(View v) {
		try {
			// The map opens only when offers are loaded; any exception, such as a missing list,
			// becomes a short toast.
			if (!favoriteOffersListManager.getOfferList().isEmpty()) {
				Intent intent = new Intent(this, LocationsMapActivity.class);
				intent.putParcelableArrayListExtra("com.zalsanix.milan.m_offers",
						favoriteOffersListManager.getOfferList());
				intent.putExtra("MapTitle", getString(R.string.title_favorite_offers));
				startActivity(intent);
			}
		} catch (Exception e) {
			Toast.makeText(this, "Error: " + e.getMessage(), Toast.LENGTH_SHORT)
					.show();
		}
	}

	private Runnable returnRes = new Runnable() {
		public void run() {

			ProgressBar pbLoading = (ProgressBar) findViewById(R.id.pbLoading);
			pbLoading.setVisibility(View.GONE);

			// A location cache cleaner task is started every time results are shown.
			MilanLocationCacheCleaner locationCleaner = new MilanLocationCacheCleaner();
			locationCleaner.execute();

			// Show refresh button
			View container = findViewById(R.id.header_refresh_container);
			container.setVisibility(View.VISIBLE);

			// The previous adapter is emptied before a new one replaces it.
			if (offerAdapter != null) {
				offerAdapter.clear();
				offerAdapter.notifyDataSetChanged();
			}

			if (favoriteOffersListManager.getHasList()
					&& (favoriteOffersListManager.getOfferList().size() > 0)) {
				// The adapter gets a shallow copy, so changes made through it do not alter the
				// manager's list.
				offerAdapter = new OfferAdapter(
						FavoriteOffersListActivity.this,
						R.layout.milan_lib_ui_list_item_offer,
						(ArrayList<Offer>) favoriteOffersListManager
								.getOfferList().clone());
				list.setAdapter(offerAdapter);

				View mapContainer = findViewById(R.id.header_map_container);
				mapContainer.setVisibility(View.VISIBLE);
				
				View editContainer = findViewById(R.id.header_edit_container);
				editContainer.setVisibility(View.VISIBLE);

				// The preferences are rewritten to exactly the loaded ids. If ids 5, 8 and 9 were
				// saved and only 5 and 9 loaded, the file is left holding 5 and 9.
				editor.clear();

				for (Offer offer : favoriteOffersListManager.getOfferList()) {
					editor.putString(String.valueOf(offer.getId()),
							String.valueOf(offer.getId()));
				}

				editor.commit();

			} else {
				// An empty result clears every saved id, opens the out-of-area screen in
				// coupon-book mode with the title's resource id, and closes this screen.
				editor.clear();
				editor.commit();

				Intent intent = new Intent(getApplicationContext(),
						OutOfAreaActivity.class);
				intent.putExtra("coupon_book", true);
				intent.putExtra("title", R.string.title_favorite_offers);
				FavoriteOffersListActivity.this.startActivity(intent);
				FavoriteOffersListActivity.this.finish();
			}
		}
	};
	
	/**
	 * Syncs the select-all box without side effects when isSelectedAll is false: the listener is
	 * detached first, so unchecking the box does not deselect every offer. When true, the listener
	 * stays attached and, if the state changes, applies it to all offers. The listener is restored
	 * in both cases.
	 */
	public void checkSelectAll(boolean isChecked, boolean isSelectedAll)
	{
		if (!isSelectedAll)
			ckbSelectAll.setOnCheckedChangeListener(null);
		
		ckbSelectAll.setChecked(isChecked);
		ckbSelectAll.setOnCheckedChangeListener(selectAllChanged);
	}
		
	OnCheckedChangeListener selectAllChanged = new OnCheckedChangeListener() {
		
		@Override
		public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
			// Applies the box's new state to every offer in the adapter.
			offerAdapter.setAllOffersSelected(isChecked);			
		}
	};

	OnClickListener editControlClick = new OnClickListener() {
		@Override
		public void onClick(View aView) {			
			
			int id = aView.getId();
			
			if (id == R.id.header_button_edit_offers)
			{
				// Entering edit mode shows the delete controls and hides the banner, refresh and
				// map, so no reload or map can start during selection.
				if (btnEdit.getTag().toString().contentEquals("0"))
				{
					btnEdit.setTag("1");
					btnEdit.setText("X");
					btnEdit.setTypeface(Typeface.DEFAULT_BOLD);
					lyEditControls.setVisibility(View.VISIBLE);
					bannerView.setVisibility(View.GONE);
					
					findViewById(R.id.header_refresh_container).setVisibility(View.GONE);
					findViewById(R.id.header_map_container).setVisibility(View.GONE);
					offerAdapter.setEditMode(true);
				}
				else
				{
					// Leaving edit mode restores the banner, refresh and map and clears the button
					// text.
					btnEdit.setTag("0");
					btnEdit.setText("");
					lyEditControls.setVisibility(View.GONE);
					bannerView.setVisibility(View.VISIBLE);
					
					findViewById(R.id.header_refresh_container).setVisibility(View.VISIBLE);
					findViewById(R.id.header_map_container).setVisibility(View.VISIBLE);
					offerAdapter.setEditMode(false);
					
				}
			}
			else
			{
				if (id == R.id.btn_delete_selected)
				{
					showDeleteConfirmation(aView.getId());
				}
			}
		}
	};

	private void showDeleteConfirmation(int Id) {

		AlertDialog.Builder dialog = new AlertDialog.Builder(this);
		dialog.setTitle(R.string.coupon_delete_confirmation_title);
		dialog.setMessage(getString(R.string.coupon_delete_selected_confirmation_title));
		dialog.setCancelable(true);
		dialog.setIcon(R.drawable.coupon_book);

		dialog.setPositiveButton(R.string.yes,
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						// The selected ids are strings matching the preference keys, so each is
						// removed directly and all removals are written in one commit.
						ArrayList<String> selectedOffers = offerAdapter.getSelectedOffers();
		
						for (String offerId : selectedOffers) {
							editor.remove(offerId);
						}
						
						editor.commit();
						
						btnEdit.setTag("0");
						btnEdit.setText("");
						lyEditControls.setVisibility(View.GONE);
						offerAdapter.setEditMode(false);
						
						// The reload uses only the remaining ids. If none remain, returnRes sends
						// the user to the out-of-area screen.
						refresh();
					}
				});

		dialog.setNegativeButton(R.string.no,
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
					}
				});

		dialog.show();
	}

	/** Item click event **/
	private Offer clickedOffer;
	/**
	 * Rows with id -1 are ignored; otherwise the row id is used as the adapter position. A tap
	 * records a click and opens the offer only outside edit mode.
	 */
	OnItemClickListener OICL = new OnItemClickListener() {
		public void onItemClick(AdapterView<?> parent, View v, int position,
				long id) {

			if (id != -1) {
				clickedOffer = offerAdapter.getItem((int) id);
				if (lyEditControls.getVisibility() == View.GONE) {
					TrackUtil tracker = new TrackUtil();
					tracker.trackOfferClick(
							UrlUtil.getApiUrl(FavoriteOffersListActivity.this),
							loginName,
							loginPassword,
							clickedOffer,
							getString(R.string.configurable_campaign_id),
							FavoriteOffersListActivity.this);

					Bundle bundle = new Bundle();

					// The offer is passed as a Serializable extra under this key for
					// OfferShowActivity to read.
					bundle.putSerializable("com.zalsanix.milan.api.pojos.Offer", clickedOffer);
					Intent intent = new Intent(FavoriteOffersListActivity.this,
							OfferShowActivity.class);
					intent.putExtras(bundle);

					startActivity(intent);
				}
			}
		}
	};

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		int iID = item.getItemId();
		try {
			if (iID == R.id.menu_app_coupon_book) {
				refresh();
				return true;
			}
		} catch (NoSuchFieldError nsfe) {
			/*
			 * Do nothing if this is not the menu the code tries to process
			 */
		}
		return super.onOptionsItemSelected(item);
	}

	/**
	 * Receives the manager's load callbacks. It is set to null when the screen closes so the
	 * manager does not call back into a finished activity.
	 */
	LoadingDataListener loadOffersListener = new LoadingDataListener() {

		public void onPreExecute() {
			// Stale rows are cleared as soon as a load starts, so old offers are not shown during
			// loading.
			showLoadingCategories();
			if (offerAdapter != null) {
				offerAdapter.clear();
				offerAdapter.notifyDataSetChanged();
			}
		}

		public void onPostExecute() {
			hideLoadingStatusBar();
			// Results are applied through returnRes on the UI thread, whichever thread delivers
			// this callback.
			runOnUiThread(returnRes);
		}

		@Override
		public void onProgressUpdate(String progress) {
			// The loader reports only its errors: the saved ids stay for a later load.
			Toast.makeText(FavoriteOffersListActivity.this, progress, Toast.LENGTH_LONG).show();
			hideLoadingStatusBar();
			findViewById(R.id.pbLoading).setVisibility(View.GONE);
		}
	};
}
