package com.gallavio.client.storage;

/**
 * The columns of a table or of a query result: their names, their types (0 text, 1 integer, 2 text
 * compared without case), which one is the key and whether the key is assigned by the database.
 */
public class ColumnSet {

    private final String[] names;
    private final int[] types;
    private final int keyIndex;
    private final boolean autoIncrement;

    public ColumnSet(String[] names, int[] types, int keyIndex, boolean autoIncrement) {
        this.names = names;
        this.types = types;
        this.keyIndex = keyIndex;
        this.autoIncrement = autoIncrement;
    }

    public int getColumnCount() {
        return names.length;
    }

    public String getColumnName(int index) {
        return names[index];
    }

    public String getFieldName(int index) {
        return getColumnName(index);
    }

    public String[] getColumnNames() {
        return names;
    }

    public int getColumnType(int index) {
        return types[index];
    }

    /**
     * Names are compared without case, as SQLite does; -1 when no column has the name.
     */
    public int getColumnIndex(String name) {
        if (name == null) {
            return -1;
        }
        for (int i = 0; i < names.length; i++) {
            if (names[i].equalsIgnoreCase(name)) {
                return i;
            }
        }
        return -1;
    }

    /**
     * -1 when the columns have no key, as for the result of a join or of an aggregate query.
     */
    public int getKeyIndex() {
        return keyIndex;
    }

    public boolean isAutoIncrement() {
        return autoIncrement;
    }

    /**
     * The named columns only, in the given order, as a query that projects them returns them.
     * Names this set lacks become text columns; the key stays the key when it is among them.
     */
    public ColumnSet select(String[] selected) {
        int[] selectedTypes = new int[selected.length];
        int selectedKey = -1;
        for (int i = 0; i < selected.length; i++) {
            int index = getColumnIndex(selected[i]);
            selectedTypes[i] = index >= 0 ? types[index] : 0;
            if (index >= 0 && index == keyIndex) {
                selectedKey = i;
            }
        }
        return new ColumnSet(selected, selectedTypes, selectedKey, autoIncrement);
    }
}
