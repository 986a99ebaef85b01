/*
 * Robolectric tests of the launcher screen. They check that the splash either goes straight to
 * home or first asks whether to turn on notifications. They check which SharedPreferences flags
 * each answer leaves and whether C2DM registration happened. The launch() helper waits until the
 * splash has either finished or put up the prompt. The helpers home() and answer() then handle
 * whichever of those two happened.
 */
package com.zalsanix.dailytargum;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.google.android.c2dm.C2DMessaging;
import com.zalsanix.milan.api.ServerTest;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;

/**
 * The launcher: the splash, the first-run notifications prompt, then home. Run alone, the first
 * test is the app's start in its host (README, "Starting the program").
 */
public class DT_SplashScreenTest extends ServerTest {

	private DT_SplashScreen splash;

	private void launch() throws Exception {
		// Clears the latest alert dialog so that a prompt left from an earlier launch in the same
		// test is not taken for a new one.
		ShadowAlertDialog.reset();
		splash = Robolectric.buildActivity(DT_SplashScreen.class).setup().get();
		// A launch ends in one of two ways: the splash finishes on its own, or it waits on the
		// prompt.
		waitFor(() -> splash.isFinishing() || ShadowAlertDialog.getLatestAlertDialog() != null);
	}

	private Intent home() {
		assertTrue(splash.isFinishing());
		// The splash must have finished and started home; the intent is returned so a test can
		// build home from it.
		Intent home = shadowOf(splash).getNextStartedActivity();
		assertEquals(DTNewsAndSportsActivity.class.getName(), home.getComponent().getClassName());
		return home;
	}

	private void answer(int button) {
		ShadowAlertDialog.getLatestAlertDialog().getButton(button).performClick();
		shadowOf(Looper.getMainLooper()).idle();
	}

	private boolean flag(String file, String name) {
		// Mode 0 opens the app-private preferences file; an unset flag reads as false.
		return app.getSharedPreferences(file, 0).getBoolean(name, false);
	}

	@Test
	public void splashOpensHomeWithTheNews() throws Exception {
		// notifications already on: no prompt
		app.getSharedPreferences("notifications_token", 0).edit().putBoolean("notifications_flag", true).commit();
		launch();
		assertNull(ShadowAlertDialog.getLatestAlertDialog());
		// Home is built from the splash's own intent and waited on until its news rows, the banner
		// and the cached banner image are all in place.
		DTNewsAndSportsActivity home = Robolectric.buildActivity(DTNewsAndSportsActivity.class, home()).setup().get();
		LinearLayout rows = home.findViewById(R.id.lyList);
		ImageButton banner = home.findViewById(R.id.bannerAds);
		waitFor(() -> rows.getChildCount() == 10 && banner.getVisibility() == View.VISIBLE
				&& home.bannerManager.containsCachedImageWithUrl("http://api.milan.example/images/banner.png"));
		assertEquals("Board approves new library hours", ((TextView) rows.getChildAt(0).findViewById(R.id.toptext)).getText());
	}

	@Test
	public void firstRunAsksForNotificationsAndYesTurnsThemOn() throws Exception {
		launch();
		ShadowAlertDialog prompt = shadowOf(ShadowAlertDialog.getLatestAlertDialog());
		assertEquals("Notifications", prompt.getTitle());
		assertEquals("Would you like to receive news notifications?", prompt.getMessage());
		assertFalse(splash.isFinishing());
		// Pressing Back does not dismiss the prompt.
		ShadowAlertDialog.getLatestAlertDialog().onBackPressed();
		assertTrue("only an answer closes the prompt", ShadowAlertDialog.getLatestAlertDialog().isShowing());

		answer(AlertDialog.BUTTON_POSITIVE);
		home();
		assertTrue(flag("notifications_token", "notifications_flag"));
		// register_flag is set whichever answer is given. It marks the prompt as answered, which
		// is why the second launch below shows none.
		assertTrue(flag("register_token", "register_flag"));
		assertFalse(C2DMessaging.getRegistrationId(app).isEmpty());
	}

	@Test
	public void noKeepsNotificationsOffAndThePromptIsNotAskedAgain() throws Exception {
		launch();
		answer(AlertDialog.BUTTON_NEGATIVE);
		home();
		assertFalse(flag("notifications_token", "notifications_flag"));
		assertTrue(flag("register_token", "register_flag"));
		assertEquals("", C2DMessaging.getRegistrationId(app));
		// Answering starts home exactly once.
		assertNull("home opens once", shadowOf(splash).getNextStartedActivity());

		launch();
		// The second launch skips the prompt and goes straight to home.
		assertNull(ShadowAlertDialog.getLatestAlertDialog());
		home();
	}

}
