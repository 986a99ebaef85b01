/*
 * Shows a saved on/off choice in a toggle. On each click, it registers or unregisters the device
 * for cloud-to-device messages to match. A second saved flag makes the warning dialog appear only
 * the first time notifications are switched on. Choosing No there clicks the toggle again, which
 * runs the same handler with the toggle off: it unregisters if an id is held and saves false.
 */
package com.zalsanix.milan.ui.notifications;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageButton;
import android.widget.TextView;
import android.widget.ToggleButton;

import com.google.android.c2dm.C2DMessaging;
import com.zalsanix.milan.ui.R;

/**
 * Switches push notifications on or off. The choice and whether the warning was shown are kept in
 * the same preferences as the splash screens and the "More..." screen use.
 */
public class MilanNotificationsActivity extends Activity {

	/**
	 * Each key names its own preferences file, and each flag is the boolean stored in that file.
	 */
	private static final String NOTIFICATIONS_KEY = "notifications_token", NOTIFICATIONS_FLAG = "notifications_flag",
			REGISTER_KEY = "register_token", REGISTER_FLAG = "register_flag";

	public void onClickHome(View v) {
		this.finish();
	}

	/**
	 * On Create Override of Activity
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.milan_lib_ui_notifications);

		((TextView) findViewById(R.id.titleBarTitle)).setText(R.string.notification_title);
		((ImageButton) findViewById(R.id.header_button_home)).setImageResource(R.drawable.back_arrow);
		((TextView) findViewById(R.id.tvNotification_info)).setText(getString(R.string.notification_message_1) + " "
				+ getString(R.string.app_name) + " " + getString(R.string.notification_message_2));

		final ToggleButton toggleButton = (ToggleButton) findViewById(R.id.tbNotificationButton);
		// The toggle starts off until a choice has been saved.
		toggleButton.setChecked(preferences(NOTIFICATIONS_KEY).getBoolean(NOTIFICATIONS_FLAG, false));
		toggleButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				boolean on = toggleButton.isChecked();
				// An empty id means the device is not registered. This decides which registration
				// call, if any, is needed.
				String id = C2DMessaging.getRegistrationId(MilanNotificationsActivity.this);
				if (on) {
					// Registration runs only when no id is held yet, so a repeated click does not
					// register again.
					if (id.length() == 0)
						C2DMessaging.register(MilanNotificationsActivity.this, getString(R.string.c2dm_reg_email));
					// The warning is shown the first time notifications are turned on; No turns them off again.
					if (!preferences(REGISTER_KEY).getBoolean(REGISTER_FLAG, false)) {
						new AlertDialog.Builder(MilanNotificationsActivity.this).setTitle(R.string.notification_title)
								.setMessage(R.string.notification_message).setPositiveButton(R.string.yes, null)
								.setNegativeButton(R.string.no, new DialogInterface.OnClickListener() {
									public void onClick(DialogInterface dialog, int which) {
										toggleButton.performClick();
									}
								}).show();
						// The shown flag is saved as soon as the dialog appears, before any
						// answer, so dismissing it still counts as shown.
						preferences(REGISTER_KEY).edit().putBoolean(REGISTER_FLAG, true).commit();
					}
				} else if (id.length() != 0) {
					C2DMessaging.unregister(MilanNotificationsActivity.this);
				}
				// This is saved after both branches, so the stored choice always matches the
				// toggle, including after the No button re-enters this handler.
				preferences(NOTIFICATIONS_KEY).edit().putBoolean(NOTIFICATIONS_FLAG, on).commit();
			}
		});
	}

	private SharedPreferences preferences(String name) {
		// The application context and MODE_PRIVATE open the named file for this app only.
		return getApplicationContext().getSharedPreferences(name, MODE_PRIVATE);
	}
}
