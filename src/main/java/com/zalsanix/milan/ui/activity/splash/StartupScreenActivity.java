/*
 * Routes the user after the splash, either to the location selection activity or on to the home
 * activity. onPostCreate decides using the OpenLocationSelect extra, any saved fixed coordinates
 * and stored flags. Location selection is started for result, and onActivityResult opens home on
 * OK or closes on cancel. The two buttons give manual routes, and onResume shows a help dialog on
 * the first start only.
 */
package com.zalsanix.milan.ui.activity.splash;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.Toast;

import com.zalsanix.milan.api.app.MilanApp;
import com.zalsanix.milan.api.location.LocationLoader;
import com.zalsanix.milan.api.managers.PresetLocationsListManager;
import com.zalsanix.milan.api.persistence.LocationSettingsPersistor;
import com.zalsanix.milan.ui.R;
import com.zalsanix.milan.ui.helper.MilanHelpDialog;

public class StartupScreenActivity extends Activity {
	private Button btnGPS;
	private Button btnSelectLocation;
	private MilanHelpDialog dialog_help;
	private boolean openLocationSelect;
	
	/**
	 * Request code that onActivityResult matches to the location selection activity.
	 */
	static private int RADIUS_SELECT = 16;			 
    
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.milan_lib_ui_startup_screen);

        btnGPS = (Button) findViewById(R.id.btnGPS);
        btnSelectLocation = (Button) findViewById(R.id.btnLocationSelect);

        btnGPS.setOnClickListener(OCL);
        btnSelectLocation.setOnClickListener(OCL);
        openLocationSelect = false;
        // Without extras the flag stays false.
        if(getIntent().getExtras()!=null) {
        	openLocationSelect =
        		getIntent().getExtras().getBoolean("OpenLocationSelect");
        }
    }
    
    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
    	super.onPostCreate(savedInstanceState);
        PresetLocationsListManager presetLocations =
	        	PresetLocationsListManager.getInstance(getApplication(), null);
        // The OpenLocationSelect extra takes priority over all saved state.
        if(openLocationSelect) {
            Intent intent = new Intent(getApplicationContext(),
            		((MilanApp)getApplication()).getLocationSelectClass());
            startActivityForResult(intent, RADIUS_SELECT);
        }
        else if(!presetLocations.getHasList() && !presetLocations.isLoadingLocations()) {
        	double lat = LocationSettingsPersistor
        			.restoreLatitude(getApplicationContext());
        	double lng = LocationSettingsPersistor
        			.restoreLongitude(getApplicationContext());
    		// When both saved coordinates differ from -999, they and the saved address become the
    		// loader's fixed location, data reloads and the home activity opens.
    		if(lat!=-999 && lng!=-999){
	            LocationLoader locationLoader = LocationLoader.getInstance(this);
	            locationLoader.setFixedLocation(LocationSettingsPersistor
	        			.restoreAddress(getApplicationContext()));
	            locationLoader.setFixedLat(lat);
		        locationLoader.setFixedLng(lng);
	            Toast.makeText(getApplicationContext(),
	            		"lat "+lat+", lng "+lng, Toast.LENGTH_LONG).show();
	        	((MilanApp)getApplication()).reloadData();
	            finish();
		        Intent homeIntent = new Intent(this,
		        		((MilanApp)getApplication()).getHomeActivityClass());
		        startActivity(homeIntent);
    		} else {
    			SharedPreferences pref = LocationSettingsPersistor
    					.obtainSharedPreferences(getApplicationContext());
    			boolean hasSetLocation = pref.getBoolean("HadSetLocation", false);

    	    	// Check if location select needs to be skipped
    	    	String skipText = getString(R.string.skip_location_select);
    	    	boolean skipFlag = skipText.contentEquals("true");
    	    	
        		// Location selection opens only if HadSetLocation is false and the
        		// skip_location_select string is not "true". Otherwise data reloads and the home
        		// activity opens.
        		if(!hasSetLocation && !skipFlag) {
		            Intent intent = new Intent(getApplicationContext(),
		            		((MilanApp)getApplication()).getLocationSelectClass());
		            startActivityForResult(intent, RADIUS_SELECT);
        		} else {
    	        	((MilanApp)getApplication()).reloadData();
		            finish();
			        Intent homeIntent = new Intent(this,
			        		((MilanApp)getApplication()).getHomeActivityClass());
			        startActivity(homeIntent);    			
        		}
    		}
        }
    }

	@Override
	protected void onResume() {
		super.onResume();
		// Load help dialog on very first start of application					
		SharedPreferences settings = getPreferences(MODE_PRIVATE);
		SharedPreferences.Editor editor = settings.edit();
		if(!settings.getBoolean("HelpFileSeen", false)) {	
			dialog_help = new MilanHelpDialog(this, R.style.CustomDialogTheme);
			dialog_help.show();

			editor.putBoolean("HelpFileSeen", true);
			editor.commit();
		}
	}
	
	@Override
	protected void onActivityResult(int requestCode,
			int resultCode, Intent data) {
		super.onActivityResult(requestCode,
				resultCode, data);
		// Result codes other than OK and CANCELED leave this screen open.
		if(requestCode == RADIUS_SELECT) {
			if(resultCode==RESULT_OK) {
		        Intent intent = new Intent(getApplicationContext(),
		        		((MilanApp)getApplication()).getHomeActivityClass());
		        startActivity(intent);
		        finish();
			} else if(resultCode==RESULT_CANCELED) {
	             finish();
			}
		}
	}
    
    /**
     * Shared by both buttons. The GPS button opens home without finishing this screen, and the
     * select button reuses RADIUS_SELECT so its result is routed the same way.
     */
    View.OnClickListener OCL = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			if(v.getId() == R.id.btnGPS) {
		        Intent intent = new Intent(getApplicationContext(),
		        		((MilanApp)getApplication()).getHomeActivityClass());
		        startActivity(intent);
			} else if (v.getId() == R.id.btnLocationSelect){
	            Intent intent = new Intent(getApplicationContext(),
	            		((MilanApp)getApplication()).getLocationSelectClass());
	            startActivityForResult(intent, RADIUS_SELECT);
			}  			
		}
		
	};
		
}
