package com.gallavio.contacts.storage;

/**
 * Describes a contacts table: its name, the names, types and flags of its fields and which field
 * is the key. Type codes are those of ContactsTable: 0 text, 1 integer, 2 text compared without
 * case.
 */
public class TableSchema {

    private final String tableName;
    private final String[] fieldNames;
    private final int[] fieldTypes;
    private final int[] fieldFlags;
    private final int keyIndex;
    private final boolean autoIncrement;

    /**
     * @param fieldFlags one flag set per field (1 marks a unique field), or null for none
     */
    public TableSchema(String tableName, String[] fieldNames, int[] fieldTypes, int[] fieldFlags,
                       int keyIndex, boolean autoIncrement) {
        if (fieldNames.length != fieldTypes.length) {
            throw new IllegalArgumentException("Field names and types differ in number");
        }
        this.tableName = tableName;
        this.fieldNames = fieldNames;
        this.fieldTypes = fieldTypes;
        this.fieldFlags = fieldFlags;
        this.keyIndex = keyIndex;
        this.autoIncrement = autoIncrement;
    }

    public String getTableName() { return tableName; }

    public int getFieldCount() { return fieldNames.length; }

    public String getFieldName(int fIdx) { return fieldNames[fIdx]; }

    /**
     * @return the index of the field with the given name, or -1 when there is none
     */
    public int getFieldIndex(String fieldName) {
        for (int i = 0; i < fieldNames.length; i++) {
            if (fieldNames[i].equals(fieldName)) {
                return i;
            }
        }
        return -1;
    }

    public int getFieldType(int fIdx) { return fieldTypes[fIdx]; }

    public int[] getFieldTypes() { return fieldTypes; }

    public int[] getFieldFlags() { return fieldFlags; }

    public int getKeyIndex() { return keyIndex; }

    public boolean isAutoIncrement() { return autoIncrement; }
}
