/*
 * Loads a remote image and sets it as the action bar background, tiled horizontally.
 * loadBackground builds the image URL from the configured base URL and a string resource, and
 * creates a Picasso Target that applies the bitmap. It then creates an OkHttp3Downloader on the io
 * scheduler and builds one Picasso instance shared by all decorators. Back on the main thread, it
 * requests the image scaled to the bar's height. A failed load is only logged at debug level, and
 * the existing background stays.
 */
package com.gallavio.android.controller;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Shader;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.util.TypedValue;

import androidx.appcompat.app.ActionBar;

import bd.com.robi.mydrive.R;

import com.gallavio.client.controller.Controller;
import com.gallavio.util.AppLogger;
import com.gallavio.util.DisposableUtils;
import com.gallavio.util.StringUtils;
import com.squareup.picasso.Picasso;
import com.squareup.picasso.RequestCreator;
import com.squareup.picasso.Target;
import com.squareup.picasso.OkHttp3Downloader;

import io.reactivex.Single;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.schedulers.Schedulers;

/**
 * Controller class to handle the action bar background
 * loading and set
 */
public class ActionBarBackgroundDecorator {

    private final ActionBar actionBar;
    /**
     * Picasso keeps only a weak reference to a Target, so this field keeps the callback alive
     * until the bitmap arrives. Each call to loadBackground replaces it.
     */
    private Target picassoTarget;
    /**
     * Picasso instance shared by all decorators, built on first use.
     */
    private static Picasso sharedPicasso;

    public ActionBarBackgroundDecorator(ActionBar actionBar) {
        this.actionBar = actionBar;
    }

    /**
     * Returns the actual action bar height in pixels
     *
     * @return Height of the action bar, 0 if not found
     */
    private int getActionBarHeight() {
        if (actionBar == null) {
            return 0;
        }
        int actionBarHeight = actionBar.getHeight();
        // getHeight() is 0 until the bar has been laid out, so the theme's actionBarSize attribute
        // is used instead. If that attribute cannot be resolved, 0 is returned.
        if (actionBarHeight != 0) {
            return actionBarHeight;
        }
        //
        // Fallback to the theme attribute when the
        // action bar reports 0 as its height
        //
        final TypedValue tv = new TypedValue();
        if (actionBar.getThemedContext().getTheme().resolveAttribute(android.R.attr.actionBarSize, tv, true)) {
            // Converts the complex dimension into pixels for the current display, e.g. 56dp at
            // density 3.0 gives 168 px.
            actionBarHeight = TypedValue.complexToDimensionPixelSize(
                    tv.data, actionBar.getThemedContext().getResources().getDisplayMetrics());
        }
        return actionBarHeight;
    }

    public void loadBackground() {
        if (actionBar == null) {
            return;
        }

        String bgUrl = StringUtils.ensureTrailingSlash(Controller.getInstance().getConfiguration().getBaseUrl()) +
                actionBar.getThemedContext().getString(R.string.toolbar_image_url);

        picassoTarget = new Target() {
            @Override
            public void onBitmapLoaded(Bitmap bitmap, Picasso.LoadedFrom from) {
                AppLogger.debug("ActionBarBackgroundDecorator", () -> "bitmap loaded");
                BitmapDrawable bmp = new BitmapDrawable(actionBar.getThemedContext().getResources(), bitmap);
                // Only the X axis repeats, so a narrow image is tiled across the full bar width.
                bmp.setTileModeX(Shader.TileMode.REPEAT);
                actionBar.setBackgroundDrawable(bmp);
            }

            @Override
            public void onBitmapFailed(Exception e, Drawable errorDrawable) {
                AppLogger.debug("ActionBarBackgroundDecorator", () -> "unable to load bitmap");
            }

            @Override
            public void onPrepareLoad(Drawable placeHolderDrawable) {
                AppLogger.debug("ActionBarBackgroundDecorator", () -> "prepare loading bitmap");
            }
        };

        Context context = actionBar.getThemedContext();
        // The downloader is created inside fromCallable with subscribeOn(io), so its construction
        // stays off the main thread.
        Single.fromCallable(() -> new OkHttp3Downloader(context))
                .subscribeOn(Schedulers.io())
                .map(packageDownloader -> {
                    // The class lock ensures only the first caller builds the Picasso instance.
                    // Later calls reuse it, and the downloader they created is dropped.
                    synchronized (ActionBarBackgroundDecorator.class) {
                        if (sharedPicasso == null) {
                            Picasso.Builder builder = new Picasso.Builder(context);
                            builder.downloader(packageDownloader);
                            sharedPicasso = builder.build();
                        }
                        return sharedPicasso;
                    }
                })
                .observeOn(AndroidSchedulers.mainThread())
                .doOnSuccess(picasso -> {
                    // This runs on the main thread because Picasso's into() must be called there.
                    RequestCreator req = picasso.load(bgUrl);
                    // With width unbounded and centerInside, the height is the limiting side. For
                    // example, a 1000x200 image on a 100 px bar becomes 500x100.
                    req.resize(Integer.MAX_VALUE, getActionBarHeight());
                    req.centerInside();
                    req.into(picassoTarget);
                })
                .subscribe(DisposableUtils.emptyConsumer(), DisposableUtils.LOG_ERROR);
    }
}
