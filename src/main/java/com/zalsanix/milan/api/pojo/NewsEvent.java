package com.zalsanix.milan.api.pojo;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;
import java.util.Date;

/**
 * A news event or activity with the places where it happens.
 */
public class NewsEvent implements Parcelable, Cloneable {

	private String _id;
	private String _headline;
	private String _subheading;
	private String _details;
	private String _url;
	private String _image_url;
	private String _click_price;
	private String _offer_code;
	private String _updated_at;
	private Date _active_start_date;
	private Date _active_end_date;
	private ArrayList<BasicLocation> _locations = new ArrayList<BasicLocation>();

	public NewsEvent() {
	}

	public void set_id(String _id) {
		this._id = _id;
	}

	public String get_headline() {
		return _headline;
	}

	public void set_headline(String _headline) {
		this._headline = _headline;
	}

	public void set_subheading(String _subheading) {
		this._subheading = _subheading;
	}

	public void set_details(String _details) {
		this._details = _details;
	}

	public void set_url(String _url) {
		this._url = _url;
	}

	public String get_image_url() {
		return _image_url;
	}

	public void set_image_url(String _image_url) {
		this._image_url = _image_url;
	}

	public void set_click_price(String _click_price) {
		this._click_price = _click_price;
	}

	public void set_offer_code(String _offer_code) {
		this._offer_code = _offer_code;
	}

	public void set_updated_at(String _updated_at) {
		this._updated_at = _updated_at;
	}

	public Date get_active_start_date() {
		return _active_start_date;
	}

	public void set_active_start_date(String _active_start_date) {
		this._active_start_date = FeedValues.toDate(_active_start_date);
	}

	public Date get_active_end_date() {
		return _active_end_date;
	}

	public void set_active_end_date(String _active_end_date) {
		this._active_end_date = FeedValues.toDate(_active_end_date);
	}

	public ArrayList<BasicLocation> get_locations() {
		return _locations;
	}

	public void set_locations(ArrayList<BasicLocation> _locations) {
		this._locations = _locations;
	}

	@Override
	public NewsEvent clone() {
		try {
			NewsEvent copy = (NewsEvent) super.clone();
			copy._locations = new ArrayList<BasicLocation>(_locations);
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
		out.writeString(_headline);
		out.writeString(_subheading);
		out.writeString(_details);
		out.writeString(_url);
		out.writeString(_image_url);
		out.writeString(_click_price);
		out.writeString(_offer_code);
		out.writeString(_updated_at);
		FeedValues.writeDate(out, _active_start_date);
		FeedValues.writeDate(out, _active_end_date);
		out.writeTypedList(_locations);
	}

	public static final Parcelable.Creator<NewsEvent> CREATOR = new Parcelable.Creator<NewsEvent>() {
		public NewsEvent createFromParcel(Parcel in) {
			NewsEvent event = new NewsEvent();
			event._id = in.readString();
			event._headline = in.readString();
			event._subheading = in.readString();
			event._details = in.readString();
			event._url = in.readString();
			event._image_url = in.readString();
			event._click_price = in.readString();
			event._offer_code = in.readString();
			event._updated_at = in.readString();
			event._active_start_date = FeedValues.readDate(in);
			event._active_end_date = FeedValues.readDate(in);
			event._locations = in.createTypedArrayList(BasicLocation.CREATOR);
			return event;
		}

		public NewsEvent[] newArray(int size) {
			return new NewsEvent[size];
		}
	};
}
