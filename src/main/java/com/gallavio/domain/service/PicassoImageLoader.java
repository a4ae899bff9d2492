/*
 * Implements ImageLoader on Picasso, with downloads going through the HTTP client that the
 * ApiClient supplies. One instance per process is created lazily, and its constructor builds the
 * Picasso object used by both load paths. Each path creates a request for the URL and passes it
 * through applyOptions, which maps ImageLoadOptions fields onto Picasso calls. load then runs a
 * blocking get on the io scheduler and wraps the result in a Maybe. loadInto hands the request to
 * Picasso to fill an ImageView.
 */
package com.gallavio.domain.service;

import android.content.Context;
import android.graphics.Bitmap;

import com.gallavio.sapi.client.ApiClient;
import com.gallavio.util.AppLogger;
import com.squareup.picasso.MemoryPolicy;
import com.squareup.picasso.NetworkPolicy;
import com.squareup.picasso.Picasso;
import com.squareup.picasso.RequestCreator;
import com.squareup.picasso.Transformation;
import com.squareup.picasso.OkHttp3Downloader;

import io.reactivex.Maybe;
import io.reactivex.schedulers.Schedulers;

import java.io.IOException;

public class PicassoImageLoader implements ImageLoader {
    private static final String TAG = "PicassoImageLoader";

    private final Context appContext;
    private final ApiClient api;
    private Picasso picasso;

    private static PicassoImageLoader instance;

    private PicassoImageLoader(Context appContext, ApiClient api) {
        this.appContext = appContext;
        this.api = api;
        initPicasso();
    }

    /**
     * The arguments are used only on the first call. Every later call returns the existing
     * instance, whatever context or client it is given.
     */
    public static PicassoImageLoader getInstance(Context appContext, ApiClient api) {
        if (instance == null) {
            synchronized (PicassoImageLoader.class) {
                if (instance == null) {
                    instance = new PicassoImageLoader(appContext, api);
                }
            }
        }
        return instance;
    }

    /**
     * Picasso's get blocks, so this runs inside load's emitter on the io scheduler. An IOException
     * is logged and turned into null, which load reports as completion without a value.
     */
    private Bitmap fetchBitmap(String url, ImageLoadOptions options) {
        RequestCreator req = picasso.load(url);
        applyOptions(req, options);

        try {
            return req.get();
        } catch (IOException e) {
            AppLogger.error(TAG, () -> "Error loading the image from network", e);
            return null;
        }
    }

    @Override
    public void loadInto(String url, android.widget.ImageView img, ImageLoadOptions options) {
        RequestCreator req = picasso.load(url);
        applyOptions(req, options);
        req.into(img);
    }

    @Override
    public Maybe<Bitmap> load(String url, ImageLoadOptions options) {
        // Nothing is fetched until a subscriber arrives. A null bitmap completes the Maybe empty
        // and a loaded one is emitted as success, so subscribers must handle the empty case.
        return Maybe.<Bitmap>create(emitter -> {
            Bitmap bitmap = fetchBitmap(url, options);
            if (bitmap == null) {
                emitter.onComplete();
            } else {
                emitter.onSuccess(bitmap);
            }
        }).subscribeOn(Schedulers.io());
    }

    private void initPicasso() {
        Picasso.Builder builder = new Picasso.Builder(appContext);
        // Picasso downloads through the OkHttp client returned by api.getClient() instead of
        // building its own.
        builder.downloader(new OkHttp3Downloader(api.getClient()));
        picasso = builder.build();
    }

    /**
     * Adapts the app's Transformation to Picasso's by forwarding transform and returning getKey as
     * key. Picasso uses that key to tell apart cached results of different transformations.
     */
    private Transformation toPicassoTransformation(ImageLoadOptions.Transformation t) {
        return new Transformation() {
            @Override
            public Bitmap transform(Bitmap bitmap) {
                return t.transform(bitmap);
            }

            @Override
            public String key() {
                return t.getKey();
            }
        };
    }

    private RequestCreator applyOptions(RequestCreator req, ImageLoadOptions options) {
        // Null options leave the request unchanged. Each set field becomes one Picasso call on the
        // same request object, which is also the return value.
        if (options == null) return req;

        if (options.skipFade) {
            req.noFade();
        }

        if (options.fit) {
            req.fit();
        }

        if (options.centerCrop) {
            req.centerCrop();
        }

        // A resource id of 0 is treated as no placeholder.
        if (options.placeholderRes != 0) {
            req.placeholder(options.placeholderRes);
        }

        if (options.transformation != null) {
            req.transform(toPicassoTransformation(options.transformation));
        }

        // Both the memory cache and the HTTP cache are bypassed for this request, so the image is
        // downloaded again.
        if (options.noCache) {
            req.memoryPolicy(MemoryPolicy.NO_CACHE);
            req.networkPolicy(NetworkPolicy.NO_CACHE);
        }

        return req;
    }
}
