package com.gallavio.contacts.storage;

/**
 * A row of a contacts table: one value per field of its schema. Integer fields hold Long values,
 * text fields String values, and a field that was never set holds null.
 */
public class Record {

    private final TableSchema schema;
    private final Object[] values;

    public Record(TableSchema schema) {
        this.schema = schema;
        this.values = new Object[schema.getFieldCount()];
    }

    public TableSchema getSchema() { return schema; }

    public void setValue(int fIdx, Object value) {
        values[fIdx] = value;
    }

    public void setValue(int fIdx, long value) {
        values[fIdx] = Long.valueOf(value);
    }

    public void setValue(int fIdx, String value) {
        values[fIdx] = value;
    }

    public Object getValue(int fIdx) { return values[fIdx]; }

    public boolean isUndefined(int fIdx) { return values[fIdx] == null; }

    /**
     * @return the value of an integer field, or 0 when it is not set
     */
    public long getLongValue(int fIdx) {
        Object value = values[fIdx];
        if (value instanceof Number) {
            return ((Number) value).longValue();
        }
        return value != null ? Long.parseLong(value.toString()) : 0L;
    }

    public String getStringValue(int fIdx) {
        Object value = values[fIdx];
        return value != null ? value.toString() : null;
    }

    /**
     * @return the value of the key field
     */
    public Object getKey() {
        return values[schema.getKeyIndex()];
    }

    /**
     * One line with the values in field order, as the query dumps print them after the field
     * names.
     */
    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder("\n");
        for (int i = 0; i < values.length; i++) {
            if (i > 0) {
                sb.append(", ");
            }
            sb.append(values[i]);
        }
        return sb.toString();
    }
}
