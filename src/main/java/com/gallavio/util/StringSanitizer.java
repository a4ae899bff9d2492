/*
 * Null input returns null, and any other string goes through TextSanitizer.DEFAULT.
 */
package com.gallavio.util;

public class StringSanitizer {

    public static String sanitize(String input) {
        String result;
        if (input == null) {
            result = null;
        } else {
            result = TextSanitizer.DEFAULT.sanitize(input);
        }
        return result;
    }
}
