/*
 * Holds one offer parsed from a feed, including the id, coordinates and click price of its
 * location. The string setters parse numbers with FeedValues, giving 0 for bad text. They parse
 * dates into Date objects, except the update time, which becomes epoch milliseconds. Because the
 * class is both Parcelable and Serializable, every field must work both ways. The parcel writes
 * the fields in a fixed order, and all fields are primitives, String or Date, so default
 * serialization covers them.
 */
package com.zalsanix.milan.api.pojo;

import android.os.Parcel;
import android.os.Parcelable;

import java.io.Serializable;
import java.util.Date;

/**
 * One offer of a feed. The screens hand it on as a Parcelable in lists and as a Serializable on
 * its own.
 */
public class Offer implements Parcelable, Serializable, Cloneable {

	/**
	 * A fixed version id that serialization checks when it reads an Offer back.
	 */
	private static final long serialVersionUID = 1L;

	private int id;
	private String headline;
	private String details;
	private String subheading;
	private String imageurl;
	private String offercode;
	private String time_left;
	private String timed;
	private String tz_value;
	private Date active_start_date;
	private Date active_end_date;
	/**
	 * Stored as milliseconds, not as a Date, so Loc.getUpdated_at can take the maximum with
	 * Math.max.
	 */
	private long updated_at;
	private int location_id;
	private String location_name;
	private float location_lat;
	private float location_lng;
	private float location_click_price;
	private int category_id;

	public Offer() {
	}

	public int getId() {
		return id;
	}

	public void setId(String id) {
		this.id = FeedValues.toInt(id);
	}

	public String getHeadline() {
		return headline;
	}

	public void setHeadline(String headline) {
		this.headline = headline;
	}

	public String getDetails() {
		return details;
	}

	public void setDetails(String details) {
		this.details = details;
	}

	public String getSubheading() {
		return subheading;
	}

	public void setSubheading(String subheading) {
		this.subheading = subheading;
	}

	public String getImageurl() {
		return imageurl;
	}

	public void setImageurl(String imageurl) {
		this.imageurl = imageurl;
	}

	public String getOffercode() {
		return offercode;
	}

	public void setOffercode(String offercode) {
		this.offercode = offercode;
	}

	public String getTime_left() {
		return time_left;
	}

	public void setTime_left(String time_left) {
		this.time_left = time_left;
	}

	public String getTimed() {
		return timed;
	}

	public void setTimed(String timed) {
		this.timed = timed;
	}

	public void setTz_value(String tz_value) {
		this.tz_value = tz_value;
	}

	public void setActive_start_date(String active_start_date) {
		// Only this setter fills active_start_date. As with the end date, text that cannot be
		// parsed leaves it null.
		this.active_start_date = FeedValues.toDate(active_start_date);
	}

	public Date getActive_end_date() {
		return active_end_date;
	}

	public void setActive_end_date(String active_end_date) {
		this.active_end_date = FeedValues.toDate(active_end_date);
	}

	/**
	 * Milliseconds since the epoch, 0 when the feed gave none.
	 */
	public long getUpdated_at() {
		return updated_at;
	}

	public void setUpdated_at(String updated_at) {
		// Text that does not match the feed's date form gives a null date and so 0, the same value
		// as a missing time.
		Date date = FeedValues.toDate(updated_at);
		this.updated_at = (date == null) ? 0 : date.getTime();
	}

	public int getLocation_id() {
		return location_id;
	}

	public void setLocation_id(String location_id) {
		this.location_id = FeedValues.toInt(location_id);
	}

	public String getLocation_name() {
		return location_name;
	}

	public void setLocation_name(String location_name) {
		this.location_name = location_name;
	}

	public float getLocation_lat() {
		return location_lat;
	}

	public void setLocation_lat(String location_lat) {
		// For example, "-73.98" becomes -73.98f; bad text becomes 0.
		this.location_lat = FeedValues.toFloat(location_lat);
	}

	public float getLocation_lng() {
		return location_lng;
	}

	public void setLocation_lng(String location_lng) {
		this.location_lng = FeedValues.toFloat(location_lng);
	}

	public float getLocation_click_price() {
		return location_click_price;
	}

	public void setLocation_click_price(String location_click_price) {
		// The click price is parsed to a float here, while Loc and the other pojos keep theirs as
		// text.
		this.location_click_price = FeedValues.toFloat(location_click_price);
	}

	public int getCategory_id() {
		return category_id;
	}

	public void setCategory_id(int category_id) {
		// Takes an int, not feed text, so no parsing happens here.
		this.category_id = category_id;
	}

	@Override
	public Offer clone() {
		try {
			// A field-by-field copy. The two Date objects are shared with the original, so calling
			// setTime on one changes both.
			return (Offer) super.clone();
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
		out.writeString(headline);
		out.writeString(details);
		out.writeString(subheading);
		out.writeString(imageurl);
		out.writeString(offercode);
		out.writeString(time_left);
		out.writeString(timed);
		out.writeString(tz_value);
		// Dates go through writeDate as longs, with -1 for null. updated_at is already a long and
		// is written directly.
		FeedValues.writeDate(out, active_start_date);
		FeedValues.writeDate(out, active_end_date);
		out.writeLong(updated_at);
		out.writeInt(location_id);
		out.writeString(location_name);
		out.writeFloat(location_lat);
		out.writeFloat(location_lng);
		out.writeFloat(location_click_price);
		out.writeInt(category_id);
	}

	public static final Parcelable.Creator<Offer> CREATOR = new Parcelable.Creator<Offer>() {
		public Offer createFromParcel(Parcel in) {
			Offer offer = new Offer();
			offer.id = in.readInt();
			offer.headline = in.readString();
			offer.details = in.readString();
			offer.subheading = in.readString();
			offer.imageurl = in.readString();
			offer.offercode = in.readString();
			offer.time_left = in.readString();
			offer.timed = in.readString();
			offer.tz_value = in.readString();
			offer.active_start_date = FeedValues.readDate(in);
			offer.active_end_date = FeedValues.readDate(in);
			offer.updated_at = in.readLong();
			offer.location_id = in.readInt();
			offer.location_name = in.readString();
			offer.location_lat = in.readFloat();
			offer.location_lng = in.readFloat();
			offer.location_click_price = in.readFloat();
			// Read last, as it was written last. CREATOR and writeToParcel must list the same
			// fields in the same order and with the same types.
			offer.category_id = in.readInt();
			return offer;
		}

		public Offer[] newArray(int size) {
			return new Offer[size];
		}
	};
}
