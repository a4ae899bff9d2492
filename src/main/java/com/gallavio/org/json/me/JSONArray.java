package com.gallavio.org.json.me;

import java.util.Vector;

/**
 * A JSONArray is an ordered sequence of values. Its external text form is a
 * string wrapped in square brackets with commas separating the values. The
 * internal form is an object having <code>get</code> and <code>opt</code>
 * methods for accessing the values by index, and <code>put</code> methods for
 * adding or replacing values.
 * <p>
 * The constructor can convert a JSON text into a Java object. The
 * <code>toString</code> method converts to JSON text.
 * <p>
 * A <code>get</code> method returns a value if one can be found, and throws an
 * exception if one cannot be found. An <code>opt</code> method returns a
 * default value instead of throwing an exception, and so is useful for
 * obtaining optional values.
 * <p>
 * The constructors are forgiving in the texts they will accept:
 * <ul>
 * <li>An extra <code>,</code>&nbsp;<small>(comma)</small> may appear just
 * before the closing bracket.</li>
 * <li>The <code>null</code> value will be inserted when there
 * is <code>,</code>&nbsp;<small>(comma)</small> elision.</li>
 * <li>A <code>;</code>&nbsp;<small>(semicolon)</small> is accepted as a
 * separator as well.</li>
 * </ul>
 */
public class JSONArray {
    /**
     * The vector where the JSONArray's values are kept.
     */
    private java.util.Vector values;

    /**
     * Construct an empty JSONArray.
     */
    public JSONArray() {
        this.values = new java.util.Vector();
    }

    /**
     * Construct a JSONArray from a JSONTokener.
     * 
     * @param x
     *            A JSONTokener
     * @throws JSONException
     *             If there is a syntax error.
     */
    public JSONArray(JSONTokener x) throws JSONException {
        this();
        if (x.nextClean() != '[')
            throw x.syntaxError("A JSONArray text must start with '['");
        if (x.nextClean() == ']')
            return;
        x.back();
        for (;;) {
            if (x.nextClean() == ',') {
                x.back(); /* A missing value */
                this.values.addElement(null);
            } else {
                x.back();
                this.values.addElement(x.nextValue());
            }
            switch (x.nextClean()) {
            case ',':
            case ';':
                if (x.nextClean() == ']') {
                    return;
                }
                x.back();
                break;
            case ']':
                return;
            default:
                throw x.syntaxError("Expected a ',' or ']'");
            }
        }
    }

    /**
     * Construct a JSONArray from a source JSON text.
     * 
     * @param source
     *            A string that begins with <code>[</code>&nbsp;<small>(left
     *            bracket)</small> and ends with <code>]</code>
     *            &nbsp;<small>(right bracket)</small>.
     * @throws JSONException
     *             If there is a syntax error.
     */
    public JSONArray(String source) throws JSONException {
        this(new JSONTokener(source));
    }

    /**
     * Construct a JSONArray from a Vector.
     * 
     * @param v
     *            A Vector.
     */
    public JSONArray(java.util.Vector v) {
        if (v == null) {
            this.values = new java.util.Vector();
        } else {
            int size = v.size();
            values = new java.util.Vector(size);
            for (int i = 0; i < size; i++) {
                this.values.addElement(v.elementAt(i));
            }
        }

    }

    /**
     * Get the object value associated with an index.
     * 
     * @param index
     *            The index must be between 0 and length() - 1.
     * @return An object value.
     * @throws JSONException
     *             If there is no value for the index.
     */
    public Object getValue(int index) throws JSONException {
        Object o = opt(index);
        if (o == null) {
            throw new JSONException("" + index + "] not found.");
        }
        return o;
    }

    /**
     * Get the JSONObject associated with an index.
     * 
     * @param index
     *            subscript
     * @return A JSONObject value.
     * @throws JSONException
     *             If there is no value for the index or if the value is not a
     *             JSONObject
     */
    public JSONObject getJSONObject(int index) throws JSONException {
        Object o = getValue(index);
        if (o instanceof JSONObject) {
            return (JSONObject) o;
        }
        throw new JSONException("" + index + "] is not a JSONObject.");
    }

    /**
     * Get the object value associated with an index.
     * 
     * @param index
     *            The index must be between 0 and length() - 1.
     * @return A String.
     * @throws JSONException
     *             If there is no string value for the index.
     */
    public String getString(int index) throws JSONException {
        return getValue(index).toString();
    }

    /**
     * Get the optional object value associated with an index. Null is returned
     * if the key is not found.
     * 
     * @param index
     *            The index must be between 0 and length() - 1.
     * 
     * @return An object value, or null if there is no object at that index.
     */
    public Object opt(int index) {
        return (index < 0 || index >= length()) ? null : this.values
                .elementAt(index);
    }

    /**
     * Get the optional JSONObject associated with an index. Null is returned if
     * the key is not found, or null if the index points to something that is
     * not a JSONObject.
     * 
     * @param index
     *            The index must be between 0 and length() - 1.
     * 
     * @return An JSONObject value, or null if there is no object at that index.
     */
    public JSONObject optJSONObject(int index) {
        Object o = opt(index);
        return o instanceof JSONObject ? (JSONObject) o : null;
    }

    /**
     * Get the optional string value associated with an index. It returns an
     * empty string if there is no value at that index. If the value is not a
     * string and is not null, then it is converted to a string.
     * 
     * @param index
     *            The index must be between 0 and length() - 1.
     * 
     * @return A String value.
     */
    public String optString(int index) {
        return optStringOr(index, "");
    }

    /**
     * Get the optional string associated with an index. The defaultValue is
     * returned if the key is not found.
     * 
     * @param index
     *            The index must be between 0 and length() - 1.
     * 
     * @return A String value.
     */
    public String optStringOr(int index, String defaultValue) {
        Object o = opt(index);
        return o != null ? o.toString() : defaultValue;
    }

    /**
     * Append an int value. This increases the array's length by one.
     * 
     * @param value
     *            An int value.
     * @return this.
     */
    public JSONArray appendInt(int value) {
        return append(Integer.valueOf(value));
    }

    /**
     * Append a long value. This increases the array's length by one.
     * 
     * @param value
     *            An long value.
     * @return this.
     */
    public JSONArray appendLong(long value) {
        return append(Long.valueOf(value));
    }

    /**
     * Append an object value. This increases the array's length by one.
     * 
     * @param value
     *            An object value.
     * @return this.
     */
    public JSONArray append(Object value) {
        values.addElement(value);
        return this;
    }

    /**
     * Put or replace an object value in the JSONArray. If the index is greater
     * than the length of the JSONArray, then JSONObject.NULL elements will be
     * added as necessary to pad it out.
     * 
     * @param index
     *            The subscript.
     * @param value
     *            The value to put into the array.
     * @return this.
     * @throws JSONException
     *             If the index is negative or if the value is an invalid
     *             number.
     */
    public JSONArray setAt(int index, Object value) throws JSONException {
        JSONObject.testValidity(value);
        if (index < 0) {
            throw new JSONException("" + index + "] not found.");
        }
        if (index < this.length()) {
            this.values.setElementAt(value, index);
        } else {
            while (index != this.length()) {
                this.append(JSONObject.NULL);
            }
            this.append(value);
        }
        return this;
    }

    /**
     * Make a JSON text of this JSONArray. For compactness, no unnecessary
     * whitespace is added. If it is not possible to produce a syntactically
     * correct JSON text then null will be returned instead. This could occur if
     * the array contains an invalid number.
     * <p>
     * Warning: This method assumes that the data structure is acyclical.
     * 
     * @return a printable, displayable, transmittable representation of the
     *         array.
     */
    @Override
    public String toString() {
        try {
            return '[' + join(",") + ']';
        } catch (Exception e) {
            return null;

        }
    }

    /**
     * Make a string from the contents of this JSONArray. The
     * <code>separator</code> string is inserted between each element. Warning:
     * This method assumes that the data structure is acyclical.
     * 
     * @param separator
     *            A string that will be inserted between the elements.
     * @return a string.
     * @throws JSONException
     *             If the array contains an invalid number.
     */
    public String join(String separator) throws JSONException {
        int len = length();
        StringBuffer sb = new StringBuffer();
        for (int i = 0; i < len; i += 1) {
            if (i > 0) {
                sb.append(separator);
            }
            sb.append(JSONObject.valueToString(values.elementAt(i)));
        }
        return sb.toString();
    }

    /**
     * Get the number of elements in the JSONArray, included nulls.
     * 
     * @return The length (or size).
     */
    public int length() {
        return this.values.size();
    }
}
