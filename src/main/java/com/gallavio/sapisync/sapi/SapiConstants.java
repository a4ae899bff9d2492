/*
 * Holds a shared default label id as a public static, non-final field.
 */
package com.gallavio.sapisync.sapi;

public class SapiConstants {

    public static String defaultLabelId = "LAB-1013";
}
