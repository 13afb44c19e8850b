/*
 * Wraps android.media.ExifInterface: getExifInfo opens the file once and copies each shown field
 * into a string map of plain text, so every missing value becomes "" or a fixed fallback instead
 * of null. The picture size falls back to decoding only the image header when EXIF lacks it.
 * formatCoordinate turns rational degree, minute and second strings into display text, and is
 * public for callers that format stored locations the same way.
 */
package com.zalvilor.android.cameralib;

import android.graphics.BitmapFactory;
import android.media.ExifInterface;

import java.io.IOException;
import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

/**
 * Reads the EXIF fields that the photo info dialogs show, and formats stored GPS coordinates.
 */
public class ExifUtils {

    /**
     * Returns a mutable map with the keys modified_time ("yyyy:MM:dd HH:mm:ss"),
     * location_latitude and location_longitude (shown text such as " 31°12'34.56\"N", or "0.0"
     * when the picture has no location), width, height, maker, model, flash, focal_length
     * ("num/den"), white_balance, aperture, exposure_time (seconds) and iso. Missing text fields
     * are "". Throws IOException when the file cannot be read.
     */
    public static Map<String, String> getExifInfo(String path) throws IOException {
        ExifInterface exif = new ExifInterface(path);
        Map<String, String> map = new HashMap<String, String>();
        map.put("modified_time", attribute(exif, ExifInterface.TAG_DATETIME));
        map.put("location_latitude", location(exif, ExifInterface.TAG_GPS_LATITUDE, ExifInterface.TAG_GPS_LATITUDE_REF));
        map.put("location_longitude", location(exif, ExifInterface.TAG_GPS_LONGITUDE, ExifInterface.TAG_GPS_LONGITUDE_REF));

        int width = exif.getAttributeInt(ExifInterface.TAG_IMAGE_WIDTH, 0);
        int height = exif.getAttributeInt(ExifInterface.TAG_IMAGE_LENGTH, 0);
        // Either size missing triggers the fallback. inJustDecodeBounds reads only the header,
        // without allocating pixels. A file BitmapFactory cannot decode leaves -1 in both.
        if (width == 0 || height == 0) {
            BitmapFactory.Options options = new BitmapFactory.Options();
            options.inJustDecodeBounds = true;
            BitmapFactory.decodeFile(path, options);
            width = options.outWidth;
            height = options.outHeight;
        }
        map.put("width", String.valueOf(width));
        map.put("height", String.valueOf(height));

        map.put("maker", attribute(exif, ExifInterface.TAG_MAKE));
        map.put("model", attribute(exif, ExifInterface.TAG_MODEL));
        map.put("flash", attribute(exif, ExifInterface.TAG_FLASH));
        map.put("focal_length", attribute(exif, ExifInterface.TAG_FOCAL_LENGTH));
        map.put("white_balance", attribute(exif, ExifInterface.TAG_WHITE_BALANCE));
        map.put("aperture", attribute(exif, ExifInterface.TAG_F_NUMBER));
        map.put("exposure_time", attribute(exif, ExifInterface.TAG_EXPOSURE_TIME));
        map.put("iso", attribute(exif, ExifInterface.TAG_ISO_SPEED_RATINGS));
        return map;
    }

    /**
     * Turns a degree/minute/second value as stored in EXIF and in the preferences
     * ("31/1,12/1,3456/100", possibly with a leading minus) into text such as 31°12'34.56"N. The
     * sign is dropped, since ref (N/S/E/W) already gives the hemisphere.
     */
    public static String formatCoordinate(String dms, String ref) {
        // Every minus sign is removed, not just a leading one. "31/1,12/1,3456/100" splits into
        // three parts worth 31, 12 and 34.56.
        String[] parts = dms.trim().replace("-", "").split(",");
        // Locale.US keeps the decimal point a dot whatever the device language. "0.##" drops
        // trailing zeros and rounds to two places, so 34.567 prints as 34.57 and 31.0 as 31.
        DecimalFormat format = new DecimalFormat("0.##", new DecimalFormatSymbols(Locale.US));
        String[] marks = {"°", "'", "\""};
        StringBuilder text = new StringBuilder();
        // Fewer than three parts give shorter text, such as 31°12' followed by the ref, and parts
        // after the third are ignored.
        for (int i = 0; i < parts.length && i < marks.length; i++) {
            text.append(format.format(rational(parts[i]))).append(marks[i]);
        }
        return text.append(ref).toString();
    }

    private static double rational(String value) {
        int slash = value.indexOf('/');
        if (slash < 0) {
            return Double.parseDouble(value.trim());
        }
        // A zero denominator yields 0 instead of Infinity or NaN. A non-numeric part throws
        // NumberFormatException to the caller.
        double denominator = Double.parseDouble(value.substring(slash + 1).trim());
        double numerator = Double.parseDouble(value.substring(0, slash).trim());
        return denominator == 0 ? 0 : numerator / denominator;
    }

    private static String attribute(ExifInterface exif, String tag) {
        String value = exif.getAttribute(tag);
        return value == null ? "" : value;
    }

    /**
     * The dialog shows the same text as PreviewActivity builds from the stored location: a
     * leading space and the formatted coordinate. "0.0" means there is none.
     */
    private static String location(ExifInterface exif, String tag, String refTag) {
        String value = exif.getAttribute(tag);
        if (value == null || value.length() == 0) {
            return "0.0";
        }
        String ref = exif.getAttribute(refTag);
        // A missing ref leaves the text without a hemisphere letter.
        return " " + formatCoordinate(value, ref == null ? "" : ref);
    }
}
