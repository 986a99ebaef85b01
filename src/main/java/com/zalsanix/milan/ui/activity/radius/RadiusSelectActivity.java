/*
 * Lets the user pick a search location and radius, either by waiting for the device's own
 * position, by geocoding a typed address, or by choosing a radius from a list. The OK button
 * clears any fixed location in LocationLoader and runs GetLocationAndResume, which polls until a
 * real location exists. The set-address button runs GetLocationFromAddress, which saves the
 * geocoded coordinates and makes them LocationLoader's fixed location. On success, either task
 * path calls reloadData and finishes with RESULT_OK. When no provider works, the user is sent to
 * the system location settings with request code 0, and returning from there retries. The tasks
 * share progressDialog, locationAddress, addressList and isValidLocation with the UI thread.
 */
package com.zalsanix.milan.ui.activity.radius;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.DialogInterface.OnCancelListener;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;
import android.location.Address;
import android.location.Geocoder;
import android.os.AsyncTask;
import android.os.Bundle;
import android.provider.Settings;
import android.text.InputType;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import com.zalsanix.milan.api.app.MilanApp;
import com.zalsanix.milan.api.location.LocationLoader;
import com.zalsanix.milan.api.persistence.LocationSettingsPersistor;
import com.zalsanix.milan.api.persistence.RadiusSettingsPersistor;
import com.zalsanix.milan.api.radius.RadiusValues;
import com.zalsanix.milan.ui.R;
import com.zalsanix.milan.ui.helper.MilanHelpDialog;
import com.zalsanix.milan.ui.objects.MilanSelectDialog;

import java.util.List;
import java.util.Locale;

public class RadiusSelectActivity extends Activity {

	/**
	 * Shared by both tasks; each task's onPreExecute replaces it with a new dialog.
	 */
	private ProgressDialog progressDialog;
	/**
	 * Address text that the geocoding task resolves; it is read from the background thread and
	 * refilled from storage in onResume.
	 */
	private String locationAddress;
	/**
	 * Written by the background geocode and read again in onPostExecute to show the coordinates.
	 */
	private List<Address> addressList;
	/**
	 * Set true only after a geocoded result has been saved; onPostExecute decides between
	 * finishing and an error toast by it.
	 */
	private boolean isValidLocation;
	private MilanHelpDialog dialog_help;
	private MilanSelectDialog selectDialog;
	private EditText txtRadius;
	/**
	 * Set by the first touch on a field, so focus gained before any touch does not open the radius
	 * dialog.
	 */
	private boolean initialTouch;

	/**
	 * Latest geocoding task; a new one is created for every lookup, because an AsyncTask can run
	 * only once.
	 */
	private GetLocationFromAddress getLocation;

	private MilanApp app;

	public RadiusSelectActivity() {
		super();
		isValidLocation = false;
		addressList = null;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.milan_lib_ui_radius_select_layout);
		txtRadius = ((EditText) findViewById(R.id.txt_radius));
		app = (MilanApp) getApplication();

		Button cancelButton = (Button) findViewById(R.id.radius_select_button_cancel);
		cancelButton.setOnClickListener(new OnClickListener() {

			public void onClick(View v) {
				setResult(RESULT_CANCELED);
				RadiusSelectActivity.this.finish();
			}
		});

		Button okButton = (Button) findViewById(R.id.radius_select_button_ok);
		okButton.setOnClickListener(new OnClickListener() {

			public void onClick(View v) {
				// Clearing the fixed location and zeroing its coordinates makes LocationLoader
				// fall back to the device's real position.
				LocationLoader locationLoader = LocationLoader.getInstance(app);
				locationLoader.setFixedLocation(null);
				locationLoader.setFixedLat(0d);
				locationLoader.setFixedLng(0d);
				// A false result means no location provider could be enabled, so the user is sent
				// to settings; request code 0 brings control back to onActivityResult.
				if (LocationLoader.getInstance(getApplicationContext())
						.enableLocationManager(true)) {
					GetLocationAndResume resumeTask = new GetLocationAndResume();
					resumeTask.execute();
				} else {
					Toast.makeText(getApplicationContext(),
					R.string.warning_enable_network_provider, Toast.LENGTH_LONG)
					.show();
					Intent intent = new Intent(
							Settings.ACTION_LOCATION_SOURCE_SETTINGS);
					startActivityForResult(intent, 0);
				}
			}
		});

		Button setAddressButton = (Button) findViewById(R.id.radius_select_button_setaddress);
		setAddressButton.setOnClickListener(new OnClickListener() {

			public void onClick(View v) {
				EditText txtAddress = (EditText) findViewById(R.id.radius_select_address_et);
				if (txtAddress.getText().length() > 0) {
					locationAddress = txtAddress.getText().toString();
					// Reset before a new lookup so that a result from an earlier lookup cannot
					// count as success.
					isValidLocation = false;
					getAddress(locationAddress, true);
				} else {
					Toast.makeText(getApplicationContext(), "Field is Empty!",
					Toast.LENGTH_LONG).show();
				}
			}
		});

		txtRadius.setOnTouchListener(onTextTouch);
		txtRadius.setOnClickListener(onTextClick);
		txtRadius.setOnFocusChangeListener(onTextFocusChange);
	}

	@Override
	protected void onResume() {
		super.onResume();

		locationAddress = LocationSettingsPersistor
		.restoreAddress(this);
		if (locationAddress != null && locationAddress.length() > 0) {
			EditText location = (EditText) findViewById(R.id.radius_select_address_et);
			location.setText(locationAddress);
		}

		int radius = RadiusSettingsPersistor
		.restoreRadius(getApplicationContext());

		// Radius above 1 gets the plural unit string, otherwise the singular: a stored 5 shows "5
		// " plus units, while 1 shows "1 " plus unit.
		if (radius > 1) {
			txtRadius.setText(String.valueOf(RadiusSettingsPersistor
					.restoreRadius(getApplicationContext())) + " " + getString(R.string.units));
		} else {
			txtRadius.setText(String.valueOf(RadiusSettingsPersistor
					.restoreRadius(getApplicationContext())) + " " + getString(R.string.unit));
		}
		// Private preferences of this activity, so the help dialog appears only once for this
		// screen.
		SharedPreferences p = getPreferences(MODE_PRIVATE);
		Editor e = p.edit();
		if (!p.getBoolean("HelpFileSeen", false)) {
			dialog_help = new MilanHelpDialog(this, R.style.CustomDialogTheme);
			dialog_help.show();
			e.putBoolean("HelpFileSeen", true);
			e.commit();
		}
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
		setResult(RESULT_CANCELED);
		finish();
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);

		// Code 0 only comes back from the settings screen, so the provider check and location wait
		// are retried there.
		if (requestCode == 0) {
			if (LocationLoader.getInstance(getApplicationContext())
					.enableLocationManager(true)) {
				GetLocationAndResume resumeTask = new GetLocationAndResume();
				resumeTask.execute();
			} else {
				Toast.makeText(getApplicationContext(),
				R.string.warning_enable_network_provider, Toast.LENGTH_LONG)
				.show();
			}
		}
	}

	/**
	 * The flag passes through to the task and decides whether the typed text itself is stored, or
	 * an empty address.
	 */
	private void getAddress(String strAddress, boolean fromText) {
		try {
			locationAddress = strAddress;
			getLocation = new GetLocationFromAddress();
			getLocation.execute(fromText);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Waits in the background until LocationLoader reports a real location, then finishes the
	 * activity with RESULT_OK.
	 */
	private class GetLocationAndResume extends AsyncTask<Void, Void, Void> {

		LocationLoader locationLoader;

		protected void onPreExecute() {
			super.onPreExecute();
			locationLoader = LocationLoader.getInstance(app);
			progressDialog = ProgressDialog.show(RadiusSelectActivity.this,
					getString(R.string.progress_text_please_wait),
					getString(R.string.progress_text_retrieving_data), true);
			// Not cancelable, so the wait ends only through the loop or the 10-second timeout.
			progressDialog.setCancelable(false);
		};

		protected Void doInBackground(Void... params) {
			try {
				// Counts 100 ms per sleep. The loop exits only once both at least 1300 ms have
				// passed and a real location exists. A location arriving at 400 ms still waits
				// until 1300 ms. Past 10000 ms, every pass publishes progress, whose cancel(true)
				// interrupts the sleep; the exception is swallowed and the loop ends.
				int waited = 0;
				// Wait at least 1.3 s and until a location is known; after 10 s ask to cancel
				while (waited < 1300 || locationLoader.getRealLocation() == null) {
					Thread.sleep(100);
					waited += 100;
					if (waited > 10000) {
						publishProgress();
					}
				}
			} catch (Exception e) {

			}
			return null;
		};

		protected void onProgressUpdate(Void... values) {
			super.onProgressUpdate(values);
			// Runs on the UI thread; cancelling means onCancelled runs instead of onPostExecute.
			cancel(true);
		};

		protected void onCancelled() {
			super.onCancelled();
			progressDialog.dismiss();
			// With still no current location, the recovery depends on which provider was
			// listening. If network was listening, the user is sent to settings. If GPS was
			// listening, the location manager is turned off and the network provider tried in a
			// fresh task. Otherwise the user is sent to settings too.
			if (locationLoader.getCurrentLocation() == null) {
				if (locationLoader.isNetworkListening()) {
					Toast.makeText(RadiusSelectActivity.this,
					R.string.warning_network_trouble, Toast.LENGTH_LONG)
					.show();
					Toast.makeText(getApplicationContext(),
					R.string.warning_enable_network_provider,
							Toast.LENGTH_LONG).show();
					Intent intent = new Intent(
							Settings.ACTION_LOCATION_SOURCE_SETTINGS);
					startActivityForResult(intent, 0);
				} else if (locationLoader.isGPSListening()) {
					locationLoader.enableLocationManager(false);
					if (locationLoader.enableNetworkLocationProvider()) {
						GetLocationAndResume resumeTask = new GetLocationAndResume();
						resumeTask.execute();
					} else {
						Toast.makeText(RadiusSelectActivity.this,
						R.string.warning_gps_trouble, Toast.LENGTH_LONG).show();
						Toast.makeText(getApplicationContext(),
						R.string.warning_enable_network_provider,
								Toast.LENGTH_LONG).show();
						Intent intent = new Intent(
								Settings.ACTION_LOCATION_SOURCE_SETTINGS);
						startActivityForResult(intent, 0);
					}
				} else {
					Toast.makeText(RadiusSelectActivity.this,
					R.string.warning_network_trouble, Toast.LENGTH_LONG)
					.show();
					Toast.makeText(getApplicationContext(),
					R.string.warning_enable_network_provider,
							Toast.LENGTH_LONG).show();
					Intent intent = new Intent(
							Settings.ACTION_LOCATION_SOURCE_SETTINGS);
					startActivityForResult(intent, 0);
				}
			} else {
				// A current location exists even though the wait timed out, so it is accepted.
				// This path does not write the HadSetLocation flag.
				setResult(RESULT_OK);
				((MilanApp) getApplication()).reloadData();
				finish();
			}
		};

		protected void onPostExecute(Void result) {
			super.onPostExecute(result);
			progressDialog.dismiss();

			// Marks in the location preferences that a location has been chosen.
			SharedPreferences p = LocationSettingsPersistor.obtainSharedPreferences(getApplicationContext());
			Editor e = p.edit();
			e.putBoolean("HadSetLocation", true);
			e.commit();

			setResult(RESULT_OK);
			((MilanApp) getApplication()).reloadData();
			finish();
		};

	}

	/**
	 * Geocodes locationAddress with the platform Geocoder and keeps the first match as the fixed
	 * location.
	 */
	private class GetLocationFromAddress extends AsyncTask<Boolean, String, Void> {
		protected void onPreExecute() {
			super.onPreExecute();
			progressDialog = ProgressDialog.show(RadiusSelectActivity.this,
					getString(R.string.progress_text_please_wait),
					getString(R.string.progress_text_retrieving_data), true);
			// Cancelling the dialog cancels the task, so onCancelled only dismisses it and nothing
			// finishes.
			progressDialog.setCancelable(true);
			progressDialog.setOnCancelListener(new OnCancelListener() {
				public void onCancel(DialogInterface dialog) {
					cancel(true);
				}
			});
		}

		protected Void doInBackground(Boolean... fromText) {
			try {
				Geocoder geocoder = new Geocoder(getBaseContext(), Locale
						.getDefault());
				isValidLocation = false;

				// Up to 10 attempts. A null or empty result tries again, and the first non-empty
				// result stops the loop. If all 10 are empty, isValidLocation stays false.
				for (int i = 0; i < 10; i++) {
					addressList = geocoder.getFromLocationName(locationAddress,
							1);
					if (addressList != null && addressList.size() > 0) {
						// A true flag stores the typed address; a false flag stores an empty
						// address while still saving the coordinates.
						if (fromText[0])
							LocationSettingsPersistor.saveAddress(
									RadiusSelectActivity.this, locationAddress);
						else
							LocationSettingsPersistor.saveAddress(
									RadiusSelectActivity.this, "");
						LocationSettingsPersistor.saveLatitudeAndLongitude(
								RadiusSelectActivity.this, addressList.get(0)
										.getLatitude(),
								addressList.get(0).getLongitude());

						LocationLoader locationLoader = LocationLoader
								.getInstance(app);
						locationLoader.setFixedLocation(addressList.get(0)
								.getAddressLine(0));
						locationLoader.setFixedLat(addressList.get(0)
								.getLatitude());
						locationLoader.setFixedLng(addressList.get(0)
								.getLongitude());

						isValidLocation = true;
						break;
					}
				}
			} catch (Exception e) {
				// The message reaches the UI thread through onProgressUpdate, which shows it and
				// cancels the task, so onPostExecute does not run.
				publishProgress(e.getMessage());
			}
			return null;
		}

		@Override
		protected void onProgressUpdate(String... values) {
			super.onProgressUpdate(values);
			Toast.makeText(
					getApplicationContext(),
					getString(R.string.warning_error_getting_location) + "\n"
							+ values[0], Toast.LENGTH_SHORT).show();
			cancel(true);
		}

		protected void onCancelled() {
			super.onCancelled();
			if (progressDialog != null)
				progressDialog.dismiss();
		}

		protected void onPostExecute(Void result) {
			super.onPostExecute(result);

			if (progressDialog != null)
				progressDialog.dismiss();

			try {
				// Shows the resolved coordinates before finishing.
				if (isValidLocation)
					Toast.makeText(
							getApplicationContext(),
							"lat " + addressList.get(0).getLatitude() + ", lng "
									+ addressList.get(0).getLongitude(),
							Toast.LENGTH_LONG).show();

				if (isValidLocation) {
					SharedPreferences p = LocationSettingsPersistor.obtainSharedPreferences(getApplicationContext());
					Editor e = p.edit();
					e.putBoolean("HadSetLocation", true);
					e.commit();

					app.reloadData();
					setResult(RESULT_OK);
					finish();
				} else {
					// On failure the activity stays open, so the user can edit the address and try
					// again.
					Toast.makeText(
							getApplicationContext(),
							getString(R.string.warning_error_getting_coordinates)
									+ ": " + locationAddress,
							Toast.LENGTH_LONG).show();
				}
			} catch (Exception e) {
			}
		}
	}

	/**
	 * Opens the application's home activity class; this screen is not finished.
	 */
	public void onClickHome(View v) {
		Intent intent = new Intent(getApplicationContext(), app.getHomeActivityClass());
		startActivity(intent);
	}

	/**
	 * Acts only for the radius field while it has focus. Losing focus therefore never opens the
	 * dialog.
	 */
	private void processClick(View v)
	{
		if (v.getId() == R.id.txt_radius && v.hasFocus())
		{
			String[] strLabels = null;
			try {
				strLabels = RadiusValues.getRadiusValuesForUi(
						getApplicationContext());
			} catch (ClassNotFoundException e) {
				e.printStackTrace();
			}
			// Values and labels are parallel arrays, and the dialog starts at index 0.
			selectDialog = new MilanSelectDialog(this, RadiusValues.RADIUS_VALUES, strLabels, 0,
					dialogItemSelected, getString(R.string.select_location_radius));
			selectDialog.show();
		}
	}

	// Passes the touch on without bringing up the soft keyboard, except for the address field
	View.OnTouchListener onTextTouch = new View.OnTouchListener() {

		// For every field except the address, the input type is TYPE_NULL while the touch is
		// handled, so focus moves without the soft keyboard; the old type is then restored.
		// Returning true consumes the event after it has been delivered by hand.
		public boolean onTouch(View v, MotionEvent event) {
			EditText et = (EditText) v;
			if (et.getId() != R.id.radius_select_address_et){
				int inType = ((EditText) v).getInputType();
				((EditText) v).setInputType(InputType.TYPE_NULL); 
				((EditText) v).onTouchEvent(event);
				((EditText) v).setInputType(inType);
			}
			else {
				((EditText) v).onTouchEvent(event);
			}
			initialTouch = true;
			return true;
		}
	};

	View.OnFocusChangeListener onTextFocusChange = new View.OnFocusChangeListener() {

		public void onFocusChange(View v, boolean hasFocus) {
			EditText et = (EditText) v;
			int inType = et.getInputType();
			// Setting and restoring the input type resets the field's input state whenever focus
			// changes.
			et.setInputType(InputType.TYPE_NULL); 
			et.setInputType(inType);

			// After a first touch, a focus gain opens the radius dialog at once, without waiting
			// for a second tap.
			if (initialTouch)
			{
				processClick(v);
			}
		}
	};

	View.OnClickListener onTextClick = new View.OnClickListener() {

		public void onClick(View v) {
			processClick(v);
		}
	};


	/**
	 * The position indexes both the label array and RADIUS_VALUES, so the text shown and the
	 * radius saved match. The radius is stored and pushed to LocationLoader even if setting the
	 * label fails.
	 */
	AdapterView.OnItemClickListener dialogItemSelected = new AdapterView.OnItemClickListener() {

		public void onItemClick(AdapterView<?> adapterView, View view,
				int position, long id) {

			try{
				txtRadius
				.setText(RadiusValues.getRadiusValuesForUi(getApplicationContext())[position]);
			}catch(Exception e){}
			RadiusSettingsPersistor.saveRadius(
					RadiusSelectActivity.this, RadiusValues.RADIUS_VALUES[position]);
			LocationLoader
					.getInstance(RadiusSelectActivity.this)
					.setRadius(RadiusValues.RADIUS_VALUES[position]);
			selectDialog.dismiss();
		}
	};

}
