package com.zalsanix.milan.ui.adapters;

import android.app.Activity;
import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Gallery;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;

import com.google.android.imageloader.ImageLoader;
import com.zalsanix.milan.api.animations.ImageViewFadeInTask;
import com.zalsanix.milan.api.utils.UrlUtil;
import com.zalsanix.milan.ui.R;

import java.util.ArrayList;
import java.util.Hashtable;

/**
 * This adapter displays network images. 
 * The network images are initially downloaded when the getView() method of this adapter is called.
 * If the adapter has previously retrieved the image, a cached copy will be displayed.
 * Also if the ImageView tag is equal to 0, this class will invoke a listener callback when the image has finished loading.
 *  
 * 
 *
 */
public class LocationGalleryImagesAdapter extends BaseAdapter {
	int mGalleryItemBackground;
	private Activity _activity;
	private ArrayList<String> _imageUrls;
	/**
	 * getView indexes this by position; set_imageUrls makes it again for the new list's size.
	 */
	private boolean flags[];

	private LayoutInflater mInflater;

	/** Flag which determines if the image should use a border. */
	private boolean _useBorder;

	/** Flag which determines if the image should fill the canvas. */
	private boolean _fill_canvas;

	/** A hashtable of cached drawables.
	 * The key value represents the image url and maps it the corresponding drawable. */
	private Hashtable<String, Drawable> _cachedImages;

	/** The _listener. */
	private LoadedFirstItemImage _listener;

	/** The _has loaded first image. */
	private boolean _hasLoadedFirstImage;

	/** The image. */
	private ImageView image;

	/**
	 * Instantiates a new locations logo image adapter.
	 *
	 * @param activity 	The ContextWrapper from which this adapter was created.
	 * @param imageUrls		A list of images urls.
	 * @param useBorder The flag which determines the image border.
	 * @param fill_canvas 	The flag which determines if the image should be streched to fill
	 * 						the maximum available space of the canvas.
	 */
	public LocationGalleryImagesAdapter(Activity activity, ArrayList<String> imageUrls, boolean useBorder, 
			boolean fill_canvas) {
		this._activity = activity;
		this._imageUrls = imageUrls;

		// See res/values/attrs.xml for the <declare-styleable> that defines
		// Gallery.
		TypedArray attributes = this._activity.obtainStyledAttributes(R.styleable.LocationGallery);
		mGalleryItemBackground = attributes.getResourceId(R.styleable.LocationGallery_android_galleryItemBackground, 0);
		attributes.recycle();

		// Initial capacity equals the number of urls.
		this._cachedImages = new Hashtable<String, Drawable>(imageUrls.size());
		flags = new boolean[imageUrls.size()];

		mInflater = (LayoutInflater) this._activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

		this._useBorder = useBorder;
		this._fill_canvas = fill_canvas;

	}

	/**
	 * Sets the _image urls using the specified list of image urls.
	 *
	 * @param _imageUrls A list of image urls.
	 */
	public void set_imageUrls(ArrayList<String> _imageUrls) {
		this._imageUrls = _imageUrls;
		flags = new boolean[_imageUrls.size()];
		this.notifyDataSetChanged();
	}

	/**
	 * This method adds a drawable representation of a image which has already been previously loaded.
	 * 
	 * Having a copy of the image will prevent the image from being re-downloaded on subsequent loads.
	 *
	 * @param url The image url.
	 * @param image The drawable which is a bitmap representation of the image.
	 */
	public void add_cachedImage(String url, Drawable image) {

		// The table is created lazily if it is missing.
		if (this._cachedImages == null) {
			this._cachedImages = new Hashtable<String, Drawable>();
		}

		// Hashtable throws NullPointerException on a null url or drawable.
		this._cachedImages.put(url, image);

	}

	/**
	 * Returns a list of images urls.
	 * @return  A list of images urls.
	 */
	public ArrayList<String> get_imageUrls() {
		return this._imageUrls;
	}

	@Override
	public int getCount() {
		// _imageUrls must be non-null.
		return this._imageUrls.size();
	}

	@Override
	public String getItem(int position) {
		// An out-of-range position gives "" instead of throwing.
		return position < this._imageUrls.size() ? this._imageUrls.get(position) : "";
	}

	@Override
	public long getItemId(int position) {
		return 0;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {

		View v = mInflater.inflate(R.layout.milan_lib_ui_gallery_item, parent,false);
		// Gallery rows fill the parent in both directions.
		v.setLayoutParams(new Gallery.LayoutParams(Gallery.LayoutParams.MATCH_PARENT,
				Gallery.LayoutParams.MATCH_PARENT));

		// The row is filled only while its flag is false; otherwise the bare inflated layout is
		// returned.
		if (!flags[position]) {

			image = (ImageView) v.findViewById(R.id.idImage);
			
			if (_fill_canvas) {

				image.setLayoutParams(new RelativeLayout.LayoutParams(
						RelativeLayout.LayoutParams.MATCH_PARENT,
						RelativeLayout.LayoutParams.MATCH_PARENT));
				image.setScaleType(ImageView.ScaleType.FIT_XY);
				image.setAdjustViewBounds(true);

			} else {

				image.setScaleType(ImageView.ScaleType.CENTER_INSIDE);

			}

			if (_useBorder) {

				image.setBackgroundResource(mGalleryItemBackground);

			}

			// The position tag is what the "0" checks below use to recognise the first item.
			image.setTag(position);

			ProgressBar pbLoader = (ProgressBar) v.findViewById(R.id.idProgressBar);
			pbLoader.setIndeterminate(true);
			// The loader stays hidden on a cache hit; loadImage shows it for a download.
			pbLoader.setVisibility(View.GONE);

			String url = this._imageUrls.get(position);
			
			// The lookup uses the url exactly as stored in the list, before any api prefix is
			// added.
			if (this._cachedImages.containsKey(url)) {

				image.setImageDrawable(_cachedImages.get(url));

				// For a cached first item, the listener fires every time row 0 is built.
				if (image.getTag().toString().contentEquals("0")) {

					if (_listener != null) {

						_hasLoadedFirstImage = true;
						_listener.loadedFirstImage(url, _cachedImages.get(url));

					}

				}

			} else {
				
				// relative urls are prefixed with the api url
				if (!url.toLowerCase().contains("http://") && !url.toLowerCase().contains("https://")){
					
					// Example: "/img/1.jpg" becomes getApiUrl + "/img/1.jpg".
					url =  UrlUtil.getApiUrl(_activity) + _imageUrls.get(position);
					
				}

				// The image field was just set to this row's view, so it matches iv for this call.
				loadImage(this.image, url, pbLoader);

			}

		}

		return v;

	}

	/** The load image attempt. */
	int loadImageAttempt = 0;

	/**
	 * Load image.
	 * 
	 * This method initially downloads the image. If there is an error loading the image,
	 * onImageError() retries once and then sets the default image.
	 * 
	 * Once it has loaded the image, it creates a cache copy of the image, 
	 * so that the image won't be redownloaded on subsequent loads.
	 * 
	 * If the imageview tag is equal to 0, this method will invoke a listener callback
	 * to notify that the first image has been loaded.
	 *
	 * @param iv The ImageView to display the image in.
	 * @param url The url of the image.
	 * @param pbLoader The ProgressBar ActivityWidget for loading.
	 */
	private void loadImage(final ImageView iv, final String url, final ProgressBar pbLoader) {

		new ImageLoader().bind(iv, url, new ImageLoader.Callback() {

			@Override
			public void onImageLoaded(ImageView view, String url) {

				pbLoader.setVisibility(View.GONE);
				view.setVisibility(View.VISIBLE);

				if (view != null) {

					view.setAlpha(0);
					ImageViewFadeInTask fadeInTask = new ImageViewFadeInTask();
					fadeInTask.execute(view);

					// Caching and listener calls happen only on the first load of a url; later
					// loads of the same url only fade in.
					if (!_cachedImages.containsKey(url)) {

						// cache the image
						_cachedImages.put(url, view.getDrawable());

						// Tag "0" reports loadedFirstImage and any other tag reports loadedImage.
						// Both are skipped when no listener is set.
						if (view.getTag().toString().contentEquals("0")) {

							if (_listener != null) {

								_hasLoadedFirstImage = true;
								_listener.loadedFirstImage(url, view.getDrawable());

							}

						} else {

							if (_listener != null) {
								_listener.loadedImage(url, view.getDrawable());
							}
						}

					}

				}

			}

			@Override
			public void onImageError(ImageView view, String url, Throwable error) {

				pbLoader.setVisibility(View.GONE);
				view.setVisibility(View.VISIBLE);
				
				// One counter serves the whole adapter, so retries for different rows share the
				// same count. Each failure gets one retry, then the default drawable is shown.
				if (loadImageAttempt < 1) {
					loadImageAttempt++;
					loadImage(view, url, pbLoader);
				} else {
					// Resetting the counter lets the next failure get a retry again.
					loadImageAttempt = 0;
					view.setImageDrawable(_activity.getResources().getDrawable(
							R.drawable.milan_lib_ui_location_default_large));
				}

			}

		});

		// Set after bind: the loader is shown and the image hidden until a callback reverses it.
		pbLoader.setVisibility(View.VISIBLE);
		iv.setVisibility(View.GONE);

	}

	////////////////////////////////////////////////////
	// listeners
	////////////////////////////////////////////////////

	/**
	 * Set the loaded first image listener.
	 * @param listener The callback to invoke when the image is loaded.
	 */
	public void setFirstImageLoadedListener(LoadedFirstItemImage listener) {
		// Only one listener is kept; a new one replaces the old, and null stops notifications.
		_listener = listener;
	}

	///////////////////////////////////////////////
	// getters
	///////////////////////////////////////////////

	/**
	 * Checks whether the first image has been loaded or not.
	 * @return True if the first image has been loaded, False otherwise.
	 */
	public boolean hasLoadedFirstImage() {
		return this._hasLoadedFirstImage;
	}

	/**
	 * Listener to the loaded first item image event.
	 *
	 */
	public interface LoadedFirstItemImage {
		
		/**
		 * This method is called when when the first image has been loaded.
		 * @param url The url of the image.
		 * @param image The image which has been loaded.
		 */
		public void loadedFirstImage(String url, Drawable image);

		/**
		 * This method is called when any image (in the list) has been downloaded.
		 * @param url The url of the image.
		 * @param image The drawable of the image which has been loaded.
		 */
		public void loadedImage(String url, Drawable image);
	}

}
