package com.gallavio.util;

/**
 * Lazy initialisation is unsynchronized, so concurrent first calls may create more than one
 * reader.
 */
public class StreamReaderFactory {
    private static DefaultStreamReader defaultReader;

    public static StreamReader getStreamReader(String platform) {
        // The platform argument is currently ignored; a shared default reader is returned.
        if(defaultReader==null) {
            defaultReader = new DefaultStreamReader();
        }
        return defaultReader;
    }

}
