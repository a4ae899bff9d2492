package com.altarel.util;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

/** The parts of a URL as the image loaders and the audio reader read them. */
public class URLTest {

    @Test
    public void aQuestionMarkInTheFragmentStartsNoQuery() {
        URL url = new URL("http://localhost:8480/pictures/sun.jpg#view?full");
        assertEquals("/pictures/sun.jpg", url.getPath());
        assertEquals("localhost", url.getHost());
    }

    @Test
    public void aParameterIsReadByItsWholeName() {
        URL url = new URL("media-store://image?uid=3&id=42");
        assertEquals("42", url.getQueryParameter("id"));
        assertEquals("3", url.getQueryParameter("uid"));
        // The audio reader (AudioSampleReader) takes a bundled asset's name as the empty key's value.
        assertEquals("no_audio.m4a", new URL("asset://audio?p=no_audio.m4a").getQueryParameter(""));
    }
}
