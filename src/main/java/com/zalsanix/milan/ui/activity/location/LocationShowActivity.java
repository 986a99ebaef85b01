/*
 * Shows one location passed in by the launching intent: its name, address, phone, payment types,
 * photo, limited-time offers and a row of actions. onCreate reads the Loc parcelable once into
 * currentLoc, fills the text views, and then sets up the buttons. The gallery, website and about
 * buttons are wired only when the location has data for them, and hidden otherwise. Every click
 * listener later reads that same currentLoc. Offer clicks are tracked with a login name and
 * password read from string resources before the offer opens, and the photo loads asynchronously
 * behind a progress indicator.
 */
package com.zalsanix.milan.ui.activity.location;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.imageloader.ImageLoader;
import com.zalsanix.milan.api.animations.ImageViewFadeInTask;
import com.zalsanix.milan.api.pojo.Loc;
import com.zalsanix.milan.api.pojo.Offer;
import com.zalsanix.milan.api.utils.TrackUtil;
import com.zalsanix.milan.api.utils.UrlUtil;
import com.zalsanix.milan.ui.R;
import com.zalsanix.milan.ui.activity.feedback.FeedbackActivity;
import com.zalsanix.milan.ui.activity.gallery.GalleryShowActivity;
import com.zalsanix.milan.ui.activity.map.LocationsMapActivity;
import com.zalsanix.milan.ui.activity.offer.OfferShowActivity;
import com.zalsanix.milan.ui.activity.photo.PhotoShareActivity;
import com.zalsanix.milan.ui.activity.web.WebSiteViewerActivity;
import com.zalsanix.milan.ui.adapters.LimitedTimeOfferAdapter;
import com.zalsanix.milan.ui.objects.MainMenuActivity;

import java.util.ArrayList;

public class LocationShowActivity extends MainMenuActivity {
	private final String MY_DEBUG_TAG = "MilanMarketplaceDebugTag";
	/**
	 * Created only when the location has at least one offer, so it stays null for locations
	 * without offers.
	 */
	private LimitedTimeOfferAdapter offerAdapter; 
	public ImageLoader imageLoader;
	/**
	 * Request code checked in onActivityResult: a child that returns with this code and RESULT_OK
	 * closes this screen as well.
	 */
	private final int RADIUS_SELECT = 1;
	/**
	 * Filled from string resources in onCreate before any listener can fire, so the offer tracking
	 * call always sees the configured values rather than these empty defaults.
	 */
	private String loginName = "";
	private String loginPassword = "";
	private Loc currentLoc;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.milan_lib_ui_layout_location_show_images);

		Intent intent = getIntent();
		// Precondition: the launching intent must carry a Loc under this key, because every step
		// below and every listener dereferences currentLoc.
		currentLoc = intent.getExtras().getParcelable("com.zalsanix.milan.api.pojos.Loc");


		Button btnGallery = (Button)findViewById(R.id.locshow_button_gallery);
		// A null image list and an empty one are treated the same way: the gallery button is
		// removed from the layout.
		if (currentLoc.getImages() != null && currentLoc.getImages().size() > 0) 
		{
			btnGallery.setOnClickListener(new View.OnClickListener(){
				public void onClick(View v) {
					Bundle bundle = new Bundle();
					bundle.putParcelable("com.zalsanix.milan.api.pojos.Loc", currentLoc);
					Intent intent = new Intent(LocationShowActivity.this, GalleryShowActivity.class);
					intent.putExtras(bundle);
					startActivity(intent);
				}
			});

		}
		else
		{
			btnGallery.setVisibility(View.GONE);
		}
		
		loginName = getResources().getString(R.string.configurable_login_name);
		loginPassword = getResources().getString(R.string.configurable_login_password);

		((TextView)findViewById(R.id.locshow_name)).setText(currentLoc.getName());
		((TextView)findViewById(R.id.locshow_address1)).setText(currentLoc.getAddress1());
        // For "en" the line reads city, the comma string, a space, state, a space, zip; for "ja"
        // it is state, a space, city. Any other locale leaves the view as the layout defines it.
        if(getString(R.string.configurable_locale).contentEquals("en")) {
            ((TextView)findViewById(R.id.locshow_citystatezip)).setText(currentLoc.getCity() + getString(R.string.comma) + " " + currentLoc.getState() + " " + currentLoc.getZip());
        }
        else if (getString(R.string.configurable_locale).contentEquals("ja")) {
            ((TextView)findViewById(R.id.locshow_citystatezip)).setText(currentLoc.getState() + " " + currentLoc.getCity());
        }
		((TextView)findViewById(R.id.locshow_phonenumber)).setText(currentLoc.getFormatted_phone_number());
		((TextView)findViewById(R.id.locshow_paymenttypes)).setText(currentLoc.getPayment_types());

		
		TextView titleText = (TextView)findViewById(R.id.titleBarTitle);			
		titleText.setText(currentLoc.getName());
		View headerMap = findViewById(R.id.header_map_container);
		headerMap .setVisibility(View.GONE);
		// These header containers are made visible here, before the photo-share and feedback flags
		// are checked further down, so that a "true" flag can still hide them.
		findViewById(R.id.header_photo_container).setVisibility(View.VISIBLE);
		findViewById(R.id.header_feedback_container).setVisibility(View.VISIBLE);
		
		
		ListView offerlist = (ListView)findViewById(R.id.locshow_offerlistview);			
		// Without offers no adapter is set, and the list shows nothing.
		if(currentLoc.getOffers()!=null && currentLoc.getOffers().size()>0){

			offerAdapter = new LimitedTimeOfferAdapter(this, R.layout.milan_lib_ui_list_item_limited_time_offer, currentLoc.getOffers(), true);
			offerlist.setAdapter(offerAdapter);	

			offerlist.setOnItemClickListener(new AdapterView.OnItemClickListener() {
				@Override
				public void onItemClick(AdapterView<?> parent, View view, int position,
						long id) {
					
					// The offer is reported through TrackUtil first, using the API URL, the login
					// credentials and the campaign id, and only then opened in OfferShowActivity,
					// which receives it as a Serializable extra under the Offer key.
					Offer clickedOffer = (Offer) offerlist.getAdapter().getItem((int) id);
					TrackUtil trackUtil = new TrackUtil();
					trackUtil.trackOfferClick(UrlUtil.getApiUrl(LocationShowActivity.this), loginName, loginPassword, clickedOffer, getString(R.string.configurable_campaign_id), LocationShowActivity.this);

					Bundle bundle = new Bundle();
					bundle.putSerializable("com.zalsanix.milan.api.pojos.Offer", clickedOffer);
					Intent intent = new Intent(LocationShowActivity.this, OfferShowActivity.class);
					intent.putExtras(bundle);
					startActivity(intent);
				}
			});

		}

		String photoUrl = currentLoc.getPhoto();
		if(photoUrl != null && !photoUrl.contentEquals("")) {
			imageLoader = new ImageLoader();
			ImageView photoViewImage = (ImageView)findViewById(R.id.locshow_photo);
			if(!photoUrl.toLowerCase().contains("http://") && !photoUrl.toLowerCase().contains("https://"))
				photoUrl = UrlUtil.getApiUrl(LocationShowActivity.this)+photoUrl;
			// Until the bind finishes, the photo view is fully transparent and shows the default
			// drawable. This is set before the bind, so a bind that finishes at once is not undone.
			// onImageLoaded passes the view to the fade-in task. onImageError shows the default
			// drawable again at full alpha.
			photoViewImage.setAlpha(0);
			photoViewImage.setImageResource(R.drawable.milan_lib_ui_location_default_medium);
			findViewById(R.id.pbLoader).setVisibility(View.VISIBLE);
			ImageLoader.BindResult bindResult = imageLoader.bind(photoViewImage, photoUrl, new ImageLoader.Callback() {
				@Override public void onImageLoaded(ImageView imageView, String url) {					
					ImageViewFadeInTask imageViewFadeInTask = new ImageViewFadeInTask();
					imageViewFadeInTask.execute(imageView);
					// The progress indicator is looked up through the image view's parent, so
					// pbLoader must stay a sibling of locshow_photo in the layout for this lookup
					// to find it.
					View view = (View) imageView.getParent();
					view.findViewById(R.id.pbLoader).setVisibility(View.INVISIBLE);
				}
				@Override public void onImageError(ImageView imageView, String url, Throwable error) {	
					View view = (View) imageView.getParent();
					view.findViewById(R.id.pbLoader).setVisibility(View.INVISIBLE);
					imageView.setImageResource(R.drawable.milan_lib_ui_location_default_medium);
					imageView.setAlpha(255);
				}
			});

			// Logs the bind outcome under the debug tag.
			Log.i(MY_DEBUG_TAG, bindResult.toString());
		}


		Button website = (Button)findViewById(R.id.locshow_button_website);
		// A null URL and an empty one both hide the website button; otherwise the URL is handed to
		// the in-app viewer as the "url" extra.
		if(currentLoc.getUrl()!=null && currentLoc.getUrl().length()!= 0){
			website.setOnClickListener(new View.OnClickListener(){
				@Override
				public void onClick(View v) {
					Intent websiteIntent = new Intent(LocationShowActivity.this,WebSiteViewerActivity.class);
					websiteIntent.putExtra("url",currentLoc.getUrl());
					startActivity(websiteIntent);
				}
			});
		}
		else{
			website.setVisibility(View.GONE);
		}

		TextView number = (TextView)findViewById(R.id.locshow_phonenumber);		
		number.setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View v) {
				
				// ACTION_CALL places the call directly instead of opening the dialer. The number
				// is trimmed, so " 555 1234 " becomes "tel:555 1234".
				String completeNumber = "tel:" + currentLoc.getFormatted_phone_number().trim();
				Intent intent = new Intent(android.content.Intent.ACTION_CALL,   Uri.parse(completeNumber));
				startActivity(intent); 

				// The toast is raised after startActivity and shows the untrimmed number.
				Toast.makeText(getApplicationContext(), getString(R.string.about_to_dial)+": " + currentLoc.getFormatted_phone_number(), Toast.LENGTH_LONG).show();
			} 
		});

		Button desc = (Button)findViewById(R.id.locshow_button_about);
		if(currentLoc.getDescription()!=null && currentLoc.getDescription().length()!= 0){
			desc.setOnClickListener(new View.OnClickListener(){
				@Override
				public void onClick(View v) {
					
					AlertDialog.Builder dialog = new AlertDialog.Builder(LocationShowActivity.this);
					String message = "";
					// Each "; " and then each remaining ";" in the hours becomes a line break, so
					// "Mon 9-5; Tue 9-6;Wed 9-4" shows as three lines under the hours heading.
					if(currentLoc.getHours_of_operation() != null && currentLoc.getHours_of_operation().length() > 0) {
						message += getString(R.string.hours) + "\n" + currentLoc.getHours_of_operation().replace("; ", "\n").replaceAll(";", "\n") + "\n";
					}
					// The title is left out when the locale string is "ja" or the app name matches
					// this exact string; in those cases the hours and description carry all the
					// text.
					if (getString(R.string.locale).contentEquals("ja") || getString(R.string.app_name).contentEquals("旅マルシェ")) {
						// ja doesn't use a dialog title, just put all text into the body
					} else {
						dialog.setTitle(getString(R.string.locshow_buttontext_about));
					}
					message += currentLoc.getDescription() ;
					
					dialog.setMessage(message);
					// The listener does nothing itself; pressing the button still dismisses the
					// dialog, because AlertDialog buttons close it by default.
					dialog.setNegativeButton(getString(R.string.go_back), new DialogInterface.OnClickListener() {

						public void onClick(DialogInterface dialogInterface, int which) {}
					} );
				
					dialog.show();
				}
			});
		}
		else{
			desc.setVisibility(View.GONE);
		}

		Button map = (Button)findViewById(R.id.locshow_button_mapit);
		map.setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View v) {
				Intent intent = new Intent(LocationShowActivity.this,LocationsMapActivity.class);
				ArrayList<Loc> locList = new ArrayList<Loc>();
				// The map activity takes a list extra, so the location is wrapped in a one-element
				// list, and the map shows only this location, titled with its name.
				locList.add(currentLoc);
				intent.putParcelableArrayListExtra("com.zalsanix.milan.m_locs", locList);
				intent.putExtra("MapTitle", currentLoc.getName());
				startActivity(intent);
			}
		});
		
		// The flag is compared without regard to case, so "True" also hides the photo-share
		// header; any other value wires the button to PhotoShareActivity with the Loc attached.
		if(getString(R.string.dissablePhotoShare).equalsIgnoreCase("true")) {
			findViewById(R.id.header_photo_container).setVisibility(View.GONE);
		} else {
			findViewById(R.id.header_button_photo).setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					Intent intent = new Intent(LocationShowActivity.this, PhotoShareActivity.class);
					intent.putExtra("com.zalsanix.milan.api.pojos.Loc",currentLoc);
					startActivity(intent);
				}
			});
		}
			
		// Same rule as the photo-share flag; when the flag is not set, FeedbackActivity receives
		// the Loc under the same key the gallery uses.
		if(getString(R.string.dissableFeedback).equalsIgnoreCase("true")) {
			findViewById(R.id.header_feedback_container).setVisibility(View.GONE);
		} else {
			findViewById(R.id.header_button_feedback).setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					Intent intent = new Intent(LocationShowActivity.this, FeedbackActivity.class);
					intent.putExtra("com.zalsanix.milan.api.pojos.Loc", currentLoc);
					startActivity(intent);
				}
			});
		}
		ImageButton homeButton = (ImageButton) findViewById(R.id.header_button_home);
		// The home icon is swapped for a back arrow, because onClickHome closes this screen rather
		// than navigating home.
		homeButton.setImageResource(R.drawable.back_arrow);
			
	}
	
	public void onClickHome(View v) {
		// Finishing returns the user to whichever activity launched this one.
		finish();
	}

	@Override
	public void onClickMenu(View v) {
		// Opens the options menu handled by the superclass; onOptionsItemSelected below only
		// delegates to it.
		openOptionsMenu();
	}		

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		return super.onOptionsItemSelected(item);
	} 

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Any other request code, or a cancelled result, leaves this screen open.
		if(requestCode == RADIUS_SELECT){
			if(resultCode == RESULT_OK) { 
				finish();
			}
		}
	}
}
