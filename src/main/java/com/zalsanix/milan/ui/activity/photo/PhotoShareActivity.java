/*
 * Runs a two-step flow. First the user either captures a new photo into a fresh media-store row or
 * picks an existing image. Then onActivityResult builds an email with that image attached and the
 * location's details in the body. When the email chooser returns, the screen finishes. The request
 * codes tie each result back to its step, and imageUri carries the capture target from the click
 * to the result.
 */
package com.zalsanix.milan.ui.activity.photo;

import android.app.Activity;
import android.content.ContentValues;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.view.View;
import android.widget.ImageButton;
import android.widget.TextView;
import android.widget.Toast;

import com.zalsanix.milan.api.pojo.Loc;
import com.zalsanix.milan.ui.R;

/**
 * Lets the user take or pick a photo of a location and email it to the photo share address.<br/>
 * <br/>
 * Only one Loc Object is passed through intent named "com.zalsanix.milan.api.pojos.Loc"
 */
public class PhotoShareActivity extends Activity {

	/**
	 * These only need to differ from each other, since onActivityResult uses them to route each
	 * result.
	 */
	private static final int CAPTURE_IMAGE_ACTIVITY_REQUEST_CODE = 445;
	private static final int ACTIVITY_SELECT_IMAGE = 444;
	private static final int ACTIVITY_EMAIL_DONE = 446;

	private Loc currentLoc;
	/**
	 * Set by the take-photo button and read when the capture result arrives. The pick path never
	 * uses it.
	 */
	private Uri imageUri;

	public void onClickHome(View v) {
		this.finish();
	}

	/**
	 * On Create Override of Activity
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.milan_lib_ui_layout_photo_share);

		currentLoc = getIntent().getExtras().getParcelable("com.zalsanix.milan.api.pojos.Loc");

		((TextView) findViewById(R.id.titleBarTitle)).setText(R.string.title_photo_share);
		((ImageButton) findViewById(R.id.header_button_home)).setImageResource(R.drawable.back_arrow);
		((TextView) findViewById(R.id.photo_share_big_text)).setText(currentLoc.getName());

		findViewById(R.id.photo_share_take_photo_button).setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// The camera writes the full image to this new media row.
				ContentValues values = new ContentValues();
				values.put(MediaStore.Images.Media.TITLE, currentLoc.getName());
				values.put(MediaStore.Images.Media.DESCRIPTION, currentLoc.getName());
				// insert returns the content address of the new row, which the camera app is told
				// to fill through EXTRA_OUTPUT.
				imageUri = getContentResolver().insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);
				Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
				intent.putExtra(MediaStore.EXTRA_OUTPUT, imageUri);
				startActivityForResult(intent, CAPTURE_IMAGE_ACTIVITY_REQUEST_CODE);
			}
		});
		findViewById(R.id.photo_share_choose_button).setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// The picker returns the chosen image's address as the data of the result intent.
				startActivityForResult(new Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI), ACTIVITY_SELECT_IMAGE);
			}
		});
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);

		switch (requestCode) {
		case ACTIVITY_SELECT_IMAGE:
			// A cancelled pick does nothing, while a cancelled capture shows a notice.
			if (resultCode == RESULT_OK && data != null)
				sendPhotoEmail(data.getData());
			break;
		case CAPTURE_IMAGE_ACTIVITY_REQUEST_CODE:
			if (resultCode == RESULT_OK)
				sendPhotoEmail(imageUri);
			else
				Toast.makeText(this, getString(R.string.photo_share_photo_not_taken), Toast.LENGTH_SHORT).show();
			break;
		// Any result from the chooser closes the screen, whether or not an email was sent.
		case ACTIVITY_EMAIL_DONE:
			finish();
		}
	}

	/**
	 * Emails the image, naming the location so the receiver knows which one it shows.
	 */
	private void sendPhotoEmail(Uri image) {
		Intent emailIntent = new Intent(Intent.ACTION_SEND);
		// The message/rfc822 type limits the chooser to apps that handle email.
		emailIntent.setType("message/rfc822");
		emailIntent.putExtra(Intent.EXTRA_EMAIL, new String[] { getString(R.string.photo_share_email_to) });
		emailIntent.putExtra(Intent.EXTRA_SUBJECT, getString(R.string.photo_share_email_subject) + " " + currentLoc.getName());
		// The body reads: the body text, a blank line, then the name, first address line, city and
		// id, each on its own line.
		emailIntent.putExtra(Intent.EXTRA_TEXT, getString(R.string.photo_share_email_body) + "\n\n" + currentLoc.getName() + "\n"
				+ currentLoc.getAddress1() + "\n" + currentLoc.getCity() + "\n" + currentLoc.getId());
		emailIntent.putExtra(Intent.EXTRA_STREAM, image);
		// Lets the receiving app read the image through its content address.
		emailIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
		startActivityForResult(Intent.createChooser(emailIntent, getString(R.string.photo_share_chooser_title)), ACTIVITY_EMAIL_DONE);
	}

}
