/*
 * Loads typefaces from the app's assets through a cache shared by the whole process. When the
 * customization enables it, it also gives a Toolbar's title a custom font. applyToolbarFont finds
 * the toolbar's first TextView child, loads a fixed asset through loadTypeface and sets the font
 * from a runnable posted to the toolbar.
 */
package com.gallavio.platform.font;

import android.content.Context;
import android.graphics.Typeface;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;

import com.gallavio.client.controller.Controller;
import com.gallavio.util.AppLogger;

import java.util.Hashtable;

public class FontUtils {

    /**
     * Keyed by asset name. A get followed by a put is not atomic, so two concurrent misses may
     * both create a typeface, and the later put is kept.
     */
    private static Hashtable<String, Typeface> cache = new Hashtable<String, Typeface>();

    public static Typeface loadTypeface(String name, Context context) {
        Typeface retValue = cache.get(name);

        if (retValue == null) {
            try {
                retValue = Typeface.createFromAsset(context.getAssets(), name);
            } catch (Exception e) {
                // A failed load returns null and is never cached, so a missing asset is tried
                // again on each call.
                return null;
            }
            cache.put(name, retValue);
        }

        return retValue;
    }

    public static void applyToolbarFont(Toolbar toolbar, Context context) {

        if (toolbar == null) {
            return;
        }

        if (!Controller.getInstance().getCustomization().isCustomToolbarFontEnabled()) {
            return;
        }

        AppLogger.debug("FontUtils", "ToolBar custom font is used.");

        TextView tv = null;
        // Only direct children are scanned, and the loop stops at the first TextView.
        for (int i = 0; i < toolbar.getChildCount(); i++) {
            View child = toolbar.getChildAt(i);
            if (child instanceof TextView) {
                tv = (TextView) child;
                AppLogger.error("FontUtils", "found textview!");
                break;
            }
        }

        if (tv != null) {
            final Typeface typeface = loadTypeface("customTitleFont.ttf", context);
            final TextView finalTitleView = tv;
            // The font is set from a posted runnable, so it is applied through the toolbar's
            // message queue.
            toolbar.post(new Runnable() {
                @Override
                public void run() {
                    finalTitleView.setTypeface(typeface);
                }
            });
        } else {
            AppLogger.info("FontUtils", "unable to find textview in title, not applying custom font");
        }

    }

}
