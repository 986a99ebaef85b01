/*
 * Checks that feedback about a store reaches the server. The feedback screen is opened from the
 * intent that store 3001's feedback header button starts. An empty comment only shows a toast and
 * keeps the screen open. A filled comment thanks the user, closes the screen and sends the comment
 * in the background; the request then appears among the replacement server's posts to
 * /feedbacks.xml.
 */
package com.zalsanix.milan.ui.activity.feedback;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.widget.EditText;
import android.widget.TextView;

import com.zalsanix.milan.api.ServerTest;
import com.zalsanix.milan.ui.R;
import com.zalsanix.milan.ui.activity.location.LocationShowActivityTest;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowToast;

import replacement.ReplacementServer;

/** J56: feedback about a store reaches the server; an empty comment is refused. */
public class FeedbackActivityTest extends ServerTest {

	@Test
	public void sendsTheCommentAboutTheStore() throws Exception {
		// The intent comes from pressing the feedback button on the real store screen, so the
		// store's id travels into the request exactly as it does in use.
		FeedbackActivity screen = Robolectric.buildActivity(FeedbackActivity.class,
				LocationShowActivityTest.press(LocationShowActivityTest.openStore(app, 3001), R.id.header_button_feedback)).setup().get();
		assertEquals("Feedback and support", ((TextView) screen.findViewById(R.id.titleBarTitle)).getText().toString());
		screen.findViewById(R.id.feedback_send_button).performClick();
		assertEquals("Please enter your comments first", ShadowToast.getTextOfLatestToast());
		// A refused send must leave the screen open, so the user can type a comment and try again.
		assertFalse(screen.isFinishing());

		((EditText) screen.findViewById(R.id.feedback_comments)).setText("Great crust");
		screen.findViewById(R.id.feedback_send_button).performClick();
		assertEquals("Thank you for your feedback", ShadowToast.getTextOfLatestToast());
		assertTrue(screen.isFinishing());
		// The send finishes after the screen has closed; polling for the confirmation toast waits
		// until the request has completed.
		waitFor(() -> "Your feedback was sent".equals(ShadowToast.getTextOfLatestToast()));
		// The first post recorded for the path is read as XML text, which must hold both the store
		// id and the comment.
		String sent = ReplacementServer.posts("/feedbacks.xml").get(0);
		assertTrue(sent, sent.contains("<location_id>3001</location_id>") && sent.contains("<feedback>Great crust</feedback>"));
	}
}
