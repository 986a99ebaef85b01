/*
 * Tells the server that the user shared an offer. It builds an <offer_share> XML document from the
 * offer, the campaign id, the share type and the device id. It then gets the target URL from
 * UrlUtil for the application and locale, and posts the document through XmlPostUtil with the
 * given login.
 */
package com.zalsanix.milan.api.assistants;

import android.app.Activity;

import com.zalsanix.milan.api.pojo.Offer;
import com.zalsanix.milan.api.utils.DeviceUtil;
import com.zalsanix.milan.api.utils.UrlUtil;
import com.zalsanix.milan.api.utils.XmlPostUtil;

/**
 * Registers with the server that an offer was shared (shareType Facebook, Twitter or Email). It
 * returns at once; the post runs on a worker thread and its outcome is ignored.
 */
public class OfferShowShareRegistrationAssistant {

	public static void postRegistration(Activity activity, String locale, String campaignId, Offer offer,
			String offerCampaignId, String shareType, String loginName, String loginPassword) {

		// Elements are appended in the order offer_id, campaign_id, share_type, udid, category_id.
		// shareType is inserted verbatim, with no escaping.
		StringBuffer sb = new StringBuffer();

		sb.append("<offer_share>");
		sb.append("<offer_id>");
		sb.append(offer.getId());
		sb.append("</offer_id>");
		sb.append("<campaign_id>");
		sb.append(campaignId);
		sb.append("</campaign_id>");
		sb.append("<share_type>");
		sb.append(shareType);
		sb.append("</share_type>");
		sb.append("<udid>");
		sb.append(DeviceUtil.getUUID(activity));
		sb.append("</udid>");
		sb.append("<category_id>");
		sb.append(offer.getCategory_id());
		sb.append("</category_id>");
		sb.append("</offer_share>");

		// The URL is not passed in by the caller. It is composed from the application context and
		// the locale.
		XmlPostUtil.runPostXmlThread(UrlUtil.composeOfferShareRegistrationUrl(activity.getApplication(), locale),
				sb.toString(), loginName, loginPassword);
	}
}
