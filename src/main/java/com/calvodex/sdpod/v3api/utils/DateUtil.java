/*
 * Converts between the user's time zone, taken from the API interface implementation, and the
 * server's default zone, using the server zone when no user zone is set.
 */
package com.calvodex.sdpod.v3api.utils;

import com.calvodex.sdpod.v3api.interfaces.ApiInterfaceUtil;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;
import java.util.logging.Level;
import java.util.logging.Logger;

public class DateUtil {

	private static final Logger LOGGER = Logger.getLogger(DateUtil.class.getName());

	public static int getTimeZoneOffsetDifference(long timeInMillis) {
		TimeZone userTimeZone = ApiInterfaceUtil.getApiInterfaceImpl().getTimeZone();
		TimeZone serverTimeZone = TimeZone.getDefault();
		// Result in milliseconds is user offset minus server offset at that instant: server at UTC
		// and user at UTC+05:30 gives 19800000, and no user zone gives 0.
		int offset1 = serverTimeZone.getOffset(timeInMillis);
		int offset2 = (userTimeZone != null ? userTimeZone : serverTimeZone).getOffset(timeInMillis);
		return offset2 - offset1;
	}

	public static long dateInLong(String st, String format) {
		TimeZone timeZone = ApiInterfaceUtil.getApiInterfaceImpl().getTimeZone();
		long dateInLong = 0;
		try {
			SimpleDateFormat formatter = new SimpleDateFormat(format, Locale.US);
			if (timeZone != null) {
				formatter.setTimeZone(timeZone);
			}
			// Parsed with Locale.US in the user's zone; on any failure the error is logged and 0
			// is returned.
			Date date = formatter.parse(st);
			dateInLong = date.getTime();
		} catch (Exception e) {
			String msg = "Error in parsing date string format=" + format + " value=" + st;
			LOGGER.log(Level.SEVERE, msg, e);
		}
		return dateInLong;
	}


}
