package com.zalsanix.milan.ui.adapters;

import android.app.Activity;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;

import com.zalsanix.milan.api.pojo.Loc;
import com.zalsanix.milan.ui.R;

import java.util.List;

/**
 * Adapter for location rows. A recycled convertView is returned unchanged.
 */
public class LocationsListAdapter extends ArrayAdapter<Loc>{

	/** The loc list. */
	private List<Loc> locList;
	
	/** The activity. */
	private Activity activity;

	/**
	 * Instantiates a new locations list adapter.
	 *
	 * @param activity the activity
	 * @param textViewResourceId the text view resource id
	 * @param locList the loc list
	 */
	public LocationsListAdapter(Activity activity, int textViewResourceId,List<Loc> locList) {
		super(activity, textViewResourceId, locList);
		this.locList = locList;
		this.activity = activity;
	}

	/* (non-Javadoc)
	 * @see android.widget.ArrayAdapter#getView(int, android.view.View, android.view.ViewGroup)
	 */
	public View getView(int position, View convertView, ViewGroup parent){
		View v = convertView;
		
		// position must be within locList.
		Loc loc = locList.get(position);
		
		if (v == null){
			LayoutInflater vi = (LayoutInflater)activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			// Inflated with a null root, so no parent applies the layout params of the XML root.
			v = vi.inflate(R.layout.milan_lib_ui_list_item_location, null);
		}
	
		return v;
	}
}
