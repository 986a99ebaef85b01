package com.zalsanix.milan.api.parsers;

import android.content.Context;
import android.sax.Element;
import android.sax.EndElementListener;
import android.sax.EndTextElementListener;
import android.sax.RootElement;
import android.util.Xml;

import com.zalsanix.milan.api.pojo.Loc;
import com.zalsanix.milan.api.pojo.Offer;

import java.util.ArrayList;

/**
 * Builds Loc objects from a <locations> feed with android.sax path listeners. Parse state lives in
 * fields, so one instance must not run two parses at the same time.
 */
public class LocationsXmlParser extends BaseFeedParser{

	// names of the XML tags																		 
	private static final String OFFERS = "offers";
	private static final String OFFER = "offer";
	private static final String LOCATIONS = "locations";
	private static final String LOCATION = "location";

	private static final String ID = "id";
	private static final String NAME = "name";
	private static final String ADDRESS1 = "address1";
	private static final String ADDRESS2 = "address2";
	private static final String CITY = "city";
	private static final String COUNTRY = "country";
	private static final String PHOTO = "photo_url";
	private static final String ICON = "icon_url";
	private static final String OLD_PHOTO = "photo";
	private static final String OLD_ICON = "icon";
	private static final String STATE = "state";
	private static final String ZIP = "zip";
	private static final String LAT = "lat";
	private static final String LNG = "lng";
	private static final String URL = "url";
	private static final String FORMATTED_PHONE_NUMBER = "formatted_phone_number";
	private static final String CLICK_PRICE = "click_price";
	private static final String PAYMENT_TYPES = "payment_types";
	private static final String HOURS_OF_OPERATION = "hours_of_operation";
	private static final String DISTANCE = "distance";
	private static final String GROUP = "group";
	private static final String DESCRIPTION = "description";
	
	private static final String HEADLINE = "headline";
	private static final String IMAGEURL = "image_url";
	private static final String OLD_IMAGEURL = "imageurl";
	private static final String DETAILS = "details";
	private static final String SUBHEADING = "subheading";
	private static final String OFFERCODE = "offercode";
	private static final String ACTIVE_START_DATE = "active_start_date";
	private static final String ACTIVE_END_DATE = "active_end_date";
	private static final String UPDATED_AT = "updated_at";
	static final String LOCATION_PICTURES = "location_pictures";
	static final String LOCATION_PICTURE = "location_picture";
	static final String LOCATION_PICTURE_URL = "location_photo_url";
	
	private ArrayList<Loc> locations;
	private Loc currentLoc;
	private Offer currentOffer;
	private int currentCategoryId;

	public LocationsXmlParser(String feedUrl, Context context, String loginName, String password) {
		super(feedUrl, context, loginName, password);
	}

	/**
	 * Returns one Loc per <location> directly under the <locations> root, each with its
	 * <offers>/<offer> children, and stamps categoryId on every offer. Failures reading or parsing
	 * the stream are passed to the caller, including a root other than <locations>. Failures
	 * inside a single listener are printed and parsing goes on.
	 */
	public ArrayList<Loc> parse(int categoryId)throws Exception{
		
		currentCategoryId = categoryId;
		
		//	Create a new current location object for processing.
		currentLoc = new Loc();

		// 	Create a new root element (<locations>)
		final RootElement root = new RootElement(LOCATIONS);

		// 	Create a new current offer object for processing.
		currentOffer = new Offer();
		
		// The first location's offer list must exist before any </offer>, because the offer
		// listener adds straight into it.
		currentLoc.setOffers(new ArrayList<Offer>());

		// 	Create a new locations (ArrayList) object 
		locations = new ArrayList<Loc>();

		// 	Get the child element under that root
		final Element locationElement = root.getChild(LOCATION);

		// 	Get the offer element under the location's offers
		final Element item = locationElement.getChild(OFFERS).getChild(OFFER);

		//	Set a new on end element listener
		locationElement.setEndElementListener(new EndElementListener() {
			public void end() {

				// 	Add a location to the location list (ArrayList)
				try {
					// The list keeps the clone. currentLoc is then replaced, so the next location
					// starts empty with its own offers list.
					locations.add(currentLoc.clone());

					// 	Create a new location object for processing.
					currentLoc = new Loc();

					// 	Create a new offers (ArrayList)
					currentLoc.setOffers(new ArrayList<Offer>());
				} catch (Exception e) {
					// If clone throws, currentLoc is not replaced. The next location's fields are
					// then written over the same object, and its offers go into the same list.
					e.printStackTrace();
				}
			}
		});


		// 	<id>: Set the textelement listener child
		locationElement.getChild(ID).setEndTextElementListener(new EndTextElementListener(){
			public void end(String body) {

				// A failure here is printed, and the location is still added at its end tag
				// without this id.
				try {
					currentLoc.setId(body);
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		});


		//	<name>: Set the textelement listener child
		locationElement.getChild(NAME).setEndTextElementListener(new EndTextElementListener(){
			public void end(String body) {
				currentLoc.setName(body);
			}
		});

		locationElement.getChild(DESCRIPTION).setEndTextElementListener(new EndTextElementListener(){
			public void end(String body) {
				currentLoc.setDescription(body);
			}
		});

		//	<formatted_phone_number>: Set the textelement listener child
		locationElement.getChild(FORMATTED_PHONE_NUMBER).setEndTextElementListener(new EndTextElementListener(){
			public void end(String body) {
				currentLoc.setFormatted_phone_number(body);
			}
		});

		// 	<lat>: Set the textelement listener child
		locationElement.getChild(LAT).setEndTextElementListener(new EndTextElementListener(){
			public void end(String body) {
				currentLoc.setLat(body);
			}
		});

		// 	<lng>: Set the textelement listener child
		locationElement.getChild(LNG).setEndTextElementListener(new EndTextElementListener(){
			public void end(String body) {
				currentLoc.setLng(body);
			}
		});

		// 	<url>: Set the textelement listener child
		locationElement.getChild(URL).setEndTextElementListener(new EndTextElementListener(){
			public void end(String body) {
				currentLoc.setUrl(body);
			}
		});

		// 	<address1>: Set the textelement listener child
		locationElement.getChild(ADDRESS1).setEndTextElementListener(new EndTextElementListener(){
			public void end(String body) {
				currentLoc.setAddress1(body);
			}
		});

		// 	<address2>: Set the textelement listener child
		locationElement.getChild(ADDRESS2).setEndTextElementListener(new EndTextElementListener(){
			public void end(String body) {
				currentLoc.setAddress2(body);
			}
		});

		// 	<city>: Set the textelement listener child
		locationElement.getChild(CITY).setEndTextElementListener(new EndTextElementListener(){
			public void end(String body) {
				currentLoc.setCity(body);
			}
		});

		// 	<state>: Set the textelement listener child
		locationElement.getChild(STATE).setEndTextElementListener(new EndTextElementListener(){
			public void end(String body) {
				currentLoc.setState(body);
			}
		});

		// 	<country>: Set the textelement listener child
		locationElement.getChild(COUNTRY).setEndTextElementListener(new EndTextElementListener(){
			public void end(String body) {
				currentLoc.setCountry(body);
			}
		});

		// 	<zip>: Set the textelement listener child
		locationElement.getChild(ZIP).setEndTextElementListener(new EndTextElementListener(){
			public void end(String body) {
				currentLoc.setZip(body);
			}
		});
		// 	<click_price>: Set the textelement listener child

		locationElement.getChild(CLICK_PRICE).setEndTextElementListener(new EndTextElementListener(){
			public void end(String body) {
				currentLoc.setClick_price(body);
			}
		});

		// 	<distance>: Set the textelement listener child
		locationElement.getChild(DISTANCE).setEndTextElementListener(new EndTextElementListener(){
			public void end(String body) {
				currentLoc.setDistance(body);
			}
		});

		// 	<icon_url>: Set the textelement listener child
		locationElement.getChild(ICON).setEndTextElementListener(new EndTextElementListener(){
			// icon_url and the older icon tag set the same field; if both are present, whichever
			// closes later wins.
			public void end(String body) {
				currentLoc.setIcon(body);
			}
		});

		// 	<photo_url>: Set the textelement listener child
		locationElement.getChild(PHOTO).setEndTextElementListener(new EndTextElementListener(){
			// The same rule applies to photo_url and the older photo tag.
			public void end(String body) {
				currentLoc.setPhoto(body);
			}
		});
		
		// 	<icon>: Set the textelement listener child
		locationElement.getChild(OLD_ICON).setEndTextElementListener(new EndTextElementListener(){
			public void end(String body) {
				currentLoc.setIcon(body);
			}
		});

		// 	<photo>: Set the textelement listener child
		locationElement.getChild(OLD_PHOTO).setEndTextElementListener(new EndTextElementListener(){
			public void end(String body) {
				currentLoc.setPhoto(body);
			}
		});

		//	<payment_types>: Set the textelement listener child
		locationElement.getChild(PAYMENT_TYPES).setEndTextElementListener(new EndTextElementListener(){
			public void end(String body) {
				currentLoc.setPayment_types(body);
			}
		});
		
		//	<hours_of_operation>: Set the textelement listener child
		locationElement.getChild(HOURS_OF_OPERATION).setEndTextElementListener(new EndTextElementListener(){
			public void end(String body) {
				currentLoc.setHours_of_operation(body);
			}
		});

		//	<group>: Set the textelement listener child
		locationElement.getChild(GROUP).setEndTextElementListener(new EndTextElementListener(){
			public void end(String body) {
				currentLoc.setGroup(body);
			}
		});
		
		// 	<offer>: Set the end element listener
		item.setEndElementListener(new EndElementListener(){
			public void end() {

				try {
					
					// The category comes from the parse argument, not the feed, so every offer in
					// one call gets the same id.
					currentOffer.setCategory_id(currentCategoryId);
					// Reads the name already set on the enclosing location. It is filled only when
					// <name> comes before <offers> inside that <location>; otherwise it holds
					// whatever a fresh Loc has.
					currentOffer.setLocation_name(currentLoc.getName());
					
					// A clone is stored and a fresh Offer replaces currentOffer, so one offer's
					// fields do not leak into the next unless clone throws.
					currentLoc.getOffers().add(currentOffer.clone());

					currentOffer = new Offer();

				} 
				catch (Exception e) {
					e.printStackTrace();
				}
			}
		});
		
		//<id>
		item.getChild(ID).setEndTextElementListener(new EndTextElementListener(){
			public void end(String body) {
				currentOffer.setId(body);
			}
		});
		//<headline>
		item.getChild(HEADLINE).setEndTextElementListener(new EndTextElementListener(){
			public void end(String body) {
				currentOffer.setHeadline(body);
			}
		});
		// <details>
		item.getChild(DETAILS).setEndTextElementListener(new EndTextElementListener(){
			public void end(String body) {
				currentOffer.setDetails(body);
			}
		});
		// <subheading>
		item.getChild(SUBHEADING).setEndTextElementListener(new EndTextElementListener(){
			public void end(String body) {
				currentOffer.setSubheading(body);
			}
		});
		
		// <offercode>
		item.getChild(OFFERCODE).setEndTextElementListener(new EndTextElementListener(){
			public void end(String body) {
				currentOffer.setOffercode(body);
			}
		});

		//<active_start_date>
		item.getChild(ACTIVE_START_DATE).setEndTextElementListener(new EndTextElementListener(){
			public void end(String body) {
				currentOffer.setActive_start_date(body);
			}
		});

		//<active_end_date>
		item.getChild(ACTIVE_END_DATE).setEndTextElementListener(new EndTextElementListener(){
			public void end(String body) {
				currentOffer.setActive_end_date(body);
			}
		});

		// image_url and the older imageurl tag set the same field; the one closing later in the
		// offer wins.
		item.getChild(IMAGEURL).setEndTextElementListener(new EndTextElementListener(){
			public void end(String body) {
				currentOffer.setImageurl(body);
			}
		});
		
		item.getChild(OLD_IMAGEURL).setEndTextElementListener(new EndTextElementListener(){
			public void end(String body) {
				currentOffer.setImageurl(body);
			}
		});
		
		item.getChild(UPDATED_AT).setEndTextElementListener(new EndTextElementListener(){
			public void end(String body) {
				currentOffer.setUpdated_at(body);
			}
		});
		
		// Each <location_photo_url> under location_pictures/location_picture is appended to the
		// location's images in document order. A failure here is printed and that URL is dropped.
		locationElement.getChild(LOCATION_PICTURES).getChild(LOCATION_PICTURE).getChild(LOCATION_PICTURE_URL).setEndTextElementListener(new EndTextElementListener(){
			public void end(String body) {

				try {
					currentLoc.getImages().add(body);
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		});
		
		try  
		{  
			// The stream is decoded as UTF-8.
			Xml.parse(this.getInputStream(), Xml.Encoding.UTF_8, root.getContentHandler());  
		} 
		catch (Exception e)  
		{  
			// Rethrown unchanged, so the caller gets no partial list when the feed breaks midway.
			throw e;
		}  

		// Empty when the feed has no <location> elements.
		return locations;  
	}
}
