package com.gallavio.client.source;

import com.gallavio.util.AppLogger;
import com.gallavio.util.StringUtils;

import java.util.Enumeration;
import java.util.Hashtable;

/**
 * Encodes and decodes the exports information of an item.
 */
public class ExportsInfoCodec {

    /**
     * Returns the exports information encoded as a single string.
     * Each entry is made of a key and its id, separated by a '\u001f'
     * character. Multiple entries are separated by another '\u001f' character.
     * It looks like:
     *          <key>\u001f<id>\u001f<key>\u001f<id>
     *
     * When the email share is allowed, an additional entry is appended:
     *     email\u001fN/A
     *
     * @return String the encoded exports information
     */
    public static String encodeExportsInfo(Hashtable<String, Long> infos, boolean allowEmailShare) {
        StringBuffer s = new StringBuffer();

        if (infos != null) {
            // Keys come out in the Hashtable's enumeration order, so the entry order in the
            // encoded string is not fixed between calls.
            for(Enumeration<String> e=infos.keys(); e.hasMoreElements(); ) {
                String label = e.nextElement();
                Long id = infos.get(label);

                // The separator goes only between entries, never first or last; an empty or null
                // map with no email share encodes as "".
                if (s.length() > 0) {
                    s.append('\u001F');
                }
                s.append(label).append('\u001F');
                // A null id throws a NullPointerException here.
                s.append(id.toString());
            }
        }

        if (allowEmailShare) {
            appendEmailShare(s);
        }
        AppLogger.debug("ExportsInfoHandler", () -> "Exports info "
                + (allowEmailShare ? " and email share" : " without email share") + " encoded as " + s.toString());
        return s.toString();
    }

    /**
     * Returns only the keys of the encoded pairs, in string order. Null or empty input gives an
     * empty array.
     */
    public static String[] decodeExportsInfo(String raw) {
        if (raw == null || raw.length() == 0) {
            return new String[0];
        }
        //
        // 1- Split the raw value using the separator character
        //
        String[] split = StringUtils.splitByChars(raw, "\u001F");

        //
        // 2- The result holds keys and values in pairs
        //
        String[] appNames = new String[split.length/2];
        for (int i = 0; i < split.length; i += 2) {
            // Keep only the keys
            appNames[i/2] = split[i];
        }
        return appNames;
    }

    /**
     * Adds the email entry with the same separator rule as the map entries, so decoding sees
     * "email" as one more key.
     */
    private static StringBuffer appendEmailShare(StringBuffer s) {
        if (s.length() > 0) {
            s.append('\u001F');
        }
        s.append("email").append('\u001F');

        s.append("N/A");
        return s;
    }
}
