/*
 * Records the user's vote on an offer on the server. The two public entry points differ only in
 * the value they pass, 1 for a like and -1 for a dislike. postRating wraps that value in a small
 * XML document together with the offer, campaign, category and device id. It then hands the
 * document and the credentials to XmlPostUtil, which posts it to the given ratings URL. Nothing is
 * returned and no result reaches the caller.
 */
package com.zalsanix.milan.api.assistants;

import android.app.Activity;

import com.zalsanix.milan.api.pojo.Offer;
import com.zalsanix.milan.api.utils.DeviceUtil;
import com.zalsanix.milan.api.utils.XmlPostUtil;

/**
 * Posts the user's like (1) or dislike (-1) of an offer on a worker thread. The outcome is not
 * shown.
 */
public class OfferShowRatingAssistant {

	public static void postPositiveRating(Activity activity, String ratingsUrl, Offer offer, String campaignId,
			String loginName, String loginPassword) {
		postRating(activity, ratingsUrl, offer, campaignId, 1, loginName, loginPassword);
	}

	public static void postNegativeRating(Activity activity, String ratingsUrl, Offer offer, String campaignId,
			String loginName, String loginPassword) {
		postRating(activity, ratingsUrl, offer, campaignId, -1, loginName, loginPassword);
	}

	/**
	 * Builds the body by plain string appends in a fixed element order. For example, offer 5 in
	 * category 2, campaign "9" and value 1 give
	 * <rating><offer_id>5</offer_id><campaign_id>9</campaign_id><udid>…</udid><category_id>2</category_id><value>1</value></rating>.
	 * Values are not XML-escaped.
	 */
	private static void postRating(Activity activity, String ratingsUrl, Offer offer, String campaignId, int value,
			String loginName, String loginPassword) {

		StringBuffer sb = new StringBuffer();

		sb.append("<rating>");
		sb.append("<offer_id>");
		sb.append(offer.getId());
		sb.append("</offer_id>");
		sb.append("<campaign_id>");
		sb.append(campaignId);
		sb.append("</campaign_id>");
		sb.append("<udid>");
		// DeviceUtil supplies the device id that is sent as udid.
		sb.append(DeviceUtil.getUUID(activity));
		sb.append("</udid>");
		sb.append("<category_id>");
		sb.append(offer.getCategory_id());
		sb.append("</category_id>");
		sb.append("<value>");
		sb.append(value);
		sb.append("</value>");
		sb.append("</rating>");

		// The body and the login are passed on to XmlPostUtil.runPostXmlThread, which performs the
		// post.
		XmlPostUtil.runPostXmlThread(ratingsUrl, sb.toString(), loginName, loginPassword);
	}
}
