/*
 * Gson body carrying a list of ids and a list of field names under the keys ids and fields.
 */
package com.gallavio.media.model;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;
import java.util.List;

public class MetadataRequest implements Serializable {

    @SerializedName("ids")
    List<Long> ids;

    @SerializedName("fields")
    List<String> fields;

    public MetadataRequest(final List<Long> ids, final List<String> fields) {
        this.ids = ids;
        this.fields = fields;
    }


}
