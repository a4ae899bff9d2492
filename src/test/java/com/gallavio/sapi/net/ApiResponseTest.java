package com.gallavio.sapi.net;

import static org.junit.Assert.assertEquals;

import okhttp3.MediaType;
import okhttp3.ResponseBody;
import okio.Buffer;

import org.junit.Test;

/** The SAPI error check of a raw answer hands a successful answer, or an empty one, on as it came. */
public class ApiResponseTest {

    @Test
    public void aSuccessfulAnswerStaysReadableAfterTheCheck() throws Exception {
        String json = "{\"success\":\"true\",\"data\":{\"id\":7}}";
        ResponseBody body = ResponseBody.create(MediaType.parse("application/json"), json);

        assertEquals(json, ApiResponseKt.throwIfSapiError(body).string());
    }

    @Test
    public void anEmptyAnswerOfUnknownLengthPassesTheCheck() throws Exception {
        // A chunked answer with no body: its length is unknown, -1.
        ResponseBody body = ResponseBody.create(MediaType.parse("application/json"), -1L, new Buffer());

        assertEquals("", ApiResponseKt.throwIfSapiError(body).string());
    }
}
