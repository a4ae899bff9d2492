package com.altarel.IMP.medialibrary;

/**
 * <P>UpdateOperation class represents an update operation that can
 * be performed on one MediaProperty. </P>
 */

public class UpdateOperation
{
    //
    // Types
    //
    
    /**
     * <P>Enumerates the type of an UpdateOperation.</P>
     */
    
    public enum OperationType
    {
        SET,
        BIT_SET,
        BIT_CLEAR,
        CLEAR
    }
    
    //
    // Members
    //
    
    // Property and value
    private MediaProperty property = null;
    private Object value = null;
    
    // Operation type
    private OperationType operationType = null;
    
    //
    // Operations
    //
    
    /**
     * <P>Returns the operation type.</P>
     * 
     * @return operation type
     */
    
    public OperationType getOperationType()
    {
        return operationType;
    }
    
    /**
     * <P>Returns the property.</P>
     * 
     * @return property
     */
    
    public MediaProperty getProperty()
    {
        return property;
    }
    
    /**
     * <P>Returns the value.</P>
     * 
     * @return value
     */
    
    public Object getValue()
    {
        return value;
    }
    
    /**
     * <P>Generates a string representing the operation by its SQL type.</P>
     * 
     * @return string representing the operation by its SQL type 
     */
    
    @Override
    public String toString()
    {
        StringBuilder sb = new StringBuilder();
        
        // A SET with a null value renders as "= null". Only CLEAR renders as SQL NULL.
        if (operationType == OperationType.SET) {
            sb.append(" SET ");
            sb.append(property);
            sb.append(" = ");
            sb.append(value);
        } else if (operationType == OperationType.CLEAR) {
            sb.append(" SET ");
            sb.append(property);
            sb.append(" = NULL");
        } else {
            // BIT_SET and BIT_CLEAR render as "prop = prop BIT_SET value" with the enum name and
            // no leading SET. A null operation type also takes this branch.
            sb.append(property);
            sb.append(" = ");
            sb.append(property);
            sb.append(" ");
            sb.append(operationType);
            sb.append(" ");
            sb.append(value);
        }
        
        return sb.toString();
    }
    
    /**
     * <P>Constructs an <CODE>UpdateOperation</CODE> object with the given
     * property, value and operation type.</P>
     *
     * @param value               the value, must be Integer for bitset and
     *                            bitclear types
     * @param property            the property to modify
     * @param operationType       the operation type
     * 
     * @throws IllegalArgumentException if property is null or blank for an
     *                                  operation other than clear, or value is
     *                                  not an integer for an AND or OR operation
     */
    
    public UpdateOperation(Object value,
                           MediaProperty property,
                           OperationType operationType)
    {
        String message = null;
        
        // A null or blank property is accepted only for CLEAR. Every other type fails here.
        if (property == null || "".equals(property.toString())) {
            if (operationType != OperationType.CLEAR) {
                message = "A property needs to be selected so we can do an operation on it. ";
            }
        }
        
        // This runs after the property check and replaces its message, so when both checks fail
        // only the Integer message is reported.
        if ((operationType == OperationType.BIT_SET ||
             operationType == OperationType.BIT_CLEAR) && 
            !(value instanceof Integer)) {
            message = "Value must be Integer in case of the AND or OR operation ";
        }
        
        // Members are assigned only after validation, so a rejected operation never produces an
        // instance.
        if (message != null) {
            throw new IllegalArgumentException(message);
        }
        
        // Initialize members
        
        this.value = value;
        this.property = property;
        this.operationType = operationType;
    }
}
