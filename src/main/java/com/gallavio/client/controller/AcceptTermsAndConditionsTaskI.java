/*
 * Declares a single run method that reports one of three Result outcomes.
 */
package com.gallavio.client.controller;

public interface AcceptTermsAndConditionsTaskI {

    enum Result {
        SUCCESS,
        FAILED,
        USER_DELETED
    }


    Result run();
}
