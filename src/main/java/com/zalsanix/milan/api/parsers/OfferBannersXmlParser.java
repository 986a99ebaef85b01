package com.zalsanix.milan.api.parsers;

import android.content.Context;
import android.sax.Element;
import android.sax.EndElementListener;
import android.sax.EndTextElementListener;
import android.sax.RootElement;
import android.util.Xml;

import com.zalsanix.milan.api.pojo.Offer_Banner;

import java.util.ArrayList;

/**
 * Builds Offer_Banner objects from an <offers> feed. Parse state lives in fields, so one instance
 * must not run two parses at the same time.
 */
public class OfferBannersXmlParser extends BaseFeedParser {

	// names of the XML tags
	private static final String OFFERS = "offers";
	private static final String OFFER = "offer";

	/* Details: */
	private static final String ID = "id";
	private static final String URL = "url";
	private static final String IMAGE_URL = "image_url";
	private static final String CLICK_PRICE = "click_price";
	
	
	
	private static final String HEADLINE = "headline";
	private static final String DETAILS = "details";

	public OfferBannersXmlParser(String feedUrl, Context context, String loginName, String password) {
		super(feedUrl, context, loginName, password);
	}

	private ArrayList<Offer_Banner> offer_banners;
	private Offer_Banner currentOfferBanner;

	/**
	 * Returns one banner per <offer> directly under <offers>. Failures are printed, not thrown.
	 * The caller gets the banners completed before the failure, or an empty list when the stream
	 * cannot be read or the root is not <offers>.
	 */
	public ArrayList<Offer_Banner> parse(){

		offer_banners = new ArrayList<Offer_Banner>();

		currentOfferBanner = new Offer_Banner();

		// 	Create a new root element (<offers>)
		final RootElement root = new RootElement(OFFERS);

		// 	Get the child element under that root
		final Element offerElement = root.getChild(OFFER);

		//	Set a new on end element listener
		offerElement.setEndElementListener(new EndElementListener() {
			public void end() {
			
				// The list keeps the clone, and a fresh Offer_Banner takes the next offer's
				// fields, so values do not carry over between offers.
				offer_banners.add(currentOfferBanner.clone());

				currentOfferBanner = new Offer_Banner();
			}
		});

		// 	<id>: Set the textelement listener child
		final Element id = offerElement.getChild(ID);
		id.setEndTextElementListener(new EndTextElementListener(){
			public void end(String body) {
					currentOfferBanner.set_id(body);
			}
		});

		// 	<headline>: Set the textelement listener child
		final Element headline = offerElement.getChild(HEADLINE);
		headline.setEndTextElementListener(new EndTextElementListener(){
			public void end(String body) {
				currentOfferBanner.set_headline(body);
			}
		});
		
		// 	<details>: Set the textelement listener child
		final Element details = offerElement.getChild(DETAILS);
		details.setEndTextElementListener(new EndTextElementListener(){
			public void end(String body) {
				currentOfferBanner.set_details(body);
			}
		});
		
		// 	<url>: Set the textelement listener child
		final Element url = offerElement.getChild(URL);
		url.setEndTextElementListener(new EndTextElementListener(){
			public void end(String body) {
					currentOfferBanner.set_url(body);
			}
		});
		
		// 	<image_url>: Set the textelement listener child
		final Element image_url = offerElement.getChild(IMAGE_URL);
		image_url.setEndTextElementListener(new EndTextElementListener(){
			public void end(String body) {
					currentOfferBanner.set_image_url(body);
			}
		});
		
		// 	<click_price>: Set the textelement listener child
		final Element click_price = offerElement.getChild(CLICK_PRICE);
		click_price.setEndTextElementListener(new EndTextElementListener(){
			public void end(String body) {
				currentOfferBanner.set_click_price(body);
			}
		});
		
		try  
		{  
			// The stream is decoded as UTF-8.
			Xml.parse(this.getInputStream(), Xml.Encoding.UTF_8, root.getContentHandler());  
		} 
		catch (Exception e)  
		{  

			e.printStackTrace();
		}  

		return offer_banners;  
	}
}
