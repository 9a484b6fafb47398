/*
 * Converts camera timestamps, 14 digits in yyyyMMddHHmmss form inside a longer string, from a
 * source time zone to a target one. The source zone is the device default or "GMT" plus the offset
 * passed to the constructor. setTimestamp parses the digits in that zone, then fills date as
 * yyyyMMdd, time as HH:mm:ss or hh:mm:ss a per the system 24-hour setting read at construction,
 * and millis, all for the same instant seen in the target zone.
 */
package com.teltario.aicam.aicam_android.support;

import android.text.format.DateFormat;
import android.util.Log;

import com.teltario.aicam.aicam_android.AiCamManager;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

public class TimestampFormatter {
    private String date;
    private String time;
    private Calendar calendar;
    private SimpleDateFormat timestampFormat,timeFormat;
    private String timeZone;
    private long millis;

    public String getDate() {
        return date;
    }
    public String getTime() {
        return time;
    }
    public long getMillis() {
        return millis;
    }

    public TimestampFormatter() {
        calendar = Calendar.getInstance();
        TimeZone tzt = TimeZone.getDefault();
        calendar.setTimeZone(tzt);
        timestampFormat= new SimpleDateFormat("yyyyMMddHHmmss", Locale.getDefault());
        timeFormat = uses24HourClock()? new SimpleDateFormat("HH:mm:ss", Locale.getDefault()):new SimpleDateFormat("hh:mm:ss a", Locale.getDefault());
    }

    private static boolean uses24HourClock() {

        return DateFormat.is24HourFormat(AiCamManager.getInstance().appContext);
    }


    public TimestampFormatter(String timeZone) {
        // The offset is appended to "GMT", so "+08:00" gives GMT+08:00; an ID TimeZone cannot
        // parse falls back to GMT.
        this.timeZone = "GMT"+timeZone;
        calendar = Calendar.getInstance();
        TimeZone tz = TimeZone.getTimeZone(this.timeZone);
        calendar.setTimeZone(tz);
        timestampFormat = new SimpleDateFormat("yyyyMMddHHmmss", Locale.getDefault());
        timeFormat = uses24HourClock()? new SimpleDateFormat("HH:mm:ss", Locale.getDefault()):new SimpleDateFormat("hh:mm:ss a", Locale.getDefault());
    }

    private String extractTimestamp(String timestamp) {
        String expTimeStr= null;

        // take the part before the first '#', else the third '_'-separated field; its first 14 characters are the timestamp
        if (timestamp.contains("#")) {
            String[] arrTimeStr = timestamp.split("#");
            expTimeStr = arrTimeStr[0];
        } else if (timestamp.contains("_")) {
            String[] arrTimeStr = timestamp.split("_");
            expTimeStr = arrTimeStr[2];
        } else {
            expTimeStr = timestamp;
        }

        // A result shorter than 14 characters, or a '_' string with fewer than three fields,
        // throws an index exception that setTimestamp catches and logs.
        return expTimeStr.substring(0, 14);
    }

    public void setTimestamp(String timestamp, String newTimeZone) {
        // local
        Calendar localCalendar = Calendar.getInstance();
        TimeZone localTimeZone = TimeZone.getTimeZone(newTimeZone);
        localCalendar.setTimeZone(localTimeZone);

        try {
            // Digits are read in the source zone; on a parse failure calendar keeps its previous
            // time, at first the construction time, and the outputs come from that.
            timestampFormat.setTimeZone(calendar.getTimeZone());
            calendar.setTime(timestampFormat.parse(extractTimestamp(timestamp)));
        } catch (Exception ex) {
            String tag = "["+ TimestampFormatter.class.getSimpleName()+"] "+ex.toString();
            Log.e("AiCam_Debug", tag);
        }
        localCalendar.setTimeInMillis(calendar.getTimeInMillis());
        // Calendar.MONTH is zero-based, hence the +1; the fields come from the target zone's
        // calendar.
        date = String.format(Locale.getDefault(), "%04d%02d%02d", localCalendar.get(Calendar.YEAR), localCalendar.get(Calendar.MONTH)+1, localCalendar.get(Calendar.DATE));
        Date stampDate = localCalendar.getTime();
        timeFormat.setTimeZone(TimeZone.getTimeZone(newTimeZone));
        time = timeFormat.format(stampDate);
        // millis is the instant itself, the same in either zone.
        millis = localCalendar.getTimeInMillis();
    }
}
