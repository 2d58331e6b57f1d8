package com.zenvetia.bcr.worldcard.utilities;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.text.format.DateFormat;
import android.util.Log;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

/**
 * A series of methods for date and time
 *
 */
public class DateTimeUtil {
	private static final String TAG = "DateTimeUtil";

	/**
	 * Get the current Unix time.
	 *
	 * @return the current time in milliseconds
	 */
	public static long getCurrentUnixTime() {
		return System.currentTimeMillis();
	}

	/**
	 * Get  current date by specific pattern.
	 *
	 * @param pattern
	 * @param timeZone
	 * @return the current date by specific pattern
	 */
	public static String getCurrentDate(String pattern, TimeZone timeZone) {
		// Uses the device locale, so digits and names in the output follow the user's language.
		SimpleDateFormat sdf = new SimpleDateFormat(pattern, Locale.getDefault());
		sdf.setTimeZone(timeZone);
		return sdf.format(new Date(getCurrentUnixTime()));
	}

	/**
	 * Get current date by specific pattern.
	 *
	 * @param pattern
	 * @return the current date by specific pattern
	 */
	public static String getCurrentDate(String pattern) {
		return getCurrentDate(pattern, TimeZone.getTimeZone("UTC"));
	}

	/**
	 * Parse date string to target date string by specific pattern.
	 *
	 * @param sourceStr
	 * @param sourcePattern
	 * @param sourceTimeZone
	 * @param targetPattern
	 * @param targetTimeZone
	 * @return the target date
	 * @throws ParseException
	 */
	public static String changeDateFormat(String sourceStr, String sourcePattern,
								TimeZone sourceTimeZone, String targetPattern, TimeZone targetTimeZone) throws ParseException {
		// Locale.US keeps digits and month names in the pattern's fixed form whatever the device
		// locale is.
		SimpleDateFormat sourceSdf = new SimpleDateFormat(sourcePattern, Locale.US);
		sourceSdf.setTimeZone(sourceTimeZone);
		SimpleDateFormat targetSdf = new SimpleDateFormat(targetPattern, Locale.US);
		targetSdf.setTimeZone(targetTimeZone);

		// The parsed Date is an instant, so the text is shifted from the source zone into the
		// target zone, not just reformatted.
		return targetSdf.format(sourceSdf.parse(sourceStr));
	}

	/**
	 * Parse date string to target date string by specific pattern.
	 *
	 * @param sourceStr
	 * @param sourcePattern
	 * @param targetPattern
	 * @return the target date
	 * @throws ParseException
	 */
	public static String changeDateFormat(String sourceStr, String sourcePattern, String targetPattern) throws ParseException {
		return changeDateFormat(sourceStr, sourcePattern, TimeZone.getTimeZone("UTC"), targetPattern, TimeZone.getTimeZone("UTC"));
	}

	/**
	 * Convert the date string to the number of Unix time by specific pattern.
	 *
	 * @param sourceStr
	 * @param sourcePattern
	 * @return the Unix time
	 * @throws ParseException
	 */
	public static long convertStringToUnixTime(String sourceStr, String sourcePattern) throws ParseException {
		SimpleDateFormat sourceSdf = new SimpleDateFormat(sourcePattern, Locale.US);
		sourceSdf.setTimeZone(TimeZone.getTimeZone("UTC"));
		Date date = sourceSdf.parse(sourceStr);

		// Yields 0 instead of throwing if parse returns no Date.
		return date == null ? 0 : date.getTime();
	}

	/**
	 * Parse date to String format by specific pattern.
	 *
	 * @param date
	 * @param sourcePattern
	 * @param timeZone
	 * @return date string by source pattern
	 */
	public static String convertDateToString(Date date, String sourcePattern, TimeZone timeZone) {
		SimpleDateFormat sourceSdf = new SimpleDateFormat(sourcePattern,Locale.US);
		sourceSdf.setTimeZone(timeZone);
		return sourceSdf.format(date);
	}

	/**
	 * Parse date to string format by specific pattern.
	 *
	 * @param date
	 * @param sourcePattern
	 * @return date string by specific pattern
	 */
	public static String convertDateToString(Date date, String sourcePattern) {
		return convertDateToString(date, sourcePattern, TimeZone.getTimeZone("UTC"));
	}

	/**
	 * Parse unix time to string format by specific pattern.
	 *
	 * @param date
	 * @param sourcePattern
	 * @param timeZone
	 * @return date string by specific pattern
	 */
	public static String convertUnixTimeToString(long date, String sourcePattern, TimeZone timeZone) {
		return convertDateToString(new Date(date), sourcePattern, timeZone);
	}

	/**
	 * Parse unix time to sting format by specific pattern.
	 *
	 * @param date
	 * @param sourcePattern
	 * @return date string by specific pattern
	 */
	public static String convertUnixTimeToString(long date, String sourcePattern) {
		return convertUnixTimeToString(date, sourcePattern, TimeZone.getTimeZone("UTC"));
	}

	/**
	 * Parse date to String format by specific pattern.
	 *
	 * @param sourceStr
	 * @param oldPattern
	 * @param newPattern
	 * @return date string by new pattern
	 */
	public static String parseSpecificPattern(String sourceStr, String oldPattern, String newPattern) throws ParseException {
		// Both formats use the device default zone, so the wall-clock time is kept and only the
		// layout changes.
		SimpleDateFormat format = new SimpleDateFormat(oldPattern, Locale.US);
		Date date = format.parse(sourceStr);
		format = new SimpleDateFormat(newPattern, Locale.US);
		sourceStr = format.format(date);
		return sourceStr;
	}

	/**
	 * Get app version and build date.
	 *
	 * @param context
	 * @return the app version and build date
	 */
	public static String getBuildVersion(Context context) {
		try {
			PackageInfo packageInfo = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
			// The date suffix is built from a fixed timestamp, not the current clock, so it is the
			// same on every call; only versionName comes from the installed package.
			String version =  packageInfo.versionName + "_" + DateFormat.format("yyyyMMdd", new Date(1661735470118L));
			return version;
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
			Log.d(TAG, "NameNotFoundException: " + e.getMessage());
		} catch (Exception e) {
			e.printStackTrace();
			Log.d(TAG, "Exception: " + e.getMessage());
		}
		// Reached only when a lookup fails; callers get an empty string, never null.
		return "";
	}

	/**
	 * Convert date format to "yyyy-MM-dd HH:mm:ss" format
	 * @param date
	 * @return the string with specific date format, or null if it cannot be parsed
	 */
	public static String convertDayToDate(String date) {
		SimpleDateFormat sdf;
		String str;
		try {
			// Any "-" selects the dashed pattern; otherwise the input must be compact, e.g.
			// "20210305". A null date throws before the try.
			if (date.contains("-"))
				sdf = new SimpleDateFormat("yyyy-MM-dd", Locale.US);
			else
				sdf = new SimpleDateFormat("yyyyMMdd", Locale.US);
			// A date-only parse gives midnight, so the time part is always "00:00:00".
			str = DateFormat.format("yyyy-MM-dd HH:mm:ss", sdf.parse(date)).toString();
		} catch (ParseException e) {
			e.printStackTrace();
			str = null;
		}
		return str;
	}

	/**
	 * Get the time with specific format.
	 *
	 * @return the time with specific format.
	 */
	public static String getNowDateInfo() {
		// No time zone or locale is set, so the device defaults apply.
		SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
		return sdf.format(new Date(getCurrentUnixTime()));
	}

	/**
	 * Get the date with specific format.
	 *
	 * @return the date with specific format.
	 */
	public static String getNowDate() {
		SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMdd");
		return sdf.format(new Date(getCurrentUnixTime()));
	}

	/**
	 * Get phone UTC time.
	 *
	 * @return the current UTC time as a string
	 */
	public static String getSyncNowDate() {
		// The 'Z' is quoted text; the zone is set to UTC explicitly so the suffix is accurate.
		SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'");
		sdf.setTimeZone(TimeZone.getTimeZone("UTC"));
		Date now = new Date();
		return sdf.format(now);
	}

	/**
	 * Get phone UTC time and convert to Unix time.
	 *
	 * @return the phone UTC time in Unix time.
	 */
	public static long getPhoneUTCTime() {
		SimpleDateFormat sdfUTC = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'");
		TimeZone tzInUTC = TimeZone.getTimeZone("UTC");    //Setting the time zone in UTC
		sdfUTC.setTimeZone(tzInUTC);
		Date sysDate = new Date();
		String dateInUTC = sdfUTC.format(sysDate);
		long result = 0;
		try {
			// Formatting then parsing drops milliseconds: 12:00:00.750 becomes 12:00:00.000.
			result = sdfUTC.parse(dateInUTC).getTime();
		} catch (ParseException e) {
			e.printStackTrace();
		}
		return result;
	}

	/**
	 * Parse date string to long in the default time zone.
	 *
	 * @param sourceStr
	 * @return the Unix time, or 0 if it cannot be parsed
	 */
	public static long convertDateToLong(String sourceStr) {
		long result = 0;
		if (sourceStr != null) {
			String format = "yyyy-MM-dd HH:mm:ss";
			// Length picks the pattern; unmatched lengths fall back to "yyyy-MM-dd HH:mm:ss",
			// which usually fails and leaves 0.
			if (sourceStr.length() == 19) // Format: "yyyy-MM-dd HH:mm:ss"
				format = "yyyy-MM-dd HH:mm:ss";
			else if (sourceStr.length() == 20) // Format: "yyyy-MM-dd'T'HH:mm:ss'Z'"
				format = "yyyy-MM-dd'T'HH:mm:ss'Z'";
			else if (sourceStr.length() == 24) // Format: "yyyy-MM-dd'T'HH:mm:ss.SSS'Z'"
				format = "yyyy-MM-dd'T'HH:mm:ss.SSS'Z'";
			else if (sourceStr.length() == 10) // Format: "yyyy-MM-dd"
				format = "yyyy-MM-dd";

			// No zone is set, and the quoted 'Z' is only text, so every form is read in the device
			// default zone.
			SimpleDateFormat sdf = new SimpleDateFormat(format);

			try {
				result = sdf.parse(sourceStr).getTime();
			} catch (ParseException e) {
				e.printStackTrace();
			}
		}
		return result;
	}

	/**
	 * Get the activation date with specific pattern
	 *
	 * @return the data with specific pattern
	 */
	public static String getActivationDateInfo() {
		SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMdd");
		return sdf.format(new Date(getCurrentUnixTime()));
	}

	/**
	 * Parse the source string date as a UTC date.
	 *
	 * @param sourceStr
	 * @return the parsed date, or null if it cannot be parsed
	 */
	public static Date convertTZStringToDateUTC(String sourceStr) {
		Date date = null;
		String format = "yyyy-MM-dd'T'HH:mm:ss'Z'";
		if (sourceStr != null) {
			if (sourceStr.length() == 20) // Format: "yyyy-MM-dd'T'HH:mm:ss'Z'"
				format = "yyyy-MM-dd'T'HH:mm:ss'Z'";
			else if (sourceStr.length() == 19) // Format: "yyyy-MM-dd HH:mm:ss"
				format = "yyyy-MM-dd HH:mm:ss";
			else if (sourceStr.length() == 24) // Format: "yyyy-MM-dd'T'HH:mm:ss.SSS'Z'"
				format = "yyyy-MM-dd'T'HH:mm:ss.SSS'Z'";
			else if (sourceStr.length() == 10) // Format: "yyyy-MM-dd"
				format = "yyyy-MM-dd";

			// Unlike convertDateToLong, this one reads the same strings as UTC. Unmatched lengths
			// try the 'Z' pattern.
			SimpleDateFormat sdf = new SimpleDateFormat(format);
			sdf.setTimeZone(TimeZone.getTimeZone("UTC"));

			try {
				date = sdf.parse(sourceStr);
			} catch (ParseException e) {
				e.printStackTrace();
			}
		}

		return date;
	}

	/**
	 * Convert date to 0000-00-00T00:00:00Z format.
	 *
	 * @param sourceStr
	 */
	public static String convertDateFormat(String sourceStr) {
		// Worked example: "2021-03-05T07:08:09Z" becomes "2021-03-05:07:08:09", which splits on
		// "-" into "2021", "03" and "05:07:08:09". A space between date and time is handled the
		// same way.
		String modified = sourceStr.replace("T", ":");
		modified = modified.replace(" ", ":");
		modified = modified.replace("Z", "");
		String[] elems = modified.split("-");

		int year = -1;
		int month = -1;
		int day = -1;
		int hour = -1;
		int minute = -1;
		int second = -1;
		try {
			// Pieces without ":" fill year, then month, then day. The piece with ":" fills day
			// first, then hour, minute and second, so in the example day=5, hour=7, minute=8,
			// second=9.
			for (String elem : elems) {
				if (elem.contains(":")) {
					String[] nums = elem.split(":");
					for (String num : nums) {
						if (day == -1)
							day = Integer.valueOf(num);
						else if (hour == -1)
							hour = Integer.valueOf(num);
						else if (minute == -1)
							minute = Integer.valueOf(num);
						else if (second == -1)
							second = Integer.valueOf(num);
					}
				} else {
                    if (year == -1)
                        year = Integer.valueOf(elem);
                    else if (month == -1)
                        month = Integer.valueOf(elem);
					else if (day == -1)
						day = Integer.valueOf(elem);
				}
			}
		} catch (NumberFormatException e) {
			// Fields parsed before a bad number are kept; the rest stay -1 and become 0 below.
			e.printStackTrace();
		}

		year = year == -1 ? 0 : year;
		month = month == -1 ? 0 : month;
		day = day == -1 ? 0 : day;
		hour = hour == -1 ? 0 : hour;
		minute = minute == -1 ? 0 : minute;
		second = second == -1 ? 0 : second;

		// Output is always zero-padded, e.g. "2021-03-05T07:08:09Z". An empty or unparsable input
		// gives "0000-00-00T00:00:00Z".
		return String.format("%1$04d-%2$02d-%3$02dT%4$02d:%5$02d:%6$02dZ", year, month, day, hour, minute, second);
	}

	/**
	 * Get current date.
	 *
	 * @return the current date in "yyyy/MM/dd" format
	 */
	public static String getNoteDate() {
		SimpleDateFormat sdf = new SimpleDateFormat("yyyy/MM/dd");
		return sdf.format(new Date(getCurrentUnixTime()));
	}

	/**
	 * Parse source string to date string format by specific pattern.
	 *
	 * @param sourceStr
	 * @return date in string format
	 */
	public static String convertDateToString(String sourceStr) {
		String result = "";
		if (sourceStr != null) {
			String format = "yyyy-MM-dd'T'HH:mm:ss'Z'";
			if (sourceStr.length() == 20) // Format: "yyyy-MM-dd'T'HH:mm:ss'Z'"
				format = "yyyy-MM-dd'T'HH:mm:ss'Z'";
			else if (sourceStr.length() == 24) // Format: "yyyy-MM-dd'T'HH:mm:ss.SSS'Z'"
				format = "yyyy-MM-dd'T'HH:mm:ss.SSS'Z'";
			else if (sourceStr.length() == 19) // Format: "yyyy-MM-dd HH:mm:ss"
				format = "yyyy-MM-dd HH:mm:ss";

			try {
				// The input is read as UTC and written in the device zone. Parse failure returns
				// "", not null.
				result = changeDateFormat(sourceStr, format, TimeZone.getTimeZone("UTC"), "yyyy-MM-dd HH:mm:ss", TimeZone.getDefault());
			} catch (ParseException e) {
				e.printStackTrace();
			}
		}

		return result;
	}

	/**
	 * Parse source string to date with specific format.
	 *
	 * @param sourceStr
	 * @return date with "MM-dd" format
	 */
	public static String convertViewerDateToString(String sourceStr) {
		String result = "";
		if (sourceStr != null) {
			String format = "yy-MM-dd";
			if (sourceStr.length() == 8) // Format: "yy-MM-dd"
				format = "yy-MM-dd";
			else if (sourceStr.length() == 10) // Format: "yyyy-MM-dd"
				format = "yyyy-MM-dd";
			else if (sourceStr.length() == 20) // Format: "yyyy-MM-dd'T'HH:mm:ss'Z'"
				format = "yyyy-MM-dd'T'HH:mm:ss'Z'";
			else if (sourceStr.length() == 19) // Format: "yyyy-MM-dd HH:mm:ss"
				format = "yyyy-MM-dd HH:mm:ss";
			else if (sourceStr.length() == 17) // Format: "yy-MM-dd HH:mm:ss"
				format = "yy-MM-dd HH:mm:ss";

			try {
				// Only month and day are kept after shifting from UTC into the device zone, so a
				// time near midnight may show the neighbouring day.
				result = changeDateFormat(sourceStr, format, TimeZone.getTimeZone("UTC"), "MM-dd", TimeZone.getDefault());
			} catch (ParseException e) {
				e.printStackTrace();
			}
		}

		return result;
	}

	/**
	 * Get the date string in system contact creation in "yyyy-MM-dd" format.
	 *
	 * @param sourceStr
	 * @return the date in  "yyyy-MM-dd" format
	 */
	public static String convertSystemContactDateToString(String sourceStr) {
		String result = "";
		if (sourceStr != null) {
			String format = "yy-MM-dd";
			if (sourceStr.length() == 8) // Format: "yy-MM-dd"
				format = "yy-MM-dd";
			else if (sourceStr.length() == 10) // Format: "yyyy-MM-dd"
				format = "yyyy-MM-dd";
			else if (sourceStr.length() == 20) // Format: "yyyy-MM-dd'T'HH:mm:ss'Z'"
				format = "yyyy-MM-dd'T'HH:mm:ss'Z'";
			else if (sourceStr.length() == 19) // Format: "yyyy-MM-dd HH:mm:ss"
				format = "yyyy-MM-dd HH:mm:ss";
			else if (sourceStr.length() == 17) // Format: "yy-MM-dd HH:mm:ss"
				format = "yy-MM-dd HH:mm:ss";

			try {
				result = changeDateFormat(sourceStr, format, TimeZone.getTimeZone("UTC"), "yyyy-MM-dd", TimeZone.getDefault());
			} catch (ParseException e) {
				e.printStackTrace();
			}
		}

		return result;
	}

	/**
	 * Get the future date by specific pattern and time zone
	 * @param pattern
	 * @param timeZone
	 * @param offsetMillis offset from now in milliseconds
	 * @return the future date by specific pattern
	 */
	public static String getFutureDate(String pattern, TimeZone timeZone, long offsetMillis) {
		SimpleDateFormat sdf = new SimpleDateFormat(pattern, Locale.US);
		sdf.setTimeZone(timeZone);
		// A negative offset gives a past date.
		return sdf.format(new Date(getCurrentUnixTime() + offsetMillis));
	}

	/**
	 * Get the phone local time and convert to Unix time.
	 *
	 * @return the phone local time in Unix time.
	 */
	public static long getPhoneTime() {
		SimpleDateFormat sdfLocal = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'");
		TimeZone tzInLocal = TimeZone.getDefault();    //Setting the time zone in local
		sdfLocal.setTimeZone(tzInLocal);
		Date sysDate = new Date();
		String dateInLocal = sdfLocal.format(sysDate);
		long result = 0;
		try {
			// Format and parse use the same local zone, so this is the current instant rounded
			// down to the second, not a shifted value.
			result = sdfLocal.parse(dateInLocal).getTime();
		} catch (ParseException e) {
			e.printStackTrace();
		}
		return result;
	}

	/**
	 * Convert time to Unix time.
	 *
	 * @param sourceStr
	 * @return result
	 */
	public static long convertPhoneDateToLong(String sourceStr) {
		String format = "yyyy-MM-dd HH:mm:ss";
		SimpleDateFormat sdf = new SimpleDateFormat(format);
		sdf.setTimeZone(TimeZone.getDefault());
		long result = 0;
		try {
			// A null source throws; a bad format returns 0.
			result = sdf.parse(sourceStr).getTime();
		} catch (ParseException e) {
			e.printStackTrace();
		}
		return result;
	}

	/**
	 * Get the string which contains the number.
	 *
	 * @param id
	 * @return the string which contains the number
	 */
	public static String getNotifyID(int id) {
		// Milliseconds and id are joined as text, e.g. 1700000000000 and 7 give "17000000000007".
		return String.valueOf(new Date().getTime()) + String.valueOf(id);
	}
}
