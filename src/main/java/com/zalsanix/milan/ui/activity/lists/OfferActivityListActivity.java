/*
 * Loads news events through a shared task runner and shows them as hand-built rows in a scrolling
 * linear layout; the inherited list view stays hidden. onCreate wires the header, the map button
 * and the refresh button. onPostCreate then either starts a load, shows progress for a load
 * already running, or draws the list already held by NewsEventsListManager. onResume re-attaches
 * the loading listener and redraws when the manager reports an update. The listener's
 * onPostExecute reads the list back from the manager and either builds rows or hands off to
 * OutOfAreaActivity. Touching a row opens OfferActivityShowActivity, and the map button sends
 * every event location to LocationsMapActivity.
 */
package com.zalsanix.milan.ui.activity.lists;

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
import com.zalsanix.milan.api.managers.LocationsListsCacheManager;
import com.zalsanix.milan.api.managers.NewsEventsListManager;
import com.zalsanix.milan.api.pojo.BasicLocation;
import com.zalsanix.milan.api.pojo.NewsEvent;
import com.zalsanix.milan.api.taskrunners.MilanTaskRunnerManager;
import com.zalsanix.milan.api.utils.LocationUtil;
import com.zalsanix.milan.api.utils.UrlUtil;
import com.zalsanix.milan.ui.R;
import com.zalsanix.milan.ui.activity.map.LocationsMapActivity;
import com.zalsanix.milan.ui.activity.offer.OfferActivityShowActivity;
import com.zalsanix.milan.ui.activity.outofarea.OutOfAreaActivity;
import com.zalsanix.milan.ui.objects.HeaderTextView;

import java.text.DateFormat;
import java.util.ArrayList;

public class OfferActivityListActivity extends ListAndBannerActivity {

    /**
     * Obtained through getInstance, so the loading state lives outside this activity and survives
     * its recreation; every lifecycle method asks it rather than keeping its own flag.
     */
    MilanTaskRunnerManager taskManager;
    NewsEventsListManager offerActivities;
    /**
     * Copy of the manager's list, assigned in onPostCreate, onResume and onPostExecute; it stays
     * null until one of them runs, and both populateList and onMapClick read it.
     */
    ArrayList<NewsEvent> _offerActivitiesList;
    /**
     * Hidden when a load starts and shown by populateList as soon as any event has a first
     * location.
     */
    LinearLayout map_container;
    /**
     * Hidden while a load is running and shown again once the rows are drawn.
     */
    LinearLayout refresh_container;

    DateFormat df;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Long date style in the app's locale, used for each row's start and end dates.
        df = DateFormat.getDateInstance(DateFormat.LONG, ((MilanApp) getApplication()).getAppLocale());
        ((HeaderTextView) findViewById(R.id.titleBarTitle)).setText(R.string.title_news_events);
        ((ImageButton) findViewById(R.id.header_button_home)).setImageResource(R.drawable.header_button_radius);

        taskManager = MilanTaskRunnerManager.getInstance(app);
        offerActivities = NewsEventsListManager.getInstance();
        // Both containers are stretched to full height so the rows fill the screen below the
        // header.
        lyList.getLayoutParams().height = LinearLayout.LayoutParams.FILL_PARENT;
        svList.getLayoutParams().height = LinearLayout.LayoutParams.FILL_PARENT;

        // Rows are added to lyList inside svList; the inherited list view is never filled here.
        list.setVisibility(View.GONE);
        svList.setVisibility(View.VISIBLE);
        lyList.setVisibility(View.VISIBLE);
        map_container = (LinearLayout) findViewById(R.id.header_map_container);
        refresh_container = (LinearLayout) findViewById(R.id.header_refresh_container);
        findViewById(R.id.mapBttn).setOnClickListener(onMapClick);

        btnRefresh.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // The guard stops a second load from starting while one is still running.
                if (!taskManager.isLoadingNewsEvents()) {
                    taskManager.startloadingNewsEvents(loadingNewsEventslistener);
                }
            }
        });
    }

    /**
     * Collects every location of every event into one flat list, skipping events whose location
     * list is null; when nothing is found the button does nothing.
     */
    View.OnClickListener onMapClick = new View.OnClickListener() {
        public void onClick(View v) {
            ArrayList<BasicLocation> basicLocations = new ArrayList<BasicLocation>();
            for (NewsEvent neObj : _offerActivitiesList) {
                if (neObj.get_locations() == null) {
                    continue;
                }
                for (BasicLocation bLoc : neObj.get_locations()) {
                    basicLocations.add(bLoc);
                }
            }
            if (!basicLocations.isEmpty()) {
                Intent locationMapIntent = new Intent(OfferActivityListActivity.this, LocationsMapActivity.class);
                locationMapIntent.putParcelableArrayListExtra("com.zalsanix.milan.m_basic_locs", basicLocations);
                startActivity(locationMapIntent);
            }
        }
    };

    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        // There are three cases: with no load running and no list, a load starts; with a load
        // running, only the progress bar shows; otherwise the list the manager already holds is
        // drawn.
        if (!taskManager.isLoadingNewsEvents() && !offerActivities.getHasList()) {
            taskManager.startloadingNewsEvents(loadingNewsEventslistener);
        } else if (taskManager.isLoadingNewsEvents()) {
            refresh_container.setVisibility(View.GONE);
            showLoadingStatusBar(getString(R.string.progress_text_retrieving_data));
        } else {
            _offerActivitiesList = offerActivities.getNewsEventsList();
            populateList();
            refresh_container.setVisibility(View.VISIBLE);
            hideLoadingStatusBar();
            // The return value is discarded here; onResume and onPostExecute use the same call to
            // decide whether to redraw.
            offerActivities.isUpdated();
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    @Override
    protected void onResume() {
        // The listener is set on every resume because onBackPressed removes it, so a load that
        // finishes later reports back to the current instance.
        super.onResume();
        // Reconnect listeners
        taskManager.setNewsEventsListener(loadingNewsEventslistener);
        // A running load draws the list when it ends. If news events were updated, populate list
        if (taskManager.isLoadingNewsEvents()) {
            showLoadingCategories();
        } else if (offerActivities.isUpdated()) {
            _offerActivitiesList = offerActivities.getNewsEventsList();
            populateList();
            refresh_container.setVisibility(View.VISIBLE);
            hideLoadingStatusBar();
        }

    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        // Removed after leaving so that callbacks from a load still running no longer reach this
        // activity.
        taskManager.removeNewsEventsListener();
    }

    @Override
    public void onClickHome(View v) {
        Intent radiusSelectIntent = new Intent(this, app.getLocationSelectClass());
        // RADIUS_SELECT matches the check in onActivityResult.
        startActivityForResult(radiusSelectIntent, RADIUS_SELECT);

    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // A confirmed location makes the cached store lists stale.
        if (requestCode == RADIUS_SELECT && resultCode == RESULT_OK) {
            LocationsListsCacheManager.getInstance().removeAll();
        }
    }

    @Override
    protected void showAlert(String message) {
        // Messages containing "Error:" but not the localized error prefix get a Retry/Cancel
        // dialog; every other message gets a single OK button.
        AlertDialog.Builder alertbox = new AlertDialog.Builder(this);
        alertbox.setMessage(message);

        if (message.contains("Error:") && !message.contains(getString(R.string.error) + ":")) {
            alertbox.setTitle(R.string.error);
            alertbox.setPositiveButton(R.string.menu_retry, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface arg0, int arg1) {
                    // Retry restarts the load without checking isLoadingNewsEvents.
                    taskManager.startloadingNewsEvents(loadingNewsEventslistener);
                }
            });

            alertbox.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface arg0, int arg1) {
                    finish();
                }
            });
        } else {
            alertbox.setNeutralButton(
                    "OK",
                    new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface arg0, int arg1) {
                            // OK closes the activity only when the message mentions "Offline";
                            // otherwise the dialog simply closes.
                            if (message.contains("Offline")) {
                                finish();
                            }
                        }
                    });

        }
        alertbox.show();
    }

    /**
     * Builds one inflated row per event. Any exception while building rows is caught at the end
     * and shown as a toast, and the rows already added stay on screen.
     */
    private void populateList() {
        try {
            if (_offerActivitiesList != null) {
                // Old rows are cleared only when there are new ones; an empty list goes to
                // showNoItems, which clears them anyway.
                if (_offerActivitiesList.size() > 0) {
                    lyList.removeAllViews();
                }

                View item;
                LocationsListActivity.ViewHolder holder;
                int i = 0;
                int size = _offerActivitiesList.size();
                for (NewsEvent ne : _offerActivitiesList) {
                    // Rows are inflated with no parent; their layout params are supplied by
                    // addView below.
                    item = inflater.inflate(R.layout.milan_lib_ui_list_item_location, null);
                    holder = new LocationsListActivity.ViewHolder();
                    holder.toptext = (TextView) item.findViewById(R.id.toptext);
                    holder.bottomtext = (TextView) item.findViewById(R.id.bottomtext);
                    holder.distance = (TextView) item.findViewById(R.id.distance);
                    holder.image = (ImageView) item.findViewById(R.id.icon);
                    holder.ivDeal = (ImageView) item.findViewById(R.id.ivDeal);
                    holder.imgDivider = (ImageView) item.findViewById(R.id.imgDivider);
                    holder.pbLoader = (ProgressBar) item.findViewById(R.id.pbLoader);

                    // The event is stored under LOC_OBJECT so that the touch listener can get it
                    // back from the row view.
                    item.setTag(R.integer.VIEW_OBJECT, holder);
                    item.setTag(R.integer.LOC_OBJECT, ne);

                    holder.toptext.setText(ne.get_headline());
                    // Stays 0 when an event has no usable first location, so the row then shows
                    // "0.00".
                    float distance = 0;
                    if (ne.get_locations() != null && !ne.get_locations().isEmpty() && ne.get_locations().get(0) != null) {
                        BasicLocation el = ne.get_locations().get(0);
                        // The locale string "EN" selects miles; any other value selects
                        // kilometres. Only the first location counts.
                        if (getString(R.string.locale).contentEquals("EN")) {
                            distance = LocationUtil.getDistanceInMilesToPoint(el.get_lat(), el.get_lng(), this);
                        } else {
                            distance = LocationUtil.getDistanceInKilometersToPoint(el.get_lat(), el.get_lng(), this);
                        }
                        if (map_container.getVisibility() == View.GONE) {
                            map_container.setVisibility(View.VISIBLE);
                        }

                    }
                    String startTime = df.format(ne.get_active_start_date());
                    String endTime = df.format(ne.get_active_end_date());
                    holder.bottomtext.setText(getString(R.string.starts) + startTime + "\n" + getString(R.string.ends)
                            + endTime);
                    // Formatted to two decimals, so 3.14159 becomes "3.14" followed by the unit
                    // string.
                    holder.distance.setText(String.format("%.2f", distance) + " "
                            + getString(R.string.unit_small));

                    String url = ne.get_image_url();

                    if (url != null && !url.contentEquals("")) {
                        String lowerUrl = url.toLowerCase();
                        if (!lowerUrl.contains("http://") && !lowerUrl.contains("https://")) {
                            url = UrlUtil.getApiUrl(this) + ne.get_image_url();
                        }
                        // Both callbacks find the spinner through the image's parent, so pbLoader
                        // must be a sibling of the icon in the row layout.
                        new ImageLoader().bind(holder.image, url, new ImageLoader.Callback() {
                            public void onImageLoaded(ImageView imageView, String url) {
                                // The fade-in task receives the loaded image view, which starts at
                                // alpha 0.
                                ImageViewFadeInTask task = new ImageViewFadeInTask();
                                task.execute(new ImageView[]{imageView});
                                ((View) imageView.getParent()).findViewById(R.id.pbLoader).setVisibility(View.INVISIBLE);
                            }

                            public void onImageError(ImageView imageView,
                                                     String url, Throwable error) {
                                ((View) imageView.getParent()).findViewById(R.id.pbLoader).setVisibility(View.INVISIBLE);
                                imageView.setImageDrawable(getResources().getDrawable(R.drawable.milan_lib_ui_location_default_small));
                            }
                        });
                        // The placeholder shows at zero alpha with a spinner until a callback
                        // either fades the image in or restores the default drawable.
                        holder.image.setAlpha(0);
                        holder.pbLoader.setVisibility(View.VISIBLE);
                        holder.image.setImageDrawable(getResources().getDrawable(R.drawable.milan_lib_ui_location_default_small));
                    } else {
                        holder.image.setImageDrawable(getResources().getDrawable(R.drawable.milan_lib_ui_location_default_small));
                    }

                    // Event rows never show the deal badge that the shared location row layout
                    // contains.
                    holder.ivDeal.setVisibility(View.GONE);

                    // The last item gets no divider
                    if (size - 1 == i) {
                        holder.imgDivider.setVisibility(View.GONE);
                    } else {
                        holder.imgDivider.setVisibility(View.VISIBLE);
                    }

                    item.setFocusable(true);
                    item.setFocusableInTouchMode(true);

                    item.setOnClickListener(OnEventClickListener);
                    item.setOnTouchListener(OnEventTouchListener);

                    // Each row fills the width and wraps its height.
                    lyList.addView(item, new LinearLayout.LayoutParams(
                            LinearLayout.LayoutParams.FILL_PARENT,
                            LinearLayout.LayoutParams.WRAP_CONTENT));

                    i++;
                }

                // Reached with an empty list only when the list is non-null; a non-empty list
                // hides the next-page footer, since all events arrive at once.
                if (_offerActivitiesList.size() < 1) {
                    showNoItems();
                } else {
                    ((LinearLayout) findViewById(R.id.lyNextPage))
                            .setVisibility(View.GONE);
                }
            } else {
                showNoItems();
            }
        } catch (Exception e) {
            Toast.makeText(this, e.getMessage(), Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Replaces this screen with OutOfAreaActivity, passing the title as a resource id. finish()
     * keeps Back from returning to an empty list.
     */
    private void showNoItems() {
        lyList.removeAllViews();
        Intent intent = new Intent(getApplicationContext(),
                OutOfAreaActivity.class);
        intent.putExtra("title", R.string.title_news_events);
        startActivity(intent);

        finish();
    }

    /**
     * Left empty: opening an event happens on touch-up in OnEventTouchListener instead.
     */
    View.OnClickListener OnEventClickListener = new View.OnClickListener() {
        public void onClick(View v) {
        }
    };

    View.OnTouchListener OnEventTouchListener = new View.OnTouchListener() {

        public boolean onTouch(View view, MotionEvent e) {
            // Only views whose class simple name is exactly "RelativeLayout" react, which is taken
            // to be each row's root view.
            if (view.getClass().getSimpleName().contentEquals("RelativeLayout")) {
                switch (e.getAction()) {
                    case MotionEvent.ACTION_DOWN:
                        ((RelativeLayout) view).setBackgroundResource(R.drawable.milan_lib_ui_item_bg_touch);
                        break;
                    case MotionEvent.ACTION_UP:
                        ((RelativeLayout) view).setBackgroundResource(0);
                        // Touch-up clears the highlight and opens the event stored on the row
                        // under LOC_OBJECT.
                        loadNewsEvent((NewsEvent) view.getTag(R.integer.LOC_OBJECT));
                        break;
                    case MotionEvent.ACTION_CANCEL:
                        ((RelativeLayout) view).setBackgroundResource(0);
                        break;
                    case MotionEvent.ACTION_OUTSIDE:
                        ((RelativeLayout) view).setBackgroundResource(0);
                        break;
                }
                // Returning false lets the click and focus handling run after the highlight
                // changes.
                return false;
            }
            return false;
        }
    };

    private void loadNewsEvent(NewsEvent newsEvent) {
        Intent intent = new Intent(this, OfferActivityShowActivity.class);
        // The whole event is passed as an extra under the detail activity's own key.
        intent.putExtra(OfferActivityShowActivity.NEWS_EVENT_OBJ, newsEvent);
        startActivity(intent);
    }

    MilanTaskRunnerManager.LoadingDataListener loadingNewsEventslistener = new MilanTaskRunnerManager.LoadingDataListener() {

        public void onProgressUpdate(String progressText) {
            // Both the literal "Error:" and the localized prefix count as errors; these are shown
            // as a toast and the status bar is hidden, while any other text updates the bar.
            if (progressText.contains("Error:") || progressText.contains(getString(R.string.error) + ":")) {
                Toast.makeText(OfferActivityListActivity.this, progressText, Toast.LENGTH_LONG).show();
                hideLoadingStatusBar();
            } else {
                showLoadingStatusBar(progressText);
            }
        }

        public void onPreExecute() {
            map_container.setVisibility(View.GONE);
            findViewById(R.id.header_refresh_container).setVisibility(View.GONE);
            // The status bar only appears when the inherited isHidden flag is false.
            if (!isHidden) {
                showLoadingStatusBar(getString(R.string.progress_text_retrieving_data));
            }
        }

        public void onPostExecute() {
            // Scrolling back to the top first keeps a redrawn list from opening partway down.
            svList.scrollTo(0, 0);
            _offerActivitiesList = offerActivities.getNewsEventsList();
            // Rows are drawn only when the manager holds a list and reports an update. If a
            // finished load reports no update, the screen is replaced by OutOfAreaActivity even
            // when old rows were showing.
            if (offerActivities.getHasList() && offerActivities.isUpdated()) {
                populateList();
            } else {
                showNoItems();
            }
            refresh_container.setVisibility(View.VISIBLE);
            hideLoadingStatusBar();
        }

    };
}
