package com.gallavio.client.controller

import com.gallavio.dal.userfeature.UserFeature
import com.gallavio.features.model.Feature

/**
 * Returns [features] with [UserFeature.PDFVIEWER] removed when [UserFeature.VIEWANDEDIT] is
 * present.
 */
fun filterFeatures(features: List<Feature>): List<Feature> =
    if (features.any { it.name == UserFeature.VIEWANDEDIT.featureName }) {
        // VIEWANDEDIT supersedes PDFVIEWER, so only the PDF viewer entry is dropped; order of the
        // remaining features is kept.
        features.filter { it.name != UserFeature.PDFVIEWER.featureName }
    } else {
        features
    }
