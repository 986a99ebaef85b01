/*
 * Shows the locations of the Category passed in the intent as hand-built rows in a scroll view,
 * loading them a page at a time. For a regular category, pages come from MilanTaskRunnerManager
 * through loadingLocationsListerner; each page is merged into the shared
 * LocationsListsCacheManager under the key "parentId~id", and the full list and page number are
 * read back from it before populateList appends the new page's rows. A category whose name matches
 * the local buzz title instead loads one unpaged list on a BuzzListLoaderTask. Scrolling to the
 * bottom asks for the next page while hasMore is set and no load is running, and refresh, retry or
 * an OK from the location select screen reload from page 0. Touching a row records the click and
 * opens LocationShowActivity for its Loc.
 */
package com.zalsanix.milan.ui.activity.lists;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.imageloader.ImageLoader;
import com.zalsanix.milan.api.animations.ImageViewFadeInTask;
import com.zalsanix.milan.api.location.LocationLoader;
import com.zalsanix.milan.api.managers.LocationsListManager;
import com.zalsanix.milan.api.managers.LocationsListsCacheManager;
import com.zalsanix.milan.api.managers.OfferBannersManager;
import com.zalsanix.milan.api.parsers.LocationsXmlParser;
import com.zalsanix.milan.api.pojo.Category;
import com.zalsanix.milan.api.pojo.Loc;
import com.zalsanix.milan.api.pojo.Offer;
import com.zalsanix.milan.api.taskrunners.MilanTaskRunnerManager;
import com.zalsanix.milan.api.utils.LocationUtil;
import com.zalsanix.milan.api.utils.TrackUtil;
import com.zalsanix.milan.api.utils.UrlUtil;
import com.zalsanix.milan.ui.R;
import com.zalsanix.milan.ui.activity.location.LocationShowActivity;
import com.zalsanix.milan.ui.activity.map.LocationsMapActivity;
import com.zalsanix.milan.ui.objects.HeaderTextView;

import java.util.ArrayList;
import java.util.Date;

public class LocationsListActivity extends ListAndBannerActivity {

	/**
	 * Page number handed to startLoadLocationsList; after each page it is taken from the cache
	 * manager rather than counted here, and refreshForm resets it to 0.
	 */
	private int mPageNum = 0;
	/**
	 * True only after a page brought 10 or more items, so OnScrollTouch asks for another page only
	 * then.
	 */
	private boolean hasMore = false;
	/**
	 * When true, the next populateList that has rows clears lyList before adding them;
	 * populateList then sets it false so later pages append instead of replacing.
	 */
	private boolean firstLoad_Refresh = true;
	/**
	 * Set when a next-page load is requested and cleared at the end of onPostExecute; it blocks
	 * repeated page requests and the refresh button while a page is in flight.
	 */
	private boolean isLoading = false;
	private String loginName = "";
	private String loginPassword = "";
	private Category currentCategory;
	private ProgressDialog progressDialog;
	/**
	 * Every location shown so far, normally the cached list for the category key.
	 */
	private ArrayList<Loc> locationsList;
	/**
	 * Only the rows still to be built; when null, populateList builds rows for all of
	 * locationsList.
	 */
	private ArrayList<Loc> tempLocationsList;
	LocationsListsCacheManager locationsListsCacheManager;
	LocationsListManager localBuzzListManager;
	LocationLoader locationLoader;
	MilanTaskRunnerManager milanTaskManager;
	OfferBannersManager offerBannersManager;
	private AsyncTask<Void, Void, Void> getBuzzList;

	View.OnClickListener OnLocationClickListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			// we are doing this through the OnTouchListener instead
		}
	};

	/**
	 * Any touch on the scroll view checks whether it sits at its lowest scroll offset and, if so,
	 * either loads the next page or hides the status bar.
	 */
	View.OnTouchListener OnScrollTouch = new View.OnTouchListener() {
		@Override
		public boolean onTouch(View v, MotionEvent event) {
			// Maximum scroll offset is content bottom minus viewport height, e.g. lyList bottom
			// 2000 and svList height 800 means scrollY 1200 is the end; buzz lists never page.
			if (svList.getScrollY() == lyList.getBottom() - svList.getHeight()
					&& !isBuzz && !isLoading) {
				if (hasMore == false) {
					hideLoadingStatusBar();
				} else {
					// Set before starting so onPreExecute knows this is a page load and further
					// touches do not start a second one.
					isLoading = true;
					milanTaskManager.startLoadLocationsList(
							loadingLocationsListerner, currentCategory,
							mPageNum);
				}
			}
			// Returning false leaves the touch to the scroll view, so scrolling still works.
			return false;
		}
	};

	/**
	 * Row touches: highlight on press, clear on cancel, up or outside, and open the location on
	 * release.
	 */
	View.OnTouchListener OnLocationTouchListener = new View.OnTouchListener() {
		@Override
		public boolean onTouch(View v, MotionEvent event) {

			View localItemClick = null;

			// The simple class name must be exactly RelativeLayout, so only the inflated row roots
			// react.
			if (v.getClass().getSimpleName().contentEquals("RelativeLayout")) {

				localItemClick = v;
				switch (event.getAction()) {
				case MotionEvent.ACTION_CANCEL:
					((RelativeLayout) localItemClick).setBackgroundResource(0);
					break;
				case MotionEvent.ACTION_DOWN:
					((RelativeLayout) localItemClick)
							.setBackgroundResource(R.drawable.milan_lib_ui_item_bg_touch);
					break;
				case MotionEvent.ACTION_UP:
					((RelativeLayout) localItemClick).setBackgroundResource(0);
					loadLocation(v);
					break;
				case MotionEvent.ACTION_OUTSIDE:
					((RelativeLayout) localItemClick).setBackgroundResource(0);
					break;
				}
			}
			// Not consuming the event keeps focus and click handling on the row working.
			return false;
		}

	};

	/**
	 * Shared by the map button and the buzz info button, told apart by view id.
	 */
	View.OnClickListener OnButtonClickListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			int id = v.getId();
			if (id == R.id.mapBttn) {
				Intent intent = new Intent(LocationsListActivity.this,
						LocationsMapActivity.class);
				// The map screen gets the whole list currently shown, all loaded pages included.
				intent.putParcelableArrayListExtra(
						"com.zalsanix.milan.m_locs", locationsList);
				LocationsListActivity.this.startActivity(intent);
			} else if (id == R.id.btnBuzzInfo) {
				// Toggles the buzz info panel and switches the button image to match its state.
				if (svBuzzInfo.getVisibility() == View.GONE) {
					svBuzzInfo.setVisibility(View.VISIBLE);
					((ImageButton) v)
							.setImageResource(R.drawable.milan_lib_ui_header_info_button_small_blue_touch);
				} else {
					svBuzzInfo.setVisibility(View.GONE);
					((ImageButton) v)
							.setImageResource(R.drawable.milan_lib_ui_header_info_button_small_blue);
				}
			}
		}
	};

	/**
	 * Shows the pressed image only while the finger is down; any other action restores the normal
	 * image.
	 */
	View.OnTouchListener OnButtonTouchListener = new View.OnTouchListener() {
		@Override
		public boolean onTouch(View v, MotionEvent event) {
			switch (event.getAction()) {
			case MotionEvent.ACTION_DOWN:
				((ImageButton) v)
						.setImageResource(R.drawable.milan_lib_ui_header_info_button_small_blue_touch);
				break;
			default:
				((ImageButton) v)
						.setImageResource(R.drawable.milan_lib_ui_header_info_button_small_blue);
			}
			return false;
		}
	};

	/**
	 * Receives the results of startLoadLocationsList, whether started here, by a refresh or before
	 * this screen attached itself.
	 */
	MilanTaskRunnerManager.LoadingLocationsListener loadingLocationsListerner = new MilanTaskRunnerManager.LoadingLocationsListener() {
		@Override
		public void onPreExecute() {
			// Both branches show the loading state; a page load also keeps the view scrolled to
			// the bottom where the new rows will appear.
			if (isLoading == false) {
				showLoadingCategories();
			} else {
				showLoadingCategories();
				svList.scrollTo(
						0,
						lyList.getBottom() - svList.getHeight());
			}
		}

		@Override
		public void onPostExecute(ArrayList<Loc> locations) {
			try {
				// Cache key, e.g. parent id 3 and category id 17 give "3~17"; the same form is
				// built everywhere a key is needed.
				String key = currentCategory.getParent_id() + "~"
						+ currentCategory.getId();
				// A failed page (null) brings no rows: populateList builds every row for a null
				// page, which only the first load or a refresh asks for.
				tempLocationsList = locations != null || firstLoad_Refresh ? locations : new ArrayList<Loc>();

				// Add the locations list results to a cache manager
				if (tempLocationsList != null) {
					// The first page for a key creates its data set with the current time; later
					// pages are appended to it.
					if (tempLocationsList.size() > 0) {
						if (!LocationsListsCacheManager.getInstance()
								.containsKey(key)) {
							locationsListsCacheManager.addLocationDataSet(key,
									tempLocationsList, new Date());
						} else {
							locationsListsCacheManager.addMoreToSet(key,
									tempLocationsList);
						}
						// A full page of 10 results means more may be
						// available to load
						if (tempLocationsList.size() < 10) {
							hasMore = false;
						} else {
							hasMore = true;
						}
					} else {
						// An empty or null page means the end of the list was reached.
						hasMore = false;
					}
				} else {
					hasMore = false;
				}

				// The cached list now holds all pages, so locationsList and mPageNum are read back
				// from it.
				if (LocationsListsCacheManager.getInstance().containsKey(key)) {
					locationsList = locationsListsCacheManager
							.getLocationsList(key);
					mPageNum = locationsListsCacheManager
							.getLocationListPageNumber(key);
				} else {
					// Show message saying no merchants were found
					milanTaskManager.removeCategoryListener();
					milanTaskManager.removeLocationsListListener();

					Toast.makeText(app,
							R.string.warning_no_merchants_found,
							Toast.LENGTH_LONG).show();
					finish();
				}

				if (progressDialog != null && progressDialog.isShowing()) {
					progressDialog.dismiss();
				}
				// populateList appends the rows of tempLocationsList; isLoading is cleared only
				// afterwards so another page cannot be asked for mid-build.
				hideLoadingStatusBar();
				populateList();
				isLoading = false;
			} catch (Exception exception) {
				// The "Error: " form makes showAlert offer Retry, which calls refreshForm, and
				// Cancel, which finishes.
				showAlert(getString(R.string.error) + ": "
						+ getString(R.string.warning_try_again_or_cancel_message));
			}
		}
	};

	/**
	 * Receives progress and completion of the category load run by the same manager.
	 */
	MilanTaskRunnerManager.LoadingDataListener loadingCategoriesListener = new MilanTaskRunnerManager.LoadingDataListener() {

		@Override
		public void onProgressUpdate(String result) {
			// Progress text containing an error prefix is treated as a failure: it is toasted and
			// the category load cancelled; other text goes to the status bar.
			if (!result.contains(getString(R.string.error) + ":")
					&& !result.contains("Error:")) {
				showLoadingStatusBar(result);
			} else {
				Toast.makeText(LocationsListActivity.this, result,
						Toast.LENGTH_LONG).show();
				milanTaskManager.cancelLoadCategories();
			}
		}

		@Override
		public void onPreExecute() {
			if (!isHidden) {
				showLoadingStatusBar(getString(R.string.progress_text_retrieving_data));
			}
		}

		@Override
		public void onPostExecute() {
			try {
				// Ensures the next populateList rebuilds the list from scratch.
				firstLoad_Refresh = true;
				if (isBuzz) {
					locationsList = localBuzzListManager.getLocationList();
					// With tempLocationsList null, populateList builds a row for every entry; an
					// empty buzz list triggers a reload instead.
					tempLocationsList = null;
					if (locationsList != null && !locationsList.isEmpty()) {
						populateList();
					} else {
						refreshForm();
					}
				} else {
					String key = currentCategory.getParent_id() + "~"
							+ currentCategory.getId();

					// Only reads the cached list here; rows are built when the location list load
					// reports back.
					if (LocationsListsCacheManager.getInstance().containsKey(
							key)) {
						locationsList = locationsListsCacheManager
								.getLocationsList(key);
						mPageNum = locationsListsCacheManager
								.getLocationListPageNumber(key);
					} else if (!milanTaskManager.isLoadingLocationsList()) {
						// Show the message saying there are no locations
						// to display, unless this list's own load is still to come
						milanTaskManager.removeCategoryListener();

						Toast.makeText(
								app,
								R.string.warning_location_list_no_items,
								Toast.LENGTH_LONG).show();
						finish();
					}
				}

			} catch (Exception exception) {
				showAlert(getString(R.string.error) + ": "
						+ getString(R.string.warning_try_again_or_cancel_message));
			}
			// Runs after the catch too, so the status bar is always hidden and the refresh button
			// shown.
			hideLoadingStatusBar();
			findViewById(R.id.header_refresh_container).setVisibility(View.VISIBLE);
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// Credentials from resources, passed to tracking and to the buzz parser.
		loginName = getString(R.string.configurable_login_name);
		loginPassword = getString(R.string.configurable_login_password);

		locationsListsCacheManager = LocationsListsCacheManager.getInstance();
		localBuzzListManager = LocationsListManager.getInstance();
		locationLoader = LocationLoader.getInstance(app);
		milanTaskManager = MilanTaskRunnerManager.getInstance(app);

		getWindow().setBackgroundDrawableResource(R.color.color_white);

		// The Category extra is required; every later key, title and buzz check reads it.
		currentCategory = (Category) getIntent().getExtras().getParcelable(
				"com.zalsanix.milan.api.pojo.Category");

		// Rows are placed in lyList inside svList, not in the base list view.
		list.setVisibility(View.GONE);
		svList.setVisibility(View.VISIBLE);
		lyList.setVisibility(View.VISIBLE);

		tvHeaderText = (HeaderTextView) findViewById(R.id.titleBarTitle);
		tvHeaderText.setText(currentCategory.getName());

		Button btnMap = (Button) findViewById(R.id.mapBttn);


		findViewById(R.id.header_map_container).setVisibility(View.VISIBLE);
		btnMap.setOnClickListener(OnButtonClickListener);
		svList.setOnTouchListener(OnScrollTouch);

		// Both the scroll view and its content fill the parent.
		int h = RelativeLayout.LayoutParams.FILL_PARENT;
		lyList.getLayoutParams().height = h;
		svList.getLayoutParams().height = h;

		findViewById(R.id.header_refresh_container).setVisibility(View.VISIBLE);
		btnRefresh.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View arg0) {
				// Refresh is ignored while a next page is loading.
				if (isLoading == false) {
					refreshForm();
				}
			}
		});
		// flag for a local buzz style list rather than a regular list
		isBuzz = currentCategory.getName().contentEquals(
				(getString(R.string.title_local_buzz)));
		// If the manager is already loading categories, the loading state is shown at once.
		if (milanTaskManager.isLoadCategoriesRunning())
			showLoadingCategories();
	}

	@Override
	protected void onPostCreate(Bundle savedInstanceState) {
		// Runs after onCreate, so isBuzz and currentCategory are already set.
		super.onPostCreate(savedInstanceState);

		if (isBuzz) {
			// Buzz lists show the buzz header in place of the banner.
			bannerView.setVisibility(View.GONE);
			((RelativeLayout) findViewById(R.id.rlBuzz))
					.setVisibility(View.VISIBLE);
			((ImageButton) findViewById(R.id.btnBuzzInfo))
					.setOnClickListener(OnButtonClickListener);
		}

		// Get the locations list if it passed in order to avoid refreshing the
		// list
		locationsList = getIntent().getExtras().getParcelableArrayList(
				"com.talisman.milan.api.pojo.m_locs");
		// A list passed in is shown directly, without a network load.
		if (locationsList != null) {
			String key = currentCategory.getParent_id() + "~"
					+ currentCategory.getId();

			// Record the locations that were viewed
			if (locationsListsCacheManager.containsKey(key)) {
				// The locations recorded as viewed are the cached list for the key, not the list
				// passed in.
				new TrackUtil().recordLocationsViewed(
						UrlUtil.getApiUrl(app),
						loginName,
						loginPassword,
						locationsListsCacheManager.getLocationsList(key),
						String.valueOf(currentCategory.getId()),
						getString(R.string.configurable_campaign_id), this);

				mPageNum = locationsListsCacheManager
						.getLocationListPageNumber(key);
				hasMore = true; // set the has more to true just in case, one
								// might want to see more items
			}
			// tempLocationsList is still null here, so every passed location gets a row.
			populateList();
		} else {
			
			// Starts empty so size checks in the load path never see null.
			locationsList = new ArrayList<Loc>();
			
			if (isBuzz) {
				
				getBuzzList = new BuzzListLoaderTask();
				getBuzzList.execute();

			} else {
				// Get new list
				if (!milanTaskManager.isLoadingLocationsList()) {
					milanTaskManager.startLoadLocationsList(
							loadingLocationsListerner, currentCategory,
							mPageNum);
				} else {
					milanTaskManager
							.setLocationListListener(loadingLocationsListerner);
				}
			}
		}
	}

	@Override
	public void onBackPressed() {
		// Both branches go back; the task listeners are detached only when the buzz info panel is
		// not showing.
		if (svBuzzInfo.getVisibility() != View.VISIBLE) {
			super.onBackPressed();
			milanTaskManager.removeLocationsListListener();
			milanTaskManager.removeCategoryListener();
		} else
			super.onBackPressed();
	}

	@Override
	protected void onPause() {
		super.onPause();
		// Location updates are turned off while the screen is not in front.
		locationLoader.enableLocationManager(false);
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Listeners are re-attached on every resume so results arriving while paused reach this
		// screen.
		milanTaskManager.setLocationListListener(loadingLocationsListerner);
		milanTaskManager.setCategoryListener(loadingCategoriesListener);

		if (milanTaskManager.isLoadingLocationsList()) {
			showLoadingCategories();
		}
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent intent) {
		super.onActivityResult(requestCode, resultCode, intent);
		// RADIUS_SELECT is the location select screen started from onClickHome. When it returns
		// OK, every cached list is dropped and the list is reloaded, and RESULT_OK is passed back
		// to the caller.
		if (requestCode == RADIUS_SELECT) {
			if (resultCode == Activity.RESULT_OK) {
				LocationsListsCacheManager.getInstance().removeAll();
				firstLoad_Refresh = true;
				mPageNum = 0;
				refreshForm();
				// RESULT_OK tells the caller the location changed.
				setResult(Activity.RESULT_OK);
			}
		}
	}

	@Override
	public void onClickHome(View home) {
		// Opens the location select screen; its result is handled in onActivityResult.
		Intent intentLocationSelectActivity = new Intent(
				this.getApplicationContext(), app.getLocationSelectClass());
		startActivityForResult(intentLocationSelectActivity, RADIUS_SELECT);
	}

	@Override
	public void onClickMenu(View view) {
		openOptionsMenu();
	}

	@Override
	protected void showAlert(final String message) {
		// Messages containing an error prefix get Retry and Cancel; others get one OK button.
		AlertDialog.Builder alertbox = new AlertDialog.Builder(this);
		alertbox.setMessage(message);

		if (message.contains("Error:") || message.contains(getString(R.string.error) + ": ")) {
			alertbox.setTitle(R.string.error);
			alertbox.setPositiveButton(R.string.menu_retry,
					new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) {
							refreshForm();
						}
					});

			alertbox.setNegativeButton(R.string.cancel,
					new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) {
							finish();
						}
					});
		} else
			alertbox.setNeutralButton("OK",
					new DialogInterface.OnClickListener() {

						@Override
						public void onClick(DialogInterface arg0, int arg1) {
							// OK finishes the screen only when the message mentions "Offline".
							if (message.contains("Offline"))
								finish();
						}
					});
		alertbox.show();
		return;
	}

	/**
	 * Builds rows for tempLocationsList and appends them to lyList. Example: after page two,
	 * locationsList holds 20 and tempLocationsList 10, so the row at index 9, last of page one,
	 * gets its divider back and ten rows follow, the one for the last entry without a divider.
	 */
	public void populateList() {
		try {
			if (locationsList != null) {
				// Clears leftover views only when there are rows to show.
				if (locationsList.size() > 0 && firstLoad_Refresh) {
					lyList.removeAllViews();
					firstLoad_Refresh = false;
				}
				if (tempLocationsList == null) {
					tempLocationsList = locationsList;
				}

				// The old last row had its divider hidden; it is shown again now that rows follow
				// it.
				if (locationsList.size() > tempLocationsList.size()) {
					View v = lyList.getChildAt((locationsList.size() - tempLocationsList
							.size()) - 1);
					if (v != null) {
						ImageView iv = (ImageView) v
								.findViewById(R.id.imgDivider);
						if (iv != null)
							iv.setVisibility(View.VISIBLE);
					}
				}
				for (Loc c : tempLocationsList) {
					View item = inflater.inflate(
							R.layout.milan_lib_ui_list_item_location, null);

					ViewHolder holder = new ViewHolder();

					holder.toptext = (TextView) item
							.findViewById(R.id.toptext);
					holder.bottomtext = (TextView) item
							.findViewById(R.id.bottomtext);
					holder.distance = (TextView) item
							.findViewById(R.id.distance);
					holder.image = (ImageView) item.findViewById(R.id.icon);
					holder.ivDeal = (ImageView) item.findViewById(R.id.ivDeal);
					holder.imgDivider = (ImageView) item
							.findViewById(R.id.imgDivider);
					holder.pbLoader = (ProgressBar) item
							.findViewById(R.id.pbLoader);

					// The holder and the Loc are kept on the row; loadLocation reads the Loc back
					// from the tag.
					item.setTag(R.integer.VIEW_OBJECT, holder);
					item.setTag(R.integer.LOC_OBJECT, c);

					holder.toptext.setText(c.getName());

					String address = "";
					// Address layout depends on configurable_locale: "en" gives street, then city,
					// state and zip on a second line; "ja" gives state, city and street; any other
					// locale leaves it empty.
					if (getString(R.string.configurable_locale).contentEquals(
							"en")) {
						address = c.getAddress1() + "\n" + c.getCity() + ", "
								+ c.getState() + " " + c.getZip();
					} else if (getString(R.string.configurable_locale)
							.contentEquals("ja")) {
						address = c.getState() + " " + c.getCity()
								+ c.getAddress1();
					}

					holder.bottomtext.setText(address);
					float distance;
					// "ja" uses kilometres, other locales miles, e.g. 1.236 shows as "1.24"
					// followed by the unit_small text.
					if (getString(R.string.configurable_locale).contentEquals(
							"ja"))
						distance = LocationUtil
								.getDistanceInKilometersToPoint(c.getLat(),
										c.getLng(), this);
					else
						distance = LocationUtil.getDistanceInMilesToPoint(
								c.getLat(), c.getLng(), this);

					holder.distance.setText(String.format("%.2f", distance)
							+ " "
							+ getString(R.string.unit_small));

					String url = c.getIcon();

					if (url != null && !url.contentEquals("")) {
						// An icon path without an http or https scheme is treated as relative to
						// the API base URL.
						if (!url.toLowerCase().contains("http://") && !url.toLowerCase().contains("https://")) {
							url = UrlUtil.getApiUrl(this) + c.getIcon();
						}

						// The image loads asynchronously; on success it fades in, on error the
						// default icon is set, and either way the row's spinner is hidden.
						new ImageLoader().bind(holder.image, url,
								new ImageLoader.Callback() {
									@Override
									public void onImageLoaded(
											ImageView imageView, String url) {
										ImageViewFadeInTask ifi = new ImageViewFadeInTask();
										ifi.execute(new ImageView[] { imageView });
										((View) imageView.getParent())
												.findViewById(R.id.pbLoader)
												.setVisibility(View.INVISIBLE);
									}

									// fall back to the default icon when the
									// image cannot be loaded
									@Override
									public void onImageError(
											ImageView imageView, String url,
											Throwable error) {
										((View) imageView.getParent())
												.findViewById(R.id.pbLoader)
												.setVisibility(View.INVISIBLE);

										imageView
												.setImageDrawable(LocationsListActivity.this
														.getResources()
														.getDrawable(
																R.drawable.milan_lib_ui_location_default_small));
									}
								});

						// Until the image arrives the view is transparent, shows the default icon
						// and the spinner is visible.
						holder.image.setAlpha(0);
						holder.pbLoader.setVisibility(View.VISIBLE);

						holder.image.setImageDrawable(getResources()
								.getDrawable(
										R.drawable.milan_lib_ui_location_default_small));
					} else {
						holder.image.setImageDrawable(getResources()
								.getDrawable(
										R.drawable.milan_lib_ui_location_default_small));
					}

					ArrayList<Offer> offers = c.getOffers();

					// The deal badge shows only for locations with offers.
					if (!offers.isEmpty()) {
						holder.ivDeal.setVisibility(View.VISIBLE);
					} else {
						holder.ivDeal.setVisibility(View.GONE);
					}

					// The divider is hidden on the row whose Loc is last in the full list.
					if ((locationsList.size() - 1) == locationsList.indexOf(c))
						holder.imgDivider.setVisibility(View.GONE);
					else
						holder.imgDivider.setVisibility(View.VISIBLE);

					// Add the event listeners
					item.setFocusable(true);
					item.setFocusableInTouchMode(true);
					item.setOnClickListener(OnLocationClickListener);
					item.setOnTouchListener(OnLocationTouchListener);

					lyList.addView(item, new LinearLayout.LayoutParams(
							LinearLayout.LayoutParams.MATCH_PARENT,
							LinearLayout.LayoutParams.WRAP_CONTENT));
				}

				// The empty view appears only when both lists are empty; otherwise the next-page
				// area is hidden.
				if (locationsList.size() < 1
						&& tempLocationsList.size() < 1)
					showNoLocations();
				else
					((LinearLayout) findViewById(R.id.lyNextPage))
							.setVisibility(View.GONE);

			} else {
				showNoLocations();
			}
		} catch (Exception exception) {
			// Any failure while building rows is shown as a toast with its message.
			Toast.makeText(this, exception.getMessage(), Toast.LENGTH_LONG)
					.show();
		}
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		return super.onOptionsItemSelected(item);
	}

	/**
	 * Reloads from page 0 when no category load is running: state is reset, the view scrolls to
	 * the top and, for a regular list, its cache entry is dropped so the load starts a fresh data
	 * set.
	 */
	private void refreshForm() {
		if (!milanTaskManager.isLoadCategoriesRunning()) {
			firstLoad_Refresh = true;
			mPageNum = 0;
			locationsList = null;
			tempLocationsList = null;

			svList.scrollTo(0, 0);
			if (isBuzz) {
				getBuzzList = new BuzzListLoaderTask();
				getBuzzList.execute();
			} else {
				// get details
				String key = currentCategory.getParent_id() + "~"
						+ currentCategory.getId();

				locationsListsCacheManager.removeLocationList(key);

				milanTaskManager.startLoadLocationsList(
						loadingLocationsListerner, currentCategory, mPageNum);
			}
		} else {
			// While categories load, a regular list starts a load at its current page without
			// clearing anything, and a buzz list only shows a wait message.
			if (!isBuzz) {
				milanTaskManager.startLoadLocationsList(
						loadingLocationsListerner, currentCategory, mPageNum);
			} else {
				Toast.makeText(
						LocationsListActivity.this,
						getString(R.string.progress_text_please_wait) + ", "
								+ getString(R.string.warning_updating_list),
						Toast.LENGTH_LONG).show();
			}
		}
	}

	private void loadLocation(View v) {
		// The Loc stored on the row by populateList is tracked as clicked and passed to
		// LocationShowActivity.
		Loc clickedLoc = (Loc) v.getTag(R.integer.LOC_OBJECT);
		new TrackUtil().trackLocationClick(UrlUtil.getApiUrl(this),
				loginName, loginPassword, clickedLoc, currentCategory,
				getString(R.string.configurable_campaign_id), this);
		final Intent locShowIntent = new Intent(this,
				LocationShowActivity.class);
		locShowIntent.putExtra("com.zalsanix.milan.api.pojos.Loc",
				clickedLoc);
		startActivity(locShowIntent);
	}

	private void showNoLocations() {
		// The empty view is drawn only on the first page: mPageNum 1, or 0 for a buzz list, which
		// never pages. At any other page number the list is left as it is.
		if (mPageNum <= 1) {
			lyList.removeAllViews();
			// Replaces every row with the no-locations view and hides the map button, as there is
			// nothing to map.
			View v = inflater.inflate(R.layout.no_locations, null);
			TextView emptyText = (TextView) v.findViewById(R.id.loading);
			emptyText.setText(getString(R.string.warning_location_list_no_items));
			lyList.addView(v);
			findViewById(R.id.header_map_container).setVisibility(
					View.GONE);
			lyList.invalidate();
		}
	}

	/**
	 * Loads the local buzz list in one request with no paging.
	 */
	private class BuzzListLoaderTask extends AsyncTask<Void, Void, Void> {

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			showLoadingCategories();
		}

		@Override
		protected Void doInBackground(Void... params) {
			try {
				// Builds the buzz URL for page 0 from the campaign id and locale resources.
				String url = UrlUtil.composeLocalBuzzUrl(getApplication(), "",
						getResources().getString(
								R.string.configurable_campaign_id), true, 0,
						getResources().getString(R.string.configurable_locale));

				LocationsXmlParser locationsXmlParser = new LocationsXmlParser(
						url, LocationsListActivity.this, loginName,
						loginPassword);
				// Parses straight into locationsList on the background thread; hasMore false stops
				// scroll paging.
				locationsList = locationsXmlParser.parse(0);
				hasMore = false;
			} catch (Exception e) {
				// Toasts must be shown from the UI thread
				runOnUiThread(new Runnable() {
					@Override
					public void run() {
						Toast.makeText(
								LocationsListActivity.this,
								R.string.warning_list_display_error_message,
								Toast.LENGTH_LONG).show();
					}
				});
				// On failure locationsList keeps its previous value, null after a refresh or empty
				// after onPostCreate, so populateList then shows the empty view.
				e.printStackTrace();
			}
			return null;
		}

		@Override
		protected void onPostExecute(Void result) {
			super.onPostExecute(result);
			hideLoadingStatusBar();
			// Builds the rows on the UI thread once parsing is done.
			populateList();
			if (progressDialog != null) {
				progressDialog.dismiss();
			}
		}

	}

	/**
	 * Child views of one row, stored on it under the VIEW_OBJECT tag.
	 */
	public static class ViewHolder {
		public TextView toptext;
		public TextView bottomtext;
		public TextView distance;
		public ImageView image;
		public ImageView imgDivider;
		public ImageView ivDeal;
		public ProgressBar pbLoader;
	}
}
