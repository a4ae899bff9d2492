package com.gallavio.sapi.client;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import okhttp3.HttpUrl;
import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Protocol;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.ResponseBody;
import okio.Buffer;
import retrofit2.Retrofit;
import retrofit2.adapter.rxjava2.RxJava2CallAdapterFactory;
import retrofit2.converter.gson.GsonConverterFactory;

/** The app's SAPI services with the server's answers given by the test, per path and action: nothing leaves the process. */
public final class LocalAnswers implements ServiceFactory {

    /** Answer bodies by "path?action", e.g. "/sapi/profile?get". */
    public final Map<String, String> answers = new HashMap<>();
    /** The bodies that the calls sent, in order. */
    public final List<String> sentBodies = new ArrayList<>();
    /** The URLs of the calls, and their "METHOD path?query", in order. */
    public final List<HttpUrl> urls = new ArrayList<>();
    public final List<String> requests = new ArrayList<>();

    private final Retrofit retrofit = new Retrofit.Builder().baseUrl("http://localhost/")
            .client(new OkHttpClient.Builder().addInterceptor(chain -> {
                Request request = chain.request();
                urls.add(request.url());
                requests.add(request.method() + " " + request.url().encodedPath() + "?" + request.url().encodedQuery());
                if (request.body() != null) {
                    Buffer buffer = new Buffer();
                    request.body().writeTo(buffer);
                    sentBodies.add(buffer.readUtf8());
                }
                String body = answers.get(request.url().encodedPath() + "?" + request.url().queryParameter("action"));
                return new Response.Builder().request(request).protocol(Protocol.HTTP_1_1).code(200).message("OK")
                        .body(ResponseBody.create(MediaType.parse("application/json"), body)).build();
            }).build())
            .addConverterFactory(GsonConverterFactory.create())
            .addCallAdapterFactory(RxJava2CallAdapterFactory.create()).build();

    @Override
    public <T> T createService(Class<T> serviceClass) {
        return retrofit.create(serviceClass);
    }

    @Override
    public <T> T createService(Class<T> serviceClass, String baseUrl) {
        return retrofit.create(serviceClass);
    }
}
