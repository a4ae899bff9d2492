package com.gallavio.dal.userfeature;

import com.gallavio.features.model.Feature;

import io.reactivex.Completable;

/**
 * Turns a feature on or off, reporting completion or failure through a Completable.
 */
public interface UserFeatureActivatorContract {
    Completable activate(Feature feature);
    Completable deactivate(Feature feature);
}
