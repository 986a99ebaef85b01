package com.zalsanix.milan.ui.adapters;

import android.app.Activity;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.TextView;

import com.zalsanix.milan.api.pojo.Offer;
import com.zalsanix.milan.api.utils.LocationUtil;
import com.zalsanix.milan.ui.R;
import com.zalsanix.milan.ui.activity.lists.FavoriteOffersListActivity;

import java.util.ArrayList;

/**
 * Offer rows with a checkbox shown in edit mode. Selections are stored as String.valueOf of the
 * int offer id.
 */
public class OfferAdapter extends ArrayAdapter<Offer>{

	/** The offers list. */
	private ArrayList<Offer> offersList;
	
	private boolean isEditing;
	
	private ArrayList<String> selectedOffers;
	
	/** The activity. */
	private Activity activity;

	/**
	 * Instantiates a new offer adapter.
	 *
	 * @param activity the activity
	 * @param textViewResourceId the text view resource id
	 * @param offersList the offers list
	 */
	public OfferAdapter(Activity activity, int textViewResourceId,
			ArrayList<Offer> offersList) {
		super(activity, textViewResourceId, offersList);
		this.offersList = offersList;
		this.activity = activity;
		selectedOffers = new ArrayList<String>();
	}

	/**
	 * Instantiates a new offer adapter.
	 *
	 * @param context the context
	 * @param textViewResourceId the text view resource id
	 * @param offersList the offers list
	 * @param activity the activity
	 */
	public OfferAdapter(Context context, int textViewResourceId,
			ArrayList<Offer> offersList, Activity activity) {
		super(context, textViewResourceId, offersList);
		this.offersList = offersList;
		this.activity = activity;
		selectedOffers = new ArrayList<String>();
	}

	/**
	 * Sets the edit mode for the adapter.
	 * 
	 * If the adapter has its editing mode state on, then checkboxes will be displayed
	 * in front of each list item. This allows multi selection of several list items.
	 *
	 * @param isEditing the new edits the mode
	 */
	public void setEditMode(boolean isEditing) {
		this.isEditing = isEditing;
		notifyDataSetChanged();
	}
	
	/**
	 * This method determines if an offer id in the edit adapter state is
	 * currently selected (checked) or unselected (unchecked).
	 * 
	 * It then adds the offer id to a list of selected offersIds or removes it.
	 * 
	 *
	 * @param offerId the offer id
	 * @param isSelected the is selected
	 */
	public void setOfferSelected (String offerId, boolean isSelected) {
		// Calls are ignored outside edit mode. Leaving edit mode does not clear the selection.
		if (isEditing) {
			if (isSelected){
				if (!selectedOffers.contains(offerId)){
					selectedOffers.add (offerId);
				}
			} else {
				// offerId is a String, so this is remove(Object): it removes by equality, not by
				// index.
				selectedOffers.remove(offerId);
			}
		}
	}
	
	/**
	 * This method checkes or unchecks all offers in the adapter.
	 *
	 * @param isSelected the is selected
	 */
	public void setAllOffersSelected (boolean isSelected){
		if (isEditing) {
			// Selecting adds every missing id. Deselecting clears only when every offer is
			// selected, so a partial selection is kept.
			if (isSelected){
				// checks all items in the list
				for (Offer o: offersList){
					if (!selectedOffers.contains(String.valueOf(o.getId()))){
						selectedOffers.add (String.valueOf(o.getId()));
					}
				}
				
			} else if (selectedOffers.size() == offersList.size()){
				// unchecks all items in the list
				selectedOffers.clear();
			}
			
			notifyDataSetChanged();
		}		
	}

	/**
	 * Gets the selected offers.
	 *
	 * @return the selected offers
	 */
	public ArrayList<String> getSelectedOffers(){
		// Returns the live list, so later changes show through to the caller.
		return selectedOffers;
	}
	
	/**
	 * Get the selected / unselected state of an offer by specifying the offer id.
	 *
	 * @param offerId The id of the offer which allows the adapter to keep track and
	 *  determine the checked (selected) state of the offer.
	 * @return True if this offer id exists in the selected offerId list, False otherwise.
	 */
	public boolean getIsOfferSelected(String offerId){
		return selectedOffers.contains(offerId);
	}

	/* (non-Javadoc)
	 * @see android.widget.ArrayAdapter#getView(int, android.view.View, android.view.ViewGroup)
	 */
	public View getView(int position, View convertView, ViewGroup parent){
		
		View v = convertView;

		final Offer offer = offersList.get(position);
		final int offerId = offer.getId();
		// Recycled rows keep their old state, so the checkbox visibility and texts are set again
		// below.
		if (v == null){
			LayoutInflater vi = (LayoutInflater)activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			v = vi.inflate(R.layout.milan_lib_ui_list_item_offer, parent,false);
		}
		
		final CheckBox ckb = (CheckBox) v.findViewById(R.id.ckbSelected);
		// A recycled row still has the listener of its previous offer; it is dropped before
		// setChecked so that offer's selection is not changed.
		ckb.setOnCheckedChangeListener(null);
		
		TextView top = (TextView) v.findViewById(R.id.toptext);
		TextView bottom = (TextView) v.findViewById(R.id.bottomtext);
		TextView distance = (TextView) v.findViewById(R.id.distance);
		
		
		if (offer!=null){
			
			if (isEditing){
				ckb.setVisibility(View.VISIBLE);
				ckb.setChecked(getIsOfferSelected(String.valueOf(offerId)));
			} else {
				ckb.setVisibility(View.GONE);
			}
			
			top.setText(offer.getHeadline());
			bottom.setText(offer.getLocation_name());

			String unitsSmall = activity.getResources().getString(R.string.unit_small);
			float distanceValue = -1;

			// Kilometres are used only when unit_small is exactly "km"; otherwise miles.
			if (unitsSmall.equals("km")){
				distanceValue = LocationUtil
						.getDistanceInKilometersToPoint(offer.getLocation_lat(), offer.getLocation_lng(),
								activity);
			}else {
				distanceValue = LocationUtil
						.getDistanceInMilesToPoint(offer.getLocation_lat(), offer.getLocation_lng(),
								activity);
			}
			
			StringBuffer sb = new StringBuffer();
			// Example: 0.5 with "mi" shows "0.50 mi". The decimal mark follows the default locale.
			sb.append(String.format("%.2f", distanceValue)).append(' ').append(unitsSmall);				
			
			distance.setText(sb.toString());

			
		}
		
		// Each bind replaces the listener, so it always refers to this row's offer id.
		ckb.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener(){

			@Override
			public void onCheckedChanged(CompoundButton buttonView,
					boolean isChecked) {
				setOfferSelected(String.valueOf(offerId),isChecked);
												
				// activity must be a FavoriteOffersListActivity or the cast throws. Select-all
				// follows isChecked only when every offer is selected; otherwise it is unchecked.
				if (selectedOffers.size() == offersList.size()){
					((FavoriteOffersListActivity)activity).checkSelectAll(isChecked, true);
				} else {					
					((FavoriteOffersListActivity)activity).checkSelectAll(false,false);
				}
				
			}});
		
		return v;
	}
}
