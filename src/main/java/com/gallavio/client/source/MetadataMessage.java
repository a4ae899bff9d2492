/*
 * Marker type with no methods, returned by TableBusProxy.createMessage.
 */
package com.gallavio.client.source;

public interface MetadataMessage {
}
