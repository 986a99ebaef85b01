package com.zalsanix.milan.ui.adapters;

import android.app.Activity;
import android.content.Context;
import android.content.res.TypedArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ProgressBar;

import com.google.android.imageloader.ImageLoader;
import com.zalsanix.milan.api.animations.ImageViewFadeInTask;
import com.zalsanix.milan.api.pojo.CampaignPicture;
import com.zalsanix.milan.ui.R;

import java.util.ArrayList;

/**
 * Adapter for a list of campaign pictures.
 * getView() currently returns no view.
 * If the ImageView tag is equal to 0, loadImage() invokes a listener callback when the image has finished loading.
 */
public class FeaturedOffersImageAdapter extends BaseAdapter {
	/**
	 * Background resource read from the LocationGallery styleable; 0 means none was set.
	 */
	private int mGalleryItemBackground;
	private Activity _activity;

	/**
	 * Sized once from the list given to the constructor.
	 */
	private boolean flags[];

	/** The m inflater. */
	private LayoutInflater mInflater;

	private ArrayList<CampaignPicture> _offerList;

	/** Flag which determines if the image should use a border. */
	private boolean _useBorder;

	/** Flag which determines if the image should fill the canvas. */
	private boolean _fill_canvas;

	/** The _listener. */
	private LoadedFirstItemImage _listener;

	/** The _has loaded first image. */
	private boolean _hasLoadedFirstImage;

	/** The image. */
	private ImageView image;

	/**
	 * Instantiates a new feature offers image adapter.
	 *
	 * @param activity 		The ContextWrapper from which this adapter was created.
	 * @param offerList		A list of campaign pictures.
	 * @param useBorder The flag which determines the image border.
	 * @param fill_canvas 	The flag which determines if the image should be streched to fill
	 * 						the maximum available space of the canvas.
	 */
	public FeaturedOffersImageAdapter(Activity activity,
			ArrayList<CampaignPicture> offerList, boolean useBorder,
			boolean fill_canvas) {
		this._activity = activity;
		this._offerList = offerList;

		// See res/values/attrs.xml for the <declare-styleable> that defines
		// Gallery.
		TypedArray attributes = this._activity
				.obtainStyledAttributes(R.styleable.LocationGallery);
		mGalleryItemBackground = attributes.getResourceId(R.styleable.LocationGallery_android_galleryItemBackground, 0);
		// The TypedArray must be recycled after the value is read, and not used afterwards.
		attributes.recycle();

		flags = new boolean[offerList.size()];

		mInflater = (LayoutInflater) _activity
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

		this._useBorder = useBorder;
		this._fill_canvas = fill_canvas;

	}

	/**
	 * Reset list.
	 */
	public void resetList() {

		this.notifyDataSetChanged();

	}

	@Override
	public int getCount() {
		// A null list counts as empty.
		return _offerList != null ? _offerList.size() : 0;
	}

	@Override
	public CampaignPicture getItem(int position) {

		// position must be below the list size, or get throws.
		return _offerList != null ? _offerList.get(position) : null;

	}

	@Override
	public long getItemId(int position) {
		// Every item reports id 0, so ids cannot tell rows apart.
		return 0;
	}

	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {

		return null;

	}

	/**
	 * Load image.
	 *
	 * @param iv the image view to which the image is loaded.
	 * @param pic The Dto object which contains the url of the image to load.
	 * @param pbLoader The ProgressBar object for loading.
	 */
	private void loadImage(final ImageView iv, final CampaignPicture pic,
			final ProgressBar pbLoader) {

		new ImageLoader().bind(image, pic.getPhoto_url(), new ImageLoader.Callback() {

			int attempt = 0;

			@Override
			public void onImageLoaded(ImageView view, String url) {

				pbLoader.setVisibility(View.GONE);
				view.setVisibility(View.VISIBLE);

				if (view != null) {

					view.setAlpha(0);
					ImageViewFadeInTask fadeInTask = new ImageViewFadeInTask();
					fadeInTask.execute(view);

					// The listener fires only for a picture with no cached image whose view is
					// tagged "0".
					if (pic.get_cached_image() == null) {

						// The tag must be non-null. It is compared as a string, so an Integer tag
						// of 0 matches.
						if (view.getTag().toString().contentEquals("0")) {

							if (_listener != null) {

								_hasLoadedFirstImage = true;
								_listener.loadedFirstImage();

							}

						}

					}

				}

			}

			@Override
			public void onImageError(ImageView view, String url,
					Throwable error) {

				pbLoader.setVisibility(View.GONE);
				view.setVisibility(View.VISIBLE);

				if (attempt < 1) {
					attempt++;
					loadImage(view, pic, pbLoader);
				}

			}

		});

		// These run after bind: the loader is shown and the image hidden, and both callbacks
		// reverse that.
		pbLoader.setVisibility(View.VISIBLE);
		image.setVisibility(View.GONE);

	}

	/**
	 * Listener to the loaded first item image event.
	 *
	 */
	public interface LoadedFirstItemImage {
		
		/**
		 * This method is called when when the first image has been loaded.
		 */
		public void loadedFirstImage();
	}

}
