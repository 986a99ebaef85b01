/*
 * Exercises the library's location screen against the preset states, areas and cities the
 * replacement server serves, with TownGeocoder in place of the platform geocoder. The user picks a
 * state and then an area from dialog lists, types an address, or asks for the device location.
 * Each path is checked for what the fields show, what LocationSettingsPersistor saves and what
 * LocationLoader ends with. Every screen is opened only after the preset list has finished
 * loading.
 */
package com.zalsanix.milan.ui.activity.radius;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.location.Location;
import android.location.LocationManager;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;

import com.zalsanix.milan.api.ServerTest;
import com.zalsanix.milan.api.location.LocationLoader;
import com.zalsanix.milan.api.managers.CategoryListManager;
import com.zalsanix.milan.api.managers.PresetLocationsListManager;
import com.zalsanix.milan.api.persistence.LocationSettingsPersistor;
import com.zalsanix.milan.api.persistence.RadiusSettingsPersistor;
import com.zalsanix.milan.api.pojo.Category;
import com.zalsanix.milan.ui.R;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLocationManager;
import org.robolectric.shadows.ShadowToast;

import replacement.ReplacementServer;

/** LocationSelectActivity, the library's location screen (J83-J87), on the server's preset locations. */
@Config(shadows = TownGeocoder.class)
public class LocationSelectActivityTest extends ServerTest {

	private LocationSelectActivity screen;
	/**
	 * The same singleton the screen updates. Tests read the fixed location, current location and
	 * radius from it after the screen is done.
	 */
	private LocationLoader loader;

	@Before
	public void setUp() throws Exception {
		// PLACES is static, so entries put by an earlier test, including a name that fails, would
		// otherwise still answer here.
		TownGeocoder.PLACES.clear();
		TownGeocoder.put("2 Ridge Road, Vessary", "2 Ridge Road", 41.3, -80.25);
		// Getting and then destroying the singleton leaves no preset list behind, so the screen
		// opened next starts a fresh load from the current server data.
		PresetLocationsListManager.getInstance(app, null);
		PresetLocationsListManager.destroyInstance();
		loader = LocationLoader.getInstance(app);
		screen = openScreen();
	}

	private LocationSelectActivity openScreen() throws Exception {
		LocationSelectActivity opened = Robolectric.buildActivity(LocationSelectActivity.class).setup().get();
		// The state dialog is filled from this list, so picking before the load finishes would
		// offer no rows.
		waitFor(() -> !PresetLocationsListManager.getInstance(app, null).isLoadingLocations());
		return opened;
	}

	/** Opens the screen again on the preset locations of the given town. */
	private void openOnTown(String town) throws Exception {
		// Replaces the server's data with the given XML. The singleton is then dropped so that the
		// reopened screen loads this town instead of keeping the list loaded in setUp.
		ReplacementServer.load(town);
		PresetLocationsListManager.destroyInstance();
		screen = openScreen();
	}

	private String text(int id) {
		return ((EditText) screen.findViewById(id)).getText().toString();
	}

	/** Taps a field that has the focus, then picks the row of the list it opens. */
	private List<String> pick(int field, int row) {
		View view = screen.findViewById(field);
		view.requestFocus();
		view.performClick();
		return choose(row);
	}

	/**
	 * Reads every row label of the newest dialog before clicking, so the returned list shows
	 * everything offered, not what the click leaves behind.
	 */
	private static List<String> choose(int row) {
		ListView items = ShadowDialog.getLatestDialog().findViewById(R.id.vgItems);
		List<String> labels = new ArrayList<String>();
		for (int i = 0; i < items.getCount(); i++)
			labels.add((String) items.getItemAtPosition(i));
		shadowOf(items).performItemClick(row);
		return labels;
	}

	private static List<Integer> categoryIds() {
		return each(CategoryListManager.getInstance().getCategoryList(), Category::getId);
	}

	private void finishesWithTheLocation() throws Exception {
		waitFor(screen::isFinishing);
		assertEquals(Activity.RESULT_OK, shadowOf(screen).getResultCode());
		// Leaving with a location starts a category reload. Waiting for its list lets the tests
		// compare the category ids, which differ with the location that was set.
		waitFor(() -> CategoryListManager.getInstance().getHasList());
	}

	@Test
	public void aPresetStateThenAreaIsChosenSavedAndRestored() throws Exception {
		assertEquals(View.VISIBLE, screen.findViewById(R.id.img_state_down_arrow).getVisibility());
		// The state dialog lists both states. Picking the first one opens the area dialog, which
		// choose(1) then answers.
		assertEquals(Arrays.asList("Eastmark", "Westmark"), pick(R.id.txt_state, 0));
		assertEquals(Arrays.asList("Fenwick County", "Brannock County"), choose(1));

		assertEquals("Eastmark > Brannock County", text(R.id.txt_selected_location));
		assertEquals("Brannock County", LocationSettingsPersistor.restoreArea(app));
		// The chosen area's cities are saved along with it, here a single city.
		assertArrayEquals(new String[] {"Vessary"}, LocationSettingsPersistor.restoreCities(app));
		// A new screen shows that the state and area are restored from what was saved, not carried
		// over in memory.
		screen = openScreen();
		assertEquals("Eastmark", text(R.id.txt_state));
		assertEquals("Brannock County", text(R.id.txt_area));
		assertEquals("Eastmark > Brannock County", text(R.id.txt_selected_location));
	}

	@Test
	public void thePresetChoiceSetsTheLocationByItsCities() throws Exception {
		pick(R.id.txt_state, 0);
		choose(1);
		screen.findViewById(R.id.radius_select_button_setaddress).performClick();
		finishesWithTheLocation();

		// A preset area that has cities sets the location by those cities. The loader's fixed
		// location is therefore the empty string, not a geocoded line.
		assertEquals("", loader.getFixedLocation());
		assertEquals(Arrays.asList(-1, 10, 40), categoryIds());
	}

	@Test
	public void aPresetAreaWithoutCitiesIsGeocoded() throws Exception {
		// The only area has an empty cities element, so the screen must geocode the area together
		// with its state, the entry put into the geocoder next.
		openOnTown("<town><states><state><name>Eastmark</name><areas><area><name>Brannock County</name><cities/></area>"
				+ "</areas></state></states></town>");
		TownGeocoder.put("Brannock County, Eastmark", "Brannock County", 41.3, -80.25);
		pick(R.id.txt_state, 0);
		choose(0);
		// A typed address saved earlier is cleared once the preset choice is set, as the last
		// assert checks.
		LocationSettingsPersistor.saveAddress(app, "2 Ridge Road, Vessary");
		screen.findViewById(R.id.radius_select_button_setaddress).performClick();
		waitFor(screen::isFinishing);

		assertEquals(Activity.RESULT_OK, shadowOf(screen).getResultCode());
		assertEquals("Brannock County", loader.getFixedLocation());
		assertEquals(41.3, LocationSettingsPersistor.restoreLatitude(app), 1e-9);
		assertEquals("", LocationSettingsPersistor.restoreAddress(app));
	}

	@Test
	public void aStateWithoutAreasChosenAfterAnAreaWithCitiesIsGeocoded() throws Exception {
		openOnTown("<town><states><state><name>Eastmark</name><areas><area><name>Brannock County</name><cities><city>Vessary</city>"
				+ "</cities></area></areas></state><state><name>Northmark</name></state></states></town>");
		// A state with no areas is looked up with nothing before the comma, so the geocoder key
		// starts with a comma.
		TownGeocoder.put(", Northmark", "Northmark", 42.0, -81.0);
		pick(R.id.txt_state, 0);
		choose(0);
		// The second state has no areas, so no area dialog follows. The cities of the area chosen
		// before must not survive, which the saved array holding one empty string shows.
		pick(R.id.txt_state, 1);
		screen.findViewById(R.id.radius_select_button_setaddress).performClick();
		waitFor(screen::isFinishing);

		assertEquals("Northmark", loader.getFixedLocation());
		assertArrayEquals(new String[] {""}, LocationSettingsPersistor.restoreCities(app));
	}

	@Test
	public void aTypedAddressIsGeocodedAndSaved() throws Exception {
		((EditText) screen.findViewById(R.id.txt_address)).setText("2 Ridge Road, Vessary");
		screen.findViewById(R.id.radius_select_button_setaddress).performClick();
		finishesWithTheLocation();

		// The toast shows the coordinates of the geocoder entry put in setUp.
		assertTrue(ShadowToast.showedToast("lat 41.3, lng -80.25"));
		assertEquals("2 Ridge Road, Vessary", LocationSettingsPersistor.restoreAddress(app));
		// The loader keeps the geocoded address line, not the text that was typed.
		assertEquals("2 Ridge Road", loader.getFixedLocation());
		assertEquals(Arrays.asList(-1, 10, 40), categoryIds());
	}

	@Test
	public void okUsesTheDeviceLocationAndDropsTheSavedChoice() throws Exception {
		LocationSettingsPersistor.saveAddress(app, "2 Ridge Road, Vessary");
		LocationSettingsPersistor.saveCities(app, new String[] {"Vessary"});
		loader.setFixedLocation("2 Ridge Road");
		// OK is pressed before any fix exists. The simulated location fed next is what lets the
		// screen finish.
		screen.findViewById(R.id.radius_select_button_ok).performClick();
		Location there = new Location(LocationManager.GPS_PROVIDER);
		there.setLatitude(41.04);
		there.setLongitude(-80.03);
		shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE)).simulateLocation(there);
		finishesWithTheLocation();

		// The device location replaces the fixed location and the saved address. The category ids
		// then differ from those seen with a fixed location.
		assertNull(loader.getFixedLocation());
		assertEquals(41.04, loader.getCurrentLocation().getLatitude(), 1e-9);
		assertEquals("", LocationSettingsPersistor.restoreAddress(app));
		assertEquals(Arrays.asList(-2, -1, -3, 10, 20, 30), categoryIds());
	}

	@Test
	public void theRadiusChosenIsShownSavedAndApplied() throws Exception {
		// Row 0 of the radius dialog is the one-mile entry. Choosing it updates the field, the
		// saved radius and the loader together.
		assertEquals("1 mile", pick(R.id.txt_radius, 0).get(0));
		assertEquals("1 mile", text(R.id.txt_radius));
		assertEquals(1, RadiusSettingsPersistor.restoreRadius(app));
		assertEquals(1, loader.getRadius());
	}

	@Test
	public void theClearButtonsEmptyTheAddressAndTheChoice() throws Exception {
		pick(R.id.txt_state, 0);
		choose(0);
		((EditText) screen.findViewById(R.id.txt_address)).setText("2 Ridge Road, Vessary");
		LocationSettingsPersistor.saveAddress(app, "2 Ridge Road, Vessary");
		screen.findViewById(R.id.img_address_clear).performClick();
		screen.findViewById(R.id.img_location_clear).performClick();

		// Joining the three fields checks in a single assert that all of them are empty.
		assertEquals("", text(R.id.txt_address) + text(R.id.txt_state) + text(R.id.txt_area));
		// With no state or area chosen, the selected-location line shows this placeholder.
		assertEquals("----", text(R.id.txt_selected_location));
		assertEquals("", LocationSettingsPersistor.restoreAddress(app) + LocationSettingsPersistor.restoreState(app) + LocationSettingsPersistor.restoreArea(app));
		// A cleared choice saves the cities as one empty string rather than as an empty array.
		assertArrayEquals(new String[] {""}, LocationSettingsPersistor.restoreCities(app));
	}

	@Test
	public void anAddressThatFindsNothingKeepsTheScreen() throws Exception {
		((EditText) screen.findViewById(R.id.txt_address)).setText("9 Nowhere Lane");
		screen.findViewById(R.id.radius_select_button_setaddress).performClick();
		// A name with no PLACES entry gets an empty result. The screen reports it with this toast
		// and stays open.
		waitFor(() -> "Unable to find coordinates for 9 Nowhere Lane".equals(ShadowToast.getTextOfLatestToast()));
		assertFalse(screen.isFinishing());
		// An address that finds nothing is not saved.
		assertEquals("", LocationSettingsPersistor.restoreAddress(app));
	}

	@Test
	public void homeLeavesWithoutALocation() {
		// Home on this screen finishes with RESULT_CANCELED. The app's own location screen instead
		// opens the home screen and stays.
		screen.findViewById(R.id.header_button_home).performClick();
		assertTrue(screen.isFinishing());
		assertEquals(Activity.RESULT_CANCELED, shadowOf(screen).getResultCode());
	}
}
