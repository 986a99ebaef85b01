/*
 * Holds the text fields of one news feed entry, with a getter and a setter for each. The class is
 * Serializable, so a whole entry can be put into an intent extra and read back on the details
 * screen.
 */
package com.zalsanix.dailytargum.data;

import java.io.Serializable;

/**
 * One entry of a news feed, handed to the details screen as an intent extra.
 */
public class DT_RssItem implements Serializable {

	/**
	 * The fixed serial version keeps an entry that was written as an extra readable when it is
	 * read back, as long as the fields stay the same.
	 */
	private static final long serialVersionUID = 1L;

	/**
	 * The title starts as an empty string, so getTitle returns null only after setTitle(null). The
	 * other fields start as null.
	 */
	private String title = "";
	private String link;
	private String description;
	private String summary;
	private String pubdate;
	private String enclosure;

	public String getTitle() {
		return title;
	}

	public void setTitle(String title) {
		this.title = title;
	}

	public String getLink() {
		return link;
	}

	public void setLink(String link) {
		this.link = link;
	}

	public String getDescription() {
		return description;
	}

	public void setDescription(String description) {
		this.description = description;
	}

	public String getSummary() {
		return summary;
	}

	public void setSummary(String summary) {
		this.summary = summary;
	}

	public String getPubdate() {
		return pubdate;
	}

	public void setPubdate(String pubdate) {
		this.pubdate = pubdate;
	}

	public String getEnclosure() {
		return enclosure;
	}

	public void setEnclosure(String enclosure) {
		this.enclosure = enclosure;
	}
}
