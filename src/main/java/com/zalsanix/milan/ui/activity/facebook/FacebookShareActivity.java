package com.zalsanix.milan.ui.activity.facebook;

import android.app.Activity;
import android.os.Bundle;
import android.view.Window;
import android.webkit.URLUtil;
import android.widget.Toast;

import com.facebook.android.DialogError;
import com.facebook.android.Facebook;
import com.facebook.android.FacebookError;
import com.zalsanix.milan.api.utils.FacebookTokenUtil;
import com.zalsanix.milan.api.utils.ResourceUtils;
import com.zalsanix.milan.ui.R;
import com.zalsanix.milan.ui.managers.FacebookObjectManager;

/**
 * Opens the facebook login dialog and authenticates the user and posts the message to his wall. It uses com.facebook.android.Facebook for the task.
 */
public class FacebookShareActivity extends Activity {

	private static final String[] PERMISSIONS = new String[] { "publish_stream" };

	private Facebook facebook;

	private String messageToPost;

	private Class<?> rClass;

	private String contentToShare = "";

	/**
	 * On Create Override of Activity
	 */
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.milan_lib_ui_facebook_share_layout);

		try {
			// Looks up the running app's own string resource class, so "facebook_app_id" comes
			// from the host app's resources and not from this library's R.
			rClass = Class.forName(getPackageName() + ".R$string");
		} catch (ClassNotFoundException e) {
			e.printStackTrace();
			Toast.makeText(getApplicationContext(), e.getMessage(), Toast.LENGTH_LONG).show();
			finish();
			return;
		}

		try {
			// An intent without extras throws here; that exception is swallowed and contentToShare
			// keeps its empty default.
			contentToShare = getIntent().getExtras().getString("facebook.attachment");
		} catch (NullPointerException e) {
		} catch (Exception e) {
		}

		String facebookMessage = getIntent().getStringExtra("facebookMessage");
		// A missing message becomes an empty string, so postToWall never receives null.
		if (facebookMessage == null)
			facebookMessage = "";
		messageToPost = facebookMessage;

		obtainFacebookObject();
	}

	/**
	 * Obtains the Facebook object which will handle all the facebook communications
	 */
	private void obtainFacebookObject() {
		facebook = new Facebook(getString(ResourceUtils.getResourceByName(rClass, "facebook_app_id")));
		// Restoring the saved token and expiry lets a still-valid session skip the login dialog.
		facebook.setAccessToken(FacebookTokenUtil.restoreFacebookToken(this));
		facebook.setAccessExpires(FacebookTokenUtil.restoreFacebookExpiration(this));

		if (facebook.isSessionValid() && facebook != null) {
			FacebookObjectManager.getInstance().setFacebook(facebook);
			postToWall(messageToPost);
		} else
			facebook.authorize(this, PERMISSIONS, -1, new LoginDialogListener());
	}

	/**
	 * This invokes a dialog to allow the user post the message to his facebook wall. The user has to re-confirm the post.
	 * 
	 * @param message The message to be posted to user's wall.
	 */
	private void postToWall(String message) {
		Bundle parameters = new Bundle();
		parameters.putString("message", message);

		// A valid URL is sent as "link". Anything else, including the empty default, is sent as
		// "attachment".
		if (URLUtil.isValidUrl(contentToShare))
			parameters.putString("link", contentToShare);
		else
			parameters.putString("attachment", contentToShare);

		facebook.dialog(this, "stream.publish", parameters, new WallPostDialogListener());
	}

	/**
	 * Handles the result of the Facebook authorization dialog; on success saves the credentials and posts the message.
	 */
	class LoginDialogListener implements Facebook.DialogListener {
		public void onComplete(Bundle values) {
			// Persisting the new token and expiry lets the next launch reuse the session through
			// obtainFacebookObject.
			FacebookTokenUtil.saveFacebookCredentials(facebook.getAccessToken(), facebook.getAccessExpires(), FacebookShareActivity.this);
			if (messageToPost != null)
				postToWall(messageToPost);
		}

		public void onFacebookError(FacebookError error) {
			// The toast only appears when the configured locale is "en"; other locales just close
			// the activity.
			if (getString(R.string.configurable_locale).contentEquals("en"))
				showToast("Authentication with Facebook failed..");
			finish();
		}

		public void onError(DialogError error) {
			if (getString(R.string.configurable_locale).contentEquals("en"))
				showToast("Authentication with Facebook failed..");
			finish();
		}

		public void onCancel() {
			if (getString(R.string.configurable_locale).contentEquals("en"))
				showToast("Authentication with Facebook cancelled..");
			finish();
		}
	}

	/**
	 * Handles the result of the wall post dialog and reports it to the user.
	 */
	class WallPostDialogListener implements Facebook.DialogListener {
		public void onComplete(Bundle values) {
			// A completed dialog without "post_id" means nothing was published, and it is reported
			// as cancelled.
			final String postId = values.getString("post_id");
			if (getString(R.string.configurable_locale).contentEquals("en")) {
				if (postId != null)
					showToast("Message posted to your facebook wall..");
				else
					showToast("Wall post cancelled..");
			}
			finish();
		}

		public void onFacebookError(FacebookError e) {
			if (getString(R.string.configurable_locale).contentEquals("en"))
				showToast("Something went wrong while trying to post..");
			e.printStackTrace();
			finish();
		}

		public void onError(DialogError e) {
			if (getString(R.string.configurable_locale).contentEquals("en"))
				showToast("Something went wrong while trying to post..");
			e.printStackTrace();
			finish();
		}

		public void onCancel() {
			if (getString(R.string.configurable_locale).contentEquals("en"))
				showToast("Wall post cancelled..");
			finish();
		}
	}

	/**
	 * Displays a toast message. See {@link Toast}
	 * 
	 * @param message The message to be displayed.
	 */
	private void showToast(String message) {
		// This also finishes the activity, so any toast shown here ends the share flow.
		Toast.makeText(getApplicationContext(), message, Toast.LENGTH_SHORT).show();
		finish();
	}
}
