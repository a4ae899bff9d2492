package com.gallavio.dal;

import com.gallavio.client.controller.Controller;
import com.gallavio.client.controller.PropertiesHandler;
import com.gallavio.client.controller.ServerCaps;
import com.gallavio.dal.userfeature.FeatureRepository;
import com.gallavio.dal.userfeature.UserFeature;
import com.gallavio.dal.userfeature.UserFeatureActivator;
import com.gallavio.dal.userfeature.UserFeatureActivatorContract;
import com.gallavio.dal.userfeature.UserFeatureRepository;
import com.gallavio.features.model.Feature;
import com.gallavio.functional.OptionalValue;
import com.gallavio.systeminformation.model.SystemInformation;
import com.gallavio.util.AppLogger;
import com.gallavio.util.Version;

import io.reactivex.Completable;
import io.reactivex.Observable;
import io.reactivex.schedulers.Schedulers;

import java.util.HashMap;

public class FaceFeatureCompat {
    private Feature localFeature;
    private UserFeatureActivatorContract featureActivator;
    private FaceFeatureRepository faceRepository;
    private PropertiesHandler propertiesHandler;
    private FeatureRepository userFeatureRepository;

    public FaceFeatureCompat(){
        localFeature = new Feature();
        localFeature.setStatus(Feature.Status.ACTIVE);
        localFeature.setName("facerecognition");
    }

    private Observable<Feature> resolveFeature(){
        // Version checks run when resolveFeature is called, not when its result is subscribed.
        if(isSapiBeforeFaceBasic()){
            return Observable.empty();
        }
        if (isSapiAtLeast19517()) {
            return getUserFeatureRepository().observeFeature(UserFeature.FACERECOGNITION);
        }

        if (isSapiAtLeast1951()) {
            SystemInformation si = Controller.getInstance().getSystemInformation();
            try {
                if (ServerCaps.hasFeature("facerecognition").test(si)) {
                    return Observable.just(localFeature);
                }
            } catch (Exception e) {
                // A failing capability check is printed, and the stream then completes empty.
                e.printStackTrace();
            }
            return Observable.empty();
        } else {
            return getFaceRepository().getFeatureStream();
        }
    }

    private Boolean isServerSupported() {
        SystemInformation si = Controller.getInstance().getSystemInformation();
        try {
            if (ServerCaps.hasFeature("facerecognition").test(si)) {
                return true;
            }
            // A server without the advertised capability still counts as supported when its
            // version is at least 19.5.0 and below 19.5.1.6.
            return ServerCaps.sapiVersionAtLeast(Version.parse("19.5.0")).test(si) && ServerCaps.sapiVersionBelow(Version.parse("19.5.1.6")).test(si);
        } catch (Exception e) {
            AppLogger.error(FaceFeatureCompat.class.getSimpleName(), "error checking server caps", e);
        }
        return false;
    }

    private boolean isSapiAtLeast1951() {
        SystemInformation systemInformation = Controller.getInstance().getSystemInformation();
        String sapiVersion = systemInformation.getSapiVersion();
        // An unknown version counts as being at or above 19.5.1.6.
        if ("SAPI_VERSION_UNKNOWN".equals(sapiVersion)) return true;

        final Version parsedSapiVersion = Version.parse(sapiVersion);
        final Version sapi1951 = Version.parse("19.5.1.6");
        return parsedSapiVersion.compareTo(sapi1951) >= 0;
    }

    private boolean isSapiAtLeast19517() {
        SystemInformation systemInformation = Controller.getInstance().getSystemInformation();
        String sapiVersion = systemInformation.getSapiVersion();
        if ("SAPI_VERSION_UNKNOWN".equals(sapiVersion)) {
            return true;
        }

        final Version parsedSapiVersion = Version.parse(sapiVersion);
        final Version sapi19517 = Version.parse("19.5.1.7");
        return parsedSapiVersion.compareTo(sapi19517) >= 0;
    }

    private boolean isSapiBeforeFaceBasic() {
        SystemInformation systemInformation = Controller.getInstance().getSystemInformation();
        String sapiVersion = systemInformation.getSapiVersion();
        // An unknown version counts as not older than 19.5.0, so the feature is treated as
        // available.
        if ("SAPI_VERSION_UNKNOWN".equals(sapiVersion)) return false;

        final Version parsedSapiVersion = Version.parse(sapiVersion);
        final Version faceBasicSapi = Version.parse("19.5.0");
        return parsedSapiVersion.compareTo(faceBasicSapi) < 0;
    }

    public Completable enable(){
        if(isSapiBeforeFaceBasic()) {
            return Completable.error(new Exception("Face feature is not available"));
        }
        if(isSapiAtLeast19517()){
            // lastOrError waits for the feature stream to complete and activates its final value.
            // An empty stream, as when no FACERECOGNITION feature exists, becomes an error
            // instead.
            return getFeature().lastOrError()
                    .flatMapCompletable(getFeatureActivator()::activate);
        }
        
        if (isSapiAtLeast1951()) {
            SystemInformation si = Controller.getInstance().getSystemInformation();
            try {
                if (!ServerCaps.hasFeature("facerecognition").test(si)) {
                    return Completable.error(new Exception("Face feature is not available"));
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        // Reached below 19.5.1.7. It sets face-recognition.enable and then subscribes to the face
        // repository's feature, so the Completable finishes only after that fetch completes.
        // Everything runs on the io scheduler.
        HashMap<String, String> properties = new HashMap<>();
        properties.put("face-recognition.enable", String.valueOf(true));
        return getPropertiesHandler().setPropertiesAsync(properties)
                .andThen(Completable.fromObservable(getFaceRepository().getFeature().toObservable()))
                .subscribeOn(Schedulers.io());
    }

    public Completable disable() {
        if (isSapiBeforeFaceBasic()) {
            return Completable.error(new Exception("Face feature is not available"));
        }
        if(isSapiAtLeast19517()) {
            return getFeature()
                    .lastOrError()
                    .flatMapCompletable(feature -> {
                        // Only a feature the server marks as deactivatable by the user is passed
                        // to the activator.
                        if (!feature.isDeactivatableByUser()) {
                            return Completable.error(new Exception("Face feature cannot be disabled: server does not support the disable"));
                        }

                        return getFeatureActivator().deactivate(feature);
                    });
        }

        return Completable.error(new Exception("Face feature cannot be disabled: server does not support the disable"));
    }

    public Observable<Feature> getFeature() {
        // subscribeOn moves only the subscription to the io scheduler. The version branch has
        // already been chosen on the calling thread.
        return resolveFeature()
                .subscribeOn(Schedulers.io());
    }

    public OptionalValue<Feature> getUserFeature() {
        return getUserFeatureRepository().findFeature(UserFeature.FACERECOGNITION);
    }

    FaceFeatureRepository getFaceRepository() {
        if(faceRepository == null) {
            faceRepository = FaceFeatureRepository.getInstance();
        }
        return faceRepository;
    }

    protected PropertiesHandler getPropertiesHandler() {
        if(this.propertiesHandler == null) {
            this.propertiesHandler = new PropertiesHandler(Controller.getInstance());
        }
        return propertiesHandler;
    }

    UserFeatureActivatorContract getFeatureActivator() {
        if(featureActivator == null) {
            featureActivator = UserFeatureActivator.create();
        }
        return featureActivator;
    }

    FeatureRepository getUserFeatureRepository() {
        if (userFeatureRepository == null) {
            userFeatureRepository = UserFeatureRepository.create();
        }
        return userFeatureRepository;
    }

    public Boolean isEnabled() {
        if (isSapiAtLeast19517()) {
            return getUserFeatureRepository().findFeature(UserFeature.FACERECOGNITION).isPresent();
        }

        return isServerSupported();
    }
}
