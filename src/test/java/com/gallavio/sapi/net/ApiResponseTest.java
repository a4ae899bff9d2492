package com.gallavio.sapi.net;

import static org.junit.Assert.assertEquals;

import okhttp3.MediaType;
import okhttp3.ResponseBody;

import org.junit.Test;

/** The SAPI error check of a raw answer hands a successful answer on as it came. */
public class ApiResponseTest {

    @Test
    public void aSuccessfulAnswerStaysReadableAfterTheCheck() throws Exception {
        String json = "{\"success\":\"true\",\"data\":{\"id\":7}}";
        ResponseBody body = ResponseBody.create(MediaType.parse("application/json"), json);

        assertEquals(json, ApiResponseKt.throwIfSapiError(body).string());
    }
}
