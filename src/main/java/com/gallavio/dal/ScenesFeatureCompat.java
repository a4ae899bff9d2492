package com.gallavio.dal;

import com.gallavio.client.controller.Controller;
import com.gallavio.dal.userfeature.FeatureRepository;
import com.gallavio.dal.userfeature.UserFeature;
import com.gallavio.dal.userfeature.UserFeatureRepository;
import com.gallavio.features.model.Feature;
import com.gallavio.util.Version;

import io.reactivex.Observable;

/**
 * Determines if the user has access to Scenes.
 * When the SAPI version is unknown or at least 20.0.1-SNAPSHOT, the status comes from the user feature
 * repository; otherwise Scenes are considered active.
 */
public class ScenesFeatureCompat {

    private FeatureRepository repository;

    private FeatureRepository getRepository() {
        if (repository == null) {
            repository = UserFeatureRepository.create();
        }

        return repository;
    }

    private boolean isSapiVersionSupported() {
        String sapiVersionRaw = Controller.getInstance().getSystemInformation().getSapiVersion();
        if ("SAPI_VERSION_UNKNOWN".equals(sapiVersionRaw)) {
            return true;
        } else {
            Version currentVersion = Version.parse(sapiVersionRaw);
            // A version below this snapshot bypasses the repository and Scenes count as ACTIVE.
            Version supportedVersion = Version.parse("20.0.1-SNAPSHOT");
            return currentVersion.compareTo(supportedVersion) >= 0;
        }
    }


    /**
     * Evaluates the status of scenes.
     * @return when the SAPI version is supported (see isSapiVersionSupported), the status from the user
     * feature repository, or NOTACTIVATABLE if none is emitted; otherwise ACTIVE.
     */
    public Observable<Feature.Status> getScenesStatus() {
        if (isSapiVersionSupported()) {
            return getRepository().observeFeature(UserFeature.SCENES)
                    .map(feature -> feature.getStatus())
                    .defaultIfEmpty(Feature.Status.NOTACTIVATABLE);
        } else {
            return Observable.just(Feature.Status.ACTIVE);
        }
    }
}
