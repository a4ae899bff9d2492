package com.gallavio.label.sapi;

import com.gallavio.label.model.GetLabelRequest;
import com.gallavio.label.model.GetLabelWrapper;
import com.gallavio.label.model.Label;
import com.gallavio.sapi.BaseApiWrapper;
import com.gallavio.sapi.client.ServiceFactory;

import io.reactivex.b0;

import java.util.List;

public class LabelClient {

    private final LabelSapi labelSapi;

    public LabelClient(ServiceFactory serviceFactory) {
        labelSapi = serviceFactory.createService(LabelSapi.class);
    }

    /**
     * Fails with SAPIException on an error reply, otherwise unwraps the data to its label list.
     */
    public b0<List<Label>> getLabels2(List<Long> ids, List<String> fields) {
        BaseApiWrapper<GetLabelRequest> getLabelRequest = new BaseApiWrapper<>(new GetLabelRequest(ids, fields));
        return labelSapi.getLabel(getLabelRequest)
                .e(ResponseErrorChecker.INSTANCE)
                .e(response -> ((GetLabelWrapper) ((BaseApiWrapper) response).getData()).getLabels())
                .b(io.reactivex.l0.a.b());
    }

}
