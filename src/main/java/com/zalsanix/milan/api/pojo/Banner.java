/*
 * Holds the HTML fragment of one banner.
 */
package com.zalsanix.milan.api.pojo;

/**
 * An HTML banner: the fragment that BannerLoader shows in a web view.
 */
public class Banner {

	private String htmltext;

	public String getHtmltext() {
		return htmltext;
	}

	public void setHtmltext(String htmltext) {
		this.htmltext = htmltext;
	}
}
