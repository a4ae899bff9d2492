package com.gallavio.dal;

import com.gallavio.client.controller.Controller;
import com.gallavio.client.controller.ServerCaps;
import com.gallavio.dal.userfeature.FeatureRepository;
import com.gallavio.dal.userfeature.UserFeature;
import com.gallavio.dal.userfeature.UserFeatureRepository;
import com.gallavio.features.model.Feature;
import com.gallavio.systeminformation.model.SystemInformation;
import com.gallavio.util.AppLogger;
import com.gallavio.util.Version;

import io.reactivex.Observable;

/**
 * Determines if the user has access to Montages.
 * When the SAPI version is unknown or at least 20, the status comes from the user feature repository;
 * otherwise it is derived from the server capabilities and the SAPI version.
 */
public class MontagesFeatureCompat {

    private FeatureRepository repository;

    /**
     * Created lazily on first use; there is no locking, so concurrent first calls may each create
     * one.
     */
    private FeatureRepository getRepository() {
        if (repository == null) {
            repository = UserFeatureRepository.create();
        }

        return repository;
    }

    private boolean isSapiVersionSupported() {
        String sapiVersionRaw = Controller.getInstance().getSystemInformation().getSapiVersion();
        // An unknown SAPI version is treated as new enough, so the repository decides.
        if ("SAPI_VERSION_UNKNOWN".equals(sapiVersionRaw)) {
            return true;
        } else {
            Version currentVersion = Version.parse(sapiVersionRaw);
            Version supportedVersion = Version.parse("20"); // minimum supported bundle
            // Compares parsed versions, so "19.5" is below "20" and "20.0.1" is at or above it.
            return currentVersion.compareTo(supportedVersion) >= 0;
        }
    }

    /**
     * Checks whether montages are enabled or not
     */
    public Observable<Boolean> isMontagesEnabled() {
        if (isSapiVersionSupported()) {
            // If the repository emits nothing, montages are reported as disabled.
            return getRepository().observeFeature(UserFeature.MONTAGES)
                    .map(feature -> feature.getStatus() == Feature.Status.ACTIVE)
                    .defaultIfEmpty(false);
        } else {
            /*
             * If the SAPI version is not supported, then we check the server caps or the server system information
             * to see if the feature is available.
             */
            SystemInformation systemInformation = Controller.getInstance().getSystemInformation();

            boolean montagesActive = false;
            try {
                if (ServerCaps.hasFeature(UserFeature.MONTAGES.getFeatureName()).test(systemInformation)) {
                    // Montages caps found from system info
                    montagesActive = true;
                } else if (ServerCaps.sapiVersionAtLeast(Version.parse("19.0.0")).test(systemInformation)
                        && ServerCaps.sapiVersionBelow(Version.parse("19.0.0.7")).test(systemInformation)) {
                    montagesActive = true;
                } else if (ServerCaps.sapiVersionAtLeast(Version.parse("19.5.0")).test(systemInformation)
                        && ServerCaps.sapiVersionBelow(Version.parse("19.5.1.2")).test(systemInformation)) {
                    montagesActive = true;
                }
            } catch (Exception e) {
                // A failing check leaves montagesActive false, so errors are reported as disabled.
                AppLogger.error("MontagesFeatureCompat", "error checking server caps", e);
            }

            return Observable.just(montagesActive);
        }
    }

}
