package com.zalsanix.milan.api.pojo;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * A place where a news event or activity happens.
 */
public class BasicLocation implements Parcelable, Cloneable {

	private String _id;
	private String _name;
	private String _address1;
	private String _address2;
	private String _city;
	private String _state;
	private String _zip;
	private String _country;
	private String _phone_number;
	private String _tz_value;
	private float _lat;
	private float _lng;
	private float _distance;

	public BasicLocation() {
	}

	public void set_id(String _id) {
		this._id = _id;
	}

	public void set_name(String _name) {
		this._name = _name;
	}

	public void set_address1(String _address1) {
		this._address1 = _address1;
	}

	public void set_address2(String _address2) {
		this._address2 = _address2;
	}

	public void set_city(String _city) {
		this._city = _city;
	}

	public void set_state(String _state) {
		this._state = _state;
	}

	public void set_zip(String _zip) {
		this._zip = _zip;
	}

	public void set_country(String _country) {
		this._country = _country;
	}

	public void set_phone_number(String _phone_number) {
		this._phone_number = _phone_number;
	}

	public void set_tz_value(String _tz_value) {
		this._tz_value = _tz_value;
	}

	public float get_lat() {
		return _lat;
	}

	public void set_lat(float _lat) {
		this._lat = _lat;
	}

	public float get_lng() {
		return _lng;
	}

	public void set_lng(float _lng) {
		this._lng = _lng;
	}

	public void set_distance(float _distance) {
		this._distance = _distance;
	}

	@Override
	public BasicLocation clone() {
		try {
			return (BasicLocation) super.clone();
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
		out.writeString(_address1);
		out.writeString(_address2);
		out.writeString(_city);
		out.writeString(_state);
		out.writeString(_zip);
		out.writeString(_country);
		out.writeString(_phone_number);
		out.writeString(_tz_value);
		out.writeFloat(_lat);
		out.writeFloat(_lng);
		out.writeFloat(_distance);
	}

	public static final Parcelable.Creator<BasicLocation> CREATOR = new Parcelable.Creator<BasicLocation>() {
		public BasicLocation createFromParcel(Parcel in) {
			BasicLocation location = new BasicLocation();
			location._id = in.readString();
			location._name = in.readString();
			location._address1 = in.readString();
			location._address2 = in.readString();
			location._city = in.readString();
			location._state = in.readString();
			location._zip = in.readString();
			location._country = in.readString();
			location._phone_number = in.readString();
			location._tz_value = in.readString();
			location._lat = in.readFloat();
			location._lng = in.readFloat();
			location._distance = in.readFloat();
			return location;
		}

		public BasicLocation[] newArray(int size) {
			return new BasicLocation[size];
		}
	};
}
