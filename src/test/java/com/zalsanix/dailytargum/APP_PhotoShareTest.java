/*
 * Robolectric tests that drive the photo-share screen through its chain of activity results. The
 * screen asks for a photo, either picked from the gallery or taken with the camera, then asks for
 * a mail carrying that photo. Each request is answered by hand through the activity shadow. The
 * ActivityController is kept so that one test can rebuild the screen while the camera is open.
 * That test checks that the output address handed to the camera survives the rebuild and ends up
 * in the mail.
 */
package com.zalsanix.dailytargum;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.provider.MediaStore;
import android.view.View;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowToast;

/** J20, J21: a photo chosen or taken, mailed to the paper or to a friend. */
@RunWith(RobolectricTestRunner.class)
public class APP_PhotoShareTest {

	/**
	 * A fixed gallery address returned as the picked photo; the mail must carry this same Uri as
	 * its stream extra.
	 */
	private static final Uri PHOTO = Uri.parse("content://media/external/images/media/7");

	private ActivityController<APP_PhotoShare> controller;
	private APP_PhotoShare screen;

	@Before
	public void open() {
		// The controller is kept alongside the activity because recreate() needs it.
		controller = Robolectric.buildActivity(APP_PhotoShare.class).setup();
		screen = controller.get();
	}

	private void click(int id) {
		screen.findViewById(id).performClick();
	}

	/** Answers the last request the screen made and returns it. */
	private IntentForResult answer(int resultCode, Intent data) {
		// Takes the oldest unanswered request. If the screen made none, request is null and the
		// next line throws.
		IntentForResult request = shadowOf(screen).getNextStartedActivityForResult();
		shadowOf(screen).receiveResult(request.intent, resultCode, data);
		return request;
	}

	@Test
	public void sendAPhotoToThePaper() {
		click(R.id.btnApp_PhotoShare);
		assertEquals(View.VISIBLE, screen.findViewById(R.id.lyShareSelect).getVisibility());
		click(R.id.btnApp_ChoosePhoto);
		// Answering the pick with RESULT_OK and the photo's Uri is what makes the screen start the
		// mail request read on the next line.
		IntentForResult pick = answer(Activity.RESULT_OK, new Intent().setData(PHOTO));
		assertEquals(Intent.ACTION_PICK, pick.intent.getAction());
		assertEquals(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, pick.intent.getData());
		// The mail request is answered with RESULT_CANCELED, yet the screen still finishes
		// afterwards, so it closes whatever the mail app returns.
		IntentForResult mail = answer(Activity.RESULT_CANCELED, null);
		assertEquals(Intent.ACTION_SEND, mail.intent.getAction());
		assertEquals("message/rfc822", mail.intent.getType());
		assertArrayEquals(new String[] { "photos@campusnews.example" }, mail.intent.getStringArrayExtra(Intent.EXTRA_EMAIL));
		assertEquals("Photo for Campus News", mail.intent.getStringExtra(Intent.EXTRA_SUBJECT));
		assertEquals(PHOTO, mail.intent.getParcelableExtra(Intent.EXTRA_STREAM));
		assertTrue(screen.isFinishing());
	}

	@Test
	public void sendATakenPhotoToAFriend() {
		click(R.id.btnApp_PhotoShareFriend);
		click(R.id.btnApp_TakePhoto);
		// the screen is made again while the camera is open, as on a rotation
		screen = controller.recreate().get();
		IntentForResult camera = answer(Activity.RESULT_OK, null);
		assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, camera.intent.getAction());
		// The Uri the screen handed to the camera as its output, read from the request made before
		// the rebuild.
		Uri shot = camera.intent.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
		Intent mail = shadowOf(screen).getNextStartedActivityForResult().intent;
		// Mail to a friend names no recipient, unlike the mail to the paper.
		assertNull(mail.getStringArrayExtra(Intent.EXTRA_EMAIL));
		// The attachment equals the camera's output Uri, so the rebuilt screen still knew where
		// the photo was written.
		assertEquals(shot, mail.getParcelableExtra(Intent.EXTRA_STREAM));
	}

	@Test
	public void cancelHidesTheChoiceAndACancelledCameraSendsNothing() {
		click(R.id.btnApp_PhotoShare);
		click(R.id.btnApp_Cancel);
		assertEquals(View.GONE, screen.findViewById(R.id.lyShareSelect).getVisibility());
		// Take Photo still starts the camera after Cancel has hidden the share choice.
		click(R.id.btnApp_TakePhoto);
		answer(Activity.RESULT_CANCELED, null);
		assertTrue(ShadowToast.showedToast("Picture was not taken"));
		// A cancelled camera shows a toast and starts no mail.
		assertNull(shadowOf(screen).getNextStartedActivityForResult());
		assertFalse(screen.isFinishing());
	}
}
