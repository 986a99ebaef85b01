/*
 * Turns a banner document into a Banner. The base class fetches the whole feed body, and Android's
 * SAX helper walks it with a listener on <htmltext> under the <banner> root. An HTTP failure or a
 * malformed document throws out of parse.
 */
package com.zalsanix.milan.api.parsers;

import android.content.Context;
import android.sax.EndTextElementListener;
import android.sax.RootElement;
import android.util.Xml;

import com.zalsanix.milan.api.pojo.Banner;

/**
 * Reads an HTML banner from a <banner><htmltext>...</htmltext></banner> document. Without an
 * <htmltext> the banner's text stays null.
 */
public class BannerXmlParser extends BaseFeedParser {

	// names of the XML tags
	private static final String BANNER = "banner";
	private static final String HTMLTEXT = "htmltext";

	public BannerXmlParser(String feedUrl, Context context, String loginName, String password) {
		super(feedUrl, context, loginName, password);
	}

	public Banner parse() throws Exception {
		final Banner banner = new Banner();
		// The document's root element must be named banner.
		RootElement root = new RootElement(BANNER);
		// The listener gets the element's full text content. If there is more than one htmltext
		// element, the last one wins.
		root.getChild(HTMLTEXT).setEndTextElementListener(new EndTextElementListener() {
			public void end(String body) {
				banner.setHtmltext(body);
			}
		});
		// The body is decoded as UTF-8 whatever charset the server declares.
		Xml.parse(this.getInputStream(), Xml.Encoding.UTF_8, root.getContentHandler());
		return banner;
	}
}
