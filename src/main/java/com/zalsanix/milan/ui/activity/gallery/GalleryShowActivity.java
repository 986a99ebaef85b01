package com.zalsanix.milan.ui.activity.gallery;

import android.app.Activity;
import android.content.res.Configuration;
import android.graphics.Color;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.AdapterView;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.zalsanix.milan.api.pojo.Loc;
import com.zalsanix.milan.ui.R;
import com.zalsanix.milan.ui.adapters.LocationGalleryImagesAdapter;

/**
 * Displays the gallery for locations.<br/>
 * <br/>
 * Only one Loc Object is passed through intent named "com.zalsanix.milan.api.pojos.Loc"
 */
public class GalleryShowActivity extends Activity {
	private CountDownTimer countDownTimer;

	private Loc currentLoc;

	/**
	 * Displays a gallery
	 */
	private MilanGalleryScroller imageGallery;

	/**
	 * Display the page index for the scroller
	 */
	private LinearLayout pageIndicator;

	/**
	 * The button of the page indicator on which the user clicked.
	 */
	private ImageButton selectedPage;

	/**
	 * On Create Override of Activity
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.milan_lib_ui_gallery);

		// The Loc extra is required; its image list drives both the adapter and the page dots.
		currentLoc = getIntent().getExtras().getParcelable("com.zalsanix.milan.api.pojos.Loc");

		// If the layout has no title view, the exception is swallowed and the title stays unset.
		try {
			TextView mTitle = (TextView) findViewById(R.id.titleBarTitle);
			mTitle.setText(currentLoc.getName() + " " + getString(R.string.gallery));
		} catch (NullPointerException ne) {
		}

		imageGallery = (MilanGalleryScroller) findViewById(R.id.gallery_images_view);
		// The gallery and the page indicator share one touch listener, so touching either shows
		// the dots and restarts the hide timer.
		imageGallery.setOnTouchListener(onGalleryTouch);
		LocationGalleryImagesAdapter adapter = new LocationGalleryImagesAdapter(this, currentLoc.getImages(), true, true);
		imageGallery.setAdapter(adapter);
		imageGallery.setOnItemSelectedListener(onGalleryItemSelected);

		pageIndicator = (LinearLayout) findViewById(R.id.gallery_page_indicator);
		pageIndicator.setOnTouchListener(onGalleryTouch);

		LinearLayout.LayoutParams page_button_layout = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
		ImageButton page_dot = null;
		// Dots are added in image order, so child index i of pageIndicator matches gallery
		// position i. The tag keeps i as a string for onPageClick.
		for (int i = 0; i < currentLoc.getImages().size(); i++) {
			page_dot = new ImageButton(this);
			page_dot.setImageResource(R.drawable.gallery_page_dot);
			page_dot.setTag(String.valueOf(i));
			page_dot.setOnClickListener(onPageClick);
			page_dot.setBackgroundColor(Color.TRANSPARENT);
			page_dot.setId(i);
			pageIndicator.addView(page_dot, page_button_layout);
		}
		selectedPage = (ImageButton) pageIndicator.getChildAt(0);
		if (selectedPage != null)
			selectedPage.setImageResource(R.drawable.gallery_page_dot_selected);
		
		ImageButton homeButton = (ImageButton) findViewById(R.id.header_button_home);
		homeButton.setImageResource(R.drawable.back_arrow);

	}

	/**
	 * Listener variable when clicked on home button on the gallery view.
	 * 
	 * @param v
	 */
	public void onClickHome(View v) {
		this.finish();
	}

	/**
	 * Marks the page dot of the selected gallery item and restarts the hide timer of the page indicator.
	 */
	AdapterView.OnItemSelectedListener onGalleryItemSelected = new AdapterView.OnItemSelectedListener() {
		public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
			if (selectedPage != null)
				selectedPage.setImageResource(R.drawable.gallery_page_dot);
			// The gallery position is used directly as the dot's child index; this relies on the
			// one-dot-per-image order built in onCreate.
			selectedPage = (ImageButton) pageIndicator.getChildAt(position);
			selectedPage.setImageResource(R.drawable.gallery_page_dot_selected);
			resetTimer();
		}

		public void onNothingSelected(AdapterView<?> parent) {
		}
	};

	/**
	 * Does the necessary initialization actions when the paging buttons at the bottom of the gallery view are clicked to scroll the gallery to the respective position.
	 */
	View.OnClickListener onPageClick = new View.OnClickListener() {

		public void onClick(View v) {
			if (selectedPage != null)
				selectedPage.setImageResource(R.drawable.gallery_page_dot);
			selectedPage = (ImageButton) v;
			selectedPage.setImageResource(R.drawable.gallery_page_dot_selected);
			// Parses the index back from the dot's tag and scrolls the gallery there with
			// animation.
			imageGallery.setSelection(Integer.valueOf(selectedPage.getTag().toString()), true);
		}

	};

	/**
	 * Hides the header in landscape orientation and shows it otherwise.
	 */
	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);

		// This runs only when the manifest lets the activity handle orientation changes itself;
		// otherwise the activity is recreated instead.
		if (newConfig.orientation == Configuration.ORIENTATION_LANDSCAPE) {
			findViewById(R.id.locshow_header).setVisibility(View.GONE);
		} else {
			findViewById(R.id.locshow_header).setVisibility(View.VISIBLE);
		}
	}

	/**
	 * On touch listener over the gallery view; shows the page indicator on touch down and restarts the hide timer otherwise.
	 */
	View.OnTouchListener onGalleryTouch = new View.OnTouchListener() {
		public boolean onTouch(View v, MotionEvent event) {
			switch (event.getAction()) {
				case MotionEvent.ACTION_DOWN:
					// Before any selection has created a timer, touches are ignored. Afterwards, a
					// touch-down on hidden dots fades them in and holds them until the gesture
					// continues.
					if (countDownTimer == null)
						return false;
					else if (findViewById(R.id.sv_gallery_pages).getVisibility() != View.VISIBLE) { // check if hidden
						fadePageIndicator(false);
						stopTimer();
					}
					break;
				default:
					// Any other action, such as a move or lift, restarts the three-second
					// countdown to hiding the dots.
					resetTimer();
					break;
			}
			// Returning false leaves the event to the view, so the gallery still scrolls and the
			// dots stay clickable.
			return false;
		}
	};

	/**
	 * Reset the timer when the user clicks on the gallery view
	 */
	private void resetTimer() {
		// Cancelling the previous timer keeps only one fade-out pending at a time.
		if (countDownTimer != null)
			countDownTimer.cancel();
		// Only hidden dots with no fade-in running are faded in, so a move over shown dots, or
		// over dots already fading in, doesn't restart it.
		if (findViewById(R.id.sv_gallery_pages).getVisibility() == View.INVISIBLE && findViewById(R.id.sv_gallery_pages).getAnimation() == null) {
			fadePageIndicator(false);
		}
		// Uses a single 3000 ms interval, so onTick does no work and onFinish fades the dots out
		// after three seconds without interaction.
		countDownTimer = new CountDownTimer(3000, 3000) {

			@Override
			public void onTick(long millisUntilFinished) {
			}

			@Override
			public void onFinish() {
				fadePageIndicator(true);
			}
		};
		countDownTimer.start();
	}

	/**
	 * Stops the count down timer
	 */
	private void stopTimer() {
		if (countDownTimer == null)
			return;
		countDownTimer.cancel();
	}

	/**
	 * Fade in or fade out of the pager indicator when the user scrolls
	 * 
	 * @param out
	 */
	private void fadePageIndicator(boolean out) {
		final View sv_page_wrapper = findViewById(R.id.sv_gallery_pages);
		Animation fade;
		if (out) {
			fade = AnimationUtils.loadAnimation(this, android.R.anim.fade_out);
			fade.setAnimationListener(new Animation.AnimationListener() {

				public void onAnimationStart(Animation animation) {
				}

				public void onAnimationRepeat(Animation animation) {
				}

				public void onAnimationEnd(Animation animation) {
					// Visibility changes only once the animation ends. The INVISIBLE and VISIBLE
					// checks elsewhere see the old state while a fade is running.
					sv_page_wrapper.setVisibility(View.INVISIBLE);
				}
			});
			sv_page_wrapper.startAnimation(fade);
		} else {
			fade = AnimationUtils.loadAnimation(this, android.R.anim.fade_in);
			fade.setAnimationListener(new Animation.AnimationListener() {

				public void onAnimationStart(Animation animation) {
				}

				public void onAnimationRepeat(Animation animation) {
				}

				public void onAnimationEnd(Animation animation) {
					sv_page_wrapper.setVisibility(View.VISIBLE);
				}
			});
			sv_page_wrapper.startAnimation(fade);
		}
	}

}
