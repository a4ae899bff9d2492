package com.gallavio.client.source;

import com.gallavio.client.storage.MetadataTable;
import com.gallavio.client.storage.RecordCursor;
import com.gallavio.client.storage.RecordFilter;
import com.gallavio.client.source.StorageRecord;
import com.gallavio.client.storage.Table;
import com.gallavio.platform.PlatformLocator;
import com.gallavio.util.AppLogger;
import com.gallavio.util.StringUtils;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

public class LabelsMembership {

    // Used in DB
    protected static final String[] columnNames = {
        "_id",
        "item_guid",
        "label_id"
    };
    // Used in DB
    protected static final int[] columnTypes = {
        1,
        0,
        1
    };
    // Table used to store the membership informations
    private MetadataTable table;

    public LabelsMembership() {
        openTable();
        createIndexes();
    }

    /**
     * Covers lookups by item_guid (with label_id) and by label_id; a failure is logged and the
     * table stays usable without the indexes.
     */
    private void createIndexes() {
        try {
            table.open();
            table.executeSql("CREATE INDEX IF NOT EXISTS membership_item_guid_index ON " + table.getName() + "(item_guid,label_id);");
            table.executeSql("CREATE INDEX IF NOT EXISTS membership_label_id_index ON " + table.getName() + "(label_id);");
        } catch (Exception e) {
            AppLogger.error(LabelsMembership.class.getSimpleName(), "Failed to create item guid index on table: " + table.getName());
        }
    }

    private void openTable() {
        table = (MetadataTable)PlatformLocator.createTableSorted("labels_membership", columnNames, columnTypes,
                0, true);
    }

    public Table getTable() {
        return table;
    }

    /**
     * Builds "membership.item_guid = <table>.guid"; the caller must alias the membership table as
     * "membership".
     */
    public static String buildJoinCondition(Table r2Table) {
        StringBuffer cond = new StringBuffer();

        String r1 = "membership";
        String r1_f1 = "item_guid";

        String r2 = r2Table.getName();
        String r2_f = "guid";

        cond.append(r1)
            .append(".")
            .append(r1_f1)
            .append(" = ")
            .append(r2)
            .append(".")
            .append(r2_f);

        return cond.toString();
    }

    /**
     * Gets the GUIDs of the items associated to a specific label.
     *
     * @param labels the Labels object from which labels are gotten.
     * @param name the label name to be retrieved.
     *
     * @return the list of GUIDs associated to labelName.
     */
    public List<String> findItemGuidsByLabelName(Labels labels, String name) {
        return findItemGuidsByLabelNameAndOrigin(labels, name, Labels.Origin.DEFAULT.toString());
    }

	public List<String> findItemGuidsByLabelNameAndOrigin(
			Labels labels, String name, String origin) {
		
		// Output
		List<String> itemGuids = new ArrayList<String>();

		// In where we select only items that have name=name
		String f1 = LabelsMembership.columnNames[1]; // item_guid
		// The name is wrapped in % for a substring match, and the query declares backslash as
		// escape, so callers escape % and _ with it for a literal match.
		name = "%" + name + "%";
		boolean hasOrigin = StringUtils.isNotBlank(origin);
		// An empty or null origin drops the origin condition and its binding, matching any origin.
		String[] bindings = hasOrigin ? new String[] { name, origin } : new String[] { name };

		// Querying
		RecordCursor matchingItems = null;

		StorageRecord store;
		String cguid;
		try {
			table.open();
			String tableName = labels.getLabelsTable().getName();
			
			// Joins membership with the labels table on label_id = labels._id and returns only
			// item_guid.
			matchingItems = table.query(
					new String[] {f1}, // just item_guid
					null,
					tableName + ".name LIKE ? ESCAPE '\\' AND "
							+ tableName
							+ "._id = "
							+ LabelsMembership.columnNames[2] // label_id
							+ (hasOrigin ? " AND origin LIKE ? ESCAPE '\\' " : ""),
					bindings,
					table.getName() + ", " + tableName, // include 2 tables and compare _id
					null,
					null,
					null,
					null,
					true);

			while(matchingItems.hasMoreElements()){
				store = matchingItems.nextElement();
				cguid = store.getStringValue(store.getFieldIndex(f1));

				// Avoid duplicates
				if (!itemGuids.contains(cguid)) {
					itemGuids.add(cguid);
				}
			}
		} catch (IOException e) {
			// TODO: Handle table.open exception
		} finally {
			try {
				// Both closes swallow errors, so an open failure yields an empty list rather than
				// an exception.
				table.close();
			} catch (IOException e) { /* do nothing */ }
			try {
				matchingItems.close();
			} catch (Exception e) { /* do nothing */ }
		}
		return itemGuids;
	}

    public List<String> findItemGuidsByLabelId(Long labelId) {
        // Output
        List<String> itemGuids = new ArrayList<String>();

        // Querying
        RecordCursor matchingItems = null;
        StorageRecord store;
        String cguid;
        String f1 = LabelsMembership.columnNames[1]; // item_guid
        try {
            table.open();

            // Get only matching items
            String where = LabelsMembership.columnNames[2] + "=" + labelId;

            matchingItems = table.query(new String[] {f1},
                    null, where,
                    null,
                    null,
                    null,
                    null,
                    null,
                    null,
                    true);

            while(matchingItems.hasMoreElements()){
                store = matchingItems.nextElement();
                cguid = store.getString(store.getFieldIndex(f1));

                // Avoid duplicates
                if (cguid != null && !itemGuids.contains(cguid)) {
                    itemGuids.add(cguid);
                }
            }
        } catch (IOException e) {
            // TODO: Handle table.open exception
        } finally {
            try {
                table.close();
            } catch (IOException e) { /* do nothing */ }
            try {
                matchingItems.close();
            } catch (Exception e) { /* do nothing */ }
        }
        return itemGuids;
    }

    /**
     * Gets the ids of labels that are linked to a specific item.
     * @return list of label IDs
     */
    public List<Long> findLabelIdsByItemGuid(String itemGuid) {
        // Output
        List<Long> labelIds = new ArrayList<Long>();
        // Querying
        RecordCursor matchingItems = null;
        StorageRecord store;
        Long cguid;
        String f1 = "label_id";
        try {
            table.open();

            // Get only matching items
            String where = "item_guid = ?";

            matchingItems = table.query(new String[] {f1},
                    null, where,
                    new String[] { itemGuid },
                    null,
                    null,
                    null,
                    null,
                    null,
                    true);

            // Results are de-duplicated by label id in first-seen order; an open failure returns
            // an empty list.
            while(matchingItems.hasMoreElements()){
                store = matchingItems.nextElement();
                cguid = store.getLong(store.getFieldIndex(f1));

                // Avoid duplicates
                if (!labelIds.contains(cguid)) {
                    labelIds.add(cguid);
                }
            }
        } catch (IOException e) {
            // TODO: Handle table.open exception
        } finally {
            try {
                table.close();
            } catch (IOException e) { /* do nothing */ }
            try {
                matchingItems.close();
            } catch (Exception e) { /* do nothing */ }
        }
        return labelIds;
    }

    /**
     * Count the items in membership table that belongs to the label id passed.
     * 
     * @param labelId the label id
     *
     * @return number of items in membership table corresponding to labelid
     */
    public int countItemsByLabelId(long labelId) {

        // Filter by labelid to get only matching items
        RecordFilter filter = table.createFilter();
        filter.setProjection(new String[] {"label_id", "item_guid"});
        int labelIdIdx = table.getColumnIndex(LabelsMembership.columnNames[2]); // label_id
        // Counts rows equal to labelId through a filter instead of loading records; an I/O failure
        // returns 0.
        filter.addClause(labelIdIdx, true, 0, labelId);

        RecordCursor records = null;
        int matchesLabelCount = 0; // output count
        try {
            // Open the catalogue
            table.open();
            // Do quering
            records = table.queryFiltered(filter, true);

            // Counting
            matchesLabelCount = records.getCount();

            // Close the catalogue
            table.close();
        } catch (IOException ex) {
            ex.printStackTrace();
        } finally {
            if (records != null) {
                records.close();
            }
        }

        return matchesLabelCount;
    }
}
