package app.sync.props;

import java.util.Vector;

/**
 * An attribute with a parameter name, a value, a list of values and a
 * description.
 */
public class Attribute {
    
    /**
     * The list starts empty rather than null, so addValue works on a new attribute until
     * setValues(null) drops it.
     */
    private Vector   values = new Vector();
    private String  paramName;
    private String  value;
    private String  description;
    
    /**
     * Creates an empty attribute.
     */
    public Attribute() {}
    
    /**
     * Gets the value of the Value field.
     *
     * @return Value value
     */
    public String getValue() {
        return value;
    }

    /**
     * Sets the value for the field Value
     *
     * @param value the value
     */
    public void setValue(String value) {
        this.value = value;
    }

    /**
     * Gets the value of the ParamName field.
     *
     * @return ParamName value
     */
    public String getParamName() {
        return paramName;
    }
    
    /**
     * Sets the value for the field ParamName
     *
     * @param paramName the parameter name, not null
     */
    public void setParamName(String paramName) {
        // Rejects null here, yet the four-argument constructor assigns paramName directly, so that
        // path can still leave it null.
        if (paramName == null) {
            throw new IllegalArgumentException("paramName cannot be null");
        }
        this.paramName = paramName;
    }
    
    /**
     * Sets the values for the field Values
     *
     * @param values the values, or null to drop the list
     */
    public void setValues(String[] values) {
        // A non-null array replaces the contents of the existing Vector in place, so a Vector
        // returned earlier by getValues sees the change; an empty array leaves it empty.
        if (values != null) {
            this.values.removeAllElements();
            for (int i=0; i<values.length; i++){
                this.values.addElement(values[i]);
            }
        } else {
            // After this, getValues returns null and addValue throws NullPointerException.
            this.values = null;
        }
    }
    
    /**
     * Gets the value of the Description field.
     *
     * @return Description value
     */
    public String getDescription() {
        return description;
    }
  
    /**
     * Sets the value for the field Description
     *
     * @param description the description
     */
    public void setDescription(String description) {
        this.description = description;
    }
    
    /**
    * Creates an attribute with all fields set.
    */
    public Attribute(String paramName, String value, String[] values, String description) {
        this.paramName = paramName;
        this.value     = value;
        // Goes through setValues so a null array leaves values null, as the setter does.
        this.setValues(values);
        this.description = description;
    }
    
    public Vector getValues()
    {
        return values;
    }        
    
    public void addValue(String value) {
      values.addElement(value);
    }
}
