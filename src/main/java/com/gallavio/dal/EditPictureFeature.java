/*
 * Reports whether picture editing is enabled, through one shared instance. observeEnabled first
 * checks photo editor support in the device customization and then the server SAPI version. Only
 * on servers at or above the version threshold does it return the BehaviorSubject. The first
 * subscription to that subject binds it to the user feature repository's EDITPICTURE stream, where
 * an ACTIVE status maps to true. getLastValue reads the subject's cached value, while
 * isEditPictureActive queries the repository directly.
 */
package com.gallavio.dal;

import com.gallavio.client.controller.Controller;
import com.gallavio.dal.userfeature.FeatureRepository;
import com.gallavio.dal.userfeature.UserFeature;
import com.gallavio.dal.userfeature.UserFeatureRepository;
import com.gallavio.features.model.Feature;
import com.gallavio.functional.OptionalValue;
import com.gallavio.systeminformation.model.SystemInformation;
import com.gallavio.util.DisposableUtils;
import com.gallavio.util.Version;

import io.reactivex.Observable;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.Disposable;
import io.reactivex.subjects.BehaviorSubject;

public class EditPictureFeature {

    /**
     * Replays the latest flag to new subscribers. It holds no value until the bound stream first
     * emits, so getLastValue returns false before then.
     */
    private BehaviorSubject<Boolean> editPictureSubject = BehaviorSubject.create();
    private static EditPictureFeature instance;
    private FeatureRepository userFeatureRepository;
    private Disposable bindingDisposable;

    private EditPictureFeature(){
    }

    /**
     * The subscription returned here is kept so that only one is made at a time; it lasts for
     * the life of the repository stream.
     */
    private synchronized void bindSubject(Disposable disposable) {
        if (bindingDisposable != null && !bindingDisposable.isDisposed()) {
            return;
        }
        // Values reach the subject on the Android main thread, and errors go to the shared logging
        // handler.
        bindingDisposable = observeEditPicture()
                .distinctUntilChanged()
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(
                        isOn -> editPictureSubject.onNext(isOn),
                        DisposableUtils.LOG_ERROR
                );
    }

    public static synchronized EditPictureFeature getInstance() {
        if(instance == null) {
            instance = new EditPictureFeature();
        }
        return instance;
    }

    private Observable<Boolean> observeEditPicture() {
        return getUserFeatureRepository().observeFeature(UserFeature.EDITPICTURE)
                .map(feature -> feature.getStatus() == Feature.Status.ACTIVE)
                .defaultIfEmpty(false)
                .distinctUntilChanged();
    }

    private boolean isSapiAtLeast20() {
        SystemInformation systemInformation = Controller.getInstance().getSystemInformation();
        String sapiVersion = systemInformation.getSapiVersion();

        // An unknown SAPI version counts as new enough, which sends observeEnabled to the
        // repository-backed subject.
        if ("SAPI_VERSION_UNKNOWN".equals(sapiVersion)) {
            return true;
        }

        final Version parsedSapiVersion = Version.parse(sapiVersion);
        final Version sapi20 = Version.parse("20.0.1-SNAPSHOT");
        return parsedSapiVersion.compareTo(sapi20) >= 0;
    }

    public Observable<Boolean> observeEnabled() {
        if (!Controller.getInstance().getCustomization().isPhotoEditorSupported()) {
            return Observable.just(false);
        }
        // On servers below the threshold the feature is reported on unconditionally, and the
        // repository is never consulted.
        if (!isSapiAtLeast20()){
            return Observable.just(true);
        }
        // share gives all subscribers one upstream subscription, and doOnSubscribe binds the
        // subject when that subscription starts.
        return editPictureSubject
                .doOnSubscribe(this::bindSubject)
                .share();
    }

    public boolean getLastValue() {
        Boolean currentValue = editPictureSubject.getValue();
        return currentValue != null ? currentValue : false;
    }

    public boolean isEditPictureActive() {
        OptionalValue<Feature> optionalEditPictureFeature = getUserFeatureRepository().findFeature(UserFeature.EDITPICTURE);
        return optionalEditPictureFeature.isPresent() &&
                optionalEditPictureFeature.get().getStatus() == Feature.Status.ACTIVE;
    }

    /**
     * Created on first use and reused after that.
     */
    public FeatureRepository getUserFeatureRepository() {
        if (userFeatureRepository == null) {
            userFeatureRepository = UserFeatureRepository.create();
        }
        return userFeatureRepository;
    }
}
