/*
 * Fills a detail screen from the NewsEvent passed in. The headline and text are always shown, the
 * dates only when set, the picture only when an address is given, and the places section only when
 * the item has locations. The picture loads asynchronously and fades in once it arrives. The
 * places row and the map button both open LocationsMapActivity with the item's locations and
 * headline.
 */
package com.zalsanix.milan.ui.activity.offer;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import com.google.android.imageloader.ImageLoader;
import com.zalsanix.milan.api.animations.ImageViewFadeInTask;
import com.zalsanix.milan.api.app.MilanApp;
import com.zalsanix.milan.api.pojo.BasicLocation;
import com.zalsanix.milan.api.pojo.NewsEvent;
import com.zalsanix.milan.api.utils.UrlUtil;
import com.zalsanix.milan.ui.R;
import com.zalsanix.milan.ui.activity.map.LocationsMapActivity;

import java.text.DateFormat;

/**
 * Displays one news or event item: title, picture, dates, text and places.<br/>
 * <br/>
 * The NewsEvent is passed through intent named {@link #NEWS_EVENT_OBJ}
 */
public class OfferActivityShowActivity extends Activity {

	public static final String NEWS_EVENT_OBJ = "com.zalsanix.milan.api.pojos.NewsEvent";

	/**
	 * Set in onCreate and read later by onMapClick.
	 */
	private NewsEvent currentNewsEvent;

	public void onClickHome(View v) {
		this.finish();
	}

	/**
	 * On Create Override of Activity
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.milan_lib_ui_layout_offer_activity_show);

		// The extra must be present, because the rest of onCreate dereferences the result.
		currentNewsEvent = (NewsEvent) getIntent().getExtras().get(NEWS_EVENT_OBJ);
		// Dates use the app's own locale in LONG style, not the device default.
		DateFormat df = DateFormat.getDateInstance(DateFormat.LONG, ((MilanApp) getApplication()).getAppLocale());

		((TextView) findViewById(R.id.titleBarTitle)).setText(R.string.title_news_events);
		((ImageButton) findViewById(R.id.header_button_home)).setImageResource(R.drawable.back_arrow);

		((TextView) findViewById(R.id.tv_news_event_title)).setText(currentNewsEvent.get_headline());
		((TextView) findViewById(R.id.tv_news_event_description)).setText(currentNewsEvent.get_details());
		// The starts and ends strings are joined directly to the formatted date, so any spacing
		// must already be in the strings.
		if (currentNewsEvent.get_active_start_date() != null)
			((TextView) findViewById(R.id.tv_table_value_start_time)).setText(getString(R.string.starts) + df.format(currentNewsEvent.get_active_start_date()));
		if (currentNewsEvent.get_active_end_date() != null)
			((TextView) findViewById(R.id.tv_table_value_end_time)).setText(getString(R.string.ends) + df.format(currentNewsEvent.get_active_end_date()));

		ImageView image = (ImageView) findViewById(R.id.img_news_event_image);
		String url = currentNewsEvent.get_image_url();
		if (url != null && url.length() > 0) {
			// Relative addresses are on the API server.
			if (!url.toLowerCase().contains("http://") && !url.toLowerCase().contains("https://"))
				url = UrlUtil.getApiUrl(this) + url;
			// The load callback makes the view visible and starts the fade. An error leaves the
			// view hidden and transparent.
			new ImageLoader().bind(image, url, new ImageLoader.Callback() {
				public void onImageLoaded(ImageView imageView, String url) {
					imageView.setVisibility(View.VISIBLE);
					new ImageViewFadeInTask().execute(imageView);
				}

				public void onImageError(ImageView imageView, String url, Throwable error) {
				}
			});
			// Alpha 0 keeps the picture invisible until the fade-in task raises it.
			image.setAlpha(0);
		}

		// Every place of the item, one address a line; a tap shows them on the map screen.
		if (currentNewsEvent.get_locations() != null && !currentNewsEvent.get_locations().isEmpty()) {
			// Two places give two lines joined by one newline, with no trailing newline.
			StringBuilder places = new StringBuilder();
			for (BasicLocation place : currentNewsEvent.get_locations()) {
				if (places.length() > 0)
					places.append("\n");
				places.append(place.get_address1()).append(", ").append(place.get_city()).append(", ").append(place.get_state())
						.append(" ").append(place.get_zip());
			}
			((TextView) findViewById(R.id.tv_table_value_address)).setText(places.toString());
			// The address row and map header keep their layout state unless the item has at least
			// one place.
			findViewById(R.id.rl_row_address).setVisibility(View.VISIBLE);
			findViewById(R.id.rl_row_address).setOnClickListener(onMapClick);
			findViewById(R.id.mapBttn).setOnClickListener(onMapClick);
			findViewById(R.id.header_map_container).setVisibility(View.VISIBLE);
		}
	}

	View.OnClickListener onMapClick = new View.OnClickListener() {
		public void onClick(View v) {
			Intent intent = new Intent(OfferActivityShowActivity.this, LocationsMapActivity.class);
			// The item's own location list is passed on, so the map screen shows exactly these
			// places, with the headline as its title.
			intent.putParcelableArrayListExtra("com.zalsanix.milan.m_basic_locs", currentNewsEvent.get_locations());
			intent.putExtra("MapTitle", currentNewsEvent.get_headline());
			startActivity(intent);
		}
	};

}
