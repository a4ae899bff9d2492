/*
 * Holds one row's values in an array indexed by column position, beside a parallel flag array
 * marking which positions went through setValue. Every setter alias ends in setValue, which widens
 * small integer types to Long and sets the flag, and the getters read the same array, with toLong
 * turning numbers, booleans and numeric text into Long. Among the value readers only getLong
 * checks the flags. The many alias names each delegate to a few core methods, so a change to a
 * core method changes its aliases too.
 */
package com.gallavio.client.storage;

import com.gallavio.client.source.StorageRecord;

/**
 * A row of a {@link Table}: one value per column of its {@link ColumnSet}. Integer columns hold
 * Long values and text columns String values; a column never set holds null. The record remembers
 * which columns were set, so an update writes only those and leaves the other columns of the row
 * as they are.
 */
public class TableRecord implements StorageRecord {

    private final Table table;
    private final ColumnSet columns;
    private final Object[] values;
    /**
     * assigned[i] turns true the first time position i goes through setValue, even with null, and
     * nothing here resets it; it lets getLong tell a written null from a never-written column.
     */
    private final boolean[] assigned;

    /**
     * Both arrays take their length from the column count at construction, so every index passed
     * later must be below that count.
     */
    public TableRecord(Table table, ColumnSet columns) {
        this.table = table;
        this.columns = columns;
        this.values = new Object[columns.getColumnCount()];
        this.assigned = new boolean[columns.getColumnCount()];
    }

    /**
     * Whether the column was set on this record or read from the database.
     */
    public boolean isAssigned(int index) {
        return assigned[index];
    }

    @Override
    public Table getTable() {
        return table;
    }

    @Override
    public ColumnSet getDescriptor() {
        return columns;
    }

    @Override
    public int getFieldCount() {
        return columns.getColumnCount();
    }

    @Override
    public Object getKey() {
        int keyIndex = columns.getKeyIndex();
        // A negative key index yields null instead of an array access.
        return keyIndex < 0 ? null : values[keyIndex];
    }

    @Override
    public void setKey(Object key) {
        // With a negative key index, setValue indexes the array out of bounds, so setKey needs a
        // key column.
        setValue(columns.getKeyIndex(), key);
    }

    @Override
    public Long getId() {
        // Goes through toLong, so a key held as the text " 42 " gives 42L and a non-numeric text
        // key throws NumberFormatException.
        return toLong(getKey());
    }

    @Override
    public Object getItemId() {
        return getKey();
    }

    @Override
    public String getGuid() {
        // The column is looked up by name on each call; if getColumnIndex returns a negative
        // index, the array read throws instead of returning null.
        return getString(getColumnIndex("guid"));
    }

    @Override
    public String getTitle() {
        return getString(getColumnIndex("name"));
    }

    @Override
    public int getColumnIndex(String name) {
        return columns.getColumnIndex(name);
    }

    @Override
    public int getFieldIndex(String name) {
        return getColumnIndex(name);
    }

    @Override
    public int columnIndex(String name) {
        return getColumnIndex(name);
    }

    @Override
    public int indexOf(String name) {
        return getColumnIndex(name);
    }

    @Override
    public int getCursorIndex(String name) {
        return getColumnIndex(name);
    }

    @Override
    public int findField(String name) {
        return getColumnIndex(name);
    }

    @Override
    public int getField(String name) {
        return getColumnIndex(name);
    }

    @Override
    public boolean hasColumn(String name) {
        return getColumnIndex(name) >= 0;
    }

    @Override
    public boolean hasField(String name) {
        return hasColumn(name);
    }

    @Override
    public boolean isNull(int index) {
        return values[index] == null;
    }

    /**
     * A column the record lacks counts as null.
     */
    @Override
    public boolean isNull(String name) {
        int index = getColumnIndex(name);
        // The negative check comes first, so isNull(int) is never reached with an index that would
        // fail the array access.
        return index < 0 || isNull(index);
    }

    @Override
    public boolean hasValue(int index) {
        return !isNull(index);
    }

    @Override
    public Object getValue(int index) {
        return values[index];
    }

    @Override
    public Object getFieldValue(int index) {
        return getValue(index);
    }

    @Override
    @SuppressWarnings("unchecked")
    public <T> T getValue(int index, T defaultValue) {
        Object value = getValue(index);
        // The cast is unchecked: a stored Long requested as a String passes here and fails with
        // ClassCastException where the caller uses the result.
        return value == null ? defaultValue : (T) value;
    }

    @Override
    public <T> T get(int index, T defaultValue) {
        return getValue(index, defaultValue);
    }

    @Override
    public int getKey(String name) {
        return getColumnIndex(name);
    }

    @Override
    public Long findId(int index) {
        return getLong(index);
    }

    @Override
    public String getString(int index) {
        Object value = values[index];
        return value == null ? null : value.toString();
    }

    @Override
    public String getStringField(int index) {
        return getString(index);
    }

    @Override
    public String getStringValue(int index) {
        return getString(index);
    }

    @Override
    public String getRawString(int index) {
        return getString(index);
    }

    @Override
    public String getFieldAsString(int index) {
        return getString(index);
    }

    @Override
    public String getValueAsString(int index) {
        return getString(index);
    }

    @Override
    public String getNullableString(int index) {
        return getString(index);
    }

    @Override
    public String getStringOrNull(int index) {
        return getString(index);
    }

    @Override
    public String getOptionalString(int index) {
        return getString(index);
    }

    @Override
    public String getText(int index) {
        return getString(index);
    }

    @Override
    public String getPathValue(int index) {
        return getString(index);
    }

    @Override
    public String getPathAt(int index) {
        return getString(index);
    }

    /**
     * A column that was neither set on this record nor read from the database has no value here:
     * asking for its number is refused (IllegalStateException), as an update's record lacks it.
     */
    @Override
    public Long getLong(int index) {
        // A column written with null passes this check and returns null; only a never-written
        // column throws.
        if (!assigned[index]) {
            throw new IllegalStateException("No value of " + columns.getColumnName(index) + " in this record");
        }
        return getLongOrNull(index);
    }

    @Override
    public Long getLongField(int index) {
        return getLong(index);
    }

    @Override
    public Long getLongValue(int index) {
        return getLong(index);
    }

    /**
     * The number, or null when the column is null or has no value in this record.
     */
    @Override
    public Long getLongOrNull(int index) {
        // Ignores the assigned flags, so an unwritten column and a null column both give null
        // here.
        return toLong(values[index]);
    }

    @Override
    public Long getNullableLong(int index) {
        return getLongOrNull(index);
    }

    @Override
    public long getLong(int index, long defaultValue) {
        // The default covers only null; text that is not a number still throws
        // NumberFormatException from toLong.
        Long value = getLongOrNull(index);
        return value == null ? defaultValue : value;
    }

    @Override
    public long getLongOrDefault(int index, long defaultValue) {
        return getLong(index, defaultValue);
    }

    @Override
    public Integer getInt(int index) {
        Long value = getLongOrNull(index);
        // intValue keeps the low 32 bits, so 4294967297L (2^32 + 1) comes back as 1.
        return value == null ? null : value.intValue();
    }

    /**
     * Whole numbers are kept as Long, so getLong and the database see one type for them.
     */
    @Override
    public void setValue(int index, Object value) {
        // An Integer 5 is stored as Long 5; other types, including Double and String, are stored
        // as given.
        if (value instanceof Integer || value instanceof Short || value instanceof Byte) {
            value = ((Number) value).longValue();
        }
        values[index] = value;
        // Set even when value is null, marking the column as deliberately written.
        assigned[index] = true;
    }

    @Override
    public void setField(int index, Object value) {
        setValue(index, value);
    }

    @Override
    public void setFieldValue(int index, Object value) {
        setValue(index, value);
    }

    @Override
    public void set(int index, Object value) {
        setValue(index, value);
    }

    @Override
    public void put(int index, Object value) {
        setValue(index, value);
    }

    @Override
    public void setString(int index, String value) {
        setValue(index, value);
    }

    @Override
    public void setStringField(int index, String value) {
        setValue(index, value);
    }

    @Override
    public void addString(int index, String value) {
        setValue(index, value);
    }

    @Override
    public void setLong(int index, long value) {
        setValue(index, value);
    }

    @Override
    public void setLongField(int index, long value) {
        setValue(index, value);
    }

    @Override
    public void addLong(int index, long value) {
        setValue(index, value);
    }

    /**
     * Conversion happens on read rather than on write, so text or boolean values stored through
     * setValue still answer as numbers.
     */
    private static Long toLong(Object value) {
        if (value == null) {
            return null;
        } else if (value instanceof Number) {
            // Fractions are truncated toward zero: a Double 2.9 gives 2.
            return ((Number) value).longValue();
        } else if (value instanceof Boolean) {
            // true maps to 1 and false to 0.
            return ((Boolean) value) ? 1L : 0L;
        } else {
            // Anything else is parsed from its trimmed text: " 7 " gives 7L, while "abc" or "1.5"
            // throws NumberFormatException.
            return Long.valueOf(value.toString().trim());
        }
    }

    @Override
    public String toString() {
        // Prints every column as name=value in column order, with unset and null columns shown as
        // null, e.g. [id=7, name=Work].
        StringBuilder sb = new StringBuilder("[");
        for (int i = 0; i < values.length; i++) {
            if (i > 0) {
                sb.append(", ");
            }
            sb.append(columns.getColumnName(i)).append('=').append(values[i]);
        }
        return sb.append(']').toString();
    }
}
