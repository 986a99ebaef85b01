/*
 * Exercises the routing screen that follows the library splash. A saved address, or a location set
 * earlier, sends it straight home with a data reload. Without a location it opens
 * RadiusSelectActivity for a result. A loaded preset list makes it wait for the user to choose GPS
 * or the location select. The preset singleton is reset before each test, so only the test that
 * loads it sees a preset list.
 */
package com.zalsanix.milan.ui.activity.splash;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;

import com.zalsanix.dailytargum.DTNewsAndSportsActivity;
import com.zalsanix.milan.api.ServerTest;
import com.zalsanix.milan.api.location.LocationLoader;
import com.zalsanix.milan.api.managers.CategoryListManager;
import com.zalsanix.milan.api.managers.PresetLocationsListManager;
import com.zalsanix.milan.api.persistence.LocationSettingsPersistor;
import com.zalsanix.milan.api.pojo.Category;
import com.zalsanix.milan.ui.R;
import com.zalsanix.milan.ui.activity.radius.RadiusSelectActivity;
import com.zalsanix.milan.ui.helper.MilanHelpDialog;

import java.util.Arrays;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** StartupScreenActivity, the routing after the library splash (J89). */
public class StartupScreenActivityTest extends ServerTest {

	@Before
	public void setUp() {
		PresetLocationsListManager.getInstance(app, null);
		PresetLocationsListManager.destroyInstance();
	}

	private static Activity open(boolean openLocationSelect) {
		// The extra the splash sets. Only the help test passes true.
		Intent intent = new Intent().putExtra("OpenLocationSelect", openLocationSelect);
		return Robolectric.buildActivity(StartupScreenActivity.class, intent).setup().get();
	}

	private static void wentHome(Activity screen) {
		assertEquals(DTNewsAndSportsActivity.class.getName(), shadowOf(screen).getNextStartedActivity().getComponent().getClassName());
	}

	private static Intent openedLocationSelect(Activity screen) {
		IntentForResult next = shadowOf(screen).getNextStartedActivityForResult();
		assertEquals(RadiusSelectActivity.class.getName(), next.intent.getComponent().getClassName());
		// The request code the screen starts the location select with, and under which its result
		// comes back.
		assertEquals(16, next.requestCode);
		return next.intent;
	}

	@Test
	public void aSavedLocationGoesHomeWithTheDataReloadingForIt() throws Exception {
		LocationSettingsPersistor.saveAddress(app, "2 Ridge Road, Vessary");
		// The toast shows the saved coordinates, while the loader's fixed location is the saved
		// address text.
		LocationSettingsPersistor.saveLatitudeAndLongitude(app, 41.3, -80.25);
		Activity screen = open(false);

		assertEquals("lat 41.3, lng -80.25", ShadowToast.getTextOfLatestToast());
		assertEquals("2 Ridge Road, Vessary", LocationLoader.getInstance(app).getFixedLocation());
		wentHome(screen);
		assertTrue(screen.isFinishing());
		waitFor(() -> CategoryListManager.getInstance().getHasList());
		assertEquals(Arrays.asList(-1, 10, 40), each(CategoryListManager.getInstance().getCategoryList(), Category::getId));
	}

	@Test
	public void withoutALocationItOpensTheLocationSelectAndFollowsItsResult() {
		Activity screen = open(false);
		Intent select = openedLocationSelect(screen);
		// RESULT_OK from the location select sends the screen home, and it finishes.
		shadowOf(screen).receiveResult(select, Activity.RESULT_OK, null);
		wentHome(screen);
		assertTrue(screen.isFinishing());

		Activity cancelled = open(false);
		Intent again = openedLocationSelect(cancelled);
		shadowOf(cancelled).receiveResult(again, Activity.RESULT_CANCELED, null);
		// A cancelled select starts the same intent again as a plain activity, and the routing
		// screen still finishes.
		assertEquals(again, shadowOf(cancelled).getNextStartedActivity());
		assertTrue(cancelled.isFinishing());
	}

	@Test
	public void aLocationSetBeforeGoesHomeOnTheDeviceLocation() throws Exception {
		// The flag is written directly, just as RadiusSelectActivityTest sees it set after OK with
		// the device location.
		LocationSettingsPersistor.obtainSharedPreferences(app).edit().putBoolean("HadSetLocation", true).commit();
		Activity screen = open(false);
		wentHome(screen);
		assertTrue(screen.isFinishing());
		waitFor(() -> CategoryListManager.getInstance().getHasList());
		// No fixed location is set, so the reload runs for the device location.
		assertNull(LocationLoader.getInstance(app).getFixedLocation());
	}

	@Test
	public void withThePresetListLoadedItWaitsOnItsTwoButtons() throws Exception {
		PresetLocationsListManager presets = PresetLocationsListManager.getInstance(app, null);
		presets.startLoadingPresetLocations();
		// With the preset list ready before the screen opens, the screen starts nothing by itself.
		waitFor(presets::getHasList);
		Activity screen = open(false);
		assertNull(shadowOf(screen).getNextStartedActivity());

		screen.findViewById(R.id.btnGPS).performClick();
		wentHome(screen);
		// GPS goes home but keeps the screen open, so the second button can still be pressed.
		assertFalse(screen.isFinishing());
		screen.findViewById(R.id.btnLocationSelect).performClick();
		openedLocationSelect(screen);
	}

	@Test
	public void theHelpShowsOnTheFirstStartOnly() {
		open(true);
		assertTrue(ShadowDialog.getLatestDialog() instanceof MilanHelpDialog);
		// Reset clears the latest dialog, so the null below proves the second open made no help
		// dialog.
		ShadowDialog.reset();
		open(true);
		assertNull(ShadowDialog.getLatestDialog());
	}
}
