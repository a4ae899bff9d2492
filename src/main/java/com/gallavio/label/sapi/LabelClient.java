/*
 * Fetches labels by id through the LabelSapi Retrofit service, wrapping the ids and wanted fields
 * in a request body and returning the label list as an RxJava Single.
 */
package com.gallavio.label.sapi;

import com.gallavio.label.model.GetLabelRequest;
import com.gallavio.label.model.GetLabelWrapper;
import com.gallavio.label.model.Label;
import com.gallavio.sapi.BaseApiWrapper;
import com.gallavio.sapi.client.ServiceFactory;

import io.reactivex.Single;

import java.util.List;

public class LabelClient {

    private final LabelSapi labelSapi;

    public LabelClient(ServiceFactory serviceFactory) {
        labelSapi = serviceFactory.createService(LabelSapi.class);
    }

    public Single<List<Label>> getLabels2(List<Long> ids, List<String> fields) {
        BaseApiWrapper<GetLabelRequest> getLabelRequest = new BaseApiWrapper<>(new GetLabelRequest(ids, fields));
        // The error checker turns an error reply into a SAPIException that the Single emits as
        // onError, so only success replies reach the cast that unwraps the labels; subscribeOn
        // runs the call on the IO scheduler.
        return labelSapi.getLabel(getLabelRequest)
                .map(ResponseErrorChecker.INSTANCE)
                .map(response -> ((GetLabelWrapper) ((BaseApiWrapper) response).getData()).getLabels())
                .subscribeOn(io.reactivex.schedulers.Schedulers.io());
    }

}
