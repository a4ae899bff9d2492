package com.gallavio.trash.sapi;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Application;

import com.gallavio.sapi.SAPIException;
import com.gallavio.sapi.client.ServiceFactory;

import java.util.ArrayList;
import java.util.List;

import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Protocol;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.ResponseBody;
import retrofit2.Retrofit;
import retrofit2.adapter.rxjava2.RxJava2CallAdapterFactory;
import retrofit2.converter.gson.GsonConverterFactory;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/** Emptying the trash: one POST to the media trash, done on an empty or successful answer, failed with the code of an error answer. */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class TrashRepositoryTest {

    /** The answer of the in-process server, served by an interceptor. */
    private String answer;
    private final List<String> requests = new ArrayList<>();

    private TrashRepository repository() {
        OkHttpClient client = new OkHttpClient.Builder().addInterceptor(chain -> {
            Request request = chain.request();
            requests.add(request.method() + " " + request.url().encodedPath() + "?" + request.url().encodedQuery());
            return new Response.Builder().request(request).protocol(Protocol.HTTP_1_1).code(200).message("OK")
                    .body(ResponseBody.create(MediaType.parse("application/json"), answer)).build();
        }).build();
        Retrofit retrofit = new Retrofit.Builder().baseUrl("http://localhost/").client(client)
                .addConverterFactory(GsonConverterFactory.create())
                .addCallAdapterFactory(RxJava2CallAdapterFactory.create()).build();
        return TrashRepositoryKtKt.createTrashRepository(new ServiceFactory() {
            @Override
            public <T> T createService(Class<T> serviceClass) {
                return retrofit.create(serviceClass);
            }

            @Override
            public <T> T createService(Class<T> serviceClass, String baseUrl) {
                return retrofit.create(serviceClass);
            }
        });
    }

    @Test
    public void emptyingTheTrashSucceedsOrFailsWithTheServerCode() {
        TrashRepository repository = repository();

        answer = "{\"success\":\"true\"}";
        assertNull(repository.emptyTrash().blockingGet());
        answer = "";
        assertNull(repository.emptyTrash().blockingGet());
        assertEquals(List.of("POST /sapi/media/trash?action=empty", "POST /sapi/media/trash?action=empty"), requests);

        answer = "{\"error\":{\"code\":\"COM-1011\",\"message\":\"Not authenticated\"}}";
        Throwable error = repository.emptyTrash().blockingGet();
        assertTrue("not a SAPI error: " + error, error instanceof SAPIException);
        assertEquals("COM-1011", ((SAPIException) error).getCode());
    }
}
