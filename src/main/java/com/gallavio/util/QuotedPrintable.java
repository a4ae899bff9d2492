package com.gallavio.util;

import java.io.ByteArrayOutputStream;

/**
 * QuotedPrintable Encoding:
 *
 * Each 8-bit byte value must be checked:
 *  1) If the codepoint value is 9 (HT) or 32 (space) it
 *     is passed through WITHOUT encoding.
 *  2) If the codepoint value is between 33 (!) and 60 inclusive, or
 *     62 (>) and 126, the value should also be passed through WITHOUT
 *     conversion.  This range includes most letters, numbers, and
 *     punctuation but excludes the critical "=" (codepoint 61)
 *
 * All other values must be encoded as "=xx", where 'xx' is the value
 * as 2 hex digits.
 *
 */
public class QuotedPrintable {

  private static byte TAB  = 9;
  private static byte LF   = 10;
  private static byte CR   = 13;

  /**
   * The list of safe characters which must not be encoded
   */
  private final static boolean[] SAFE_CHARS = new boolean[256];
  static {

    // 61 ('=') is left out, so it is always escaped.
    for (int i=33; i<=60; i++)
      SAFE_CHARS[i] = true;

    for (int i=62; i<=126; i++)
      SAFE_CHARS[i] = true;

    SAFE_CHARS[TAB] = true;
    SAFE_CHARS[' '] = true;
  }

  //-------------------------------------------------------------------------
  // Decoding ...
  //-------------------------------------------------------------------------

  /**
   * Decode a byte array in place
   * @param buffer the bytes to decode
   * @return the length of decoded data
   */
  public static int decodeInPlace(byte [] buffer) {
    int len = buffer.length;
    int offset = 0;
    for (int i=0; i<len; i++) {
      // An '=' in the last two bytes is not decoded and falls through to the plain-character
      // check.
      if (buffer[i] == '=' && len - i > 2){
        // A soft line break "=\r\n" is dropped entirely.
        if (buffer[i+1] == CR && buffer[i+2] == LF) { // Soft Return
          i += 2;
          continue;
        } else if (isHexDigit(buffer[i+1]) && isHexDigit(buffer[i+2])) {
          int h1 = hexValue(buffer[i+1]);
          int h2 = hexValue(buffer[i+2]);
          // For example, "=3D" gives 3*16 + 13 = 61.
          buffer[offset++] = (byte)((h1 * 16) + h2);
          i += 2;
          continue;
        } else {
          // Invalid sequence: the '=' is kept as a plain char below
          AppLogger.error("decode: Invalid sequence = " + buffer[i+1] + buffer[i+2]);
        }
      }
      // Bytes are signed, so values of 128 and above are negative and dropped here. Control bytes
      // other than TAB, CR and LF are dropped as well.
      if ((buffer[i] >= ' ' && buffer[i] <= 127)
                   || buffer[i] == TAB
                   || buffer[i] == CR
                   || buffer[i] == LF) {
        buffer[offset++] = buffer[i];
      }
      else {
        // Invalid char
      }
    }
    // Only buffer[0..offset) holds decoded data; the rest keeps the old bytes.
    return offset;
  }

  //---------------------------------------------------------- Private Methods

  private static byte hexValue(byte b) {
    return (byte)Character.digit((char)b, 16);
  }

  private static boolean isHexDigit(byte c) {
    // Only uppercase hex is accepted, so "=3d" is not decoded.
    return (c >= '0' && c <= '9') || (c >= 'A'&& c <= 'F');
  }

  //-------------------------------------------------------------------------
  // encoding...
  //-------------------------------------------------------------------------

  /**
   * QuotedPrintable Encode an array of bytes.
   * @param content the content to encode
   * @return the encoded content, or null if content is null
   */
  public static final byte[] encode(byte[] content) {

    if (content == null) {
      return null;
    }

    ByteArrayOutputStream buffer = new ByteArrayOutputStream();
    for (int i=0; i < content.length; i++) {

      int b = content[i];
      if (b < 0 ) {
        // Maps a signed byte to 0..255 for the table. For example, -1 becomes 255 and is written
        // as "=FF".
        b = 256 + b;
      }

      if (SAFE_CHARS[b]) {
        buffer.write(b);
      } else {
        buffer.write((byte)'=');
        String hex = Integer.toHexString(b);
        if (hex.length()<2) {
          // Pads to two digits. For example, 10 gives "a", then "0a", which is written as "=0A".
          hex = "0" + hex;
        }
        byte[] hexCodes = hex.toUpperCase().getBytes();
        for(int j=0; j < hexCodes.length; j++) {
          buffer.write(hexCodes[j]);
        }
      }
    }
    return buffer.toByteArray();
  }
}
