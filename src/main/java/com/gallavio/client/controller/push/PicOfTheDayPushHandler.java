/*
 * Handles a picture-of-the-day push for one item id. run first checks that the server capabilities
 * include the POTD push feature. Then, on the io scheduler, it reads the stored picture of the day
 * and continues only if that picture is stale. In that case it loads the item's bitmap through a
 * Picasso-backed loader and hands it to the notification controller. A feature-hint check message
 * is posted to the bus right after the chain is started, without waiting for it.
 */
package com.gallavio.client.controller.push;

import android.content.Context;
import android.graphics.Bitmap;

import com.gallavio.client.configuration.Configuration;
import com.gallavio.client.controller.Controller;
import com.gallavio.client.controller.FeaturesHelper;
import com.gallavio.client.controller.ServerCaps;
import com.gallavio.client.customization.Customization;
import com.gallavio.domain.service.ImageLoadOptions;
import com.gallavio.domain.service.ImageLoader;
import com.gallavio.domain.service.ImageUrlProvider;
import com.gallavio.domain.service.ImageUrlSource;
import com.gallavio.domain.service.PicassoImageLoader;
import com.gallavio.featurehint.RemoteFeatureHintCheckBusMessage;
import com.gallavio.picoftheday.PicOfTheDay;
import com.gallavio.picoftheday.PicOfTheDayRepository;
import com.gallavio.platform.PlatformLocator;
import com.gallavio.sapi.client.ApiClient;
import com.gallavio.sapisync.sapi.SapiClientFactory;
import com.gallavio.util.AppLogger;
import com.gallavio.util.DisposableUtils;
import com.gallavio.util.bus.BusRegistry;

import app.store.StoreHandle;

import io.reactivex.Maybe;
import io.reactivex.schedulers.Schedulers;

/**
 * Push service type: <strong>potd</strong>
 *
 * If the server supports the feature and the stored picture of the day is
 * stale, the image of the received item is loaded and shown as a notification.
 */
public class PicOfTheDayPushHandler implements PushHandler {

    /**
     * Comes from the push's "itemid" parameter in the factory, so it is null when the push lacks
     * that key.
     */
    private final String itemId;

    public PicOfTheDayPushHandler(String itemId) {
        this.itemId = itemId;
    }
    /**
     * A new FeaturesHelper is built on each call from the server capabilities of the controller
     * singleton.
     */
    private FeaturesHelper getCapabilityChecker() {
        return new FeaturesHelper(ServerCaps.of(Controller.getInstance()));
    }

    private ImageUrlSource getImageUrlProvider() {
        return new ImageUrlProvider(Controller.getInstance().getConfiguration());
    }

    /**
     * If this Maybe completes empty, the chain in run ends without loading a bitmap or showing a
     * notification.
     */
    private static Maybe<PicOfTheDay> loadPicOfTheDay() {
        StoreHandle databaseHandle = new StoreHandle(PlatformLocator.getController().getNotifier());
        return new PicOfTheDayRepository(databaseHandle).getStoredPicOfTheDay();
    }

    /**
     * Loads the bitmap of the item through the image service.
     */
    private Maybe<Bitmap> loadPotdBitmap() {
        // The URL is built from the item id by an ImageUrlProvider on the current configuration;
        // the load uses default ImageLoadOptions.
        String url = getImageUrlProvider().getUrl(itemId);
        return createImageService(Controller.getInstance().getConfiguration().getContext())
                .load(url, ImageLoadOptions.create());
    }


    @Override
    public void run() {
        // Runs on the calling thread; when the feature is missing, neither the chain nor the
        // feature-hint message is started.
        if (!getCapabilityChecker().checkFeature(ServerCaps.Feature.POTD_PUSH_FROM_SERVER)) {
            AppLogger.info("PicOfTheDayPushHandler", () -> "Skip POTD push notification for item " + itemId);
            return;
        }
        AppLogger.info("PicOfTheDayPushHandler", () -> "New POTD push notification for item " + itemId);

        // The stale filter sits before flatMap, so a fresh stored picture stops the chain before
        // any image is fetched. subscribeOn moves the store read onto the io scheduler, and no
        // observeOn follows, so showBitmap runs on the thread that emits the bitmap. Errors only
        // reach DisposableUtils.LOG_ERROR.
        loadPicOfTheDay()
                .filter(PicOfTheDay::isStale)
                .flatMap(potd -> loadPotdBitmap())
                .subscribeOn(Schedulers.io())
                .subscribe(this::showBitmap, DisposableUtils.LOG_ERROR);
        BusRegistry.post(new RemoteFeatureHintCheckBusMessage());
    }

    /**
     * Creates the image service used to load the picture.
     */
    private static ImageLoader createImageService(Context context) {
        // The loader gets an API client built from the controller's configuration, customization
        // and this context.
        return PicassoImageLoader.getInstance(context, createSyncSource(context));
    }

    /**
     * Pass to the notification manager the bitmap to show as notification.
     */
    private void showBitmap(Bitmap bitmap) {
        Controller.getInstance().getNotificationController().showPicOfTheDayNotification(bitmap);
    }

    /**
     * Creates the API client used by {@link #createImageService(Context)}.
     */
    private static ApiClient createSyncSource(Context context) {
        Configuration configuration = Controller.getInstance().getConfiguration();
        Customization customization = Controller.getInstance().getCustomization();
        // The client is given a credentials provider created from the configuration, together with
        // the configuration, customization and context.
        return SapiClientFactory.getSapiClient(configuration.createCredentialsProvider(), configuration, customization, context);
    }
}
