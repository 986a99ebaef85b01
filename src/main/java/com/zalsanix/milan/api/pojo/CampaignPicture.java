/*
 * Holds one gallery picture's feed values as plain strings, plus a Drawable slot for its loaded
 * image; cloning copies each field reference.
 */
package com.zalsanix.milan.api.pojo;

import android.graphics.drawable.Drawable;

/**
 * A featured picture of the campaign, shown in the featured offers gallery.
 */
public class CampaignPicture implements Cloneable {

	private String id;
	/**
	 * url starts as an empty string, so getUrl gives null only after setUrl(null).
	 */
	private String url = "";
	private String position;
	private String photo_url;
	private String click_price;
	private Drawable cached_image;

	public CampaignPicture() {
	}

	public void setId(String id) {
		this.id = id;
	}

	public String getUrl() {
		return url;
	}

	public void setUrl(String url) {
		this.url = url;
	}

	public void setPosition(String position) {
		this.position = position;
	}

	public String getPhoto_url() {
		return photo_url;
	}

	public void setPhoto_url(String photo_url) {
		this.photo_url = photo_url;
	}

	public void setClickPrice(String click_price) {
		this.click_price = click_price;
	}

	public Drawable get_cached_image() {
		return cached_image;
	}

	@Override
	public CampaignPicture clone() {
		try {
			// super.clone copies fields by reference, so the copy and the original share the same
			// cached_image Drawable.
			return (CampaignPicture) super.clone();
		} catch (CloneNotSupportedException e) {
			throw new AssertionError(e);
		}
	}
}
