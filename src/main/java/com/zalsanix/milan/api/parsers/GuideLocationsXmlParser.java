/*
 * Reads a feed of guide locations, each with scalar fields and a nested list of picture URLs, into
 * a list of GuideLocation objects. parse wires an android.sax tree under the "locations" root.
 * Text listeners on each location child write into the shared currentGuideLocation, and picture
 * URL listeners append to guideImages. When location_pictures closes, a copy of that list goes to
 * the current location. When location closes, a clone of the location is stored and a fresh one
 * begins, so the pictures are attached before the clone is taken.
 */
package com.zalsanix.milan.api.parsers;

import android.content.Context;
import android.sax.Element;
import android.sax.EndElementListener;
import android.sax.EndTextElementListener;
import android.sax.RootElement;
import android.util.Xml;

import com.zalsanix.milan.api.pojo.GuideLocation;

import java.util.ArrayList;

public class GuideLocationsXmlParser extends BaseFeedParser {

    private static final String LOCATIONS = "locations";
    private static final String LOCATION = "location";
    private static final String ID = "id";
    private static final String NAME = "name";
    private static final String DESCRIPTION = "description";
    private static final String PHONE_NUMBER = "formatted_phone_number";
    private static final String ICON_URL = "icon_url";
    private static final String LAT = "lat";
    private static final String LNG = "lng";
    private static final String ADDRESS1 = "address1";
    private static final String ADDRESS2 = "address2";
    private static final String STATE = "state";
    private static final String ZIP = "zip";
    private static final String COUNTRY = "country";
    private static final String UPDATE_AT = "updated_at";
    private static final String CITY = "city";
    private static final String DISTANCE = "distance";
    private static final String LOCATION_PICTURES = "location_pictures";
    private static final String LOCATION_PICTURE = "location_picture";
    private static final String LOCATION_PICTURE_URL = "location_photo_url";
    private static final String URL = "url";

    /**
     * Result list, recreated on every parse call.
     */
    ArrayList<GuideLocation> guideLocations;
    /**
     * Working record filled by the text listeners and replaced after each location closes.
     */
    GuideLocation currentGuideLocation;
    /**
     * Picture URLs of the location being read, collected between the start and end of its
     * location_pictures element.
     */
    ArrayList<String> guideImages;


    public GuideLocationsXmlParser(String feedUrl, Context context, String login, String password) {
        super(feedUrl, context, login, password);
    }

    public ArrayList<GuideLocation> parse() {
        guideLocations = new ArrayList<GuideLocation>();
        currentGuideLocation = new GuideLocation();
        guideImages = new ArrayList<String>();
        // Only the first working location gets an empty image list here. Later ones are created by
        // the location end listener without one, so a location lacking location_pictures keeps
        // whatever a new GuideLocation holds.
        currentGuideLocation.set_location_images(new ArrayList<String>());


        RootElement root = new RootElement(LOCATIONS);
        Element location = root.getChild(LOCATION);
        location.setEndElementListener(new EndElementListener() {
            public void end() {
                // The clone is stored so that writes to the next record do not alter entries
                // already in the list.
                guideLocations.add(currentGuideLocation.clone());
                currentGuideLocation = new GuideLocation();
            }
        });
        Element images = location.getChild(LOCATION_PICTURES);
        images.setEndElementListener(new EndElementListener() {
            public void end() {
                // ArrayList.clone gives a shallow copy, and guideImages is then replaced, so each
                // location keeps its own list and the next location's URLs start from empty.
                // Example: two location_photo_url entries a and b give this location the list [a,
                // b].
                currentGuideLocation.set_location_images((ArrayList<String>) guideImages.clone());
                guideImages = new ArrayList<String>();
            }
        });
        // The URL is read only at
        // locations/location/location_pictures/location_picture/location_photo_url; a
        // location_photo_url at any other depth is ignored.
        Element imagepic = images.getChild(LOCATION_PICTURE);
        Element image = imagepic.getChild(LOCATION_PICTURE_URL);
        image.setEndTextElementListener(new EndTextElementListener() {
            @Override
            public void end(String body) {
                guideImages.add(body);
            }
        });


        Element id = location.getChild(ID);
        Element name = location.getChild(NAME);
        Element description = location.getChild(DESCRIPTION);
        Element phone_number = location.getChild(PHONE_NUMBER);
        Element icon_url = location.getChild(ICON_URL);
        Element lat = location.getChild(LAT);
        Element lng = location.getChild(LNG);
        // This url element is a direct child of location, separate from the picture URLs above.
        Element url = location.getChild(URL);
        Element address1 = location.getChild(ADDRESS1);
        Element address2 = location.getChild(ADDRESS2);
        Element city = location.getChild(CITY);
        Element state = location.getChild(STATE);
        Element zip = location.getChild(ZIP);
        Element country = location.getChild(COUNTRY);
        Element updatedat = location.getChild(UPDATE_AT);
        Element distance = location.getChild(DISTANCE);


        id.setEndTextElementListener(new EndTextElementListener() {

            public void end(String body) {
                currentGuideLocation.set_id(body);
            }
        });

        name.setEndTextElementListener(new EndTextElementListener() {

            public void end(String body) {
                currentGuideLocation.set_name(body);
            }
        });

        description.setEndTextElementListener(new EndTextElementListener() {

            public void end(String body) {
                currentGuideLocation.set_description(body);
            }
        });

        phone_number.setEndTextElementListener(new EndTextElementListener() {

            public void end(String body) {
                currentGuideLocation.set_phone_number(body);
            }
        });

        icon_url.setEndTextElementListener(new EndTextElementListener() {

            public void end(String body) {
                currentGuideLocation.set_icon_url(body);
            }
        });

        // Float.valueOf throws NumberFormatException on empty or non-numeric text. That exception
        // leaves the SAX callback and is caught around Xml.parse, so parsing stops there and only
        // locations already closed are returned. The same holds for lng and distance.
        lat.setEndTextElementListener(new EndTextElementListener() {

            public void end(String body) {
                currentGuideLocation.set_lat(Float.valueOf(body));
            }
        });

        lng.setEndTextElementListener(new EndTextElementListener() {

            public void end(String body) {
                currentGuideLocation.set_lng(Float.valueOf(body));
            }
        });

        url.setEndTextElementListener(new EndTextElementListener() {
            public void end(String body) {
                currentGuideLocation.set_url(body);
            }
        });

        address1.setEndTextElementListener(new EndTextElementListener() {

            public void end(String body) {
                currentGuideLocation.set_address1(body);
            }
        });

        address2.setEndTextElementListener(new EndTextElementListener() {

            public void end(String body) {
                currentGuideLocation.set_address2(body);
            }
        });

        city.setEndTextElementListener(new EndTextElementListener() {
            public void end(String body) {
                currentGuideLocation.set_city(body);
            }
        });

        state.setEndTextElementListener(new EndTextElementListener() {
            public void end(String body) {
                currentGuideLocation.set_state(body);
            }
        });

        zip.setEndTextElementListener(new EndTextElementListener() {
            public void end(String body) {
                currentGuideLocation.set_zip(body);
            }
        });

        country.setEndTextElementListener(new EndTextElementListener() {
            public void end(String body) {
                currentGuideLocation.set_country(body);
            }
        });

        updatedat.setEndTextElementListener(new EndTextElementListener() {
            public void end(String body) {
                currentGuideLocation.set_updated_at(body);
            }
        });

        distance.setEndTextElementListener(new EndTextElementListener() {
            public void end(String body) {
                currentGuideLocation.set_distance(Float.valueOf(body));
            }
        });

        // Errors are printed, not rethrown, so a failing feed yields a partial or empty list.
        try {
            Xml.parse(this.getInputStream(), Xml.Encoding.UTF_8, root.getContentHandler());
        } catch (Exception e) {
            e.printStackTrace();
        }

        return guideLocations;
    }
}
