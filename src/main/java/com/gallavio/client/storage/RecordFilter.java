package com.gallavio.client.storage;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Chooses the records of a query: conditions on columns, the columns returned, and optionally a
 * grouping with aggregate values.
 *
 * A condition compares a column with a value. Operators: 0 equal, 1 not equal, 2 less, 3 less or
 * equal, 4 greater, 5 greater or equal, 6 LIKE, 7 NOT LIKE, 8 IS (the value is "NULL" or
 * "NOT NULL"). A condition is joined to the ones before it with AND when its flag is true, with OR
 * when it is false.
 */
public class RecordFilter {

    public static final int EQUAL = 0;
    public static final int NOT_EQUAL = 1;
    public static final int LESS = 2;
    public static final int LESS_OR_EQUAL = 3;
    public static final int GREATER = 4;
    public static final int GREATER_OR_EQUAL = 5;
    public static final int LIKE = 6;
    public static final int NOT_LIKE = 7;
    public static final int IS = 8;

    private static final String[] OPERATORS = {"=", "<>", "<", "<=", ">", ">=", "LIKE", "NOT LIKE", "IS"};

    /** One condition of the filter. */
    public static class Condition {
        public final int column;
        public final boolean and;
        public final int operator;
        public final Object value;

        Condition(int column, boolean and, int operator, Object value) {
            this.column = column;
            this.and = and;
            this.operator = operator;
            this.value = value;
        }
    }

    /** Column index of a condition on the key, whatever the key column of the table. */
    private static final int KEY_COLUMN = -1;

    private final List<Condition> conditions = new ArrayList<Condition>();
    private String[] projection;
    private Map<String, String> aliases;
    private String groupBy;
    private final Map<String, String> aggregates = new LinkedHashMap<String, String>();

    public RecordFilter() {
    }

    /**
     * A filter that selects the record with the given key.
     */
    public RecordFilter(Object key) {
        addCondition(KEY_COLUMN, true, EQUAL, key);
    }

    public void addCondition(int column, boolean and, int operator, Object value) {
        conditions.add(new Condition(column, and, operator, value));
    }

    public void addClause(int column, boolean and, int operator, Object value) {
        addCondition(column, and, operator, value);
    }

    public void addFilter(int column, boolean and, int operator, Object value) {
        addCondition(column, and, operator, value);
    }

    public void setValue(int column, boolean and, int operator, Object value) {
        addCondition(column, and, operator, value);
    }

    public List<Condition> getConditions() {
        return conditions;
    }

    /**
     * The names of the columns returned, all the columns of the table for null.
     */
    public void setProjection(String[] projection) {
        this.projection = projection;
    }

    public void setColumns(String[] columns) {
        setProjection(columns);
    }

    public String[] getProjection() {
        return projection;
    }

    /**
     * Column name to the expression returned in its place, such as "id AS _id".
     */
    public void setAliases(Map<String, String> aliases) {
        this.aliases = aliases;
    }

    public Map<String, String> getAliases() {
        return aliases;
    }

    public void setGroupBy(String groupBy) {
        this.groupBy = groupBy;
    }

    public String getGroupBy() {
        return groupBy;
    }

    /**
     * Adds a value computed over each group, returned after the projected columns under the name.
     */
    public void addAggregate(String name, String expression) {
        aggregates.put(name, expression);
    }

    public Map<String, String> getAggregates() {
        return aggregates;
    }

    /**
     * The same conditions and columns in a new filter.
     */
    public RecordFilter copy() {
        RecordFilter copy = new RecordFilter();
        copy.conditions.addAll(conditions);
        copy.projection = projection;
        copy.aliases = aliases;
        copy.groupBy = groupBy;
        copy.aggregates.putAll(aggregates);
        return copy;
    }

    /**
     * The where clause for the columns, with a ? for each value added to args; null without
     * conditions. Null values and the IS operator are written without a parameter.
     */
    public String buildWhere(ColumnSet columns, List<String> args) {
        if (conditions.isEmpty()) {
            return null;
        }
        StringBuilder where = new StringBuilder();
        for (int i = 0; i < conditions.size(); i++) {
            Condition c = conditions.get(i);
            if (i > 0) {
                where.append(c.and ? " AND " : " OR ");
            }
            String column = columns.getColumnName(c.column == KEY_COLUMN ? columns.getKeyIndex() : c.column);
            where.append(column).append(' ');
            if (c.operator == IS) {
                where.append("NOT NULL".equalsIgnoreCase(String.valueOf(c.value).trim()) ? "IS NOT NULL" : "IS NULL");
            } else if (c.value == null) {
                where.append(c.operator == NOT_EQUAL || c.operator == NOT_LIKE ? "IS NOT NULL" : "IS NULL");
            } else {
                where.append(OPERATORS[c.operator]).append(" ?");
                args.add(toArgument(c.value));
            }
        }
        return where.toString();
    }

    private static String toArgument(Object value) {
        if (value instanceof Boolean) {
            return ((Boolean) value) ? "1" : "0";
        }
        return value.toString();
    }
}
