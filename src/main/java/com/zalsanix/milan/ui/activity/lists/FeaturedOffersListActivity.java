/*
 * Shows the featured campaign pictures as a gallery with a row of page dots and turns its slides
 * on its own. The pictures come from the shared CampaignPicturesManager, which a background load
 * started through MilanTaskRunnerManager fills. loadingCampaignPictureslistener gets the result of
 * that load, and onPostCreate and onResume each choose whether to start a load, show progress or
 * build the gallery from the list already held. setUpFeaturedOffers rebuilds the adapter and the
 * dots, and resetTimer starts a 10-second countdown whose end moves the gallery on. Selecting a
 * slide restarts that countdown, which keeps the slideshow running in a loop.
 */
package com.zalsanix.milan.ui.activity.lists;

import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.view.Gravity;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import com.zalsanix.milan.api.app.MilanApp;
import com.zalsanix.milan.api.managers.CampaignPicturesManager;
import com.zalsanix.milan.api.managers.LocationsListsCacheManager;
import com.zalsanix.milan.api.pojo.CampaignPicture;
import com.zalsanix.milan.api.taskrunners.MilanTaskRunnerManager;
import com.zalsanix.milan.ui.R;
import com.zalsanix.milan.ui.activity.gallery.MilanGalleryScroller;
import com.zalsanix.milan.ui.activity.outofarea.OutOfAreaActivity;
import com.zalsanix.milan.ui.activity.web.WebSiteViewerActivity;
import com.zalsanix.milan.ui.adapters.LocationGalleryImagesAdapter;
import com.zalsanix.milan.ui.objects.MainMenuActivity;

import java.util.ArrayList;

public class FeaturedOffersListActivity extends MainMenuActivity {

    /**
     * Singleton that holds the loaded pictures; the activity reads its list rather than keeping
     * its own source of truth.
     */
    private CampaignPicturesManager featuredOffersManager;
    /**
     * Copy of the manager's list, reassigned after each successful load; setUpFeaturedOffers and
     * the click handler both index into it by gallery position.
     */
    private ArrayList<CampaignPicture> _featuredOffers;
    private LinearLayout refresh_container;
    private MilanTaskRunnerManager taskManager;
    private MilanGalleryScroller gal_featuredOffers;
    private LocationGalleryImagesAdapter adapter;
    private LinearLayout pageIndicator;
    /**
     * Dot that currently shows the selected image; it is swapped back to the plain dot before
     * another dot takes its place.
     */
    private ImageButton selectedPage;
    /**
     * Wrapper around the dot strip whose visibility the fade logic reads and sets to decide
     * whether the dots are showing.
     */
    private ScrollView sv_page_wrapper;
    /**
     * Stays null until the first gallery image has loaded, so the handlers that check for null do
     * not start the slideshow before there is something to show.
     */
    private CountDownTimer countDownTimer;
    /**
     * Request code for the location picker, matched again in onActivityResult.
     */
    private final static int RADIUS_SELECT = 1;

    /**
     * On a press this brings back the hidden dots (once a slideshow exists), and on release it
     * restarts the countdown, so a slide never changes under the user's finger. Returning false
     * leaves the event to the gallery, which still scrolls.
     */
    View.OnTouchListener onGalleryTouch = new View.OnTouchListener() {

        @Override
        public boolean onTouch(View v, MotionEvent event) {
            switch (event.getAction()) {
                case MotionEvent.ACTION_DOWN:
                    if (countDownTimer != null) {
                        if (sv_page_wrapper.getVisibility() != View.VISIBLE) {
                            fadePageIndicator(false);
                        }
                    }
                    break;
                case MotionEvent.ACTION_UP:
                    resetTimer();
                    break;
                default:
                    break;
            }
            return false;
        }
    };
    View.OnClickListener OnRefreshClickListener = new View.OnClickListener() {

        @Override
        public void onClick(View v) {

            // A second tap while a load is already running is ignored, so there is never more than
            // one load from this button at a time.
            if (taskManager.isLoadingCampaignPictures() == false) {
                taskManager.startLoadCampaignPictures(loadingCampaignPictureslistener);
            }


        }
    };
    AdapterView.OnItemSelectedListener onGalleryItemSelected = new AdapterView.OnItemSelectedListener() {

        @Override
        public void onItemSelected(AdapterView<?> adapter, View view,
                                   int position, long id) {
            if (selectedPage != null) {
                selectedPage.setImageResource(R.drawable.gallery_page_dot);
            }
            // The dots were added in gallery order, so the child at the same index is the dot for
            // this position.
            selectedPage = (ImageButton) pageIndicator.getChildAt(position);
            selectedPage.setImageResource(R.drawable.gallery_page_dot_selected);

            if (sv_page_wrapper.getVisibility() != View.VISIBLE) {
                fadePageIndicator(false);
            }

            // Together with onFinish this forms the slideshow loop: onFinish changes the
            // selection, which lands here and starts a new 10-second countdown.
            if (countDownTimer != null) {
                resetTimer();
            }
        }

        @Override
        public void onNothingSelected(AdapterView<?> parent) {
        }
    };
    AdapterView.OnItemClickListener onGalleryItemClick = new AdapterView.OnItemClickListener() {

        @Override
        public void onItemClick(AdapterView<?> adapter, View view, int position, long id) {
            // The position is bounds-checked against the list, and pictures with an empty URL do
            // nothing when tapped.
            if (_featuredOffers.size() > position) {
                String url = _featuredOffers.get(position).getUrl();
                if (url.length() > 0) {
                    Intent intent = new Intent(FeaturedOffersListActivity.this, WebSiteViewerActivity.class);
                    intent.putExtra(WebSiteViewerActivity.URL, url);
                    startActivity(intent);
                }
            }
        }
    };
    View.OnClickListener onPageClick = new View.OnClickListener() {

        @Override
        public void onClick(View v) {
            if (selectedPage != null) {
                selectedPage.setImageResource(R.drawable.gallery_page_dot);
            }
            selectedPage = (ImageButton) v;
            selectedPage.setImageResource(R.drawable.gallery_page_dot_selected);
            // The tag holds the dot's index as a string, set in setUpFeaturedOffers, and it is
            // parsed back here to move the gallery to that image.
            gal_featuredOffers.setSelection(Integer.valueOf(selectedPage.getTag().toString()), true);

        }
    };
    MilanTaskRunnerManager.LoadingDataListener loadingCampaignPictureslistener = new MilanTaskRunnerManager.LoadingDataListener() {

        @Override
        public void onPreExecute() {
            findViewById(R.id.progress_bar).setVisibility(View.VISIBLE);
            refresh_container.setVisibility(View.GONE);
            showLoadingStatusBar();
        }

        @Override
        public void onPostExecute() {
            findViewById(R.id.progress_bar).setVisibility(View.GONE);
            refresh_container.setVisibility(View.VISIBLE);
            hideLoadingStatusBar();

            // With a list, the gallery is rebuilt from it; the return value of isUpdated is not
            // used on this path.
            if (featuredOffersManager.getHasList()) {
                featuredOffersManager.isUpdated();
                _featuredOffers = featuredOffersManager.getCampaignPictureList();
                setUpFeaturedOffers();
            } else {

                // When the manager reports no list, the user is sent to the out-of-area screen
                // with this page's title, and this activity closes so Back does not return to an
                // empty gallery.
                Intent intent = new Intent(FeaturedOffersListActivity.this, OutOfAreaActivity.class);
                intent.putExtra("title", R.string.title_featured_offers);
                startActivity(intent);
                finish();
            }
        }

        @Override
        public void onProgressUpdate(String msg) {

            // Only messages that contain "Error: " are acted on: they are shown as a toast and
            // both loading indicators are hidden. Any other progress text is ignored.
            if (msg.contains("Error: ")) {
                Toast.makeText(FeaturedOffersListActivity.this, msg, Toast.LENGTH_LONG).show();
                findViewById(R.id.lyNextPage).setVisibility(View.GONE);
                findViewById(R.id.progress_bar).setVisibility(View.GONE);
            }

        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.milan_lib_ui_gallery);

        // Layouts without a title bar text view are tolerated; the exception is swallowed and the
        // title is simply not set.
        try {
            ((TextView) findViewById(R.id.titleBarTitle)).setText(R.string.title_featured_offers);
        } catch (NullPointerException e) {
            // no view
        }

        ((ImageButton) findViewById(R.id.header_button_home)).setImageResource(
                R.drawable.header_button_radius);

        // The refresh button and its container are optional in the layout in the same way.
        try {
            findViewById(R.id.header_button_refresh).setOnClickListener(OnRefreshClickListener);
            refresh_container = (LinearLayout) findViewById(R.id.header_refresh_container);
        } catch (NullPointerException e) {
            // no view
        }

        gal_featuredOffers = (MilanGalleryScroller) findViewById(R.id.gallery_images_view);
        gal_featuredOffers.setOnTouchListener(onGalleryTouch);
        pageIndicator = (LinearLayout) findViewById(
                R.id.gallery_page_indicator);
        sv_page_wrapper = (ScrollView) findViewById(R.id.sv_gallery_pages);

        ((ImageButton) findViewById(R.id.header_button_home)).setImageResource(
                R.drawable.header_button_radius);


        featuredOffersManager = CampaignPicturesManager.getInstance();
        taskManager = MilanTaskRunnerManager.getInstance(getApplication());

        // Starts empty so the click handler's size check works before any load has finished.
        _featuredOffers = new ArrayList<>();
        findViewById(R.id.ly_footer_wraper).setVisibility(View.VISIBLE);
    }

    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);

        // Three cases: with no list and no load running, a load starts; if a load is already
        // running, for example one started from another screen, the progress views are shown;
        // otherwise the list already held is shown at once.
        if (!featuredOffersManager.getHasList() && !taskManager.isLoadingCampaignPictures()) {

            taskManager.startLoadCampaignPictures(loadingCampaignPictureslistener);
        } else if (taskManager.isLoadingCampaignPictures()) {
            findViewById(R.id.progress_bar).setVisibility(View.VISIBLE);
            showLoadingStatusBar();
            refresh_container.setVisibility(View.GONE);
        } else {
            findViewById(R.id.progress_bar).setVisibility(View.GONE);
            hideLoadingStatusBar();
            refresh_container.setVisibility(View.VISIBLE);
            _featuredOffers = featuredOffersManager.getCampaignPictureList();
            setUpFeaturedOffers();
            featuredOffersManager.isUpdated();
        }
    }

    @Override
    protected void onResume() {
        super.onResume();

        // The listener is registered again on every resume, so load callbacks reach this instance
        // even after the activity has been away.
        taskManager.setCampaignPicturesListener(loadingCampaignPictureslistener);
        // The slideshow stopped in onPause starts again.
        if (countDownTimer != null) {
            resetTimer();
        }

        // The gallery is rebuilt only when the manager reports both an update and a list;
        // otherwise, if a load is running, the loading state is shown again.
        if (featuredOffersManager.isUpdated() && featuredOffersManager.getHasList()) {
            findViewById(R.id.progress_bar).setVisibility(View.GONE);
            hideLoadingStatusBar();
            refresh_container.setVisibility(View.VISIBLE);
            _featuredOffers = featuredOffersManager.getCampaignPictureList();
            setUpFeaturedOffers();
        } else if (taskManager.isLoadingCampaignPictures()) {
            findViewById(R.id.progress_bar).setVisibility(View.VISIBLE);
            refresh_container.setVisibility(View.GONE);
            showLoadingStatusBar();
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        // The slideshow stops while the screen is away, so its timer drives no hidden views.
        if (countDownTimer != null) {
            countDownTimer.cancel();
        }
    }

    /**
     * Opens the location picker that the application class names, and asks for a result so that a
     * confirmed choice can clear the cached lists.
     */
    public void onClickHome(View v) {
        Intent radiusSelectIntent =
                new Intent(this, (((MilanApp) getApplication())).getLocationSelectClass());
        startActivityForResult(radiusSelectIntent, RADIUS_SELECT);
    }

    @Override
    public void onClickMenu(View v) {
        openOptionsMenu();
    }

    private void setUpFeaturedOffers() {

        // Old dots are removed first, so a reload with a different number of pictures does not
        // leave extra dots behind.
        if (pageIndicator.getChildCount() > 0) {
            pageIndicator.removeAllViews();
        }

        ArrayList<String> imageUrls = new ArrayList<>();
        for (CampaignPicture feature : _featuredOffers) {
            imageUrls.add(feature.getPhoto_url());
        }

        adapter = new LocationGalleryImagesAdapter(
                this, imageUrls, false, true);
        // Loading the first image starts the slideshow's first countdown, so an image is on screen
        // before slides begin to change.
        adapter.setFirstImageLoadedListener(new LocationGalleryImagesAdapter.LoadedFirstItemImage() {

            @Override
            public void loadedImage(String urlKey, Drawable imageLoaded) {
            }

            @Override
            public void loadedFirstImage(String urlKey, Drawable imageLoaded) {
                resetTimer();
            }
        });
        gal_featuredOffers.setAdapter(adapter);
        gal_featuredOffers.setOnItemSelectedListener(onGalleryItemSelected);
        gal_featuredOffers.setOnItemClickListener(onGalleryItemClick);
        // Add the dots for the number of images
        for (int i = 0; i < _featuredOffers.size(); i++) {
            ImageButton page_dot = new ImageButton(this);
            page_dot.setImageResource(R.drawable.gallery_page_dot);
            page_dot.setTag(String.valueOf(i));
            page_dot.setOnClickListener(onPageClick);
            page_dot.setBackgroundColor(Color.TRANSPARENT);
            // The view id equals the index, the same value the tag holds.
            page_dot.setId(i);
            // Each dot is 30dp high
            float density = getResources().getDisplayMetrics().density;
            // The dp value is turned into pixels with the screen density, for example 30 × 2.0 =
            // 60 px on a density-2 screen.
            int size = (int) (30 * density);
            LinearLayout.LayoutParams layout =
                    new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, size);
            layout.gravity = Gravity.CENTER_VERTICAL;
            pageIndicator.addView(page_dot, layout);
        }

        // The first dot is marked at once, to match the gallery's opening position of 0.
        selectedPage = (ImageButton) pageIndicator.getChildAt(0);
        selectedPage.setImageResource(R.drawable.gallery_page_dot_selected);
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);

        // The header is hidden in landscape to leave more height for the gallery, and shown again
        // in portrait.
        if (newConfig.orientation == Configuration.ORIENTATION_LANDSCAPE) {
            findViewById(R.id.locshow_header).setVisibility(View.GONE);
        } else {
            findViewById(R.id.locshow_header).setVisibility(View.VISIBLE);
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        // Handle item selection
        int id = item.getItemId();

        // NoSuchFieldError is caught so that if the menu id field is absent at run time, the
        // selection falls through to the superclass.
        try {
            if (id == R.id.menu_app_featured) {
                // The load starts without checking whether one is already running, unlike the
                // refresh button.
                MilanTaskRunnerManager.getInstance(getApplication()).startLoadCampaignPictures(loadingCampaignPictureslistener);
                return true;
            }
        } catch (NoSuchFieldError e) {
            // no such menu item
        }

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

    private void resetTimer() {
        // A running countdown is stopped before a new one is made, so only one slideshow timer is
        // ever live; any user action or slide change also brings the dots back.
        if (countDownTimer != null) {
            countDownTimer.cancel();
            //show the Page Indicator
            if (sv_page_wrapper.getVisibility() != View.VISIBLE) {
                fadePageIndicator(false);
            }
        }

        // The countdown lasts 10000 ms with ticks every 3000 ms, so ticks come at about 10000,
        // 7000, 4000 and 1000 ms remaining, and then onFinish runs.
        countDownTimer =
                new CountDownTimer(10000,
                        3000) {

                    @Override
                    public void onTick(long millisUntilFinished) {
                        if (sv_page_wrapper.getVisibility() == View.VISIBLE) {
                            // Only the tick with 6000 to 7000 ms left fades the dots out, which is
                            // the one about three seconds in, so the dots hide once per cycle
                            // while they are showing.
                            if (millisUntilFinished < 7000 && millisUntilFinished > 6000) {
                                fadePageIndicator(true);
                            }
                        }
                    }

                    @Override
                    public void onFinish() {
                        // Moves to the next image and wraps to the start, for example with 5
                        // images and position 4, nextPos is 5, the count of 5 is not greater than
                        // 5, so position 0 is selected.
                        int nextPos = gal_featuredOffers.getSelectedItemPosition() + 1;
                        if (gal_featuredOffers.getAdapter().getCount() > nextPos) {
                            gal_featuredOffers.setSelection(nextPos, true);
                        } else {
                            gal_featuredOffers.setSelection(0, true);
                        }
                    }
                };

        countDownTimer.start();
    }

    private void showLoadingStatusBar() {
        // The next-page bar is reused as a loading bar: its button text is replaced with a
        // retrieving-data message and its spinner is shown.
        LinearLayout lyLoading = (LinearLayout) findViewById(R.id.lyNextPage);
        lyLoading.setVisibility(View.VISIBLE);

        Button btnLoading = (Button) lyLoading.findViewById(R.id.btnNextPage);
        btnLoading.setText(getString(R.string.progress_text_retrieving_data));

        ProgressBar pbLoading = (ProgressBar) findViewById(R.id.pbLoading);
        pbLoading.setVisibility(View.VISIBLE);
    }

    private void hideLoadingStatusBar() {
        findViewById(R.id.lyNextPage).setVisibility(View.GONE);
    }

    /**
     * true fades the dots out and false fades them in. The visibility changes only in
     * onAnimationEnd, so a getVisibility check during a fade still sees the old state. INVISIBLE
     * keeps the strip's space in the layout, so hiding it does not make the gallery jump.
     */
    private void fadePageIndicator(boolean fade) {
        if (fade) {
            Animation fadeOut = AnimationUtils.loadAnimation(FeaturedOffersListActivity.this, android.R.anim.fade_out);

            fadeOut.setAnimationListener(new Animation.AnimationListener() {

                @Override
                public void onAnimationStart(Animation animation) {
                    //don't do anything here
                }

                @Override
                public void onAnimationRepeat(Animation animation) {
                    //don't do anything here
                }

                @Override
                public void onAnimationEnd(Animation animation) {
                    sv_page_wrapper.setVisibility(View.INVISIBLE);
                }
            });

            sv_page_wrapper.startAnimation(fadeOut);
        } else {
            Animation fadeIn = AnimationUtils.loadAnimation(FeaturedOffersListActivity.this, android.R.anim.fade_in);

            fadeIn.setAnimationListener(new Animation.AnimationListener() {

                @Override
                public void onAnimationStart(Animation animation) {
                    //don't do anything here
                }

                @Override
                public void onAnimationRepeat(Animation animation) {
                    //don't do anything here
                }

                @Override
                public void onAnimationEnd(Animation animation) {
                    sv_page_wrapper.setVisibility(View.VISIBLE);
                }
            });

            sv_page_wrapper.startAnimation(fadeIn);
        }
    }
}
