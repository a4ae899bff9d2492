/*
 * Fetches favorite-picture metadata synchronously through a Retrofit interface and unwraps it.
 * When no body arrives or the call fails with an IOException, it returns an empty MetadataResponse
 * instead.
 */
package com.gallavio.media.sapi;

import com.gallavio.media.model.MetadataResponse;
import com.gallavio.sapi.BaseApiWrapper;
import com.gallavio.sapi.client.ServiceFactory;

import java.io.IOException;

import retrofit2.Call;
import retrofit2.Response;

public class FavoritePicturesClient {

    private final PictureClientSapi api;

    public FavoritePicturesClient(ServiceFactory serviceFactory) {
        this.api = serviceFactory.createService(PictureClientSapi.class);
    }

    public MetadataResponse getFavoritePictures() {
        Call<BaseApiWrapper<MetadataResponse>> call = api.getMetadataFavoritePictures();
        try {
            // execute() blocks the calling thread until the reply arrives.
            Response<BaseApiWrapper<MetadataResponse>> response = call.execute();
            // Retrofit gives no body for a non-2xx status, so that case also yields a new empty
            // MetadataResponse.
            return response.body() != null ? response.body().getData() : new MetadataResponse();
        } catch (IOException e) {
            return new MetadataResponse();
        }
    }
}
