/*
 * Reads local item records from the source context's table. findByLabel runs a query on a view
 * source over that table with only the label argument set, and returns null if that throws
 * IOException.
 */
package app.remote;

import app.db.SourceContext;
import com.gallavio.client.source.Label;
import com.gallavio.client.source.media.MediaMetadataUtils;
import com.gallavio.client.storage.RecordCursor;
import com.gallavio.client.source.StorageRecord;

import java.io.IOException;

public class LabelItemProvider implements ItemProvider {
    private final SourceContext storage;

    public LabelItemProvider(SourceContext sourceContext) {
        this.storage = sourceContext;
    }

    @Override
    public RecordCursor findByLabel(Label label) {
        try {
            return storage.createViewSource(
                    storage.getTable()
            ).query(
                    null,
                    null,
                    null,
                    label,
                    null,
                    null,
                    null,
                    null
            );
        } catch (IOException e) {
            return null;
        }
    }

    @Override
    public StorageRecord findItem(Long id, SourceContext context) {
        return MediaMetadataUtils.findItem(id, context.getTable());
    }
}
