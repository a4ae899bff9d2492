package com.gallavio.client.source;

import com.gallavio.client.storage.ColumnSet;
import com.gallavio.client.storage.Table;

/**
 * One row of a {@link Table}: a value per column of its {@link ColumnSet}, read and written by
 * column index. The many getter and setter names are the ones the callers use; each pair of names
 * in a group reads or writes the same value.
 */
public interface StorageRecord {
    public Object getKey();
    public Table getTable();
    public String getGuid();

    public String getTitle();

    void setKey(Object key);

    /** The key as a number, or null when the record has no key yet. */
    Long getId();

    Object getItemId();

    ColumnSet getDescriptor();

    int getFieldCount();

    /** Index of the named column in this record, or -1 when the record lacks it. */
    int getColumnIndex(String name);
    int getFieldIndex(String name);
    int columnIndex(String name);
    int indexOf(String name);
    int getCursorIndex(String name);
    int findField(String name);
    int getField(String name);

    boolean hasColumn(String name);
    boolean hasField(String name);

    boolean isNull(int index);
    boolean isNull(String name);
    boolean hasValue(int index);

    Object getValue(int index);
    Object getFieldValue(int index);

    /** The value, or the default when the column is null. */
    <T> T getValue(int index, T defaultValue);
    <T> T get(int index, T defaultValue);

    /** The index of the named column, as {@link #getColumnIndex(String)}. */
    int getKey(String name);

    /** The number in the column, as {@link #getLong(int)}. */
    Long findId(int index);

    String getString(int index);
    String getStringField(int index);
    String getStringValue(int index);
    String getRawString(int index);
    String getFieldAsString(int index);
    String getValueAsString(int index);
    String getNullableString(int index);
    String getStringOrNull(int index);
    String getOptionalString(int index);
    String getText(int index);
    String getPathValue(int index);
    String getPathAt(int index);

    Long getLong(int index);
    Long getLongField(int index);
    Long getLongValue(int index);
    Long getLongOrNull(int index);
    Long getNullableLong(int index);
    long getLong(int index, long defaultValue);
    long getLongOrDefault(int index, long defaultValue);

    Integer getInt(int index);

    void setValue(int index, Object value);
    void setField(int index, Object value);
    void setFieldValue(int index, Object value);
    void set(int index, Object value);
    void put(int index, Object value);

    void setString(int index, String value);
    void setStringField(int index, String value);
    void addString(int index, String value);

    void setLong(int index, long value);
    void setLongField(int index, long value);
    void addLong(int index, long value);
}
