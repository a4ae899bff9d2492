/*
 * Mutable description of one contiguous run of entities: where it starts in the list, how many
 * items it holds, its display texts and the value the list was grouped by. Generators in this
 * package fill it through package-private setters, while outside code only reads it. Equality and
 * hashing use only the key, so sections with equal keys match in sets and maps even when titles or
 * counts differ.
 */
package com.altarel.IMP.ui.viewcontroller.sectioning;

import java.util.Date;

/**
 * Section groups a contiguous run of media entities.
 */
public final class Section {

    private int count;

    /**
     * Position of the section's first entity in the list it was built from.
     */
    private int index;

    private String subtitle;   // e.g - first and last date in the section - if any

    private String title;

    private String detail;      // typically short subtitle, e.g. location

    private String key;

    /**
     * Holds a Date, a Long or a String depending on the generator; getDate casts it and throws
     * ClassCastException for the non-date kinds.
     */
    private Object sortValue;

    /**
     * A null title or key becomes empty, and detail stays null until setDetail is called.
     */
    Section(int idx, String title, String key) {
        this.index = idx;
        this.title = title == null ? "" : title;
        this.subtitle = "";
        this.key = key == null ? "" : key;
    }

    public int getCount() {
        return count;
    }

    void setDetail(String detail) {
        this.detail = detail == null ? "" : detail;
    }

    void setSubtitle(String subtitle) {
        this.subtitle = subtitle == null ? "" : subtitle;
    }

    void setTitle(String title) {
        this.title = title == null ? "" : title;
    }

    public int getIndex() {
        return index;
    }

    @Override
    public boolean equals(Object o) {
        if (o instanceof Section) {
            Section other = (Section) o;
            return other.getKey().equals(getKey());
        }
        return false;
    }

    public String getSubtitle() {
        return subtitle;
    }

    public String getTitle() {
        return title;
    }

    @Override
    public int hashCode() {
        return getKey().hashCode();
    }

    @Override
    public String toString() {
        // full title: title plus subtitle
        String fullTitle = title +" | "+ subtitle;
        String indexAndCount = index +": "+ count;
        return "["+ fullTitle +"] ("+ indexAndCount+")";
    }

    void setCount(int count) {
        this.count = count;
    }

    public Date getDate() {
        return (Date) sortValue;
    }

    public String getKey() {
        return key;
    }

    public String getDetail() {
        return detail;
    }

    /**
     * The key must be non-null, since equals and hashCode call methods on it.
     */
    void setKey(String key) {
        this.key = key;
    }

    void setSortValue(Object sortValue) {
        this.sortValue = sortValue;
    }

}
