package com.quabelix.util;

import java.text.DateFormat;
import java.util.Date;

/**
 * Date helpers.
 */
public final class DateUtils {

	private DateUtils() {
	}

	/**
	 * @param time The time in milliseconds since the epoch
	 * @return The date and time in the default locale's format
	 */
	public static String toFormattedDateTime(long time) {
		return DateFormat.getDateTimeInstance(DateFormat.MEDIUM, DateFormat.SHORT).format(new Date(time));
	}
}
