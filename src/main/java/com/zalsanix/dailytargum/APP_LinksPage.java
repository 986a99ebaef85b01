/*
 * Shows the "More..." screen of links, feedback, help and about entries, plus a toggle that turns
 * push notifications on or off. Clicks on the link rows all go through the shared OCL listener,
 * which opens a screen or an email composer for each row id. The toggle calls register or
 * unregister and then stores two booleans, isNotificationsOn and isWarned, each in its own private
 * SharedPreferences file. onCreate reads both back before the toggle is set, so the button shows
 * the last saved choice. The options menu matches the app's other screens and hides one of two
 * items depending on the category list state.
 */
package com.zalsanix.dailytargum;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ToggleButton;

import com.google.android.c2dm.C2DMessaging;
import com.zalsanix.milan.api.app.MilanApp;
import com.zalsanix.milan.api.managers.CategoryListManager;
import com.zalsanix.milan.api.taskrunners.MilanTaskRunnerManager;
import com.zalsanix.milan.ui.activity.about.AboutActivity;
import com.zalsanix.milan.ui.activity.lists.CategoryListActivity;
import com.zalsanix.milan.ui.activity.lists.FavoriteOffersListActivity;
import com.zalsanix.milan.ui.activity.web.WebSiteViewerActivity;
import com.zalsanix.milan.ui.helper.MilanHelpDialog;

public class APP_LinksPage extends Activity
{
	/**
	 * Each pair names one SharedPreferences file and the single boolean key kept in it, so the
	 * notification choice and the warning flag live in separate files.
	 */
	private static final String NOTIFICATIONS_KEY = "notifications_token",	NOTIFICATIONS_FLAG = "notifications_flag",
								REGISTER_KEY = "register_token",			REGISTER_FLAG = "register_flag";

	/**
	 * A new dialog is created on each help click, and the field keeps only the latest one.
	 */
	private MilanHelpDialog helpdialog;
	private boolean isWarned = false;                           // true if warning message has been shown once
	private boolean isNotificationsOn = false;			// true if notifications are being set to receive

    public void onClickHome(View v)
   	{
    	finish();
   	}
    
	/**
	 * Shared by the five rows wired in onCreate; an id not listed in the switch does nothing.
	 */
	View.OnClickListener OCL = new View.OnClickListener()
	{
		public void onClick(View v)
		{
			switch(v.getId())
			{
				case R.id.btnApp_About:
					Intent aboutIntent = new Intent(APP_LinksPage.this, AboutActivity.class);
					startActivity(aboutIntent);
					break;

				// Both social links open the in-app web viewer and pass the target address through
				// the "url" extra.
				case R.id.btnApp_facebook_link:
					Intent intent = new Intent(APP_LinksPage.this,WebSiteViewerActivity.class);
					intent.putExtra("url", getString(R.string.facebook_page_link));
					startActivity(intent);
					break;

				case R.id.btnApp_twitter_link:
					intent = new Intent(APP_LinksPage.this,WebSiteViewerActivity.class);
					intent.putExtra("url", getString(R.string.twitter_page_link));
					startActivity(intent);
					break;

				case R.id.btnApp_feedback:
					// Hands the message to whatever app handles ACTION_SEND, with recipient and
					// subject filled in from string resources and an empty body.
					Intent i = new Intent(Intent.ACTION_SEND);
					i.setType("text/html");

					i.putExtra(Intent.EXTRA_EMAIL, new String[]{getString(R.string.support_email_to)});
					i.putExtra(Intent.EXTRA_SUBJECT, getString(R.string.feedback_support_email_subject));
					i.putExtra(Intent.EXTRA_TEXT, "");

					startActivity(i);
					break;

				case R.id.btnApp_help:
					helpdialog = new MilanHelpDialog(APP_LinksPage.this, R.style.CustomDialogTheme);
					helpdialog.show();
					break;
			}
		}
	};

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.links_page);

        ((TextView)findViewById(R.id.titleBarTitle)).setText("More...");

        ((LinearLayout)findViewById(R.id.btnApp_facebook_link)).setOnClickListener(OCL);
        ((LinearLayout)findViewById(R.id.btnApp_twitter_link)).setOnClickListener(OCL);
        ((LinearLayout)findViewById(R.id.btnApp_feedback)).setOnClickListener(OCL);
        ((LinearLayout)findViewById(R.id.btnApp_About)).setOnClickListener(OCL);
        ((LinearLayout)findViewById(R.id.btnApp_help)).setOnClickListener(OCL);
        
        restoreNotificationsPreference();			    // restore notifications button preferences
        restoreRegisterPreference();                    //restore registration warning preferences

        // The button's starting state comes from isNotificationsOn, so the restore calls above
        // must run first; otherwise the button would always start off.
        final ToggleButton togglebutton = (ToggleButton) findViewById(R.id.notificationButton);
        togglebutton.setChecked(isNotificationsOn);                               // set button on or off per its preference at start of session

        // button toggles on/off registration for notifications
        togglebutton.setOnClickListener(new View.OnClickListener()
        {
            public void onClick(View v)
            {
            	// FROYO is API level 8. On older systems the click is undone and neither flag is
            	// saved.
            	if(Build.VERSION.SDK_INT<Build.VERSION_CODES.FROYO) {
            		Toast.makeText(APP_LinksPage.this,
					                "This feature is only available on Android OS version 2.2 and higher.", Toast.LENGTH_SHORT).show();
            		togglebutton.setChecked(false);
            	} else {
	                // turn on notifications
	                if (togglebutton.isChecked()) {
	                    // Registration starts before the warning is answered; choosing No turns
	                    // notifications off again.
	                    register(v);	
	                    // warn user that certain operations are not allowed upon registration
	                    if (isWarned == false) {
	                        // The dialog appears only the first time notifications are ever
	                        // switched on, because isWarned is persisted. builder.show() returns
	                        // at once, so the lines after it run before the user answers.
	                        final AlertDialog.Builder builder = new AlertDialog.Builder(APP_LinksPage.this);
	                        builder.setTitle(getString(R.string.notification_title));    //notification_title
	                        builder.setMessage(getString(R.string.notification_message));	// notification_message
	                        builder.setPositiveButton("Yes", new DialogInterface.OnClickListener() {
	                                    public void onClick(DialogInterface dialog, int id) {
	                                        isWarned = true;
                                            isNotificationsOn = true;
	                                    }
	                                })
	                                .setNegativeButton("No", new DialogInterface.OnClickListener() {
	                                    // Choosing No undoes the switch-on: it unchecks the
	                                    // button, drops the registration started above and saves
	                                    // false, which overrides the true that was already saved.
	                                    public void onClick(DialogInterface dialog, int id) {
	                                        togglebutton.setChecked(false);
	                                        isNotificationsOn = false;
	                                        unregister(togglebutton);
	                                        saveNotificationsPreference();
	                                        dialog.cancel();
	                                    }
	                                });
	                        builder.show();
	                        // Set as soon as the dialog is shown rather than when it is answered,
	                        // so dismissing it without a choice still keeps it from appearing
	                        // again.
	                        isWarned = true;
	                        saveRegisterPreference();		// save that warning has been shown
	                    }
	                    // Set here whatever the dialog answer will be; the No handler may later
	                    // turn it off again.
	                    isNotificationsOn = true;
	            	} else {	// turn off notifications
	                    unregister(v);
	                    isNotificationsOn = false;
	            	}
	                // Runs after both branches. After the first-time dialog this stores true even
	                // though the user has not answered yet.
	                saveNotificationsPreference();		// save notifications choice (on/off)
            	}
            }
        });
    }
    
    /**
     * Rebuilt each time the menu opens, and one of menu_app_radius or menu_app_shopping is always
     * removed. With categories loaded (size >= 1), radius goes. With none loaded and no load
     * running, shopping goes. With none loaded but a load in progress, radius goes. So radius
     * stays only in the empty, idle case.
     */
    @Override
	public boolean onPrepareOptionsMenu(Menu menu)
	{
		// Clearing first keeps the repeated inflation from adding duplicate items.
		menu.clear();
		getMenuInflater().inflate(R.menu.dailytargum_milan_menu, menu);
		CategoryListManager clm = CategoryListManager.getInstance();
		if (clm.getCategoryList() != null && clm.getCategoryList().size() >= 1)
		{
			menu.removeItem(R.id.menu_app_radius);
		}
		else if (!MilanTaskRunnerManager.getInstance(getApplication()).isLoadCategoriesRunning())
		{
			menu.removeItem(R.id.menu_app_shopping);
		}
		else
		{
			menu.removeItem(R.id.menu_app_radius);
		}
		return super.onPrepareOptionsMenu(menu);
	}
    
    @Override
	public boolean onCreateOptionsMenu(Menu menu)
	{
	    getMenuInflater().inflate(R.menu.dailytargum_milan_menu, menu);
	    return true;
	}

    /**
     * Items that open another screen return true. menu_app_more also returns true but does
     * nothing, because this is that screen. Any other id falls through to the superclass.
     */
    @Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		// Handle item selection
		boolean result = true;
			
		int id = item.getItemId();
		Intent intent;
		switch (id)
		{
		case R.id.menu_app_news_sports:

			// The home and location-select screens come from the MilanApp instance, so
			// getApplication() must return a MilanApp for the cast to succeed.
			intent = new Intent(getApplicationContext(), ((MilanApp)getApplication()).getHomeActivityClass());
			startActivity(intent);
			break;

		case R.id.menu_app_coupon_book:

			intent = new Intent(getApplicationContext(), FavoriteOffersListActivity.class);
			startActivity(intent);
			break;

		case R.id.menu_app_shopping:

			intent = new Intent(getApplicationContext(), CategoryListActivity.class);
			startActivity(intent);
			break;

		case R.id.menu_app_radius:

			intent = new Intent(getApplicationContext(), ((MilanApp)getApplication()).getLocationSelectClass());
			startActivity(intent);
			break;

		case R.id.menu_app_photo:
			intent = new Intent(this, APP_PhotoShare.class);
            startActivity(intent);
			break; 
		case R.id.menu_app_more:

			break;

		default:
			result = super.onOptionsItemSelected(item);
		}
		return result;
	}	


	////////////////////
	// NOTIFICATION FEATURES
	
	// starts registration process if no registration id exists
 	// used for turning notifications on
	public void register(View view) {
		// A new C2DM registration is requested only when the stored id is empty; when an id is
		// already stored, the device is left as it is.
		Log.e("Super", "Starting registration");
	    String id = C2DMessaging.getRegistrationId(this);		// get registration id if it exists
	    Log.d("id", id);

	    if (id.length() == 0) {			// if no registration id
	    	String regEmail = getString(R.string.c2dm_reg_email);	// c2dm registration email
	        C2DMessaging.register(this, regEmail);			// register for notifications
	    }
	}

	// ends registration process if id exists
	// used for turning notifications off
	public void unregister(View view) {
		// Unregistration is requested only when a non-empty id is stored, mirroring the check in
		// register.
		Log.e("Super", "Starting unregister");
	    String id = C2DMessaging.getRegistrationId(this);	// get registration id if it exists
	    Log.d("id", id);
	    if (id.length() != 0) {							// if id exists
	    	Log.d("inside if", id);
	    	C2DMessaging.unregister(this);				// unregister from notifications
	    }
	}

	// save notifications preference
	public boolean saveNotificationsPreference() {
		// commit() writes synchronously and reports success; callers here ignore the result.
		SharedPreferences mprefs = getApplicationContext().getSharedPreferences(NOTIFICATIONS_KEY, Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = mprefs.edit();		
		editor.putBoolean(NOTIFICATIONS_FLAG, isNotificationsOn);
		return(editor.commit());
	}
	
	// restore notifications preferences
	public boolean restoreNotificationsPreference() {
		// A missing key yields false, so a fresh install starts with notifications off. The method
		// returns true whatever is read.
		SharedPreferences mprefs = getApplicationContext().getSharedPreferences(NOTIFICATIONS_KEY, Context.MODE_PRIVATE);
		isNotificationsOn = mprefs.getBoolean(NOTIFICATIONS_FLAG, false);
		return (true);
	}
	
	// save register preference
	public boolean saveRegisterPreference() {
		// Writes the file named by REGISTER_KEY, which restoreRegisterPreference reads back in
		// onCreate.
		SharedPreferences mprefs = getApplicationContext().getSharedPreferences(REGISTER_KEY, Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = mprefs.edit();		
		editor.putBoolean(REGISTER_FLAG, isWarned);
		return(editor.commit());
	}
	
	// restore register preferences
	public boolean restoreRegisterPreference() {
		// Same pattern for the warning flag: it reads false until the warning has been shown once.
		SharedPreferences mprefs = getApplicationContext().getSharedPreferences(REGISTER_KEY, Context.MODE_PRIVATE);
		isWarned = mprefs.getBoolean(REGISTER_FLAG, false);
		return (true);
	}
    
}
