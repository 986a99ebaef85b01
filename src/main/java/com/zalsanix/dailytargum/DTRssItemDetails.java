/*
 * Shows one feed item that arrives in the launching Intent under the
 * "com.zalsanix.dailytargum.data.DT_RssItem" extra. onCreate reads the item and styles the header,
 * then displayDetails fills in the title, image, date, description and web-link button, hiding the
 * image and the button when the item lacks them. The header share button opens the options menu.
 * Each menu choice runs one of the three IShareActivity methods only when the item has a link, and
 * each of those starts another activity carrying that link. Any exception while rendering shows a
 * toast and closes the screen.
 */
package com.zalsanix.dailytargum;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.imageloader.ImageLoader;
import com.zalsanix.dailytargum.data.DT_RssItem;
import com.zalsanix.milan.api.animations.ImageViewFadeInTask;
import com.zalsanix.milan.api.assistants.EmailAssistant;
import com.zalsanix.milan.api.interfaces.IShareActivity;
import com.zalsanix.milan.ui.activity.facebook.FacebookShareActivity;
import com.zalsanix.milan.ui.activity.twitter.TwitterAuthActivity;
import com.zalsanix.milan.ui.activity.web.WebSiteViewerActivity;

public class DTRssItemDetails extends Activity implements IShareActivity {
	/**
	 * Set once in onCreate and read afterwards by the click listeners and every share method; only
	 * onCreate checks it for null.
	 */
	DT_RssItem rssItem;
	private TextView tvTitle;
	private ImageView ivGraphic;
	private TextView tvPostDate;
	private TextView tvDesription;
	private Button btnWebPage;
	
	/**
	 * Ends this activity, so the screen below it in the back stack is shown again.
	 */
	public void onClickHome(View v){
		finish();
	}	
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.app_rss_details);
		Bundle extras = getIntent().getExtras();
		// A missing key yields null here, which sends onCreate to the error toast and finish
		// below.
		rssItem = (DT_RssItem)extras.get("com.zalsanix.dailytargum.data.DT_RssItem");
		final ImageButton ib_home = (ImageButton)findViewById(R.id.header_button_home);
		ib_home.setImageResource(R.drawable.dt_header_logo);
		// The width of 120 is in dp and is turned into pixels by the screen density; at density
		// 1.5 the button is 180 px wide. The height fills the header.
		ib_home.setLayoutParams( new LinearLayout.LayoutParams( (int) (120 * getResources().getDisplayMetrics().density), LinearLayout.LayoutParams.FILL_PARENT ));
		ib_home.setAdjustViewBounds(true);
		if (rssItem != null) {
			displayDetails();
		} else {
			Toast.makeText(getApplicationContext(), "An error happened when opening details!",Toast.LENGTH_LONG).show();
			finish();
		}
	}
	
	private void displayDetails() {
		try {
			tvTitle = (TextView)findViewById(R.id.tvAppRssTitle);
			ivGraphic = (ImageView)findViewById(R.id.imgItemImage);
			tvPostDate = (TextView)findViewById(R.id.tvAppRssPostDate);
			tvDesription = (TextView)findViewById(R.id.tvAppRssDescription);
			btnWebPage = (Button)findViewById(R.id.btnAppWebLink);
			TextView tv = (TextView)findViewById(R.id.titleBarTitle);
			tv.setText("Details");
			LinearLayout lay = (LinearLayout) findViewById(R.id.header_share_container);
			lay.setVisibility(View.VISIBLE);
			Button btnShare = (Button) findViewById(R.id.header_button_share);
			btnShare.setVisibility(View.VISIBLE);
			btnShare.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					openOptionsMenu();
				}
			});

			//render item title
			if (rssItem.getTitle() != null) {
				// Tab characters are stripped from the title before it is shown.
				tvTitle.setText(rssItem.getTitle().replace("\t", ""));
			}
			
			//render image
			if (rssItem.getEnclosure() != null) {
				ImageLoader il = new ImageLoader();
				// The placeholder goes first: a cached image is set, and its callback fired, within bind.
				ivGraphic.setImageResource(R.drawable.appicon_square_bw);
				il.bind(ivGraphic, rssItem.getEnclosure(), new ImageLoader.Callback() {
					
					@Override
					public void onImageError(ImageView view, String url, Throwable error) {}
					
					@Override
					public void onImageLoaded(ImageView view, String url) {
						// The loaded image starts fully transparent so that ImageViewFadeInTask
						// can animate it back into view.
						view.setAlpha(0);
						ImageViewFadeInTask task = new ImageViewFadeInTask();
						task.execute(view);
					}
				});				
			} else {
				// With no enclosure URL the image view is removed from the layout (GONE), so it
				// takes up no space.
				ivGraphic.setVisibility(View.GONE);
			}
			
			//render post date
			if (rssItem.getPubdate() != null) {
				// Line breaks are removed so the date shows on one line.
				tvPostDate.setText(rssItem.getPubdate().replace("\n", "")); 
			}
			
			//render description
			if (rssItem.getDescription() != null) {
				tvDesription.setText(rssItem.getDescription());				
			}
			
			//render weblink
			if (rssItem.getLink() != null) {
				btnWebPage.setOnClickListener(new View.OnClickListener() {			
					@Override
					public void onClick(View arg0) {
						Intent i = new Intent(DTRssItemDetails.this, WebSiteViewerActivity.class);
						// The item link is handed to the web viewer under the "url" extra.
						i.putExtra("url", rssItem.getLink());
						startActivity(i);
					}
				});
			} else {
				btnWebPage.setVisibility(View.GONE);
			}

		} catch (Exception e) {
			// Any failure while finding or filling the views shows the exception message and
			// closes the screen instead of leaving it half-filled.
			Toast.makeText(this, e.getMessage(), Toast.LENGTH_LONG).show();
			finish();
		}
	}

	 @Override
	    public boolean onCreateOptionsMenu(Menu menu) {
	        MenuInflater inflater = getMenuInflater();
	        inflater.inflate(R.menu.milan_lib_ui_share_menu, menu);
	        // Returning true lets the menu show; the header share button's openOptionsMenu call
	        // displays it.
	        return true;
	    }

	    @Override
	    public boolean onOptionsItemSelected(MenuItem item) {
	        boolean result = true;
	        // A share choice made while the item has no link does nothing, but it still returns
	        // true, so the selection counts as handled.
	        switch (item.getItemId()) {
	            case R.id.facebook:
	                if (rssItem.getLink() != null) {
	                    shareViaFacebook();
	                }
	                break;
	            case R.id.twitter:
	                if (rssItem.getLink() != null) {
	                    shareViaTwitter();
	                }
	                break;
	            case R.id.email:
	                if (rssItem.getLink() != null) {
	                    shareViaEmail();
	                }
	                break;
	            default:
	                // Items other than the three share entries go to the default Activity
	                // handling.
	                result = super.onOptionsItemSelected(item);
	        }
	        return result;
	    }
	    @Override
	    public void shareViaFacebook() {

	    		String currentUrl = rssItem.getLink();
	            Bundle postParams = new Bundle();
	            // The item link is the only content passed to the share activity, under the
	            // "facebook.attachment" key.
	            postParams.putString("facebook.attachment", currentUrl);
	            Intent i = new Intent(DTRssItemDetails.this, FacebookShareActivity.class);
	            i.putExtras(postParams);
	            startActivity(i);
	    }

	    @Override
	    public void shareViaTwitter() {

	    	String currentUrl = rssItem.getLink();
	        Bundle tweetParams = new Bundle();
	        // The item link is passed as the tweet text under the "content.to.tweet" key.
	        tweetParams.putString("content.to.tweet", currentUrl);
	        Intent intent = new Intent(this, TwitterAuthActivity.class);
	        intent.putExtras(tweetParams);
	        startActivity(intent);
	    }

	    @Override
	    public void shareViaEmail() {
	        String currentUrl = rssItem.getLink();
	        // The mail body is built from the link, the item title and four string resources.
	        String emailContent = EmailAssistant.composeShareEmail(currentUrl, rssItem.getTitle(),
	                getResources().getString(R.string.app_name), getResources().getString(R.string.android_app), getResources().getString(R.string.download_the_app_at), getString(R.string.configurable_campaign_id));

	        final Intent emailIntent = new Intent(android.content.Intent.ACTION_SEND);
	        emailIntent.putExtra(android.content.Intent.EXTRA_SUBJECT, rssItem.getTitle());
	        // The HTML MIME type lets the chooser offer apps that accept HTML text.
	        emailIntent.setType("text/html");
	        // A link that is null or only whitespace gets a fixed "nothing to share" body. The
	        // menu path already rules out null, so only a blank link reaches this branch from
	        // there.
	        if (rssItem.getLink() == null || rssItem.getLink().trim().equalsIgnoreCase("")) {
	        	emailIntent.putExtra(android.content.Intent.EXTRA_TEXT, "nothing to share");
	        }
	        else {
	        	emailIntent.putExtra(android.content.Intent.EXTRA_TEXT, emailContent);
	        }
	        startActivity(emailIntent);
	    }
	}
