/*
 * Supplies the server's feature list, keeping the last good response in the Controller notifier's
 * store under the key "features". Synchronous lookups read only that cached copy; observeFeatures
 * goes to the server only when the cache is missing or older than one minute; refresh forces a
 * server fetch. Offline state, failed requests and bad responses never surface as errors; they end
 * as an empty result.
 */
package com.gallavio.dal.userfeature;

import com.gallavio.client.controller.Controller;
import com.gallavio.features.model.Feature;
import com.gallavio.features.model.FeaturesWrapper;
import com.gallavio.functional.OptionalValue;
import com.gallavio.json.JsonParserImpl;
import com.gallavio.org.json.me.JSONObject;
import com.gallavio.platform.PlatformLocator;
import com.gallavio.platform.PlatformFeatures;
import com.gallavio.sapi.BaseApiWrapper;
import com.gallavio.sapisync.sapi.SapiHandler;
import com.gallavio.util.AppLogger;

import io.reactivex.Flowable;
import io.reactivex.Maybe;
import io.reactivex.Observable;
import io.reactivex.schedulers.Schedulers;

import java.util.Arrays;
import java.util.List;
import java.util.concurrent.Callable;

/**
 * User Features Repository that gets fresh information from server or cached values if still fresh (1 min).
 *
 * <p />
 * The emitted values always represent all known features.
 */
@SuppressWarnings("unchecked")
public class UserFeatureRepository implements FeatureRepository {

    private final SapiHandler api;

    private final PlatformFeatures networkStatus;

    protected UserFeatureRepository(SapiHandler api, PlatformFeatures networkStatus) {
        this.api = api;
        this.networkStatus = networkStatus;
    }

    private OptionalValue<FeaturesAPIWrapper> fetchCachedWrapper() {
        return Controller.getInstance().getNotifier().getOptional("features", FeaturesAPIWrapper.class);
    }

    /**
     * Reads the cache when called, not when subscribed, so the Maybe holds a snapshot taken when
     * observeFeatures was called.
     */
    private Maybe<List<Feature>> fetchCachedFeatures() {
        OptionalValue<FeaturesAPIWrapper> wrapper = fetchCachedWrapper();
        return wrapper.isPresent() ? Maybe.just(extractFeatures(wrapper.get())) : Maybe.empty();
    }

    private Maybe<List<Feature>> fetchRemoteFeatures() {
        // Deferred and run on the io scheduler; fromCallable turns the task's null return into an
        // empty Maybe, and onErrorComplete turns any remaining error into empty too.
        return Maybe.fromCallable(fetchFeaturesTask()).subscribeOn(Schedulers.io()).onErrorComplete();
    }

    private Callable<List<Feature>> fetchFeaturesTask() {
        return () -> {
            try {
                AppLogger.debug("UserFeatureRepository",  () -> "getting features from server");

                // Offline: return null so callers get an empty result and the cache keeps its
                // older copy.
                if (!networkStatus.isNetworkConnected()) {
                    AppLogger.debug("UserFeatureRepository", () -> "not connected");
                    return null;
                }

                JSONObject result = api.query("features", null, null, null, null, "GET");
                AppLogger.debug("UserFeatureRepository", () -> "features from server: " + result.toString());

                FeaturesAPIWrapper wrapper = JsonParserImpl.getDefault()
                        .fromJson(result.toString(), FeaturesAPIWrapper.class);
                // Only a response with no error and some data is cached; anything else falls
                // through to the null return below.
                if (wrapper.getError() == null && wrapper.getData() != null) {
                    cacheWrapper(wrapper);

                    return wrapper.getData().getFeatures();
                }
            } catch (Exception e) {
                AppLogger.error("UserFeatureRepository", () -> "error getting features from server", e);
            }

            AppLogger.debug("UserFeatureRepository", () -> "unable to get features from server, returning empty");
            return null;
        };
    }

    /**
     * Default wiring: a SapiHandler from the Controller's configuration, and the platform
     * resources as the network-status source.
     */
    public static FeatureRepository create() {
        return new UserFeatureRepository(
                new SapiHandler(Controller.getInstance().getConfiguration(), Controller.getInstance().getConfiguration().createCredentialsProvider()),
                PlatformLocator.getResources());
    }

    @Override
    public OptionalValue<Feature> findFeatureByName(String name) {
        // Looks only at the cached copy, never the server; with no cache or no match the result is
        // empty, and the first feature whose name matches wins.
        OptionalValue<List<Feature>> features = getCachedFeatures();
        if (features.isPresent()) {
            for (Feature feature : features.get()) {
                if (feature.getName().equals(name)) {
                    return OptionalValue.of(feature);
                }
            }
        }
        return OptionalValue.empty();
    }

    @Override
    public OptionalValue<Feature> findFeature(UserFeature feature) {
        OptionalValue<List<Feature>> features = getCachedFeatures();
        if (features.isPresent()) {
            for (Feature f: features.get()) {
                if (f.getName().equals(feature.getFeatureName())) {
                    return OptionalValue.of(f);
                }
            }
        }
        return OptionalValue.empty();
    }

    /**
     * A cached response whose data or feature list is null yields an empty list, not an empty
     * OptionalValue.
     */
    public OptionalValue<List<Feature>> getCachedFeatures() {
        OptionalValue<FeaturesAPIWrapper> cachedWrapper = fetchCachedWrapper();
        if (cachedWrapper.isPresent()) {
            return OptionalValue.of(extractFeatures(cachedWrapper.get()));
        }
        return OptionalValue.empty();
    }

    private void cacheWrapper(BaseApiWrapper<FeaturesWrapper> wrapper) {
        Controller.getInstance().getNotifier().put("features", wrapper);
    }

    @Override
    public Observable<Feature> observeFeature(UserFeature feature) {
        // Each emitted list is searched for the feature; a list without it emits nothing, so a
        // stale cache followed by a server reply can emit twice.
        return observeFeatures().flatMapMaybe(featuresList -> findInList(featuresList, feature));
    }

    @Override
    public Observable<List<Feature>> observeFeatures() {

        // Both sources are built now, but the server request runs only if the chosen Flowable
        // subscribes to it.
        Maybe<List<Feature>> serverGetFeatures = fetchRemoteFeatures();

        Maybe<List<Feature>> cacheGetFeatures = fetchCachedFeatures();

        OptionalValue<FeaturesAPIWrapper> cachedWrapper = fetchCachedWrapper();

        Flowable<List<Feature>> features;
        if (cachedWrapper.isPresent()) {

            // Example: a response stored 30 seconds ago is fresh, so only the cached list is
            // emitted; at 90 seconds the cached list comes first, then the server's if that fetch
            // succeeds.
            if (isFresh(cachedWrapper.get())) {
                features = cacheGetFeatures.toFlowable();
            } else {
                features = cacheGetFeatures.concatWith(serverGetFeatures);
            }
        } else {
            // No cache: one server list or nothing, never an error.
            features = serverGetFeatures.toFlowable();
        }

        return features.toObservable();
    }

    @Override
    public void refresh() {
        try {
            // Runs the fetch on the calling thread, updating the cache on success; the catch is
            // required because Callable.call declares Exception.
            fetchFeaturesTask().call();
        } catch (Exception e) {
            AppLogger.error("UserFeatureRepository", () -> "failed to refresh local data from server", e);
        }
    }

    private Maybe<Feature> findInList(List<Feature> features, UserFeature feature) {
        return Observable.fromIterable(features)
                .filter(localFeature -> localFeature.getName().equals(feature.getFeatureName()))
                .firstElement();
    }

    /**
     * Treats responsetime as epoch milliseconds; abs makes a time up to a minute in the future
     * count as fresh too. Example: 59,999 ms apart is fresh, 60,000 is stale.
     */
    private boolean isFresh(BaseApiWrapper<FeaturesWrapper> cachedWrapper) {
        Long responseTime = cachedWrapper.getResponsetime();
        long now = System.currentTimeMillis();
        return Math.abs(responseTime - now) < (1000 * 60); // 1 min
    }

    private List<Feature> extractFeatures(BaseApiWrapper<FeaturesWrapper> cachedWrapper) {
        return cachedWrapper.getData() == null || cachedWrapper.getData().getFeatures() == null
                ? Arrays.asList() : cachedWrapper.getData().getFeatures();
    }

    /**
     * Gives the parser and the store a concrete class to read the features response as.
     */
    static class FeaturesAPIWrapper extends BaseApiWrapper<FeaturesWrapper> {

    }
}
