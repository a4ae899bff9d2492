/*
 * Stateless RxJava map step that passes a BaseApiWrapper through unchanged unless it reports an
 * error, in which case it throws SAPIException carrying that error.
 */
package com.gallavio.label.sapi;

import com.gallavio.sapi.BaseApiWrapper;
import com.gallavio.sapi.SAPIException;

import io.reactivex.functions.Function;

public final class ResponseErrorChecker implements Function {

    public static final ResponseErrorChecker INSTANCE = new ResponseErrorChecker();

    private ResponseErrorChecker() {}

    @Override
    public final Object apply(Object response) throws Exception {
        // Any input that is not a BaseApiWrapper fails here with ClassCastException.
        BaseApiWrapper dataResponse = (BaseApiWrapper)response;
        if(dataResponse.isErrorResponse()) {
            throw new SAPIException(dataResponse.getError());
        }
        else {
            return dataResponse;
        }
    }
}
