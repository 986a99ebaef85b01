/*
 * Holds one offer banner's feed values as strings. Clone is a field copy, and since every field is
 * an immutable String, the copy is independent of the original.
 */
package com.zalsanix.milan.api.pojo;

/**
 * A banner ad of an offer: the image to show and the page it opens.
 */
public class Offer_Banner implements Cloneable {

	private String _id;
	private String _headline;
	private String _details;
	/**
	 * The two values the banner needs start as empty strings, so get_url and get_image_url give ""
	 * rather than null before their setters run.
	 */
	private String _url = "";
	private String _image_url = "";
	private String _click_price;

	public Offer_Banner() {
	}

	public void set_id(String _id) {
		this._id = _id;
	}

	public void set_headline(String _headline) {
		this._headline = _headline;
	}

	public void set_details(String _details) {
		this._details = _details;
	}

	public String get_url() {
		return _url;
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

	@Override
	public Offer_Banner clone() {
		try {
			return (Offer_Banner) super.clone();
		} catch (CloneNotSupportedException e) {
			throw new AssertionError(e);
		}
	}
}
