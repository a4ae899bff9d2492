/*
 * Provides fixed lookup data built once at class load: an empty string set and a table from
 * integer codes to readable error messages.
 */
package com.altarel.realtimes.sdksupport;

import android.util.SparseArray;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

public class ErrorMessages {
    public static final Set<String> emptySet = new HashSet<String>(Arrays.asList(new String[]{}));
    /**
     * Only codes 0 and 2 through 8 are filled, so a get for code 1 or any other key returns null.
     */
    public static SparseArray<String> errorMessages;

    static {
        errorMessages = new SparseArray<String>();
        errorMessages.put(0, "RealTimes player cancelled");
        errorMessages.put(2, "Uri format not recognized");
        errorMessages.put(3, "SDK version not supported");
        errorMessages.put(4, "Invalid or unsupported API key");
        errorMessages.put(5, "Invalid parameters passed from the SDK");
        errorMessages.put(6, "Expecting client credentials (e.g.: For cloud access)");
        errorMessages.put(7, "Expecting Story to be played in RealTimes Player");
        errorMessages.put(8, "Error while returning from RealTimes Player");
    }
}
