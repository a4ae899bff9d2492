/*
 * Produces the promoted-plan screen's state stream. It emits no-connection when offline; otherwise
 * it emits loading, then one update carrying the promoted plan, its feature list and whether other
 * plans exist, and any error becomes the error status. The feature list puts the plan's quota
 * feature first, then the user's filtered features that have a subtitle translation. Titles and
 * subtitles come from the shared message resolver, and both repositories are created lazily on
 * first use.
 */
package com.gallavio.client.controller;

import com.gallavio.dal.PlansRepository;
import com.gallavio.dal.userfeature.FeatureRepository;
import com.gallavio.dal.userfeature.UserFeatureRepository;
import com.gallavio.features.model.Feature;
import com.gallavio.platform.PlatformLocator;
import com.gallavio.subscription.model.Plan;
import com.gallavio.util.AppLogger;
import com.gallavio.util.ItemFormatter;
import com.gallavio.util.StringUtils;

import app.messages.MessageResolver;

import io.reactivex.Maybe;
import io.reactivex.Observable;
import io.reactivex.Single;
import io.reactivex.schedulers.Schedulers;

import java.util.Arrays;
import java.util.List;

public class PromotedPlanScreenController {

    private PlansRepository plansRepository;
    private FeatureRepository userFeatureRepository;

    /**
     * Fixed status-only updates, reused by every emission of this controller.
     */
    PromotedPlanScreenUpdate noConnectionStatus = new PromotedPlanScreenUpdate() {
        @Override
        public Status getStatus() {
            return Status.NO_CONNECTION;
        }
    };

    PromotedPlanScreenUpdate loadingStatus = new PromotedPlanScreenUpdate() {
        @Override
        public Status getStatus() {
            return Status.LOADING;
        }
    };

    /**
     * Private, emitted only in place of an error.
     */
    private PromotedPlanScreenUpdate errorStatus = new PromotedPlanScreenUpdate() {
        @Override
        public Status getStatus() {
            return Status.ERROR;
        }
    };
    /**
     * Returns false whenever the subscription can be managed; otherwise it blocks for the plan
     * list and looks for any plan with another name. Promoted Gold with Gold and Silver gives
     * true, while Gold alone or an empty list gives false.
     */
    private boolean hasOtherPlans(Plan plan) {
        SubscriptionHelper helper = new SubscriptionHelper();
        if (helper.canManageSubscription()) {
            return false;
        }

        // blockingGet waits on whichever thread runs the enclosing flatMap.
        List<Plan> plans = getPlansRepository().getPlans2().blockingGet();
        for (Plan availablePlan : plans) {
            if (!plan.getName().equals(availablePlan.getName())) {
                return true;
            }
        }
        return false;
    }

    private Maybe<PromotedPlanScreenUpdate> buildPlanUpdates() {
        // An absent promoted plan yields an empty Maybe, so after loading the stream completes
        // with no plan update.
        return getPlansRepository().getPromotedPlanOrEmpty()
                .flatMap(plan -> getPlanFeatures(plan)
                        .flatMapMaybe(list -> Maybe.just(new PromotedPlanScreenUpdate(plan, list, hasOtherPlans(plan)))));
    }


    private Maybe<PromotedPlanScreenUpdate.VisibleFeature> buildVisibleFeature(String featureName) {
        // the way we distinguish between features is by adding a resource key
        // e.g promoted_plan_feature_description_subtitle__editpicture
        // if we do not have a subtitle string, we will not consider the feature as valid
        if (!hasSubtitle(featureName)) {
            return Maybe.empty();
        }
        // Title, icon and packages are looked up only for features that passed the subtitle check.
        String title = getFeatureTitle(featureName);
        String subtitle = getFeatureSubtitle(featureName);
        PromotedPlanScreenUpdate.VisibleFeature.Icon icon = getFeatureIcon(featureName);
        List<String> packageNames = getFeaturePackages(featureName);

        PromotedPlanScreenUpdate.VisibleFeature visibleFeature =
                new PromotedPlanScreenUpdate.VisibleFeature(title, subtitle, icon, packageNames);
        return Maybe.just(visibleFeature);
    }

    private boolean hasSubtitle(String featureName) {
        String key = "promoted_plan_feature_description_subtitle__" +
                featureName;
        MessageResolver messages = Controller.getInstance().getCoreServices();
        return messages.hasTranslation(key);
    }

    /**
     * Without sync support only the no-connection status is emitted. Otherwise loading comes
     * first, then the plan update. Any error replaces the rest of the stream with the error
     * status, and the work runs on the io scheduler.
     */
    public Observable<PromotedPlanScreenUpdate> getScreenUpdates() {
        // Connectivity is checked when this method is called, not when the stream is subscribed.
        if (!PlatformLocator.getResources().isNetworkConnected()) {
            AppLogger.debug("PromotedPlanScreenController", "no network, returning no connection promoted plan screen status");
            return Observable.just(noConnectionStatus);
        }
        return Observable.concat(Observable.just(loadingStatus),
                buildPlanUpdates().toObservable())
                .onErrorReturnItem(errorStatus)
                .subscribeOn(Schedulers.io());
    }

    private static String getFeatureTitle(String s) {
        String key = "promoted_plan_feature_description_title";
        MessageResolver messages = Controller.getInstance().getCoreServices();
        // Resolves the shared title key through resolveWithFallback, with the feature name as
        // argument.
        return messages.resolveWithFallback(key, new String[]{s});
    }

    private Observable<PromotedPlanScreenUpdate.VisibleFeature> buildVisibleFeatures() {
        // Takes only the first feature list emitted, filters it with filterFeatures, and keeps the
        // names that buildVisibleFeature does not drop.
        return getUserFeatureRepository()
                .observeFeatures()
                .firstElement()
                .map(FeatureFiltersKt::filterFeatures)
                .flatMapObservable(Observable::fromIterable)
                .map(Feature::getName)
                .flatMapMaybe(this::buildVisibleFeature);
    }

    private Maybe<PromotedPlanScreenUpdate.VisibleFeature> buildQuotaFeature(Plan plan) {
        final String title, subtitle;
        final PromotedPlanScreenUpdate.VisibleFeature.Icon icon;
        // Unlimited plans get the unlimited title and icon; others need a quota string that parses
        // as a long.
        if (plan.getNolimit()) {
            title = getFeatureTitle("unlimited_quota");
            subtitle = getFeatureSubtitle("unlimited_quota");
            icon = PromotedPlanScreenUpdate.VisibleFeature.Icon.UNLIMITED_STORAGE;
        } else {
            try {
                // The parsed quota is formatted into ${QUOTA}; a quota such as "abc" throws, and
                // the catch drops the quota feature instead of failing the stream.
                title = getFeatureTitle("limited_quota").replace("${QUOTA}", ItemFormatter.formatSize(Long.parseLong(plan.getQuota())));
            } catch (Exception e) {
                return Maybe.empty();
            }
            subtitle = getFeatureSubtitle("limited_quota");
            icon = PromotedPlanScreenUpdate.VisibleFeature.Icon.LIMITED_STORAGE;
        }
        PromotedPlanScreenUpdate.VisibleFeature visibleFeature =
                new PromotedPlanScreenUpdate.VisibleFeature(title, subtitle, icon, Arrays.asList());
        return Maybe.just(visibleFeature);
    }

    private FeatureRepository getUserFeatureRepository() {
        // Created on first use and reused afterwards; the plans repository works the same way.
        if (userFeatureRepository == null) {
            userFeatureRepository = UserFeatureRepository.create();
        }
        return userFeatureRepository;
    }

    private String getFeatureSubtitle(String featureName) {
        MessageResolver messages = Controller.getInstance().getCoreServices();

        // Subtitles share one fallback key with the feature name as argument, as titles do.
        String template = messages.resolveWithFallback(
                "promoted_plan_feature_description_subtitle",
                new String[]{featureName});

        String appName = messages.lookup("app_name");

        // Every ${APP_NAME} in the subtitle template becomes the localized app name.
        return StringUtils.replaceAllOccurrences(template, "${APP_NAME}", appName);
    }

    private PlansRepository getPlansRepository() {
        if (plansRepository == null) {
            plansRepository = new PlansRepository();
        }
        return plansRepository;
    }

    private List<String> getFeaturePackages(String featureName) {
        // Looks the feature up again to read its packages; a null lookup gives an empty list.
        if (getUserFeatureRepository().findFeatureByName(featureName) != null) {
            return ((Feature) getUserFeatureRepository().findFeatureByName(featureName)
                    .get()).getPackages();
        } else {
            return Arrays.asList();
        }
    }

    public Single<List<PromotedPlanScreenUpdate.VisibleFeature>> getPlanFeatures(Plan plan) {
        // startWith places the quota feature, when present, before the user features, and toList
        // collects them all into one list.
        return buildVisibleFeatures()
                .startWith(buildQuotaFeature(plan).toObservable())
                .toList();
    }

    private PromotedPlanScreenUpdate.VisibleFeature.Icon getFeatureIcon(String featureName) {
        // Unknown names fall to UNDEFINED, pdfviewer and msoffice share the VIEWANDEDIT icon, and
        // "versioning" maps to VERSIONING.
        switch (featureName) {
            case "editpicture":
                return PromotedPlanScreenUpdate.VisibleFeature.Icon.EDIT_PICTURES;
            case "facerecognition":
                return PromotedPlanScreenUpdate.VisibleFeature.Icon.FACES;
            case "montages":
                return PromotedPlanScreenUpdate.VisibleFeature.Icon.MONTAGES;
            case "tagging":
                return PromotedPlanScreenUpdate.VisibleFeature.Icon.TAGGING;
            case "transcoding":
                return PromotedPlanScreenUpdate.VisibleFeature.Icon.TRANSCODING;
            case "antivirus":
                return PromotedPlanScreenUpdate.VisibleFeature.Icon.ANTIVIRUS;
            case "phonebackup":
                return PromotedPlanScreenUpdate.VisibleFeature.Icon.BACKUP;
            case "desktop":
                return PromotedPlanScreenUpdate.VisibleFeature.Icon.DESKTOP;
            case "versioning":
                return PromotedPlanScreenUpdate.VisibleFeature.Icon.VERSIONING;
            case "pdfviewer":
                return PromotedPlanScreenUpdate.VisibleFeature.Icon.VIEWANDEDIT;
            case "msoffice":
                return PromotedPlanScreenUpdate.VisibleFeature.Icon.VIEWANDEDIT;
            case "securelinks":
                return PromotedPlanScreenUpdate.VisibleFeature.Icon.SECURELINK;
            default:
                return PromotedPlanScreenUpdate.VisibleFeature.Icon.UNDEFINED;
        }
    }
}
