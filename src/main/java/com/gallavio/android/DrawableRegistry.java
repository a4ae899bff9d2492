package com.gallavio.android;

import android.graphics.drawable.Drawable;

import com.gallavio.util.WeakHashSet;

/**
 * Keeps track of the drawables that screens hold while they are alive. The drawables are held
 * weakly, so a screen that is not unregistered does not keep them in memory. When a drawable is
 * unregistered its callback is cleared, so it does not keep a reference to the view that drew it.
 */
public class DrawableRegistry {

    private static final WeakHashSet drawables = new WeakHashSet();

    private DrawableRegistry() {
    }

    public static synchronized void register(Drawable drawable) {
        if (drawable != null) {
            drawables.add(drawable);
        }
    }

    public static synchronized void unregister(Drawable drawable) {
        if (drawable != null && drawables.remove(drawable)) {
            drawable.setCallback(null);
        }
    }
}
