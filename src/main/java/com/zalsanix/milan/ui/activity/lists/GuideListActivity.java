/*
 * Shows guide locations as a paged list of rows in a scroll view. Pages are loaded through a
 * shared task runner, and each result is read from a shared list manager. onResume either starts
 * loading page 0 or redraws the list the manager already holds. When a load finishes, the listener
 * works out whether more pages exist and populateList rebuilds every row. Scrolling to the bottom
 * requests the next page, touching a row opens its detail screen, and the map button passes the
 * whole list to the map screen. An empty or missing result opens the out-of-area screen and closes
 * this one.
 */
package com.zalsanix.milan.ui.activity.lists;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.imageloader.ImageLoader;
import com.zalsanix.milan.api.animations.ImageViewFadeInTask;
import com.zalsanix.milan.api.app.MilanApp;
import com.zalsanix.milan.api.managers.GuideLocationsListManager;
import com.zalsanix.milan.api.managers.LocationsListsCacheManager;
import com.zalsanix.milan.api.pojo.GuideLocation;
import com.zalsanix.milan.api.taskrunners.MilanTaskRunnerManager;
import com.zalsanix.milan.api.utils.LocationUtil;
import com.zalsanix.milan.api.utils.UrlUtil;
import com.zalsanix.milan.ui.R;
import com.zalsanix.milan.ui.activity.location.GuideLocationShowActivity;
import com.zalsanix.milan.ui.activity.map.LocationsMapActivity;
import com.zalsanix.milan.ui.activity.outofarea.OutOfAreaActivity;
import com.zalsanix.milan.ui.objects.HeaderTextView;

import java.util.ArrayList;

public class GuideListActivity extends ListAndBannerActivity  {
	
	/**
	 * The list last read from the manager, holding every page loaded so far, not just the newest
	 * one.
	 */
	private ArrayList<GuideLocation> _guideLocations;
	/**
	 * A working copy for populateList that is cleared at the end of every call, so each call
	 * copies _guideLocations afresh.
	 */
	private ArrayList<GuideLocation> _tempGuideLocations;
	/**
	 * Zero-based number of the page last requested; refresh, the menu item and an OK radius result
	 * set it back to 0.
	 */
	private int _pageNum = 0;
	private LinearLayout map_container;
	private LinearLayout refresh_container;
	/**
	 * Set after each load from the size of the last page; scrolling to the bottom asks for a new
	 * page only while this is true.
	 */
	private boolean hasMore;
	private GuideLocationsListManager guideManager ;
	private MilanTaskRunnerManager taskManager;

	/**
	 * Sends the whole held list to the map screen as a parcelable extra; an empty list does
	 * nothing.
	 */
	View.OnClickListener OnMapClickListener = new View.OnClickListener() {
		public void onClick(View view) {
			if(!_guideLocations.isEmpty()){
				Intent locationsMapIntent = new Intent(GuideListActivity.this,LocationsMapActivity.class);
				locationsMapIntent.putParcelableArrayListExtra("com.zalsanix.milan.m_guide_locs", _guideLocations);
				startActivity(locationsMapIntent);
			}
		}
	};
	
	View.OnClickListener OnGuideClickListener = new View.OnClickListener() {
		public void onClick(View view) {
			// Items are opened by OnGuideTouchListener
		}
	};
	
	/**
	 * Runs on every touch event on the scroll view and returns false so the view still scrolls
	 * itself.
	 */
	View.OnTouchListener OnScrollTouch = new View.OnTouchListener() {
		public boolean onTouch(View v, MotionEvent event) {
			
			int scrollY = svList.getScrollY();
			int height = svList.getHeight();
			
			// The bottom is reached when the scroll offset equals content bottom minus view
			// height, e.g. content bottom 2400 and height 800 match at scrollY 1600; a running
			// load blocks a second request.
			if(scrollY == (lyList.getBottom() - height) && !taskManager.isLoadingGuideLocations()){
				if(!hasMore){
					hideLoadingStatusBar();
				}else{
					// The page number goes up before the request, and onPostExecute then uses it
					// to judge whether that page was full.
					_pageNum++;
					taskManager.startloadingGuideLocations(loadingGuideLocationslistener, _pageNum); 
				}
			}
			return false;
		}
	};
	
	/**
	 * Acts only on views whose class simple name is exactly RelativeLayout: down highlights the
	 * row, up clears it and opens the location, cancel or outside just clear it.
	 */
	View.OnTouchListener OnGuideTouchListener = new View.OnTouchListener() {
		
		@Override
		public boolean onTouch(View view, MotionEvent e) {
			if(view.getClass().getSimpleName().contentEquals("RelativeLayout")){
				switch (e.getAction()) {
		        case MotionEvent.ACTION_DOWN: // set to bg
		        	((RelativeLayout)view).setBackgroundResource(R.drawable.milan_lib_ui_item_bg_touch);
		            break;
		        case MotionEvent.ACTION_UP: // load event object
		        	((RelativeLayout)view).setBackgroundResource(0);
		        	loadGuideLocation(view);
		            break;
		        case MotionEvent.ACTION_CANCEL: // remove bg
		        	((RelativeLayout)view).setBackgroundResource(0);
		        	break;
		        case MotionEvent.ACTION_OUTSIDE: // remove bg
		        	((RelativeLayout)view).setBackgroundResource(0);
		  	      	break; 
		        default:
		            break;
		        }
			}
			// Returning false leaves the event to the row's click and focus handling.
			return false;
		}
	};
	
	MilanTaskRunnerManager.LoadingDataListener loadingGuideLocationslistener = new MilanTaskRunnerManager.LoadingDataListener() {

		@Override
		public void onPreExecute() {	
			// Hides refresh and map while loading; the status bar is shown only when isHidden is
			// false.
			btnRefresh.setVisibility(View.GONE);
			map_container.setVisibility(View.GONE);	
			if(isHidden == false)
				showLoadingStatusBar(getString(R.string.progress_text_retrieving_data));
		}

		@Override
		public void onPostExecute() {
			// Jumps to the top after every load, later pages included.
			svList.scrollTo(0, 0);
			// Without a held, updated list the screen gives way to the out-of-area screen.
			if(guideManager.getHasList() && guideManager.isUpdated()){
				_guideLocations = guideManager.getGuideLocationsList();
				if(_guideLocations != null){
					if(_guideLocations.size() > 0){
						// The list holds the pages before the one just loaded (10 rows each) and
						// that page. A page of exactly 10 is taken to mean more may follow. A
						// smaller, empty or null result stops paging.
						if(_guideLocations.size() - _pageNum * 10 == 10){
							// For example, on page 2 a list of 30 gives 30 - 20 = 10 and sets
							// this; a list of 27 gives 7 and ends paging.
							hasMore = true;
						}else{
							hasMore = false;
						}
					}else{
						hasMore = false;	
					}
				}else{
					hasMore = false;
				}
				map_container.setVisibility(View.VISIBLE);
				populateList();			
			}else{
				showNoItems();
			}
			// Refresh comes back whatever the result was.
			btnRefresh.setVisibility(View.VISIBLE);
			hideLoadingStatusBar();
		}

		@Override
		public void onProgressUpdate(String message) {
			// A message containing "Error:" or the localized error word plus a colon counts as an
			// error and is toasted; any other message becomes the status bar text.
			if(message.contains("Error:") || message.contains(getString(R.string.error)+":")){
				Toast.makeText(GuideListActivity.this, message, Toast.LENGTH_LONG).show();
				btnRefresh.setVisibility(View.VISIBLE);
				hideLoadingStatusBar();
			}else{
				showLoadingStatusBar(message);
			}
		}

	};
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		((ImageButton)findViewById(R.id.header_button_home)).setImageResource(R.drawable.header_button_radius);
		taskManager = MilanTaskRunnerManager.getInstance(app);
		guideManager = GuideLocationsListManager.getInstance();
		
		tvHeaderText = (HeaderTextView) findViewById(R.id.titleBarTitle);
		tvHeaderText.setText(R.string.title_guide);
		
		findViewById(R.id.mapBttn).setOnClickListener(OnMapClickListener);
		svList.setOnTouchListener(OnScrollTouch);
		
		// This screen uses the scroll view and linear layout instead of the base list view,
		// stretched to the full height.
		lyList.getLayoutParams().height = LinearLayout.LayoutParams.MATCH_PARENT; 
		svList.getLayoutParams().height = LinearLayout.LayoutParams.MATCH_PARENT;
		
		list.setVisibility(View.GONE);
		svList.setVisibility(View.VISIBLE);
		lyList.setVisibility(View.VISIBLE);
		
		map_container = (LinearLayout) findViewById(R.id.header_map_container);
		refresh_container = (LinearLayout) findViewById(R.id.header_refresh_container);
		
		// Refresh starts over from page 0, but only while no load is running.
		btnRefresh.setOnClickListener(new View.OnClickListener() {		
			public void onClick(View v) {
				if(!taskManager.isLoadingGuideLocations()){
					_pageNum = 0;
					taskManager.startloadingGuideLocations(loadingGuideLocationslistener, _pageNum);
				}
			}
		});
	}

	@Override
	protected void onPostCreate(Bundle savedInstanceState) {
		super.onPostCreate(savedInstanceState);
	}

	@Override
	protected void onPause() {
		super.onPause();
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		// Re-registers the listener on every resume so that load callbacks reach this instance.
		taskManager.setGuideLocationsListener(loadingGuideLocationslistener);
		// Nothing held and nothing loading: fetch page 0.
		if(!taskManager.isLoadingGuideLocations() && !guideManager.getHasList()){
			taskManager.startloadingGuideLocations(loadingGuideLocationslistener, 0); 
		}else if(taskManager.isLoadingGuideLocations()){
			// A load is still running: hide refresh and show progress until onPostExecute runs.
			refresh_container.setVisibility(View.GONE);
			showLoadingStatusBar(getString(R.string.progress_text_retrieving_data));
		}else if((guideManager.isUpdated() || _guideLocations == null) && guideManager.getHasList()) {
			// A new screen draws the list held, which may have been loaded before it opened, and
			// pages on after its last page as onPostExecute does.
			_guideLocations = guideManager.getGuideLocationsList();
			// Derives paging from the list size: 25 rows give page 24/10 = 2 and 25 - 20 = 5, so
			// no more; 30 rows give page 2 and 10, so more. 0 rows give page 0 and hasMore false.
			_pageNum = (_guideLocations.size() - 1) / 10;
			hasMore = _guideLocations.size() - _pageNum * 10 == 10;
			populateList();
			refresh_container.setVisibility(View.VISIBLE);
			map_container.setVisibility(View.VISIBLE);
		}
	}
	
	@Override
	public void onBackPressed() {
		super.onBackPressed();
		// Leaving by back detaches the listener here; onDestroy releases it otherwise.
		taskManager.removeGuideLocationsListener();
	}
	
	@Override
	protected void onDestroy() {
		// A screen closed other than by back releases its listener here, from a running load too,
		// unless a newer screen has set its own since.
		if(taskManager.getGuideLocationsListner() == loadingGuideLocationslistener)
			taskManager.setGuideLocationsListener(null);
		super.onDestroy();
	}
	
	@Override
	public void onClickHome(View v){
		// The screen started here is the location-select class the application reports.
		Intent radiusSelectIntent = new Intent(this, ((MilanApp) getApplication()).getLocationSelectClass());
		// RADIUS_SELECT matches the check in onActivityResult.
		startActivityForResult(radiusSelectIntent, RADIUS_SELECT);	
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		int itemId = item.getItemId();
		// A NoSuchFieldError raised in this branch is swallowed and the item falls through to the
		// base handler.
		try{
		    if(itemId == R.id.menu_app_guide){
		    	_pageNum = 0;
		    	MilanTaskRunnerManager.getInstance(getApplication()).startloadingGuideLocations(loadingGuideLocationslistener, _pageNum);
		        return true;
		    }
		}catch(NoSuchFieldError nsfe){ }
	    return super.onOptionsItemSelected(item);
	}
	
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
	    super.onActivityResult(requestCode, resultCode, data);
	    if(requestCode == RADIUS_SELECT){
	    	if(resultCode == Activity.RESULT_OK){
				// An OK result resets the page number and drops the cached store lists; no reload
				// is started here.
				_pageNum = 0;
				LocationsListsCacheManager.getInstance().removeAll();
	    	}
	    }
	}
	
	@Override
	protected void showAlert(final String msg){
		// Builds one of two dialogs. A normal message gets a single Ok button, which closes the
		// screen when the message contains "Offline". An error message gets a retry button and a
		// cancel button that closes the screen.
		AlertDialog.Builder alertbox = new AlertDialog.Builder(this);
		alertbox.setMessage(msg);
		if(!msg.contains("Error:") && !msg.contains(getString(R.string.error)+":")){
			alertbox.setNeutralButton("Ok",
					new DialogInterface.OnClickListener() {				
						@Override
						public void onClick(DialogInterface dialog, int which) {

							if (msg.contains("Offline")) {
								GuideListActivity.this.finish();
							}
						}
					});
		}else{
			alertbox.setTitle(getString(R.string.error));
			alertbox.setPositiveButton(R.string.error, new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
					// Retries the same page that failed, keeping _pageNum as it is.
					taskManager.startloadingGuideLocations(loadingGuideLocationslistener, _pageNum);
				}
			});
			alertbox.setNegativeButton(R.string.cancel,new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
					GuideListActivity.this.finish();
				}
			});
		}
		alertbox.show();	
	}
	
	/**
	 * Rebuilds every row from the full held list on each call, removing the old rows first. Any
	 * exception is caught and shown as a toast with its message.
	 */
	private void populateList() {
		try{
			if(_guideLocations != null){
				if(_guideLocations.size() > 0){
					// Old rows are removed only when there are new rows to replace them.
					lyList.removeAllViews() ;
				}
				
				// The copy is made when the working list is null or empty; because it is cleared
				// at the end of each call, every call normally copies the whole list again.
				if(_tempGuideLocations == null){
					_tempGuideLocations = new ArrayList<GuideLocation>(_guideLocations);
					}else 
					if(_tempGuideLocations.size() == 0){
						_tempGuideLocations = new ArrayList<GuideLocation>(_guideLocations);
					}
				
				if(_guideLocations.size() > _tempGuideLocations.size()){
					View item = lyList.getChildAt((_guideLocations.size() - _tempGuideLocations.size()) - 1);
					if(item != null){
						ImageView iv = (ImageView) item.findViewById(R.id.imgDivider);
						if (iv != null)
						iv.setVisibility(View.VISIBLE);
					}
				}
				
				// The last row, at index size - 1, hides its divider and all other rows show one.
				int size = _tempGuideLocations.size();
				int index = 0;
				for(GuideLocation gl : _tempGuideLocations ) {
					View item = inflater.inflate(R.layout.milan_lib_ui_list_item_location, null);

					LocationsListActivity.ViewHolder holder = new LocationsListActivity.ViewHolder();
					holder.toptext = (TextView) item.findViewById(R.id.toptext);
					holder.bottomtext = (TextView) item.findViewById(R.id.bottomtext);
					holder.distance = (TextView) item.findViewById(R.id.distance);
					holder.image = (ImageView) item.findViewById(R.id.icon);
					holder.ivDeal = (ImageView) item.findViewById(R.id.ivDeal);
					holder.imgDivider = (ImageView) item.findViewById(R.id.imgDivider);
					holder.pbLoader = (ProgressBar) item.findViewById(R.id.pbLoader);

					// The holder and the location are kept as tags on the row; loadGuideLocation
					// reads the location back.
					item.setTag(R.integer.VIEW_OBJECT, holder);
					item.setTag(R.integer.LOC_OBJECT, gl);

					holder.toptext.setText(gl.get_name());
					// Address comes out as "address1", a newline, then "city, state zip".
					String address = gl.get_address1()+"\n"+gl.get_city()+", "+gl.get_state()+" "+gl.get_zip();
					holder.bottomtext.setText(address);
					float distance;
					// A locale string of "EN" selects miles, anything else kilometers; the
					// distance is shown with two decimals, e.g. 1.234 becomes "1.23" followed by
					// the short unit.
					if(getString(R.string.locale).contentEquals("EN")){
						distance = LocationUtil.getDistanceInMilesToPoint(gl.get_lat(), gl.get_lng(), this);
					}else{
						distance = LocationUtil.getDistanceInKilometersToPoint(gl.get_lat(), gl.get_lng(), this);
					}
					
					holder.distance.setText(String.format("%.2f", distance) + " " + getString(R.string.unit_small));

					String url = gl.get_icon_url() ;

					if(url != null && !url.contentEquals("")){

						// A URL that contains neither scheme anywhere, checked without regard to
						// case, is treated as relative to the API address.
						if(!url.toLowerCase().contains("http://") && !url.toLowerCase().contains("https://")){
							url = UrlUtil.getApiUrl(this) + gl.get_icon_url();
						}

						// Each row gets its own loader. On success it fades the image in, and on
						// error it shows the default icon; either way it hides the spinner found
						// in the image's parent.
						ImageLoader imageLoader = new ImageLoader();
						imageLoader.bind(holder.image, url, new ImageLoader.Callback() {

							@Override
							public void onImageLoaded(ImageView imageView, String url) {
								ImageViewFadeInTask fadeIn = new ImageViewFadeInTask();
								fadeIn.execute(imageView);

								View v = (View)imageView.getParent();
								View loader = v.findViewById(R.id.pbLoader);
								if(loader != null) {
									loader.setVisibility(View.INVISIBLE);
								}

							}

							@Override
							public void onImageError(ImageView imageView, String url, Throwable error) {
								View v = (View)imageView.getParent();

								View loader = v.findViewById(R.id.pbLoader);
								if(loader != null) {
									loader.setVisibility(View.INVISIBLE);
								}

								imageView.setImageDrawable(GuideListActivity.this.getResources().getDrawable(R.drawable.milan_lib_ui_location_default_small));
							}
						});

						// Until the callback runs, the image is transparent, shows the default
						// icon and has a visible spinner.
						holder.image.setAlpha(0);

						holder.pbLoader.setVisibility(View.VISIBLE);
						holder.image.setImageDrawable(getResources().getDrawable(R.drawable.milan_lib_ui_location_default_small));
					}else{
						holder.image.setImageDrawable(getResources().getDrawable(R.drawable.milan_lib_ui_location_default_small));
					}
					
					// The deal marker is always hidden in this list.
					holder.ivDeal.setVisibility(View.GONE);
					
					if(size - 1 == index){
						holder.imgDivider.setVisibility(View.GONE);
					}else{
						holder.imgDivider.setVisibility(View.VISIBLE);
					}
					
					// Rows are made focusable and get both listeners, but opening a row happens
					// only through the touch listener.
					item.setFocusable(true);
					item.setFocusableInTouchMode(true);
					item.setOnClickListener(OnGuideClickListener);
					item.setOnTouchListener(OnGuideTouchListener);
					lyList.addView(item, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
					index++;
				}
				// With no rows on either list the screen leaves; otherwise the loading bar is
				// hidden.
				if(_guideLocations.size() < 1 && _tempGuideLocations.size() < 1){
					showNoItems();
				}else{
					hideLoadingStatusBar();
				}
			}else{
				showNoItems();	
			}
			// Emptying the copy makes the next call take a fresh copy of the full list.
			_tempGuideLocations.clear();
		} catch (Exception e) {
			Toast.makeText(this, e.getMessage(), Toast.LENGTH_LONG).show();
		}
	}
	
	/**
	 * Clears the rows, opens the out-of-area screen with the guide title resource id as an int
	 * extra, and closes this screen so back does not return to an empty list.
	 */
	private void showNoItems() {
		lyList.removeAllViews();
		Intent intent = new Intent(getApplicationContext(), OutOfAreaActivity.class);
		intent.putExtra("title", R.string.title_guide);
		startActivity(intent);
		finish();
	}
	
	/**
	 * Reads the location stored on the touched row and passes it to the detail screen under its
	 * GUIDE_LOCATION key.
	 */
	private void loadGuideLocation(View v){
		GuideLocation clickedLoc = (GuideLocation) v.getTag(R.integer.LOC_OBJECT);
		Intent locationShowIntent = new Intent(this,GuideLocationShowActivity.class);
		locationShowIntent.putExtra(GuideLocationShowActivity.GUIDE_LOCATION, clickedLoc);
		startActivity(locationShowIntent);  
	}

}
