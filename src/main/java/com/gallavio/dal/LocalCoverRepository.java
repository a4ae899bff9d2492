/*
 * Stores each label's cover in the label table row found by label id, using the columns cover_id
 * and cover_boundary. getCover looks up the row and converts it, while setCover queries the same
 * row, writes both columns and updates it. A boundary is kept as four comma-separated numbers,
 * upper-left x and y then lower-right x and y, and is parsed back into two points on read. I/O
 * failures during lookup, and any failure in setCover, are logged rather than thrown: a read gives
 * null and a write stores nothing.
 */
package com.gallavio.dal;

import com.gallavio.client.controller.Controller;
import com.gallavio.client.storage.RecordCursor;
import com.gallavio.client.storage.RecordFilter;
import com.gallavio.client.source.StorageRecord;
import com.gallavio.client.storage.Table;
import com.gallavio.label.model.Boundary;
import com.gallavio.label.model.Cover;
import com.gallavio.label.model.Point;
import com.gallavio.util.AppLogger;
import com.gallavio.util.StringUtils;

import java.io.IOException;
import java.util.Arrays;

public class LocalCoverRepository implements CoverRepository {
    /**
     * The label table, taken from the controller when the single instance is built.
     */
    private final Table table;
    private static CoverRepository instance = null;

    private LocalCoverRepository(){
        table = Controller.getInstance().getLabels().getTable();
    }

    public static CoverRepository getInstance(){
        if(instance == null){
            synchronized (LocalCoverRepository.class){
                // The second check under the class lock means that two threads racing past the
                // first null test still create only one repository.
                if(instance == null){
                    instance = new LocalCoverRepository();
                }
            }
        }
        return instance;
    }

    protected Cover toCover(StorageRecord row) {
        if(row == null){
            return null;
        }

        int coverIdIndex = row.getColumnIndex("cover_id");
        Long coverItemId = (Long) row.getValue(coverIdIndex);

        // A row with no cover_id value means the label has no cover, so the result is null rather
        // than an empty Cover.
        if(coverItemId == null){
            return null;
        }

        Cover cover = new Cover();
        cover.setCoverItemId(coverItemId);

        int boundaryIndex = row.getColumnIndex("cover_boundary");
        // A null cover_boundary gives a cover with a null boundary.
        Boundary boundary = parseBoundary(row.getString(boundaryIndex));
        cover.setBoundary(boundary);

        return cover;
    }

    /**
     * Returns the first record matching the id. It returns null when nothing matches or the query
     * throws an IOException.
     */
    private StorageRecord findRow(long id){
        RecordCursor result = null;
        try {
            table.open();
            RecordFilter filter = table.createFilter(id);
            result = table.query(filter);
            // On a match this takes the first element of the cursor, which the finally block closes.
            StorageRecord entry = (result.hasMoreElements()) ? result.nextElement() : null;
            if (entry != null) {
                return entry;
            }
            if(AppLogger.isLoggable(2)){
                AppLogger.error("CoverRepository","Unable to retrieve label from table");
            }
        } catch (IOException e) {
            if(AppLogger.isLoggable(2)) {
                AppLogger.error("CoverRepository", "Unable to get label with labelid" + id, e);
            }
        } finally {
            if(result != null){
                result.close();
            }
        }
        return null;
    }

    @Override
    public Cover getCover(long id) {
        StorageRecord path = findRow(id);
        return toCover(path);
    }

    private Boundary parseBoundary(String boundaryString) {
        if (boundaryString == null) {
            return null;
        }
        // Expects four numeric parts. For "1.5,2,8,9.25" the upper-left point is (1.5, 2) and the
        // lower-right point is (8, 9.25). Fewer parts or non-numeric text throws here.
        String[] xy = StringUtils.splitByChars(boundaryString, ",");
        Boundary boundary = new Boundary();
        boundary.setUpperleft(new Point(Double.parseDouble(xy[0]), Double.parseDouble(xy[1])));
        boundary.setLowerright(new Point(Double.parseDouble(xy[2]), Double.parseDouble(xy[3])));
        return boundary;
    }

    @Override
    public void setCover(long id, Cover cover) {
        RecordCursor result = null;
        try {
            table.open();
            RecordFilter filter = table.createFilter(id);
            result = table.query(filter);
            StorageRecord entry = (result.hasMoreElements()) ? result.nextElement() : null;
            // With no row for the id, the failure is logged and the cover is not saved.
            if (entry == null) {
                if(AppLogger.isLoggable(2)){
                    AppLogger.error("CoverRepository","Unable to retrieve label from table");
                }
                return;
            }
            entry.setValue(table.getColumnIndex("cover_id"), cover.getCoverItemId());

            // A null boundary is written as null, which toCover later reads back as a null
            // boundary.
            String boundary = formatBoundary(cover.getBoundary());
            entry.setValue(table.getColumnIndex("cover_boundary"), boundary);
            table.update(entry);

        } catch (Exception e) {
            if(AppLogger.isLoggable(2)) {
                AppLogger.error("CoverRepository", "Unable to update label cover locally", e);
            }
        } finally {
            if (result != null) {
                result.close();
            }
        }
    }

    @Override
    public Cover getCoverFromRow(StorageRecord row) {
        return toCover(row);
    }

    private String formatBoundary(Boundary boundary) {
        if (boundary == null) {
            return null;
        }

        try {
            // Joins the coordinates in the order parseBoundary reads them. For example, upper-left
            // (0.1, 0.2) and lower-right (0.9, 0.8) give "0.1,0.2,0.9,0.8".
            return StringUtils.join(Arrays.asList(
                    boundary.getUpperleft().getX().toString(),
                    boundary.getUpperleft().getY().toString(),
                    boundary.getLowerright().getX().toString(),
                    boundary.getLowerright().getY().toString()), ",");

        } catch (Exception e) {
            // A missing point or coordinate throws inside the join. The error is logged and the
            // boundary is then stored as null.
            AppLogger.error("CoverRepository", "unable to convert boundary to string " + boundary, e);
        }
        return null;
    }
}
