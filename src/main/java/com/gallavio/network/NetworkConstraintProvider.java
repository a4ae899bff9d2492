package com.gallavio.network;

/**
 * Provides the current {@link NetworkConstraint} configured on the system
 */
public interface NetworkConstraintProvider {

    NetworkConstraint getConstraint();
}
