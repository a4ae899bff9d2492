/*
 * Validates a code and state, giving the wrapped tokens asynchronously as a Single.
 */
package com.gallavio.mobileconnect.sapi;

import com.gallavio.mobileconnect.model.ValidateTokens;
import com.gallavio.sapi.BaseApiWrapper;

import io.reactivex.Single;

public interface MobileConnectValidator {
    Single<BaseApiWrapper<ValidateTokens>> validate(String code, String state);
}
