/*
 * Reads an XML feed of offers into a list of Offer objects using Android's callback-based SAX
 * element tree. parse() registers one listener per known tag under offers/offer, each copying that
 * element's text unchanged into the Offer being filled. It then streams the input from
 * getInputStream() as UTF-8. When an offer element closes, a clone of the filled Offer is appended
 * to the result and a new Offer is started. The offers and currentOffer fields are shared between
 * parse() and its listeners and are reset at the start of each call, so one instance must not run
 * two parses at once.
 */
package com.zalsanix.milan.api.parsers;

import android.content.Context;
import android.sax.Element;
import android.sax.EndElementListener;
import android.sax.EndTextElementListener;
import android.sax.RootElement;
import android.util.Xml;

import com.zalsanix.milan.api.pojo.Offer;

import java.util.ArrayList;

/**
 * Returns an arraylist of {@link Offer} objects Parse xml file
 * 
 * <pre>
 *         <offers>
 *         	<offer>
 *         		<id />
 *         		<headline />
 *         		<details />
 *         		<subheading />
 *         		<offercode />
 *         		<time_left />
 *         		<tz_value />
 *         		<timed />
 *         		<active_start_date />
 *         		<active_end_date />
 *         		<image_url />
 *         		<updated_at />
 *         		<location_id />
 *         		<location_name />
 *         		<lat />
 *         		<lng />
 *         		<click_price />
 *         	</offer>
 *         </offers>
 * </pre>
 */
public class OffersXmlParser extends BaseFeedParser {

    // names
    private static final String OFFERS = "offers";
    private static final String OFFER = "offer";
    // tags
    private static final String ID = "id";
    private static final String HEADLINE = "headline";
    private static final String DETAILS = "details";
    private static final String SUBHEADING = "subheading";
    private static final String OFFERCODE = "offercode";
    private static final String TIME_LEFT = "time_left";
    private static final String TZ_VALUE = "tz_value";
    private static final String TIMED = "timed";
    private static final String ACTIVE_START_DATE = "active_start_date";
    private static final String ACTIVE_END_DATE = "active_end_date";
    private static final String IMAGEURL = "image_url";
    private static final String UPDATED_AT = "updated_at";
    private static final String LOCATION_ID = "location_id";
    private static final String LOCATION_NAME = "location_name";
    private static final String LAT = "lat";
    private static final String LNG = "lng";
    private static final String CLICK_PRICE = "click_price";

    /**
     * Result of the current parse; it is replaced at the start of each parse() call, so a list
     * returned earlier is not changed by a later call.
     */
    private ArrayList<Offer> offers;
    /**
     * Offer that the tag listeners are writing into; it only becomes part of the result when the
     * enclosing offer element ends.
     */
    private Offer currentOffer;

    /**
     * Constructor
     */
    public OffersXmlParser(String feedUrl, Context context, String loginName, String loginPassword) {
        super(feedUrl, context, loginName, loginPassword);
    }

    /**
     * Parses the feed's xml into offers.
     * 
     * @return ArrayList<Offer>
     * @throws Exception
     */
    public ArrayList<Offer> parse() throws Exception {
        // Matching is by path: only tags nested directly as offers/offer/<tag> fire a listener,
        // and any other element, such as an unknown tag inside an offer, is skipped.
        RootElement root = new RootElement(OFFERS);

        // Each offer element is read into a fresh Offer, made here and by the end listener below.
        currentOffer = new Offer();
        offers = new ArrayList<Offer>();
        Element offer = root.getChild(OFFER);

        offer.setEndElementListener(new EndElementListener() {
            public void end() {
                // The next offer starts from a new Offer, so a tag it omits, such as lat or
                // timed, is not taken from the offer before it.
                offers.add(currentOffer.clone());
                currentOffer = new Offer();
            }
        });

        // Each text listener below runs when its element closes and receives the element's text as
        // a string; a tag that appears twice in one offer keeps the later value.
        offer.getChild(ID).setEndTextElementListener(new EndTextElementListener() {
            public void end(String body) {
                currentOffer.setId(body);
            }
        });

        offer.getChild(HEADLINE).setEndTextElementListener(new EndTextElementListener() {
            public void end(String body) {
                currentOffer.setHeadline(body);
            }
        });

        offer.getChild(DETAILS).setEndTextElementListener(new EndTextElementListener() {
            public void end(String body) {
                currentOffer.setDetails(body);
            }
        });

        offer.getChild(SUBHEADING).setEndTextElementListener(new EndTextElementListener() {
            public void end(String body) {
                currentOffer.setSubheading(body);
            }
        });

        offer.getChild(OFFERCODE).setEndTextElementListener(new EndTextElementListener() {
            public void end(String body) {
                currentOffer.setOffercode(body);
            }
        });

        offer.getChild(TIME_LEFT).setEndTextElementListener(new EndTextElementListener() {
            public void end(String body) {
                currentOffer.setTime_left(body);
            }
        });

        offer.getChild(TZ_VALUE).setEndTextElementListener(new EndTextElementListener() {
            public void end(String body) {
                currentOffer.setTz_value(body);
            }
        });

        offer.getChild(TIMED).setEndTextElementListener(new EndTextElementListener() {
            public void end(String body) {
                currentOffer.setTimed(body);
            }
        });

        offer.getChild(ACTIVE_START_DATE).setEndTextElementListener(new EndTextElementListener() {
            public void end(String body) {
                currentOffer.setActive_start_date(body);
            }
        });

        offer.getChild(ACTIVE_END_DATE).setEndTextElementListener(new EndTextElementListener() {
            public void end(String body) {
                currentOffer.setActive_end_date(body);
            }
        });

        offer.getChild(IMAGEURL).setEndTextElementListener(new EndTextElementListener() {
            public void end(String body) {
                currentOffer.setImageurl(body);
            }
        });

        offer.getChild(UPDATED_AT).setEndTextElementListener(new EndTextElementListener() {
            public void end(String body) {
                currentOffer.setUpdated_at(body);
            }
        });

        offer.getChild(LOCATION_ID).setEndTextElementListener(new EndTextElementListener() {
            public void end(String body) {
                currentOffer.setLocation_id(body);
            }
        });

        offer.getChild(LOCATION_NAME).setEndTextElementListener(new EndTextElementListener() {
            public void end(String body) {
                currentOffer.setLocation_name(body);
            }
        });

        // The lat, lng and click_price tags go to the setLocation_ setters, not to setters named
        // after the tags.
        offer.getChild(LAT).setEndTextElementListener(new EndTextElementListener() {
            public void end(String body) {
                currentOffer.setLocation_lat(body);
            }
        });

        offer.getChild(LNG).setEndTextElementListener(new EndTextElementListener() {
            public void end(String body) {
                currentOffer.setLocation_lng(body);
            }
        });

        offer.getChild(CLICK_PRICE).setEndTextElementListener(new EndTextElementListener() {
            public void end(String body) {
                currentOffer.setLocation_click_price(body);
            }
        });

        // An error while reading or parsing propagates to the caller, and offers gathered before
        // it are not returned.
        try
        {
        	// Parsing is synchronous: all listeners above have fired by the time this returns, so
        	// offers is complete afterwards.
        	Xml.parse(this.getInputStream(), Xml.Encoding.UTF_8, root.getContentHandler());
        }
        catch (Exception e)
        {throw e;}
        // Offers appear in document order; a feed with an offers root but no offer elements yields
        // an empty list.
        return offers;
    }

}
