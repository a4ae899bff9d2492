package com.gallavio.mobileconnect.sapi;

import com.gallavio.mobileconnect.model.ValidateTokens;
import com.gallavio.sapi.BaseApiWrapper;

import io.reactivex.b0;

public interface MobileConnectValidator {
    b0<BaseApiWrapper<ValidateTokens>> validate(String code, String state);
}
