/*
 * Downloads an Atom feed as text and cuts each entry into a DT_RssItem by string searches instead
 * of an XML parser. Field offsets are fixed tag lengths, so the markup must match the exact forms
 * searched for. Entries with an empty title are left out of the result.
 */
package com.zalsanix.dailytargum.data;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.URL;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;

public class DTRssXmlPullParser {
    
    // names of the XML tags
    private static final String TITLE = "title";
    private static final String LINK = "link";
    private static final String DESCRIPTION = "content";
    private static final String ENCLOSURE = "enclosure";
    private static final String PUBDATE = "updated";
    private static final String SUMMARY = "summary";
    
    /**
     * Display pattern for dates; it uses the device's default locale and time zone.
     */
    static SimpleDateFormat FORMATTER =
        new SimpleDateFormat("E, MMM dd, yyyy HH:mm z");
 
    public static ArrayList<DT_RssItem> parse(String url) throws Exception {
        
        DT_RssItem currentItem = new DT_RssItem();
        
        ArrayList<DT_RssItem> rssItems = new ArrayList<DT_RssItem>();
        
        try {
        	// Parse the Atom feed by plain string matching
            StringBuilder sbXml = new StringBuilder(downloadText(url));
            
			// Removes everything up to the first ">", which drops the XML declaration when it
			// comes first.
			if (sbXml.toString().contains("<?xml")) {
				sbXml.delete(0, sbXml.indexOf(">") + 1); }
			if (sbXml != null && sbXml.length() > 0) {
				if (sbXml.toString().contains("<feed") && sbXml.toString().contains("</feed>")) {
					StringBuilder sbEntries = new StringBuilder(sbXml.toString().replace("\\<feed*?>", "")
							.replace("</feed>", "")); 
					// Each pass reads the first remaining entry and then deletes through its
					// closing tag, so the loop ends when no complete entry is left.
					while (sbEntries.toString().contains("<entry>") && sbEntries.toString().contains("</entry>")) {
						// Starts one character past "<", so entry begins with "entry>"; each field
						// below is found by its first occurrence inside the entry.
						String entry = sbEntries.substring((sbEntries.indexOf("<entry>") + 1), sbEntries.indexOf("</entry>"));
						if (entry.contains("<title>") && entry.contains("</title>")) {
							// 5 + 2 = 7 is the length of "<title>", so the substring holds just
							// the title text.
							String title = entry.substring(entry.indexOf("<title>") + TITLE.length() + 2, 
									entry.indexOf("</title>"));
							currentItem.setTitle(title); }
						if (entry.contains("<link")) {
							// 4 + 8 = 12 skips exactly <link href=", and the URL ends where "
							// rel="alternate"/> begins.
							String link = entry.substring(entry.indexOf("<link href=\"") + LINK.length() + 8, 
									entry.indexOf("\" rel=\"alternate\"/>"));
							currentItem.setLink(link); }
						if (entry.contains("<summary type=\"xhtml\">") && entry.contains("</summary>")) {
							// 7 + 15 = 22 is the length of <summary type="xhtml">, and the end
							// stops one character before </summary>. Line breaks and paragraph and
							// div closes become newlines before the tag-stripping regex runs,
							// since it would otherwise erase them.
							String summary = entry.substring(entry.indexOf("<summary type=\"xhtml\">") + SUMMARY.length() + 15, entry.indexOf("</summary>") - 1)
									.replaceAll("<apxh:br />", "\n")
									.replaceAll("</apxh:p>", "\n")
									.replaceAll("</apxh:div>", "\n")
									.replaceAll("\\<.*?>", "")
									.replace("\t", "");
							currentItem.setSummary(summary); }
						if (entry.contains("<content type=\"xhtml\">") && entry.contains("</content>")) {
							// The offset is 7 + 15 = 22 again. Tabs are removed before paragraph
							// starts become tabs, so only those indents survive, and each
							// paragraph close becomes a blank line.
							String description = entry.substring(entry.indexOf("<content type=\"xhtml\">") + DESCRIPTION.length() + 15, entry.indexOf("</content>"))
									.replace("\t", "")
									.replaceAll("<apxh:br />", "\n")
									.replaceAll("</apxh:p>", "\n\n")
									.replaceAll("</apxh:div>", "\n")
									.replaceAll("<apxh:p>", "\t")
									.replaceAll("\\<.*?>", "");
							currentItem.setDescription(description); }
						if (entry.contains("<updated>") && entry.contains("</updated>")) {
							// 7 + 2 = 9 is the length of "<updated>".
							String pubdateStr = entry.substring(entry.indexOf("<updated>") + PUBDATE.length() + 2, entry.indexOf("</updated>"));
							// If a date fails to parse, the exception propagates and discards
							// every entry read so far. Atom's "Z" and "+01:00" zones are first
							// written as "+0000" and "+0100", the form the pattern's Z reads.
							SimpleDateFormat df = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssZ");
							Date pubdate = df.parse(pubdateStr.replaceFirst("Z$", "+0000").replaceFirst("([+-]\\d\\d):(\\d\\d)$", "$1$2"));
							currentItem.setPubdate(FORMATTER.format(pubdate)); }
						if (entry.contains("<enclosure")) {
							// 9 + 8 = 17 skips <enclosure href=", and the value runs to the next
							// quote after that point.
							int start = entry.indexOf("<enclosure href=\"") + ENCLOSURE.length() + 8;
							String enclosure = entry.substring(start, entry.indexOf("\"", start));
							currentItem.setEnclosure(enclosure); }
						// 8 is the length of "</entry>", so the entry just read and its closing
						// tag are removed.
						sbEntries.delete(0, sbEntries.indexOf("</entry>") + 8);
						if (!(currentItem.getTitle().contentEquals(""))) {
							rssItems.add(currentItem);
						}
						// A fresh item for each entry, so fields from one entry never carry over
						// into the next.
						currentItem = new DT_RssItem();				
						
					}
				}
			}
    		return rssItems;
        } catch (Exception e) {
            throw e;
        }
                
    }
    /**
     * readLine drops line breaks, so lines are joined with nothing between them. Any failure, not
     * only a timeout, returns the text TIMEOUT, which contains no <feed, so parse returns an empty
     * list.
     */
    private static String downloadText(String url) {
        StringBuffer result = new StringBuffer();
        
        try {
            URL feedUrl = new URL(url);
            // The readers are closed, and the connection with them, when a read fails too.
            try (InputStreamReader isr = new InputStreamReader(feedUrl.openStream());
                    BufferedReader reader = new BufferedReader(isr)) {
            String inputLine;
                while ((inputLine = reader.readLine()) != null) {
                    result.append(inputLine);
                }
            }
            } catch (Exception e) {
            result = new StringBuffer("TIMEOUT");
        }

        return result.toString();
    }
    
}
