package net.rd.android.membercentric.util;

import android.content.Context;

/**
 * Relative times for list rows and detail screens, such as "5 minutes ago" or "2 days".
 */
public class DateTimeUtils {

	private static final long MINUTE = 60L * 1000L;
	private static final long HOUR = 60L * MINUTE;
	private static final long DAY = 24L * HOUR;
	private static final long WEEK = 7L * DAY;
	private static final long MONTH = 30L * DAY;
	private static final long YEAR = 365L * DAY;

	// Created when the class loads; it holds no state, so list adapters can ask for it per row.
	private static final DateTimeUtils instance = new DateTimeUtils();

	private DateTimeUtils() {
	}

	/**
	 * The context is not kept: the texts are English, like the "Posted …" and "… ago" texts the
	 * callers build around them.
	 */
	public static DateTimeUtils getInstance(Context context) {
		return instance;
	}

	/**
	 * The time between the given instant and now, in the largest whole unit: "less than a minute",
	 * "1 minute", "3 hours", "2 days", "1 week", "4 months", "2 years". With bareDuration false
	 * " ago" is added ("3 hours ago"); with true the caller adds its own wording. An instant in the
	 * future counts as now.
	 */
	public String getTimeDiffString(long epochMillis, boolean bareDuration) {
		long diff = Math.max(0L, System.currentTimeMillis() - epochMillis);

		String duration;
		if (diff < MINUTE) {
			duration = "less than a minute";
		} else if (diff < HOUR) {
			duration = count(diff / MINUTE, "minute");
		} else if (diff < DAY) {
			duration = count(diff / HOUR, "hour");
		} else if (diff < WEEK) {
			duration = count(diff / DAY, "day");
		} else if (diff < MONTH) {
			duration = count(diff / WEEK, "week");
		} else if (diff < YEAR) {
			duration = count(diff / MONTH, "month");
		} else {
			duration = count(diff / YEAR, "year");
		}

		return bareDuration ? duration : duration + " ago";
	}

	private static String count(long n, String unit) {
		return n + " " + unit + (n == 1 ? "" : "s");
	}
}
