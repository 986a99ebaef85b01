/*
 * Reads the XML description of a single location, with its offers and picture URLs, into one Loc
 * object. parse builds an android.sax tree rooted at "location", and text listeners on the
 * location's direct children write straight into currentLoc. Listeners under offers/offer fill the
 * reusable currentOffer, and the end of each offer appends a clone of it to the location's offer
 * list. Picture URLs are appended directly to the location's image list. Unlike the list parsers
 * that print and continue, this parser passes parse failures to its caller; on success the caller
 * receives the filled currentLoc.
 */
package com.zalsanix.milan.api.parsers;

import android.content.Context;
import android.sax.Element;
import android.sax.EndElementListener;
import android.sax.EndTextElementListener;
import android.sax.RootElement;
import android.util.Log;
import android.util.Xml;

import com.zalsanix.milan.api.pojo.Loc;
import com.zalsanix.milan.api.pojo.Offer;

import java.util.ArrayList;

public class LocationXmlParser extends BaseFeedParser {


    /**
     * Element names matched by the handler; the OLD_ names are alternate spellings that feed the
     * same setters as their current counterparts.
     */
    static final String LOCATIONS = "locations";
    static final String LOCATION = "location";
    static final String OFFERS = "offers";
    static final String OFFER = "offer";
    static final String ID = "id";
    static final String NAME = "name";
    static final String DESCRIPTION = "description";
    static final String FORMATTED_PHONE_NUMBER = "formatted_phone_number";
    static final String LAT = "lat";
    static final String LNG = "lng";
    static final String URL = "url";
    static final String OLD_IMAGEURL = "imageurl";
    static final String IMAGEURL = "image_url";
    static final String ADDRESS1 = "address1";
    static final String ADDRESS2 = "address2";
    static final String CITY = "city";
    static final String STATE = "state";
    static final String COUNTRY = "country";
    static final String ZIP = "zip";
    static final String CLICK_PRICE = "click_price";
    static final String DISTANCE = "distance";
    static final String ICON = "icon_url";
    static final String OLD_ICON = "icon";
    static final String PHOTO = "photo_url";
    static final String OLD_PHOTO = "photo";
    static final String PAYMENT_TYPES = "payment_types";
    static final String HOURS_OF_OPERATION = "hours_of_operation";
    static final String GROUP = "group";
    static final String HEADLINE = "headline";
    static final String SUBHEADING = "subheading";
    static final String DETAILS = "details";
    static final String OFFERCODE = "offercode";
    static final String TIME_LEFT = "time_left";
    static final String TZ_VALUE = "tz_value";
    static final String TIMED = "timed";
    static final String ACTIVE_START_DATE = "active_start_date";
    static final String ACTIVE_END_DATE = "active_end_date";
    static final String UPDATED_AT = "updated_at";
    static final String LOCATION_PICTURES = "location_pictures";
    static final String LOCATION_PICTURE = "location_picture";
    static final String LOCATION_PICTURE_URL = "location_photo_url";

    /**
     * Also writes the feed URL to the debug log under the tag LOCATION_URL.
     */
    public LocationXmlParser(String feedUrl, Context context, String login, String password) {
        super(feedUrl, context, login, password);
        Log.d("LOCATION_URL", feedUrl);
    }

    public Loc parse() throws Exception {
        // Declared final because the anonymous listener classes below capture it; the listeners
        // mutate this one object rather than replacing it.
        final Loc currentLoc = new Loc();
        RootElement location = new RootElement(LOCATION);
        // A single Offer instance is reused for every offer element; its fields are written by the
        // offer text listeners and copied out when each offer closes.
        final Offer currentOffer = new Offer();
        // The offer and image lists are created before parsing because the offer end listener and
        // the picture listener append to them without checking for null.
        currentLoc.setOffers(new ArrayList<Offer>());
        currentLoc.setImages(new ArrayList<String>());
        final ArrayList<Loc> locations = new ArrayList<Loc>();
        location.setEndElementListener(new EndElementListener() {
            public void end() {
                locations.add(currentLoc.clone());
            }
        });
        // Each location-level listener fires only for a direct child of location, so an id inside
        // an offer goes to the offer listener and does not overwrite the location's id.
        location.getChild(ID).setEndTextElementListener(
                new EndTextElementListener() {

                    public void end(String body) {
                        currentLoc.setId(body);
                    }
                });
        location.getChild(NAME).setEndTextElementListener(
                new EndTextElementListener() {

                    public void end(String body) {
                        currentLoc.setName(body);
                    }
                });
        location.getChild(DESCRIPTION).setEndTextElementListener(
                new EndTextElementListener() {

                    public void end(String body) {
                        currentLoc.setDescription(body);
                    }
                });
        location.getChild(FORMATTED_PHONE_NUMBER).setEndTextElementListener(
                new EndTextElementListener() {

                    public void end(String body) {
                        currentLoc.setFormatted_phone_number(body);
                    }
                });
        // Latitude and longitude are passed to Loc as raw text; this parser does no numeric
        // conversion.
        location.getChild(LAT).setEndTextElementListener(
                new EndTextElementListener() {


                    public void end(String body) {
                        currentLoc.setLat(body);
                    }
                });
        location.getChild(LNG).setEndTextElementListener(
                new EndTextElementListener() {

                    public void end(String body) {
                        currentLoc.setLng(body);
                    }
                });
        location.getChild(URL).setEndTextElementListener(
                new EndTextElementListener() {

                    public void end(String body) {
                        currentLoc.setUrl(body);
                    }
                });
        location.getChild(ADDRESS1).setEndTextElementListener(
                new EndTextElementListener() {

                    public void end(String body) {
                        currentLoc.setAddress1(body);
                    }
                });
        location.getChild(ADDRESS2).setEndTextElementListener(
                new EndTextElementListener() {

                    public void end(String body) {
                        currentLoc.setAddress2(body);
                    }
                });
        location.getChild(CITY).setEndTextElementListener(
                new EndTextElementListener() {

                    public void end(String body) {
                        currentLoc.setCity(body);
                    }
                });
        location.getChild(STATE).setEndTextElementListener(
                new EndTextElementListener() {

                    public void end(String body) {
                        currentLoc.setState(body);
                    }
                });
        location.getChild(COUNTRY).setEndTextElementListener(
                new EndTextElementListener() {

                    public void end(String body) {
                        currentLoc.setCountry(body);
                    }
                });
        location.getChild(ZIP).setEndTextElementListener(
                new EndTextElementListener() {

                    public void end(String body) {
                        currentLoc.setZip(body);
                    }
                });

        // Click price and distance also arrive as text and are handed to Loc unconverted; an
        // element that appears twice leaves the last value.
        location.getChild(CLICK_PRICE).setEndTextElementListener(
                new EndTextElementListener() {
                    public void end(String body) {
                        currentLoc.setClick_price(body);
                    }
                });
        location.getChild(DISTANCE).setEndTextElementListener(
                new EndTextElementListener() {
                    public void end(String body) {
                        currentLoc.setDistance(body);
                    }
                });
        // icon_url and icon both call setIcon, and photo_url and photo both call setPhoto; if a
        // location has both spellings, the one that closes later in the document wins.
        location.getChild(ICON).setEndTextElementListener(
                new EndTextElementListener() {
                    public void end(String body) {
                        currentLoc.setIcon(body);
                    }
                });
        location.getChild(PHOTO).setEndTextElementListener(
                new EndTextElementListener() {
                    public void end(String body) {
                        currentLoc.setPhoto(body);
                    }
                });

        location.getChild(OLD_ICON).setEndTextElementListener(
                new EndTextElementListener() {
                    public void end(String body) {
                        currentLoc.setIcon(body);
                    }
                });
        location.getChild(OLD_PHOTO).setEndTextElementListener(
                new EndTextElementListener() {
                    public void end(String body) {
                        currentLoc.setPhoto(body);
                    }
                });

        // Payment types, hours and group are stored as whole text bodies; the handler does not
        // split any list inside them.
        location.getChild(PAYMENT_TYPES).setEndTextElementListener(new EndTextElementListener() {
            public void end(String body) {
                currentLoc.setPayment_types(body);
            }
        });

        location.getChild(HOURS_OF_OPERATION).setEndTextElementListener(new EndTextElementListener() {
            public void end(String body) {
                currentLoc.setHours_of_operation(body);
            }
        });

        location.getChild(GROUP).setEndTextElementListener(new EndTextElementListener() {
            public void end(String body) {
                currentLoc.setGroup(body);
            }
        });


        // Offers are read only at location/offers/offer; an offer element placed directly under
        // location is ignored.
        Element offer = location.getChild(OFFERS).getChild(OFFER);

        offer.setEndElementListener(new EndElementListener() {

            // The clone is taken before the reset, so the stored offer keeps its values. Only
            // subheading, details and image URL are cleared; the other offer fields are
            // overwritten by the next offer's elements and otherwise keep the previous offer's
            // value. Example: if the first offer has offercode X and the second has no offercode
            // element, both stored offers carry X, while a missing subheading in the second gives
            // null.
            public void end() {
                currentLoc.getOffers().add(currentOffer.clone());
                currentOffer.setSubheading(null);
                currentOffer.setDetails(null);
                currentOffer.setImageurl(null);
            }
        });
        offer.getChild(ID).setEndTextElementListener(
                new EndTextElementListener() {


                    public void end(String body) {
                        currentOffer.setId(body);
                    }
                });
        offer.getChild(HEADLINE).setEndTextElementListener(
                new EndTextElementListener() {


                    public void end(String body) {
                        currentOffer.setHeadline(body);
                    }
                });
        offer.getChild(DETAILS).setEndTextElementListener(
                new EndTextElementListener() {


                    public void end(String body) {
                        currentOffer.setDetails(body);
                    }
                });

        offer.getChild(SUBHEADING).setEndTextElementListener(
                new EndTextElementListener() {


                    public void end(String body) {
                        currentOffer.setSubheading(body);
                    }
                });
        offer.getChild(OFFERCODE).setEndTextElementListener(
                new EndTextElementListener() {


                    public void end(String body) {
                        currentOffer.setOffercode(body);
                    }
                });
        // Time left, time zone value and timed flag are stored as given, with no conversion in
        // this parser.
        offer.getChild(TIME_LEFT).setEndTextElementListener(
                new EndTextElementListener() {


                    public void end(String body) {
                        currentOffer.setTime_left(body);
                    }
                });
        offer.getChild(TZ_VALUE).setEndTextElementListener(
                new EndTextElementListener() {


                    public void end(String body) {
                        currentOffer.setTz_value(body);
                    }
                });
        offer.getChild(TIMED).setEndTextElementListener(
                new EndTextElementListener() {


                    public void end(String body) {
                        currentOffer.setTimed(body);
                    }
                });
        // Start and end dates are kept as the feed's strings; this parser does no date parsing or
        // checking.
        offer.getChild(ACTIVE_START_DATE).setEndTextElementListener(
                new EndTextElementListener() {


                    public void end(String body) {
                        currentOffer.setActive_start_date(body);
                    }
                });
        offer.getChild(ACTIVE_END_DATE).setEndTextElementListener(
                new EndTextElementListener() {


                    public void end(String body) {
                        currentOffer.setActive_end_date(body);
                    }
                });

        // image_url and imageurl both set the offer image; with both present, the one later in the
        // document is kept.
        offer.getChild(IMAGEURL).setEndTextElementListener(
                new EndTextElementListener() {


                    public void end(String body) {
                        currentOffer.setImageurl(body);
                    }
                });

        offer.getChild(OLD_IMAGEURL).setEndTextElementListener(
                new EndTextElementListener() {


                    public void end(String body) {
                        currentOffer.setImageurl(body);
                    }
                });

        offer.getChild(UPDATED_AT).setEndTextElementListener(
                new EndTextElementListener() {
                    public void end(String body) {
                        currentOffer.setUpdated_at(body);
                    }
                });

        // Each location_photo_url under location_pictures/location_picture is appended in document
        // order, so repeated pictures produce repeated entries.
        location.getChild(LOCATION_PICTURES).getChild(LOCATION_PICTURE).getChild(LOCATION_PICTURE_URL).setEndTextElementListener(new EndTextElementListener() {
            public void end(String body) {
                currentLoc.getImages().add(body);
            }
        });

        // Exceptions from the stream or the parser, including any thrown inside a listener,
        // propagate out of parse rather than being swallowed.
        try {
            Xml.parse(this.getInputStream(), Xml.Encoding.UTF_8, location.getContentHandler());
        } catch (Exception e) {
            throw e;
        }

        // Returns the object the listeners filled in place, not a clone; fields whose elements
        // were absent keep what a new Loc holds.
        return currentLoc;
    }

}
