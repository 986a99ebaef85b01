/*
 * Shows one offer passed in the launching Intent, fills the detail views from it, and lets the
 * user save it to a coupon book in SharedPreferences, rate it, or share it. onCreate reads the
 * serialized Offer and the configurable login, campaign and locale strings that the click handlers
 * and share methods use later. onResume hides the add-to-coupon-book control once the offer's id
 * is stored. The share button builds a MilanSelectDialog whose listener, shareItemSelect, picks a
 * share method by list position; each share method first posts a share registration, then starts a
 * Facebook, Twitter or email activity.
 */
package com.zalsanix.milan.ui.activity.offer;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.text.Html;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.imageloader.ImageLoader;
import com.zalsanix.milan.api.animations.ImageViewFadeInTask;
import com.zalsanix.milan.api.app.MilanApp;
import com.zalsanix.milan.api.assistants.EmailAssistant;
import com.zalsanix.milan.api.assistants.OfferShareTwitterTweetAssistant;
import com.zalsanix.milan.api.assistants.OfferShowFacebookAssistant;
import com.zalsanix.milan.api.assistants.OfferShowRatingAssistant;
import com.zalsanix.milan.api.assistants.OfferShowShareRegistrationAssistant;
import com.zalsanix.milan.api.interfaces.IShareActivity;
import com.zalsanix.milan.api.managers.FavoriteOffersListManager;
import com.zalsanix.milan.api.pojo.Offer;
import com.zalsanix.milan.api.utils.UrlUtil;
import com.zalsanix.milan.ui.R;
import com.zalsanix.milan.ui.activity.facebook.FacebookShareActivity;
import com.zalsanix.milan.ui.activity.twitter.TwitterAuthActivity;
import com.zalsanix.milan.ui.objects.MainMenuActivity;
import com.zalsanix.milan.ui.objects.MilanSelectDialog;

import java.text.DateFormat;

public class OfferShowActivity extends MainMenuActivity implements IShareActivity {
	
	/**
	 * The launching Intent must carry this as a Serializable extra under the key read in onCreate,
	 * because every handler and share method dereferences it.
	 */
	private Offer currentOffer;
	/**
	 * Long-style date format in the app's locale, used only for the expiry line.
	 */
	DateFormat df;
	/**
	 * In the coupon book both key and value are the offer id as a string, so contains(id) tells
	 * whether an offer is saved.
	 */
	SharedPreferences.Editor editor;
	SharedPreferences    sharedPreferences;
	
	/**
	 * These four are filled from string resources in onCreate and passed to the rating and
	 * share-registration calls.
	 */
	private String loginName="";
	private String loginPassword="";
    private String campaignId="";
    private String locale="";
	
	public void onClickHome(View v) {
		finish();
	}
	
	public void onClickMenu(View v) {
		openOptionsMenu();
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.milan_lib_ui_layout_details_offer_show);
		
	    // The application object must be a MilanApp, or this cast throws.
	    df = DateFormat.getDateInstance(DateFormat.LONG, ((MilanApp) getApplication()).getAppLocale());
		
		sharedPreferences = getApplication().getSharedPreferences(MilanApp.MILAN_COUPON_BOOK, MODE_PRIVATE);
	    editor = sharedPreferences.edit();
		
		currentOffer = (Offer) this.getIntent().getExtras().getSerializable("com.zalsanix.milan.api.pojos.Offer");

		loginName = getResources().getString(R.string.configurable_login_name);
	    loginPassword = getResources().getString(R.string.configurable_login_password);
	    campaignId = getResources().getString(R.string.configurable_campaign_id);
	    locale = getResources().getString(R.string.configurable_locale);

		
		((TextView)findViewById(R.id.offershow_headline)).setText(currentOffer.getHeadline());
		((TextView)findViewById(R.id.offershow_subheading)).setText(currentOffer.getSubheading());
		((TextView)findViewById(R.id.offershow_details)).setText(currentOffer.getDetails());
        // Any exception while building the expiry text is caught and ignored, so the view keeps
        // its layout text and the screen still loads.
        try{
        ((TextView)findViewById(R.id.offershow_expires)).setText(getString(R.string.offer_show_expires_text) + ": " + df.format(currentOffer.getActive_end_date()));
        }catch(Exception e){}
		((TextView)findViewById(R.id.offershow_couponcode)).setText(currentOffer.getOffercode());
		((TextView)findViewById(R.id.timeleftvalue)).setText(currentOffer.getTime_left());
		
		((TextView)findViewById(R.id.titleBarTitle)).setText("");	
		
		// The coupon book feature is on only when this resource is exactly "true".
		if(getString(R.string.uses_coupon_book).contentEquals("true")){
	    	findViewById(R.id.header_add_offer_container).setVisibility(View.VISIBLE);
		findViewById(R.id.header_button_add_offer).setOnClickListener(new View.OnClickListener(){
				public void onClick(View v){
					// Guards against duplicates: if the id is already a key, nothing is written
					// and only a long toast is shown.
					if( sharedPreferences.contains(String.valueOf( currentOffer.getId()) ) == false ){
						editor.putString(String.valueOf(currentOffer.getId()), String.valueOf(currentOffer.getId()));
						editor.commit();
						Toast.makeText(getApplicationContext(), R.string.coupon_added_offer, Toast.LENGTH_SHORT).show();
						// Hides just the button after a save; onResume hides the whole container
						// when the screen is shown again.
						v.setVisibility(View.GONE);
						FavoriteOffersListManager favOfferListMan = FavoriteOffersListManager.getInstance(getApplication(), null);
						// Passes every stored id and their count, so the favorites manager is
						// given the whole coupon book, not just the new offer.
						favOfferListMan.startLoadingFavoriteOffers(sharedPreferences.getAll().values().toArray(), 1 ,  sharedPreferences.getAll().size());
					}else{
						Toast.makeText(getApplicationContext(), R.string.coupon_already_has_offer, Toast.LENGTH_LONG).show();
					}
					
				}
				});
	    }
		
		Button header_share = (Button) findViewById(R.id.header_button_share);
		findViewById(R.id.header_share_container).setVisibility(View.VISIBLE);
		
		
		// The time-limited block stays visible only when getTimed() is exactly "true"; null or any
		// other value hides it.
		if(currentOffer.getTimed() == null ||
		        	!currentOffer.getTimed().equals("true")){
		        findViewById(R.id.RelativeLayoutTimeLimited).setVisibility(View.GONE);
		}
		
		String offerImageUrl = currentOffer.getImageurl();
		// No image is loaded when the URL is null, empty, or contains "missing.png".
		if (offerImageUrl != null && offerImageUrl.length() > 0 &&
		        			!offerImageUrl.contains("missing.png"))
		{
		    ImageView photo = (ImageView) this.findViewById(R.id.offershow_image);

		    ImageLoader offerImageLoader = new ImageLoader();

		  // The scheme check ignores case; a relative path such as "/img/a.jpg" becomes
		  // getApiUrl(this) + "/img/a.jpg".
		  if(offerImageUrl.toLowerCase().contains("http://") == false && offerImageUrl.toLowerCase().contains("https://") == false) offerImageUrl = UrlUtil.getApiUrl(this) + offerImageUrl;
		    offerImageLoader.bind(photo, offerImageUrl, new ImageLoader.Callback() {

		                public void onImageError(ImageView imageView, String url, Throwable error) {
		                   Toast.makeText(getApplicationContext(),"Error Loading Image: " + error.getMessage(),Toast.LENGTH_LONG).show();

		                }

		                public void onImageLoaded(ImageView imageView, String url) {
		                    // Starting from alpha 0 lets the fade-in task raise the image from
		                    // invisible.
		                    imageView.setAlpha(0);
		                    //Fade in the image
		                    ImageViewFadeInTask task = new ImageViewFadeInTask();
		                    task.execute(imageView);
		                }
		    });
		}
	
		// Both buttons are final so each listener can restyle the other; pressing one disables it
		// and re-enables its opposite, so the same rating can't be sent twice in a row, but the
		// user can switch.
		final Button offershow_button_like = (Button) this.findViewById(R.id.offershow_button_like);
		final Button offershow_button_dislike = (Button) this.findViewById(R.id.offershow_button_dislike);
			offershow_button_like.setOnClickListener(new View.OnClickListener() {
			    public void onClick(View v) {
			    	 OfferShowRatingAssistant.postPositiveRating(
			                 OfferShowActivity.this,
			                 UrlUtil.composeOfferRatingsUrl((MilanApp) getApplication()),
			                 currentOffer, campaignId, loginName, loginPassword);
			    	 offershow_button_like.setBackgroundDrawable(getResources().getDrawable(R.drawable.milan_lib_ui_button_selected));
			    	 offershow_button_like.setEnabled(false);
			    	 offershow_button_dislike.setBackgroundDrawable(getResources().getDrawable(R.drawable.milan_lib_ui_button));
			    	 offershow_button_dislike.setEnabled(true);
			    }
			});
		    
			offershow_button_dislike.setOnClickListener(new View.OnClickListener() {
			    public void onClick(View v) {
			    	 OfferShowRatingAssistant.postNegativeRating(
			                 OfferShowActivity.this,
			                UrlUtil.composeOfferRatingsUrl((MilanApp) getApplication()),
			                 currentOffer, campaignId, loginName, loginPassword);
			    	 offershow_button_dislike.setBackgroundDrawable(getResources().getDrawable(R.drawable.milan_lib_ui_button_selected));
			    	 offershow_button_dislike.setEnabled(false);
			    	 offershow_button_like.setBackgroundDrawable(getResources().getDrawable(R.drawable.milan_lib_ui_button));
			    	 offershow_button_like.setEnabled(true);
			    }
			});
			
			// SHARING
		   
		    header_share.setOnClickListener(new View.OnClickListener() {
		    public void onClick(View v) {

		        //The provider selection dialogue
		        String[] shareOptionLabels = 
		        {
		                getString(R.string.share_menu_facebook),
		                getString(R.string.share_menu_twitter),
		                getString(R.string.share_menu_email)
		        };
		        
		        // The dialog's listener switches on list position, so the label order here must
		        // match the cases in shareItemSelect.
		        int[] shareOptionValues = {0, 1, 2};


		        //The callback for when you select one of the providers from the dialogue e.g 'Twitter'
		        selectDialog = new MilanSelectDialog(OfferShowActivity.this, shareOptionValues, shareOptionLabels,0 , shareItemSelect, getString(R.string.share));
		        selectDialog.show();


		    }
		});
		    
		    

		    ((ImageButton)this.findViewById(R.id.header_button_home)).setImageResource(R.drawable.back_arrow);

		
	}
	
	/**
	 * Maps position 0 to Facebook, 1 to Twitter and 2 to email; any other position only dismisses
	 * the dialog.
	 */
	AdapterView.OnItemClickListener shareItemSelect = new AdapterView.OnItemClickListener() {
	    @Override
	    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
	        switch (position)
	        {
	        case 0:
	            shareViaFacebook();
	            break;
	        case 1:
	            shareViaTwitter();
	            break;
	        case 2:
	            shareViaEmail();
	            break;
	       }

	       // selectDialog was assigned by the share button's click handler before the dialog was
	       // shown, so it is set whenever this runs.
	       selectDialog.dismiss();
	    }
	    };

	
	@Override
	protected void onResume() {
		super.onResume();
		// Covers returning to the screen with an offer already saved, including one saved on an
		// earlier visit.
		if( sharedPreferences.contains(String.valueOf( currentOffer.getId()) ) == true ){
			findViewById(R.id.header_add_offer_container).setVisibility(View.GONE);
		}
	}

	/**
	 * Only delegates; menu handling comes from the superclass.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		return super.onOptionsItemSelected(item);
	}

	public void shareViaFacebook()
	{
	    // The share is registered with the "Facebook" label before the attachment is built and the
	    // share screen opens.
	    OfferShowShareRegistrationAssistant.postRegistration(this, locale, campaignId, currentOffer, campaignId,
	            "Facebook", loginName, loginPassword);

	        String facebookAttachment = OfferShowFacebookAssistant.composeFacebookAttachment(
	                currentOffer,
	                UrlUtil.getApiUrl(this),
	                campaignId,
	                locale
	                );

	        Bundle params = new Bundle();
	        // FacebookShareActivity reads the attachment from the extra key "facebook.attachment".
	        params.putString("facebook.attachment", facebookAttachment);

	        Intent intentFacebook = new Intent(this, FacebookShareActivity.class);
	        intentFacebook.putExtras(params);

	        startActivity(intentFacebook);
	}
	public void shareViaTwitter()
	{
	    OfferShowShareRegistrationAssistant.postRegistration(this, locale, campaignId, currentOffer, campaignId,
	            "Twitter", loginName, loginPassword);
	        // The tweet text comes from the assistant using the shares URL, offer id, category and
	        // headline; the login name and password are read again from resources here rather than
	        // from the fields.
	        String tweetText = OfferShareTwitterTweetAssistant.runObtainShareTextThread(this,
	                UrlUtil.composeOfferSharesUrl((MilanApp) getApplication()),
	                campaignId, 
	                currentOffer.getId(), 
	                currentOffer.getCategory_id(),
	                currentOffer.getHeadline(),
	                getString(R.string.share_text),
	                getString(R.string.configurable_login_name),
	                getString(R.string.configurable_login_password));

	        Bundle params = new Bundle();
	        // TwitterAuthActivity receives the text under the key "content.to.tweet".
	        params.putString("content.to.tweet", tweetText);

	        Intent intentTwitter = new Intent(this, TwitterAuthActivity.class);
	        intentTwitter.putExtras(params);

	        startActivity(intentTwitter);
	}
	public void shareViaEmail()
	{
	    //Record the registration of this share
	    OfferShowShareRegistrationAssistant.postRegistration(this, locale, campaignId, currentOffer, campaignId,
	            "Email", loginName, loginPassword);

	    // A generic send intent, so any app that handles ACTION_SEND can take it, not only email
	    // clients.
	    Intent mailer = new Intent(android.content.Intent.ACTION_SEND);
	    // Campaign id and locale are read from resources here, not from the fields set in
	    // onCreate.
	    String shareText = EmailAssistant.composeOfferEmail(
	            this,
	            this.currentOffer,
	            getResources().getString(R.string.configurable_campaign_id),
	            getResources().getString(R.string.configurable_locale));
	    
	    mailer.setType("text/html");
		mailer.putExtra(android.content.Intent.EXTRA_SUBJECT, this.currentOffer.getHeadline());
		
		mailer.setType("text/html");
		// Html.fromHtml turns the composed HTML into styled text for the body.
		mailer.putExtra(android.content.Intent.EXTRA_TEXT, Html.fromHtml(shareText));

	    // startActivity throws when no app can handle the intent; the catch turns that into a
	    // toast asking the user to set up email.
	    try
		{
			startActivity(mailer);
		}
		catch(Exception e)
		{
			Toast.makeText(getApplicationContext(), R.string.warning_setup_email_first, Toast.LENGTH_LONG).show();
		}

	}
	/**
	 * Shared between the share button's handler, which creates and shows it, and shareItemSelect,
	 * which dismisses it.
	 */
	MilanSelectDialog selectDialog;
	
}
