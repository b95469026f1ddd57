package com.calvabex.utils;

import android.content.Context;

import com.calvabex.mflib_common.R;

import java.sql.Timestamp;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;
import java.util.regex.Pattern;

public class ArticleTimeStamp {

    private static String formatTimeStamp(Timestamp t, String pattern) {
        SimpleDateFormat sdf = new SimpleDateFormat(pattern, Locale.US);
        Calendar cal = Calendar.getInstance();
        cal.setTime(t);
        return sdf.format(cal.getTime());
    }

    public static Timestamp convertToLocalTime(Timestamp ts, String zoneId) {
        try {
            String tsFormat = "yyyy-MM-dd HH:mm:ss ZZZ";
            // Strips the fractional seconds that Timestamp.toString() appends, such as ".0", so
            // the text matches the pattern.
            String date = (Pattern.compile("\\.\\d+$")).matcher(ts.toString()).replaceFirst("");
            // The timestamp's wall-clock text is reinterpreted as being in zoneId and converted to
            // the device's zone. Any parse failure returns the input unchanged.
            date += " " + zoneId;
            SimpleDateFormat sdf = new SimpleDateFormat(tsFormat, Locale.US);
            TimeZone tz = TimeZone.getDefault();
            sdf.setTimeZone(tz);
            Date parsedDate = sdf.parse(date);
            return new Timestamp(parsedDate.getTime());
        } catch(Exception ex) {
            return ts;
        }
    }

    public static String getTimeStamp(Context c, Timestamp time, boolean long_form) {
        if(time == null) return "";

        boolean isScrippsMockup = c.getResources().getBoolean(R.bool.scrippsDateFormat);

        // get present time
        Calendar cal = Calendar.getInstance();
        Timestamp now = new Timestamp(cal.getTime().getTime());
        // get number of seconds from now to time (time is in msecs)
        long secs_past = (now.getTime() - time.getTime()) / 1000;
        // get number of minutes from now to time
        long mins_past = secs_past / 60;
        long hours_past = mins_past / 60;

        String pattern = "EEE, MMM dd";
        String tFormatted;
        if(isScrippsMockup) {
            if(mins_past < 60) { // under 60 minutes
                // Anything under 2 minutes shows "1 min ago". For example, 150 seconds gives 2
                // mins and "2 mins ago".
                if(secs_past < 120) {   // under 2 minutes
                    tFormatted = "1 min ago";
                } else {
                    tFormatted = mins_past + " mins ago";
                }
            } else {
                tFormatted = hours_past < 12 ? formatTimeStamp(time, "h:mm a zzz") : formatTimeStamp(time, "EEE, MMM dd");
                // Clearing long_form keeps absolute times from being upper-cased below.
                long_form = false;
            }
            // only the relative time is upper-cased in long form
            if(long_form) {
                tFormatted = tFormatted.toUpperCase(Locale.US);
            }
        } else {
            // Under 12 hours shows only the clock time. Older times show the date, plus year and
            // time in long form.
            if(hours_past < 12) { // under 12 hours
                pattern = "h:mm a zzz";
            } else if(long_form) {
                pattern = "EEE MMM dd, yyyy h:mm a zzz";
            }
            tFormatted = formatTimeStamp(time, pattern);
        }

        return tFormatted;
    }

    /**
     * Returns the article timestamp color in each article card cell, provided
     * it is scripps config. Returns red for time published within the last 30
     * minutes, otherwise gray color.
     */
    public static String getTimeStampColor(Context c, Timestamp time) {
        String color = "#808080";
        if (c.getResources().getBoolean(R.bool.scrippsDateFormat)) {
            if (time != null) {
                Calendar cal = Calendar.getInstance();
                Timestamp now = new Timestamp(cal.getTime().getTime());
                // Integer division truncates, so 30 minutes 59 seconds still counts as 30 and is
                // shown red. Future times are also red.
                long mins_past = (now.getTime() - time.getTime()) / 60000; // time in minutes
                if (mins_past <= 30) {
                    return "#ff0000";
                }
            }
        }
        return color;
    }

}
