package com.altarel.util;

/**
 *  Decodes all occurrences of '%xx' to the character it represents and '+' to a space,
 *  and returns all other characters unchanged. Returns unchanged input if there were no
 *  escaped chars.
 *
 */
public final class UrlDecoder {

    /**
     * Decodes url
     *
     * @param url url to decode
     * @return decoded url
     */

	public static String decode(String url) {
		int posSpace = url.indexOf('+');
		int posPercent = url.indexOf('%');
		int firstSpecialCharPos;
		
		if(posSpace < 0) {
			if(posPercent < 0) {
				return url;// Zero special chars
			}
			firstSpecialCharPos = posPercent;
		}
		else if(posPercent < 0) {
			firstSpecialCharPos = posSpace;
		}
		else {
			firstSpecialCharPos = Math.min(posPercent, posSpace);
		}
		
		int length = url.length();
		StringBuilder sb = new StringBuilder(length);
		// Everything before the first '+' or '%' is copied as is, so no character is decoded
		// twice.
		sb.append( url.substring(0, firstSpecialCharPos) );// Append beginning without special chars

		byte[] byteBuf = null;// Assuming url is utf-8
		int i = firstSpecialCharPos;// Begin at first special char
		for(; i < length; ) {
			char c = url.charAt(i);

			if (c == '%') {
	            try {
	            	if(byteBuf == null) {
	            		// Sized once from the text left after the first '%'; each escape takes 3
	            		// characters, which bounds the count of bytes in any later run.
	            		int bytes = (length - i) / 3;
	            		byteBuf = new byte[bytes];
	            	}
	            	
	            	int numBytes = 0;
		            // A run of consecutive escapes is gathered so that multi-byte sequences are
		            // decoded together. Example: "%C3%A9" gives two bytes and one character.
		            while ((i+2) < length && c == '%') {
		                String hexstr = url.substring(i + 1, i + 3);
		                byte b = (byte) Integer.parseInt(hexstr, 16);
		                byteBuf[numBytes++] = b;// Recover bytes and decode to utf-8 below
		                i += 3;// Eat 3 chars (e.g. "%2F")
		                if(i < length) {
		                	c = url.charAt(i);
		                }
		            }
		            // Only a '%' with fewer than two characters after it is rejected; a literal
		            // '+' inside the run ends it and is decoded separately.
		            if((i < length) && c == '%') {
		               throw new IllegalArgumentException("URL.decode(): Incomplete trailing escape (%) pattern in " + url);
		            }
		            
		            // Uses the platform default charset, which is UTF-8 on Android.
		            sb.append( new String(byteBuf, 0, numBytes) );
	            }
	            catch (NumberFormatException e) {
		            // A negative hex value such as "-1" parses and is accepted as a byte.
		            throw new IllegalArgumentException("URLDecoder: Illegal hex characters in escape (%) pattern in " + url + " - " + e.getMessage());
	            }
	       }
		   else if (c == '+') {
	            sb.append(' ');
	            ++i;
	        }
		   else {
	            sb.append(c);
	            ++i;
	       }
		}
		
		return sb.toString();
	}

}
