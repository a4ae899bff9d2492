/*
 * Narrows the family query to files: getSelection yields the text media_type = "file", matching
 * rows whose media_type column holds file.
 */
package com.gallavio.client.source.family;

public class MediaFileCondition extends FamilyQueryBuilder {

    public MediaFileCondition(FamilyItemsMetadata metadata, FamilyMembers members) {
        super(metadata, members);
    }

    @Override
    protected String getSelection() {
        StringBuffer s = new StringBuffer().
                append("media_type").
                append(" = ").
                append('"')
                .append("file")
                .append('"');
        return s.toString();
    }
}
