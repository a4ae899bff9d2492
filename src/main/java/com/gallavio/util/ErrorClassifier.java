/*
 * Returns true only for the five codes -6, -11, -2, -7 and -8.
 */
package com.gallavio.util;

public class ErrorClassifier {
    // error codes considered transient
    public static boolean isTransientError(int error) {
        return (error == -6 ||
                error == -11 ||
                error == -2 ||
                error == -7 ||
                error == -8);
    }
}
