package com.gallavio.client.source.media2;

import com.gallavio.client.controller.Controller;
import com.gallavio.client.engine.DateRange;
import com.gallavio.client.services.ServiceInfo;
import com.gallavio.client.source.BaseSyncSource;
import com.gallavio.client.source.FolderInfo;
import com.gallavio.client.source.Label;
import com.gallavio.client.source.LabelsMembership;
import com.gallavio.client.storage.MetadataTable;
import com.gallavio.client.storage.RecordCursor;
import com.gallavio.client.source.StorageRecord;
import com.gallavio.client.storage.Table;
import com.gallavio.domain.profile.ProfileHelper;
import com.gallavio.util.StringUtils;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Vector;

/**
 * AbstractMediaSource is a base class for all media data sources that provide access to
 * metadata-based media information.
 *
 * It contains all of the generic filtering definitions used by all applications
 * (Sorting / Searching / Refining)
 */
public abstract class AbstractMediaSource implements MediaDataSource {

    /**
     * Maps a service name to the filter option added to the list when that service is selected in
     * the source media types and authorized. Only these three services get an option; any other
     * service name adds nothing.
     */
    private static final Map<String, String> originAttributes = new HashMap<String, String>();

    protected final MetadataTable table;
    private BaseSyncSource sourceConfig;
    private Controller controller;
    protected final LabelsMembership labelTable;

    static {
        originAttributes.put("facebook", "FACEBOOK_ATTR");
        originAttributes.put("dropbox", "DROPBOX_ATTR");
        originAttributes.put("instagram", "INSTAGRAM_ATTR");
    }

    public AbstractMediaSource(Table table, LabelsMembership labelTable, BaseSyncSource sourceConfig, Controller controller) {
        // The cast fails with a ClassCastException at construction if the given table is not a
        // MetadataTable.
        this.table = (MetadataTable) table;
        this.sourceConfig = sourceConfig;
        this.controller = controller;
        this.labelTable = labelTable;
    }

    /**
     * Appends a name-based filter to the SQL WHERE clause.
     * If multiple names are provided (comma-separated), they are combined with OR semantics.
     *
     * @param names Comma-separated list of keywords to match in the media name.
     * @param buffer String buffer used to build the WHERE clause.
     * @param argBuffer Vector to accumulate corresponding filter arguments.
     */
    private void appendNameFilter(String names, StringBuffer buffer, Vector<String> argBuffer) {
        // A null or empty name string adds no clause and no arguments, so the clause and argument
        // counts stay in step.
        if (StringUtils.isBlank(names)) {
            return;
        }
        buffer.append("(");
        // Splitting "a,b" gives two names, so buildNameClause emits "name LIKE ?  OR name LIKE ? "
        // and two arguments follow. The order of names must match the order of placeholders.
        List<String> nameList = (List<String>) Arrays.asList(names.split(","));
        String whereClause = buildNameClause(nameList);
        buffer.append(whereClause);
        buffer.append(") AND ");
        for (String name : nameList) {
            // Only a leading wildcard is added, so each name matches as a suffix: "jpg" becomes
            // "%jpg". Names are trimmed but not LIKE-escaped.
            argBuffer.add("%" + name.trim());
        }
    }

    /**
     * Default query implementation delegating to full filter-aware query.
     */
    @Override
    public RecordCursor query(String[] projection, Map<String, String> selectionAttrs, String selection, Label label,
                                          FolderInfo folder, ServiceInfo origin, String subFilter, String filterSelectedType) throws IOException {

        // Every extra filter is passed as off or null, so the result carries only the media type,
        // folder, origin, sub-filter, owner and deleted conditions.
        return query(projection, selectionAttrs, selection, label, folder, origin, subFilter, filterSelectedType, null, false, null, false, null, false, null, false);
    }

    /**
     * Indicates whether face-based filtering is enabled for this source.
     */
    public boolean isFaceEnabled() {
        // Face filtering is tied to the read-only flag of the source configuration.
        return sourceConfig.isReadOnly2();
    }

    @Override
    public void close() throws IOException {
        table.close();
    }

    /**
     * Indicates whether place/geolocation filters are enabled.
     */
    public boolean isPlaceEnabled() {
        // Place filtering is tied to the cacheable flag of the source configuration.
        return sourceConfig.isCacheable();
    }

    /**
     * Indicates whether tag-based filters are enabled.
     */
    public boolean isTagEnabled() {
        // Tag filtering is tied to the online-only flag of the source configuration.
        return sourceConfig.isOnlineOnly();
    }

    /**
     * The order here is the order the options are listed. Subclass extras are inserted between
     * "ALL" and "NAME".
     */
    private void addBaseOptions(List<String> options) {
        options.add("NONE");
        options.add("ALL");
        addExtraOptions(options);
        options.add("NAME");
        options.add("LABEL");
        options.add("FOLDER");
    }

    /**
     * Appends an owner-based filter to the WHERE clause when isolation is required.
     */
    private void appendOwnerFilter(boolean isolated, StringBuffer where, Vector<String> whereArgsBuffer) {
        // When isolated, rows owned by the stored profile's user or with no owner pass. If the
        // user id is null, only ownerless rows pass.
        if (isolated) {
            where.append("(");
            Controller controller = Controller.getInstance();
            ProfileHelper profileHelper = new ProfileHelper(controller);
            String userId = profileHelper.getStoredProfile().getUserId();
            if (userId != null) {
                where.append(table.getName()).append(".").append("owner");
                where.append(" = ? OR ");
                whereArgsBuffer.add(userId);
            }
            where.append(table.getName()).append(".").append("owner").append(" IS NULL ");
            where.append(") AND ");
        }
    }

    /**
     * Appends a filter excluding items explicitly marked as exported.
     */
    private void appendExportedFilter(boolean excludeExported, StringBuffer clause,
                                      Vector<String> argsBuffer) {
        if (excludeExported) {
            clause.append("(");
            clause.append("exported").append("!=?").append(")")
                    .append(" AND ");
            // The placeholder is bound to an empty string, so only rows whose exported value
            // differs from it pass.
            argsBuffer.add("");
        }
    }

    /**
     * Full-featured query method including all advanced media filters.
     */
    @Override
    public RecordCursor query(String[] projection, Map<String, String> selectionAttrs, String selection, Label label,
                              FolderInfo folder, ServiceInfo origin, String subFilter, String filterSelectedType,
                              String mediaType, boolean onlyFavorites, String name, boolean onlyExported, String onlyArtist,
                              boolean onlyLocalMedia, DateRange dateFilter, boolean onlyUploadedItems) throws IOException {

        // Owner isolation is applied only when no label is given. Label queries are not restricted
        // by owner.
        WhereClause clause = buildWhere(folder, origin, subFilter,
                filterSelectedType, mediaType, onlyFavorites, name, onlyExported,
                onlyArtist, onlyLocalMedia, label == null, dateFilter, onlyUploadedItems);

        String orderBy = orderClause();

        if (label != null) {

            Table labelMembershipTable = labelTable.getTable();
            String labelAlias = "membership";


            table.open();


            // The WHERE text from buildWhere always ends with the deleted condition rather than
            // "AND", so joining with " AND " here yields valid SQL.
            String selectionBuilder = clause.where +
                    " AND " +
                    LabelsMembership.buildJoinCondition(table) +
                    " AND (" +
                    labelAlias + "." + "label_id" + "=?" +
                    ")";

            // The label id is bound last because its placeholder is the last one in the selection
            // string.
            int labelCount = clause.args.length + 1;
            String[] allArgs = new String[labelCount];
            System.arraycopy(clause.args, 0, allArgs, 0, clause.args.length);
            allArgs[allArgs.length - 1] = String.valueOf(label.getId());


            // The membership table is aliased so that the "membership.label_id" condition and the
            // join condition can refer to it.
            String joinTables = table.getName() + ", " + labelMembershipTable.getName() + " AS " + labelAlias;
            return table.query(projection, selectionAttrs, selectionBuilder, allArgs,
                    joinTables, null, null, orderBy, selection, true);
        } else {

            table.open();
            return table.query(projection, selectionAttrs, clause.where, clause.args,
                    null, null, null, orderBy, selection, true);
        }

    }

    /**
     * Appends a local-only filter restricting results to file:// paths.
     */
    private void appendLocalFilter(boolean onlyLocalMedia, StringBuffer clause,
                                   Vector<String> argsBuffer) {
        if (onlyLocalMedia) {
            clause.append("(");
            // This filter adds no argument because the pattern is written into the SQL.
            clause.append("item_path").append(" LIKE 'file://%')").append(" AND ");
        }
    }

    /**
     * Constructs a SQL LIKE-based OR clause for name-based filtering.
     */
    protected String buildNameClause(List<String> nameList) {
        // One placeholder is emitted per name. An empty list yields an empty string, but
        // appendNameFilter never passes one because split always returns at least one element.
        List<String> whereClause = new ArrayList<String>();
        for (String name : nameList) {
            whereClause.add("name LIKE ? ");
        }
        return StringUtils.join(whereClause, " OR ");

    }

    /**
     * Appends a filter for a specific media type (e.g., image, audio, video).
     */
    private void appendMediaTypeFilter(String mediaType, StringBuffer clause,
                                       Vector<String> argsBuffer) {
        if (mediaType != null) {
            clause.append("(");
            clause.append("media_type").append("=?)").append(" AND ");
            argsBuffer.add(mediaType);
        }
    }

    /**
     * Appends a filter for favorite/starred media only.
     */
    private void appendFavoriteFilter(boolean onlyFavorites, StringBuffer clause,
                                      Vector<String> argsBuffer) {
        if (onlyFavorites) {
            clause.append("(");
            clause.append("favorite").append("=?)").append(" AND ");
            // Favorites are compared to the string "1".
            argsBuffer.add("1");
        }
    }

    /**
     * Returns the list of available filter categories based on enabled features/origins.
     */
    public List<String> listFilterOptions(ServiceInfo selectedOriginFilter) {
        List<String> filterList = new ArrayList<String>();
        addBaseOptions(filterList);
        // When an origin is already selected, the per-service origin options are not offered.
        boolean showGrouped = selectedOriginFilter != null;

        if (!showGrouped) {
            Vector<String> selectedMedia = sourceConfig.getMediaTypes();
            RecordCursor services = controller.getServices().loadCursor();
            if (services != null) {

                try {
                    while (services.hasMoreElements()) {
                        StorageRecord service = services.nextElement();

                        String serviceName = service.getString(service.getFieldIndex("name"));
                        // A service is offered only if its name appears among the media types
                        // configured for this source.
                        if (!selectedMedia.contains(serviceName)) {
                            continue;
                        }
                        // A service counts as authorized only when the stored value is exactly 1.
                        boolean authorized = service.getLong(service.getFieldIndex("authorized")) == 1;
                        if (authorized) {
                            String originKey = originAttributes.get(serviceName);
                            if (originKey != null) {
                                filterList.add(originKey);
                            }
                        }

                    }
                } finally {
                    // The cursor is closed even if reading a record throws.
                    services.close();
                }

            }
        }
        if (isPlaceEnabled()) {
            filterList.add("PLACE");
        }
        if (isTagEnabled()) {
            filterList.add("TAG");
        }
        if (isFaceEnabled()) {
            filterList.add("FACE");
        }

        return filterList;
    }

    /**
     * Builds the WHERE clause and arguments for the query based on filter parameters.
     */
    public WhereClause buildWhere(FolderInfo currentFolder, ServiceInfo selectedOriginFilter,
                                  String subFilter, String filterSelectedType, String mediaType, boolean onlyFavorites,
                                  String name, boolean onlyExported, String onlyArtist,
                                  boolean onlyLocalMedia, boolean isolated, DateRange dateFilter, boolean onlyUploadedItems) {

        StringBuffer where = new StringBuffer();
        Vector<String> whereArgsBuffer = new Vector<String>();
        appendClauses(currentFolder, selectedOriginFilter, subFilter, filterSelectedType, mediaType, where,
                whereArgsBuffer, onlyFavorites, name, onlyExported, onlyArtist,
                onlyLocalMedia, isolated, dateFilter, onlyUploadedItems);
        String[] args = new String[whereArgsBuffer.size()];
        whereArgsBuffer.copyInto(args);
        return new WhereClause(where.toString(), args);
    }

    /**
     * Aggregates all filter clauses into the WHERE definition using AND combinations.
     */
    private void appendClauses(FolderInfo currentFolder, ServiceInfo selectedOriginFilter,
                               String subFilter, String filterSelectedType, String mediaType, StringBuffer clause,
                               Vector<String> argsBuffer, boolean onlyFavorites, String name,
                               boolean onlyExported, String onlyArtist,
                               boolean onlyLocalMedia, boolean isolated, DateRange dateFilter, boolean onlyUploadedItems) {

        // The call order fixes both the clause order and the argument order. Each appender adds
        // its placeholders and their arguments together, so moving a call is safe but splitting a
        // pair is not.
        appendMediaTypeNotNull(clause);
        appendFolderFilter(currentFolder, clause, argsBuffer);
        appendOriginFilter(selectedOriginFilter, clause, argsBuffer);
        appendMediaTypeFilter(mediaType, clause, argsBuffer);
        appendSubFilter(selectedOriginFilter, subFilter, filterSelectedType, clause, argsBuffer);
        appendFavoriteFilter(onlyFavorites, clause, argsBuffer);
        appendExportedFilter(onlyExported, clause, argsBuffer);
        appendNameFilter(name, clause, argsBuffer);
        appendArtistFilter(onlyArtist, clause, argsBuffer);
        appendLocalFilter(onlyLocalMedia, clause, argsBuffer);
        appendOwnerFilter(isolated, clause, argsBuffer);
        appendDateRangeFilter(dateFilter, clause, argsBuffer);
        appendUploadedFilter(onlyUploadedItems, clause, argsBuffer);
        // This must stay last. It is the only appender that does not end in " AND ", so it closes
        // the chain of trailing ANDs left by the others.
        appendDeletedFilter(clause, argsBuffer);
    }

    /**
     * Adds a creation-date range filter (DateRange) to the WHERE clause.
     *
     * <p>If a date range is provided, two conditions are appended:
     * the item's creation date must be greater than or equal to the start date
     * and less than or equal to the end date.</p>
     *
     * @param dateFilter   the date range filter to apply, or {@code null} to skip
     * @param where     {@link StringBuffer} where the SQL WHERE clause is built
     * @param whereArgsBuffer {@link Vector} holding arguments for the WHERE clause placeholders
     */
    private void appendDateRangeFilter(DateRange dateFilter, StringBuffer where, Vector<String> whereArgsBuffer) {
        if (dateFilter != null) {
            where.append("(");
            where.append(table.getName()).append(".").append("creation_date");
            where.append(" >= ? AND ");
            where.append(table.getName()).append(".").append("creation_date");
            where.append(" <= ? ");
            where.append(")");
            where.append(" AND ");
            // The range is inclusive at both ends, and the dates are bound as their string form.
            whereArgsBuffer.add(String.valueOf(dateFilter.getStartDate()));
            whereArgsBuffer.add(String.valueOf(dateFilter.getEndDate()));
        }
    }

    /**
     * Adds an artist-based filter when metadata available.
     *
     * <p>This method appends a filter for the artist's name. If a specific artist is requested,
     * it filters based on that name. The special keyword "Various Artists" matches items
     * whose artist field is either null or empty.
     *
     * @param onlyArtist   The specific artist's name to filter by. Can be a name like "The Beatles"
     *                  or the special keyword "Various Artists".
     * @param where     The {@link StringBuffer} where the SQL WHERE clause is being constructed.
     * @param whereArgsBuffer A {@link Vector} that accumulates the arguments (values) for the
     *                  placeholders (?) in the SQL query.
     */
    private void appendArtistFilter(String onlyArtist, StringBuffer where, Vector<String> whereArgsBuffer) {
        if (onlyArtist == null) return;
        where.append("(").append("trackArtist");
        // "Various Artists" matches a null or empty artist, not the literal name.
        if ("Various Artists".equals(onlyArtist)) {
            where.append(" IS NULL OR ");
            where.append("trackArtist").append("=?) AND ");
            whereArgsBuffer.add("");
        } else {
            where.append("=?) AND ");
            whereArgsBuffer.add(onlyArtist);
        }
    }

    /**
     * Adds a filter to retrieve only uploaded items.
     * This filter checks the `upload_content_status` field and includes items where the status is 2.
     *
     * @param onlyUploadedItems Boolean indicating whether to filter for uploaded items.
     * @param where The StringBuffer holding the WHERE clause being built.
     * @param whereArgsBuffer The Vector holding the arguments for the WHERE clause.
     */
    private void appendUploadedFilter(boolean onlyUploadedItems, StringBuffer where, Vector<String> whereArgsBuffer) {
        if (onlyUploadedItems) {
            where.append("(");
            where.append("upload_content_status").append(" = 2");
            where.append(")");
            where.append(" AND ");
        }
    }

    /**
     * Appends a filter excluding items marked as deleted.
     */
    private void appendDeletedFilter(StringBuffer clause, Vector<String> argsBuffer) {
        // This is always applied. Only rows whose deleted value equals "0" are returned.
        clause.append(table.getName()).append(".").append("deleted").append(" = ?");
        argsBuffer.add("0");
    }

    /**
     * Applies sub-filter logic (PLACE, TAG, etc.) on top of base filters.
     */
    private void appendSubFilter(ServiceInfo selectedOriginFilter, String subFilter, String type,
                                 StringBuffer clause, Vector<String> argsBuffer) {
        if (subFilter != null) {
            WhereClause whereClause = buildFilter(subFilter, type, selectedOriginFilter);
            // A null or empty sub-clause is skipped, so an empty "()" never reaches the query.
            if (whereClause != null && !whereClause.where.isEmpty()) {
                clause.append("(").append(whereClause.where).append(") AND ");
                Collections.addAll(argsBuffer, whereClause.args);
            }
        }
    }

    /**
     * Appends required clause that media type must never be null.
     */
    private void appendMediaTypeNotNull(StringBuffer clause) {
        clause.append("(");
        // This is always applied first, so every query excludes rows without a media type.
        clause.append("media_type").append(" IS NOT NULL) AND ");
    }

    /**
     * Appends origin-based filter restricting items to a specific source service.
     */
    private void appendOriginFilter(
            ServiceInfo selectedOriginFilter,
            StringBuffer where,
            Vector<String> whereArgsBuffer) {

        if (selectedOriginFilter != null) {
            where.append("(").append("origin").append("=?)").append(" AND ");
            // Origin is matched on the exact service name.
            whereArgsBuffer.add(selectedOriginFilter.getServiceKey());
        }
    }

    /**
     * Appends folder-based filtering logic.
     */
    private void appendFolderFilter(FolderInfo currentFolder, StringBuffer where,
                                    Vector<String> whereArgsBuffer) {
        if (currentFolder != null) {
            where.append("(").append("parent_folder_id").append("=?)").append(" AND ");
            where.append("(").append("parent_folder_id").append("!=?)").append(" AND ");
            whereArgsBuffer.add(String.valueOf(currentFolder.getId()));
            whereArgsBuffer.add(String.valueOf(-1L));
        }
    }

    /**
     * Subclasses must define the ORDER BY clause to match their sorting strategy.
     */
    public abstract String orderClause();

    /**
     * Subclasses must define how sub-filters (PLACE/TAG/FACE) are translated into SQL conditions.
     */
    protected abstract WhereClause buildFilter(String subFilter, String filterType,
                                               ServiceInfo selectedOriginFilter);

    /**
     * WhereClause encapsulates an SQL WHERE statement and its argument values.
     */
    protected class WhereClause {

        /**
         * These fields are private to the inner class but are read directly by the enclosing class
         * and its subclasses.
         */
        private String where;
        private String[] args;

        public WhereClause(String where, String[] args) {
            this.where = where;
            this.args = args;
        }

    }

    /**
     * Allows subclasses to add their own media-specific filter options.
     */
    public void addExtraOptions(List<String> model) {

    }
}
