package app.sync.props;

public class Option extends BaseOption {

    private String tag;

    // ----------------------------------------------------------- Constructors
    public Option() {}

    // --------------------------------------------------------- Public Methods
    /**
     * Set the enabled property of the <i>BaseOption</i> field to <i>enabled</i>
     * 
     * @param enabled the enabled value to set
     */
    @Override
    public void setEnabled(Boolean enabled) {
        // Writes the inherited field directly; the value may be null since it is a boxed Boolean.
        this.enabled = enabled;
    }

    // ------------------------------------------------------------------------
    // ---- Option field accessors
    public void setTag(String tag) {
        // The tag may be null; no check is made.
        this.tag = tag;
    }

    public String getTag() {
        return tag;
    }

}
