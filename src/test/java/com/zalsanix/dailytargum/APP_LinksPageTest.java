/*
 * Robolectric tests that build the links page fresh before each test, tap its rows, and check the
 * screen or mail each tap starts, the about screen, the help dialog and the notifications toggle.
 * A tap's result is read from the activity shadow's queue of started intents, so each tap is
 * followed by exactly one read. The notifications tests call open() again partway through to build
 * a new page. This shows that the toggle's state and the C2DM registration id outlive a single
 * activity instance.
 */
package com.zalsanix.dailytargum;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.widget.TextView;
import android.widget.ToggleButton;

import com.google.android.c2dm.C2DMessaging;
import com.zalsanix.milan.ui.activity.about.AboutActivity;
import com.zalsanix.milan.ui.activity.web.WebSiteViewerActivity;
import com.zalsanix.milan.ui.helper.MilanHelpDialog;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

/** J22-J27: the "More..." page (its options menu is issue 6's and is not opened here). */
@RunWith(RobolectricTestRunner.class)
public class APP_LinksPageTest {

	private Application app;
	private APP_LinksPage page;

	@Before
	public void open() {
		// The application is kept so that string resources and C2DM registration can be read
		// against the same context the page uses.
		app = RuntimeEnvironment.getApplication();
		// setup() runs the page through create, start and resume, so its views and click listeners
		// exist before any test touches them.
		page = Robolectric.buildActivity(APP_LinksPage.class).setup().get();
	}

	/**
	 * Pops the next started intent from the shadow's queue; it is null if the click started
	 * nothing, and the calling test then fails when it reads the intent.
	 */
	private Intent tap(int row) {
		page.findViewById(row).performClick();
		return shadowOf(page).getNextStartedActivity();
	}

	private static ToggleButton toggle(APP_LinksPage page) {
		return (ToggleButton) page.findViewById(R.id.notificationButton);
	}

	/**
	 * Clicks a button on the most recently shown alert dialog and then idles the main looper, so
	 * work the click posts has run before the test checks the result.
	 */
	private static void press(int button) {
		ShadowAlertDialog.getLatestAlertDialog().getButton(button).performClick();
		shadowOf(Looper.getMainLooper()).idle();
	}

	@Test
	public void facebookPageOpensInTheWebViewer() {
		Intent web = tap(R.id.btnApp_facebook_link);
		// The page does not open the browser directly; it starts the shared web viewer and passes
		// the address in the URL extra.
		assertEquals(WebSiteViewerActivity.class.getName(), web.getComponent().getClassName());
		assertEquals("http://www.facebook.example/campusnews", web.getStringExtra(WebSiteViewerActivity.URL));
	}

	@Test
	public void twitterPageOpensInTheWebViewer() {
		assertEquals("http://www.twitter.example/campusnews", tap(R.id.btnApp_twitter_link).getStringExtra(WebSiteViewerActivity.URL));
	}

	@Test
	public void feedbackMail() {
		Intent mail = tap(R.id.btnApp_feedback);
		assertEquals(Intent.ACTION_SEND, mail.getAction());
		assertEquals("text/html", mail.getType());
		assertArrayEquals(new String[] { "support@campusnews.example" }, mail.getStringArrayExtra(Intent.EXTRA_EMAIL));
		assertEquals("Campus News feedback", mail.getStringExtra(Intent.EXTRA_SUBJECT));
	}

	@Test
	public void about() {
		// The about screen is built from the intent the tap produced, so it starts with whatever
		// extras the links page put on it.
		AboutActivity about = Robolectric.buildActivity(AboutActivity.class, tap(R.id.btnApp_About)).setup().get();
		assertEquals("About", ((TextView) about.findViewById(R.id.titleBarTitle)).getText().toString());
		assertEquals(app.getString(R.string.about_text), ((TextView) about.findViewById(R.id.about_text)).getText().toString());
		// The header's home button only finishes the about screen; it is not expected to start
		// anything.
		about.findViewById(R.id.header_button_home).performClick();
		assertTrue(about.isFinishing());
	}

	@Test
	public void help() {
		page.findViewById(R.id.btnApp_help).performClick();
		Dialog help = ShadowDialog.getLatestDialog();
		assertTrue(help instanceof MilanHelpDialog && help.isShowing());
		assertEquals(app.getString(R.string.help_screen_message), ((TextView) help.findViewById(R.id.tv_dialog_message)).getText().toString());
		help.findViewById(R.id.btn_help_ok).performClick();
		assertFalse(help.isShowing());
	}

	@Test
	public void notificationsOnWithTheirWarningThenOffRemembered() {
		assertFalse(toggle(page).isChecked());
		toggle(page).performClick();
		AlertDialog warning = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("Notifications", shadowOf(warning).getTitle().toString());
		assertEquals(app.getString(R.string.notification_message), shadowOf(warning).getMessage().toString());
		press(AlertDialog.BUTTON_POSITIVE);
		// Answering yes registers for C2DM at once, so the id is no longer empty.
		assertNotEquals("", C2DMessaging.getRegistrationId(app));

		// A freshly built page must show the toggle checked, which proves the choice was stored
		// outside the activity.
		open();
		assertTrue(toggle(page).isChecked());
		toggle(page).performClick();
		// Turning notifications off unregisters without asking first, so the id goes back to
		// empty.
		assertEquals("", C2DMessaging.getRegistrationId(app));

		open();
		assertFalse(toggle(page).isChecked());
		toggle(page).performClick();
		// getShownDialogs counts every dialog shown during this test, so a count of 1 means only
		// the first turn-on showed the warning. This third turn-on registered again without one.
		assertEquals("the warning is shown once", 1, ShadowDialog.getShownDialogs().size());
		assertNotEquals("", C2DMessaging.getRegistrationId(app));
	}

	@Test
	public void answeringNoLeavesNotificationsOff() {
		toggle(page).performClick();
		// Answering no must undo the click that checked the toggle, so it reads unchecked, and
		// registration never happens.
		press(AlertDialog.BUTTON_NEGATIVE);
		assertFalse(toggle(page).isChecked());
		assertEquals("", C2DMessaging.getRegistrationId(app));
		// The refusal is not stored as "on", so a new page also starts unchecked.
		open();
		assertFalse(toggle(page).isChecked());
	}
}
