package app.sync.props;

import java.util.Vector;

public class Element2
{
    /**
     * Both lists start empty, so addValue and addAttribute work until a setter is given null.
     */
    private Vector          values = new Vector();
    private Vector          attributes = new Vector();;
    private String          propName;
    private String          title;
    private int             order;
    private int             weight;
    private String          hint;

    public Element2() {}

    /**
     * Gets the value of the Title field.
     *
     * @return Title value
     */
    public String getTitle() {
        return title;
    }
  
    /**
     * Sets the value for the field Title
     *
     * @param Title value
     */
    public void setTitle(String title) {
        this.title = title;
    }
    
    /**
     * Gets the value of the Order field.
     *
     * @return Order value
     */
    public int getOrder() {
        return order;
    }
  
    /**
     * Sets the value for the field PropName
     *
     * @param PropName value, not null
     */
    public void setPropName(String propName) {
        // The constructor calls this setter, so a null propName fails at construction too.
        if (propName == null) {
            throw new IllegalArgumentException("propName cannot be null");
        }
        this.propName = propName;
    }
    
    /**
     * Gets the value of the PropName field.
     *
     * @return PropName value
     */
    public String getPropName() {
        return propName;
    }
    
    /**
     * Gets the value of the Attributes
     *
     * @return Attributes value
     */
    public Vector getAttributes()
    {
        return attributes;
    }  
    
    /**
     * Gets the value of the Values
     *
     * @return Values value
     */
    public Vector getValues()
    {
        return values;
    }  
  
    /**
     * Sets the value for the field Order
     *
     * @param Order value
     */
    public void setOrder(int order) {
        this.order = order;
    }
    
    public String getHint() {
        return hint;
    }
  
    /**
     * Sets the value for the field Hint
     *
     * @param Hint value
     */
    public void setHint(String hint) {
        this.hint = hint;
    }
    
    /** Sets the values for the field Values
     *
     * @param Values value
     */
    public void setValues(String[] values) {
        // Clears and refills the same Vector, so references held from getValues see the new
        // contents.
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
     * Gets the value of the Weight field.
     *
     * @return Weight value
     */
    public int getWeight() {
        return weight;
    }
      
    /**
    * Creates an element with all fields set.
    */
    public Element2(String propName, String title, int order, int weight, boolean liveData, String[] values, String hint, Attribute[] attributes) {
        this.setPropName(propName);
        this.title  = title;
        this.order  = order;
        this.weight = weight;
        this.setValues(values);
        this.hint   = hint;
        this.setAttributes(attributes);
    }

    public void addValue(String value) {
      values.addElement(value);
    }
    
    /**
     * Sets the values for the field Attributes
     *
     * @param Attributes value
     */
    public void setAttributes(Attribute[] attributes) {
        // Same rule as setValues: a non-null array replaces the contents, null drops the list.
        if (attributes != null) {
            this.attributes.removeAllElements();
            for (int i=0; i<attributes.length; i++){
                this.attributes.addElement(attributes[i]);
            }
        } else {
            // After this, getAttributes returns null and addAttribute throws NullPointerException.
            this.attributes = null;
        }
    }
    
    public void addAttribute(Attribute attribute) {
      attributes.addElement(attribute);
    }
}
