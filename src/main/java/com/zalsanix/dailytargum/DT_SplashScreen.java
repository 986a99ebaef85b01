package com.zalsanix.dailytargum;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.PixelFormat;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.Window;
import android.widget.Toast;

import com.google.android.c2dm.C2DMessaging;
import com.zalsanix.milan.api.app.MilanApp;

/**
 * Splash screen that waits about 1.3 s. On first start it asks whether to enable push
 * notifications, then opens the home activity.
 */
public class DT_SplashScreen extends Activity {

	private boolean isWarned = false;
	private boolean isNotificationsOn = false;
	private static final String NOTIFICATIONS_KEY = "notifications_token";
	private static final String NOTIFICATIONS_FLAG = "notifications_flag";
	private static final String REGISTER_KEY = "register_token";
	private static final String REGISTER_FLAG = "register_flag";
	
	/**
	 * Runs on the UI thread because beginApp shows a dialog and starts activities.
	 */
	private Runnable initNextSequence = new Runnable() {

		@Override
		public void run() {
			beginApp();
		}

	};

	@Override
	public void onCreate(Bundle icicle) {
		super.onCreate(icicle);


		// set the window's pixel format
		Window window = getWindow();
		window.setFormat(PixelFormat.RGBA_8888);

		// set the view for the Splash Screen
		setContentView(R.layout.milan_lib_ui_splash_screen_layout);


		// create a thread for showing the splash screen about 1.3 seconds
		Thread splashThread = new Thread() {
			@Override
			public void run() {
				int waited = 0;
				try {
					// Thirteen 100 ms sleeps give 1300 ms. An interrupt ends the wait early, and
					// the finally block still moves on.
					while (waited < 1300) {
						sleep(100); // let the thread sleep for 100ms
						waited += 100; // increase the wait cycle by 100ms
					}
				} catch (InterruptedException e) {
					// stop waiting and continue
				} finally {
					// continue with the next screen on the UI thread
					runOnUiThread(initNextSequence);
				}
			}
		};

		// When the release and debug root URLs are equal, the app runs in debug mode.
		if (getString(R.string.app_root_url_release).contentEquals(getString(R.string.app_root_url_debug))) {
			((MilanApp) getApplication()).setIsDebugMode(true);
		}
		splashThread.start();
	}
	
	// this function decides which activity is to be presented next
	private void beginApp() {
								
		//android sdk level < 8 -- go to next screen 
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.FROYO) {
			startHomeActivity();
		} 
		
		// Do we have valid c2dm token?
		else {
			restoreNotificationsPreference();
			restoreRegisterPreference();			
			// The prompt is skipped once a registration change has been recorded or the user has
			// opted in.
			if ((C2DMessaging.getLastRegistrationChange(getApplicationContext()) > 0) || isNotificationsOn) {
				startHomeActivity();
			}
			
			else {
				// Registration is requested before the prompt; No ends it again.
				register();		
				
				// isWarned comes from REGISTER_FLAG, and both buttons persist it. The prompt
				// therefore appears at most once.
				if (!isWarned)
				{
			       AlertDialog.Builder builder = new AlertDialog.Builder(this);
			       builder.setTitle(getString(R.string.notification_title));
			       builder.setMessage(getString(R.string.notification_message_first_boot));
			       builder.setPositiveButton("Yes", new DialogInterface.OnClickListener() {
			           public void onClick(DialogInterface dialog, int id) {
			    		   isWarned = true;
			    		   isNotificationsOn = true;
							saveRegisterPreference();
							saveNotificationsPreference();
			    		   startHomeActivity();
			           }
			       })
			       .setNegativeButton("No", new DialogInterface.OnClickListener() {
			           public void onClick(DialogInterface dialog, int id) {
			    		   isWarned = true;	
			    		   isNotificationsOn = false;
			    		   unregister();
			    		   dialog.cancel();
							saveRegisterPreference();
							saveNotificationsPreference();
			    		   startHomeActivity();
			           }
			       });
			       // Only Yes or No goes home, so the back key can't dismiss the prompt.
			       builder.setCancelable(false);
			       
			       try {
					builder.show();
			       } catch (Exception e) {
						Toast.makeText(this, e.getMessage(), Toast.LENGTH_LONG).show();
			    }
				}
				else
				{
					startHomeActivity();
				}
				
			}
			// This runs as soon as the dialog is shown, before any answer, and stores the current
			// value. The button handlers save again afterwards.
			saveNotificationsPreference();
		}
	}
	
	/**
	 * finish comes first so the splash screen is not left on the back stack.
	 */
	private void startHomeActivity() {
		finish();
		Intent i = new Intent(DT_SplashScreen.this, ((MilanApp) DT_SplashScreen.this.getApplication()).getHomeActivityClass());
		startActivity(i);
	}	
	

	/**
	 * Check for existing C2DM registration id and request one if none.
	 */
	public void register() {
		Log.e("Super", "Starting registration" );
		String id = C2DMessaging.getRegistrationId(this);
		// Only whether an id exists is logged, never the id itself.
		Log.d("id", "registration id present: " + (id.length() != 0));
		if (id.length() == 0) {
			String regEmail = getString(R.string.c2dm_reg_email);
			C2DMessaging.register(this, regEmail);
		}
	}

	/**
	 * Unregisters from C2DM through the helper class.
	 */
	public void unregister() {
		Log.e("Super", "Starting unregister" );
		String id = C2DMessaging.getRegistrationId(this);
		Log.d("id", "registration id present: " + (id.length() != 0));
		if (id.length() != 0) {
			Log.d("inside if", "unregistering");
				C2DMessaging.unregister(this);
		}
	}

	
	/* C2DM PREFERENCE SAVE/RESTORE*/
	/**
	 * @return true if settings saved without errors, false otherwise
	 */
	public boolean saveNotificationsPreference() {
		
		SharedPreferences settings = getApplicationContext()
				.getSharedPreferences(NOTIFICATIONS_KEY, Context.MODE_PRIVATE);
		SharedPreferences.Editor prefEditor = settings.edit();
		
		// Each flag lives in its own preference file, named by its *_KEY constant.
		prefEditor.putBoolean(NOTIFICATIONS_FLAG, isNotificationsOn);
		
		return prefEditor.commit();
	}

	/**
	 * @return always true
	 */
	public boolean restoreNotificationsPreference() {
		SharedPreferences settings = getApplicationContext()
				.getSharedPreferences(NOTIFICATIONS_KEY, Context.MODE_PRIVATE);

		
		
		isNotificationsOn = settings.getBoolean(NOTIFICATIONS_FLAG, false);
		
		return true;
	}

	/**
	 * @return true if settings saved without errors, false otherwise
	 */
	public boolean saveRegisterPreference() {
		SharedPreferences settings = getApplicationContext()
				.getSharedPreferences(REGISTER_KEY, Context.MODE_PRIVATE);
		SharedPreferences.Editor prefEditor = settings.edit();
		
		prefEditor.putBoolean(REGISTER_FLAG, isWarned);
			
		
		return prefEditor.commit();
	}

	/**
	 * @return always true
	 */
	public boolean restoreRegisterPreference() {
		SharedPreferences settings = getApplicationContext()
				.getSharedPreferences(REGISTER_KEY, Context.MODE_PRIVATE);

		
		
		isWarned = settings.getBoolean(REGISTER_FLAG, false);
		
		return true;
	}

}
