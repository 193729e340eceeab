package com.veltevex.utils;

import android.app.ActivityManager;
import android.content.Context;

import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

/**
 * Time formats the server uses, MD5 of texts, and a service check.
 */
public class Utils {

    private static final String FULL_TIME = "yyyy-MM-dd'T'HH:mm:ss";
    private static final String DAY = "dd-MM-yyyy";

    /**
     * Epoch milliseconds as the server's full time, in UTC when asked; null stays null.
     */
    public static String convertTime(Long time, boolean utc) {
        if (time == null) {
            return null;
        }
        // A new format on each call, since SimpleDateFormat is not thread-safe. Locale.US keeps
        // the digits Western whatever the device language.
        SimpleDateFormat format = new SimpleDateFormat(FULL_TIME, Locale.US);
        // Without utc the device's zone is used, so 0 gives 1970-01-01T00:00:00 only in UTC.
        if (utc) {
            format.setTimeZone(TimeZone.getTimeZone("UTC"));
        }
        return format.format(new Date(time));
    }

    /**
     * The server's full time (UTC, fractions of a second ignored), or null when absent or unparsable.
     */
    public static Date convertFullTimeToDate(String time) {
        // parse reads only a leading match, so a trailing ".123" is ignored rather than failing.
        SimpleDateFormat format = new SimpleDateFormat(FULL_TIME, Locale.US);
        format.setTimeZone(TimeZone.getTimeZone("UTC"));
        return parse(format, time);
    }

    /**
     * A day written as dd-MM-yyyy, or null when empty or unparsable.
     */
    public static Date convertStrToDate(String day) {
        // Read in the device's time zone, at midnight of that day.
        return parse(new SimpleDateFormat(DAY, Locale.US), day);
    }

    private static Date parse(SimpleDateFormat format, String text) {
        // Empty text gives null without a parse, the same result as text that fails.
        if (text == null || text.isEmpty()) {
            return null;
        }
        try {
            return format.parse(text);
        } catch (ParseException e) {
            return null;
        }
    }

    /**
     * Hex MD5 of the text, or "" for no text.
     */
    public static String md5(String text) {
        if (text == null) {
            return "";
        }
        try {
            byte[] digest = MessageDigest.getInstance("MD5").digest(text.getBytes(StandardCharsets.UTF_8));
            // Signum 1 keeps the digest positive, and %032x pads it with leading zeros. A digest
            // whose first byte is 0 would otherwise print fewer than 32 digits.
            return String.format("%032x", new BigInteger(1, digest));
        } catch (NoSuchAlgorithmException e) {
            // Every Java platform must provide MD5, so this is not expected to happen.
            throw new IllegalStateException(e);
        }
    }

    @SuppressWarnings("deprecation")
    public static boolean isServiceRunning(Context context, Class<?> serviceClass) {
        ActivityManager manager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        // Since Android 8 this lists only the app's own services, which covers what is asked here.
        for (ActivityManager.RunningServiceInfo service : manager.getRunningServices(Integer.MAX_VALUE)) {
            if (serviceClass.getName().equals(service.service.getClassName())) {
                return true;
            }
        }
        return false;
    }
}
