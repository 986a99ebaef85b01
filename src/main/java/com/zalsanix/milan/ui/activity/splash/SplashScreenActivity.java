/*
 * Shows a splash screen that checks the network, turns on location listening and waits in the
 * background for a location fix before handing off to the startup activity. onPostCreate starts a
 * StartUpApp wait only when a network is up and the LocationLoader enables; otherwise it shows a
 * dialog. Each wait ends in onPostExecute or onCancelled, which either call beginApp or show
 * dialogs for settings, GPS retry, network location or manual location choice. Dialog buttons and
 * the return from location settings through onActivityResult start a fresh wait. beginApp may
 * register for C2DM push and ask once about notifications, keeping both answers in
 * SharedPreferences.
 */
package com.zalsanix.milan.ui.activity.splash;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.PixelFormat;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.util.Log;
import android.view.Window;
import android.widget.Toast;

import com.google.android.c2dm.C2DMessaging;
import com.zalsanix.milan.api.app.MilanApp;
import com.zalsanix.milan.api.location.LocationLoader;
import com.zalsanix.milan.ui.R;

public class SplashScreenActivity extends Activity {
    private static final String NOTIFICATIONS_FLAG = "notifications_flag";
	private static final String NOTIFICATIONS_KEY = "notifications_token";
	private static final String REGISTER_FLAG = "register_flag";
	private static final String REGISTER_KEY = "register_token";
	/**
	 * Whether the notifications prompt has been answered; it is stored under REGISTER_FLAG, and a
	 * true value skips the prompt.
	 */
	private boolean isWarned = false;
    /**
     * The user's notifications choice, stored under NOTIFICATIONS_FLAG.
     */
    private boolean isNotificationsOn = false;
	/**
	 * The most recent wait task. Each new wait replaces it, and onDestroy cancels whichever one it
	 * holds.
	 */
	private StartUpApp startup;
	private LocationLoader locationLoader;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	    Window window = getWindow();
	    window.setFormat(PixelFormat.RGBA_8888); 
		setContentView(R.layout.milan_lib_ui_splash_screen_layout);	
		locationLoader = LocationLoader.getInstance(getApplicationContext());
		
		// When the release and debug root URL strings have the same value, the app is flagged as
		// running in debug mode.
		if (getString(R.string.app_root_url_release)
				.contentEquals(getString(R.string.app_root_url_debug)))
			((MilanApp)getApplication()).setIsDebugMode(true);			
	}
	
	@Override
	protected void onPostCreate(Bundle savedInstanceState) {
		super.onPostCreate(savedInstanceState);
		if(getIsConnected()) {
	        // A false result from enableLocationManager(true) means no wait is started and the
	        // user must choose a location route from the dialog.
	        if(LocationLoader.getInstance(getApplicationContext()).enableLocationManager(true)) {
	    		startup = new StartUpApp();
	    		startup.execute();
	        } else {
	        	showNoLocationProviderDialog();
	        }
		} else {
			showNetworkDialog();
		}
	}
	
	/**
	 * Returns true only when a ConnectivityManager exists and its active network is both connected
	 * and available. No manager or no active network gives false.
	 */
	private boolean getIsConnected() {  
		ConnectivityManager conMgr = (ConnectivityManager)getSystemService(Context.CONNECTIVITY_SERVICE);
		boolean ret = true;
		if(conMgr != null) {
			NetworkInfo networkInfo = conMgr.getActiveNetworkInfo();
			if(networkInfo != null) {
				if(!networkInfo.isConnected()) ret = false;
				if(!networkInfo.isAvailable()) ret = false;
			}
			if(networkInfo == null) ret = false;
		} else ret = false;
		return ret;
	}

	/**
	 * Waits on a worker thread for a location fix. The result is then handled on the UI thread, in
	 * onPostExecute on normal completion or in onCancelled after a timeout or error.
	 */
	private class StartUpApp extends AsyncTask<Void, Void, Void> {
		@Override
		protected void onPreExecute() {
			super.onPreExecute();
		}
		
		@Override
		protected Void doInBackground(Void... params) {
			try {
				int waited = 0;
				// The loop ends only after at least 1300 ms and once a location exists, so the
				// splash shows for about 1.3 s even with an immediate fix. With no fix, waited
				// first exceeds 10000 at 10100. From then on each pass publishes progress, and the
				// cancellation that follows interrupts the sleep.
				while (waited < 1300 || locationLoader.getCurrentLocation() == null) {
				  Thread.sleep(100);
				  waited += 100;
				  if(waited > 10000) {
					  publishProgress();
				  }
				} 
			} catch(Exception e) {
				// Interruption from cancel(true) lands here too. Cancelling sends the outcome to
				// onCancelled rather than onPostExecute.
				cancel(true);
			}
			return null;
		}
		
		@Override
		protected void onProgressUpdate(Void... values) {
			super.onProgressUpdate(values);
			// Runs on the UI thread. cancel(true) interrupts the worker's sleep, which ends the
			// wait loop.
			cancel(true);
		}		
		
		@Override
		protected void onCancelled() {
			super.onCancelled();
			// A splash the user has left decides nothing: onDestroy cancelled its wait.
			if(isFinishing())
				return;
			// With no fix, the dialog depends on which provider the loader reports as listening.
			// Network listening, or no listener at all, shows the no-provider dialog with a
			// network-trouble toast. GPS alone shows the GPS retry dialog. If a location exists,
			// or any exception is thrown, the app starts anyway.
			try {
				if(locationLoader.getCurrentLocation() == null) {				
					if(locationLoader.isNetworkListening()) {
						showNoLocationProviderDialog();
						Toast.makeText(SplashScreenActivity.this,
							R.string.warning_network_trouble, Toast.LENGTH_LONG).show();					
					} else if(locationLoader.isGPSListening()) {
						showGPSRetryDialog();
					} else {
						showNoLocationProviderDialog();
						Toast.makeText(SplashScreenActivity.this,
							R.string.warning_network_trouble, Toast.LENGTH_LONG).show();						
					}
				} else {
					beginApp();
				}
			} catch(Exception e) {
				beginApp();
			}
		}
		@Override
		protected void onPostExecute(Void result) {
			super.onPostExecute(result);
			// Uses the same decision as onCancelled, for a wait that ended with a fix in time.
			try {
				if(locationLoader.getCurrentLocation() == null) {
					if(locationLoader.isNetworkListening()) {
						showNoLocationProviderDialog();
						Toast.makeText(SplashScreenActivity.this,
							R.string.warning_network_trouble, Toast.LENGTH_LONG).show();					
					} else if(locationLoader.isGPSListening()) {
						showGPSRetryDialog();
					} else {
						showNoLocationProviderDialog();
						Toast.makeText(SplashScreenActivity.this,
							R.string.warning_network_trouble, Toast.LENGTH_LONG).show();						
					}
				} else {
					beginApp();
				}
			} catch(Exception e) {
				beginApp();
			}
		}
	}
	
	/**
	 * The dialog cannot be dismissed with back. Settings opens the location source settings with
	 * request code 0, handled in onActivityResult. The neutral button opens the startup activity
	 * straight into location selection. Exit finishes the splash.
	 */
	private void showNoLocationProviderDialog() {
        AlertDialog.Builder dialog = new AlertDialog.Builder(this);
        dialog.setTitle(R.string.warning_no_location_providers_title);
        dialog.setMessage(getString(R.string.warning_no_location_providers_1)
        		+getString(R.string.app_name)+" "
				+getString(R.string.warning_no_location_providers_2));
        dialog.setCancelable(false);
        dialog.setIcon(R.drawable.milan_lib_ui_menu_radius);
        dialog.setPositiveButton(R.string.menu_location_settings,
                new DialogInterface.OnClickListener() {
                    @Override
					public void onClick(final DialogInterface dialog,
                            final int which) {
                        Intent intent = new Intent(
                                Settings.ACTION_LOCATION_SOURCE_SETTINGS);
                        startActivityForResult(intent, 0);
                    }
                });
        dialog.setNeutralButton(R.string.select_location_set_location,
            new DialogInterface.OnClickListener() {
            	@Override
				public void onClick(final DialogInterface dialog,
	            		final int which) {
	            	openStartupActivity(true);
	            }
        });
        dialog.setNegativeButton(R.string.menu_exit,
            new DialogInterface.OnClickListener() {
            	@Override
				public void onClick(final DialogInterface dialog,
	            		final int which) {
	            	finish();
	            }
        });        
        dialog.show();
    }
	
	/**
	 * Offers three routes after a GPS-only timeout: retry the full location manager, fall back to
	 * the network provider, or return to the no-provider dialog.
	 */
	private void showGPSRetryDialog() {
        AlertDialog.Builder dialog = new AlertDialog.Builder(this);
        dialog.setTitle(R.string.warning_no_location_providers_title);
        dialog.setMessage(R.string.warning_gps_trouble);
        dialog.setCancelable(false);
        dialog.setIcon(R.drawable.milan_lib_ui_menu_radius);
        dialog.setPositiveButton(R.string.menu_retry,
                new DialogInterface.OnClickListener() {
            	@Override
				public void onClick(final DialogInterface dialog,
                            final int which) {
	            	if(LocationLoader.getInstance(getApplicationContext()).enableLocationManager(true)) {
			    		startup = new StartUpApp();
			    		startup.execute();
			        } else {
			        	showNoLocationProviderDialog();
			        }
            	}
        });
        dialog.setNeutralButton(R.string.menu_use_network,
	        new DialogInterface.OnClickListener() {
	        	@Override
				public void onClick(final DialogInterface dialog,
	            		final int which) {	        		
	        		LocationManager lm = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
	                // The network route is tried only if the system network provider is enabled.
	                // Otherwise a toast asks for it and location settings open with request code
	                // 0.
	                if (lm.isProviderEnabled(LocationManager.NETWORK_PROVIDER)) {
	                	// Listening is disabled before only the network provider is enabled. A
	                	// false result from enableNetworkLocationProvider shows the no-provider
	                	// dialog.
	                	locationLoader.enableLocationManager(false);
	                	if(locationLoader.enableNetworkLocationProvider()) {
	                		startup = new StartUpApp();
	    		    		startup.execute();
	                	} else {
	                		showNoLocationProviderDialog();
	                	}
	                } else {
		                Toast.makeText(SplashScreenActivity.this.getApplicationContext(),
	                		R.string.warning_enable_network_provider, Toast.LENGTH_LONG)
		                .show();	                	
	                	Intent intent = new Intent(
	                			Settings.ACTION_LOCATION_SOURCE_SETTINGS);
	                	startActivityForResult(intent, 0);
	                }
	            }
        });
        dialog.setNegativeButton(R.string.radius_select_button_cancel_text,
            new DialogInterface.OnClickListener() {
            	@Override
				public void onClick(final DialogInterface dialog,
	            		final int which) {
	            	dialog.dismiss();
	            	showNoLocationProviderDialog();
	            }
    	});        
        dialog.show();
    }
	
	/**
	 * Has no cancel and only an exit button, so without a connection the user can only leave.
	 */
	private void showNetworkDialog() {
        AlertDialog.Builder dialog = new AlertDialog.Builder(this);
        dialog.setTitle(R.string.warning_network_trouble);
        dialog.setMessage(getString(R.string.warning_message_no_network));
        dialog.setCancelable(false);
        dialog.setIcon(R.drawable.menu_notifications);
        dialog.setNegativeButton(R.string.menu_exit,
            new DialogInterface.OnClickListener() {
            	@Override
				public void onClick(final DialogInterface dialog,
	            		final int which) {
	            	finish();
	            }
        });        
        dialog.show();
    }
	
	/**
	 * Request code 0 returns from the location settings screen. The loader is disabled and
	 * re-enabled so that any new provider settings are used, and a successful re-enable restarts
	 * the wait.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		LocationLoader loader = LocationLoader.getInstance(getApplicationContext());
		if(requestCode == 0) {
			loader.enableLocationManager(false);
			if(loader.enableLocationManager(true)) {
                startup = new StartUpApp();
                startup.execute();
	        } else {
	        	showNoLocationProviderDialog();
	        }
		} else if(requestCode == 1) {
			loader.enableLocationManager(false);
			if(loader.enableLocationManager(true)) {
                startup = new StartUpApp();
                startup.execute();
	        } else {
	        	// For request code 1, a failed re-enable still restarts the wait when the loader
	        	// holds a fixed location.
	        	if(locationLoader.getFixedLocation() != null){
	                startup = new StartUpApp();
	                startup.execute();
	        	} else {
		        	showNoLocationProviderDialog();
	        	}
	        }
		}
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Turns location listening off and stops the wait when the splash is destroyed, so neither
		// continues after this screen.
		LocationLoader.getInstance(getApplicationContext()).enableLocationManager(false);
		if(startup != null)
			startup.cancel(true);
	}
	
	private void beginApp() {
		// Below Froyo, push registration and the notifications prompt are skipped entirely.
		if(Build.VERSION.SDK_INT<Build.VERSION_CODES.FROYO) {
			openStartupActivity(false);
		} else {
		    restoreNotificationsPreference();
		    restoreRegisterPreference();
		    // The prompt path runs only when C2DM reports no registration change (<= 0) and the
		    // stored notifications flag is false. register() is called before the user answers.
		    if(C2DMessaging.getLastRegistrationChange(getApplicationContext())<=0 && !isNotificationsOn) {
				register();
				if(!isWarned) {
				    AlertDialog.Builder builder = new AlertDialog.Builder(this);
				    builder.setTitle(getString(R.string.notification_title));
				    builder.setMessage(getString(R.string.notification_message_first_boot_1)
				    		+" "+getString(R.string.app_name)+" "
				    		+getString(R.string.notification_message_first_boot_2));
				    // Only Yes or No goes on to the startup activity, so the back key can't dismiss it.
				    builder.setCancelable(false);
				    // Either answer marks the prompt as seen and saves both flags before moving
				    // on, so the prompt does not return on later starts.
				    builder.setPositiveButton("Yes", new DialogInterface.OnClickListener() {
				               public void onClick(DialogInterface dialog, int id) {
				                   isWarned = true;
				                   isNotificationsOn = true;
				                   saveRegisterPreference();
				                   saveNotificationsPreference();
				                   openStartupActivity(false);
				               }
				           })
				           .setNegativeButton("No", new DialogInterface.OnClickListener() {
				               public void onClick(DialogInterface dialog, int id) {
				                   isWarned = true;
				                   isNotificationsOn = false;
				                   dialog.cancel();
				                   saveRegisterPreference();
				                   saveNotificationsPreference();
				                   openStartupActivity(false);
				               }
				           });

				    try {
				    	builder.show();
				    } catch(Exception e) {
				    	// If the dialog cannot be shown, the exception message is shown in a
				    	// toast.
				    	Toast.makeText(this, e.getMessage(), Toast.LENGTH_LONG).show();
				    }
				} else
					openStartupActivity(false);
		    } else {
		    	openStartupActivity(false);
		    }
		    // show() does not block, so this saves the flag value held before the user answers.
		    // The button handlers save it again with the answer.
		    saveNotificationsPreference();
		}
	}
	
	private void openStartupActivity(boolean openLocationSelect) {
        // The splash finishes before the next screen starts, so back from the startup activity
        // does not return here. The OpenLocationSelect extra is read by StartupScreenActivity.
        finish();
        Intent intent = new Intent(this,
        		((MilanApp)getApplication()).getStartupActivityClass());
        intent.putExtra("OpenLocationSelect", openLocationSelect);
        startActivity(intent);
	}
	
	/**
	 * Registers with C2DM only when no registration id is stored, using the sender email from
	 * resources.
	 */
	public void register() {
	    Log.e("Super","Starting registration");
	    final String id = C2DMessaging.getRegistrationId(this);
	    Log.d("id", id);
		if (id.length() == 0) {
			String regEmail = getString(R.string.c2dm_reg_email);
		    C2DMessaging.register(this, regEmail);
		}
	}
	
	/**
	 * Unregisters only when a registration id is stored.
	 */
	public void unregister() {
	    Log.e("Super","Starting unregister");

	    final String id = C2DMessaging.getRegistrationId(this);
	    Log.d("id", id);
	    if (id.length() != 0) {
	    	Log.d("inside if", id);
	    	C2DMessaging.unregister(this);
	    }
	}
	
	/**
	 * Each flag lives in its own private preferences file, named by its _KEY constant. commit()
	 * returns whether the write succeeded.
	 */
	public boolean saveNotificationsPreference(){
	    SharedPreferences prefs = getApplicationContext().getSharedPreferences(NOTIFICATIONS_KEY,Context.MODE_PRIVATE);

	    // Now save it in preferences
	    SharedPreferences.Editor editor = prefs.edit();
	    editor.putBoolean(NOTIFICATIONS_FLAG,isNotificationsOn);
	    return editor.commit();
	}

	/**
	 * Defaults to false when nothing is stored, and always returns true.
	 */
	public boolean restoreNotificationsPreference(){
	    SharedPreferences prefs = getApplicationContext().getSharedPreferences(NOTIFICATIONS_KEY,Context.MODE_PRIVATE);
	    isNotificationsOn = prefs.getBoolean(NOTIFICATIONS_FLAG, false);
	    return true;
	}	
	
	public boolean saveRegisterPreference(){
	    SharedPreferences prefs = getApplicationContext().getSharedPreferences(REGISTER_KEY,Context.MODE_PRIVATE);
	    SharedPreferences.Editor editor = prefs.edit();
	    editor.putBoolean(REGISTER_FLAG,isWarned);
	    return editor.commit();
	}

	public boolean restoreRegisterPreference(){
	    SharedPreferences prefs = getApplicationContext().getSharedPreferences(REGISTER_KEY,Context.MODE_PRIVATE);
	    isWarned = prefs.getBoolean(REGISTER_FLAG, false);
	    return true;
	}	
}
