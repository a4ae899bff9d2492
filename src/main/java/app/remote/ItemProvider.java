package app.remote;

import app.db.SourceContext;
import com.gallavio.client.source.Label;
import com.gallavio.client.storage.RecordCursor;
import com.gallavio.client.source.StorageRecord;

/**
 * Looks up stored items either by label or by id.
 */
public interface ItemProvider {
    /**
     * Retrieves a cursor over the items associated with the passed-in label
     * @param label the label the items are associated with
     * @return the cursor
     */
    RecordCursor findByLabel(Label label);

    /**
     * Returns the record for the given id within the given context's table.
     */
    StorageRecord findItem(Long id, SourceContext context);
}
