/*
 * Contract for reading and writing a label's cover by its long id, or from a stored record.
 */
package com.gallavio.dal;

import com.gallavio.client.source.StorageRecord;
import com.gallavio.label.model.Cover;

public interface CoverRepository {
    Cover getCover(long id);

    @Deprecated
    Cover getCoverFromRow(StorageRecord row);

    void setCover(long id, Cover cover);
}
