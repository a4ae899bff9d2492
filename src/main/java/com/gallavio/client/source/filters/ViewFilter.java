/*
 * Base class for the filters of a source view. Each filter holds a typed value and an active flag,
 * and it is identified only by the ID that getFilterId returns. Collaborators such as the
 * listener, controller, data store and customization are set through chained setters before use.
 * Counting and display text default to zero and empty strings unless a subclass overrides them.
 */
package com.gallavio.client.source.filters;

import app.db.SourceContext;
import app.messages.MessageResolver;
import com.gallavio.client.controller.Controller;
import com.gallavio.client.controller.FullSourceViewController;
import com.gallavio.client.customization.Customization;

public abstract class ViewFilter<FilterType> {

    public static enum ID {
        NONE,
        LABEL,
        FOLDER,
        FOLDER_TREE,
        SERVICE,
        SHARED,
        FILE_EXTENSION,
        FAVORITE,
        MEDIA_TYPE,
        ARTISTS,
        LOCAL_ONLY,
        DATE_RANGE,
        ALREADY_UPLOADED
    };

    /**
     * Criterion the filter applies; its type is fixed by each concrete subclass through
     * FilterType.
     */
    protected FilterType value;

    protected FullSourceViewController listener;
    protected Controller controller;
    protected SourceContext dataStore;
    protected Customization customization;

    /**
     * Shared monitor handed out by getLock so callers can synchronize on the same object for this
     * filter.
     */
    protected Object lock = new Object();

    private boolean active;

    public ViewFilter(FilterType value) {
        this.value = value;
    }

    public void setValue(FilterType value) {
        this.value = value;
    }

    public FilterType getValue() {
        return value;
    }

    public ID getFilterId() {
        // Base filters report NONE, so any two instances that keep this default are equal under
        // equals and share a hash code.
        return ID.NONE;
    };

    /**
     * concrete filters have to override this method
     *
     * @return items count is specific to filter type
     */
    protected int countItems(ID filterId) {
        return 0;
    }

    /**
     * Default implementation for all sub-filters
     */
    public int getCount() {
        // Delegates to countItems with this filter's own ID; the result is 0 unless a subclass
        // overrides countItems.
        return countItems(getFilterId());
    }

    public Object getLock() {
        return lock;
    }

    //
    // Filter attributes
    //

    public boolean getActive() {
        return active;
    }

    public void setActive(boolean active) {
        this.active = active;
    }

    /**
     * Filters are uniquely identified by their type.
     *
     */
    @Override
    public boolean equals(Object object) {
        // Only the ID is compared; value and active state are ignored. hashCode is overridden
        // to match this.
        if (object instanceof ViewFilter) {
            if (this == object) {
                return true;
            }
            final ViewFilter toMatch = (ViewFilter) object;
            // A LABEL filter with value "a" therefore equals another LABEL filter with value "b".
            return (this.getFilterId() == toMatch.getFilterId());
        }
        return false;
    }

    @Override
    public int hashCode() {
        final ID id = getFilterId();
        // The ordinal of the ID serves as the hash, so equal IDs always give equal hashes, which
        // keeps equals and hashCode consistent.
        return (id == null) ? 0 : id.ordinal();
    }

    //
    // Filter properties accessors
    //

    public ViewFilter setListener(FullSourceViewController listener) {
        // Returns this so the property setters can be chained on one expression.
        this.listener = listener;
        return this;
    }

    public ViewFilter setController(Controller controller) {
        this.controller = controller;
        return this;
    }

    public ViewFilter setDataStore(SourceContext dataStore) {
        this.dataStore = dataStore;
        return this;
    }

    public ViewFilter setCustomization(Customization customization) {
        this.customization = customization;
        return this;
    }

    public String getTitle(MessageResolver messageResolver) {
        return "";
    }

    public String getSubtitle(MessageResolver messageResolver) {
        return "";
    }

    public String getDescription(MessageResolver messageResolver) {
        return "";
    }

}
