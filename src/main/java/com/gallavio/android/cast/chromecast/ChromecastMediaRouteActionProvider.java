/*
 * Supplies ChromecastMediaRouteButton as the action item's route button, so the cast icon picks up
 * the theme tint that button applies.
 */
package com.gallavio.android.cast.chromecast;

import android.content.Context;

import androidx.mediarouter.app.MediaRouteActionProvider;
import androidx.mediarouter.app.MediaRouteButton;

public class ChromecastMediaRouteActionProvider extends MediaRouteActionProvider {

    public ChromecastMediaRouteActionProvider(Context context) {
        super(context);
    }

    @Override
    public MediaRouteButton onCreateMediaRouteButton() {
        return new ChromecastMediaRouteButton(getContext());
    }
}
