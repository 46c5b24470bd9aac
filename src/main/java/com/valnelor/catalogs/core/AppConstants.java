/*
 * Holds small static helpers for logging long text, naming image files from URLs and turning a
 * bitmap into PNG bytes.
 */
package com.valnelor.catalogs.core;

import android.graphics.Bitmap;
import android.util.Log;

import java.io.ByteArrayOutputStream;

/**
 * Static helpers shared by the web, data and view classes.
 */
public class AppConstants {
    private static final String TAG = "Catalogs";
    // Logcat cuts a single entry at about 4000 characters.
    private static final int LOG_CHUNK = 4000;

    /**
     * Logs a text of any length in chunks the log can hold.
     */
    public static void longInfo(String str) {
        // A 9000-character text is logged as the ranges 0–4000, 4000–8000 and 8000–9000; an empty
        // text logs nothing.
        for (int start = 0; start < str.length(); start += LOG_CHUNK) {
            Log.i(TAG, str.substring(start, Math.min(str.length(), start + LOG_CHUNK)));
        }
    }

    /**
     * The last path segment of a URL, e.g. "http://host/a/b/thumb.jpg" gives "thumb.jpg".
     */
    public static String getFileNameFromURL(String url) {
        // With no slash, lastIndexOf gives -1 and the whole string comes back; a URL ending in a
        // slash gives an empty name.
        return url.substring(url.lastIndexOf('/') + 1);
    }

    /**
     * Turns a ".swf" file name into the ".jpg" of the same name; other names stay as they are.
     */
    public static String swfToJpg(String fileName) {
        // The check ignores case, so "PAGE.SWF" becomes "PAGE.jpg"; the base name keeps its case.
        if (fileName.toLowerCase().endsWith(".swf")) {
            return fileName.substring(0, fileName.length() - 4) + ".jpg";
        }
        return fileName;
    }

    public static byte[] getBlobFromBitmap(Bitmap bitmap) {
        ByteArrayOutputStream stream = new ByteArrayOutputStream();
        // PNG is lossless, so the quality value 100 has no effect on the bytes.
        bitmap.compress(Bitmap.CompressFormat.PNG, 100, stream);
        return stream.toByteArray();
    }
}
