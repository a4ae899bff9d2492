package app.sync.props;

import java.util.Vector;

/**
 * Describes how a source syncs: its header, the content it receives and sends, the fields its
 * items carry, the limit and the filters (ItemList) on its items.
 */
public class SyncMessage {

    private SyncHeader header;
    private ContentRef inputContent;
    private ContentRef outputContent;
    private FieldSelector fieldSelector;
    private long limit;
    private Vector itemLists;

    // ----------------------------------------------------------- Constructors
    public SyncMessage() {}

    // --------------------------------------------------------- Public Methods
    public SyncHeader getHeader() {
        return header;
    }

    public void setHeader(SyncHeader header) {
        this.header = header;
    }

    public ContentRef getInputContent() {
        return inputContent;
    }

    public void setInputContent(ContentRef inputContent) {
        this.inputContent = inputContent;
    }

    public ContentRef getOutputContent() {
        return outputContent;
    }

    public void setOutputContent(ContentRef outputContent) {
        this.outputContent = outputContent;
    }

    public FieldSelector getFieldSelector() {
        return fieldSelector;
    }

    public void setFieldSelector(FieldSelector fieldSelector) {
        this.fieldSelector = fieldSelector;
    }

    public long getLimit() {
        return limit;
    }

    public void setLimit(long limit) {
        this.limit = limit;
    }

    /**
     * Null when the source has no filters.
     */
    public Vector getItemLists() {
        return itemLists;
    }

    public void setItemLists(Vector itemLists) {
        this.itemLists = itemLists;
    }
}
