/*
 * Builds the URL of an offer's public page, which a Facebook share attaches. The four arguments
 * are appended as given, with no escaping.
 */
package com.zalsanix.milan.api.assistants;

import com.zalsanix.milan.api.pojo.Offer;

/**
 * Builds what an offer's Facebook share posts: the offer's public page, composed as
 * EmailAssistant.composeOfferEmail links it.
 */
public class OfferShowFacebookAssistant {

	public static String composeFacebookAttachment(Offer offer, String apiUrl, String campaignId, String locale) {

		// For example, API base A, offer id 7, campaign "3" and locale "en" give
		// A/viewoffer/7?cid=3&locale=en.
		StringBuffer milanUrl = new StringBuffer();
		milanUrl.append(apiUrl);
		milanUrl.append("/viewoffer/");
		milanUrl.append(offer.getId());
		milanUrl.append("?cid=");
		milanUrl.append(campaignId);
		milanUrl.append("&locale=");
		milanUrl.append(locale);

		return milanUrl.toString();
	}
}
