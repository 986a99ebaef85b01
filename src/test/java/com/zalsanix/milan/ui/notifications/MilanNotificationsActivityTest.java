/*
 * Checks the notifications screen's toggle under Robolectric: a click raises a warning dialog, its
 * buttons are pressed through ShadowAlertDialog, and the outcome is read from the stored push
 * registration id and from fresh instances of this screen and of the links page, whose toggle must
 * agree.
 */
package com.zalsanix.milan.ui.notifications;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.os.Looper;
import android.widget.TextView;
import android.widget.ToggleButton;

import com.google.android.c2dm.C2DMessaging;
import com.zalsanix.dailytargum.APP_LinksPage;
import com.zalsanix.milan.ui.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

/** J27 on the notifications screen: the same switch as the "More..." page. */
@RunWith(RobolectricTestRunner.class)
public class MilanNotificationsActivityTest {

	private final Application app = RuntimeEnvironment.getApplication();

	private static MilanNotificationsActivity open() {
		return Robolectric.buildActivity(MilanNotificationsActivity.class).setup().get();
	}

	private static ToggleButton toggle(Activity screen) {
		return (ToggleButton) screen.findViewById(R.id.tbNotificationButton);
	}

	/**
	 * Clicks a button of the newest dialog, then idles the main looper so that work the click
	 * posted has run before the asserts.
	 */
	private static void press(int button) {
		ShadowAlertDialog.getLatestAlertDialog().getButton(button).performClick();
		shadowOf(Looper.getMainLooper()).idle();
	}

	@Test
	public void switchOnWithTheWarningAsOnTheMorePageThenOff() {
		MilanNotificationsActivity screen = open();
		assertEquals("Turn on notifications to let Campus News send you the latest news.",
				((TextView) screen.findViewById(R.id.tvNotification_info)).getText().toString());
		// The first click only raises the warning; a non-empty id is expected only after the
		// positive answer.
		toggle(screen).performClick();
		assertEquals(app.getString(R.string.notification_message), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
		press(AlertDialog.BUTTON_POSITIVE);
		assertNotEquals("", C2DMessaging.getRegistrationId(app));
		APP_LinksPage more = Robolectric.buildActivity(APP_LinksPage.class).setup().get();
		assertTrue(((ToggleButton) more.findViewById(R.id.notificationButton)).isChecked());

		// On a fresh screen one click, with no dialog answered, must turn notifications off and
		// clear the stored id.
		toggle(open()).performClick();
		assertEquals("", C2DMessaging.getRegistrationId(app));
		assertFalse(toggle(open()).isChecked());
	}

	@Test
	public void answeringNoLeavesThemOff() {
		MilanNotificationsActivity screen = open();
		toggle(screen).performClick();
		// Declining the warning must leave the toggle unchecked and store no id, here and on a
		// screen opened afterwards.
		press(AlertDialog.BUTTON_NEGATIVE);
		assertFalse(toggle(screen).isChecked());
		assertEquals("", C2DMessaging.getRegistrationId(app));
		assertFalse(toggle(open()).isChecked());
	}
}
