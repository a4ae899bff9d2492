package com.altarel.IMP.medialibrary;

public final class MediaPropertyPredicate {

    private MediaProperty property;
    private int operator;
    private Object value;

    /**
     * Create a new MediaPropertyPredicate with filter op upon set of values with
     * property property.
     *
     * @param values   values
     * @param property property
     * @param op       filter op
     */

    public MediaPropertyPredicate(Object values, MediaProperty property, int op)
    {
        String error = validate(values, property, op);
        if (error != null)
        {
            throw new IllegalArgumentException(error);
        } else
        {
            this.property = property;
            operator = op;
            value = values;
        }
    }

    /**
     * Return the operator used in predicate.
     *
     * @return operator
     */
    public int getOperator()
    {
        return operator;
    }

    /**
     * Return the property used in predicate.
     *
     * @return property
     */
    public MediaProperty getProperty()
    {
        return property;
    }

    /**
     * Return the value set used in predicate.
     *
     * @return value object
     */
    public Object getValue()
    {
        return value;
    }

    /**
     * Compares this object against the specified object. The result is {@code
     * true} if and only if the argument is not null,  is a
     * MediaPropertyPredicate object that has the same property and same
     * comparison operator  and contains the same  values. Otherwise, the result
     * is {@code false}.
     *
     * @param obj the object to compare this MediaPropertyPredicate against
     * @return {@code true} if the MediaPropertyPredicate are equal, {@code
     * false} otherwise
     */
    public boolean equals(Object obj)
    {
        // instanceof also rejects null.
        if (obj instanceof MediaPropertyPredicate == false)
        {
            return false;
        }
        MediaPropertyPredicate mediapropertypredicate = (MediaPropertyPredicate) obj;
        if (operator != mediapropertypredicate.operator)
        {
            return false;
        }
        if (property.equals(mediapropertypredicate.property) == false)
        {
            return false;
        }
        // Values are compared in both directions, so the result does not hinge on which side's
        // equals is used.
        if (value == null && mediapropertypredicate.value == null)
        {
            return true;
        }
        if (value != null && value.equals(mediapropertypredicate.value) == true)
        {
            return true;
        }
        return mediapropertypredicate.value != null && mediapropertypredicate.value.equals(value) == true;
    }

    /**
     * Returns a hash code for this MediaPropertyPredicate. The result is the
     * bitwise OR of the hash codes of the value and the property and the shifted operator.
     *
     * @return a hash code for this MediaPropertyPredicate
     */
    public int hashCode()
    {
        // OR-ing the parts loses bits, so many predicates share a hash; it stays consistent with
        // equals only while the value's hashCode agrees with its equals.
        return ((value != null ? value.hashCode() : 0) | property.hashCode() | operator << 3);
    }

    /**
     * Returns a string describing this MediaPropertyPredicate, such as:
     *
     * <code> property == value</code>
     * or
     * <code> property in values</code>
     *
     * @return A string describing this object. Never null.
     */
    public String toString()
    {
        StringBuilder stringbuilder = new StringBuilder();
        if (property != null)
        {
            stringbuilder.append(property.getName());
        }
        // Codes missing here, such as 1 and 7, print no operator text.
        switch (operator)
        {
            default:
                break;

            // Unlike the word operators, == and != are printed without surrounding spaces.
            case 0:
                stringbuilder.append("==");
                break;

            case 5:
                stringbuilder.append(" in ");
                break;

            case 6:
                stringbuilder.append(" not in ");
                break;

            case 4:
                stringbuilder.append(" begins ");
                break;

            case 2:
                stringbuilder.append("!=");
                break;

            case 8:
                stringbuilder.append(" in bits ");
                break;

            case 3:
                stringbuilder.append(" contains ");
                break;
        }
        return stringbuilder.append(value).toString();
    }

    // returns an error message for invalid arguments, or null if they are valid
    private String validate(Object values, MediaProperty property, int op)
    {
        // This compares string identity, not content, so only the same string instance as the
        // literal is rejected.
        if (property == null || "" == property.toString())
        {
            return "A property needs to be selected so we can do an operation on it. ";
        }

        // Codes 0 to 14 are allowed, more than toString prints.
        if ((op < 0) || op > 14)
        {
            return "Invalid rande in the comperations, consult MediaPropertyPredicate COMPARISON constants ";
        }
        // the "in" operator needs an iterable value
        if (op == 5)
        {
            try
            {
                // A null value passes this cast, so "in" accepts null.
                Iterable<?> it = (Iterable<?>) values;
            } catch (ClassCastException e)
            {
                return "Value must be itterable in case of the IN statement ";
            }
        }
        return null;
    }

}
