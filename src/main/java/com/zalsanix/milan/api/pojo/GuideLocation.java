/*
 * Holds one city guide place as parsed from the feed, with its address, coordinates, update time
 * and a list of picture URLs. Most text fields start as empty strings, so their getters give ""
 * until a setter stores something else. _id, _icon_url, _address2 and the other address parts
 * start as null. The update time arrives as feed text and is kept as a Date, null when it cannot
 * be parsed. Clone copies the picture list, and the Parcel form writes every field in a fixed
 * order that CREATOR reads back.
 */
package com.zalsanix.milan.api.pojo;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;
import java.util.Date;

/**
 * A place of the city guide with its pictures.
 */
public class GuideLocation implements Parcelable, Cloneable {

	private String _id;
	private String _name = "";
	private String _description = "";
	private String _phone_number = "";
	private String _icon_url;
	private float _lat;
	private float _lng;
	private String _url = "";
	private String _address1 = "";
	private String _address2;
	private String _city;
	private String _state;
	private String _zip;
	private String _country;
	private Date _updated_at;
	private float _distance;
	/**
	 * Starts empty rather than null, so callers can add to or iterate get_location_images()
	 * without a check, unless set_location_images(null) was called.
	 */
	private ArrayList<String> _location_images = new ArrayList<String>();

	public GuideLocation() {
	}

	public void set_id(String _id) {
		this._id = _id;
	}

	public String get_name() {
		return _name;
	}

	public void set_name(String _name) {
		this._name = _name;
	}

	/**
	 * The feed has no title of its own: a guide location is titled by its name.
	 */
	public String getTitle() {
		return _name;
	}

	public String get_description() {
		return _description;
	}

	public void set_description(String _description) {
		this._description = _description;
	}

	public String get_phone_number() {
		return _phone_number;
	}

	public void set_phone_number(String _phone_number) {
		this._phone_number = _phone_number;
	}

	public String get_icon_url() {
		return _icon_url;
	}

	public void set_icon_url(String _icon_url) {
		this._icon_url = _icon_url;
	}

	public float get_lat() {
		return _lat;
	}

	/**
	 * Unlike the string setters of Loc, the coordinates arrive here already as floats, so no
	 * parsing or 0 fallback happens.
	 */
	public void set_lat(float _lat) {
		this._lat = _lat;
	}

	public float get_lng() {
		return _lng;
	}

	public void set_lng(float _lng) {
		this._lng = _lng;
	}

	public String get_url() {
		return _url;
	}

	public void set_url(String _url) {
		this._url = _url;
	}

	public String get_address1() {
		return _address1;
	}

	public void set_address1(String _address1) {
		this._address1 = _address1;
	}

	public void set_address2(String _address2) {
		this._address2 = _address2;
	}

	public String get_city() {
		return _city;
	}

	public void set_city(String _city) {
		this._city = _city;
	}

	public String get_state() {
		return _state;
	}

	public void set_state(String _state) {
		this._state = _state;
	}

	public String get_zip() {
		return _zip;
	}

	public void set_zip(String _zip) {
		this._zip = _zip;
	}

	public void set_country(String _country) {
		this._country = _country;
	}

	public Date get_updated_at() {
		return _updated_at;
	}

	public void set_updated_at(String _updated_at) {
		// Missing or unparseable text leaves _updated_at null, which writeDate then encodes as -1.
		this._updated_at = FeedValues.toDate(_updated_at);
	}

	public void set_distance(float _distance) {
		this._distance = _distance;
	}

	public ArrayList<String> get_location_images() {
		return _location_images;
	}

	public void set_location_images(ArrayList<String> _location_images) {
		// Stores the given list itself, so later changes the caller makes to that list show
		// through get_location_images.
		this._location_images = _location_images;
	}

	@Override
	public GuideLocation clone() {
		try {
			GuideLocation copy = (GuideLocation) super.clone();
			// Strings are immutable, so copying the list is enough to make the copy's picture list
			// independent of the original.
			copy._location_images = new ArrayList<String>(_location_images);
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
		out.writeString(_id);
		out.writeString(_name);
		out.writeString(_description);
		out.writeString(_phone_number);
		out.writeString(_icon_url);
		out.writeFloat(_lat);
		out.writeFloat(_lng);
		out.writeString(_url);
		out.writeString(_address1);
		out.writeString(_address2);
		out.writeString(_city);
		out.writeString(_state);
		out.writeString(_zip);
		out.writeString(_country);
		FeedValues.writeDate(out, _updated_at);
		out.writeFloat(_distance);
		// Fields are written in declaration order. createFromParcel must read the same types in
		// the same order, so a new field needs a line in both.
		out.writeStringList(_location_images);
	}

	public static final Parcelable.Creator<GuideLocation> CREATOR = new Parcelable.Creator<GuideLocation>() {
		public GuideLocation createFromParcel(Parcel in) {
			GuideLocation location = new GuideLocation();
			location._id = in.readString();
			location._name = in.readString();
			location._description = in.readString();
			location._phone_number = in.readString();
			location._icon_url = in.readString();
			location._lat = in.readFloat();
			location._lng = in.readFloat();
			location._url = in.readString();
			location._address1 = in.readString();
			location._address2 = in.readString();
			location._city = in.readString();
			location._state = in.readString();
			location._zip = in.readString();
			location._country = in.readString();
			location._updated_at = FeedValues.readDate(in);
			location._distance = in.readFloat();
			// createStringArrayList takes back the list written by writeStringList, replacing the
			// default empty list.
			location._location_images = in.createStringArrayList();
			return location;
		}

		public GuideLocation[] newArray(int size) {
			return new GuideLocation[size];
		}
	};
}
