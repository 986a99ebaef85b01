/*
 * Gets the text for sharing an offer on Twitter. It posts an offer_share XML record (offer,
 * campaign, share type, device id, category) to a server and reads a short offer URL back from the
 * XML reply. The public method runs the request on a new thread but joins it at once, so the
 * caller stays blocked until the request ends. The worker hands its result back through the static
 * tweetShareText field, which each call overwrites and which is read after the join.
 */
package com.zalsanix.milan.api.assistants;

import android.app.Activity;
import android.util.Log;

import com.zalsanix.milan.api.utils.DeviceUtil;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.apache.http.auth.AuthScope;
import org.apache.http.auth.UsernamePasswordCredentials;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicHttpResponse;
import org.apache.http.params.HttpConnectionParams;
import org.w3c.dom.Document;
import org.xml.sax.InputSource;

public class OfferShareTwitterTweetAssistant {

	private static final String TAG = "TwitterTweetAssistant";
    /**
     * The worker thread writes this field and runObtainShareTextThread reads it after join(),
     * which makes the write visible to the reader. Because it is static, every call shares it,
     * including calls running at the same time.
     */
    private static String tweetShareText;

	private static String composeTwitterTweetXmlContent(Activity activity, String campaignId, int offerId, int categoryId) {

		StringBuffer sb = new StringBuffer();

		sb.append("<offer_share>");
		sb.append("<offer_id>");
		sb.append(offerId);
		sb.append("</offer_id>");
		sb.append("<campaign_id>");
		sb.append(campaignId);
		sb.append("</campaign_id>");
		sb.append("<share_type>");
		// share_type is always Twitter; it is the only element here not taken from the arguments.
		sb.append("Twitter");
		sb.append("</share_type>");
		sb.append("<udid>");
		sb.append(DeviceUtil.getUUID(activity));
		sb.append("</udid>");		
		sb.append("<category_id>");
        sb.append(categoryId);
        sb.append("</category_id>");
		sb.append("</offer_share>");

		Log.i(TAG, "xml: " + sb.toString());

		return sb.toString();

	}

	/**
	 * Sets tweetShareText to shareText, the mini URL and the headline joined by single spaces.
	 * "Look", "u" and "Sale" give "Look u Sale". Any failure sets it to null.
	 */
	private static void composeTweetShareText(String offerSharesUrl, String xml, String loginName,
			String loginPassword, String shareText, String offerHeadline) {

        try {
            StringEntity se = new StringEntity(xml, "UTF-8");
            se.setContentType("text/xml");

            HttpPost httppost = new HttpPost(offerSharesUrl);
            httppost.setHeader("Content-Type", "text/xml;charset=UTF-8");
            httppost.setEntity(se);

            DefaultHttpClient httpclient = new DefaultHttpClient();
            // A null host with port -1 lets these credentials answer a challenge from any host and
            // port.
            httpclient.getCredentialsProvider().setCredentials(new AuthScope(null, -1),
                    new UsernamePasswordCredentials(loginName, loginPassword));
            // The caller waits on the UI thread, so connecting and each read give up after 5 s.
            HttpConnectionParams.setConnectionTimeout(httpclient.getParams(), 5000);
            HttpConnectionParams.setSoTimeout(httpclient.getParams(), 5000);
            BasicHttpResponse httpResponse = (BasicHttpResponse) httpclient.execute(httppost);

            DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
            // Don't resolve external entities from the server response
            try {
                factory.setFeature("http://xml.org/sax/features/external-general-entities", false);
                factory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
            } catch (ParserConfigurationException e) {
                // The parser doesn't support these features
            }
            DocumentBuilder builder = factory.newDocumentBuilder();
            // The reply body stream is parsed straight as XML. A reply that isn't XML throws, and
            // the catch below turns that into a null result.
            Document doc = builder.parse(new InputSource(httpResponse.getEntity().getContent()));
            doc.getDocumentElement().normalize();
            // This takes the text of the first mini_offer_url element anywhere below the root. If
            // the element is missing or has no child, item(0) returns null and the chained call
            // throws a NullPointerException, which the catch below handles.
            String miniOfferUrl = doc.getDocumentElement().getElementsByTagName("mini_offer_url").item(0)
                    .getChildNodes().item(0).getNodeValue();
        	StringBuffer sb = new StringBuffer();
        	sb.append(shareText);
        	sb.append(' ');
        	sb.append(miniOfferUrl);
        	sb.append(' ');
        	sb.append(offerHeadline);
        	tweetShareText = sb.toString();
        } catch (Exception e) {
            e.printStackTrace();
            tweetShareText = null;
        }
	}

	/**
	 * Blocks the caller until the worker finishes, then returns the tweet text, or null after a
	 * failure or a server that doesn't connect or answer within 5 s.
	 */
	public static String runObtainShareTextThread(final Activity activity, final String offerSharesUrl, final String campaignId, final int offerId,
			final int categoryId, final String offerHeadline, final String shareText, final String loginName, final String loginPassword) {

		final String xml = composeTwitterTweetXmlContent(activity, campaignId, offerId, categoryId);
		
		Log.i(TAG, "url: " + offerSharesUrl);

		Thread thread = new Thread() {
			@Override
			public void run() {

				composeTweetShareText(offerSharesUrl, xml, loginName, loginPassword, shareText, offerHeadline);

			}

		};

		thread.start();

		// An interrupt ends the wait early while the worker keeps running, and the method then
		// returns whatever the field holds at that moment.
		try {
		  thread.join();
		} catch (InterruptedException e) {
		  e.printStackTrace();
		}
		
        Log.d(TAG, "tweet share text: " + tweetShareText);

        return tweetShareText;
	}

}
