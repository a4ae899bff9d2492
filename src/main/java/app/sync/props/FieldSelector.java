package app.sync.props;

import java.util.Vector;

/**
 * The field sets (FieldConstants) that the items of a sync carry.
 */
public class FieldSelector {

    private Vector fields = new Vector();

    // ----------------------------------------------------------- Constructors
    public FieldSelector() {}

    // --------------------------------------------------------- Public Methods
    public Vector getFields() {
        return fields;
    }

    public void setFields(Vector fields) {
        this.fields = fields;
    }
}
