/*
 * Replaces Xml.parse under Robolectric, so the app's feed and server parsers run unchanged in the
 * tests.
 */
package com.zalsanix.milan.api;

import android.util.Xml;

import java.io.InputStream;

import javax.xml.parsers.SAXParserFactory;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.xml.sax.ContentHandler;
import org.xml.sax.InputSource;
import org.xml.sax.XMLReader;

/**
 * Robolectric has no native Expat, the SAX driver behind Xml.parse on a device: the JDK's
 * namespace-aware SAX parser drives the app's android.sax handlers instead (robolectric.properties).
 */
@Implements(Xml.class)
public class ShadowXml {

	@Implementation
	protected static void parse(InputStream in, Xml.Encoding encoding, ContentHandler contentHandler) throws Exception {
		SAXParserFactory factory = SAXParserFactory.newInstance();
		// The android.sax handlers match elements by namespace URI and local name, which a parser
		// that is not namespace-aware would not report.
		factory.setNamespaceAware(true);
		XMLReader reader = factory.newSAXParser().getXMLReader();
		reader.setContentHandler(contentHandler);
		InputSource source = new InputSource(in);
		// Turns the enum name into a charset name; for example, UTF_8 becomes UTF-8.
		source.setEncoding(encoding.name().replace('_', '-'));
		reader.parse(source);
	}
}
