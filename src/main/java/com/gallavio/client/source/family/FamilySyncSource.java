/*
 * Retrieves remote items for the "family" source through GenericMediaRemoteItemsRetriever. It
 * passes the SapiClient and the EXIF and video metadata tag lists, with "family" in the second and
 * fourth argument positions and null in the third. getLabelNames gives the label set this
 * retriever uses.
 */
package com.gallavio.client.source.family;

import com.gallavio.client.source.GenericMediaRemoteItemsRetriever;
import com.gallavio.sapisync.SapiClient;

import java.util.ArrayList;
import java.util.List;
import java.util.Vector;

public class FamilySyncSource extends GenericMediaRemoteItemsRetriever {

    public FamilySyncSource(SapiClient sapiClient,
                            Vector<String> exifKeyFields,
                            List<String> videoMetadataListTags) {
        super(sapiClient, "family", null, "family", exifKeyFields, videoMetadataListTags);
    }

    @Override
    public List<String> getLabelNames() {
        // A new list of thirteen names is built on each call, so a caller can change the list it
        // receives without affecting later calls.
        List<String> labelNames = new ArrayList<String>();
        labelNames.add("name");
        labelNames.add("url");
        labelNames.add("creationdate");
        labelNames.add("modificationdate");
        labelNames.add("postingdate");
        labelNames.add("size");
        labelNames.add("exif");
        labelNames.add("playbackurl");
        labelNames.add("etag");
        labelNames.add("thumbnails");
        labelNames.add("videometadata");
        labelNames.add("audiometadata");
        labelNames.add("origin");
        return labelNames;
    }

}
