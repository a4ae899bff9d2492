package app.sync.props;

/**
 * Names of the field sets that a FieldSelector can select.
 */
public class FieldConstants {

    /**
     * The fields every item has, such as the name.
     */
    public static final String BASIC = "basic";

    /**
     * The usual fields, such as addresses and phone numbers.
     */
    public static final String STANDARD = "standard";

    /**
     * Every other field the source knows.
     */
    public static final String EXTENDED = "extended";
}
