/*
 * Builds a Retrofit client once, in the constructor, and loadTracks then uses it to fetch featured
 * tracks synchronously. The client's OkHttp stack runs every request through an AuthInterceptor
 * and converts responses with Gson. Its base URL comes from the app configuration, and its
 * callbacks run on the executor the caller passes in. loadTracks appends the fetched tracks,
 * mapped to media items, to the caller's list and returns the track list's expiry date.
 */
package app.curation;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.altarel.IMP.configuration.AppConfigProvider;
import com.altarel.IMP.featuredtracks.network.AudioTrackNetworkService;
import com.altarel.IMP.featuredtracks.network.AuthInterceptor;
import com.altarel.IMP.featuredtracks.network.TrackList;
import com.altarel.IMP.medialibrary.MediaItem;

import java.io.IOException;
import java.util.List;
import java.util.concurrent.Executor;

import okhttp3.OkHttpClient;
import retrofit2.Call;
import retrofit2.Retrofit;
import retrofit2.converter.gson.GsonConverterFactory;

/**
 * Simple loader which uses Retrofit to fetch featured tracks from a configured endpoint.
 */
public final class FeaturedTracksLoader {

    /**
     * Public and assigned in the constructor, so callers can also call the service interface
     * directly.
     */
    public AudioTrackNetworkService trackService;

    public FeaturedTracksLoader(Executor callbackExecutor) {
        AuthInterceptor interceptor = new AuthInterceptor();
        Retrofit retrofit = createRetrofit(callbackExecutor, interceptor);

        trackService = retrofit.create(AudioTrackNetworkService.class);
    }

    private Retrofit createRetrofit(Executor callbackExecutor, okhttp3.Interceptor interceptor) {
        OkHttpClient.Builder builder = new OkHttpClient.Builder();
        builder.addInterceptor(interceptor);

		Gson gson = new GsonBuilder().create();

        // The base URL is read once here, so a later configuration change does not reach an
        // existing loader.
        return new Retrofit.Builder().baseUrl(AppConfigProvider.getAppConfig().getFeaturedTracksBaseUrl())
                .addConverterFactory(GsonConverterFactory.create(gson)).callbackExecutor(callbackExecutor)
                .client(builder.build()).build();
    }

    public long loadTracks(List<MediaItem> tracks) {
        TrackList list = null;
        Call<TrackList> trackListCall = trackService.getTracks();

        try {
            // execute() runs the call on the current thread and blocks until the response arrives.
            list = trackListCall.execute().body();
            // Adds to whatever the caller's list already holds and does not clear it first.
            tracks.addAll(FeaturedTrackMapper.toMediaItems(list.tracks));
        } catch (IOException e) {
            e.printStackTrace();
        }

        return list.expiryDate;
    }
}
