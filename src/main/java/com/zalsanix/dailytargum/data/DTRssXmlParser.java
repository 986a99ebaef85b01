/*
 * Reads an RSS feed through the base parser's input stream and returns, in item order, the url
 * attribute of each item's enclosure element. It uses android.sax listeners that share the
 * currentItem field.
 */
package com.zalsanix.dailytargum.data;

import android.content.Context;
import android.sax.Element;
import android.sax.EndElementListener;
import android.sax.RootElement;
import android.sax.TextElementListener;
import android.util.Xml;

import com.zalsanix.dailytargum.R;
import com.zalsanix.milan.api.parsers.BaseFeedParser;

import java.util.ArrayList;

import org.xml.sax.Attributes;

//Parses an RSS feed and returns the enclosure URL of each item
public class DTRssXmlParser extends BaseFeedParser {
	// names of the XML tags
	private final String ENCLOSURE = "enclosure";
	private ArrayList<String> rssItems;
	private String currentItem;

	
	protected DTRssXmlParser(String feedUrl, Context theContext) {
		super(feedUrl, theContext, theContext.getString(R.string.configurable_login_name), theContext.getString(R.string.configurable_login_password));

	}

	public ArrayList<String> parse() throws Exception {
		try {
			currentItem = "";
			// Always return a list, even if it has zero elements
			rssItems = new ArrayList<String>();
			RootElement root = new RootElement("rss");
			Element channel = root.getChild("channel");
			Element item = channel.getChild("item");
			// Fires at each item's closing tag, so each item adds one entry. An item without an
			// enclosure adds an empty string, and the field is reset for the next item.
			item.setEndElementListener(new EndElementListener() {
				public void end() {
					rssItems.add(currentItem);
					currentItem = "";
					
				}
			});
			Element enclosure = item.getChild(ENCLOSURE);
			enclosure.setTextElementListener(new TextElementListener() {
				
				@Override
				public void end(String body) {
					
				}
				
				@Override
				public void start(Attributes attributes) {
					// The URL is taken from the start tag's attributes; getValue returns null when
					// url is absent, and a second enclosure in one item overwrites the first.
					currentItem = attributes.getValue("url");
					
				}
			});
			Xml.parse(this.getInputStream(), Xml.Encoding.UTF_8, root.getContentHandler());
		} catch (Exception e) {
			throw e;
		}
		return rssItems;
	}

	
}
