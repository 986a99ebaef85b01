/*
 * Lets the user email a photo that is either picked from the gallery or freshly taken with the
 * camera. Two share buttons each set sendToFriend and toggle the lyShareSelect panel, and the
 * panel's buttons launch a picker or the camera through startActivityForResult. onActivityResult
 * matches the request code, hands the image Uri to sendPhotoEmail, and finishes the screen once
 * the email app returns. imageUri and sendToFriend are kept in the instance state because the
 * activity may be recreated while the camera or gallery is in front. The options menu repeats the
 * app-wide navigation.
 */
package com.zalsanix.dailytargum;

import android.app.Activity;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.Toast;

import com.zalsanix.milan.api.app.MilanApp;
import com.zalsanix.milan.api.managers.CategoryListManager;
import com.zalsanix.milan.api.taskrunners.MilanTaskRunnerManager;
import com.zalsanix.milan.ui.activity.lists.CategoryListActivity;
import com.zalsanix.milan.ui.activity.lists.FavoriteOffersListActivity;

import java.io.File;

public class APP_PhotoShare extends Activity
{
	Button btnSharePhoto, btnESPN_ChoosePhoto, btnESPN_TakePhoto, btnESPN_Cancel, btnShareToFriend;
	private Uri imageUri;
	LinearLayout lyShareSelect;
	/**
	 * When false, the email goes to the app's fixed address; when true, the recipient is left
	 * empty for the user. Whichever share button opened the panel sets it.
	 */
	private boolean sendToFriend ;
	/**
	 * The three request codes differ so that onActivityResult can tell which launched activity is
	 * returning.
	 */
	private static final int CAPTURE_IMAGE_ACTIVITY_REQUEST_CODE = 445;
	private static final int ACTIVITY_SELECT_IMAGE = 444;
	private static final int ACTIVITY_EMAIL_DONE = 446;

	/**
	 * Pressing a share button while the panel is already open closes it, but sendToFriend is still
	 * updated.
	 */
	View.OnClickListener onPhotoClick = new View.OnClickListener()
	{
	  public void onClick(View v)
	  {
		  sendToFriend = false;
		  if(lyShareSelect.getVisibility() == LinearLayout.GONE)
		  {
			  lyShareSelect.setVisibility(LinearLayout.VISIBLE);	
		  }
		  else
		  {
			  lyShareSelect.setVisibility(LinearLayout.GONE);
		  }
	  }
	};
	/**
	 * Same toggle as onPhotoClick, except that the email will carry no preset recipient.
	 */
	View.OnClickListener onPhotoClickFriend = new View.OnClickListener()
	{
	  public void onClick(View v)
	  {
		  sendToFriend = true;
		  if(lyShareSelect.getVisibility() == LinearLayout.GONE)
		  {
			  lyShareSelect.setVisibility(LinearLayout.VISIBLE);	
		  }
		  else
		  {
			  lyShareSelect.setVisibility(LinearLayout.GONE);
		  }
	  }
	};
	View.OnClickListener OCL = new View.OnClickListener()
	{
		public void onClick(View v)
		{
			switch(v.getId())
			{
			case R.id.btnApp_ChoosePhoto:
				
			     // Picks from the user's own pictures, on external storage.
			     Intent i = new Intent (Intent.ACTION_PICK,MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
			     startActivityForResult(i, ACTIVITY_SELECT_IMAGE);
			     
				break;
			case R.id.btnApp_TakePhoto:
				
				// A MediaStore row is inserted first so the camera has a content Uri to write into
				// through EXTRA_OUTPUT. The result handler therefore reads the picture from
				// imageUri rather than from the returned intent.
				String fileName = "new-photo-name.jpg";
				  //create parameters for Intent with filename
				  ContentValues values = new ContentValues();
				  values.put(MediaStore.Images.Media.TITLE, fileName);
				  values.put(MediaStore.Images.Media.DESCRIPTION,"Image capture by camera");
				  //imageUri is the current activity attribute, saved for later usage
				  imageUri = getContentResolver().insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);
				  //create new Intent
				  Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
				  intent.putExtra(MediaStore.EXTRA_OUTPUT, imageUri);
				  intent.putExtra(MediaStore.EXTRA_VIDEO_QUALITY,1);
				startActivityForResult(intent, CAPTURE_IMAGE_ACTIVITY_REQUEST_CODE);

				break;
			case R.id.btnApp_Cancel:
				// Cancel only hides the panel; sendToFriend keeps its last value.
				lyShareSelect.setVisibility(LinearLayout.GONE);
				break;
			}
		}
	};
	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
	    super.onCreate(savedInstanceState);

	    setContentView(R.layout.app_photo_share);

	    lyShareSelect = (LinearLayout)findViewById(R.id.lyShareSelect);
	    btnSharePhoto = (Button)findViewById(R.id.btnApp_PhotoShare);
	    btnShareToFriend = (Button)findViewById(R.id.btnApp_PhotoShareFriend);
	    btnESPN_ChoosePhoto = (Button)findViewById(R.id.btnApp_ChoosePhoto);
	    btnESPN_TakePhoto = (Button)findViewById(R.id.btnApp_TakePhoto);
	    btnESPN_Cancel = (Button)findViewById(R.id.btnApp_Cancel);
	    
	    btnSharePhoto.setOnClickListener(onPhotoClick);
	    btnShareToFriend.setOnClickListener(onPhotoClickFriend);
	    btnESPN_ChoosePhoto.setOnClickListener(OCL);
	    btnESPN_TakePhoto.setOnClickListener(OCL);
	    btnESPN_Cancel.setOnClickListener(OCL);
	    // The camera or the gallery may answer a new instance of this screen.
	    if (savedInstanceState != null) {
	    	imageUri = savedInstanceState.getParcelable("imageUri");
	    	sendToFriend = savedInstanceState.getBoolean("sendToFriend");
	    }
	}
	@Override
	protected void onSaveInstanceState(Bundle outState) {
	    super.onSaveInstanceState(outState);
	    // These keys must match the ones read in onCreate; otherwise a recreated screen would lose
	    // the Uri that the camera result needs.
	    outState.putParcelable("imageUri", imageUri);
	    outState.putBoolean("sendToFriend", sendToFriend);
	}
    @Override
    protected void onActivityResult( int requestCode, int resultCode, Intent imageReturnedIntent) { 
        super.onActivityResult(requestCode, resultCode, imageReturnedIntent); 

        // On RESULT_OK the picker returns the chosen image as the intent's data, while the
        // camera's picture is found at imageUri.
        switch(requestCode) { 
	        case ACTIVITY_SELECT_IMAGE:
	            if(resultCode == RESULT_OK){  
	                Uri selectedImage = imageReturnedIntent.getData();
	                
	                sendPhotoEmail(selectedImage);
	            }
	        	break;
	        case CAPTURE_IMAGE_ACTIVITY_REQUEST_CODE:
	            if (resultCode == RESULT_OK) {  
	            	sendPhotoEmail(imageUri);
	            	
	            } else if (resultCode == RESULT_CANCELED) {
	                // Both non-OK branches show the same message, and nothing is sent.
	                Toast.makeText(this, "Picture was not taken", Toast.LENGTH_SHORT).show();
	            } else {
	                Toast.makeText(this, "Picture was not taken", Toast.LENGTH_SHORT).show();
	            }
		        break; 
	        // Finishes whatever the resultCode is, so returning from the email app, sent or not,
	        // closes this screen.
	        case ACTIVITY_EMAIL_DONE:
	        	  finish();
		    }
    }
    /**
     * Each setType call replaces the previous type, so the intent goes out as message/rfc822, the
     * type email clients register for. The image travels as EXTRA_STREAM.
     */
    private void sendPhotoEmail(Uri image) {
    	// need to "send multiple" to get more than one attachment
		Intent emailIntent = new Intent(android.content.Intent.ACTION_SEND);
		emailIntent.setType("text/plain");
		if(!sendToFriend)
		{
			emailIntent.putExtra(android.content.Intent.EXTRA_EMAIL, new String[]{getString(R.string.app_photo_share_email_to)});
		}
		emailIntent.putExtra(android.content.Intent.EXTRA_SUBJECT,  getString(R.string.app_photo_share_email_subject));
   		// Lets the receiving app read the content Uri, which it could not open otherwise.
   		emailIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        emailIntent.setType("image/jpeg");
   		
   		emailIntent.putExtra(Intent.EXTRA_STREAM, image);
		emailIntent.setType("message/rfc822");
		startActivityForResult(emailIntent, ACTIVITY_EMAIL_DONE);
	}
    /**
     * Maps a MediaStore content Uri to the file path stored in its DATA column. It returns null
     * when the query finds no row, and getColumnIndexOrThrow throws if a requested column is
     * absent. The finally block closes the cursor on every path, including the early return.
     */
    public static File convertImageUriToFile (Uri imageUri, Activity activity)  {
        Cursor cursor = null;
        try { 
            String [] proj={MediaStore.Images.Media.DATA,
                            MediaStore.Images.Media._ID,
                            MediaStore.Images.ImageColumns.ORIENTATION
                   };
            cursor = activity.managedQuery( imageUri,
                            proj, // Which columns to return
                            null,       // WHERE clause; which rows to return (all rows)
                            null,       // WHERE clause selection arguments (none)
                            null); // Order-by clause (ascending by name)
            int file_ColumnIndex = cursor.getColumnIndexOrThrow(MediaStore.Images.Media.DATA);
            int orientation_ColumnIndex = cursor.getColumnIndexOrThrow(MediaStore.Images.ImageColumns.ORIENTATION);
            if (cursor.moveToFirst()) {
                String orientation =  cursor.getString(orientation_ColumnIndex);
                return new File(cursor.getString(file_ColumnIndex));
            }
            return null;
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
    }
    
	/**
	 * Only menu_app_shopping can be removed here, and only when no categories are loaded and no
	 * load is running. Unlike the links page, this menu never removes the radius item.
	 */
	@Override
	public boolean onPrepareOptionsMenu(Menu menu)
	{
		menu.clear();
		getMenuInflater().inflate(R.menu.dailytargum_milan_menu, menu);
		CategoryListManager clm = CategoryListManager.getInstance();
		if (clm.getCategoryList() == null || clm.getCategoryList().size() < 1)
		{
			if (!MilanTaskRunnerManager.getInstance(getApplication()).isLoadCategoriesRunning())
			{
				menu.removeItem(R.id.menu_app_shopping);
			}
		}
		
		return super.onPrepareOptionsMenu(menu);
	}
	   @Override
	public boolean onCreateOptionsMenu(Menu menu) {
	        // Inflate the menu; this adds items to the action bar if it is present.
	        MenuInflater inflater = getMenuInflater();
	        inflater.inflate(R.menu.dailytargum_milan_menu, menu);
	        return true;
	    }

	    /**
	     * menu_app_photo returns true without doing anything because this is the photo screen.
	     * menu_app_more opens the links page. Any other id, such as menu_app_radius, goes to the
	     * superclass.
	     */
	    @Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
			// Handle item selection
			boolean result = true;
			int id = item.getItemId();
			Intent intent;
			switch (id)
			{
			case R.id.menu_app_news_sports:
	
				intent = new Intent(getApplicationContext(), ((MilanApp)getApplication()).getHomeActivityClass());
				startActivity(intent);
				break;
	
			case R.id.menu_app_coupon_book:
	
				intent = new Intent(getApplicationContext(), FavoriteOffersListActivity.class);
				startActivity(intent);
				break;
	
			case R.id.menu_app_shopping:
	
				intent = new Intent(getApplicationContext(), CategoryListActivity.class);
				startActivity(intent);
				break;
	
			case R.id.menu_app_photo:
	
				break;
	
			case R.id.menu_app_more:
				intent = new Intent(getApplicationContext(), APP_LinksPage.class);
		    	startActivity(intent);
		    	
				break;
	
			default:
				result = super.onOptionsItemSelected(item);
			}
			return result;
	    }
}
