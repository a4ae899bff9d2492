/*
 * Works out the status of the face recognition feature from two server properties and local
 * gallery state. loadFaceFeatureInfo asks the PropertiesHandler for both property keys, records
 * only whether each key is present, and saves the result into the controller configuration. Errors
 * become an empty Maybe. toFeature maps the consent and question flags to a Feature status,
 * checking face-origin items and gallery size where needed. getFeatureStream first reloads the
 * configuration on the io scheduler and then runs the same lookup.
 */
package com.gallavio.dal;

import com.gallavio.client.controller.Controller;
import com.gallavio.client.controller.PropertiesHandler;
import com.gallavio.client.controller.FaceNotificationCheck;
import com.gallavio.client.source.Labels;
import com.gallavio.features.model.Feature;
import com.gallavio.json.JsonParserImpl;
import com.gallavio.util.AppLogger;

import io.reactivex.schedulers.Schedulers;
import io.reactivex.Completable;
import io.reactivex.Maybe;
import io.reactivex.Observable;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Vector;

public class FaceFeatureRepository {

    private static FaceFeatureRepository instance;
    private PropertiesHandler propertiesHandler;

    private FaceFeatureRepository() {
        setPropertiesHandler(new PropertiesHandler(Controller.getInstance()));
    }

    private Maybe<FaceFeatureInfo> loadFaceFeatureInfo() {
        // The property values are ignored; only whether each key appears in the returned map
        // matters.
        final Vector<String> properties = new Vector<>();
        properties.add("face-recognition.enable");
        properties.add("face-recognition.enable-date");

        return Maybe.fromCallable(() -> {
            final HashMap<String, String> map = propertiesHandler.getProperties(properties);
            // A null map completes the Maybe empty, so nothing is saved to the configuration.
            if (map == null) {
                return null;
            }
            // The enable-date key sets displayedQuestion and the enable key sets consent. The info
            // is saved to the configuration before subscribers receive it, and onErrorComplete
            // turns any failure into an empty result.
            return new FaceFeatureInfo().withIsDisplayedQuestion(map.containsKey("face-recognition.enable-date"))
                    .withFaceConsentBeenGiven(map.containsKey("face-recognition.enable"));
        }).doOnSuccess(this::saveFaceFeatureInfo).onErrorComplete();
    }

    public static FaceFeatureRepository getInstance() {
        if (instance == null) {
            instance = new FaceFeatureRepository();
        }
        return instance;
    }

    void saveFaceFeatureInfo(final FaceFeatureInfo info) {
        // The string concatenation calls FaceFeatureInfo.toString, which serializes the info to
        // JSON.
        AppLogger.debug("FaceFeatureRepository", "saving facefeature info" + info);
        Controller.getInstance().getConfiguration().setFaceFeatureInfo(info);
    }

    @Deprecated
    Observable<FaceFeatureInfo> loadFaceFeatureInfoStream() {
        // The configuration load runs first on an io thread, and its completion starts the
        // property lookup. The result is an Observable of zero or one item.
        return Completable.fromCallable(Controller.getInstance().getConfiguration()::load)
                .subscribeOn(Schedulers.io())
                .andThen(loadFaceFeatureInfo())
                .toObservable();
    }

    protected boolean isFaceOriginActive() {
        // True only when the content source with id 2048 reports items labelled with the face
        // origin.
        return Controller.getInstance()
                .getContentStore()
                .getSource(2048)
                .hasItemsFor(Labels.Origin.FACE);
    }

    public Maybe<Feature> getFeature() {
        return loadFaceFeatureInfo().map(this::toFeature);
    }

    public Observable<Feature> getFeatureStream() {
        return loadFaceFeatureInfoStream().map(this::toFeature);
    }

    private Feature toFeature(final FaceFeatureInfo info) {
        final Feature feature = new Feature();
        feature.setName("facerecognition");
        // The feature always starts with an empty package list.
        feature.setPackages(new ArrayList<>());

        // With consent given, the status is ACTIVE when face-origin items exist and ACTIVATING
        // otherwise. Without consent, a displayed question gives ACTIVATABLE; otherwise the status
        // depends on device support. For example, no consent, no question and 40 gallery items
        // gives NOTACTIVATABLE.
        feature.setStatus(info.isFaceConsentBeenGiven() ?
                (isFaceOriginActive() ?
                        Feature.Status.ACTIVE :
                        Feature.Status.ACTIVATING) :
                (info.isDisplayedQuestion() ?
                        Feature.Status.ACTIVATABLE :
                        ( isDeviceSupported()?
                                Feature.Status.ACTIVATABLE:
                                Feature.Status.NOTACTIVATABLE
                        )
                )
        );

        return feature;
    }

    void setPropertiesHandler(PropertiesHandler propertiesHandler) {
        // The constructor installs a handler built from Controller through this setter.
        this.propertiesHandler = propertiesHandler;
    }

    protected boolean isDeviceSupported() {
        FaceNotificationCheck check = new FaceNotificationCheck(Controller.getInstance());
        // The threshold is inclusive: 100 gallery items qualify and 99 do not.
        return check.countGalleryItems() >= 100;
    }

    @Deprecated
    public static class FaceFeatureInfo implements Serializable {

        private boolean displayedQuestion;
        private boolean faceConsentBeenGiven;

        public boolean isDisplayedQuestion() {
            return displayedQuestion;
        }
        public boolean isFaceConsentBeenGiven() {
            return faceConsentBeenGiven;
        }

        public void setDisplayedQuestion(boolean displayedQuestion) {
            this.displayedQuestion = displayedQuestion;
        }

        public void setFaceConsentBeenGiven(boolean faceConsentBeenGiven) {
            this.faceConsentBeenGiven = faceConsentBeenGiven;
        }

        @Override
        public String toString() {
            return JsonParserImpl.getDefault().toJson(this);
        }

        public FaceFeatureInfo withFaceConsentBeenGiven(final boolean faceConsentBeenGiven) {
            setFaceConsentBeenGiven(faceConsentBeenGiven);
            return this;
        }

        public FaceFeatureInfo withIsDisplayedQuestion(final boolean displayedQuestion) {
            setDisplayedQuestion(displayedQuestion);
            return this;
        }
    }
}
