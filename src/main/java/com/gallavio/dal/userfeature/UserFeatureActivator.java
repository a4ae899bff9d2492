/*
 * Turns a feature on or off on the server by POSTing to features/<name> with an activate or
 * deactivate action, then asks the FeatureRepository to reload its feature list. Each call returns
 * a deferred Completable: nothing is sent until it is subscribed, and the request then runs on the
 * io scheduler. A 304 Not Modified reply counts as success.
 */
package com.gallavio.dal.userfeature;

import com.gallavio.client.controller.Controller;
import com.gallavio.features.model.Feature;
import com.gallavio.org.json.me.JSONObject;
import com.gallavio.sapi.exceptions.HttpErrorException;
import com.gallavio.sapisync.sapi.SapiHandler;
import com.gallavio.util.AppLogger;

import io.reactivex.Completable;
import io.reactivex.functions.Action;
import io.reactivex.schedulers.Schedulers;

import java.net.HttpURLConnection;

public class UserFeatureActivator implements UserFeatureActivatorContract {

    private final FeatureRepository featureRepository;

    private final SapiHandler api;

    protected UserFeatureActivator(SapiHandler api, FeatureRepository featureRepository) {
        this.api = api;
        this.featureRepository = featureRepository;
    }

    /**
     * Default wiring from the Controller's configuration and a UserFeatureRepository; the
     * protected constructor lets the package or subclasses pass other dependencies.
     */
    public static UserFeatureActivatorContract create() {
        return new UserFeatureActivator(
                new SapiHandler(Controller.getInstance().getConfiguration(),
                        Controller.getInstance().getConfiguration().createCredentialsProvider()),
                UserFeatureRepository.create());
    }


    @Override
    public Completable activate(Feature feature) {
        // A missing name fails the Completable with NullPointerException before any request is
        // built.
        if (feature.getName() == null) {
            return Completable.error(new NullPointerException());
        }
        return Completable.fromAction(activateAction(feature)).subscribeOn(Schedulers.io());
    }

    private Action activateAction(Feature feature) {
        return performAction(feature, "activate");
    }

    private Action deactivateAction(Feature feature) {
        return performAction(feature, "deactivate");
    }

    @Override
    public Completable deactivate(Feature feature) {
        if (feature.getName() == null) {
            return Completable.error(new NullPointerException());
        }
        return Completable.fromAction(deactivateAction(feature)).subscribeOn(Schedulers.io());
    }

    /**
     * Shared body for both actions; refresh runs only after the POST returns, so a failed request
     * leaves the feature list as it was.
     */
    private Action performAction(Feature feature, String action) {
        return () -> {
            try {
                AppLogger.info("UserFeatureActivator", () -> String.format("Performing '%s' action on feature '%s'", action, feature.getName()));
                api.query(String.format("%s/%s", "features", feature.getName()),
                        action, null, null, null, "POST");
                featureRepository.refresh();
            } catch (HttpErrorException e) {

                // 304 means the feature already had the requested state, so it is swallowed, but
                // the refresh is skipped; any other HTTP error fails the Completable.
                if (e.getCode() == HttpURLConnection.HTTP_NOT_MODIFIED) {
                    // already set
                } else {
                    throw e;
                }
            }
        };
    }
}
