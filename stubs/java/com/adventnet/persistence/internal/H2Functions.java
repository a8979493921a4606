// Stand-in for the persistence library's SQL functions: the MySQL-style functions the project's
// queries use, registered in H2 as Java functions.
package com.adventnet.persistence.internal;

import java.math.BigDecimal;
import java.sql.Timestamp;
import java.time.Instant;
import java.time.ZoneId;
import java.time.ZonedDateTime;
import java.time.format.TextStyle;
import java.time.temporal.ChronoField;
import java.util.Locale;

public final class H2Functions {
	private H2Functions() {
	}

	/** FROM_UNIXTIME(seconds): the instant as a timestamp. */
	public static Timestamp fromUnixTime(BigDecimal seconds) {
		if (seconds == null) {
			return null;
		}
		// A negative count of seconds gives an instant before 1970 in this stub, unlike MySQL,
		// whose FROM_UNIXTIME returns NULL for a negative argument.
		return new Timestamp(Math.round(seconds.doubleValue() * 1000d));
	}

	/** FROM_UNIXTIME(seconds, format) with MySQL format specifiers, in the JVM's time zone. */
	public static String fromUnixTime(BigDecimal seconds, String format) {
		if (seconds == null || format == null) {
			return null;
		}
		ZonedDateTime t = Instant.ofEpochMilli(Math.round(seconds.doubleValue() * 1000d)).atZone(ZoneId.systemDefault());
		StringBuilder sb = new StringBuilder();
		for (int i = 0; i < format.length(); i++) {
			char ch = format.charAt(i);
			if (ch != '%' || i + 1 == format.length()) {
				sb.append(ch);
				continue;
			}
			char f = format.charAt(++i);
			switch (f) {
				case 'Y': sb.append(String.format("%04d", t.getYear())); break;
				case 'y': sb.append(String.format("%02d", t.getYear() % 100)); break;
				case 'm': sb.append(String.format("%02d", t.getMonthValue())); break;
				case 'c': sb.append(t.getMonthValue()); break;
				case 'M': sb.append(t.getMonth().getDisplayName(TextStyle.FULL, Locale.ENGLISH)); break;
				case 'b': sb.append(t.getMonth().getDisplayName(TextStyle.SHORT, Locale.ENGLISH)); break;
				case 'd': sb.append(String.format("%02d", t.getDayOfMonth())); break;
				case 'e': sb.append(t.getDayOfMonth()); break;
				case 'D': sb.append(t.getDayOfMonth()).append(suffix(t.getDayOfMonth())); break;
				case 'j': sb.append(String.format("%03d", t.getDayOfYear())); break;
				case 'a': sb.append(t.getDayOfWeek().getDisplayName(TextStyle.SHORT, Locale.ENGLISH)); break;
				case 'W': sb.append(t.getDayOfWeek().getDisplayName(TextStyle.FULL, Locale.ENGLISH)); break;
				case 'w': sb.append(t.getDayOfWeek().getValue() % 7); break;
				case 'U': sb.append(String.format("%02d", sundayWeek(t))); break;
				case 'H': sb.append(String.format("%02d", t.getHour())); break;
				case 'k': sb.append(t.getHour()); break;
				case 'h':
				case 'I': sb.append(String.format("%02d", (t.getHour() + 11) % 12 + 1)); break;
				case 'l': sb.append((t.getHour() + 11) % 12 + 1); break;
				case 'i': sb.append(String.format("%02d", t.getMinute())); break;
				case 's':
				case 'S': sb.append(String.format("%02d", t.getSecond())); break;
				case 'p': sb.append(t.getHour() < 12 ? "AM" : "PM"); break;
				case 'T': sb.append(String.format("%02d:%02d:%02d", t.getHour(), t.getMinute(), t.getSecond())); break;
				// The specifiers %f, %r, %u, %V, %v, %X and %x land here and give only their
				// letter in this stub, unlike MySQL, which formats them as microseconds, 12-hour
				// time, or week numbers and years.
				default: sb.append(f); break;
			}
		}
		return sb.toString();
	}

	private static String suffix(int day) {
		if (day >= 11 && day <= 13) {
			return "th";
		}
		switch (day % 10) {
			case 1: return "st";
			case 2: return "nd";
			case 3: return "rd";
			default: return "th";
		}
	}

	// MySQL %U: week of the year (00..53), Sunday the first day; days before the first Sunday are week 0.
	private static int sundayWeek(ZonedDateTime t) {
		int dayOfYear = t.get(ChronoField.DAY_OF_YEAR) - 1;
		int jan1 = t.withDayOfYear(1).getDayOfWeek().getValue() % 7;
		int firstSunday = (7 - jan1) % 7;
		return dayOfYear < firstSunday ? 0 : (dayOfYear - firstSunday) / 7 + 1;
	}
}
