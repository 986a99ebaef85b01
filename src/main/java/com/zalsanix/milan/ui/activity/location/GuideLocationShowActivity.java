/*
 * Shows one guide entry passed in through the launching Intent, filling a title, address, phone,
 * website, description, update date and an image gallery, and hiding each part whose value is
 * empty or missing. onCreate looks up the views and reads the GuideLocation extra; onPostCreate
 * then fills them, wires the row clicks and prepends a scheme to the website URL, so later
 * browsing and sharing use that adjusted URL. The gallery keeps one page dot per image in step
 * with the selected image through the shared selectedPage field. A three-second CountDownTimer
 * fades the dot strip out after touches stop, and the next press fades it back in. Rows and header
 * buttons open the map, dialer or web viewer, and the share menu passes the URL to
 * FacebookShareActivity, TwitterAuthActivity or an ACTION_SEND email intent.
 */
package com.zalsanix.milan.ui.activity.location;

import android.app.Activity;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.view.Gravity;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnTouchListener;
import android.view.ViewGroup.LayoutParams;
import android.view.animation.Animation;
import android.view.animation.Animation.AnimationListener;
import android.view.animation.AnimationUtils;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemSelectedListener;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.zalsanix.milan.api.app.MilanApp;
import com.zalsanix.milan.api.assistants.EmailAssistant;
import com.zalsanix.milan.api.interfaces.IShareActivity;
import com.zalsanix.milan.api.pojo.GuideLocation;
import com.zalsanix.milan.ui.R;
import com.zalsanix.milan.ui.activity.facebook.FacebookShareActivity;
import com.zalsanix.milan.ui.activity.gallery.MilanGalleryScroller;
import com.zalsanix.milan.ui.activity.map.LocationsMapActivity;
import com.zalsanix.milan.ui.activity.twitter.TwitterAuthActivity;
import com.zalsanix.milan.ui.activity.web.WebSiteViewerActivity;
import com.zalsanix.milan.ui.adapters.LocationGalleryImagesAdapter;

import java.text.DateFormat;
import java.util.ArrayList;

/**
 * GuideLocationShowActivity.java
 * 
 * Handles display of Guide entries.
 */
public class GuideLocationShowActivity extends Activity implements IShareActivity
{

	/**
	 * Extras key under which the caller must put the Parcelable GuideLocation; onCreate reads it
	 * back with the same key.
	 */
	public static String GUIDE_LOCATION = "com.zalsanix.milan.api.pojos.GuideLocation";
	/**
	 * The entry being shown; its URL is rewritten in onPostCreate, and every click and share
	 * handler reads from it.
	 */
	private GuideLocation _currentGuideLocation;

	private TextView tv_table_value_address;
	private TextView tv_table_value_phone;

	private TextView tv_updated;
	private TextView tv_guide_description;
	private TextView tv_guide_title;

	private MilanGalleryScroller guide_gallery;
	private LinearLayout gallery_page_indicator;

	private RelativeLayout rl_row_address, rl_row_phone, rl_row_website;

	public void onClickHome(View target)
	{
		finish();
	}
	/**
	 * The page dot currently drawn as selected; onPageClick and onGalleryItemSelected both reset
	 * it to the plain dot before highlighting a new one, so only one dot looks selected at a time.
	 */
	private ImageButton selectedPage;
	/**
	 * Long-style date formatter in the app's locale from MilanApp, used for the "updated at" line.
	 */
	DateFormat df;

	/**
	 * Pending fade-out timer for the page indicator; null until the first resetTimer call, and
	 * replaced rather than reused on every reset.
	 */
	private CountDownTimer countDownTimer;

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		setContentView(R.layout.milan_lib_ui_layout_guide_location_show);

		df = DateFormat.getDateInstance(DateFormat.LONG, ((MilanApp) this.getApplication()).getAppLocale());

		Bundle bundle = getIntent().getExtras();
		// getParcelable returns null when the extra is absent; onPostCreate handles that case by
		// finishing.
		_currentGuideLocation = bundle.getParcelable(GUIDE_LOCATION);

		tv_guide_title = (TextView) findViewById(R.id.tvGuideTitle);
		tv_guide_description = (TextView) findViewById(R.id.tv_guide_description);
		tv_table_value_address = (TextView) findViewById(R.id.tv_table_value_address);
		tv_table_value_phone = (TextView) findViewById(R.id.tv_table_value_phone);

		tv_updated = (TextView) findViewById(R.id.tv_updated);

		gallery_page_indicator = (LinearLayout) findViewById(R.id.gallery_page_indicator);
		guide_gallery = (MilanGalleryScroller) findViewById(R.id.gallery_guide_images);

		// The map button is always wired and its container always shown, unlike the share button
		// below, which depends on the URL.
		findViewById(R.id.mapBttn).setOnClickListener(onButtonClick);

		findViewById(R.id.header_map_container).setVisibility(View.VISIBLE);

		// Only show share button if there is a URL to share
		if (!this._currentGuideLocation.get_url().contentEquals(""))
		{
			findViewById(R.id.header_button_share).setOnClickListener(onButtonClick);
			findViewById(R.id.header_share_container).setVisibility(View.VISIBLE);
		}

		((TextView) findViewById(R.id.titleBarTitle)).setText(R.string.title_guide);

		rl_row_address = (RelativeLayout) findViewById(R.id.rl_row_address);
		rl_row_phone = (RelativeLayout) findViewById(R.id.rl_row_phone);
		rl_row_website = (RelativeLayout) findViewById(R.id.rl_row_website);

		((ImageButton) findViewById(R.id.header_button_home)).setImageResource(R.drawable.back_arrow);
	}

	@Override
	protected void onPostCreate(Bundle savedInstanceState)
	{
		super.onPostCreate(savedInstanceState);

		// Runs after onCreate has looked up the views, so every field used here is already set;
		// each value is shown when non-empty and its row or view is hidden otherwise.
		if (_currentGuideLocation != null)
		{
			if (!_currentGuideLocation.getTitle().contentEquals(""))
			{
				tv_guide_title.setText(_currentGuideLocation.getTitle());
			}
			else
			{
				tv_guide_title.setVisibility(View.GONE);
			}

			if (!_currentGuideLocation.get_address1().contentEquals(""))
			{
				// Joins the parts as line one plus "city, state zip"; for example "1 Main St",
				// "Springfield", "IL", "62701" gives "1 Main St\nSpringfield, IL 62701". Only
				// address1 is tested, so empty city, state or zip still leave their separators.
				StringBuilder guideAddress = new StringBuilder(_currentGuideLocation.get_address1());
				guideAddress.append("\n");
				guideAddress.append(_currentGuideLocation.get_city());
				guideAddress.append(", ");
				guideAddress.append(_currentGuideLocation.get_state());
				guideAddress.append(" ");
				guideAddress.append(_currentGuideLocation.get_zip());
				rl_row_address.setOnClickListener(onButtonClick);
				tv_table_value_address.setText(guideAddress.toString());
			}
			else
			{
				rl_row_address.setVisibility(View.GONE);
			}

			if (!_currentGuideLocation.get_phone_number().contentEquals(""))
			{
				rl_row_phone.setOnClickListener(onButtonClick);
				tv_table_value_phone.setText(_currentGuideLocation.get_phone_number());
			}
			else
			{
				rl_row_phone.setVisibility(View.GONE);
			}

			if (!_currentGuideLocation.get_url().contentEquals(""))
			{
				rl_row_website.setOnClickListener(onButtonClick);
				if (!this._currentGuideLocation.get_url().toLowerCase().contains("http://")
						&& !this._currentGuideLocation.get_url().toLowerCase().contains("https://"))
				{
					// Writes the prefixed URL back into the entry, so the web viewer and all three
					// share methods see the scheme too.
					_currentGuideLocation.set_url("http://" + _currentGuideLocation.get_url());
				}
			}
			else
			{
				rl_row_website.setVisibility(View.GONE);
			}

			if (!_currentGuideLocation.get_description().contentEquals(""))
			{
				tv_guide_description.setText(_currentGuideLocation.get_description());
			}
			else
			{
				tv_guide_description.setVisibility(View.GONE);
			}

			if (_currentGuideLocation.get_updated_at() != null)
			{
				// Builds the localized "updated at" label, then ": ", then the date in long form
				// from df.
				tv_updated.setText(new StringBuilder(getString(R.string.updated_at)).append(": ")
						.append(df.format(_currentGuideLocation.get_updated_at())).toString());
			}
			else
			{
				tv_updated.setVisibility(View.GONE);
			}

			// setUpGallery relies on this check, since it highlights child 0 of the dot strip
			// without testing that one exists.
			if (!_currentGuideLocation.get_location_images().isEmpty())
			{
				setUpGallery();
			}
			else
			{
				// if there are no images, hide the gallery
				findViewById(R.id.rl_gallery_wrapper).setVisibility(View.GONE);
			}
		}
		else
		{

			// Without an entry there is nothing to display, so the activity closes.
			finish();
		}

	}

	/**
	 * Shared by the address row, phone row, website row, map button and share button; it tells
	 * them apart by view id. Rows only receive it when their value was non-empty.
	 */
	OnClickListener onButtonClick = new OnClickListener()
	{

		public void onClick(View v)
		{
			if (v.getId() == R.id.rl_row_address)
			{
				openMap();
			}
			else if (v.getId() == R.id.rl_row_phone)
			{
				String uri = "tel:" + _currentGuideLocation.get_phone_number();

				// ACTION_CALL places the call straight away instead of opening the dialer, which
				// needs the CALL_PHONE permission on the platform; the toast is shown right after
				// startActivity returns.
				Intent intent = new Intent(Intent.ACTION_CALL, Uri.parse(uri));

				startActivity(intent);

				Toast.makeText(getApplicationContext(), "About to dial: " + _currentGuideLocation.get_phone_number(),
						Toast.LENGTH_LONG).show();
			}
			else if (v.getId() == R.id.rl_row_website)
			{
				Intent intent = new Intent(GuideLocationShowActivity.this, WebSiteViewerActivity.class);
				intent.putExtra(WebSiteViewerActivity.URL, _currentGuideLocation.get_url());
				startActivity(intent);
			}
			else if (v.getId() == R.id.mapBttn)
			{
				openMap();
			}
			else if (v.getId() == R.id.header_button_share)
			{
				// Opens the menu built in onCreateOptionsMenu; onPrepareOptionsMenu still
				// suppresses it if the URL is empty.
				openOptionsMenu();
			}

		}
	};

	OnClickListener onPageClick = new OnClickListener()
	{

		// Each dot carries its index as a string tag, set in setUpGallery; parsing it back gives
		// the gallery position to move to, with animation.
		public void onClick(View v)
		{
			if (selectedPage != null)
			{
				selectedPage.setImageResource(R.drawable.gallery_page_dot);
			}

			selectedPage = ((ImageButton) v);
			selectedPage.setImageResource(R.drawable.gallery_page_dot_selected);

			guide_gallery.setSelection(Integer.valueOf(selectedPage.getTag().toString()), true);
		}
	};

	OnTouchListener onGalleryTouch = new OnTouchListener()
	{

		// A press fades the dot strip back in if the timer has already hidden it and holds the
		// timer off; any other action restarts the three-second countdown so the strip hides once
		// touches stop. Returning false lets the gallery and dots still handle the event
		// themselves.
		public boolean onTouch(View v, MotionEvent event)
		{
			switch (event.getAction())
			{
			case MotionEvent.ACTION_DOWN:
				// The visibility test means a press while the strip is visible leaves the running
				// timer alone.
				if ((countDownTimer != null) && (findViewById(R.id.sv_gallery_pages).getVisibility() != View.VISIBLE))
				{
					fadePageIndicator(false);
					stopTimer();
				}
				break;
			default:
				resetTimer();
				break;
			}
			return false;
		}
	};

	OnItemSelectedListener onGalleryItemSelected = new OnItemSelectedListener()
	{

		public void onItemSelected(AdapterView<?> parent, View row, int position, long id)
		{
			if (selectedPage != null)
			{
				selectedPage.setImageResource(R.drawable.gallery_page_dot);
			}

			// Maps the gallery position straight to the dot at that child index, which holds
			// because setUpGallery adds exactly one dot per image in image order.
			selectedPage = (ImageButton) gallery_page_indicator.getChildAt(position);
			selectedPage.setImageResource(R.drawable.gallery_page_dot_selected);

		}

		public void onNothingSelected(AdapterView<?> parent)
		{

		}
	};

	@Override
	public void onConfigurationChanged(Configuration newConfig)
	{
		super.onConfigurationChanged(newConfig);
	}

	/**
	 * Portrait puts the gallery below the title at a fixed height with the details shown;
	 * landscape makes the gallery fill the screen, hides the details and puts the entry name in
	 * the title bar. The fade timer is stopped first and restarted at the end, so the dot strip
	 * hides three seconds after the change. Exceptions in either branch are caught and only their
	 * message is written to standard error, leaving the layout partly changed.
	 */
	@SuppressWarnings("unused")
	private void adjustLayout(Configuration config)
	{
		stopTimer();

		switch (config.orientation)
		{
		case Configuration.ORIENTATION_PORTRAIT:
			// switch to vertical layout
			try
			{
				/**
				 * Reset the "Gallery Wrapper" layout
				 */
				RelativeLayout.LayoutParams layout = new RelativeLayout.LayoutParams(LayoutParams.FILL_PARENT,
						LayoutParams.WRAP_CONTENT);
				layout.addRule(RelativeLayout.BELOW, R.id.tvGuideTitle);
				findViewById(R.id.rl_gallery_wrapper).setLayoutParams(layout);

				/**
				 * Set the gallery as a fixed height of 235dp
				 */
				layout = new RelativeLayout.LayoutParams(LayoutParams.FILL_PARENT,
						(int) (235 * getResources().getDisplayMetrics().density));
				// The height is 235 dp converted to pixels with the screen density, e.g. 470 px at
				// density 2.0.
				findViewById(R.id.gallery_guide_images).setLayoutParams(layout);

				/**
				 * Default layout
				 */
				FrameLayout.LayoutParams sv_layout = new FrameLayout.LayoutParams(LayoutParams.FILL_PARENT,
						LayoutParams.WRAP_CONTENT);
				findViewById(R.id.rlGuideLayout).setLayoutParams(sv_layout);

				findViewById(R.id.lyGuideDetails).setVisibility(View.VISIBLE);

				// Description and update line are shown again only if they hold text.
				if (tv_guide_description.getText().length() > 0)
				{
					tv_guide_description.setVisibility(View.VISIBLE);
				}

				if (tv_updated.getText().length() > 0)
				{
					tv_updated.setVisibility(View.VISIBLE);
				}

				((TextView) findViewById(R.id.titleBarTitle)).setText(R.string.title_guide);
			}
			catch (Exception ex)
			{
				System.err.append(ex.getMessage());
			}

			break;

		case Configuration.ORIENTATION_LANDSCAPE:
			// switch to full-screen gallery layout
			try
			{
				RelativeLayout.LayoutParams layout = new RelativeLayout.LayoutParams(LayoutParams.FILL_PARENT,
						LayoutParams.FILL_PARENT);

				findViewById(R.id.rl_gallery_wrapper).setLayoutParams(layout);

				layout = new RelativeLayout.LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.FILL_PARENT);

				findViewById(R.id.gallery_guide_images).setLayoutParams(layout);

				FrameLayout.LayoutParams sv_layout = new FrameLayout.LayoutParams(LayoutParams.FILL_PARENT,
						LayoutParams.FILL_PARENT);
				findViewById(R.id.rlGuideLayout).setLayoutParams(sv_layout);

				findViewById(R.id.lyGuideDetails).setVisibility(View.GONE);
				tv_guide_description.setVisibility(View.GONE);
				tv_updated.setVisibility(View.GONE);

				((TextView) findViewById(R.id.titleBarTitle)).setText(_currentGuideLocation.get_name());
			}
			catch (Exception ex)
			{
				System.err.append(ex.getMessage());
			}

			break;

		default:
			break;
		}

		resetTimer();
	}

	@Override
	protected void onResume()
	{
		super.onResume();
	}

	/**
	 * Binds the images to the gallery and builds the dot strip, then highlights the first dot and
	 * starts the fade timer. Any exception here is caught and only its message printed, leaving
	 * the gallery as far as it got.
	 */
	private void setUpGallery()
	{
		try
		{
			LocationGalleryImagesAdapter galleryAdapter = new LocationGalleryImagesAdapter(this,
					_currentGuideLocation.get_location_images(), false, true);
			guide_gallery.setAdapter(galleryAdapter);
			guide_gallery.setOnItemSelectedListener(onGalleryItemSelected);
			guide_gallery.setOnTouchListener(onGalleryTouch);

			for (int i = 0; i < _currentGuideLocation.get_location_images().size(); i++)
			{
				ImageButton page_dot = new ImageButton(this);
				page_dot.setImageResource(R.drawable.gallery_page_dot);
				// The tag holds the index as text for onPageClick, and the same index is used as
				// the view id.
				page_dot.setTag(String.valueOf(i));
				page_dot.setOnClickListener(onPageClick);
				// Dots share the gallery's touch listener, so pressing a dot also brings the strip
				// back and restarts the fade timer.
				page_dot.setOnTouchListener(onGalleryTouch);

				page_dot.setBackgroundColor(Color.TRANSPARENT);
				page_dot.setId(i);

				LinearLayout.LayoutParams layout = new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT,
						LayoutParams.WRAP_CONTENT);

				layout.gravity = Gravity.CENTER_VERTICAL;

				gallery_page_indicator.addView(page_dot, layout);
			}

			selectedPage = ((ImageButton) gallery_page_indicator.getChildAt(0));
			selectedPage.setImageResource(R.drawable.gallery_page_dot_selected);

			resetTimer();

		}
		catch (Exception ex)
		{
			System.err.append(ex.getMessage());
		}
	}

	private void openMap()
	{
		Intent intent = new Intent(this, LocationsMapActivity.class);
		ArrayList<GuideLocation> locList = new ArrayList<GuideLocation>();
		locList.add(_currentGuideLocation);
		// The map screen gets a one-item list holding this entry under the key it reads, plus the
		// entry title as the map title.
		intent.putParcelableArrayListExtra("com.zalsanix.milan.m_guide_locs", locList);
		intent.putExtra("MapTitle", _currentGuideLocation.getTitle());

		startActivity(intent);
	}

	private void resetTimer()
	{
		if (countDownTimer != null)
			countDownTimer.cancel();

		// Countdown and interval are both 3000 ms, so onTick does no work and only onFinish
		// matters; cancelling the old timer first keeps at most one fade-out pending.
		countDownTimer = new CountDownTimer(3000, 3000)
		{

			public void onTick(long millisUntilFinished)
			{
			}

			public void onFinish()
			{
				fadePageIndicator(true);
			}
		};

		countDownTimer.start();
	}

	/**
	 * Cancels without clearing the field, so the touch handler's null check still sees a timer
	 * afterwards.
	 */
	private void stopTimer()
	{
		if (countDownTimer != null)
			countDownTimer.cancel();
	}

	/**
	 * true fades the strip out with the platform fade_out animation and false fades it in with
	 * fade_in; visibility is only changed in onAnimationEnd.
	 */
	private void fadePageIndicator(boolean out)
	{
		final View sv_page_wrapper = findViewById(R.id.sv_gallery_pages);
		if (out)
		{
			Animation fadeout = AnimationUtils.loadAnimation(this, android.R.anim.fade_out);
			fadeout.setAnimationListener(new AnimationListener()
			{

				public void onAnimationStart(Animation animation)
				{
				}

				public void onAnimationRepeat(Animation animation)
				{
				}

				public void onAnimationEnd(Animation animation)
				{
					// INVISIBLE keeps the strip's space in the layout, and it is the state the
					// touch handler tests to decide whether to fade back in.
					sv_page_wrapper.setVisibility(View.INVISIBLE);
				}
			});
			sv_page_wrapper.startAnimation(fadeout);
		}
		else
		{
			Animation fadein = AnimationUtils.loadAnimation(this, android.R.anim.fade_in);
			fadein.setAnimationListener(new AnimationListener()
			{

				public void onAnimationStart(Animation animation)
				{
				}

				public void onAnimationRepeat(Animation animation)
				{
				}

				public void onAnimationEnd(Animation animation)
				{
					sv_page_wrapper.setVisibility(View.VISIBLE);

				}
			});
			sv_page_wrapper.startAnimation(fadein);
		}
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu)
	{
		MenuInflater inflater = getMenuInflater();

		inflater.inflate(R.menu.milan_lib_ui_share_menu, menu);

		return true;
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu)
	{
		// Returning false keeps the menu from showing when there is no URL, matching the share
		// button that onCreate leaves hidden in that case.
		if (this._currentGuideLocation.get_url().contentEquals(""))
			return false;
		else
			return super.onPrepareOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		// Items handled here return true; anything else goes to the default handling.
		boolean retVal = true;

		int itemId = item.getItemId();
		if (itemId == R.id.facebook)
		{
			shareViaFacebook();
		}
		else if (itemId == R.id.twitter)
		{
			shareViaTwitter();
		}
		else if (itemId == R.id.email)
		{
			shareViaEmail();
		}
		else
		{
			retVal = super.onOptionsItemSelected(item);
		}
		return retVal;
	}


	@Override
	public void shareViaFacebook()
	{
	
		String currentUrl = this._currentGuideLocation.get_url();
		
		final Bundle facebookParams = new Bundle();
		
		// The share screen receives only the URL, under the "facebook.attachment" key.
		facebookParams.putString("facebook.attachment", currentUrl);

		Intent intent = new Intent(this, FacebookShareActivity.class);
		intent.putExtras(facebookParams);
		
		startActivity(intent);
	}

	@Override
	public void shareViaTwitter()
	{
		String tweetText = _currentGuideLocation.getTitle() + ": " + this._currentGuideLocation.get_url();

		final Bundle twitterParams = new Bundle();
		twitterParams.putString("content.to.tweet", tweetText);

		Intent intent = new Intent(GuideLocationShowActivity.this, TwitterAuthActivity.class);
		intent.putExtras(twitterParams);

		startActivity(intent);
	}

	@Override
	public void shareViaEmail()
	{
		String currentUrl = this._currentGuideLocation.get_url();

		// The composed body is only sent when the URL is non-blank after trimming; otherwise the
		// fixed text below replaces it, while the subject is always the entry title.
		String message = EmailAssistant.composeShareEmail(currentUrl, _currentGuideLocation.getTitle(),
				getResources().getString(R.string.app_name), getResources().getString(R.string.android_app),
				getResources().getString(R.string.download_the_app_at), getString(R.string.configurable_campaign_id));

		Intent intent = new Intent(android.content.Intent.ACTION_SEND);
		intent.putExtra(Intent.EXTRA_SUBJECT, _currentGuideLocation.getTitle());
		intent.setType("text/html");

		if ((currentUrl != null) && (!currentUrl.trim().equalsIgnoreCase("")))
			intent.putExtra(Intent.EXTRA_TEXT, message);
		else
			intent.putExtra(Intent.EXTRA_TEXT, "nothing to share");

		startActivity(intent);
	}
}
