/*
 * Static helpers that log under one tag and convert between Calendar values and "yyyy-MM-dd
 * HH:mm:ss" text in the default time zone.
 */
package dk.evbefen.openlayers;

import android.util.Log;

import java.util.Calendar;

public class Utils {
	public static String getCurrentTime() {
		Calendar c = Calendar.getInstance();
		// Calendar months run 0 to 11, so one is added before padding. Each field is padded to two
		// digits by addZero.
		return c.get(Calendar.YEAR) + "-" + addZero(c.get(Calendar.MONTH) + 1) + "-" + addZero(c.get(Calendar.DATE)) + " "
				+ addZero(c.get(Calendar.HOUR_OF_DAY)) + ":" + addZero(c.get(Calendar.MINUTE)) + ":" + addZero(c.get(Calendar.SECOND));
	}

	public static String getCurrentTime(long milliseconds) {
		Calendar c = Calendar.getInstance();
		c.setTimeInMillis(milliseconds);
		return c.get(Calendar.YEAR) + "-" + addZero(c.get(Calendar.MONTH) + 1) + "-" + addZero(c.get(Calendar.DATE)) + " "
				+ addZero(c.get(Calendar.HOUR_OF_DAY)) + ":" + addZero(c.get(Calendar.MINUTE)) + ":" + addZero(c.get(Calendar.SECOND));
	}

	private static String addZero(int num) {
		String s1 = "" + num;
		// Only single-digit values are padded: 7 becomes "07" and 12 stays "12".
		if (s1.length() != 2) s1 = "0" + s1;
		return s1;
	}

	public static void log(String msg) {
		Log.v("MapLog", msg);
	}
	
	public static Calendar parseToCalendar(String tid) {
		Calendar c = Calendar.getInstance();
		int year = 1900;
        int month = 1;
        int day = 1; 
        int hour = 1; 
        int minute = 0; 
        int second = 0;

        // The all-zero sentinel is not parsed and keeps the default fields set above. Other text
        // is read by fixed character positions, so a shorter string throws
        // StringIndexOutOfBoundsException and non-digit characters throw NumberFormatException.
        if (!tid.equals("0000-00-00 00:00:00")) {
            year = Integer.parseInt(tid.substring(0, 4));
            month = Integer.parseInt(tid.substring(5, 7));
            day = Integer.parseInt(tid.substring(8, 10)); 
            hour = Integer.parseInt(tid.substring(11, 13)); 
            minute = Integer.parseInt(tid.substring(14, 16)); 
            second = Integer.parseInt(tid.substring(17, 19));
        }
        c.set(Calendar.YEAR, year);
        // The month is shifted back to Calendar's zero-based index, so the text month 03 becomes
        // 2.
        c.set(Calendar.MONTH, month - 1);
        c.set(Calendar.DATE, day);
        c.set(Calendar.HOUR_OF_DAY, hour);
        c.set(Calendar.MINUTE, minute);
        c.set(Calendar.SECOND, second);
        c.set(Calendar.MILLISECOND, 0);
        return c;
	}
}
