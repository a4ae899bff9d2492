/*
 * Route button that tints its cast indicator from a theme attribute each time a drawable is set;
 * the drawable stays untinted when the theme lacks the attribute.
 */
package com.gallavio.android.cast.chromecast;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.util.TypedValue;

import androidx.core.graphics.drawable.DrawableCompat;
import androidx.mediarouter.app.MediaRouteButton;

import bd.com.robi.mydrive.R;

public class ChromecastMediaRouteButton extends MediaRouteButton {

	public ChromecastMediaRouteButton(Context context) {
		super(context);
	}

    /**
     * Tints the cast indicator with the theme's gallavioMediaRouteButtonColor.
     */
    @Override
	public void setRemoteIndicatorDrawable(Drawable drawable) {
		super.setRemoteIndicatorDrawable(drawable);

		if (drawable == null) {
			return;
		}

		TypedValue value = new TypedValue();
		// resolveRefs true follows references, so value.data holds the final colour.
		if (getContext().getTheme().resolveAttribute(R.attr.gallavioMediaRouteButtonColor, value, true)) {
			DrawableCompat.setTint(drawable, value.data);
		}
	}

}
