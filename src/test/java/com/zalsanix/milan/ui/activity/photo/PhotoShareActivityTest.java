/*
 * Drives the store photo screen the way a user reaches it, and answers each activity it starts for
 * a result in the order the screen starts them. Choosing a photo from the gallery leads to a mail
 * chooser. The mail it wraps names the store, gives its address and attaches the photo. A
 * cancelled camera shot only shows a toast and leaves the screen open.
 */
package com.zalsanix.milan.ui.activity.photo;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.widget.TextView;

import com.zalsanix.milan.api.ServerTest;
import com.zalsanix.milan.ui.R;
import com.zalsanix.milan.ui.activity.location.LocationShowActivityTest;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowToast;

/** J55: a photo of a store, chosen or taken, mailed with the store named. */
public class PhotoShareActivityTest extends ServerTest {

	private static final Uri PHOTO = Uri.parse("content://media/external/images/media/7");

	private PhotoShareActivity screen;

	@Before
	public void open() throws Exception {
		// The screen is built from the intent the store screen starts when its photo button is
		// pressed, so it opens on store 3001 with that store's name and address.
		screen = Robolectric.buildActivity(PhotoShareActivity.class,
				LocationShowActivityTest.press(LocationShowActivityTest.openStore(app, 3001), R.id.header_button_photo)).setup().get();
	}

	/** Answers the last request the screen made and returns it. */
	private IntentForResult answer(int resultCode, Intent data) {
		// Removes the request from the shadow's queue, so successive calls answer the screen's
		// requests in the order they were started.
		IntentForResult request = shadowOf(screen).getNextStartedActivityForResult();
		shadowOf(screen).receiveResult(request.intent, resultCode, data);
		return request;
	}

	@Test
	public void mailsAChosenPhotoNamingTheStore() {
		assertEquals("Lantern Pizza", ((TextView) screen.findViewById(R.id.photo_share_big_text)).getText().toString());
		screen.findViewById(R.id.photo_share_choose_button).performClick();
		// The first request is the gallery pick. Answering it with the photo's URI makes the
		// screen start the mail chooser as its next request.
		assertEquals(Intent.ACTION_PICK, answer(Activity.RESULT_OK, new Intent().setData(PHOTO)).intent.getAction());
		// The second request is the chooser. The mail itself travels inside it as EXTRA_INTENT,
		// and the null answer data only lets the screen finish.
		Intent mail = answer(Activity.RESULT_OK, null).intent.getParcelableExtra(Intent.EXTRA_INTENT);
		assertArrayEquals(new String[] { "placephotos@campusnews.example" }, mail.getStringArrayExtra(Intent.EXTRA_EMAIL));
		assertEquals("Photo of Lantern Pizza", mail.getStringExtra(Intent.EXTRA_SUBJECT));
		assertEquals(PHOTO, mail.getParcelableExtra(Intent.EXTRA_STREAM));
		assertTrue(mail.getStringExtra(Intent.EXTRA_TEXT).contains("Lantern Pizza\n12 Mill Lane\nLarkfield\n3001"));
		assertTrue(screen.isFinishing());
	}

	@Test
	public void aPhotoNotTakenIsToldAndTheScreenStays() {
		screen.findViewById(R.id.photo_share_take_photo_button).performClick();
		answer(Activity.RESULT_CANCELED, null);
		assertEquals("Picture was not taken", ShadowToast.getTextOfLatestToast());
		assertFalse(screen.isFinishing());
	}
}
