/*
 * Lets the user choose a search location and radius in three ways: a preset state and area picked
 * through select dialogs fed by PresetLocationsListManager, a typed address geocoded in the
 * background, or the device location through LocationLoader. Each choice is saved through
 * LocationSettingsPersistor or RadiusSettingsPersistor as it is made, and success ends with
 * reloadData and RESULT_OK. The isEditing flags and temp_values carry state from processClick,
 * which opens a dialog, to dialogItemSelected, which handles the pick. Preset data may still be
 * loading, in which case presetLoaderListener turns the pickers and buttons back on when loading
 * completes.
 */
package com.zalsanix.milan.ui.activity.radius;

import android.app.Activity;
import android.app.Application;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.location.Address;
import android.location.Geocoder;
import android.os.AsyncTask;
import android.os.Bundle;
import android.provider.Settings;
import android.text.InputType;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnFocusChangeListener;
import android.view.View.OnTouchListener;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.Toast;

import com.zalsanix.milan.api.app.MilanApp;
import com.zalsanix.milan.api.location.LocationLoader;
import com.zalsanix.milan.api.managers.PresetLocationsListManager;
import com.zalsanix.milan.api.persistence.LocationSettingsPersistor;
import com.zalsanix.milan.api.persistence.RadiusSettingsPersistor;
import com.zalsanix.milan.api.radius.RadiusValues;
import com.zalsanix.milan.api.taskrunners.MilanTaskRunnerManager;
import com.zalsanix.milan.ui.R;
import com.zalsanix.milan.ui.objects.MilanSelectDialog;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

public class LocationSelectActivity extends Activity {
	private Application app;
	private EditText txtState;
	private EditText txtArea;
	private EditText txtAddress;
	private EditText txtRadius;
	private MilanSelectDialog selectDialog;
	/**
	 * Tell dialogItemSelected which list the open dialog shows; processClick sets exactly one of
	 * them before showing a dialog and the handler clears it after a pick.
	 */
	private boolean isEditingState, isEditingArea, isEditingRadius;
	private ImageView ivStateDownArrow, ivAreaDownArrow;
	/**
	 * Positions of the saved state and area in the preset lists, used as the preselected row when
	 * a dialog opens; 0 when nothing is restored or after clearing.
	 */
	private int selectedStateIndex, selectedAreaIndex;
	/**
	 * True when the chosen area has at least one preset city; getAddressFromSelections then skips
	 * geocoding and uses the stored coordinates instead.
	 */
	private boolean hasCities;
	/**
	 * Stays false until the first touch on a field, so focus changes before any touch do not open
	 * a dialog through onTextFocusChange.
	 */
	private boolean initialTouch;
	private PresetLocationsListManager _presetLocationsManager;
	private Button btnSetAddress, btnUseGPS;
	private LocationLoader locationLoader;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.milan_lib_ui_select_location);

		app = getApplication();
		// Field initializers run in the constructor before onCreate, so presetLoaderListener is
		// already built when it is handed to the manager here.
		_presetLocationsManager = PresetLocationsListManager.getInstance(getApplication(), presetLoaderListener);
		locationLoader = LocationLoader.getInstance(getApplicationContext());

		txtState = (EditText) findViewById(R.id.txt_state);
		txtArea = (EditText) findViewById(R.id.txt_area);
		txtAddress = (EditText) findViewById(R.id.txt_address);
		txtRadius = (EditText) findViewById(R.id.txt_radius);
		// Only the address field is meant for typing; onTextTouch suppresses the keyboard for the
		// other three fields.
		txtAddress.setInputType(InputType.TYPE_TEXT_VARIATION_POSTAL_ADDRESS);
		txtAddress.setOnKeyListener(onKeyEnter);
		ivStateDownArrow = (ImageView) findViewById(R.id.img_state_down_arrow);
		ivAreaDownArrow = (ImageView) findViewById(R.id.img_area_down_arrow);
		btnUseGPS = (Button) findViewById(R.id.radius_select_button_ok);
		btnSetAddress = (Button) findViewById(R.id.radius_select_button_setaddress);

		// All four fields route touches through onTextTouch, which also arms initialTouch.
		txtState.setOnTouchListener(onTextTouch);
		txtArea.setOnTouchListener(onTextTouch);
		txtRadius.setOnTouchListener(onTextTouch);
		txtAddress.setOnTouchListener(onTextTouch);

		// Both clear icons and the radius field reach processClick; state and area get click
		// listeners only once preset data exists.
		findViewById(R.id.img_location_clear).setOnClickListener(onTextClick);
		findViewById(R.id.img_address_clear).setOnClickListener(onTextClick);
		txtRadius.setOnClickListener(onTextClick);

		txtRadius.setOnFocusChangeListener(onTextFocusChange);

		// Keeps the keyboard hidden on entry, since the picker fields are filled from dialogs
		// rather than by typing.
		getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
		selectedStateIndex = 0;
		selectedAreaIndex = 0;
	}

	@Override
	protected void onPostCreate(Bundle savedInstanceState) {
		super.onPostCreate(savedInstanceState);

		btnUseGPS.setOnClickListener(onButtonClick);
		btnSetAddress.setOnClickListener(onButtonClick);

		// Three cases: the list is ready, so state picking is enabled and saved choices restored;
		// a load is running, so both buttons lose their listeners until
		// presetLoaderListener.onPostExecute attaches them again; or nothing is loaded yet, so
		// loading starts and its callbacks drive the UI.
		if (_presetLocationsManager.getHasList()) {
			txtState.setOnClickListener(onTextClick);
			txtState.setOnFocusChangeListener(onTextFocusChange);
			ivStateDownArrow.setVisibility(View.VISIBLE);
			restoreSelections();
		} else if (_presetLocationsManager.isLoadingLocations()) {
			txtState.setHint(getResources().getString(R.string.progress_text_please_wait));
			btnUseGPS.setOnClickListener(null);
			btnSetAddress.setOnClickListener(null);
		} else {
			// loading states
			_presetLocationsManager.startLoadingPresetLocations();
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);

		// Request code 0 is the location settings screen opened from onButtonClick and
		// GetLocationAndResume; on return the wait task is retried only if a provider can now be
		// enabled.
		if (requestCode == 0) {
			if (LocationLoader.getInstance(getApplicationContext()).enableLocationManager(true)) {
				GetLocationAndResume task = new GetLocationAndResume();
				task.execute();
			} else {
				// User didn't enable Network Location Provider. Nagging time -.-
				Toast.makeText(getApplicationContext(), R.string.warning_enable_network_provider, Toast.LENGTH_LONG).show();
			}
		}
	}

	public void onClickHome(View v) {
		// Closes with RESULT_CANCELED, so the caller gets no new location.
		setResult(RESULT_CANCELED);
		finish();
	}

	/**
	 * Event handling for Text clicks
	 * 
	 * @param v
	 */
	private void processClick(View v) {
		// For state, area and radius the view must have focus: the first tap gives focus and
		// arrives through onTextFocusChange, later taps through onTextClick.
		if (v.getId() == R.id.img_address_clear) {
			// clear custom address
			txtAddress.setText("");
			LocationSettingsPersistor.saveAddress(getApplication(), "");
		} else if (v.getId() == R.id.img_location_clear) {
			// clear state, area, cities, and current selected location.
			txtState.setText("");
			txtArea.setText("");
			((EditText) (findViewById(R.id.txt_selected_location))).setText("----");
			LocationSettingsPersistor.saveState(getApplication(), "");
			LocationSettingsPersistor.saveArea(getApplication(), "");
			LocationSettingsPersistor.saveCities(getApplication(), new String[] {});
			hasCities = false;
			selectedStateIndex = 0;
			selectedAreaIndex = 0;
		} else if ((v.getId() == R.id.txt_state || v.getId() == R.id.img_state_down_arrow) && v.hasFocus()) {
			isEditingState = true;
			isEditingArea = false;
			isEditingRadius = false;
			if (_presetLocationsManager.getHasList()) {
				ArrayList<String> states = _presetLocationsManager.getStates();
				// temp_values is shared with dialogItemSelected, which reads the picked row from
				// it by position, so it must hold exactly the list shown in the dialog.
				temp_values = new String[states.size()];

				for (int i = 0; i < states.size(); i++) {
					temp_values[i] = states.get(i);
				}

				selectDialog = new MilanSelectDialog(LocationSelectActivity.this, temp_values, temp_values, selectedStateIndex, dialogItemSelected, getString(R.string.select_location_set_state));
				selectDialog.show();
			}
		} else if ((v.getId() == R.id.txt_area || v.getId() == R.id.img_area_down_arrow) && v.hasFocus()) {
			isEditingArea = true;
			isEditingState = false;
			isEditingRadius = false;
			String state = txtState.getText().toString();
			// The area dialog opens only for a non-empty state that has preset areas; otherwise
			// the tap does nothing.
			if (state.length() > 0 && _presetLocationsManager.getHasAreas(state)) {
				ArrayList<String> areas = _presetLocationsManager.getAreas(state);
				temp_values = new String[areas.size()];

				for (int i = 0; i < areas.size(); i++) {
					temp_values[i] = areas.get(i);
				}

				selectDialog = new MilanSelectDialog(LocationSelectActivity.this, temp_values, temp_values, selectedAreaIndex, dialogItemSelected, getString(R.string.select_location_choose_area));
				selectDialog.show();
			}
		} else if ((v.getId() == R.id.txt_radius) && v.hasFocus()) {
			// radius clicked
			isEditingRadius = true;
			isEditingArea = false;
			isEditingState = false;

			String[] strLabels = null;
			try {
				strLabels = RadiusValues.getRadiusValuesForUi(getApplicationContext());
			} catch (ClassNotFoundException e) {
				e.printStackTrace();
			}

			// Values and labels are passed side by side and dialogItemSelected uses the same
			// position in RADIUS_VALUES and in the UI labels, so both arrays must share one order;
			// the dialog always opens on row 0, not on the saved radius.
			selectDialog = new MilanSelectDialog(LocationSelectActivity.this, RadiusValues.RADIUS_VALUES, strLabels, 0, dialogItemSelected, getString(R.string.select_location_radius));
			selectDialog.show();

		}
	}

	/**
	 * Entries of the dialog currently shown, states or areas; set to null when a picked state has
	 * no areas.
	 */
	String[] temp_values;
	/**
	 * Written by GetLocationFromAddress in the background and read in its onPostExecute to decide
	 * whether the activity finishes.
	 */
	private boolean isValidLocation = false;
	private List<Address> addressList = null;
	private ProgressDialog progressDialog;
	/**
	 * Text handed to the geocoder; getAddress sets it before the task starts, and
	 * restoreSelections fills it from the saved address.
	 */
	private String locationAddress;
	GetLocationFromAddress getLocation;
	int selectedRadius;

	/**
	 * Restore the data persisted on SharedPreferences. - Which State and Area
	 * the user has selected before? - Did they have a custom location set?
	 */
	private void restoreSelections() {
		// lets see what we already have. restore state, area, address,
		// and radius.
		String restoredState = LocationSettingsPersistor.restoreState(getApplicationContext());
		// Each level is restored only if its saved value is still in the current preset list:
		// state, then that state's areas, then cities for the area. For example, a saved state
		// that still exists with a saved area that no longer does shows only the state and leaves
		// the saved cities untouched.
		String[] cities;
		try {

			EditText locationIndicator = (EditText) (findViewById(R.id.txt_selected_location));

			String indicatorText = "";
			if (_presetLocationsManager.getStates().contains(restoredState)) {
				txtState.setText(restoredState);
				txtState.setOnFocusChangeListener(onTextFocusChange);
				indicatorText += restoredState;
				selectedStateIndex = _presetLocationsManager.getStates().indexOf(restoredState);

				if (_presetLocationsManager.getHasAreas(restoredState)) {

					txtArea.setOnClickListener(onTextClick);
					txtArea.setOnFocusChangeListener(onTextFocusChange);
					ivAreaDownArrow.setVisibility(View.VISIBLE);

					String restoredArea = LocationSettingsPersistor.restoreArea(getApplicationContext());
					if (_presetLocationsManager.getAreas(restoredState).contains(restoredArea)) {
						txtArea.setText(restoredArea);
						indicatorText += " > " + restoredArea;
						selectedAreaIndex = _presetLocationsManager.getAreas(restoredState).indexOf(restoredArea);

						if (_presetLocationsManager.getHasCities(restoredArea, restoredState)) {

							Object[] obj_cities = _presetLocationsManager.getCities(restoredArea, restoredState).toArray();
							cities = new String[obj_cities.length];
							// The persisted city list is rebuilt from the presets on every
							// restore, so it always matches the restored area.
							hasCities = cities.length > 0;
							for (int i = 0; i < obj_cities.length; i++) {
								cities[i] = String.valueOf(obj_cities[i]);
							}

							// Persist cities into shared preferences
							LocationSettingsPersistor.saveCities(getApplicationContext(), cities);
						} else {
							cities = new String[] {};
							hasCities = false;
							// Save empty array of cities
							LocationSettingsPersistor.saveCities(getApplicationContext(), cities);
						}
					}
				}
			}
			locationIndicator.setText(indicatorText);

			

			locationAddress = LocationSettingsPersistor.restoreAddress(this);
			if (locationAddress != null && locationAddress.length() > 0) {
				txtAddress.setText(locationAddress);
			}

			int savedRadius = RadiusSettingsPersistor.restoreRadius(getApplicationContext());
			// Picks singular or plural unit text: a saved radius of 5 gives "5 " plus the units
			// string, while 1 or less gives the unit string.
			if (savedRadius > 1) {
				txtRadius.setText(RadiusSettingsPersistor.restoreRadius(getApplicationContext()) + " " + getString(R.string.units));
			} else {
				txtRadius.setText(RadiusSettingsPersistor.restoreRadius(getApplicationContext()) + " " + getString(R.string.unit));
			}

		} catch (NoSuchFieldError e) {
		} catch (Exception e) {
			Toast.makeText(getApplicationContext(), e.getMessage(), Toast.LENGTH_LONG).show();
		}
	}

	/**
	 * Event handling for List selects
	 */
	AdapterView.OnItemClickListener dialogItemSelected = new AdapterView.OnItemClickListener() {
		public void onItemClick(AdapterView<?> adapterView, View clickedView, final int position, long id) {

			if (isEditingState) {
				// state clicked
				selectedAreaIndex = 0;
				// A new state changes the area list, so the area index restarts at 0 for the
				// dialog opened below, and the cities of the earlier area no longer apply.
				hasCities = false;
				LocationSettingsPersistor.saveCities(getApplicationContext(), new String[] {});
				selectedStateIndex = position;
				isEditingState = false;
				// temp_values still holds the state list here; the state name must be read from it
				// before it is replaced by the area list below.
				txtState.setText(temp_values[position]);

				LocationSettingsPersistor.saveState(getApplicationContext(), temp_values[position]);

				String state = temp_values[position];
				// With areas, the area dialog replaces the state dialog at once and isEditingArea
				// is set, so the next pick is handled as an area; without areas the area field is
				// cleared and its picker disabled.
				if (_presetLocationsManager.getHasAreas(state)) {

					ArrayList<String> areas = _presetLocationsManager.getAreas(state);
					temp_values = new String[areas.size()];

					for (int i = 0; i < areas.size(); i++) {
						temp_values[i] = areas.get(i);
					}

					selectDialog.dismiss();
					selectDialog = new MilanSelectDialog(LocationSelectActivity.this, temp_values, temp_values, selectedAreaIndex, dialogItemSelected, getString(R.string.select_location_choose_area));
					selectDialog.show();

					txtArea.setOnClickListener(onTextClick);
					txtArea.setOnFocusChangeListener(onTextFocusChange);
					ivAreaDownArrow.setVisibility(View.VISIBLE);
					isEditingArea = true;
				} else {
					// this state has no area
					selectDialog.dismiss();
					txtArea.setText("");
					txtArea.setOnClickListener(null);
					txtArea.setOnFocusChangeListener(null);
					ivAreaDownArrow.setVisibility(View.GONE);
					temp_values = null;
				}

				try {
					EditText locationIndicator = (EditText) (findViewById(R.id.txt_selected_location));
					if (locationIndicator != null) {
						String indicatorText = "";
						// The indicator shows only the state, because any earlier area no longer
						// applies.
						if (txtState.getText().length() > 0) {
							indicatorText += txtState.getText();
						}
						locationIndicator.setText(indicatorText);
					}
				} catch (NoSuchFieldError e) {
				} catch (Exception e) {
					Toast.makeText(getApplicationContext(), e.getMessage(), Toast.LENGTH_LONG).show();
				}

			} else if (isEditingArea) {
				// area clicked
				selectedAreaIndex = position;
				isEditingArea = false;
				txtArea.setText(temp_values[position]);

				LocationSettingsPersistor.saveArea(getApplicationContext(), temp_values[position]);

				// Cities are looked up by the picked area and the state in the text field. The
				// result sets hasCities, which decides in getAddressFromSelections whether
				// geocoding happens; three preset cities, for example, give hasCities true and
				// three saved strings.
				if (_presetLocationsManager.getHasCities(temp_values[position], txtState.getText().toString())) {
					Object[] obj_cities = _presetLocationsManager.getCities(temp_values[position], txtState.getText().toString()).toArray();
					String[] cities = new String[obj_cities.length];
					hasCities = cities.length > 0;
					for (int i = 0; i < obj_cities.length; i++) {
						cities[i] = String.valueOf(obj_cities[i]);
					}
					// Persist cities into shared preferences
					LocationSettingsPersistor.saveCities(getApplicationContext(), cities);
				} else {
					hasCities = false;
					// Save empty array of cities
					LocationSettingsPersistor.saveCities(getApplicationContext(), new String[] {});
				}

				selectDialog.dismiss();

				try {
					EditText locationIndicator = (EditText) (findViewById(R.id.txt_selected_location));
					if (locationIndicator != null) {
						String indicatorText = txtState.getText().toString();
						// The indicator reads "state > area", so state "A" with area "B" gives "A
						// > B"; with an empty area only the state is shown.
						if (txtArea.getText().length() > 0) {
							indicatorText += " > " + txtArea.getText();
						}
						locationIndicator.setText(indicatorText);
					}
				} catch (NoSuchFieldError e) {
				} catch (Exception e) {
					Toast.makeText(getApplicationContext(), e.getMessage(), Toast.LENGTH_LONG).show();
				}

			} else if (isEditingRadius) {
				// radius clicked
				isEditingRadius = false;

				// local one
				try {
					// If the label lookup throws, the field text stays as it was, yet the radius
					// below is still saved and applied.
					txtRadius.setText(RadiusValues.getRadiusValuesForUi(getApplicationContext())[position]);
				} catch (Exception e) {
				}

				// persist
				RadiusSettingsPersistor.saveRadius(LocationSelectActivity.this, RadiusValues.RADIUS_VALUES[position]);

				// and update location loaders
				locationLoader.setRadius(RadiusValues.RADIUS_VALUES[position]);

				selectDialog.dismiss();

			}
		}
	};

	/**
	 * Event handling for List Dialog Cancellations
	 */
	DialogInterface.OnDismissListener dismissDialog = new DialogInterface.OnDismissListener() {
		@Override
		public void onDismiss(DialogInterface dialog) {
			isEditingArea = false;
			isEditingState = false;
			isEditingRadius = false;
		}
	};

	/**
	 * A listener which monitors the progress of the async PresetLocationLoader.
	 */
	MilanTaskRunnerManager.LoadingDataListener presetLoaderListener = new MilanTaskRunnerManager.LoadingDataListener() {
		@Override
		public void onProgressUpdate(String status) {
			Toast.makeText(getApplication(), "Error: Trouble Loading Preset Locations.", Toast.LENGTH_SHORT).show();
		}

		@Override
		public void onPreExecute() {
			// While presets load, the state and area pickers are disabled and a wait hint is shown
			// in place of the state.
			txtState.setHint(getString(R.string.progress_text_please_wait));
			txtState.setOnClickListener(null);
			txtState.setOnFocusChangeListener(null);
			txtArea.setOnClickListener(null);
			txtArea.setOnFocusChangeListener(null);
			ivStateDownArrow.setVisibility(View.GONE);
			ivAreaDownArrow.setVisibility(View.GONE);
		}

		@Override
		public void onPostExecute() {
			// On success this takes the same path as the ready case in onPostCreate; on failure
			// the pickers stay off. Either way the buttons get their listeners back, undoing their
			// removal in onPostCreate.
			if (_presetLocationsManager.getHasList()) {
				txtState.setOnClickListener(onTextClick);
				txtState.setOnFocusChangeListener(onTextFocusChange);
				ivStateDownArrow.setVisibility(View.VISIBLE);
				restoreSelections();
				txtState.setHint("");
			} else {
				// theres a problem loading the data
				txtState.setOnClickListener(null);
				txtState.setOnFocusChangeListener(null);
				txtArea.setOnClickListener(null);
				txtArea.setOnFocusChangeListener(null);
				ivStateDownArrow.setVisibility(View.GONE);
				ivAreaDownArrow.setVisibility(View.GONE);
			}
			btnUseGPS.setOnClickListener(onButtonClick);
			btnSetAddress.setOnClickListener(onButtonClick);
		}
	};

	/**
	 * Event handling for Button clicks
	 */
	OnClickListener onButtonClick = new OnClickListener() {
		@Override
		public void onClick(View v) {
			// This id belongs to btnSetAddress. Its click geocodes the typed address, or the state and
			// area selection when no address is typed. With both fields empty nothing happens.
			if (v.getId() == R.id.radius_select_button_setaddress) {
							// If theres a custom address, get address lat lng using
							// Geocoder: GetLocationFromAddress
							if (txtAddress.getText().length() > 0) {
								getAddressFromText();
							} else if (txtState.getText().length() > 0) {
								getAddressFromSelections();
							}
			} else if (v.getId() == R.id.radius_select_button_ok) {
				// The radius is read from preferences, so a value just picked in the dialog is
				// already included.
				int selectedRadius = RadiusSettingsPersistor.restoreRadius(getApplicationContext());

				// Reset location;
				LocationSettingsPersistor.saveAddress(LocationSelectActivity.this, "");
				LocationSettingsPersistor.saveCities(getApplicationContext(), new String[] {});

				LocationLoader locationLoader = LocationLoader.getInstance(app);
				locationLoader.setFixedLocation(null);
				locationLoader.setFixedLat(0);
				locationLoader.setFixedLng(0);

				// If a provider can be enabled, the wait task runs; otherwise the settings screen
				// opens with request 0 and onActivityResult retries on return.
				if (LocationLoader.getInstance(getApplicationContext()).enableLocationManager(true)) {
					locationLoader.setRadius(selectedRadius);
						GetLocationAndResume task = new GetLocationAndResume();
						task.execute();
				} else {
					// Location is not enabled force user to change it in settings.
					Toast.makeText(getApplicationContext(), R.string.warning_enable_network_provider, Toast.LENGTH_LONG).show();
					Intent intent = new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS);
					startActivityForResult(intent, 0);
				}

			}
		}
	};

	/**
	 * Event handling for text clicks
	 */
	OnClickListener onTextClick = new OnClickListener() {
		@Override
		public void onClick(View v) {
			processClick(v);
		}
	};

	
	OnTouchListener onTextTouch = new OnTouchListener() {
		@Override
		public boolean onTouch(View v, MotionEvent event) {
			// The cast holds because onCreate attaches this listener only to EditText fields.
			EditText editText = (EditText)v;
			if(editText!= txtAddress){
			int inType = editText.getInputType();
			// Delivering the touch while the input type is TYPE_NULL lets the field take focus and
			// move its cursor without raising the soft keyboard; the original type is restored
			// right after. The address field gets the touch unchanged so it can be typed in.
			editText.setInputType(InputType.TYPE_NULL);
			editText.onTouchEvent(event);
			editText.setInputType(inType);
			} else {
				editText.onTouchEvent(event);
			}
			initialTouch = true;
			// Returns true because the event was already delivered to onTouchEvent by hand;
			// returning false would let the view handle it a second time.
			return true;
		}
	};

	/**
	 * Touch and then focus
	 */
	OnFocusChangeListener onTextFocusChange = new OnFocusChangeListener() {
		@Override
		public void onFocusChange(View v, boolean hasFocus) {
			EditText editText = (EditText)v;
			
			// refresh keyboard state
			int inType = editText.getInputType();
			editText.setInputType(InputType.TYPE_NULL);
			editText.setInputType(inType);
			
			// Once a field has been touched, every focus change, gained or lost, calls
			// processClick, which opens the pickers only for a field that has focus.
			if(initialTouch){
				processClick(v);
			}
		}
	};

	/**
	 * Get Location from text custom enter address.
	 */
	private void getAddressFromText() {
		if (txtAddress.getText().length() > 0) {
			// have a custom one entered
			int selectedRadius = RadiusSettingsPersistor.restoreRadius(getApplicationContext());

			// Saves a single empty city entry, then geocodes the typed text with fromText true so
			// that a found address is stored as the custom address.
			LocationSettingsPersistor.saveCities(getApplicationContext(), new String[] { "" });
			LocationLoader.getInstance(app).setRadius(selectedRadius);
			getAddress(txtAddress.getText().toString(), true);
		} else {
			Toast.makeText(getApplicationContext(), "Field is Empty!", Toast.LENGTH_LONG).show();
		}
	}

	/**
	 * Get Location from text select selected location.
	 */
	private void getAddressFromSelections() {
		/* Query the geocoder */
		if (!hasCities) {
			StringBuilder sbAddress = new StringBuilder();
			// Builds "area, state" for the geocoder, so area "B" in state "A" gives "B, A"; an
			// area containing the character tested here is left out and only the state is sent.
			// fromText false means a successful lookup clears the saved custom address.
			if (!txtArea.getText().toString().contains("\u30fb")) {
				sbAddress.append(txtArea.getText().toString());
				sbAddress.append(", ");
			}
			sbAddress.append(txtState.getText().toString());
			getAddress(sbAddress.toString(), false);
		} else {
			// With preset cities no geocoding happens: the fixed location becomes an empty string
			// with the previously stored latitude and longitude, and the activity finishes with
			// RESULT_OK.
			LocationSettingsPersistor.saveAddress(LocationSelectActivity.this, "");
			LocationLoader locationLoader = LocationLoader.getInstance(app);

			locationLoader.setFixedLocation("");
			locationLoader.setFixedLat(LocationSettingsPersistor.restoreLatitude(app));
			locationLoader.setFixedLng(LocationSettingsPersistor.restoreLongitude(app));
			locationLoader.setRadius(RadiusSettingsPersistor.restoreRadius(app));

			((MilanApp) app).reloadData();

			setResult(RESULT_OK);
			finish();
		}
	}

	/**
	 * Get Address from Text
	 * 
	 * @param strAddress
	 * @param fromText
	 *            boolean data from text input
	 */
	private void getAddress(String strAddress, boolean fromText) {
		try {
			// The background task reads locationAddress, so it has to be set before execute.
			locationAddress = strAddress;
			getLocation = new GetLocationFromAddress();
			getLocation.execute(fromText);

		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	protected View.OnKeyListener onKeyEnter = new View.OnKeyListener() {
		@Override
		public boolean onKey(View v, int keyCode, KeyEvent event) {
			// Only an Enter key-down is consumed, to hide the keyboard, so Enter never reaches the
			// field; all other keys pass through.
			if (event.getAction() == KeyEvent.ACTION_DOWN) {
				if (keyCode == KeyEvent.KEYCODE_ENTER) {
					InputMethodManager mgr = (InputMethodManager) getApplication().getSystemService(Context.INPUT_METHOD_SERVICE);
					mgr.hideSoftInputFromWindow(v.getWindowToken(), 0);
					return true;
				}
			}
			return false;
		}
	};

	/**
	 * Get Location from the Address string provided by the user.
	 */
	private class GetLocationFromAddress extends AsyncTask<Boolean, String, Void> {
		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			// Cancelling the progress dialog cancels the task, which then completes through
			// onCancelled rather than onPostExecute.
			progressDialog = ProgressDialog.show(LocationSelectActivity.this, getString(R.string.progress_text_please_wait), getString(R.string.progress_text_retrieving_data), true);
			progressDialog.setCancelable(true);
			progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
				@Override
				public void onCancel(DialogInterface dialog) {
					cancel(true);
				}
			});
		}

		@Override
		protected Void doInBackground(Boolean... fromText) {
			try {
				Geocoder coder = new Geocoder(getBaseContext(), Locale.getDefault());
				isValidLocation = false;
				// Up to 10 geocoder attempts asking for one result each; the first non-empty
				// result ends the task. If all 10 come back empty, isValidLocation stays false and
				// onPostExecute reports that no coordinates were found.
				for (int i = 0; i < 10; i++) {
					addressList = coder.getFromLocationName(locationAddress, 1);
					if (addressList != null && addressList.size() > 0) {

						if (fromText[0]) {
							// Set custom address,lat,lng to sharedpreferences.
							LocationSettingsPersistor.saveAddress(LocationSelectActivity.this, locationAddress);
						} else {
							// Lets make sure no address is set to shared
							// preferences.
							LocationSettingsPersistor.saveAddress(LocationSelectActivity.this, "");
						}
						// The first result's coordinates are persisted and set on the shared
						// loader, and its first address line becomes the fixed location label.
						LocationSettingsPersistor.saveLatitudeAndLongitude(LocationSelectActivity.this, addressList.get(0).getLatitude(), addressList.get(0).getLongitude());

						LocationLoader locationLoader = LocationLoader.getInstance(app);
						locationLoader.setFixedLocation(addressList.get(0).getAddressLine(0));
						locationLoader.setFixedLat(addressList.get(0).getLatitude());
						locationLoader.setFixedLng(addressList.get(0).getLongitude());

						isValidLocation = true;
						return null;
					}
				}
			} catch (Exception ex) {
				// The message reaches onProgressUpdate as a toast; cancel then routes completion
				// to onCancelled, which only dismisses the dialog.
				publishProgress(ex.getMessage());
				cancel(true);
			}
			return null;
		}

		@Override
		protected void onProgressUpdate(String... values) {
			super.onProgressUpdate(values);
			Toast.makeText(getApplicationContext(), getString(R.string.warning_error_getting_location) + "\n" + values[0], Toast.LENGTH_LONG).show();
		}

		@Override
		protected void onCancelled() {
			super.onCancelled();
			if (progressDialog != null)
				progressDialog.dismiss();
		}

		@Override
		protected void onPostExecute(Void result) {
			super.onPostExecute(result);
			if (progressDialog != null)
				progressDialog.dismiss();
			try {
				// Only a found location is shown, reloads app data and closes the activity with
				// RESULT_OK; otherwise the user stays on this screen.
				if (isValidLocation) {
					Toast.makeText(getApplicationContext(), "lat " + addressList.get(0).getLatitude() + ", lng " + addressList.get(0).getLongitude(), Toast.LENGTH_LONG).show();
					((MilanApp) app).reloadData();
					setResult(RESULT_OK);
					finish();
				} else {
					Toast.makeText(getApplicationContext(), "Unable to find coordinates for " + locationAddress, Toast.LENGTH_LONG).show();
				}
			} catch (Exception e) {
				Toast.makeText(getApplicationContext(), getString(R.string.warning_error_getting_coordinates), Toast.LENGTH_SHORT).show();
			}

		}
	}

	/**
	 * Waits for a device location. If one is obtained the activity result is
	 * set to OK and the activity finishes. Otherwise, after a timeout or a
	 * cancel, falls back to the network provider or opens the location
	 * settings.
	 */
	private class GetLocationAndResume extends AsyncTask<Void, Void, Void> {
		/**
		 * Captured on the UI thread in onPreExecute and polled from the background loop.
		 */
		LocationLoader locationLoader;

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			locationLoader = LocationLoader.getInstance(app);

			progressDialog = ProgressDialog.show(LocationSelectActivity.this, getString(R.string.progress_text_please_wait), getString(R.string.progress_text_retrieving_data), true);
			progressDialog.setCancelable(true);

			progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
				@Override
				public void onCancel(DialogInterface dialog) {
					cancel(true);
				}
			});
		}

		@Override
		protected Void doInBackground(Void... params) {
			try {
				int counter = 0;
				// Polls every 100 ms, running at least 1300 ms and then until getRealLocation
				// returns non-null. Once counter passes 10000, about 10 seconds of sleep, each
				// step publishes progress, whose handler cancels the task; the interrupt from
				// cancel(true) breaks the sleep into the catch.
				while (counter < 1300 || locationLoader.getRealLocation() == null) {

					Thread.sleep(100);
					counter = counter + 100;

					if (counter > 10000) {
						publishProgress();

					}
				}
				return null;
			} catch (Exception e) {
				publishProgress();
			}
			return null;
		}

		@Override
		protected void onProgressUpdate(Void... values) {
			super.onProgressUpdate(values);
			// Runs on the UI thread and turns the timeout signal into cancellation, so onCancelled
			// runs instead of onPostExecute.
			cancel(true);
		}

		@Override
		protected void onCancelled() {
			super.onCancelled();
			if (progressDialog != null)
				progressDialog.dismiss();

			/*
			 * GPS is unavailable, timer has elapsed..what now?
			 * 
			 * First, check to see if network provider is also updating.
			 * 
			 * Then, make sure 'enable network provider' is not also disabled.
			 */
			if (locationLoader.getCurrentLocation() == null) {
				if (locationLoader.isNetworkListening()) {
					Toast.makeText(LocationSelectActivity.this, R.string.warning_network_trouble, Toast.LENGTH_LONG).show();

					// provide opportunity to enable Location Provider (go to
					// settings Activity)
					Toast.makeText(getApplicationContext(), R.string.warning_enable_network_provider, Toast.LENGTH_LONG).show();

					Intent intent = new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS);
					startActivityForResult(intent, 0);
				} else if (locationLoader.isGPSListening()) {
					locationLoader.enableLocationManager(false);
					if (locationLoader.enableNetworkLocationProvider()) {
						GetLocationAndResume task = new GetLocationAndResume();
						task.execute();
					} else {
						Toast.makeText(LocationSelectActivity.this, R.string.warning_gps_trouble, Toast.LENGTH_LONG).show();
						// provide opportunity to enable Location Provider (go
						// to settings Activity)
						Toast.makeText(getApplicationContext(), R.string.warning_enable_network_provider, Toast.LENGTH_LONG).show();
						Intent intent = new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS);
						startActivityForResult(intent, 0);
					}
				} else {
					Toast.makeText(LocationSelectActivity.this, R.string.warning_network_trouble, Toast.LENGTH_LONG).show();

					// provide opportunity to enable Location Provider (go to
					// settings Activity)
					Toast.makeText(getApplicationContext(), R.string.warning_enable_network_provider, Toast.LENGTH_LONG).show();

					Intent intent = new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS);
					startActivityForResult(intent, 0);
				}
			} else {
				setResult(RESULT_OK);
				((MilanApp) app).reloadData();
				finish();
			}
		}

		@Override
		protected void onPostExecute(Void result) {
			super.onPostExecute(result);
			if (progressDialog != null)
				progressDialog.dismiss();

			// Normal completion means the loop saw a real location, so the result is OK and app
			// data is reloaded before closing.
			setResult(RESULT_OK);
			((MilanApp) app).reloadData();
			finish();
		}
	}

}
