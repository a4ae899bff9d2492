/*
 * Provides an InputFilter that rejects any inserted text containing a UTF-16 surrogate character;
 * returning null keeps the text as typed.
 */
package com.gallavio.util;

import android.text.InputFilter;

public class TextFilters {

  public static InputFilter noControlCharsFilter =
      (source, start, end, dest, dStart, dEnd) -> {
        for (int i = start; i < end; i++) {
          if (Character.getType(source.charAt(i)) == Character.SURROGATE) {
            return "";
          }
        }

        return null;
      };
}
