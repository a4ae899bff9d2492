/*
 * Builds welcome-carousel slides by looking up resources by name at run time. Each field of slide
 * n is the string or drawable named after its key with the suffix _n. A resource that does not
 * exist yields a null field, so a slide may carry any subset of title, message, background, image
 * and partial background.
 */
package com.gallavio.android.controller.carousel;

import android.content.Context;
import android.graphics.drawable.Drawable;

import bd.com.robi.mydrive.R;

public class CarouselSlides {

    /**
     * Plain holder. Any field may be null when its named resource is absent.
     */
    public static class Slide {
        public String title;
        public Drawable background;
        public String message;
        public Drawable image;
        public Drawable partialBackground;
    };

    private static final String WELCOME_SCREEN_SLIDE_TITLE = "welcome_screen_slide_title";
    private static final String WELCOME_SCREEN_SLIDE_BACKGROUND = "welcome_screen_slide_background";
    private static final String WELCOME_SCREEN_SLIDE_MESSAGE = "welcome_screen_slide_message";
    private static final String WELCOME_SCREEN_SLIDE_IMAGE = "welcome_screen_slide_image";
    private static final String WELCOME_SCREEN_SLIDE_PARTIAL_BACKGROUND = "welcome_screen_slide_partial_background";

    private final Context context;

    public CarouselSlides(Context context) {
        this.context = context;
    }

    public int getSlideCount() {
        return context.getResources().getInteger(R.integer.welcome_screen_number_of_slides);
    }

    /**
     * Only slide 0 is checked, so this reports whether the first slide has a partial background,
     * not any later one.
     */
    public boolean hasPartialBackground() {
        return (getDrawableResource(buildSlideKey(WELCOME_SCREEN_SLIDE_PARTIAL_BACKGROUND, 0)) != null);
    }

    public Slide getSlide(int position) {
        Slide slide = new Slide();
        slide.title = getStringResource(buildSlideKey(WELCOME_SCREEN_SLIDE_TITLE, position));
        slide.background = getDrawableResource(buildSlideKey(WELCOME_SCREEN_SLIDE_BACKGROUND, position));
        slide.message = getStringResource(buildSlideKey(WELCOME_SCREEN_SLIDE_MESSAGE, position));
        slide.image = getDrawableResource(buildSlideKey(WELCOME_SCREEN_SLIDE_IMAGE, position));
        slide.partialBackground = getDrawableResource(buildSlideKey(WELCOME_SCREEN_SLIDE_PARTIAL_BACKGROUND, position));
        return slide;
    }

    private String getStringResource(String resourceName) {
        // getIdentifier returns 0 when no resource of that name and type exists in the app
        // package. That case maps to null instead of throwing.
        int id = context.getResources().getIdentifier(resourceName, "string", context.getPackageName());
        if (id != 0) {
            return context.getResources().getString(id);
        } else {
            return null;
        }
    }

    private Drawable getDrawableResource(String resourceName) {
        int id = context.getResources().getIdentifier(resourceName, "drawable", context.getPackageName());
        if (id != 0) {
            return context.getResources().getDrawable(id);
        } else {
            return null;
        }
    }

    /**
     * Example: base "welcome_screen_slide_image" and position 2 give
     * "welcome_screen_slide_image_2".
     */
    private String buildSlideKey(String baseKey, int position) {
        return baseKey + "_" + position;
    }

}
