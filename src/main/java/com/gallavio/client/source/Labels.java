/*
 * Stores label records and their item memberships in two metadata tables, and builds the SQL
 * fragments other code uses to query them. A Labels instance owns the label table and a
 * LabelsMembership store that holds the item-label table. Both tables must be open before use, and
 * the methods here open them themselves. Origin parses and describes the origin string saved in
 * each label row, and its capabilities set what can be done to a label. toLabel turns records read
 * from the table into Label objects, and a label's type picks the sync source from a
 * SourceRegistry.
 */
package com.gallavio.client.source;

import com.gallavio.client.source.media.MediaMetadataUtils;
import com.gallavio.client.storage.MetadataTable;
import com.gallavio.client.storage.RecordCursor;
import com.gallavio.client.source.StorageRecord;
import com.gallavio.client.storage.Table;
import com.gallavio.client.storage.TableObserver;
import com.gallavio.dal.LabelUsersRepository;
import com.gallavio.dal.LocalCoverRepository;
import com.gallavio.label.model.Cover;
import com.gallavio.platform.PlatformLocator;
import com.gallavio.util.AppLogger;
import com.gallavio.util.StringUtils;

import app.db.SourceRegistry;

import io.reactivex.Observable;

import java.io.IOException;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Set;

public class Labels {

    private static final String LOG_TAG = "Labels";

    /**
     * Each constant holds the lowercase string stored in the origin column, the item sources it
     * supports and the capabilities it grants. Only DEFAULT has all three capabilities. EVENT,
     * FLASHBACK and FACE can be deleted and have items removed, while GEOLOCALIZED, SHARED and
     * TAGGED have none.
     */
    public enum Origin implements Serializable {
        DEFAULT("omh", new Label.SupportedSource[]{Label.SupportedSource.GALLERY, Label.SupportedSource.FILES, Label.SupportedSource.MUSIC}, Label.Capability.DELETE_LABEL, Label.Capability.ADD_ITEMS_TO_LABEL, Label.Capability.REMOVE_ITEMS_FROM_LABEL),
        GEOLOCALIZED("geolocalized", new Label.SupportedSource[]{Label.SupportedSource.GALLERY}),
        EVENT("event", new Label.SupportedSource[]{Label.SupportedSource.GALLERY}, Label.Capability.DELETE_LABEL, Label.Capability.REMOVE_ITEMS_FROM_LABEL),
        FLASHBACK("flashback", new Label.SupportedSource[]{Label.SupportedSource.GALLERY}, Label.Capability.DELETE_LABEL, Label.Capability.REMOVE_ITEMS_FROM_LABEL),
        SHARED("shared_label", new Label.SupportedSource[]{Label.SupportedSource.GALLERY, Label.SupportedSource.FILES}),
        TAGGED("tagged", new Label.SupportedSource[]{Label.SupportedSource.GALLERY}),
        FACE("face", new Label.SupportedSource[]{Label.SupportedSource.GALLERY}, Label.Capability.DELETE_LABEL, Label.Capability.REMOVE_ITEMS_FROM_LABEL);

        private String name;
        private Set<Label.Capability> capabilities = new HashSet<Label.Capability>();

        private Label.SupportedSource[] supportedSources = new Label.SupportedSource[0];

        /**
         * The capability varargs may be empty, which leaves the set empty.
         */
        Origin(String name, Label.SupportedSource[] supportedSources, Label.Capability... capability) {
            this.name = name;
            this.capabilities.addAll(Arrays.asList(capability));
            this.supportedSources = supportedSources;
        }

        /**
         * Matching ignores case, so "OMH" and "omh" both give DEFAULT, and an empty string also
         * maps to DEFAULT. Null and any unknown string throw instead of returning a fallback.
         */
        public static Origin from(String origin) throws InvalidOriginException {
            if (origin == null) {
                throw new InvalidOriginException("unsupported null origin");
            }

            switch (origin.toLowerCase()) {
                case Constants.OMH:
                case "":
                    return DEFAULT;
                case Constants.GEOLOCALIZED:
                    return GEOLOCALIZED;
                case Constants.EVENT:
                    return EVENT;
                case Constants.FLASHBACK:
                    return FLASHBACK;
                case Constants.SHARED_LABEL:
                    return SHARED;
                case Constants.TAGGED:
                    return TAGGED;
                case Constants.FACE:
                    return FACE;
                default:
                    throw new InvalidOriginException("unsupported origin " + origin);
            }
        }

        public static List<Origin> getAllOrigins() {
            return Arrays.asList(Origin.values());
        }

        /**
         * Returns the set held by the constant itself, not a copy.
         */
        public Set<Label.Capability> getCapabilities() {
            return capabilities;
        }

        public Label.SupportedSource[] getSupportedSource() {
            return supportedSources;
        }

        /**
         * Gives the same string that from accepts, so from(o.toString()) returns o for every
         * constant; the query builders in Labels rely on this to write origin values into SQL.
         */
        public String toString() {
            return name;
        }

        /**
         * Each value equals the name string of the matching Origin constant; from switches on
         * these, so changing one here alone breaks the round trip.
         */
        public static class Constants implements Serializable {
            public static final String OMH = "omh";
            public static final String GEOLOCALIZED = "geolocalized";
            public static final String TAGGED = "tagged";
            public static final String SHARED_LABEL = "shared_label";
            public static final String EVENT = "event";
            public static final String FLASHBACK = "flashback";
            public static final String FACE = "face";
        }

        public static class InvalidOriginException extends Exception {
            public InvalidOriginException(String detailMessage) {
                super(detailMessage);
            }
        }
    }

    /**
     * isAutomaticOrigin checks membership in this list.
     */
    public static List<Origin> automaticOrigins = Arrays.asList(Origin.FLASHBACK, Origin.EVENT);

    /**
     * COLUMN_FLAGS holds one entry per name here, in the same order, so both arrays must change
     * together.
     */
    protected static final String[] COLUMNS = {"_id", "name", "guid", "set_id", "item_count", "origin", "dirty", "synchronized", "deleted", "last_updated", "cover_id", "suggested", "type", "collaborative", "cover_boundary", "created"};
    protected static final int[] COLUMN_FLAGS = {1, 2, 0, 1, 1, 0, 1, 1, 1, 1, 1, 1, 0, 1, 0, 1};
    /**
     * Created when the Labels instance is built; every label query and update in this class goes
     * through it.
     */
    protected Table table = PlatformLocator.createTable("labels", COLUMNS, COLUMN_FLAGS, 0, true);
    private LabelsMembership store = new LabelsMembership();

    /**
     * Returns null for a null or empty list. A single type maps picture or video to gallery, audio
     * to music, file to docs and anything else to collection. Two types give gallery only if they
     * are picture and video, so ["picture","picture"] or ["audio","video"] give collection, as
     * does any longer list.
     */
    public static String categoryFromTypes(List<String> types) {
        if (types == null || types.isEmpty()) {
            return null;
        }

        if (types.size() == 1) {
            if (types.get(0).equals("picture") || types.get(0).equals("video")) {
                return "gallery";
            } else if (types.get(0).equals("audio")) {
                return "music";
            } else if (types.get(0).equals("file")) {
                return "docs";
            } else {
                return "collection";
            }
        } else if (types.size() == 2 && types.contains("picture") && types.contains("video")) {
            return "gallery";
        } else {
            return "collection";
        }
    }

    /**
     * Any origin that Origin.from rejects, null included, yields false rather than an exception;
     * the same holds for the two checks below.
     */
    public static boolean isDefaultOrigin(String origin) {
        try {
            return Origin.DEFAULT.equals(Origin.from(origin));
        } catch (Exception e) {
            return false;
        }
    }

    public static boolean isFaceOrigin(String origin) {
        try {
            return Origin.FACE.equals(Origin.from(origin));
        } catch (Exception e) {
            return false;
        }
    }

    public static boolean isAutomaticOrigin(String origin) {
        try {
            return automaticOrigins.contains(Origin.from(origin));
        } catch (Exception e) {
            return false;
        }
    }

    /**
     * @return the metadata table for the item label records.
     */
    public Table getItemLabelsTable() {
        return store.getTable();
    }

    /**
     * @return the metadata table for the label records.
     */
    public Table getLabelsTable() {
        return table;
    }

    /**
     * @return the metadata table for the label records.
     */
    public Table getTable() {
        return getLabelsTable();
    }

    /**
     * @return the metadata table for the item label records.
     */
    public Table getMembershipTable() {
        return getItemLabelsTable();
    }

    /**
     * @return the changes of both label tables: each observer subscribed is told of every change
     * to the label records and to the item label records.
     */
    public ChangeSubject getChangeSubject() {
        // A new ChangeSubject is created on each call; it keeps no state of its own and registers
        // straight on the tables.
        return new ChangeSubject();
    }

    public class ChangeSubject {
        /**
         * Adds the same observer to both tables, so a change to either reaches it; there is no
         * matching unsubscribe here.
         */
        public void subscribe(TableObserver observer) {
            getLabelsTable().addListener(observer);
            getItemLabelsTable().addListener(observer);
        }
    }

    /**
     * Adds the collaborative column with default 0 inside one transaction. An error is logged and
     * rethrown so the caller sees the failure. endTransaction always runs, and its IOException is
     * dropped so it cannot hide the first error.
     */
    public void addCollaborativeColumn() throws Exception {
        MetadataTable labelsTable = (MetadataTable) table;

        labelsTable.open();
        labelsTable.beginTransaction();
        try {
            labelsTable.addColumn("collaborative", "long", "0");
            labelsTable.commit();
        } catch (Exception e) {
            AppLogger.error(LOG_TAG, () -> "Error adding 'collaborative' column to database.", e);
            throw e;
        } finally {
            try {
                labelsTable.endTransaction();
            } catch (IOException e) {
                // ignored
            }
        }
    }

    public String buildGalleryDocsJoinClause() {
        List<String> types = new ArrayList<String>();
        types.add("gallery");
        types.add("docs");

        Table itemLabelsTable = getItemLabelsTable();

        // Table or view names
        String labelsTableName = table.getName();
        String itemsLabelsTableName = itemLabelsTable.getName();

        StringBuffer whereClause = new StringBuffer();
        whereClause.append(labelsTableName);
        whereClause.append('.').append("_id").append('=');
        whereClause.append(itemsLabelsTableName);
        whereClause.append('.').append("label_id");
        whereClause.append(" AND ").append(labelsTableName).append('.').append("deleted").append(" = 0");
        whereClause.append(" AND ").append(labelsTableName).append('.').append("type");
        whereClause.append(" IN (");
        for (int i = 0; i < types.size(); i++) {
            if (i > 0) {
                whereClause.append(", ");
            }
            whereClause.append("\"").append(types.get(i)).append("\"");
        }

        // The outer parentheses keep the OR from escaping the preceding AND conditions.
        whereClause.append(") AND ")
                .append("(")
                .append(labelsTableName).append('.').append("origin").append(" = \"").append(Labels.Origin.SHARED).append("\"")
                .append(" OR ")
                .append("(").append(labelsTableName).append('.').append("origin").append(" = \"").append(Labels.Origin.DEFAULT).append("\"")
                .append(" AND ").append(labelsTableName).append('.').append("set_id").append(" <> -1))");

        return whereClause.toString();
    }

    /**
     * @return item label store
     */
    public LabelsMembership getStore() {
        return store;
    }

    /**
     * Empties both tables and then the label users repository, in that order. A failure stops the
     * remaining steps and is only logged, so callers get no signal.
     */
    public void resetLabelTables() {
        try {
            table.open();
            table.reset();

            Table itemTable = getItemLabelsTable();
            itemTable.open();
            itemTable.reset();

            LabelUsersRepository.getInstance().clear();

        } catch (Exception e) {
            AppLogger.error(LOG_TAG, "Failed to reset labels table", e);
        } finally {
            try {
                table.close();
            } catch (Exception e) {
                // ignored
            }
        }
    }

    /**
     * Returns the labels linked to the item, optionally limited to the given origins. A null or
     * empty origin list applies no origin filter, and any error yields an empty list after
     * logging.
     */
    public List<Label> loadLabelsForItem(String itemGuid, List<String> origins) {
        AppLogger.debug(LOG_TAG, () -> "Loading labels given an item guid and origins: itemGuid: " + itemGuid);
        RecordCursor cursor = null;
        try {
            Table labelTable = getLabelsTable();
            Table labelItemTable = getItemLabelsTable();

            StringBuilder whereClause = new StringBuilder();

            // The origin filter ends with AND so the join condition below can always follow,
            // whether or not the filter is present.
            if (origins != null && !origins.isEmpty()) {

                whereClause.append(labelTable.getName()).append('.').append("origin").append(" IN (");
                for (int i = 0; i < origins.size(); i++) {
                    if (i > 0) {
                        whereClause.append(",");
                    }
                    // Values pass through toSqlLiteral so quotes inside origins or the guid cannot
                    // break the statement.
                    whereClause.append(toSqlLiteral(origins.get(i)));
                }
                whereClause.append(") ").append("AND ");
            }
            whereClause.append(labelItemTable.getName()).append('.').append("label_id").append(" = ")
                    .append(labelTable.getName()).append('.').append("_id")
                    .append(" AND ").append(labelItemTable.getName()).append('.').append("item_guid").append(" = ").append(toSqlLiteral(itemGuid));

            // Open both tables
            labelTable.open();
            // The select reads from both tables, so each is opened first.
            labelItemTable.open();
            // Search on labels and labelItems joined together
            cursor = labelTable.select(
                    null, null,
                    whereClause.toString(),
                    null,
                    labelTable.getName()
                            + ", " + labelItemTable.getName(),
                    labelTable.getName() + "._id", null,
                    null, null,
                    true);
            final List<Label> labels = new ArrayList<>();

            while (cursor.hasMoreElements()) {
                StorageRecord record = cursor.nextElement();
                // Null records are skipped instead of being turned into labels.
                if (record != null) {
                    labels.add(toLabel(record));
                }

            }
            return labels;
        } catch (Exception e) {
            AppLogger.error(LOG_TAG, () -> "Error getting the labels from DB by item guid: " + itemGuid, e);
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return new ArrayList<>();
    }

    public StorageRecord getLabelRecord(long labelId) {
        return MediaMetadataUtils.findItem(labelId, table);
    }

    /**
     * Stores 1 or 0 in the dirty column through setLabelLongField.
     */
    public void setDirty(final long labelId, boolean dirty) {
        setLabelLongField(labelId, "dirty", dirty ? 1 : 0);
    }

    /**
     * Wraps the value in single quotes and doubles each quote inside it, so it's becomes 'it''s';
     * null becomes the bare keyword NULL.
     */
    private static String toSqlLiteral(String value) {
        if (value == null) {
            return "NULL";
        }
        return "'" + value.replace("'", "''") + "'";
    }

    /**
     * Produces two sort keys. The first is a true/false test for null or empty with no direction,
     * so filled values sort before empty ones. The second sorts by the field with the LOCALIZED
     * collation. For example, ("L", "name", true) gives: L.name IS NULL OR L.name='', L.name
     * COLLATE LOCALIZED ASC.
     */
    private static String buildOrderClause(String labelTableName, String fieldName, boolean asc) {
        return labelTableName + "." + fieldName + " IS NULL OR " + labelTableName + "." + fieldName + "=''"
                + ", "
                + labelTableName + "." + fieldName + " " + "COLLATE LOCALIZED " + (asc ? "ASC" : "DESC");
    }

    /**
     * Recounts the label's rows in the membership store and writes that number into item_count.
     * The count is taken before the label table is opened, and failures are logged without the
     * exception and not rethrown.
     */
    public void updateLabelCount(long labelId) {
        int labelItemCount = store.countItemsByLabelId(labelId);
        try {
            table.open();
            StorageRecord labelRecord = MediaMetadataUtils.findItem(labelId, table);
            labelRecord.setLong(
                    labelRecord.getColumnIndex("item_count"),
                    labelItemCount
            );
            table.update(labelRecord);
        } catch (Exception e) {
            AppLogger.error(LOG_TAG, () -> "Error while updating label count");
        }
    }

    /**
     * With origins {"omh"}, no type, useLikeMatch false and labelIdToExclude -1, it gives:
     * L.origin IN ('omh') AND I.label_id=L._id AND L.deleted = 0. A non-blank labelType adds a
     * LIKE test on type, a tagged origin adds L.suggested = 1, and a labelIdToExclude of 0 or more
     * adds L._id != that id.
     */
    public String buildItemLabelsWhere(String[] origins, String labelType, boolean useLikeMatch, long labelIdToExclude) {
        Table itemTable = getItemLabelsTable();

        // Table or view names
        String labelsTableName = table.getName();
        String itemsLabelsTableName = itemTable.getName();

        StringBuffer whereClause = new StringBuffer();
        // When useLikeMatch is set, the origin test and the shared collaborative test are grouped,
        // so the OR between them does not bind to the AND conditions that follow.
        if (useLikeMatch) {
            whereClause.append("( "); // open parenthesys to set a higher priority of "OR" condition
        }

        whereClause.append(labelsTableName);
        whereClause.append('.').append("origin");
        whereClause.append(" IN (");
        for (int i = 0; i < origins.length; i++) {
            if (i > 0) {
                whereClause.append(",");
            }
            whereClause.append(toSqlLiteral(origins[i]));
        }
        whereClause.append(") ");

        // Adds shared labels whose collaborative column is 1, whatever origins were passed.
        if (useLikeMatch) {
            whereClause.append("OR ( ");
            whereClause.append(labelsTableName);
            whereClause.append('.').append("origin");
            whereClause.append(" = ");
            whereClause.append("\"").append(Origin.SHARED.toString()).append("\"");
            whereClause.append(" AND ").append(labelsTableName);
            whereClause.append('.').append("collaborative");
            whereClause.append(" = 1");
            whereClause.append(" )) "); // close parenthesys
        }

        whereClause.append("AND ");
        // labelType goes into LIKE as given, so any % or _ in it acts as a wildcard; the type
        // column is written without a table name.
        if (StringUtils.isNotBlank(labelType)) {
            whereClause.append("type");
            whereClause.append(" LIKE ");
            whereClause.append(toSqlLiteral(labelType));
            whereClause.append(" AND ");
        }
        whereClause.append(itemsLabelsTableName);
        whereClause.append('.').append("label_id").append('=');
        whereClause.append(labelsTableName);
        whereClause.append('.').append("_id");
        whereClause.append(" AND ").append(labelsTableName).append('.').append("deleted").append(" = 0");
        if (hasTaggedOrigin(origins)) {
            whereClause.append(" AND ").append(labelsTableName).append('.').append("suggested").append(" = 1");
        }
        // Any negative id, such as -1, turns the exclusion off.
        if (labelIdToExclude >= 0) {
            whereClause.append(" AND ").append(labelsTableName).append('.').append("_id").append(" != ").append(labelIdToExclude);
        }
        return whereClause.toString();
    }

    /**
     * Compares exact strings, so unlike Origin.from this check is case-sensitive and "TAGGED" does
     * not match.
     */
    private boolean hasTaggedOrigin(String[] origins) {
        for (String origin : origins) {
            if (Origin.TAGGED.toString().equals(origin)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Same steps as addCollaborativeColumn, for a string cover_boundary column with a null
     * default.
     */
    public void addCoverBoundaryColumn() throws Exception {
        MetadataTable labelsTable = (MetadataTable) table;

        labelsTable.open();
        labelsTable.beginTransaction();

        try {
            labelsTable.addColumn("cover_boundary", "string", null);
            labelsTable.commit();
        } catch (Exception e) {
            AppLogger.error(LOG_TAG, () -> "Error adding 'cover_boundary' column to database.", e);
            throw e;
        } finally {
            try {
                labelsTable.endTransaction();
            } catch (IOException e) {
                // ignored
            }
        }
    }

    /**
     * Returns null when no record has this key.
     */
    public Label getLabelById(long id) {
        StorageRecord record = getLabelRecord(id);
        if (record == null) {
            return null;
        }

        return toLabel(record);
    }

    /**
     * Returns a Label given its key (guid)
     *
     * @param guid
     */
    public Label getLabelByGuid(String guid) {
        // Takes the first record whose guid matches.
        StorageRecord record = MediaMetadataUtils.findFirstItem("guid", guid, table);
        if (record == null) {
            return null;
        }
        return toLabel(record);
    }

    /**
     * A null item_count becomes 0. collaborative is true only when the column holds exactly 1, so
     * null or 2 give false. The cover is built from the same row by LocalCoverRepository.
     */
    public static Label toLabel(StorageRecord record) {

        Long itemCount = record.getLong(record.getColumnIndex("item_count"));
        if (itemCount == null) {
            itemCount = 0L;
        }

        Long collaborativeInt = record.getLong(record.getColumnIndex("collaborative"));
        boolean isCollaborative = collaborativeInt != null && collaborativeInt == 1;

        Cover cover = LocalCoverRepository.getInstance().getCoverFromRow(record);

        return new Label(
                (Long) record.getKey(),
                record.getString(record.getColumnIndex("guid")),
                record.getString(record.getColumnIndex("name")),
                record.getLong(record.getColumnIndex("set_id")),
                record.getString(record.getColumnIndex("origin")),
                cover,
                record.getString(record.getColumnIndex("type")),
                itemCount.intValue(),
                isCollaborative
        );
    }


    /**
     * A label with a blank type is reloaded by id so the stored type can be used; if the reload
     * finds nothing, null is returned after logging.
     */
    public BaseSyncSource getSourcePluginForLabel(SourceRegistry registry, Label label) {
        if (StringUtils.isBlank(label.getLabelType())) {
            label = getLabelById(label.getId());
        }
        if (label == null) {
            AppLogger.error(LOG_TAG, () -> "getLabel from DB returned null: label cannot be found!");
            return null;
        }
        return getSourcePluginForType(registry, label.getLabelType());
    }

    /**
     * Only gallery, docs and music have a source, each mapped to a fixed id looked up in the
     * registry; any other type logs an error and returns null.
     */
    public BaseSyncSource getSourcePluginForType(SourceRegistry registry, String labelType) {

        BaseSyncSource sourcePlugin;

        switch (labelType) {
            case "gallery":
                sourcePlugin = registry.getSource(2048);
                break;
            case "docs":
                sourcePlugin = registry.getSource(256);
                break;
            case "music":
                sourcePlugin = registry.getSource(512);
                break;
            default:
                sourcePlugin = null;
                AppLogger.error(LOG_TAG, () -> "Cannot get the SourcePlugin for the label because the labelType is unknown: " + labelType);
        }

        return sourcePlugin;
    }

    /**
     * Finds the label by key, sets the named column to newValue and writes it back. A missing
     * label or an error ends the call quietly, with logging only when level 2 is loggable. The
     * cursor is closed in every case.
     */
    private void setLabelLongField(final long labelId, final String fieldName, final long newValue) {
        StorageRecord labelleRecord = null;
        RecordCursor c = null;
        try {
            Table table = getLabelsTable();

            table.open();
            //search in db cursor
            c = table.query(
                    table.createKeyFilter(labelId)
            );
            if (c.hasMoreElements()) {
                labelleRecord = c.nextElement();
            }
            if (labelleRecord == null) {
                if (AppLogger.isLoggable(2)) {
                    AppLogger.debug(LOG_TAG, "Unable to retrieve label from table");
                }
                return;
            }
            // The column index is looked up by name, so fieldName must be one of COLUMNS.
            labelleRecord.setLong(table.getColumnIndex(fieldName), newValue);
            table.update(labelleRecord);
            table.close();

        } catch (Exception ex) {
            if (AppLogger.isLoggable(2)) {
                AppLogger.error(LOG_TAG, "Unable to set value of \"" + fieldName + "\" to " + newValue + " : ", ex);
            }

        } finally {
            //always close cursor
            if (c != null) {
                c.close();
            }
        }
    }

    /**
     * Stores 1 or 0 in deleted; rows holding 1 are left out by buildGalleryDocsJoinClause and
     * buildItemLabelsWhere.
     */
    public void setDeleted(final long labelId, boolean deleted) {
        setLabelLongField(labelId, "deleted", deleted ? 1 : 0);
    }


    /**
     * Same lookup as setLabelLongField but writes a string. The cursor is closed as soon as the
     * record is read, before the update.
     */
    public void renameLabel(final long labelId, final String newName) {
        StorageRecord labelleRecord = null;
        RecordCursor c = null;
        Table table;

        table = getLabelsTable();
        try {
            table.open();
            //search in db cursor
            c = table.query(
                    table.createKeyFilter(labelId)
            );
            try {
                if (c.hasMoreElements()) {
                    labelleRecord = c.nextElement();
                }
            } finally {
                //always close cursor
                c.close();
            }
            if (labelleRecord == null) {
                if (AppLogger.isLoggable(2)) {
                    AppLogger.debug(LOG_TAG, "Unable to retrieve label from table");
                }
                return;
            }
            labelleRecord.setString(table.getColumnIndex("name"), newName);
            table.update(labelleRecord);
            table.close();

        } catch (Exception ex) {
            if (AppLogger.isLoggable(2)) {
                AppLogger.error(LOG_TAG, "Unable to rename label locally", ex);
            }

        }
    }

    /**
     * Joins one order clause per entry with commas, in the map's insertion order, so earlier
     * entries sort first. An empty map gives an empty string, since reduce emits nothing and
     * blockingGet falls back to "".
     */
    public static String buildOrderBy(String labelTableName, LinkedHashMap<String, Boolean> orders) {
        return Observable.fromIterable(orders.entrySet())
                .map(entry -> Labels.buildOrderClause(labelTableName, entry.getKey(), entry.getValue()))
                .reduce((str1, str2) -> str1 + ", " + str2)
                .blockingGet("");
    }

    /**
     * Wraps one field in a one-entry map so it gets the same empty-last ordering as buildOrderBy.
     */
    public static String buildSingleOrderBy(String labelTableName, String fieldName, boolean asc) {
        LinkedHashMap<String, Boolean> singleOrder = new LinkedHashMap<>();
        singleOrder.put(fieldName, asc);
        return Labels.buildOrderBy(labelTableName, singleOrder);
    }

    /**
     * Copies the label's set id into its stored record; unlike the setters above, errors are
     * logged and rethrown.
     */
    public void updateLabelSetId(Label label) throws Exception {
        Table labelsTable = getLabelsTable();
        try {
            labelsTable.open();
            StorageRecord labelRecord = labelsTable.findRecord(label.getId());
            labelRecord.setLong(labelRecord.getColumnIndex("set_id"), label.getSetId());
            labelsTable.update(labelRecord);

        } catch (Exception e) {
            AppLogger.error(LOG_TAG, () -> "Error updating the label setId", e);
            throw e;
        }
    }

}
