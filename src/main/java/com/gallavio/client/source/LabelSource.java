package com.gallavio.client.source;

import com.gallavio.client.storage.RecordCursor;

/**
 * This interface represents the minimal set of operations that an object should
 * support to be used as source of labels to be applied to media item
 * grouped by label.
 */
public interface LabelSource {

    /**
     * Opens the records of the labels.
     */
    RecordCursor openTable(String directory, boolean write);

    /**
     * Updates the label with the information provided
     *
     * @param label the label
     * @param override if true, override also the server fields
     *
     * @throws Exception in case of errors
     */
    void updateLabel(Label label, boolean override) throws Exception;

}
