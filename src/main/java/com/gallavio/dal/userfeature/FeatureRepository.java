package com.gallavio.dal.userfeature;

import com.gallavio.features.model.Feature;
import com.gallavio.functional.OptionalValue;

import io.reactivex.Observable;

import java.util.List;

/**
 * Contract for finding features by raw name or by UserFeature, either once as an OptionalValue or
 * as an Observable stream, plus a refresh hook with no return value.
 */
public interface FeatureRepository {

    OptionalValue<Feature> findFeatureByName(String featureName);

    OptionalValue<Feature> findFeature(UserFeature feature);

    Observable<Feature> observeFeature(UserFeature feature);

    Observable<List<Feature>> observeFeatures();

    void refresh();
}
