/*
 * Holds one store location parsed from a feed. Its id and coordinates are parsed from text, the
 * other values stay as strings, and it owns lists of its offers and picture URLs. Its update time
 * is derived from its offers rather than stored, so it changes whenever the offers list does.
 * Clone copies both lists but shares the Offer objects. The Parcel form writes the plain fields
 * first, then nests each Offer through Offer.CREATOR.
 */
package com.zalsanix.milan.api.pojo;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;

/**
 * A store location with its offers and pictures. The parsers append to the live lists.
 */
public class Loc implements Parcelable, Cloneable {

	/**
	 * Parsed by setId(String); text that is not an integer leaves 0.
	 */
	private int id;
	private String name;
	private String description;
	/**
	 * Only this text field starts as an empty string; the others stay null until their setters
	 * run.
	 */
	private String formatted_phone_number = "";
	private float lat;
	private float lng;
	private String url;
	private String address1;
	private String address2;
	private String city;
	private String state;
	private String zip;
	private String country;
	private String click_price;
	private String distance;
	private String icon;
	private String photo;
	private String payment_types;
	private String hours_of_operation;
	private String group;
	/**
	 * Starts empty so getUpdated_at and getOffers work before any offer is parsed. setOffers
	 * replaces the list object itself.
	 */
	private ArrayList<Offer> offers = new ArrayList<Offer>();
	private ArrayList<String> images = new ArrayList<String>();

	public Loc() {
	}

	public int getId() {
		return id;
	}

	public void setId(String id) {
		this.id = FeedValues.toInt(id);
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getDescription() {
		return description;
	}

	public void setDescription(String description) {
		this.description = description;
	}

	public String getFormatted_phone_number() {
		return formatted_phone_number;
	}

	public void setFormatted_phone_number(String formatted_phone_number) {
		this.formatted_phone_number = formatted_phone_number;
	}

	public float getLat() {
		return lat;
	}

	public void setLat(String lat) {
		// For example, "45.46" becomes 45.46f, while empty or missing text becomes 0. If both
		// coordinates fail, the location reads as 0,0.
		this.lat = FeedValues.toFloat(lat);
	}

	public float getLng() {
		return lng;
	}

	public void setLng(String lng) {
		this.lng = FeedValues.toFloat(lng);
	}

	public String getUrl() {
		return url;
	}

	public void setUrl(String url) {
		this.url = url;
	}

	public String getAddress1() {
		return address1;
	}

	public void setAddress1(String address1) {
		this.address1 = address1;
	}

	public void setAddress2(String address2) {
		this.address2 = address2;
	}

	public String getCity() {
		return city;
	}

	public void setCity(String city) {
		this.city = city;
	}

	public String getState() {
		return state;
	}

	public void setState(String state) {
		this.state = state;
	}

	public String getZip() {
		return zip;
	}

	public void setZip(String zip) {
		this.zip = zip;
	}

	public void setCountry(String country) {
		this.country = country;
	}

	public void setClick_price(String click_price) {
		this.click_price = click_price;
	}

	/**
	 * Kept as the feed's text, not parsed into a number.
	 */
	public void setDistance(String distance) {
		this.distance = distance;
	}

	public String getIcon() {
		return icon;
	}

	public void setIcon(String icon) {
		this.icon = icon;
	}

	public String getPhoto() {
		return photo;
	}

	public void setPhoto(String photo) {
		this.photo = photo;
	}

	public String getPayment_types() {
		return payment_types;
	}

	public void setPayment_types(String payment_types) {
		this.payment_types = payment_types;
	}

	public String getHours_of_operation() {
		return hours_of_operation;
	}

	public void setHours_of_operation(String hours_of_operation) {
		this.hours_of_operation = hours_of_operation;
	}

	public void setGroup(String group) {
		this.group = group;
	}

	public ArrayList<Offer> getOffers() {
		return offers;
	}

	public void setOffers(ArrayList<Offer> offers) {
		this.offers = offers;
	}

	public ArrayList<String> getImages() {
		return images;
	}

	public void setImages(ArrayList<String> images) {
		this.images = images;
	}

	/**
	 * The feeds give no update time for a location, so it is that of its newest offer, 0 without
	 * offers. It is compared with Offer.getUpdated_at() to keep cached locations.
	 */
	public long getUpdated_at() {
		// For example, offers updated at 1000 and 3000 ms give 3000. Because the start value is 0,
		// offers that all hold 0 also give 0.
		long updated_at = 0;
		for (Offer offer : offers) {
			// Each Offer already holds its time as milliseconds, with 0 for a missing feed value,
			// so no date parsing happens in this loop.
			updated_at = Math.max(updated_at, offer.getUpdated_at());
		}
		return updated_at;
	}

	@Override
	public Loc clone() {
		try {
			Loc copy = (Loc) super.clone();
			// The copy gets new lists with the same elements. Adding an offer to the copy leaves
			// the original alone, but changes to a shared Offer show in both.
			copy.offers = new ArrayList<Offer>(offers);
			copy.images = new ArrayList<String>(images);
			return copy;
		} catch (CloneNotSupportedException e) {
			throw new AssertionError(e);
		}
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel out, int flags) {
		out.writeInt(id);
		out.writeString(name);
		out.writeString(description);
		out.writeString(formatted_phone_number);
		out.writeFloat(lat);
		out.writeFloat(lng);
		out.writeString(url);
		out.writeString(address1);
		out.writeString(address2);
		out.writeString(city);
		out.writeString(state);
		out.writeString(zip);
		out.writeString(country);
		out.writeString(click_price);
		out.writeString(distance);
		out.writeString(icon);
		out.writeString(photo);
		out.writeString(payment_types);
		out.writeString(hours_of_operation);
		out.writeString(group);
		// Each Offer is written with its own writeToParcel and read back with Offer.CREATOR, so
		// the two orders must match field for field.
		out.writeTypedList(offers);
		out.writeStringList(images);
	}

	public static final Parcelable.Creator<Loc> CREATOR = new Parcelable.Creator<Loc>() {
		public Loc createFromParcel(Parcel in) {
			Loc loc = new Loc();
			loc.id = in.readInt();
			loc.name = in.readString();
			loc.description = in.readString();
			loc.formatted_phone_number = in.readString();
			loc.lat = in.readFloat();
			loc.lng = in.readFloat();
			loc.url = in.readString();
			loc.address1 = in.readString();
			loc.address2 = in.readString();
			loc.city = in.readString();
			loc.state = in.readString();
			loc.zip = in.readString();
			loc.country = in.readString();
			loc.click_price = in.readString();
			loc.distance = in.readString();
			loc.icon = in.readString();
			loc.photo = in.readString();
			loc.payment_types = in.readString();
			loc.hours_of_operation = in.readString();
			loc.group = in.readString();
			// Reads the offers in the order writeTypedList wrote them, before the images, matching
			// writeToParcel.
			loc.offers = in.createTypedArrayList(Offer.CREATOR);
			loc.images = in.createStringArrayList();
			return loc;
		}

		public Loc[] newArray(int size) {
			return new Loc[size];
		}
	};
}
