package app.sync.props;

/**
 * Base of the options of a sync message: an option that can be switched on or off.
 */
public abstract class BaseOption {

    /**
     * Null while the option has not been set.
     */
    protected Boolean enabled;

    // --------------------------------------------------------- Public Methods
    /**
     * Set the enabled property of the option to <i>enabled</i>
     *
     * @param enabled the enabled value to set
     */
    public abstract void setEnabled(Boolean enabled);
}
