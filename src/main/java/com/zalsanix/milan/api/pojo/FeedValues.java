/*
 * Static helpers shared by the pojos. Setters use them to turn text into numbers and dates, and
 * Parcels use them to store a Date as a long.
 */
package com.zalsanix.milan.api.pojo;

import android.os.Parcel;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * Turns the feeds' element text into numbers and dates for the pojo setters. Text that does not
 * parse gives 0 or null, so a setter never throws inside a parser's listener.
 */
final class FeedValues {

	/** The date form of every brand feed, e.g. 2026-12-31T21:00:00-0500. */
	private static final String DATE_FORMAT = "yyyy-MM-dd'T'HH:mm:ssZ";

	private FeedValues() {
	}

	static int toInt(String text) {
		try {
			// Trimming lets padded feed text like " 7\n" parse as 7. Null text throws inside the
			// try and also yields 0.
			return Integer.parseInt(text.trim());
		} catch (Exception e) {
			return 0;
		}
	}

	static float toFloat(String text) {
		try {
			return Float.parseFloat(text.trim());
		} catch (Exception e) {
			return 0;
		}
	}

	static Date toDate(String text) {
		try {
			// SimpleDateFormat is not thread-safe and the parsers run on workers.
			return new SimpleDateFormat(DATE_FORMAT, Locale.US).parse(text.trim());
		} catch (Exception e) {
			return null;
		}
	}

	static void writeDate(Parcel out, Date date) {
		// -1 stands for null, so a Date whose getTime() is exactly -1 reads back as null. readDate
		// must be called at the same parcel position that writeDate used.
		out.writeLong(date == null ? -1 : date.getTime());
	}

	static Date readDate(Parcel in) {
		long time = in.readLong();
		return time == -1 ? null : new Date(time);
	}
}
