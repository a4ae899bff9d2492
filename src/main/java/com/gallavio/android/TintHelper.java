package com.gallavio.android;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.ColorFilter;
import android.graphics.ColorMatrix;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.graphics.drawable.Drawable;

import androidx.core.content.res.ResourcesCompat;
import androidx.core.graphics.drawable.DrawableCompat;

import bd.com.robi.mydrive.R;

/**
 * Helper class for tinting widgets in the app
 */
public class TintHelper {

    /**
     * A grayscale color matrix
     */
    private static final ColorMatrix grayscaleMatrix = new ColorMatrix();

    static {
        // Initialize the grayscale matrix
        grayscaleMatrix.setSaturation(0);
    }

    private static TintHelper instance;

    // Application context
    private Context context;

    private ColorFilter accentFilter;

    private TintHelper() {
        // This constructor does nothing
    }

    /**
     * The instance is built without synchronization and keeps only the application context, so no
     * activity is retained.
     */
    public static TintHelper getInstance(Context context) {
        if (instance == null) {
            instance = new TintHelper();
            instance.setContext(context.getApplicationContext());
        }
        return instance;
    }

    private void setContext(Context context) {
        this.context = context;
    }

    /**
     * Creates a color filter for a given color
     * @param color The color to apply
     */
    public static ColorFilter createColorFilter(int color) {
        return new PorterDuffColorFilter(color, PorterDuff.Mode.SRC_ATOP);
    }

    /**
     * Returns the accent color filter for the app
     */
    public ColorFilter getAccentColorFilter() {
        // The accent filter is built lazily once and reused; later changes to the accent color
        // resource are not picked up.
        if (accentFilter == null) {
            Resources resources = context.getResources();
            int color = ResourcesCompat.getColor(resources, R.color.accent, null);
            accentFilter = new PorterDuffColorFilter(color,PorterDuff.Mode.SRC_IN);
        }

        return accentFilter;
    }
    /**
     * Returns a tinted drawable for a given color
     */
    public static Drawable tintDrawable(Drawable drawable, int color) {
        // Tinting the wrapped drawable uses DrawableCompat so the tint also works on older
        // platform versions.
        Drawable wrappedDrawable = DrawableCompat.wrap(drawable);
        DrawableCompat.setTint(wrappedDrawable, color);
        DrawableCompat.setTintMode(wrappedDrawable, PorterDuff.Mode.SRC_IN);
        return wrappedDrawable;
    }
}
