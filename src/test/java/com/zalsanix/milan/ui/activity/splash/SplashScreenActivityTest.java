/*
 * Exercises the library's splash screen. It checks the network, then the location providers, then
 * waits for a fix and a first-run notifications prompt before handing on to StartupScreenActivity.
 * Each stop shows an AlertDialog whose title, message and three button labels are compared as one
 * string. Every press idles the main looper so the click handlers run. The OpenLocationSelect
 * extra on the startup intent tells whether the user chose to set the location by hand.
 */
package com.zalsanix.milan.ui.activity.splash;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.provider.Settings;
import android.view.View;

import com.zalsanix.milan.api.ServerTest;
import com.zalsanix.milan.api.location.LocationLoader;
import com.zalsanix.milan.ui.R;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLocationManager;
import org.robolectric.shadows.ShadowToast;

/** SplashScreenActivity, the library's own start (J88): network and location checks, then the startup screen. */
public class SplashScreenActivityTest extends ServerTest {

	private ShadowLocationManager providers;

	@Before
	public void setUp() {
		providers = shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE));
	}

	private static Activity open() {
		return Robolectric.buildActivity(SplashScreenActivity.class).setup().get();
	}

	private static AlertDialog dialog() {
		return (AlertDialog) ShadowAlertDialog.getLatestDialog();
	}

	/**
	 * Joins the title, the message and the positive, neutral and negative labels with "|", so an
	 * unused button shows as an empty field between two bars.
	 */
	private static String texts(AlertDialog dialog) {
		return shadowOf(dialog).getTitle() + "|" + shadowOf(dialog).getMessage() + "|" + dialog.getButton(DialogInterface.BUTTON_POSITIVE).getText()
				+ "|" + dialog.getButton(DialogInterface.BUTTON_NEUTRAL).getText() + "|" + dialog.getButton(DialogInterface.BUTTON_NEGATIVE).getText();
	}

	/** Presses a button of the dialog showing; the dialog hands the click on through the main looper. */
	private static void press(int which) {
		dialog().getButton(which).performClick();
		shadowOf(Looper.getMainLooper()).idle();
	}

	/**
	 * Checks that the splash both started StartupScreenActivity and finished itself, then returns
	 * that intent so the tests can read its extras.
	 */
	private static Intent startup(Activity splash) {
		Intent next = shadowOf(splash).getNextStartedActivity();
		assertEquals(StartupScreenActivity.class.getName(), next.getComponent().getClassName());
		assertTrue(splash.isFinishing());
		return next;
	}

	@Test
	public void withoutANetworkOnlyExitIsOffered() {
		// With no active network, the check fails before any location check is made.
		shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
		Activity splash = open();
		AlertDialog dialog = dialog();

		assertEquals("Network trouble|needs a network connection. Please connect and try again.||" + "|Exit", texts(dialog));
		// The positive button exists but is hidden, leaving Exit as the only choice.
		assertEquals(View.GONE, dialog.getButton(DialogInterface.BUTTON_POSITIVE).getVisibility());
		press(DialogInterface.BUTTON_NEGATIVE);
		assertTrue(splash.isFinishing());
	}

	@Test
	public void withoutAProviderItOffersTheSettingsAManualLocationOrExit() {
		providers.setProviderEnabled(LocationManager.GPS_PROVIDER, false);
		Activity splash = open();
		assertEquals("Location|No location provider is enabled. Campus News needs your location to find offers near you.|Settings|Set location|Exit", texts(dialog()));

		press(DialogInterface.BUTTON_POSITIVE);
		Intent settings = shadowOf(splash).getNextStartedActivityForResult().intent;
		assertEquals(Settings.ACTION_LOCATION_SOURCE_SETTINGS, settings.getAction());
		shadowOf(splash).receiveResult(settings, Activity.RESULT_CANCELED, null);
		// After the settings screen returns cancelled, the manual choice still leads on, with
		// OpenLocationSelect true.
		press(DialogInterface.BUTTON_NEUTRAL);
		assertTrue(startup(splash).getBooleanExtra("OpenLocationSelect", false));
	}

	@Test
	public void aFixOpensTheStartupScreenAfterTheFirstRunNotificationsPrompt() throws Exception {
		Activity splash = open();
		waitFor(() -> dialog() != null);
		assertEquals("Notifications|Would you like Campus News to send you notifications?|Yes|" + "|No", texts(dialog()));
		dialog().onBackPressed();
		assertTrue("only an answer closes the prompt", dialog().isShowing());
		press(DialogInterface.BUTTON_NEGATIVE);
		assertFalse(startup(splash).getBooleanExtra("OpenLocationSelect", true));

		// A second start skips the prompt, so it is asked only on the first run. dialog() still
		// returns the answered prompt, now closed.
		Activity again = open();
		waitFor(again::isFinishing);
		startup(again);
		assertFalse(dialog().isShowing());
	}

	@Test
	public void leavingWhileItWaitsOpensNothing() throws Exception {
		// The splash is finished and destroyed while it waits. It must then open neither a dialog
		// nor the startup screen once its pending work comes due.
		ActivityController<SplashScreenActivity> controller = Robolectric.buildActivity(SplashScreenActivity.class).setup();
		controller.get().finish();
		controller.pause().stop().destroy();
		// Real time passes before the looper is idled, so any delayed work is due when idle runs
		// it.
		Thread.sleep(2000);
		shadowOf(Looper.getMainLooper()).idle();
		assertNull(dialog());
		assertNull(shadowOf(controller.get()).getNextStartedActivity());
	}

	@Test
	public void noFixFromGpsOffersRetryTheNetworkOrCancel() throws Exception {
		// A fresh loader and no last GPS fix mean the wait for GPS ends without a location.
		LocationLoader.destroyInstance();
		providers.setLastKnownLocation(LocationManager.GPS_PROVIDER, null);
		Activity splash = open();
		Thread.sleep(9000);
		waitFor(() -> dialog() != null);
		assertEquals("Location|Your location could not be found by GPS|Retry|Use network|Cancel", texts(dialog()));

		press(DialogInterface.BUTTON_NEUTRAL);
		// Use network shows the enable-provider toast and opens the system location settings for a
		// result.
		assertEquals(splash.getString(R.string.warning_enable_network_provider), ShadowToast.getTextOfLatestToast());
		assertEquals(Settings.ACTION_LOCATION_SOURCE_SETTINGS, shadowOf(splash).getNextStartedActivityForResult().intent.getAction());
	}
}
