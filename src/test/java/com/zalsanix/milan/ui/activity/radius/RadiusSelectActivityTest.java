/*
 * Exercises the app's own location screen, and the data reload a location change starts.
 * TownGeocoder and Robolectric's location manager shadow stand in for the platform services. The
 * radius dialog, OK with a device fix, a typed address, and cancel or back are each checked for
 * the result code, for what the persistors save and for what LocationLoader holds. Provider tests
 * turn GPS or the network off to drive the screen into the system location settings. reloadData is
 * checked to fill every list manager for the location set.
 */
package com.zalsanix.milan.ui.activity.radius;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.provider.Settings;
import android.widget.EditText;
import android.widget.ListView;

import com.zalsanix.dailytargum.DTNewsAndSportsActivity;
import com.zalsanix.milan.api.ServerTest;
import com.zalsanix.milan.api.app.MilanApp;
import com.zalsanix.milan.api.location.LocationLoader;
import com.zalsanix.milan.api.managers.CampaignPicturesManager;
import com.zalsanix.milan.api.managers.CategoryListManager;
import com.zalsanix.milan.api.managers.GuideLocationsListManager;
import com.zalsanix.milan.api.managers.NewsEventsListManager;
import com.zalsanix.milan.api.persistence.LocationSettingsPersistor;
import com.zalsanix.milan.api.persistence.RadiusSettingsPersistor;
import com.zalsanix.milan.api.pojo.Category;
import com.zalsanix.milan.api.taskrunners.MilanTaskRunnerManager;
import com.zalsanix.milan.ui.R;
import com.zalsanix.milan.ui.helper.MilanHelpDialog;

import java.util.Arrays;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLocationManager;
import org.robolectric.shadows.ShadowToast;

/** RadiusSelectActivity, the app's location screen (J69-J74), and the reload it starts (J102). */
@Config(shadows = TownGeocoder.class)
public class RadiusSelectActivityTest extends ServerTest {

	private RadiusSelectActivity screen;
	private LocationLoader loader;
	/**
	 * Shadow of the system location manager, used to switch providers on or off and to feed fixes
	 * to the screen.
	 */
	private ShadowLocationManager providers;

	@Before
	public void open() {
		TownGeocoder.PLACES.clear();
		TownGeocoder.put("2 Ridge Road, Vessary", "2 Ridge Road", 41.3, -80.25);
		loader = LocationLoader.getInstance(app);
		providers = shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE));
		screen = Robolectric.buildActivity(RadiusSelectActivity.class).setup().get();
	}

	private void click(int id) {
		screen.findViewById(id).performClick();
	}

	private void typeAddressAndSet(String address) {
		((EditText) screen.findViewById(R.id.radius_select_address_et)).setText(address);
		click(R.id.radius_select_button_setaddress);
	}

	private static Location fix(double lat, double lng) {
		Location fix = new Location(LocationManager.GPS_PROVIDER);
		fix.setLatitude(lat);
		fix.setLongitude(lng);
		fix.setTime(System.currentTimeMillis());
		return fix;
	}

	private static List<Integer> categoryIds() {
		return each(CategoryListManager.getInstance().getCategoryList(), Category::getId);
	}

	@Test
	public void theRadiusChosenIsShownSavedAndUsedByTheNextRequest() throws Exception {
		EditText radius = screen.findViewById(R.id.txt_radius);
		// The screen opens on ten miles before any choice is made.
		assertEquals("10 miles", radius.getText().toString());
		radius.requestFocus();
		radius.performClick();
		Dialog dialog = ShadowDialog.getLatestDialog();
		ListView items = dialog.findViewById(R.id.vgItems);
		// Ties row 4 to its label before clicking it, so a change in the radius list order fails
		// here rather than at the saved value.
		assertEquals("50 miles", items.getAdapter().getItem(4));
		shadowOf(items).performItemClick(4);

		assertFalse(dialog.isShowing());
		assertEquals("50 miles", radius.getText().toString());
		assertEquals(50, RadiusSettingsPersistor.restoreRadius(app));
		// The categories request is started directly, so the ids it returns reflect the 50-mile
		// radius that was just saved.
		Listener listener = new Listener();
		MilanTaskRunnerManager.getInstance(app).startGetCategories(listener);
		waitFor(() -> listener.done == 1);
		assertEquals(Arrays.asList(-2, -1, -3, 10, 20, 30, 40), categoryIds());
	}

	@Test
	public void okUsesTheDeviceLocationAndReloadsForIt() throws Exception {
		// A fixed location is set first, so the asserts show that OK replaces it with the device
		// location.
		loader.setFixedLocation("2 Ridge Road");
		loader.setFixedLat(41.3);
		loader.setFixedLng(-80.25);
		click(R.id.radius_select_button_ok);
		// A dialog stays showing while the screen waits for the fix.
		assertTrue(ShadowDialog.getLatestDialog().isShowing());
		providers.simulateLocation(fix(41.04, -80.03));
		waitFor(screen::isFinishing);

		assertEquals(Activity.RESULT_OK, shadowOf(screen).getResultCode());
		// The same flag StartupScreenActivityTest sets to make the routing screen go home on the
		// device location.
		assertTrue(LocationSettingsPersistor.obtainSharedPreferences(app).getBoolean("HadSetLocation", false));
		assertNull(loader.getFixedLocation());
		assertEquals(41.04, loader.getCurrentLocation().getLatitude(), 1e-9);
		waitFor(() -> CategoryListManager.getInstance().getHasList());
		assertEquals(Arrays.asList(-2, -1, -3, 10, 20, 30), categoryIds());
	}

	@Test
	public void aTypedAddressBecomesTheFixedLocation() throws Exception {
		typeAddressAndSet("2 Ridge Road, Vessary");
		waitFor(screen::isFinishing);

		assertTrue(ShadowToast.showedToast("lat 41.3, lng -80.25"));
		assertEquals(Activity.RESULT_OK, shadowOf(screen).getResultCode());
		assertEquals("2 Ridge Road, Vessary", LocationSettingsPersistor.restoreAddress(app));
		assertEquals(41.3, LocationSettingsPersistor.restoreLatitude(app), 1e-9);
		assertEquals("2 Ridge Road", loader.getFixedLocation());
		// The loader's current location is built from the geocoded coordinates.
		assertEquals(-80.25, loader.getCurrentLocation().getLongitude(), 1e-9);
		waitFor(() -> CategoryListManager.getInstance().getHasList());
		assertEquals(Arrays.asList(-1, 10, 40), categoryIds());
	}

	@Test
	public void anAddressThatFindsNothingOrFailsKeepsTheScreen() throws Exception {
		// An empty address is refused at once with a toast and no lookup.
		typeAddressAndSet("");
		assertEquals("Field is Empty!", ShadowToast.getTextOfLatestToast());

		typeAddressAndSet("9 Nowhere Lane");
		// When nothing is found, the toast is the warning string followed by ": " and the address
		// typed.
		String noCoordinates = screen.getString(R.string.warning_error_getting_coordinates) + ": 9 Nowhere Lane";
		waitFor(() -> noCoordinates.equals(ShadowToast.getTextOfLatestToast()));

		// A null entry makes TownGeocoder throw. The screen shows this as the location warning
		// plus the exception message on a new line.
		TownGeocoder.PLACES.put("1 Lost Road", null);
		typeAddressAndSet("1 Lost Road");
		String lost = screen.getString(R.string.warning_error_getting_location) + "\nService not available";
		waitFor(() -> lost.equals(ShadowToast.getTextOfLatestToast()));
		assertFalse(screen.isFinishing());
		assertEquals(-999, LocationSettingsPersistor.restoreLatitude(app), 0);
	}

	@Test
	public void cancelAndBackLeaveWithoutALocation() {
		click(R.id.radius_select_button_cancel);
		assertTrue(screen.isFinishing());
		assertEquals(Activity.RESULT_CANCELED, shadowOf(screen).getResultCode());

		// A new screen is needed because the first one is already finishing.
		RadiusSelectActivity again = Robolectric.buildActivity(RadiusSelectActivity.class).setup().get();
		again.onBackPressed();
		assertTrue(again.isFinishing());
		assertEquals(Activity.RESULT_CANCELED, shadowOf(again).getResultCode());
	}

	@Test
	public void theHelpShowsOnTheFirstVisitOnly() {
		// The help dialog opened by itself when open() built the screen.
		Dialog help = ShadowDialog.getLatestDialog();
		assertTrue(help instanceof MilanHelpDialog && help.isShowing());
		help.findViewById(R.id.btn_help_ok).performClick();
		assertFalse(help.isShowing());

		// A second screen makes no new dialog, so the latest dialog is still the help that was
		// dismissed.
		Robolectric.buildActivity(RadiusSelectActivity.class).setup();
		assertEquals(help, ShadowDialog.getLatestDialog());
	}

	@Test
	public void homeOpensTheHomeScreen() {
		click(R.id.header_button_home);
		Intent next = shadowOf(screen).getNextStartedActivity();
		assertEquals(DTNewsAndSportsActivity.class.getName(), next.getComponent().getClassName());
		// Home starts the home screen but leaves this screen open.
		assertFalse(screen.isFinishing());
	}

	@Test
	public void reloadDataLoadsEveryListForTheLocationSet() throws Exception {
		loader.setFixedLocation("2 Ridge Road");
		loader.setFixedLat(41.3);
		loader.setFixedLng(-80.25);
		// Clearing the pictures and recreating the two singletons leaves every list unloaded. Each
		// getHasList below can then only become true through the reload.
		CampaignPicturesManager.getInstance().setCampaignPictureList(null);
		NewsEventsListManager.getInstance();
		NewsEventsListManager.destroyInstance();
		GuideLocationsListManager.getInstance();
		GuideLocationsListManager.destroyInstance();
		((MilanApp) app).reloadData();
		waitFor(() -> CategoryListManager.getInstance().getHasList() && CampaignPicturesManager.getInstance().getHasList()
				&& NewsEventsListManager.getInstance().getHasList() && GuideLocationsListManager.getInstance().getHasList());

		// These are the same ids as in the typed-address test, which ends with this same fixed
		// location.
		assertEquals(Arrays.asList(-1, 10, 40), categoryIds());
		assertEquals(Arrays.asList("http://www.campusnews.example/shopping", "http://trail-outfitters.example/"), each(CampaignPicturesManager.getInstance().getCampaignPictureList(), p -> p.getUrl()));
		assertEquals(Arrays.asList("Trail Cleanup"), each(NewsEventsListManager.getInstance().getNewsEventsList(), e -> e.get_headline()));
		assertEquals(Arrays.asList("Ridge Trail"), each(GuideLocationsListManager.getInstance().getGuideLocationsList(), g -> g.get_name()));
	}

	@Test
	public void withNoProviderOkSendsToTheLocationSettings() {
		// With both providers off, OK goes straight to the location settings and shows the
		// enable-provider toast.
		providers.setProviderEnabled(LocationManager.GPS_PROVIDER, false);
		providers.setProviderEnabled(LocationManager.NETWORK_PROVIDER, false);
		click(R.id.radius_select_button_ok);
		assertEquals(screen.getString(R.string.warning_enable_network_provider), ShadowToast.getTextOfLatestToast());
		Intent settings = shadowOf(screen).getNextStartedActivityForResult().intent;
		assertEquals(Settings.ACTION_LOCATION_SOURCE_SETTINGS, settings.getAction());
	}

	@Test
	public void noFixFromGpsTriesTheNetworkThenTheSettings() throws Exception {
		// A fresh loader singleton, so no fix kept by an earlier test can answer.
		LocationLoader.destroyInstance();
		// With no last GPS fix and the network provider off, only a GPS fix could answer, and the
		// test never feeds one.
		providers.setLastKnownLocation(LocationManager.GPS_PROVIDER, null);
		providers.setProviderEnabled(LocationManager.NETWORK_PROVIDER, false);
		click(R.id.radius_select_button_ok);
		// Real time has to pass here before polling, because the screen only turns to the GPS
		// trouble path after waiting for a fix that never comes.
		Thread.sleep(9000);
		waitFor(() -> shadowOf(screen).peekNextStartedActivityForResult() != null);
		assertTrue(ShadowToast.showedToast(screen.getString(R.string.warning_gps_trouble)));
		Intent settings = shadowOf(screen).getNextStartedActivityForResult().intent;
		assertEquals(Settings.ACTION_LOCATION_SOURCE_SETTINGS, settings.getAction());

		// The network is turned on before the settings screen returns. The network fix fed next
		// then lets the screen finish with RESULT_OK.
		providers.setProviderEnabled(LocationManager.NETWORK_PROVIDER, true);
		shadowOf(screen).receiveResult(settings, Activity.RESULT_CANCELED, null);
		Location there = fix(41.04, -80.03);
		there.setProvider(LocationManager.NETWORK_PROVIDER);
		providers.simulateLocation(there);
		waitFor(screen::isFinishing);
		assertEquals(Activity.RESULT_OK, shadowOf(screen).getResultCode());
		waitFor(() -> CategoryListManager.getInstance().getHasList());
	}
}
