/*
 * Push types handled by PushHandlerFactory; constant names must match the "type" text exactly.
 */
package com.gallavio.client.controller.push;

public enum Push {
    family,
    familystatus,
    label,
    openurl,
    subscription,
    potd,
    highlights
}
