/*
 * Retrofit declarations for the label endpoints: getLabel posts a wrapped GetLabelRequest as the
 * body and yields the reply as a Single, and getCount sends origin as a query parameter and
 * returns a Call.
 */
package com.gallavio.label.sapi;

import com.gallavio.label.model.GetLabelRequest;
import com.gallavio.label.model.GetLabelWrapper;
import com.gallavio.label.model.LabelCountWrapper;
import com.gallavio.sapi.BaseApiWrapper;

import io.reactivex.Single;

import retrofit2.Call;
import retrofit2.http.Body;
import retrofit2.http.GET;
import retrofit2.http.POST;
import retrofit2.http.Query;

public interface LabelSapi {

    @POST("/sapi/label?action=get")
    Single<BaseApiWrapper<GetLabelWrapper>> getLabel(@Body final BaseApiWrapper<GetLabelRequest> request);

    @GET("/sapi/label?action=count")
    Call<BaseApiWrapper<LabelCountWrapper>> getCount(@Query(value="origin") String origin);

}
