/*
 * Turns the outcome of the accept-terms task into a Result. No throwable means success. A
 * SAPIException with code PAPI-0001 and data CBK-0001 means the user was deleted. Anything else is
 * a failure.
 */
package com.gallavio.client.controller;

import com.gallavio.sapi.SAPIException;

public class AcceptTermsErrorMapper {

    public static AcceptTermsAndConditionsTaskI.Result fromThrowable(Throwable throwable) {

        if (throwable == null) {
            return AcceptTermsAndConditionsTaskI.Result.SUCCESS;
        }

        if (throwable instanceof SAPIException) {
            SAPIException sapiException = (SAPIException) throwable;
            // Both values must match. The literals come first, so a null code or null data makes
            // the check false instead of throwing.
            if (
                    "PAPI-0001".equals(sapiException.getCode()) &&
                            "CBK-0001".equals(sapiException.getData())
            ) {
                return AcceptTermsAndConditionsTaskI.Result.USER_DELETED;
            }

            return AcceptTermsAndConditionsTaskI.Result.FAILED;
        }

        return AcceptTermsAndConditionsTaskI.Result.FAILED;
    }
}
