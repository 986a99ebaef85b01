/*
 * Sends user feedback to a server in the background and reports the outcome with a toast. The text
 * is wrapped in a small XML document with the location, campaign and device id. A new worker
 * thread posts it with basic credentials. The worker then hands one of two prepared Runnables to
 * the activity's UI thread, which shows a success or failure message from the app's string
 * resources.
 */
package com.zalsanix.milan.api.assistants;

import android.app.Activity;
import android.app.Application;
import android.content.res.Resources;
import android.text.TextUtils;
import android.util.Log;
import android.widget.Toast;

import com.zalsanix.milan.api.utils.DeviceUtil;
import com.zalsanix.milan.api.utils.ResourceUtils;

import java.io.UnsupportedEncodingException;

import org.apache.http.auth.AuthScope;
import org.apache.http.auth.UsernamePasswordCredentials;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicHttpResponse;

public class FeedbackAssistant {

	private static final String TAG = "FeedbackAssistant";

	private static String composeFeedbackXmlContent(Activity activity, int locationId, String campaignId,
			String feedback) {

		StringBuffer sb = new StringBuffer();

		// The root and the inner text element are both named feedback, so the user's text sits in
		// a feedback element nested inside the root feedback element.
		sb.append("<feedback>");
		sb.append("<location_id>");
		sb.append(locationId);
		sb.append("</location_id>");
		sb.append("<campaign_id>");
		sb.append(campaignId);
		sb.append("</campaign_id>");
		sb.append("<udid>");
		// The activity is used only here, to get the device id from DeviceUtil.
		sb.append(DeviceUtil.getUUID(activity));
		sb.append("</udid>");
		sb.append("<feedback>");
		// Escapes the user text so it can't break the XML
		sb.append(feedback != null ? TextUtils.htmlEncode(feedback) : null);
		sb.append("</feedback>");
		sb.append("</feedback>");

		Log.d(TAG, "@ composeFeedbackXmlContent: " + sb.toString());

		return sb.toString();

	}

	/**
	 * Returns true when the server answers with a 2xx status, false for any other status or when
	 * an exception is thrown.
	 */
	private static boolean postFeedback(String feedbackUrl, String xml, String loginName, String loginPassword) {

		boolean isPostSuccessful = false;

		try {

			StringEntity se = new StringEntity(xml, "UTF-8");
			se.setContentType("text/xml");

			HttpPost httppost = new HttpPost(feedbackUrl);
			httppost.setHeader("Content-Type", "text/xml;charset=UTF-8");
			httppost.setEntity(se);

			DefaultHttpClient httpclient = new DefaultHttpClient();
			// An AuthScope with a null host and port -1 matches any host and port, so the
			// credentials are offered to whichever server sends the challenge.
			httpclient.getCredentialsProvider().setCredentials(new AuthScope(null, -1),
					new UsernamePasswordCredentials(loginName, loginPassword));
			BasicHttpResponse httpResponse = (BasicHttpResponse) httpclient.execute(httppost);

			// Integer division by 100 keeps only the status class: 201 / 100 is 2, a success,
			// while 302 / 100 is 3, a failure.
			isPostSuccessful = httpResponse.getStatusLine().getStatusCode() / 100 == 2;

		} catch (UnsupportedEncodingException e) {

			e.printStackTrace();
			isPostSuccessful = false;

		} catch (Exception e) {

			e.printStackTrace();
			isPostSuccessful = false;

		}

		Log.d(TAG, "@ postFeedback: " + isPostSuccessful);
		return isPostSuccessful;

	}

	public static void runPostFeedbackThread(final Activity activity, final String feedbackUrl, final int locationId, final String campaignId,
			final String feedback, final String loginName, final String loginPassword) {

		final String xml = composeFeedbackXmlContent(activity, locationId, campaignId, feedback);
		// The toasts are built on the application context taken here.
		final Application app = activity.getApplication();

		// Neither of these Thread objects is started. runOnUiThread only calls their run method,
		// so each toast is shown on the UI thread, as Toast requires.
		final Thread positiveResult = new Thread(new Runnable() {

			@Override
			public void run() {

				try {

					Toast.makeText(app, ResourceUtils.getResourceByName(
							Class.forName(app.getPackageName() + ".R$string"), "feedback_success"),
							Toast.LENGTH_SHORT).show();

				} catch (Resources.NotFoundException e) {

					e.printStackTrace();

				} catch (ClassNotFoundException e) {

					e.printStackTrace();

				}

			}

		});

		final Thread negativeResult = new Thread(new Runnable() {

			@Override
			public void run() {

				try {

					Toast.makeText(app, ResourceUtils.getResourceByName(
							Class.forName(app.getPackageName() + ".R$string"), "feedback_failed"),
							Toast.LENGTH_SHORT).show();

				} catch (Resources.NotFoundException e) {

					e.printStackTrace();

				} catch (ClassNotFoundException e) {

					e.printStackTrace();

				}

			}

		});

		// The network call runs here, off the UI thread. runPostFeedbackThread returns right after
		// start() and doesn't wait for the result.
		Thread thread = new Thread() {
			@Override
			public void run() {

				boolean result = postFeedback(feedbackUrl, xml, loginName, loginPassword);
				if (result) {

					activity.runOnUiThread(positiveResult);

				} else {

					activity.runOnUiThread(negativeResult);

				}

			}
		};

		thread.start();
	}

}
