/*
 * Builds HTML email bodies as strings for two share actions and sends nothing itself. The link
 * share is made only from its arguments. The offer share also reads the app name, a download
 * prompt and the root URL from the app's string resources, through reflection on its R$string
 * class. Both can end with a link to the campaign's offer list, made from a fixed base address and
 * the campaign id.
 */
package com.zalsanix.milan.api.assistants;

import android.content.Context;

import com.zalsanix.milan.api.pojo.Offer;
import com.zalsanix.milan.api.utils.ResourceUtils;

public class EmailAssistant {

	/**
	 * Composes & Formats the email to be sent for the share email action of the user.
	 * 
	 * @param milanUrl
	 * @param substitution
	 * @param appName
	 * @param androidApp
	 * @param downloadTheAppAt
	 * @param campainId
	 * @return
	 */
	public static String composeShareEmail(String milanUrl, String substitution, String appName, String androidApp,
			String downloadTheAppAt, String campainId) {

		StringBuffer sb = new StringBuffer();

		sb.append("<html>");
		sb.append("<title></title>");
		sb.append("<body>");

		// Adds the shared link
		if (milanUrl != null) {
			// This whole linked paragraph is left out when milanUrl is null, but the footer
			// paragraphs below are always written.
			sb.append("<p><b>");

			sb.append("<a href='");
			sb.append(milanUrl);
			sb.append("' >");

			// The literal text "null" counts as missing too, so an empty or "null" substitution
			// shows the raw URL as the link text.
			if (substitution != null && !substitution.equals("")
					&& !substitution.equals("null")) {
				
				sb.append(substitution);
				
			} else {
				
				sb.append(milanUrl);
				
			}

			sb.append("</a></b></p>");
		}

		sb.append("<p>");
		// The two names are joined with single spaces, e.g. appName "X" and androidApp "for
		// Android" give "Link shared using the X for Android".
		sb.append("Link shared using the");
		sb.append(" ");
		sb.append(appName);
		sb.append(" ");
		sb.append(androidApp);
		sb.append("</p>");
		sb.append("<p>");
		sb.append(downloadTheAppAt);
		sb.append(":");
		sb.append("</p>");
		sb.append("<p>");
		// The campaign list address appears twice, once as the href and once as the visible text,
		// so both copies must change together.
		sb.append("<a href='");
		sb.append("http://www.offers-app.example/");
		sb.append("mobile_apps/campaign/");
		sb.append(campainId);
		sb.append("/list");
		sb.append("'>");

		sb.append("http://www.offers-app.example/");
		sb.append("mobile_apps/campaign/");
		sb.append(campainId);
		sb.append("/list");

		sb.append("</a>");
		sb.append("</p>");
		sb.append("</body>");
		sb.append("</html>");

		return sb.toString();

	}

	/**
	 * Composes & Formats the email that pertains to sharing an offer.
	 * 
	 * @param context
	 * @param currentOffer
	 * @param campaignId
	 * @param locale
	 * 
	 * @return
	 */
	public static String composeOfferEmail(Context context, Offer currentOffer, String campaignId, String locale) {

		// These defaults stay in use if the R$string class can't be found, because the catch only
		// logs the error.
		String appShortName = "";
		String milanRootUrl = "";

		String substitution = "";

		// Gets current application tags.
		try {

			appShortName = context.getString(ResourceUtils.getResourceByName(
					Class.forName(context.getPackageName() + ".R$string"), "app_name"));

			// The app name, a line break and the download prompt are joined, and a colon is added
			// later, e.g. "X" and "Get it at" give "X. <br/>Get it at:".
			substitution = appShortName + ". <br/>"
					+ context.getString(ResourceUtils.getResourceByName(
							Class.forName(context.getPackageName() + ".R$string"), "download_the_app_at"));

			milanRootUrl = context.getString(ResourceUtils.getResourceByName(
					Class.forName(context.getPackageName() + ".R$string"), "app_root_url_release"));

		} catch (ClassNotFoundException e) {

			e.printStackTrace();

		}

		// The offer link is the root URL, /viewoffer/, the offer id, then cid and locale
		// parameters, e.g. root R, id 12, campaign 7 and locale en give
		// R/viewoffer/12?cid=7&locale=en.
		StringBuffer milanUrl = new StringBuffer();
		milanUrl.append(milanRootUrl);
		milanUrl.append("/viewoffer/");
		milanUrl.append(currentOffer.getId());
		milanUrl.append("?cid=");
		milanUrl.append(campaignId);
		milanUrl.append("&locale=");
		milanUrl.append(locale);
		
		String offerUrl = milanUrl.toString();

		StringBuffer sb = new StringBuffer();

		sb.append("<html>");
		sb.append("<title></title>");
		sb.append("<body>");

		// Adds company's offer information
		sb.append("<p>");
		sb.append("<b>");
		sb.append("<a href=\"");
		sb.append(offerUrl);
		sb.append("\" >");
		sb.append(currentOffer.getHeadline());
		sb.append("</a>");
		sb.append("</b>");
		sb.append("<br/>");
		// A missing subheading or location name becomes empty text rather than "null". The
		// location is followed by " - " so that it runs straight into the details.
		sb.append((currentOffer.getSubheading() != null) ? currentOffer.getSubheading() : "");
		sb.append("<br/>");
		sb.append(
				(currentOffer.getLocation_name() != null) ? currentOffer.getLocation_name() + " - "
						: "");

		sb.append(currentOffer.getDetails());

		sb.append("</p>");

		// One specific app name skips the promotional footer and gets only the bare offer URL.
		// Every other name gets the link line, the download prompt and the campaign list link.
		if (!appShortName.contentEquals("旅マルシェ")) {

			sb.append("Link to the offer: " + offerUrl);
			sb.append("<br/>");
			sb.append("<br/>");
			sb.append(substitution);
			sb.append(":<br/>");
			
			sb.append("<a href='");
			sb.append("http://www.offers-app.example/");
			sb.append("mobile_apps/campaign/");
			sb.append(campaignId);
			sb.append("/list");
			sb.append("'>");

			sb.append("http://www.offers-app.example/");
			sb.append("mobile_apps/campaign/");
			sb.append(campaignId);
			sb.append("/list");

			sb.append("</a>");

			sb.append("<br/>");

		} else {

			sb.append(offerUrl);

		}

		sb.append("</body>");
		sb.append("</html>");

		return sb.toString();

	}

}
