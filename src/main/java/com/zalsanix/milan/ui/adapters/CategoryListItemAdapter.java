package com.zalsanix.milan.ui.adapters;

import android.app.Activity;
import android.content.Context;
import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.google.android.imageloader.ImageLoader;
import com.zalsanix.milan.api.animations.ImageViewFadeInTask;
import com.zalsanix.milan.api.pojo.Category;
import com.zalsanix.milan.api.utils.UrlUtil;
import com.zalsanix.milan.ui.R;

import java.util.Hashtable;
import java.util.List;

/**
 * Adapter for category rows. Ids -1, -2 and -3 get bundled icons; every other id loads its icon
 * from the category's url.
 */
public class CategoryListItemAdapter extends ArrayAdapter<Category> {

	/** The category list. */
	private List<Category> categoryList;

	/** The activity. */
	private Activity activity;

	/** The category image cache. */
	private Hashtable<String, Drawable> categoryImageCache;

	/**
	 * Instantiates a new category list item adapter.
	 *
	 * @param activity the activity
	 * @param textViewResourceId the text view resource id
	 * @param objects the objects
	 */
	public CategoryListItemAdapter(Activity activity, int textViewResourceId,
			List<Category> objects) {
		super(activity, textViewResourceId, objects);
		// getView, getCount and getItem read this field, so the rows follow setCategoryList.
		categoryList = objects;
		this.activity = activity;
		this.categoryImageCache = new Hashtable<String,Drawable>();
		
	}

	/**
	 * Instantiates a new category list item adapter.
	 *
	 * @param context the context
	 * @param textViewResourceId the text view resource id
	 * @param objects the objects
	 * @param activity the activity
	 */
	public CategoryListItemAdapter(Context context, int textViewResourceId,
			List<Category> objects, Activity activity) {
		super(context, textViewResourceId, objects);
		categoryList = objects;
		this.activity = activity;
		this.categoryImageCache = new Hashtable<String,Drawable>();
	}

	/**
	 * Sets the category list.
	 *
	 * @param list the new category list
	 */
	public void setCategoryList(List<Category> list) {
		this.categoryList = list;
		// The cache is keyed by icon url. Clearing it keeps drawables from the previous list from
		// being shown for the new one.
		categoryImageCache.clear();
		notifyDataSetChanged();
	}

	@Override
	public int getCount() {
		return categoryList.size();
	}

	@Override
	public Category getItem(int position) {
		return categoryList.get(position);
	}

	/* (non-Javadoc)
	 * @see android.widget.ArrayAdapter#getView(int, android.view.View, android.view.ViewGroup)
	 */
	public View getView(final int position, View convertView, ViewGroup parent) {
		View v;

		// position must be within categoryList. A null element still gets an inflated row, left
		// with the layout's defaults.
		Category category = categoryList.get(position);

		// a new row is inflated for every position, convertView is not reused
		LayoutInflater vi = (LayoutInflater) activity
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		v = vi.inflate(R.layout.milan_lib_ui_list_item_category, parent,false);

		ViewHolder viewHolder = new ViewHolder();

		viewHolder.categoryImage = (ImageView) v
				.findViewById(R.id.category_image);
		viewHolder.categoryText = (TextView) v.findViewById(R.id.category_text);

		if (category != null) {

			viewHolder.categoryText.setText(category.getName());

			// Ids -1 to -3 are built-in entries with local drawables; their icon url is never
			// read.
			switch (categoryList.get(position).getId()) {
			case -1:

				// The label is replaced only when app_name exactly matches one of these two
				// strings. In every other case the category name set above stays.
				if (getContext().getString(R.string.app_name).contentEquals("\u65c5\u30de\u30eb\u30b7\u30a7") || getContext().getString(R.string.app_name).contentEquals("Tabi Marche")){
					viewHolder.categoryText.setText("\u5f97\u3059\u308b\u30de\u30eb\u30b7\u30a710");
				}
				
				viewHolder.categoryImage
						.setImageResource(R.drawable.milan_lib_ui_list_small_top_ten);
				viewHolder.categoryImage.setVisibility(View.VISIBLE);
				break;

			case -2:

				viewHolder.categoryImage
						.setImageResource(R.drawable.milan_lib_ui_list_small_alarm_clock);
				viewHolder.categoryImage.setVisibility(View.VISIBLE);
				break;

			case -3:

				viewHolder.categoryImage
						.setImageResource(R.drawable.milan_lib_ui_list_smal_buzz_bee);
				viewHolder.categoryImage.setVisibility(View.VISIBLE);
				break;

			default:

				String url = category.getCategory_icon_url();

				// A null or empty url hides the image instead of loading it.
				if (category.getCategory_icon_url() != null && category.getCategory_icon_url().length() > 0) {
					
					// On a cache hit the drawable is set at once, without the fade-in.
					if (categoryImageCache.containsKey(category.getCategory_icon_url())){
						
						viewHolder.categoryImage.setImageDrawable(categoryImageCache.get(category.getCategory_icon_url()));
						
					} else {
					
						
						// relative urls are prefixed with the api url
						if (!url.toLowerCase().contains("http://") && !url.toLowerCase().contains("https://")){
							
							// Relative urls are appended to the api url with no separator added,
							// e.g. "/icons/a.png" becomes getApiUrl + "/icons/a.png".
							url = UrlUtil.getApiUrl(activity) + category.getCategory_icon_url();
							
						}
						
	
						// A new ImageLoader is made for each bind. A failed load hides the image;
						// a successful one starts the fade-in.
						new ImageLoader().bind(viewHolder.categoryImage, url, new ImageLoader.Callback(){
	
							@Override
							public void onImageError(ImageView view, String url,
									Throwable error) {
								
								view.setVisibility(View.GONE);
	
								
							}
	
							/* (non-Javadoc)
							 * @see com.google.android.imageloader.ImageLoader.Callback#onImageLoaded(android.widget.ImageView, java.lang.String)
							 */
							@Override
							public void onImageLoaded(ImageView view, String url) {

								ImageViewFadeInTask fadeInTask = new ImageViewFadeInTask();
								fadeInTask.execute(view);
								
							}});
						
						
						// The image starts transparent so it stays invisible until the fade-in
						// task started in onImageLoaded brings it up.
						viewHolder.categoryImage.setAlpha(0);
					}
	
				} else {
	
					// some categories have no category image
					viewHolder.categoryImage.setVisibility(View.GONE);
	
				}
				break;
			}
		}

		return v;
	}

	/**
	 * The Class ViewHolder.
	 */
	private static class ViewHolder {

		/** The category image. */
		public ImageView categoryImage;

		/** The category text. */
		public TextView categoryText;
	}
}
