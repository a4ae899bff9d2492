package com.altarel.IMP.featuredtracks.network;

import retrofit2.Call;
import retrofit2.http.GET;

/**
 * Featured track service, relative to the configured featured tracks base URL.
 */
public interface AudioTrackNetworkService
{
	@GET("tracks")
	Call<TrackList> getTracks();
}
