/*
 * Retrofit declaration of the favorite-pictures GET request, whose reply is parsed as a
 * BaseApiWrapper around MetadataResponse.
 */
package com.gallavio.media.sapi;

import com.gallavio.media.model.MetadataResponse;
import com.gallavio.sapi.BaseApiWrapper;

import retrofit2.Call;
import retrofit2.http.GET;

public interface PictureClientSapi {

    @GET("/sapi/media/picture?action=get&favorite=true")
    Call<BaseApiWrapper<MetadataResponse>> getMetadataFavoritePictures();

}
