/*
 * Builds a small XML track record for each user action and hands it to XmlPostUtil to be posted.
 * The view methods join the ids of a list with commas, and the click methods send a single id. All
 * four methods pass through postTrack, which adds the device UUID and wraps the event, campaign,
 * category and ids in fixed tags.
 */
package com.zalsanix.milan.api.utils;

import android.app.Activity;

import com.zalsanix.milan.api.pojo.Category;
import com.zalsanix.milan.api.pojo.Loc;
import com.zalsanix.milan.api.pojo.Offer;

import java.util.ArrayList;

/**
 * Records which offers and locations the user viewed and clicked: each record is posted to
 * <api>/tracks.xml on a worker thread, and failures are ignored.
 */
public class TrackUtil {

	public void recordOffersViewed(String apiUrl, String loginName, String loginPassword, ArrayList<Offer> offers,
			String categoryId, String campaignId, Activity activity) {

		// Commas go only between ids, so offers 12, 7 and 30 give "12,7,30". A null or empty list
		// sends an empty ids element.
		StringBuffer ids = new StringBuffer();
		if (offers != null) {
			for (Offer offer : offers) {
				if (ids.length() > 0) {
					ids.append(',');
				}
				ids.append(offer.getId());
			}
		}
		postTrack(apiUrl, loginName, loginPassword, "offers_viewed", campaignId, categoryId, ids.toString(), activity);
	}

	public void recordLocationsViewed(String apiUrl, String loginName, String loginPassword, ArrayList<Loc> locations,
			String categoryId, String campaignId, Activity activity) {

		StringBuffer ids = new StringBuffer();
		if (locations != null) {
			for (Loc location : locations) {
				if (ids.length() > 0) {
					ids.append(',');
				}
				ids.append(location.getId());
			}
		}
		postTrack(apiUrl, loginName, loginPassword, "locations_viewed", campaignId, categoryId, ids.toString(), activity);
	}

	public void trackOfferClick(String apiUrl, String loginName, String loginPassword, Offer offer, String campaignId,
			Activity activity) {

		// Offers of the top and time-limited lists carry no category (0).
		String categoryId = (offer.getCategory_id() != 0) ? String.valueOf(offer.getCategory_id()) : "";
		postTrack(apiUrl, loginName, loginPassword, "offer_click", campaignId, categoryId,
				String.valueOf(offer.getId()), activity);
	}

	public void trackLocationClick(String apiUrl, String loginName, String loginPassword, Loc location,
			Category category, String campaignId, Activity activity) {

		// With no category, the category_id element is sent empty.
		String categoryId = (category != null) ? String.valueOf(category.getId()) : "";
		postTrack(apiUrl, loginName, loginPassword, "location_click", campaignId, categoryId,
				String.valueOf(location.getId()), activity);
	}

	private void postTrack(String apiUrl, String loginName, String loginPassword, String event, String campaignId,
			String categoryId, String ids, Activity activity) {

		// The elements always come in this order inside track: event, campaign_id, udid,
		// category_id, ids.
		StringBuffer sb = new StringBuffer();
		sb.append("<track>");
		sb.append("<event>");
		sb.append(event);
		sb.append("</event>");
		sb.append("<campaign_id>");
		sb.append(campaignId);
		sb.append("</campaign_id>");
		sb.append("<udid>");
		sb.append(DeviceUtil.getUUID(activity));
		sb.append("</udid>");
		sb.append("<category_id>");
		sb.append(categoryId);
		sb.append("</category_id>");
		sb.append("<ids>");
		sb.append(ids);
		sb.append("</ids>");
		sb.append("</track>");

		// This returns at once. The post runs on its own thread, and its outcome never reaches the
		// caller.
		XmlPostUtil.runPostXmlThread(apiUrl + "/tracks.xml", sb.toString(), loginName, loginPassword);
	}
}
