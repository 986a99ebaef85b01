package com.zalsanix.milan.ui.adapters;

import android.app.Activity;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.zalsanix.milan.api.pojo.Offer;
import com.zalsanix.milan.api.utils.LocationUtil;
import com.zalsanix.milan.ui.R;

import java.util.ArrayList;

/**
 * The Class LimitedTimeOfferAdapter.
 * This adapter displays a list of offers, using the limited time layout for timed offers.
 * 
 */
public class LimitedTimeOfferAdapter extends ArrayAdapter<Offer> {


	/** The items. */
	private ArrayList<Offer> items;

	/** The activity. */
	private Activity activity;

	/**
	 * When true, rows hide the distance and show the subheading instead of the location name.
	 */
	private boolean isLocShowList=false;
	/**
	 * Instantiates a new limited time offer adapter.
	 *
	 * @param activity the activity
	 * @param textViewResourceId the text view resource id
	 * @param objects the objects
	 */
	public LimitedTimeOfferAdapter(Activity activity, int textViewResourceId,
			ArrayList<Offer> objects) {
		super(activity, textViewResourceId, objects);
		this.items = objects;

		this.activity = activity;
	}


	public LimitedTimeOfferAdapter(Activity activity,
			int textViewResourceId, ArrayList<Offer> objects,
			boolean isLocShowList) {
		super(activity, textViewResourceId, objects);
		this.items = objects;

		this.activity = activity;
		this.isLocShowList=isLocShowList;
	}

	/* (non-Javadoc)
	 * @see android.widget.ArrayAdapter#getView(int, android.view.View, android.view.ViewGroup)
	 */
	public View getView(int position, View convertView, ViewGroup parent) {

		ViewHolder viewHolder = new ViewHolder();
		View v;
		// The timed flag must be exactly the string "true". Only such offers get the limited-time
		// layout with its time-left field.
		if (items.get(position).getTimed()!=null && items.get(position).getTimed().equals("true")) { 

			LayoutInflater vi = (LayoutInflater) activity
					.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			v = vi.inflate(R.layout.milan_lib_ui_list_item_limited_time_offer, parent,false);

			viewHolder.timeleftvalue = (TextView) v.findViewById(R.id.timeleftvalue);
		} else { 

			LayoutInflater vi = (LayoutInflater) activity
					.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			v = vi.inflate(R.layout.milan_lib_ui_list_item_offer, parent,false);
			
		} 
		// These ids must exist in both row layouts.
		viewHolder.toptext = (TextView) v.findViewById(R.id.toptext);
		viewHolder.bottomtext = (TextView) v.findViewById(R.id.bottomtext);
		viewHolder.distance = (TextView) v
				.findViewById(R.id.distance);
	
		// A new row is inflated on every call; convertView is not reused.
		v.setTag(viewHolder);

		viewHolder.toptext.setText(items.get(position).getHeadline());
		
		// timeleftvalue is set only for timed rows, so this test must match the one used to pick
		// the layout.
		if (items.get(position).getTimed()!=null && items.get(position).getTimed().equals("true")) {
		viewHolder.timeleftvalue.setText(items.get(position).getTime_left());
		}

		if(!isLocShowList){ 
		
		if (items.get(position).getLocation_name()!=null && items.get(position).getLocation_name().length()>0){
			viewHolder.bottomtext.setText(items.get(position).getLocation_name());
		} else {
			// falls back to the subheading when there is no location name
			viewHolder.bottomtext.setText(items.get(position).getSubheading());
		}
		
		String unitsSmall = activity.getResources().getString(R.string.unit_small);
		// The -1 is always overwritten by one of the two branches below.
		float distanceValue = -1;
		
		// Kilometres are used only when unit_small is exactly "km"; any other value gives miles.
		if (unitsSmall.equals("km")){
			distanceValue = LocationUtil
			.getDistanceInKilometersToPoint(items.get(position).getLocation_lat(), items.get(position).getLocation_lng(),
					activity);
		}else {
		distanceValue = LocationUtil
				.getDistanceInMilesToPoint(items.get(position).getLocation_lat(), items.get(position).getLocation_lng(),
						activity);
		}

		
		// Example: 1.234 with unit "km" shows "1.23 km". String.format uses the default locale, so
		// the decimal mark can be a comma.
		viewHolder.distance
				.setText(new StringBuilder().append(String.format("%.2f", distanceValue))
						.append(" ").append(unitsSmall)
						.toString());
		} else { 
			viewHolder.distance.setVisibility(View.GONE);
			viewHolder.bottomtext.setText(items.get(position).getSubheading());
		}

		return v;
	}

	/**
	 * The Class ViewHolder.
	 */
	public static class ViewHolder {
		
		/** The toptext. */
		public TextView toptext;
		
		/** The bottomtext. */
		public TextView bottomtext;
		
		/** The distance. */
		public TextView distance;
		
		/** The timeleftvalue. */
		public TextView timeleftvalue;
		
		
	}
}
