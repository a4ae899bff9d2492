/*
 * Contract for obtaining a ScaleInfo for a stored record, either its own scale or a default one.
 */
package com.gallavio.client.source;

import com.gallavio.client.source.StorageRecord;

public interface ScaleResolver {
    ScaleInfo resolveScale(StorageRecord record, boolean save, ScaleInfo info);
    ScaleInfo resolveDefaultScale(StorageRecord record, boolean save, ScaleInfo info);
}
