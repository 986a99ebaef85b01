/*
 * Base activity that provides a shared options menu. It inflates one menu resource, removes items
 * according to string resources each time the menu is prepared, and routes each selection to
 * another screen. Fixed screens are started by class, while app-specific screens are looked up by
 * name under the application's package at run time, so one menu can serve apps that ship different
 * sets of activities. Almost every resource-id check sits in its own try catching
 * NoSuchFieldError, so a field absent at run time skips only that check instead of crashing the
 * menu.
 */
package com.zalsanix.milan.ui.objects;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;

import com.zalsanix.milan.ui.R;
import com.zalsanix.milan.ui.activity.about.AboutActivity;
import com.zalsanix.milan.ui.activity.lists.CategoryListActivity;
import com.zalsanix.milan.ui.activity.lists.FavoriteOffersListActivity;
import com.zalsanix.milan.ui.activity.lists.FeaturedOffersListActivity;
import com.zalsanix.milan.ui.activity.lists.GuideListActivity;
import com.zalsanix.milan.ui.activity.lists.OfferActivityListActivity;
import com.zalsanix.milan.ui.activity.web.WebSiteViewerActivity;
import com.zalsanix.milan.ui.notifications.MilanNotificationsActivity;

public class MainMenuActivity extends Activity {
	@Override
	protected void onCreate(Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);

	}

	/**
	 * Lets a view open the same options menu as the menu key. The View argument is not read, but
	 * the method has the public void (View) signature a layout onClick handler needs.
	 */
	public void onClickMenu(View v) {
		this.openOptionsMenu();
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Options menu inflation
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.milan_lib_ui_main_menu, menu);
		return true;
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {

		try {
			// Runs before every display of the menu. A link string of exactly "REMOVE" drops that
			// social item, so the item can only be selected when a real link is configured. Both
			// checks share one try, so a missing facebook field also skips the twitter check.
			if(this.getString(R.string.facebook_page_link).equals("REMOVE")){
				menu.removeItem(R.id.milan_on_facebook);
			}
			if(this.getString(R.string.twitter_page_link).equals("REMOVE")){
				menu.removeItem(R.id.milan_on_twitter);
			}
		}catch(NoSuchFieldError nsfe){

		}

		try {
			// Flags compare exact strings: only "true" hides events or guide, and only "false"
			// hides coupon book, featured or photo share, so any other value keeps the item. A
			// missing field stops the rest of this block.
			if(this.getString(R.string.disableEvents).equals("true")){
				menu.removeItem(R.id.menu_app_news_events);
			}

			if(this.getString(R.string.disableGuide).equals("true")){
				menu.removeItem(R.id.menu_app_guide);
			}

			if(this.getString(R.string.uses_coupon_book).equals("false")){
				menu.removeItem(R.id.menu_app_coupon_book);
			}

			if(this.getString(R.string.uses_featured).equals("false")){
				menu.removeItem(R.id.menu_app_featured);
			}

			if(this.getString(R.string.uses_app_photoshare).equals("false")){
				menu.removeItem(R.id.menu_app_photo);
			}


		}catch(NoSuchFieldError nsfe){

		}


		return super.onPrepareOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {

		// Handle item selection
		int id = item.getItemId();
		try {
			// Each id has its own try, so a resource field missing at run time skips only that
			// item. The first matching id starts its screen and returns true to mark the selection
			// handled.
			if (id == R.id.milan_on_facebook) {

				Intent i = new Intent(this, WebSiteViewerActivity.class);
				i.putExtra("url",
						this.getResources().getString(
								R.string.facebook_page_link));
				startActivity(i);

				return true;
			}
		}catch(NoSuchFieldError nsfe){

		}
		try{
			if (id == R.id.milan_on_twitter) {

				Intent i = new Intent(this, WebSiteViewerActivity.class);
				i.putExtra("url",
						this.getResources()
						.getString(R.string.twitter_page_link));
				startActivity(i);

				return true;
			}
		}catch(NoSuchFieldError nsfe){

		}
		try{
			// Builds a send intent with one recipient from resources, a fixed subject and an empty
			// body. The text/html type limits which apps can receive it.
			if (id == R.id.feedback_and_support) {
				final Intent emailIntent = new Intent(
						android.content.Intent.ACTION_SEND);
				emailIntent.setType("text/html");
				emailIntent
				.putExtra(
						android.content.Intent.EXTRA_EMAIL,
						new String[] { this
								.getString(R.string.support_email_to) });
				emailIntent
				.putExtra(
						android.content.Intent.EXTRA_SUBJECT,
						this.getString(R.string.feedback_support_email_subject));
				emailIntent
				.putExtra(android.content.Intent.EXTRA_TEXT, "");
				startActivity(emailIntent);

				return true;
			}
		}catch(NoSuchFieldError nsfe){

		}
		try{
			if (id == R.id.about_milan_marketplace){
				Intent i = new Intent(this, AboutActivity.class);
				startActivity(i);


				return true;
			}
		}catch(NoSuchFieldError nsfe){

		}
		try{
			if (id == R.id.milan_notifications){
				Intent i = new Intent(this, MilanNotificationsActivity.class);
				startActivity(i);

				return true;
			}
		}catch(NoSuchFieldError nsfe){

		}
		try{
			if (id == R.id.menu_app_shopping){
				Intent intent = new Intent(getApplicationContext(),CategoryListActivity.class);
				startActivity(intent);

				return true;
			}}catch(NoSuchFieldError nsfe){

			}
		try{
			if (id == R.id.menu_app_coupon_book){
				Intent intent = new Intent(getApplicationContext(),FavoriteOffersListActivity.class);
				startActivity(intent);

				return true;
			}}catch(NoSuchFieldError nsfe){

			}
		try{
			if (id == R.id.menu_app_featured){
				Intent intent = new Intent(getApplicationContext(),FeaturedOffersListActivity.class);
				startActivity(intent);
				return true;
			}}catch(NoSuchFieldError nsfe){

			}
		try{
			if (id == R.id.menu_app_news_events){
				Intent intent = new Intent(getApplicationContext(),OfferActivityListActivity.class);
				startActivity(intent);


				return true;
			}}catch(NoSuchFieldError nsfe){

			}
		// Unlike its neighbours, this check is not inside a try, so a missing field here is not
		// caught.
		if (id == R.id.menu_app_guide){
			startActivity(new Intent(getApplicationContext(),GuideListActivity.class));
			return true;
		}

		//Photo Share
		try{
			if (id == R.id.menu_app_photo){
				Class<?> activityClass;
				try {
					// The class name is built from the application's package. For example, a
					// package com.example.app gives com.example.app.APP_PhotoShare, so each app
					// supplies its own screen under that name.
					activityClass = Class.forName(getApplication().getPackageName()+".APP_PhotoShare");
					Intent intent = new Intent(getApplicationContext(),activityClass);
					startActivity(intent);
					return true;
				} catch (ClassNotFoundException e) {
					e.printStackTrace();
					// A missing class is logged and the selection still counts as handled, so
					// nothing opens and no later check runs.
					return true;
				}}}catch(NoSuchFieldError nsfe){

				}
		try{
			if (id == R.id.menu_app_more){
				Class<?> activityClass;
				try {
					activityClass = Class.forName(getApplication().getPackageName()+".APP_LinksPage");
					Intent intent = new Intent(getApplicationContext(),activityClass);
					startActivity(intent);
					return true;
				} catch (ClassNotFoundException e) {
					e.printStackTrace();
					return true;
				}}}catch(NoSuchFieldError nsfe){

				}


		//News and sports
		try{
			if (id == R.id.menu_app_news_sports){
				Class<?> activityClass;
				try {
					activityClass = Class.forName(getApplication().getPackageName()+".DTNewsAndSportsActivity");
					Intent intent = new Intent(getApplicationContext(),activityClass);
					startActivity(intent);
					return true;
				} catch (ClassNotFoundException e) {
					e.printStackTrace();
					return true;
				}}}catch(NoSuchFieldError nsfe){

				}
		//Activity guide
		try{
			if (id == R.id.menu_espn_guide){
				Class<?> activityClass;
				try {
					activityClass = Class.forName(getApplication().getPackageName()+".ESPN_ActivityList");
					Intent intent = new Intent(getApplicationContext(),activityClass);
					startActivity(intent);
					return true;
				} catch (ClassNotFoundException e) {
					e.printStackTrace();
					return true;
				}}}catch(NoSuchFieldError nsfe){

				}

		//Events
		try{
			if (id == R.id.menu_kccn_events){
				Class<?> activityClass;
				try {
					activityClass = Class.forName(getApplication().getPackageName()+".KCCN_Events");
					Intent intent = new Intent(getApplicationContext(),activityClass);
					startActivity(intent);
					return true;
				} catch (ClassNotFoundException e) {
					e.printStackTrace();
					return true;
				}}}catch(NoSuchFieldError nsfe){

				}
		//Radio Streams
		try{
			if (id == R.id.menu_app_on_air){
				Class<?> activityClass;
				try {
					activityClass = Class.forName(getApplication().getPackageName()+".ESPN_Radio");
					Intent intent = new Intent(getApplicationContext(),activityClass);
					startActivity(intent);
					return true;
				} catch (ClassNotFoundException e) {
					e.printStackTrace();
					// Radio tries ESPN_Radio first and falls back to KCCN_Radio. If neither
					// exists, nothing is returned here and control drops to the remaining checks
					// and then the default handler.
					try {
						activityClass = Class.forName(getApplication().getPackageName()+".KCCN_Radio");
						Intent intent = new Intent(getApplicationContext(),activityClass);
						startActivity(intent);
						return true;
					} catch (ClassNotFoundException e1) {
						e1.printStackTrace();
					}
				}}}catch(NoSuchFieldError nsfe){

				}

		//Deal
		try{
			if (id == R.id.menu_app_deal){
				Class<?> activityClass;
				try {
					// Unlike the entries above, a missing deal or calendar class returns nothing
					// here, so the selection falls through to the default handler.
					activityClass = Class.forName(getApplication().getPackageName()+".BH_DealActivity");
					Intent intent = new Intent(getApplicationContext(),activityClass);
					startActivity(intent);
					return true;
				} catch (ClassNotFoundException e) {
					e.printStackTrace();
				}}}catch(NoSuchFieldError nsfe){

				}
		//Calendar
		try{
			if (id == R.id.menu_app_calendar){
				Class<?> activityClass;
				try {
					activityClass = Class.forName(getApplication().getPackageName()+".EventsCalendar");
					Intent intent = new Intent(getApplicationContext(),activityClass);
					startActivity(intent);
					return true;
				} catch (ClassNotFoundException e) {
					e.printStackTrace();
				}}}catch(NoSuchFieldError nsfe){

				}

		// Ids not matched above, including those whose class lookup fell through, go to the
		// platform's default handling.
		return super.onOptionsItemSelected(item);
	}
}
