package com.gallavio.util;

/**
 * Cleans text before it is shown or stored: control characters other than tabs and line breaks
 * are removed.
 */
public class TextSanitizer {

    public static final TextSanitizer DEFAULT = new TextSanitizer();

    public String sanitize(String input) {
        StringBuilder sb = new StringBuilder(input.length());
        for (int i = 0; i < input.length(); i++) {
            char c = input.charAt(i);
            if (!Character.isISOControl(c) || c == '\t' || c == '\n' || c == '\r') {
                sb.append(c);
            }
        }
        return sb.toString();
    }
}
