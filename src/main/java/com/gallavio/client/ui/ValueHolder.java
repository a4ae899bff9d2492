/*
 * Wraps one object so that equality and hash code follow the wrapped value.
 */
package com.gallavio.client.ui;

public class ValueHolder {
    private Object value;

    public ValueHolder(Object value) {
        this.value = value;
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj)
            return true;
        // Requires an exact class match, so an instance of a subclass never equals a ValueHolder.
        if (obj == null || ValueHolder.class != obj.getClass())
            return false;

        ValueHolder other = (ValueHolder) obj;
        if (value == null ? other.value != null : !value.equals(other.value))
            return false;
        return true;
    }

    @Override
    public int hashCode() {
        // A null value hashes to 0, and two null-valued holders are equal, which keeps equals and
        // hashCode consistent.
        return value != null ? value.hashCode() : 0;
    }

    public Object getValue() {
        return value;
    }
}
