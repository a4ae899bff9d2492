package com.gallavio.client.source.media2;

import com.gallavio.client.controller.Controller;
import com.gallavio.client.services.ServiceInfo;
import com.gallavio.client.source.BaseSyncSource;
import com.gallavio.client.source.FolderSourceStore;
import com.gallavio.client.source.Labels;
import com.gallavio.client.source.dropbox.origin.DropboxOriginStore;
import com.gallavio.client.source.facebook.FacebookMetadataStore;
import com.gallavio.client.source.media.MediaMetadataUtils;
import com.gallavio.client.source.StorageRecord;
import com.gallavio.client.storage.Table;
import com.gallavio.util.StringUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

/**
 * SortedMediaSource is a concrete implementation for media sources based on metadata-driven
 * indexing and sorting, such as CreationDateSource and ModificationDateSource.
 *
 * It configures filtering strategies (including labeled metadata filters).
 */
public class SortedMediaSource extends AbstractMediaSource {

    /**
     * Ids found per filter value during one buildFilter pass. The map is cleared after each word,
     * so ids never leak into the next word or call.
     */
    private HashMap<String, List<Long>> idsByKey;
    /**
     * whereParts and whereArgs are filled by applyFilter and applyAttrFilter and emptied by
     * buildFilter. The TreeMap orders the parts by column name, and a second put for the same
     * column replaces the first.
     */
    public Map<String, String> whereParts;
    public List<String> whereArgs;
    /**
     * Set by storeIds whenever an id lookup ran, even if it found nothing, so an id-based clause
     * is considered for that word.
     */
    private boolean whereChanged;
    private final OrderingCriterion ordering;
    private BaseSyncSource sourceConfig2;
    private Labels labels;

    /**
     * Creates a new media source with the given ordering criterion.
     *
     * @param table Underlying metadata table.
     * @param sourceConfig Source configuration metadata.
     * @param controller Application controller for accessing auxiliary data.
     * @param ordering Sorting criterion used to order media items.
     */
    public SortedMediaSource(Table table, BaseSyncSource sourceConfig, Controller controller, OrderingCriterion ordering) {
        super(table, controller.getLabels().getStore(), sourceConfig, controller);
        idsByKey = new HashMap<String, List<Long>>();
        whereParts = new TreeMap<String, String>();
        whereArgs = new ArrayList<String>();
        this.ordering = ordering;
        this.sourceConfig2 = sourceConfig;

        labels = controller.getLabels();
    }

    /**
     * Returns the sort direction suffix ("DESC", "ASC", or a custom suffix) for SQL ORDER BY.
     */
    private String directionSuffix() {
        // A field that already ends in a direction, as the music title ordering does, gets no
        // suffix. With no direction given, the order defaults to descending.
        if (ordering.getField().endsWith("DESC") || ordering.getField().endsWith("ASC")) {
            return "";
        } else if (!StringUtils.isBlank(ordering.getDirection())) {
            return " " + ordering.getDirection();
        }
        return " DESC";
    }

    /**
     * Builds a WHERE clause for sub-filters (e.g., PLACE, TAG, FACE) specific to sorted media.
     *
     * @param subFilter               The sub-filter keywords to match (space-separated).
     * @param filterSelectedType      The selected filter type (PLACE, TAG, etc.), "NONE", or "ALL".
     * @param origin    The service info for service-specific item filtering.
     * @return A WhereClause containing the SQL where string and parameters.
     */
    @Override
    protected WhereClause buildFilter(String subFilter, String filterSelectedType, ServiceInfo origin) {
        if (StringUtils.isBlank(subFilter)) {
            return null;
        }
        // A filter type is required whenever a sub-filter is given. A null type throws here.
        if (filterSelectedType.equals("NONE")) {
            return null;
        }

        StringBuilder wherePartsStore = new StringBuilder();

        // Sub-filter words are combined with AND. For example, "beach 2020" must match both words,
        // and within each word the options are combined with OR.
        String[] subfilterNames = subFilter.trim().split(" +");

        for (int j = 0; j < subfilterNames.length; j++) {
            String subfilterName = subfilterNames[j].trim();
            // Each word is LIKE-escaped, which matches the ESCAPE '\\' used by the NAME clauses.
            subfilterName = StringUtils.escapeSqlLike(subfilterName);

            if (filterSelectedType.equals("ALL")) {
                // "ALL" tries every listed option for this word, and options for origins other
                // than the selected one are included only when no origin is selected.
                for (String type : listFilterOptions(origin)) {
                    applyFilter(filterSelectedType, type, subfilterName);
                }
            } else {
                applyFilter(filterSelectedType, filterSelectedType, subfilterName);
            }

            wherePartsStore.append("(");

            if (whereParts.size() > 0) {
                for (Iterator<Map.Entry<String, String>> it = whereParts.entrySet().iterator(); it.hasNext(); ) {
                    Map.Entry<String, String> entry = it.next();
                    wherePartsStore.append(entry.getKey());
                    wherePartsStore.append(entry.getValue());
                    if (it.hasNext()) {
                        wherePartsStore.append(" OR ");
                    }
                }
                whereParts.clear();
            }

            if (whereChanged) {
                List<Long> ids = idsByKey.get(subfilterName);
                // For a single type with no matches, "id IN (-1)" is emitted so the word matches
                // no rows. "ALL" emits no id clause instead.
                if ((ids == null || ids.size() == 0) && !filterSelectedType.equals("ALL")) {
                    ids = new ArrayList<Long>();
                    ids.add(-1L);
                }

                if (ids != null && ids.size() > 0) {
                    if (wherePartsStore.length() > 1) {
                        String whereConditions = wherePartsStore.toString().trim();

                        if (!whereConditions.endsWith("OR (") && !whereConditions.endsWith("AND (")) {
                            // Once arguments are pending, the id clause is ORed with the column
                            // parts. Otherwise it is joined with AND.
                            if (whereArgs.size() > 0) {
                                wherePartsStore.append(" OR ");
                            } else {
                                wherePartsStore.append(" AND ");
                            }
                        }
                    }
                    wherePartsStore.append("id").append(" IN (");
                    for (int i = 0; i < ids.size(); i++) {
                        wherePartsStore.append(ids.get(i));
                        if ((i + 1) < ids.size()) {
                            wherePartsStore.append(", ");
                        }
                    }
                    wherePartsStore.append(")");
                }

                idsByKey.clear();
                whereChanged = false;
            }

            // The word's group is closed only if something was written after "(". An empty group
            // leaves a bare "(", which becomes part of the next word's text.
            if (wherePartsStore.length() > 1 && wherePartsStore.toString().startsWith("(")) {
                wherePartsStore.append(") ");
                if ((j + 1) < subfilterNames.length) {
                    wherePartsStore.append(" AND ");
                }
            }
        }

        // The arguments are taken in the order the parts were added. Because the TreeMap reorders
        // the parts by key, the placeholder order can differ from the argument order when several
        // parts are present.
        String[] args = whereArgs.toArray(new String[whereArgs.size()]);
        whereArgs.clear();

        return new WhereClause(wherePartsStore.toString(), args);
    }

    /**
     * Builds the ORDER BY clause, using the configured ordering criterion followed
     * by a stable fallback (guid/id tie-breaker) to ensure consistent pagination.
     *
     * @return SQL ORDER BY clause as a string.
     */
    @Override
    public String orderClause() {
        // The tie-breaker uses guid as a number, or id when guid is not numeric, in descending
        // order so equal sort keys keep a stable order. For example: "creation_date ASC,
        // COALESCE(CAST(guid AS INTEGER),id) DESC".
        return new StringBuffer()
                .append(ordering.getField()).append(directionSuffix())
                .append(",")
                .append(" COALESCE(CAST(").append("guid").append(" AS INTEGER),")
                .append("id").append(")")
                .append(" DESC").toString();
    }


    /**
     * Applies a specific filter based on the type (PLACE, TAG, NAME, FOLDER, FACE, or dynamic service/attribute).
     *
     * @param filterSelectedType The selected filter type (PLACE, TAG, etc.), can be "NONE" or "ALL".
     * @param filterOptions      The specific filter type to apply (PLACE, TAG, etc.).
     * @param filterValue        The value to search for in the filter.
     */
    private void applyFilter(String filterSelectedType, String filterOptions, String filterValue) {
        switch (filterOptions) {
            case "PLACE":
                applyOriginFilter(Labels.Origin.GEOLOCALIZED, filterValue);
                break;
            case "TAG":
                applyOriginFilter(Labels.Origin.TAGGED, filterValue);
                break;
            case "NAME":
                whereParts.put("name", " LIKE ? ESCAPE '\\' ");
                whereArgs.add("%" + filterValue + "%");
                break;
            case "FOLDER":
                FolderSourceStore folderSourceTable = new FolderSourceStore();
                List<Long> folderIds = folderSourceTable.findIdsByName(filterValue);
                // A folder name that finds nothing yields "IN (-1000)" for a single type, which
                // matches no folder. Under "ALL" it yields nothing and the part is skipped.
                String values = buildInClause(folderIds, filterSelectedType, -1000);
                if (values.length() > 0) {
                    whereParts.put("parent_folder_id", values);
                }
                break;
            case "LABEL":
                List<String> labelGuids = labels.getStore().findItemGuidsByLabelName(labels, filterValue);
                List<Long> labelIdsLong = new ArrayList<Long>();
                for (String guid : labelGuids) {
                    StorageRecord labeledItem = MediaMetadataUtils.findItemByGuid(guid, table);
                    if (labeledItem != null) {
                        Long id = (Long) labeledItem.getKey();
                        labelIdsLong.add(id);
                    }
                }
                storeIds(labelIdsLong, filterValue);
                break;
            case "FACE":
                applyOriginFilter(Labels.Origin.FACE, filterValue);
                break;
            case "FACEBOOK_ATTR":
                FacebookMetadataStore facebookTable = new FacebookMetadataStore(sourceConfig2);
                List<Long> ids = facebookTable.searchItemIds(filterValue);
                storeIds(ids, filterValue);
                if (filterValue.equalsIgnoreCase("facebook")) {
                    whereParts.put("origin", " LIKE ? ESCAPE '\\' ");
                    whereArgs.add(filterValue);
                }
                if(!filterSelectedType.equals("ALL")) {
                    // The "facebook" literal is written in double quotes, and only the name
                    // pattern is bound.
                    String filter = " LIKE ? ESCAPE '\\' AND " + "origin" + " LIKE \"facebook\"";
                    whereParts.put("name", filter);
                    whereArgs.add("%" + filterValue + "%");
                }
                break;
            case "DROPBOX_ATTR":
                DropboxOriginStore dropboxOriginStore = new DropboxOriginStore(sourceConfig2);
                List<Long> dropboxIds = dropboxOriginStore.findMetadataIdsByPath(filterValue);
                storeIds(dropboxIds, filterValue);
                if (filterValue.equalsIgnoreCase("dropbox")) {
                    whereParts.put("origin", " LIKE ? ESCAPE '\\' ");
                    whereArgs.add(filterValue);
                }
                break;
            case "INSTAGRAM_ATTR":
                if (filterValue.equalsIgnoreCase("instagram")) {
                    whereParts.put("origin", " LIKE ? ESCAPE '\\' ");
                    whereArgs.add(filterValue);
                }
                if(!filterSelectedType.equals("ALL")) {
                    String filter = " LIKE ? ESCAPE '\\' AND " + "origin" + " LIKE \"instagram\"";
                    whereParts.put("name", filter);
                    whereArgs.add("%" + filterValue + "%");
                }
                break;
            default:
                applyAttrFilter(filterOptions, filterValue);
                break;
        }
    }

    /**
     * Applies a filter based on the origin (e.g., GEOLOCALIZED, TAGGED, FACE).
     *
     * @param originFilter The origin type (GEOLOCALIZED, TAGGED, FACE).
     * @param filterValue  The value to filter by (such as a place or tag name).
     */
    private void applyOriginFilter(Labels.Origin originFilter, String filterValue) {
        List<String> guids =  labels.getStore().findItemGuidsByLabelNameAndOrigin(labels, filterValue, originFilter.toString());
        List<Long> ids = new ArrayList<Long>(guids.size());
        for (String guid : guids) {
            StorageRecord labeledItem = MediaMetadataUtils.findItemByGuid(guid, table);
            if (labeledItem != null) {
                Long id = (Long) labeledItem.getKey();
                ids.add(id);
            }
        }
        storeIds(ids, filterValue);
    }

    /**
     * Stores the IDs found for the given filter value, merging them with the ones already stored.
     *
     * @param ids         The list of IDs to store.
     * @param filterValue The filter value for which the IDs are stored.
     */
    private void storeIds(List<Long> ids, String filterValue) {
        whereChanged = true;

        if (ids.size() > 0) {
            // New ids are merged ahead of those already stored for the same word, so "ALL" across
            // several options accumulates them. Duplicates are kept.
            if (idsByKey.get(filterValue) != null) {
                ids.addAll(idsByKey.get(filterValue));
            }

            if (!ids.isEmpty()) {
                idsByKey.put(filterValue, ids);
            }
        }
    }

    /**
     * Constructs the "IN" clause part for a WHERE query based on a list of IDs.
     *
     * @param ids            The list of IDs to include in the WHERE clause.
     * @param filterSelectedType The selected filter type (PLACE, TAG, etc.), can be "NONE" or "ALL".
     * @param defIds         The default ID to use if no IDs are provided.
     * @return The constructed SQL WHERE clause.
     */
    private String buildInClause(List<Long> ids, String filterSelectedType, long defIds) {
        StringBuilder wherePartsStore = new StringBuilder();

        if ((ids == null || ids.size() == 0) && !filterSelectedType.equals("ALL")) {
            ids = new ArrayList<Long>();
            ids.add(defIds);
        }
        if (ids.size() > 0) {
            wherePartsStore.append(" IN (");
            for (int i = 0; i < ids.size(); i++) {
                wherePartsStore.append(ids.get(i));
                if ((i + 1) < ids.size()) {
                    wherePartsStore.append(", ");
                }
            }
            wherePartsStore.append(")");
        }
        return wherePartsStore.toString();
    }

    @Override
    public OrderingCriterion getOrdering() {
        return ordering;
    }

    /**
     * Extension hook for filter options not handled by this class.
     *
     * <p>Subclasses should override this method to handle additional filter types.
     *
     * @param filterSelectedType   the filter option to apply (e.g. "ALL", "NONE", or a custom filter type)
     * @param filterValue a string containing filter-specific data (e.g. keyword, ID, identifier, etc.)
     */
    protected void applyAttrFilter(String filterSelectedType, String filterValue) {

    }
}
