package com.altarel.util;

import java.io.UnsupportedEncodingException;

/**
 *  Encodes a string for use in a url: letters, digits and ".-*_" stay, a space becomes '+',
 *  every other character becomes its utf-8 bytes as '%xx'. The reverse of {@link UrlDecoder}.
 *
 */
public final class UrlEncoder {

    /**
     * Encodes url
     *
     * @param value text to encode
     * @return encoded text
     */

	public static String encode(String value) {
		try {
			return java.net.URLEncoder.encode(value, "UTF-8");
		}
		catch (UnsupportedEncodingException e) {
			// UTF-8 is always supported
			throw new IllegalStateException(e);
		}
	}

}
