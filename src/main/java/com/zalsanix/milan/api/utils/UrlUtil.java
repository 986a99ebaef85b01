/*
 * Builds the request URLs for the app's XML API and one maps directions link, each as a string
 * assembled from a root URL, a fixed path and query parameters. Each API builder starts with
 * getApiUrl, which finds the root string resource through reflection, then reads coordinates from
 * the loader returned by LocationLoader.getInstance. The lat and lng parameters always come from
 * getCurrentLocation, while user_lat and user_lng come from getRealLocation when it is non-null
 * and fall back to the current location otherwise. Each overload that takes a String[] of cities
 * adds a URL-encoded, comma-joined cities list and drops the radius and units parameters its
 * sibling sends. Nothing is kept between calls, so every call reads location and device id afresh.
 */
package com.zalsanix.milan.api.utils;

import android.app.Application;
import android.content.Context;
import android.location.Location;
import android.net.Uri;
import android.util.Log;

import com.zalsanix.milan.api.location.LocationLoader;
import com.zalsanix.milan.api.pojo.Offer;

import java.io.UnsupportedEncodingException;
import java.net.URISyntaxException;
import java.net.URLEncoder;

/**
 * Only static builders and a log tag live here, so no instance is needed and calls share no
 * mutable state.
 */
public class UrlUtil {
	/**
	 * Tag for the Log.d calls that print several of the built URLs in full.
	 */
	private static final String TAG = "UrlUtil";

	/**
	 * Reads the API root url from the app's string resources by name.
	 */
	public static String getApiUrl(Context context){
		// Stays null unless both the class lookup and getString succeed.
		Class<?> classR;
	    String releaseUrl =null;
		try {
			// Loading the generated R$string class by name means this class holds no compile-time
			// reference to the ui package's resources; if that class is absent, the catch below
			// handles it.
			classR = Class.forName("com.zalsanix.milan.ui.R$string");
			// The resource id handed to getString comes from ResourceUtils.getResourceByName,
			// given the class object and the field name.
			int resId = ResourceUtils.getResourceByName(classR, "app_root_url_release");
			releaseUrl = context.getString(resId);
		} catch (ClassNotFoundException e) {
			// Only ClassNotFoundException is caught here: the trace is printed and null is
			// returned, while any other exception from the lookup or getString reaches the caller.
			e.printStackTrace();
		}
		
		// Every compose method appends this value first, and StringBuffer or StringBuilder turn a
		// null String into the four characters null.
		return releaseUrl;
	}
	
	/**
	 * Create a custom banner url including Location information.
	 */
	public static String composeBannerUrl(Application application, String mCid, int bannerId, String target) {	
		// Both Location objects are read once, before building, so every coordinate in the URL
		// comes from the same pair of snapshots.
		LocationLoader locationloader = LocationLoader.getInstance(application);
		Location myLocation = locationloader.getCurrentLocation();
        Location realLocation = locationloader.getRealLocation();
		
		// A local buffer per call, so concurrent calls cannot mix their parameters.
		StringBuffer sb = new StringBuffer();
		sb.append( getApiUrl(application) );
		// This path is joined to the root exactly as written, with no separator added or removed.
		sb.append("offer_banners/loadup.xml?");
		sb.append("cid=");
		sb.append(mCid);
		sb.append("&cat=");
		// The banner id is sent under the cat parameter name.
		sb.append(bannerId);
		sb.append("&lat=");
		// getCurrentLocation must return a non-null Location, since its coordinates are read here
		// without a check.
		sb.append(myLocation.getLatitude());
		sb.append("&lng=");
		sb.append(myLocation.getLongitude());
		sb.append("&uid=");
		// Device id from DeviceUtil.getUUID, sent as uid.
		sb.append(DeviceUtil.getUUID(application));
		sb.append("&target=");
		// target, like mCid, is appended as given, without URL encoding.
		sb.append(target);
		
		// Falls back to the current location so user_lat and user_lng are always present. For
		// example, with no real location and a current location of 1.5, 2.5, both lat and user_lat
		// read 1.5 and both lng and user_lng read 2.5.
		if( realLocation != null ) {
			sb.append("&user_lat=");
			sb.append( realLocation.getLatitude() );
			sb.append("&user_lng=");
			sb.append( realLocation.getLongitude() );
		}
		else {
			sb.append("&user_lat=");
			sb.append( myLocation.getLatitude() );
			sb.append("&user_lng=");
			sb.append( myLocation.getLongitude() );
		}
		
		
		// Logs the finished URL at debug level before returning the same text.
		Log.d(TAG,"@ composeBannerUrl " + sb.toString());
		return sb.toString();
	}
	
	
	
	/**
	 * Banner list for a company id and locale near the current location, with the search radius
	 * and distance units chosen from the locale.
	 */
	public static String composeOfferBannersUrl(Application application, String mCid, String locale) {	
		LocationLoader locationloader = LocationLoader.getInstance(application);
		Location myLocation = locationloader.getCurrentLocation();
        Location realLocation = locationloader.getRealLocation();
		
		StringBuilder sb = new StringBuilder("");
		sb.append( getApiUrl(application) );
		sb.append("/api/brand/offer_banners.xml?");
		sb.append("cid=");
		sb.append(mCid);
		sb.append("&uid=");
		sb.append(DeviceUtil.getUUID(application));
		sb.append("&lat=");
		sb.append(myLocation.getLatitude());
		sb.append("&lng=");
		sb.append(myLocation.getLongitude());
		
		if( realLocation != null ) {
			sb.append("&user_lat=");
			sb.append( realLocation.getLatitude() );
			sb.append("&user_lng=");
			sb.append( realLocation.getLongitude() );
		}
		else {
			sb.append("&user_lat=");
			sb.append( myLocation.getLatitude() );
			sb.append("&user_lng=");
			sb.append( myLocation.getLongitude() );
		}
		
		sb.append("&locale=");
		sb.append(locale);
		
		sb.append("&radius=");
		// Radius is read from the loader at this point, after the coordinates were captured above.
		sb.append(locationloader.getRadius());
		
		sb.append("&units=");
		// contentEquals needs an exact match, so "en" gives mi while "en_US" or "fr" give km. A
		// null locale throws a NullPointerException here, after "null" has already been appended
		// as the locale value.
		sb.append(locale.contentEquals("en") ? "mi" : "km");
		
		return sb.toString();
	}
	
	/**
	 * Same banner endpoint, but it sends a list of city names and no radius or units.
	 */
	public static String composeOfferBannersUrl(Application application, String mCid, String locale, String[] mCities) {	
		LocationLoader locationloader = LocationLoader.getInstance(application);
		Location myLocation = locationloader.getCurrentLocation();
        Location realLocation = locationloader.getRealLocation();
		
		StringBuilder sb = new StringBuilder("");
		sb.append( getApiUrl(application) );
		sb.append("/api/brand/offer_banners.xml?");
		sb.append("cid=");
		sb.append(mCid);
		sb.append("&uid=");
		sb.append(DeviceUtil.getUUID(application));
		sb.append("&lat=");
		sb.append(myLocation.getLatitude());
		sb.append("&lng=");
		sb.append(myLocation.getLongitude());
		
		if( realLocation != null ) {
			sb.append("&user_lat=");
			sb.append( realLocation.getLatitude() );
			sb.append("&user_lng=");
			sb.append( realLocation.getLongitude() );
		}
		else {
			sb.append("&user_lat=");
			sb.append( myLocation.getLatitude() );
			sb.append("&user_lng=");
			sb.append( myLocation.getLongitude() );
		}
		
		sb.append("&locale=");
		sb.append(locale);
		
		
		try {
			// The parameter name is written first, so an empty array yields "&cities=" with no
			// value.
			sb.append("&cities=");

			// A null array throws a NullPointerException here, which the catch below does not
			// handle.
			int len=mCities.length;
			for( int i=0 ; i<len ;i++) {
				// Each name is encoded on its own and only the last one gets no trailing comma.
				// For example, {"New York", "A,B"} becomes "New+York,A%2CB". Commas inside names
				// are encoded, so the raw commas are always separators.
				if( i == len-1 ) 
					sb.append( URLEncoder.encode(mCities[i], "UTF-8") );	
				else			
					sb.append( URLEncoder.encode(mCities[i], "UTF-8") +"," );
			}				
		} catch (UnsupportedEncodingException e) {
			// UTF-8 is a charset every Java platform must support. If this exception were thrown,
			// the cities value would stay as far as it had been built.
			e.printStackTrace();	
		}
		
		
		return sb.toString();
	}
	
		/**
		 * Offer slides near the current location, with radius, locale and units, but no city list.
		 */
		public static String composeOfferSlidesUrl(Application application, String mCid, String locale) {	
			LocationLoader locationloader = LocationLoader.getInstance(application);
			Location myLocation = locationloader.getCurrentLocation();
	        Location realLocation = locationloader.getRealLocation();
	        // Radius is captured together with the locations before the URL is assembled.
	        int radius = locationloader.getRadius();
			
			StringBuilder sb = new StringBuilder("");
			sb.append( getApiUrl(application) );
			sb.append("/api/brand/offer_slides.xml?");
			sb.append("cid=");
			sb.append(mCid);
			sb.append("&uid=");
			sb.append(DeviceUtil.getUUID(application));
			sb.append("&lat=");
			sb.append(myLocation.getLatitude());
			sb.append("&lng=");
			sb.append(myLocation.getLongitude());
			
			if( realLocation != null ) {
				sb.append("&user_lat=");
				sb.append( realLocation.getLatitude() );
				sb.append("&user_lng=");
				sb.append( realLocation.getLongitude() );
			}
			else {
				sb.append("&user_lat=");
				sb.append( myLocation.getLatitude() );
				sb.append("&user_lng=");
				sb.append( myLocation.getLongitude() );
			}
			
			sb.append("&radius=");
			sb.append(radius);
			sb.append("&locale=");
			sb.append(locale);
			
			//miles for english, km otherwise
			sb.append("&units=");
			// Exact match on "en" picks miles; a null locale throws here.
			sb.append(locale.contentEquals("en") ? "mi" : "km");
			
			return sb.toString();
		}
		
		/**
		 * City-filtered slides: locale comes right after uid, and no radius or units are sent.
		 */
		public static String composeOfferSlidesUrl(Application application, String mCid, String locale, String[] mCities) {	
			LocationLoader locationloader = LocationLoader.getInstance(application);
			Location myLocation = locationloader.getCurrentLocation();
	        Location realLocation = locationloader.getRealLocation();
			
			StringBuilder sb = new StringBuilder("");
			sb.append( getApiUrl(application) );
			sb.append("/api/brand/offer_slides.xml?");
			sb.append("cid=");
			sb.append(mCid);
			sb.append("&uid=");
			sb.append(DeviceUtil.getUUID(application));
			sb.append("&locale=");
			sb.append(locale);
			sb.append("&lat=");
			sb.append(myLocation.getLatitude());
			sb.append("&lng=");
			sb.append(myLocation.getLongitude());
			
			if( realLocation != null ) {
				sb.append("&user_lat=");
				sb.append( realLocation.getLatitude() );
				sb.append("&user_lng=");
				sb.append( realLocation.getLongitude() );
			}
			else {
				sb.append("&user_lat=");
				sb.append( myLocation.getLatitude() );
				sb.append("&user_lng=");
				sb.append( myLocation.getLongitude() );
			}
			
			//city names
			try {
				// Same comma-joined, per-name UTF-8 encoding as the other city lists; a null array
				// is not guarded.
				sb.append("&cities=");

				int len=mCities.length;
				for( int i=0 ; i<len ;i++) {
					if( i == len-1 ) 
						sb.append( URLEncoder.encode(mCities[i], "UTF-8") );	
					else			
						sb.append( URLEncoder.encode(mCities[i], "UTF-8") +"," );
				}				
			} catch (UnsupportedEncodingException e) {
				e.printStackTrace();	
			}
			
			return sb.toString();
		}
		
		
		
		/**
		 * Location guides for one page of results, always with 10 items per page, with radius and
		 * units taken from the loader and the locale.
		 */
		public static String composeLocationGuidesUrl(Application application, String mCid, String locale, int page ) {	
			LocationLoader locationloader = LocationLoader.getInstance(application);
			Location myLocation = locationloader.getCurrentLocation();
	        Location realLocation = locationloader.getRealLocation();
	        // Read before building, like the two Location values.
	        int radius = locationloader.getRadius();
			
			StringBuilder sb = new StringBuilder("");
			sb.append( getApiUrl(application) );
			sb.append("/api/brand/location_guides.xml?");
			sb.append("cid=");
			sb.append(mCid);
			sb.append("&uid=");
			sb.append(DeviceUtil.getUUID(application));
			sb.append("&lat=");
			sb.append(myLocation.getLatitude());
			sb.append("&lng=");
			sb.append(myLocation.getLongitude());
			
			if( realLocation != null ) {
				sb.append("&user_lat=");
				sb.append( realLocation.getLatitude() );
				sb.append("&user_lng=");
				sb.append( realLocation.getLongitude() );
			}
			else {
				sb.append("&user_lat=");
				sb.append( myLocation.getLatitude() );
				sb.append("&user_lng=");
				sb.append( myLocation.getLongitude() );
			}
			
			sb.append("&radius=");
			sb.append(radius);
			sb.append("&locale=");
			sb.append(locale);
			
			//miles for english, km otherwise
			sb.append("&units=");
			// Miles only when locale equals "en" exactly; a null locale throws.
			sb.append(locale.contentEquals("en") ? "mi" : "km");
			
			/////////PAGINATION support////////
			sb.append("&page=");
			// page is passed through unchanged, with no lower bound checked.
			sb.append(page);
			sb.append("&per_page=");
			sb.append(10);
			/////////PAGINATION support////////
			
			return sb.toString();
		}
		
		/**
		 * City-filtered guides with the same paging, and no radius or units.
		 */
		public static String composeLocationGuidesUrl(Application application, String mCid, String locale, int page, String[] mCities) {	
			LocationLoader locationloader = LocationLoader.getInstance(application);
			Location myLocation = locationloader.getCurrentLocation();
	        Location realLocation = locationloader.getRealLocation();
			
			StringBuilder sb = new StringBuilder("");
			sb.append( getApiUrl(application) );
			sb.append("/api/brand/location_guides.xml?");
			sb.append("cid=");
			sb.append(mCid);
			sb.append("&uid=");
			sb.append(DeviceUtil.getUUID(application));
			sb.append("&lat=");
			sb.append(myLocation.getLatitude());
			sb.append("&lng=");
			sb.append(myLocation.getLongitude());
			
			if( realLocation != null ) {
				sb.append("&user_lat=");
				sb.append( realLocation.getLatitude() );
				sb.append("&user_lng=");
				sb.append( realLocation.getLongitude() );
			}
			else {
				sb.append("&user_lat=");
				sb.append( myLocation.getLatitude() );
				sb.append("&user_lng=");
				sb.append( myLocation.getLongitude() );
			}
			sb.append("&locale=");
			sb.append(locale);
			
			/////////PAGINATION support////////
			sb.append("&page=");
			sb.append(page);
			sb.append("&per_page=");
			sb.append(10);
			/////////PAGINATION support////////
			
			//city names
			try {
				// Cities are appended last, after the paging parameters.
				sb.append("&cities=");

				int len=mCities.length;
				for( int i=0 ; i<len ;i++) {
					if( i == len-1 ){ 
						sb.append( URLEncoder.encode(mCities[i], "UTF-8") );	
					}	
					else{					
						sb.append( URLEncoder.encode(mCities[i], "UTF-8") +"," );
					}
				}				
			} catch (UnsupportedEncodingException e) {
				e.printStackTrace();	
			}
			
			
			return sb.toString();
		}
		
		
		
		
		
		/**
		 * Uses the offer_activities endpoint, adding radius, locale and units to the location
		 * parameters.
		 */
		public static String composeNewsEventsUrl(Application application, String mCid, String locale) {	
			LocationLoader locationloader = LocationLoader.getInstance(application);
			Location myLocation = locationloader.getCurrentLocation();
	        Location realLocation = locationloader.getRealLocation();
	        // Radius comes from the loader at call time, so a change there shows up in the next
	        // URL built.
	        int radius = locationloader.getRadius();
			
			StringBuilder sb = new StringBuilder("");
			sb.append( getApiUrl(application) );
			sb.append("/api/brand/offer_activities.xml?");
			sb.append("cid=");
			sb.append(mCid);
			sb.append("&uid=");
			sb.append(DeviceUtil.getUUID(application));
			sb.append("&lat=");
			sb.append(myLocation.getLatitude());
			sb.append("&lng=");
			sb.append(myLocation.getLongitude());
			
			if( realLocation != null ) {
				sb.append("&user_lat=");
				sb.append( realLocation.getLatitude() );
				sb.append("&user_lng=");
				sb.append( realLocation.getLongitude() );
			}
			else {
				sb.append("&user_lat=");
				sb.append( myLocation.getLatitude() );
				sb.append("&user_lng=");
				sb.append( myLocation.getLongitude() );
			}
			
			sb.append("&radius=");
			sb.append(radius);
			sb.append("&locale=");
			sb.append(locale);
			
			//miles for english, km otherwise
			sb.append("&units=");
			// Exact "en" match selects mi; a null locale throws here.
			sb.append(locale.contentEquals("en") ? "mi" : "km");
			
			return sb.toString();
		}

		/**
		 * City-filtered offer_activities request, with no radius or units.
		 */
		public static String composeNewsEventsUrl(Application application, String mCid, String locale, String[] mCities) {	
			LocationLoader locationloader = LocationLoader.getInstance(application);
			Location myLocation = locationloader.getCurrentLocation();
	        Location realLocation = locationloader.getRealLocation();
			
			StringBuilder sb = new StringBuilder("");
			sb.append( getApiUrl(application) );
			sb.append("/api/brand/offer_activities.xml?");
			sb.append("cid=");
			sb.append(mCid);
			sb.append("&uid=");
			sb.append(DeviceUtil.getUUID(application));
			sb.append("&lat=");
			sb.append(myLocation.getLatitude());
			sb.append("&lng=");
			sb.append(myLocation.getLongitude());
			
			if( realLocation != null ) {
				sb.append("&user_lat=");
				sb.append( realLocation.getLatitude() );
				sb.append("&user_lng=");
				sb.append( realLocation.getLongitude() );
			}
			else {
				sb.append("&user_lat=");
				sb.append( myLocation.getLatitude() );
				sb.append("&user_lng=");
				sb.append( myLocation.getLongitude() );
			}
			
			sb.append("&locale=");
			sb.append(locale);
			
			try {
				// Same encoding and joining as the other city lists; an empty array leaves the
				// value blank.
				sb.append("&cities=");

				int len=mCities.length;
				for( int i=0 ; i<len ;i++) {
					if( i == len-1 ) 
						sb.append( URLEncoder.encode(mCities[i], "UTF-8") );	
					else			
						sb.append( URLEncoder.encode(mCities[i], "UTF-8") +"," );
				}				
			} catch (UnsupportedEncodingException e) {
				e.printStackTrace();	
			}
			
			
			return sb.toString();
		}
	
	
	
	
	
	
	/**
	 * Category list request with radius, locale and units. Unlike most builders here, it sends no
	 * uid.
	 */
	public static String composeCategoriesUrl(Application application, String mCid, String locale ) {	
		LocationLoader locationloader = LocationLoader.getInstance(application);
		Location myLocation = locationloader.getCurrentLocation();
        Location realLocation = locationloader.getRealLocation();
        int radius = locationloader.getRadius();
		
		StringBuffer sb = new StringBuffer();
		sb.append( getApiUrl(application) );
		sb.append("/api/brand/categories.xml?");
		sb.append("cid=");
		sb.append(mCid);
		sb.append("&lat=");
		sb.append(myLocation.getLatitude());
		sb.append("&lng=");
		sb.append(myLocation.getLongitude());
		sb.append("&radius=");
		sb.append(radius);
		sb.append("&locale=");
		sb.append(locale);
		
		//miles for english, km otherwise
		sb.append("&units=");
		// Units are appended before the user coordinates here; the parameter set is what matters,
		// not the order.
		sb.append(locale.contentEquals("en") ? "mi" : "km");
		
		if( realLocation != null ) {
			sb.append("&user_lat=");
			sb.append( realLocation.getLatitude() );
			sb.append("&user_lng=");
			sb.append( realLocation.getLongitude() );
		}
		else {
			sb.append("&user_lat=");
			sb.append( myLocation.getLatitude() );
			sb.append("&user_lng=");
			sb.append( myLocation.getLongitude() );
		}
		
		// The logged text is the same string that is returned.
		Log.d(TAG,"@ composeCategoriesUrl " + sb.toString());
		return sb.toString();
	}
	
	/**
	 * City-filtered categories: no uid, radius or units, and the company id comes in as cid.
	 */
	public static String composeCategoriesUrl(Application application, String cid, String locale, String[] mCities) {	
		LocationLoader locationloader = LocationLoader.getInstance(application);
		Location myLocation = locationloader.getCurrentLocation();
        Location realLocation = locationloader.getRealLocation();
		
		StringBuffer sb = new StringBuffer();
		sb.append( getApiUrl(application) );
		sb.append("/api/brand/categories.xml?");
		sb.append("cid=");
		sb.append(cid);
		sb.append("&locale=");
		sb.append(locale);
		
		sb.append("&lat=");
		sb.append(myLocation.getLatitude());
		sb.append("&lng=");
		sb.append(myLocation.getLongitude());

		if( realLocation != null ) {
			sb.append("&user_lat=");
			sb.append( realLocation.getLatitude() );
			sb.append("&user_lng=");
			sb.append( realLocation.getLongitude() );
		}
		else {
			sb.append("&user_lat=");
			sb.append( myLocation.getLatitude() );
			sb.append("&user_lng=");
			sb.append( myLocation.getLongitude() );
		}
		
		
		
		try {
			// A null mCities throws a NullPointerException before the loop, and that exception is
			// not caught.
			sb.append("&cities=");

			int len=mCities.length;
			for( int i=0 ; i<len ;i++) {
				if( i == len-1 ) 
					sb.append( URLEncoder.encode(mCities[i], "UTF-8") );	
				else			
					sb.append( URLEncoder.encode(mCities[i], "UTF-8") +"," );
			}				
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();	
		}
		
		Log.d(TAG,"@ composeCategoriesUrl " + sb.toString());
		return sb.toString();
	}
	
	/**
	 * Time-limited deals: cat is fixed at 1 and includedetails at false, with 20 results per page.
	 */
	public static String composeTimeLimitedDealsUrl(Application application, String mCid, String locale, int page) {	
		LocationLoader locationloader = LocationLoader.getInstance(application);
		Location myLocation = locationloader.getCurrentLocation();
        Location realLocation = locationloader.getRealLocation();
        
        int radius = locationloader.getRadius();
		
		StringBuffer sb = new StringBuffer();
		sb.append( getApiUrl(application) );
		sb.append("/api/brand/offer_coupons/time_limited.xml?");
		sb.append("cat=");
		sb.append(1); //time-limited deals
		sb.append("&cid=");
		sb.append(mCid);
		sb.append("&lat=");
		sb.append(myLocation.getLatitude());
		sb.append("&lng=");
		sb.append(myLocation.getLongitude());
		sb.append("&radius=");
		sb.append(radius);
		sb.append("&includedetails=");
		sb.append("false");
		
		sb.append("&uid=");
		sb.append(DeviceUtil.getUUID(application));
		
		// locale is optional here. When it is null, the locale parameter is left out instead of
		// being written as "null".
		if(locale != null) {
			sb.append("&locale=");
			sb.append(locale);
		}
		
		if( realLocation != null ) {
			sb.append("&user_lat=");
			sb.append( realLocation.getLatitude() );
			sb.append("&user_lng=");
			sb.append( realLocation.getLongitude() );
		}
		else {
			sb.append("&user_lat=");
			sb.append( myLocation.getLatitude() );
			sb.append("&user_lng=");
			sb.append( myLocation.getLongitude() );
		}
		sb.append("&units=");
		// "en".equals tolerates a null locale and then yields km, so this builder accepts null
		// where the contentEquals builders throw.
		sb.append("en".equals(locale) ? "mi" : "km");
		
		/////////PAGINATION support////////
		sb.append("&page=");
		sb.append(page);
		sb.append("&per_page=");
		// 20 per page here, against 10 for the offers list.
		sb.append(20);
		/////////PAGINATION support////////
		
		Log.d(TAG,"@ composeTimeLimitedDealsUrl " + sb.toString());
		return sb.toString();
	}

	/**
	 * City-filtered time-limited deals: same fixed cat, details and page size, but no radius or
	 * units.
	 */
	public static String composeTimeLimitedDealsUrl(Application application, String mCid, String locale, int page, String[] mCities) {	
		LocationLoader locationloader = LocationLoader.getInstance(application);
		Location myLocation = locationloader.getCurrentLocation();
        Location realLocation = locationloader.getRealLocation();
		
		StringBuffer sb = new StringBuffer();
		sb.append( getApiUrl(application) );
		sb.append("/api/brand/offer_coupons/time_limited.xml?");
		sb.append("cat=");
		sb.append(1); //time-limited deals
		sb.append("&cid=");
		sb.append(mCid);
		sb.append("&includedetails=");
		sb.append("false");
		
		sb.append("&uid=");
		sb.append(DeviceUtil.getUUID(application));
		
		// A null locale skips the parameter, and this overload never calls a method on locale, so
		// null is accepted.
		if(locale != null) {
			sb.append("&locale=");
			sb.append(locale);
		}
		
		sb.append("&lat=");
		sb.append(myLocation.getLatitude());
		sb.append("&lng=");
		sb.append(myLocation.getLongitude());
		
		if( realLocation != null ) {
			sb.append("&user_lat=");
			sb.append( realLocation.getLatitude() );
			sb.append("&user_lng=");
			sb.append( realLocation.getLongitude() );
		}
		else {
			sb.append("&user_lat=");
			sb.append( myLocation.getLatitude() );
			sb.append("&user_lng=");
			sb.append( myLocation.getLongitude() );
		}
		
		/////////PAGINATION support////////
		sb.append("&page=");
		sb.append(page);
		sb.append("&per_page=");
		sb.append(20);
		/////////PAGINATION support////////
		
		//city names
		try {
			// Cities are added after paging, encoded one by one and comma-joined.
			sb.append("&cities=");

			int len=mCities.length;
			for( int i=0 ; i<len ;i++) {
				if( i == len-1 )
					sb.append( URLEncoder.encode(mCities[i], "UTF-8") );	
				else
					sb.append( URLEncoder.encode(mCities[i], "UTF-8") +"," );
			}				
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();	
		}
		
		Log.d(TAG,"@ composeTimeLimitedDealsUrl " + sb.toString());
		return sb.toString();
	}

	
	/**
	 * General offer list: cat is fixed at 0 and includedetails is sent as the boolean true, which
	 * prints as "true".
	 */
	public static String composeOffersUrl(Application application, String mCid, String locale, int page ) {	
		LocationLoader locationloader = LocationLoader.getInstance(application);
		Location myLocation = locationloader.getCurrentLocation();
        Location realLocation = locationloader.getRealLocation();
        int radius = locationloader.getRadius();
		
		StringBuffer sb = new StringBuffer();
		sb.append( getApiUrl(application) );
		sb.append("/api/brand/offer_coupons.xml?");
		sb.append("cat=");
		sb.append( 0 );
		sb.append("&cid=");
		sb.append(mCid);
		sb.append("&lat=");
		sb.append(myLocation.getLatitude());
		sb.append("&lng=");
		sb.append(myLocation.getLongitude());
		sb.append("&radius=");
		sb.append(radius);
		sb.append("&includedetails=");
		sb.append(true);
		
		sb.append("&uid=");
		sb.append(DeviceUtil.getUUID(application));
		
		// Optional locale, as in the time-limited builder.
		if(locale != null) {
			sb.append("&locale=");
			sb.append(locale);
		}
		
		if( realLocation != null ) {
			sb.append("&user_lat=");
			sb.append( realLocation.getLatitude() );
			sb.append("&user_lng=");
			sb.append( realLocation.getLongitude() );
		}
		else {
			sb.append("&user_lat=");
			sb.append( myLocation.getLatitude() );
			sb.append("&user_lng=");
			sb.append( myLocation.getLongitude() );
		}
		sb.append("&units=");
		// Null-tolerant comparison: null or any value other than "en" gives km.
		sb.append("en".equals(locale) ? "mi" : "km");
		
		/////////PAGINATION support////////
		sb.append("&page=");
		sb.append(page);
		sb.append("&per_page=");
		// Fixed at 10 results per page.
		sb.append(10);
		/////////PAGINATION support////////
		
		Log.d(TAG,"@ composeOffersUrl " + sb.toString());
		return sb.toString();
	}

	/**
	 * City-filtered offers: cat 0, details included, 10 per page, no radius or units.
	 */
	public static String composeOffersUrl(Application application, String mCid, String locale, int page, String[] mCities) {	
		LocationLoader locationloader = LocationLoader.getInstance(application);
		Location myLocation = locationloader.getCurrentLocation();
        Location realLocation = locationloader.getRealLocation();
		
		StringBuffer sb = new StringBuffer();
		sb.append( getApiUrl(application) );
		sb.append("/api/brand/offer_coupons.xml?");
		sb.append("cat=");
		sb.append( 0 );
		sb.append("&cid=");
		sb.append(mCid);
		sb.append("&includedetails=");
		sb.append(true);
		
		sb.append("&uid=");
		sb.append(DeviceUtil.getUUID(application));
		
		// Skips locale when it is null, and nothing below dereferences it.
		if(locale != null) {
			sb.append("&locale=");
			sb.append(locale);
		}
		
		sb.append("&lat=");
		sb.append(myLocation.getLatitude());
		sb.append("&lng=");
		sb.append(myLocation.getLongitude());
		
		if( realLocation != null ) {
			sb.append("&user_lat=");
			sb.append( realLocation.getLatitude() );
			sb.append("&user_lng=");
			sb.append( realLocation.getLongitude() );
		}
		else {
			sb.append("&user_lat=");
			sb.append( myLocation.getLatitude() );
			sb.append("&user_lng=");
			sb.append( myLocation.getLongitude() );
		}
		
		/////////PAGINATION support////////
		sb.append("&page=");
		sb.append(page);
		sb.append("&per_page=");
		sb.append(10);
		/////////PAGINATION support////////
		
		//city names
		try {
			// Same per-name encoding; a null array is not caught.
			sb.append("&cities=");

			int len=mCities.length;
			for( int i=0 ; i<len ;i++) {
				if( i == len-1 )
					sb.append( URLEncoder.encode(mCities[i], "UTF-8") );	
				else
					sb.append( URLEncoder.encode(mCities[i], "UTF-8") +"," );
			}				
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();	
		}
		
		Log.d(TAG,"@ composeOffersUrl " + sb.toString());
		return sb.toString();
	}
	
	
	
	
	/**
	 * Single offer: its id goes into the path and its category id into cat, so offer must be
	 * non-null. No radius, locale or units are sent.
	 */
	public static String composeOfferUrl(Application application, Offer offer, String mCid) {	
		LocationLoader locationloader = LocationLoader.getInstance(application);
		Location myLocation = locationloader.getCurrentLocation();
        Location realLocation = locationloader.getRealLocation();
		
		StringBuffer sb = new StringBuffer();
		sb.append( getApiUrl(application) );
		// Joined to the root as written, with no separator added.
		sb.append("api/brand/offer_coupons/");
		sb.append( offer.getId() );
		sb.append(".xml?");
		sb.append("&cid=");
		sb.append(mCid);
		
		sb.append("&cat=");
		sb.append(offer.getCategory_id());
		
		sb.append("&uid=");
		sb.append(DeviceUtil.getUUID(application));
		
		// nodetails is always sent as true.
		sb.append("&nodetails=");
		sb.append(true);
		
		sb.append("&lat=");
		sb.append(myLocation.getLatitude());
		sb.append("&lng=");
		sb.append(myLocation.getLongitude());
		
		if( realLocation != null ) {
			sb.append("&user_lat=");
			sb.append( realLocation.getLatitude() );
			sb.append("&user_lng=");
			sb.append( realLocation.getLongitude() );
		}
		else {
			sb.append("&user_lat=");
			sb.append( myLocation.getLatitude() );
			sb.append("&user_lng=");
			sb.append( myLocation.getLongitude() );
		}
		
		Log.d(TAG,"@ composeOfferUrl " + sb.toString());
		return sb.toString();
	}
	
	/**
	 * One store location by id, with cat fixed at 0 and timed fixed at 1. The float price prints
	 * as Java formats it, so 0.5f becomes "0.5".
	 */
	public static String composeLocationUrl(Application application, int offerLocationId, String mCid, float click_price) {	
		LocationLoader locationloader = LocationLoader.getInstance(application);
		Location myLocation = locationloader.getCurrentLocation();
        Location realLocation = locationloader.getRealLocation();
        // Radius is read from the loader alongside the two locations.
        int radius = locationloader.getRadius();
		
		StringBuffer sb = new StringBuffer();
		sb.append( getApiUrl(application) );
		sb.append("/api/brand/location_stores/");
		sb.append( offerLocationId );
		sb.append(".xml?");
		sb.append("cat=");
		sb.append(0);
		sb.append("&cid=");
		sb.append(mCid);
		sb.append("&lat=");
		sb.append(myLocation.getLatitude());
		sb.append("&lng=");
		sb.append(myLocation.getLongitude());
		sb.append("&radius=");
		sb.append(radius);
		sb.append("&price=");
		// Float formatting can use exponent form for very small or very large values, for example
		// 1.0E-4.
		sb.append(click_price);
		
		sb.append("&uid=");
		sb.append(DeviceUtil.getUUID(application));
		
		sb.append("&timed=");
		// timed is always 1 in both overloads of this builder.
		sb.append(1);
		
		if( realLocation != null ) {
			sb.append("&user_lat=");
			sb.append( realLocation.getLatitude() );
			sb.append("&user_lng=");
			sb.append( realLocation.getLongitude() );
		}
		else {
			sb.append("&user_lat=");
			sb.append( myLocation.getLatitude() );
			sb.append("&user_lng=");
			sb.append( myLocation.getLongitude() );
		}
		
		Log.d(TAG,"@ composeLocationUrl " + sb.toString());
		return sb.toString();
	}
	
	/**
	 * Same as the overload above, except the caller picks cat instead of the fixed 0.
	 */
	public static String composeLocationUrl(Application application, int offerLocationId, String mCid, int cat, float click_price) {	
		LocationLoader locationloader = LocationLoader.getInstance(application);
		Location myLocation = locationloader.getCurrentLocation();
        Location realLocation = locationloader.getRealLocation();
        int radius = locationloader.getRadius();
		
		StringBuffer sb = new StringBuffer();
		sb.append( getApiUrl(application) );
		sb.append("/api/brand/location_stores/");
		sb.append( offerLocationId );
		sb.append(".xml?");
		sb.append("cat=");
		sb.append( cat );
		sb.append("&cid=");
		sb.append(mCid);
		sb.append("&lat=");
		sb.append(myLocation.getLatitude());
		sb.append("&lng=");
		sb.append(myLocation.getLongitude());
		sb.append("&radius=");
		sb.append(radius);
		sb.append("&price=");
		sb.append(click_price);
		
		sb.append("&uid=");
		sb.append(DeviceUtil.getUUID(application));
		
		sb.append("&timed=");
		sb.append(1);
		
		if( realLocation != null ) {
			sb.append("&user_lat=");
			sb.append( realLocation.getLatitude() );
			sb.append("&user_lng=");
			sb.append( realLocation.getLongitude() );
		}
		else {
			sb.append("&user_lat=");
			sb.append( myLocation.getLatitude() );
			sb.append("&user_lng=");
			sb.append( myLocation.getLongitude() );
		}
		
		Log.d(TAG,"@ composeLocationUrl " + sb.toString());
		return sb.toString();
	}
	
	/**
	 * Store list for one category and page, 10 per page. locale is used only to pick units and is
	 * not sent as a parameter.
	 */
	public static String composeLocationsUrl(Application application, String mCid, int offerCategoryId, int page, String locale, boolean showDetails) {	
		LocationLoader locationloader = LocationLoader.getInstance(application);
		Location myLocation = locationloader.getCurrentLocation();
        Location realLocation = locationloader.getRealLocation();
        int radius = locationloader.getRadius();
		
		StringBuffer sb = new StringBuffer();
		sb.append( getApiUrl(application) );
		sb.append("/api/brand/location_stores.xml?");
	
		sb.append("cat=");
		sb.append(offerCategoryId);
		sb.append("&cid=");
		sb.append(mCid);
		
		sb.append("&lat=");
		sb.append(myLocation.getLatitude());
		sb.append("&lng=");
		sb.append(myLocation.getLongitude());
		sb.append("&radius=");
		sb.append(radius);
		sb.append("&includedetails=");
		// The boolean prints as "true" or "false".
		sb.append(showDetails);
		
		sb.append("&uid=");
		sb.append(DeviceUtil.getUUID(application));
		
		if( realLocation != null ) {
			sb.append("&user_lat=");
			sb.append( realLocation.getLatitude() );
			sb.append("&user_lng=");
			sb.append( realLocation.getLongitude() );
		}
		else {
			sb.append("&user_lat=");
			sb.append( myLocation.getLatitude() );
			sb.append("&user_lng=");
			sb.append( myLocation.getLongitude() );
		}
		sb.append("&units=");
		// locale must be non-null, since contentEquals is called on it; only an exact "en" gives
		// mi.
		sb.append(locale.contentEquals("en") ? "mi" : "km");
		
		/////////PAGINATION support////////
		sb.append("&page=");
		sb.append(page);
		sb.append("&per_page=");
		// Page size is fixed at 10; only the page number comes from the caller.
		sb.append(10);
		/////////PAGINATION support////////
		
		Log.d(TAG,"@ composeLocationUrl " + sb.toString());
		return sb.toString();
	}

	/**
	 * City-filtered store list: includedetails from showDetails, 10 per page, and no radius or
	 * units.
	 */
	public static String composeLocationsUrl(Application application, String mCid, int offerCategoryId, int page, String locale, boolean showDetails, String[] mCities) {	
		LocationLoader locationloader = LocationLoader.getInstance(application);
		Location myLocation = locationloader.getCurrentLocation();
        Location realLocation = locationloader.getRealLocation();
		
		StringBuffer sb = new StringBuffer();
		sb.append( getApiUrl(application) );
		sb.append("/api/brand/location_stores.xml?");
	
		sb.append("cat=");
		sb.append(offerCategoryId);
		sb.append("&cid=");
		sb.append(mCid);
		
		sb.append("&includedetails=");
		sb.append(showDetails);
		
		sb.append("&uid=");
		sb.append(DeviceUtil.getUUID(application));
		
		sb.append("&lat=");
		sb.append(myLocation.getLatitude());
		sb.append("&lng=");
		sb.append(myLocation.getLongitude());
		
		if( realLocation != null ) {
			sb.append("&user_lat=");
			sb.append( realLocation.getLatitude() );
			sb.append("&user_lng=");
			sb.append( realLocation.getLongitude() );
		}
		else {
			sb.append("&user_lat=");
			sb.append( myLocation.getLatitude() );
			sb.append("&user_lng=");
			sb.append( myLocation.getLongitude() );
		}
		
		/////////PAGINATION support////////
		sb.append("&page=");
		sb.append(page);
		sb.append("&per_page=");
		sb.append(10);
		/////////PAGINATION support////////
		
		//city names
		try {
			// Encoding and joining match the other city lists; an empty array gives a blank value.
			sb.append("&cities=");

			int len=mCities.length;
			for( int i=0 ; i<len ;i++) {
				if( i == len-1 )
					sb.append( URLEncoder.encode(mCities[i], "UTF-8") );	
				else
					sb.append( URLEncoder.encode(mCities[i], "UTF-8") +"," );
			}				
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();	
		}
		
		Log.d(TAG,"@ composeLocationUrl " + sb.toString());
		return sb.toString();
	}

	
	/**
	 * Local buzz search: cat is fixed at 3 and keyword is appended without URL encoding, so any
	 * spaces or ampersands in it reach the URL raw. locale only selects units.
	 */
	public static String composeLocalBuzzUrl(Application application, String keyword, String mCid, boolean showDetails, int page, String locale) {	
		LocationLoader locationloader = LocationLoader.getInstance(application);
		Location myLocation = locationloader.getCurrentLocation();
        Location realLocation = locationloader.getRealLocation();
        // Captured with the locations, before the buffer is filled.
        int radius = locationloader.getRadius();
		
		StringBuffer sb = new StringBuffer();
		sb.append( getApiUrl(application) );
		sb.append("/api/brand/location_stores/local_buzz.xml?");
		sb.append("cid=");
		sb.append(mCid);
		sb.append("&lat=");
		sb.append(myLocation.getLatitude());
		sb.append("&lng=");
		sb.append(myLocation.getLongitude());
		sb.append("&radius=");
		sb.append(radius);
		sb.append("&keyword=");
		sb.append(keyword);
		sb.append("&cat=");
		// The category number is fixed here and not taken from the caller.
		sb.append( 3 );

		sb.append("&uid=");
		sb.append(DeviceUtil.getUUID(application));
		
		sb.append("&includedetails=");
		sb.append(showDetails);
		
		if( realLocation != null ) {
			sb.append("&user_lat=");
			sb.append( realLocation.getLatitude() );
			sb.append("&user_lng=");
			sb.append( realLocation.getLongitude() );
		}
		else {
			sb.append("&user_lat=");
			sb.append( myLocation.getLatitude() );
			sb.append("&user_lng=");
			sb.append( myLocation.getLongitude() );
		}
		sb.append("&units=");
		// A null locale throws here; only an exact "en" gives mi.
		sb.append(locale.contentEquals("en") ? "mi" : "km");
		
		/////////PAGINATION support////////
		sb.append("&page=");
		sb.append(page);
		sb.append("&per_page=");
		sb.append(10);
		/////////PAGINATION support////////

		Log.d(TAG,"@ composeLocalBuzzUrl " + sb.toString());
		return sb.toString();
	}

	/**
	 * Favorites lookup by ids. Page and page size both come from the caller, and no radius or
	 * units are sent.
	 */
	public static String composeFavoriteOffersUrl(
			Application application, Object[] fids, 
			String mCid, String locale, int page, int resultsPerPage) {
		
		StringBuffer sb = new StringBuffer();
		LocationLoader locationloader = LocationLoader.getInstance(application);
		Location myLocation = locationloader.getCurrentLocation();
        Location realLocation = locationloader.getRealLocation();

		sb.append( getApiUrl(application) );
		sb.append("/api/brand/offer_coupons/favorites.xml?");
		// Each id is written with its toString, so {12, 34, 5} becomes "ids=12_34_5". An empty
		// array leaves "ids=" followed directly by "&lat=", and a null array throws at
		// fids.length.
		sb.append("ids="); //ids joined with '_'
		
		int len = fids.length;
		for( int i=0 ; i<len ; i++ ) {
			// The last id gets no trailing underscore, so there is exactly one separator between
			// neighbours.
			if( i == len-1 )
				sb.append(fids[i]);
			else
				sb.append(fids[i]+"_") ;
		}

		sb.append("&lat=");
		sb.append(myLocation.getLatitude());
		sb.append("&lng=");
		sb.append(myLocation.getLongitude());
		
		if( realLocation != null ) {
			sb.append("&user_lat=");
			sb.append( realLocation.getLatitude() );
			sb.append("&user_lng=");
			sb.append( realLocation.getLongitude() );
		}
		else {
			sb.append("&user_lat=");
			sb.append( myLocation.getLatitude() );
			sb.append("&user_lng=");
			sb.append( myLocation.getLongitude() );
		}
		
		sb.append("&uid=");
		sb.append(DeviceUtil.getUUID(application));
		
		sb.append("&cid=");
		sb.append(mCid);
		
		// locale is optional and omitted when null.
		if(locale != null) {
			sb.append("&locale=");
			sb.append(locale);
		}	

		sb.append("&page=");
		sb.append(page);
		
		sb.append("&per_page=");
		// resultsPerPage is passed through unchecked, unlike the fixed page sizes elsewhere.
		sb.append(resultsPerPage);
		
		return sb.toString();
		
	}

	/**
	 * Bare ratings endpoint, with no query string and no location read.
	 */
	public static String composeOfferRatingsUrl(Application application) {
		StringBuffer sb = new StringBuffer();
		sb.append( getApiUrl(application) );
		sb.append("/ratings.xml");
		return sb.toString();
	}
	
	/**
	 * Bare feedback endpoint, with no query string and no location read.
	 */
	public static String composeFeedbackUrl(Application application ) {
		StringBuffer sb = new StringBuffer();
		sb.append( getApiUrl(application) );
		sb.append("/feedbacks.xml");
		return sb.toString();
	}
	
	/**
	 * Bare offer-shares endpoint, with no query string.
	 */
	public static String composeOfferSharesUrl(Application application) {
		StringBuffer sb = new StringBuffer();
		sb.append( getApiUrl(application) );
		sb.append("/offer_shares.xml");
		return sb.toString();
	}

	/**
	 * Same offer_shares path, with locale as the only parameter; a null locale is written as
	 * "null".
	 */
	public static String composeOfferShareRegistrationUrl(Application application, String locale) {
		StringBuffer sb = new StringBuffer();
		sb.append( getApiUrl(application) );
		sb.append("/offer_shares.xml?");
		sb.append("locale=");
		sb.append(locale);
		return sb.toString();
	}
	
	/**
	 * Google Maps directions link from the user's real position to the given destination, returned
	 * as a parsed Uri.
	 */
	public static Uri composeMapDirectionsUrl(Application application,
			float mLatToGoto, float mLonToGoto) throws URISyntaxException {
		
		LocationLoader locationloader = LocationLoader.getInstance(application);
        // Only the real location is used, with no fallback to the current one, so getRealLocation
        // must be non-null or the next line throws a NullPointerException.
        Location realLocation = locationloader.getRealLocation();
		
		double user_lat = realLocation.getLatitude();
		double user_lng = realLocation.getLongitude();
		
		StringBuffer sb = new StringBuffer();
		sb.append("http://maps.google.com/maps?");
		sb.append("saddr=");
		sb.append(user_lat);
		// A raw comma separates latitude and longitude, so a start of 1.5, 2.5 gives
		// saddr=1.5,2.5.
		sb.append(',');
		sb.append(user_lng);
		sb.append("&daddr=");
		// The destination is given as floats, so it prints with float precision, while the start
		// prints as a double.
		sb.append(mLatToGoto);
		sb.append(',');
		sb.append(mLonToGoto);
		
		Log.d(TAG,"@ composeMapDirectionsUrl: " + sb.toString());
		return Uri.parse(sb.toString());
	}
}
