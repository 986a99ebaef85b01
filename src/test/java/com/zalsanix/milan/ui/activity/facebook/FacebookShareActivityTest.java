/*
 * Robolectric tests that drive FacebookShareActivity through its dialogs, with the link passed as
 * the "facebook.attachment" extra. Each test starts the screen with share() and answers whichever
 * alert dialog is newest through press(). Saved credentials decide which dialog appears first, so
 * signedIn() must run before share(): with credentials the publish dialog opens at once, and
 * without them the sign-in dialog comes first. After signing in, the credentials stay saved for
 * later screens in the same test.
 */
package com.zalsanix.milan.ui.activity.facebook;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.os.Looper;

import com.zalsanix.milan.api.utils.FacebookTokenUtil;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

/** J64: the wall post, signed in or not, posted, cancelled or failed. */
@RunWith(RobolectricTestRunner.class)
public class FacebookShareActivityTest {

	/**
	 * Sent as the attachment extra, and expected back as the publish dialog's message.
	 */
	private static final String LINK = "http://www.campusnews.example/news/101";

	private Application app;

	@Before
	public void setUp() {
		app = RuntimeEnvironment.getApplication();
	}

	private FacebookShareActivity share() {
		Intent intent = new Intent(app, FacebookShareActivity.class).putExtra("facebook.attachment", LINK);
		return Robolectric.buildActivity(FacebookShareActivity.class, intent).setup().get();
	}

	private void signedIn() {
		// The expiry is the current time plus 3600000 ms, one hour ahead, so the saved token is
		// still valid while the test runs.
		FacebookTokenUtil.saveFacebookCredentials("token", System.currentTimeMillis() + 3600000, app);
	}

	private static AlertDialog dialog() {
		// Every press acts on the newest dialog. After sign-in is accepted, the next press
		// therefore reaches the publish dialog that followed it.
		return ShadowAlertDialog.getLatestAlertDialog();
	}

	private static void press(int button) {
		dialog().getButton(button).performClick();
		// Draining the main looper runs the work posted by the click, so its toast and finish()
		// have happened before the asserts.
		shadowOf(Looper.getMainLooper()).idle();
	}

	@Test
	public void signedInPostsStraightAway() {
		signedIn();
		FacebookShareActivity screen = share();
		assertEquals("stream.publish", shadowOf(dialog()).getTitle().toString());
		assertEquals(LINK, shadowOf(dialog()).getMessage().toString());
		press(AlertDialog.BUTTON_POSITIVE);
		assertTrue(ShadowToast.showedToast("Message posted to your facebook wall.."));
		assertTrue(screen.isFinishing());
	}

	@Test
	public void signingInKeepsTheSessionAndCancellingThePostPostsNothing() {
		FacebookShareActivity screen = share();
		assertEquals("Sign in to Facebook", shadowOf(dialog()).getTitle().toString());
		press(AlertDialog.BUTTON_POSITIVE);
		assertNotNull(FacebookTokenUtil.restoreFacebookToken(app));
		press(AlertDialog.BUTTON_NEGATIVE);
		assertTrue(ShadowToast.showedToast("Wall post cancelled.."));
		assertTrue(screen.isFinishing());
		// The session saved by the earlier sign-in makes this second screen skip the sign-in
		// dialog.
		share();
		assertEquals("stream.publish", shadowOf(dialog()).getTitle().toString());
		press(AlertDialog.BUTTON_NEUTRAL);
		assertFalse("a post without id is not posted", ShadowToast.showedToast("Message posted to your facebook wall.."));
	}

	@Test
	public void cancelledSignIn() {
		FacebookShareActivity screen = share();
		press(AlertDialog.BUTTON_NEGATIVE);
		assertTrue(ShadowToast.showedToast("Authentication with Facebook cancelled.."));
		assertTrue(screen.isFinishing());
	}

	/** The share screen in a host app whose string resources can't be found. */
	public static class ElsewhereShare extends FacebookShareActivity {
		@Override
		public String getPackageName() {
			return "com.zalsanix.elsewhere";
		}
	}

	@Test
	public void withoutTheHostAppsStringsItCloses() {
		// Built without the attachment extra, and expected to be finishing as soon as setup
		// returns.
		assertTrue(Robolectric.buildActivity(ElsewhereShare.class).setup().get().isFinishing());
	}

	@Test
	public void withoutNetworkSignInAndPostFail() {
		// With no active network the sign-in and the post both fail. The unsigned screen reports
		// an authentication failure, and once credentials are saved the screen reports a failed
		// post; each screen closes itself.
		shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
		assertTrue(share().isFinishing());
		assertTrue(ShadowToast.showedToast("Authentication with Facebook failed.."));
		signedIn();
		assertTrue(share().isFinishing());
		assertTrue(ShadowToast.showedToast("Something went wrong while trying to post.."));
	}
}
