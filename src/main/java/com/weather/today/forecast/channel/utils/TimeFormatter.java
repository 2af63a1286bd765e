package com.weather.today.forecast.channel.utils;

import android.content.Context;
import android.provider.Settings;
import android.text.TextUtils;
import android.text.format.DateFormat;

import com.utility.SharedPreference;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

/**
 * Times at a location: offsetMs is the location's UTC offset in milliseconds and millis an epoch
 * time in milliseconds.
 */
public class TimeFormatter {

    public static String formatTime(long millis, int offsetMs, String pattern) {
        SimpleDateFormat format = new SimpleDateFormat(pattern, Locale.getDefault());
        format.setTimeZone(TimeZone.getTimeZone("GMT"));
        return format.format(new Date(millis + offsetMs));
    }

    /**
     * The time in the 12- or 24-hour form the settings choose.
     */
    public static String formatTime(long millis, int offsetMs, Context context) {
        return formatTime(millis, offsetMs, WeatherUtils.is12HourFormat(context) ? "hh:mm a" : "HH:mm");
    }

    /**
     * The current time at the offset.
     */
    public static String formatTime(int offsetMs, String pattern) {
        return formatTime(System.currentTimeMillis(), offsetMs, pattern);
    }

    public static String formatDate(long millis, int offsetMs, Context context) {
        return formatTime(millis, offsetMs, getDatePattern(context));
    }

    /**
     * Today's date at the offset.
     */
    public static String formatDate(Context context, int offsetMs) {
        return formatDate(System.currentTimeMillis(), offsetMs, context);
    }

    /**
     * The DATE_FORMAT setting; unset or "SYSTEM_DATE_FORMAT" gives the system's date pattern.
     */
    public static String getDatePattern(Context context) {
        String pattern = SharedPreference.getString(context, "DATE_FORMAT", "");
        if (TextUtils.isEmpty(pattern) || pattern.equalsIgnoreCase("SYSTEM_DATE_FORMAT")) {
            pattern = Settings.System.getString(context.getContentResolver(), Settings.System.DATE_FORMAT);
            if (TextUtils.isEmpty(pattern)) {
                pattern = ((SimpleDateFormat) DateFormat.getMediumDateFormat(context)).toPattern();
            }
        }
        return pattern;
    }

    /**
     * Today's weekday and date on the device, for the lock screen.
     */
    public static String getDayText(Context context) {
        return new SimpleDateFormat("EEEE, " + getDatePattern(context), Locale.getDefault()).format(new Date());
    }
}
