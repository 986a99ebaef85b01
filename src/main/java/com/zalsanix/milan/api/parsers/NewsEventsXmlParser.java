/*
 * Builds a list of NewsEvent objects by streaming an <offers> XML document through android.sax
 * listeners, one pass per call to parse. Each child of <offer> fills a field of currentNewsEvent.
 * The nested <locations>/<location> children fill currentBasicLocation, which is collected into
 * basicLocations and attached to the event when </locations> closes. When </offer> closes, a clone
 * of the event is appended to newsEvents and a fresh event starts. All listeners must be
 * registered before Xml.parse runs, because that call fires them synchronously in document order.
 */
package com.zalsanix.milan.api.parsers;

import android.content.Context;
import android.sax.Element;
import android.sax.EndElementListener;
import android.sax.EndTextElementListener;
import android.sax.RootElement;
import android.util.Xml;

import com.zalsanix.milan.api.pojo.BasicLocation;
import com.zalsanix.milan.api.pojo.NewsEvent;

import java.util.ArrayList;

public class NewsEventsXmlParser extends BaseFeedParser {
	// names of the XML tags																		 
	private static final String OFFERS = "offers";
	private static final String OFFER = "offer";
	private static final String LOCATIONS = "locations";
	private static final String LOCATION = "location";
	/**
	 * A location's identifier is read from <location_id>. The <id> listener below is registered
	 * only on <offer>, so it never sees a child of <location>.
	 */
	private static final String LOCATION_ID = "location_id";

	/* Details: */
	private static final String ID = "id";
	private static final String LOCATION_NAME = "name";
	private static final String ADDRESS1 = "address1";
	private static final String ADDRESS2 = "address2";
	private static final String CITY = "city";
	private static final String COUNTRY = "country";

	private static final String STATE = "state";
	private static final String ZIP = "zip";
	private static final String LAT = "lat";
	private static final String LNG = "lng";
	private static final String URL = "url";
	private static final String PHONE_NUMBER = "formatted_phone_number";
	private static final String CLICK_PRICE = "click_price";

	private static final String TZ_VALUE = "tz_value";
	private static final String DISTANCE = "distance";

	/* Offer Details: */
	private static final String HEADLINE = "headline";
	private static final String IMAGE_URL = "image_url";
	private static final String DETAILS = "details";
	private static final String SUBHEADING = "subheading";
	private static final String OFFER_CODE = "offer_code";
	private static final String ACTIVE_START_DATE = "active_start_date";
	private static final String ACTIVE_END_DATE = "active_end_date";
	private static final String UPDATED_AT = "updated_at";

	/**
	 * Working state shared by the anonymous listeners; parse reassigns all four before registering
	 * anything, so each call starts from empty lists and blank objects.
	 */
	ArrayList<NewsEvent> newsEvents;
	ArrayList<BasicLocation> basicLocations;

	NewsEvent currentNewsEvent;
	BasicLocation currentBasicLocation;

	public NewsEventsXmlParser(String feedUrl, Context context, String loginName, String password) {
		super(feedUrl, context, loginName, password);
	}

	/**
	 * Returns the events whose closing </offer> tag was reached. If the stream fails partway
	 * through, the list holds only the events completed before the failure, and an unreadable feed
	 * yields an empty list rather than an exception.
	 */
	public ArrayList<NewsEvent> parse() {

		newsEvents = new ArrayList<NewsEvent>();
		basicLocations = new ArrayList<BasicLocation>();

		currentNewsEvent = new NewsEvent();
		currentBasicLocation = new BasicLocation();

		// 	Create a new root element (<offers>)
		final RootElement root = new RootElement(OFFERS);

		// 	Get the child element under that root
		final Element offerElement = root.getChild(OFFER);

		//	Set a new on end element listener
		offerElement.setEndElementListener(new EndElementListener() {
			public void end() {

				// The list receives a clone, and the next line swaps in a new NewsEvent, so text
				// from the following <offer> is written to a different object than the one stored.
				newsEvents.add(currentNewsEvent.clone());

				currentNewsEvent = new NewsEvent();

			}
		});

		// 	<id>: Set the textelement listener child
		final Element id = offerElement.getChild(ID);
		// android.sax matches by exact path, so this fires only for an <id> that is a direct child
		// of <offer>, not for one nested deeper.
		id.setEndTextElementListener(new EndTextElementListener() {
			public void end(String body) {				
				
					currentNewsEvent.set_id(body);
				
			}
		});

		// <headline>
		offerElement.getChild(HEADLINE).setEndTextElementListener(new EndTextElementListener() {
			public void end(String body) {
				currentNewsEvent.set_headline(body);
				currentBasicLocation.set_name(body);
			}
		});

		// <subheading>
		offerElement.getChild(SUBHEADING).setEndTextElementListener(new EndTextElementListener() {
			public void end(String body) {
				currentNewsEvent.set_subheading(body);
			}
		});

		// <details>
		offerElement.getChild(DETAILS).setEndTextElementListener(new EndTextElementListener() {
			public void end(String body) {				
				currentNewsEvent.set_details(body);
			}
		});

		// <url>
		offerElement.getChild(URL).setEndTextElementListener(new EndTextElementListener() {
			public void end(String body) {
				currentNewsEvent.set_url(body);
			}
		});

		// <active_start_date>
		offerElement.getChild(ACTIVE_START_DATE).setEndTextElementListener(
				new EndTextElementListener() {
					public void end(String body) {
						currentNewsEvent.set_active_start_date(body);
					}
				});

		// <active_end_date>
		offerElement.getChild(ACTIVE_END_DATE).setEndTextElementListener(new EndTextElementListener() {
			public void end(String body) {
				currentNewsEvent.set_active_end_date(body);
			}
		});

		// <image_url>
		offerElement.getChild(IMAGE_URL).setEndTextElementListener(new EndTextElementListener() {
			public void end(String body) {
				currentNewsEvent.set_image_url(body);
			}
		});

		// <click_price>
		offerElement.getChild(CLICK_PRICE).setEndTextElementListener(new EndTextElementListener() {
			public void end(String body) {
				currentNewsEvent.set_click_price(body);
			}
		});

		// <offer_code>
		offerElement.getChild(OFFER_CODE).setEndTextElementListener(new EndTextElementListener() {
			public void end(String body) {
				currentNewsEvent.set_offer_code(body);
			}
		});

		// <updated_at>
		offerElement.getChild(UPDATED_AT).setEndTextElementListener(new EndTextElementListener() {
			public void end(String body) {
				currentNewsEvent.set_updated_at(body);
			}
		});

		// ############# locations ###################

		// 	<locations>: Get the element under the offer
		final Element locationsElement = offerElement.getChild(LOCATIONS);

		// 	Set a new on end element listener
		locationsElement.setEndElementListener(new EndElementListener() {
			public void end() {
				// Attaches a shallow copy of the collected locations, then starts an empty list so
				// the next offer's locations do not pile onto this one. An offer without a
				// <locations> element never reaches this call for its event.
				currentNewsEvent.set_locations((ArrayList<BasicLocation>) basicLocations.clone());
				basicLocations = new ArrayList<BasicLocation>();
			}
		});

		// 	<location>: Get the element under locations
		final Element locationElement = locationsElement.getChild(LOCATION);

		// 	Set a new on end element listener
		locationElement.setEndElementListener(new EndElementListener() {
			public void end() {

				// Runs once per </location>. For two <location> elements inside one <locations>,
				// basicLocations holds two clones when </locations> closes.
				basicLocations.add(currentBasicLocation.clone());

				currentBasicLocation = new BasicLocation();
			}
		});

		// <location_id>: Set the textelement listener child
		locationElement.getChild(LOCATION_ID).setEndTextElementListener(
				new EndTextElementListener() {
					@Override
					public void end(String body) {
						// Fills currentBasicLocation, which is stored and replaced only when
						// </location> closes, so every field set here belongs to the enclosing
						// location.
						currentBasicLocation.set_id(body);
					}

				});

		// <name>
		locationElement.getChild(LOCATION_NAME).setEndTextElementListener(
				new EndTextElementListener() {
					@Override
					public void end(String body) {
					}

				});

		// <address1>
		locationElement
				.getChild(ADDRESS1)
				.setEndTextElementListener(new EndTextElementListener() {
					@Override
					public void end(String body) {
						currentBasicLocation.set_address1(body);
					}

				});

		// <address2>
		locationElement
				.getChild(ADDRESS2)
				.setEndTextElementListener(new EndTextElementListener() {
					@Override
					public void end(String body) {
						currentBasicLocation.set_address2(body);
					}

				});

		// <city>
		locationElement.getChild(CITY).setEndTextElementListener(
				new EndTextElementListener() {
					@Override
					public void end(String body) {
						currentBasicLocation.set_city(body);
					}

				});

		// <state>
		locationElement.getChild(STATE).setEndTextElementListener(
				new EndTextElementListener() {
					@Override
					public void end(String body) {
						currentBasicLocation.set_state(body);
					}

				});

		// <zip>
		locationElement.getChild(ZIP).setEndTextElementListener(
				new EndTextElementListener() {
					@Override
					public void end(String body) {
						currentBasicLocation.set_zip(body);
					}

				});

		// <country>
		locationElement.getChild(COUNTRY).setEndTextElementListener(
				new EndTextElementListener() {
					@Override
					public void end(String body) {
						currentBasicLocation.set_country(body);
					}

				});

		// <formatted_phone_number>
		locationElement
				.getChild(PHONE_NUMBER)
				.setEndTextElementListener(new EndTextElementListener() {
					@Override
					public void end(String body) {
						currentBasicLocation.set_phone_number(body);
					}

				});

		// <tz_value>
		locationElement.getChild(TZ_VALUE).setEndTextElementListener(
				new EndTextElementListener() {
					@Override
					public void end(String body) {
						currentBasicLocation.set_tz_value(body);
					}

				});

		// <lat>
		locationElement.getChild(LAT).setEndTextElementListener(
				new EndTextElementListener() {
					@Override
					public void end(String body) {

						// Float.valueOf throws NumberFormatException when the text is not a
						// number. That aborts the whole parse, which is caught around Xml.parse,
						// so events after this point are lost.
						currentBasicLocation.set_lat(Float.valueOf(body));
					}

				});

		// <lng>
		locationElement.getChild(LNG).setEndTextElementListener(
				new EndTextElementListener() {
					@Override
					public void end(String body) {

						currentBasicLocation.set_lng(Float.valueOf(body));
					}

				});

		// <distance>
		locationElement.getChild(DISTANCE).setEndTextElementListener(
				new EndTextElementListener() {
					@Override
					public void end(String body) {

						currentBasicLocation.set_distance(Float.valueOf(body));
					}

				});

		try {
			// The SAX handler from root drives every listener above while this call reads the
			// stream from getInputStream as UTF-8.
			Xml.parse(this.getInputStream(), Xml.Encoding.UTF_8,
					root.getContentHandler());
		} catch (Exception e) {
			// The error is only printed, so the caller cannot tell a partial result from a
			// complete one.
			e.printStackTrace();
		}

		return newsEvents;

	}
}
