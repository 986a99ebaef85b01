/*
 * Reads an XML feed of "offer" records into a list of CampaignPicture objects. parse builds an
 * android.sax element tree under the "offers" root. Text listeners copy each known child's text
 * into the shared currentCampaignPicture. An end listener on each offer stores a clone and starts
 * a fresh record, so parse resets both fields before wiring the handler.
 */
package com.zalsanix.milan.api.parsers;

import android.content.Context;
import android.sax.Element;
import android.sax.EndElementListener;
import android.sax.EndTextElementListener;
import android.sax.RootElement;
import android.util.Xml;

import com.zalsanix.milan.api.pojo.CampaignPicture;

import java.util.ArrayList;

public class CampaignPicturesXmlParser extends BaseFeedParser {

	private static final String CAMPAIGN_PICTURE = "offer";
	private static final String CAMPAIGN_PICTURES = "offers";
	
    private static final String ID = "id";
    private static final String POSITION = "position";
    private static final String URL = "url";
    private static final String CAMPAIGN_PHOTO_URL = "image_url";
    private static final String CLICK_PRICE = "click_price";

    /**
     * Both fields are reset at the start of each parse call, so a parser instance holds only the
     * results of its latest run.
     */
    ArrayList<CampaignPicture> campaignPictures;
    CampaignPicture currentCampaignPicture;
	
	public CampaignPicturesXmlParser(String feedUrl, Context context, String login, String password) {
		super(feedUrl, context,login, password);
	}
	
	public ArrayList<CampaignPicture> parse() {
		campaignPictures = new ArrayList<CampaignPicture>();
		currentCampaignPicture = new CampaignPicture();

		RootElement root = new RootElement(CAMPAIGN_PICTURES);
		Element campaignpicture = root.getChild(CAMPAIGN_PICTURE);
		// Fires when an offer closes, after all its child text listeners have run; storing a clone
		// keeps later writes to the working record out of entries already in the list.
		campaignpicture.setEndElementListener(new EndElementListener(){
			public void end() {
		    	campaignPictures.add(currentCampaignPicture.clone());
		    	currentCampaignPicture = new CampaignPicture();
			}
		});
		
		// Only these direct children of offer are read; any other element inside an offer is
		// ignored by the handler.
		Element id = campaignpicture.getChild(ID);
		Element position = campaignpicture.getChild(POSITION);
		Element url = campaignpicture.getChild(URL);
		Element photourl = campaignpicture.getChild(CAMPAIGN_PHOTO_URL);
		Element clickprice = campaignpicture.getChild(CLICK_PRICE);
		
		id.setEndTextElementListener(new EndTextElementListener(){
            public void end(String body) {
            	currentCampaignPicture.setId(body);
            }
        });
		
		url.setEndTextElementListener(new EndTextElementListener(){
            public void end(String body) {
            	currentCampaignPicture.setUrl(body);
            }
        });
		
		position.setEndTextElementListener(new EndTextElementListener(){
            public void end(String body) {
            	currentCampaignPicture.setPosition(body);
            }
        });
		
		photourl.setEndTextElementListener(new EndTextElementListener(){
            public void end(String body) {
            	currentCampaignPicture.setPhoto_url(body);
            }
        });
		

        clickprice.setEndTextElementListener(new EndTextElementListener(){
            public void end(String body) {
                currentCampaignPicture.setClickPrice(body);
            }
        });

		// A stream or parse error is printed and swallowed, so the caller gets the offers
		// completed before the failure, possibly an empty list.
		try {
			Xml.parse(this.getInputStream(), Xml.Encoding.UTF_8, root.getContentHandler());				
		} catch (Exception e) {
			e.printStackTrace();
		}

		return campaignPictures;
	}
	
	
	
}
