package com.gallavio.android;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Color;
import android.graphics.LightingColorFilter;
import android.graphics.drawable.Drawable;
import android.view.View;

import java.util.Vector;

/**
 * Contains utility functions to work with views
 */
public class ViewUtils {

    public static int dpToPx(int dpValue, Context c) {
        return dpToPxWithResources(dpValue, c.getResources());
    }

    public static int dpToPxWithResources(int dpValue, Resources r) {
        // Truncates toward zero, so fractional pixels are dropped. For example, 3 dp at density
        // 1.5 gives 4.
        return (int) (dpValue * r.getDisplayMetrics().density);
    }

    public static String getCacheDirPath(Context context) {
        return context.getCacheDir().getAbsolutePath();
    }

    /**
     * Sets the given background to the given view
     *
     * @param view The view to update
     * @param background The background drawable
     */
    public static void setViewBackground(View view, Drawable background) {
        view.setBackground(background);
    }


    /**
     * Applies the shared color filter, if set, to the given drawable
     */
    public static void applyColorFilter(Drawable drawable) {
        // The filter is a shared static field. Until it is set, both apply and clear do nothing.
        if (drawable != null && colorFilter != null) {
            drawable.setColorFilter(colorFilter);
        }
    }

    public static LightingColorFilter colorFilter;

    public static void clearColorFilter(Drawable drawable) {
        // Clearing is skipped when no shared filter is set, even if the drawable has some other
        // filter applied.
        if (drawable != null && colorFilter != null) {
            drawable.clearColorFilter();
        }
    }

    /**
     * Darkens a RGB color to bo used in UI actions such as clicks and touchs.
     *
     * @param color The color to darken.
     *
     * @return The darkened color.
     */
    public static int darkenColor(int color) {
        float[] hsv = new float[3];
        Color.colorToHSV(color, hsv);
        // Scales brightness to 80% and leaves hue and saturation alone. Alpha is dropped, so the
        // result is always opaque.
        hsv[2] *= 0.8f;
        return Color.HSVToColor(hsv);
    }

    /**
     * Appends the Mobile label to the user agent in order to make websites recognize that
     * the current device is a mobile device
     * @param userAgent The original userAgent coming from the webView
     * @return The userAgent with the Mobile appended
     */
    public static String appendMobileToUserAgent(String userAgent) {
        // If the userAgent contains the chrome version, the "Mobile" label goes after it
        int requiredIndex = -1;
        if (userAgent.contains("Chrome")) {
            int startChromeIndex = userAgent.indexOf("Chrome");
            // Searching starts one character past "Chrome", skipping the "/" before the version,
            // and finds the space that ends the version token. If the version is the last token,
            // the index is -1 and nothing changes.
            int index = userAgent.indexOf(" ", startChromeIndex + "Chrome".length() + 1);
            requiredIndex = index;
        }
        // If the userAgent contains the Version of the browser, the "Mobile" label goes after it
        else {
            if (userAgent.contains("Version")) {
                int startVersionIndex = userAgent.indexOf("Version");
                int index = userAgent.indexOf(" ", startVersionIndex + "Version".length() + 1);
                requiredIndex = index;
            }
        }

        // The check only looks at the text after the insertion point, so an existing later
        // "Mobile" stops a duplicate. For example, "Chrome/90.0 Safari" becomes "Chrome/90.0
        // Mobile Safari".
        if (requiredIndex != -1 && !userAgent.substring(requiredIndex).contains("Mobile")) {
            userAgent = userAgent.substring(0, requiredIndex) + " Mobile" + userAgent.substring(requiredIndex);
        }

        return userAgent;
    }

    /**
     * Function that converts an array of long to a vector of long.
     * @param array the values to convert
     * @return a Vector containing the given values in the same order
     */
    public static Vector<Long> toLongVector(long[] array) {
        // The vector's initial capacity matches the array length. A null array throws.
        Vector<Long> longVector = new Vector<Long>(array.length);
        for (long val : array) {
            longVector.add(val);
        }
        return longVector;
    }
}
