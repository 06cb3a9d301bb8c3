package ph.gov.ralsalor.noah.android.utils;

import android.text.format.Time;

import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

/**
 * This class will include methods that handle date and time
 *
 */
public class DateTimeHelper {
	
	/**
	 * Get a pretty format of date or time field
	 * @param dateToParse
	 * @param oldPattern
	 * @param newPattern
	 * @return
	 */
	public static String getPrettyFormat(String dateToParse, String oldPattern, String newPattern) {
		String prettyDate = "";
		DateFormat oldDateFormatter = new SimpleDateFormat(oldPattern, Locale.ENGLISH);
		DateFormat newDateFormatter = new SimpleDateFormat(newPattern);
		
		try {
			Date oldDate = oldDateFormatter.parse(dateToParse);
			prettyDate = newDateFormatter.format(oldDate).trim();						
		} catch (ParseException e) {
			LogHelper.e("Date format parse exception.", e);
		}
		
		return prettyDate;
	}
	
	/**
	 * Get a pretty date format of a RSS date string
	 * @param dateToParse
	 * @return
	 */
	public static String getPrettyRSSFormat(String dateToParse) {	
		return getPrettyFormat(dateToParse, "EEE, dd MMM yyyy HH:mm:ss zzz", "MM/dd/yy hh:mm a");
	}
	
	/**
	 * Get the correct timezone coming from the server.
	 * Depending on the defined timezone preference,
	 * it will decide what timezone to adopt on the current
	 * data.
	 * 
	 * @param timezonePref - timezone preference (auto, utc, local)
	 * @param currentTimezone - current timezone coming from server
	 * @return
	 */
	public static TimeZone getTimeZone(String timezonePref, String currentTimezone) {
		TimeZone retTimeZone;
		TimeZone defTimeZone = TimeZone.getDefault();
		
		LogHelper.d("getTimezone for " + timezonePref + ", " + currentTimezone);
		
		if (timezonePref.equals("auto")) {
			if (currentTimezone == null || currentTimezone.trim().length() == 0) {
				retTimeZone = TimeZone.getTimeZone(Time.getCurrentTimezone());
			} 
			else {
				try {
					retTimeZone = TimeZone.getTimeZone(currentTimezone);
				} catch (Exception e) {
					retTimeZone = TimeZone.getTimeZone(Time.getCurrentTimezone());
					LogHelper.e("Error in parsing timezoneId: "
							+ currentTimezone, e);
				}
			}
		}
		else if (timezonePref.equals("utc")) {
			retTimeZone = TimeZone.getTimeZone("GMT");
		} 
		else { // default local
			retTimeZone = TimeZone.getTimeZone(Time.getCurrentTimezone());
		}
		
		return retTimeZone;
	}
}
