/*
 * Turns a StorageRecord's stored fields into display tuples of key, localized label and formatted
 * value. Three builders choose and order different sets of fields for the full, video and image
 * views. Each add method reads one field by name, skips it when it is absent or out of range, and
 * appends a tuple. Each add method catches and logs its own exceptions, so one unreadable field
 * leaves the rest of the list intact. isDeleted, isDirty and isDirtyContent read flag fields and
 * return false when the record is null or the field cannot be read.
 */
package com.gallavio.util;

import com.gallavio.client.source.media.ItemInfoFactory.ItemInfo;
import com.gallavio.client.source.ExportsInfoCodec;
import com.gallavio.client.source.Labels;
import com.gallavio.client.source.media.ItemInfoFactory;
import com.gallavio.client.source.media.MediaMetadataUtils;
import com.gallavio.client.source.StorageRecord;

import app.messages.MessageResolver;

import java.util.ArrayList;
import java.util.List;

public class FileTupleBuilder {

    /**
     * Builds all tuples describing a StorageRecord. Each tuple has a key, a label and a value.
     * @param record The media item
     * @param res The message resolver
     * @param location The place where the item was taken
     * @return The tuples describing the media item
     */
    public static List<ItemInfoFactory.ItemInfo> buildFullTuples(StorageRecord record, MessageResolver res, String location) {
        // Only the record is checked here. A null resolver makes the add methods that use it fail
        // and log the error, so their tuples are left out.
        if (record == null) {
            throw new IllegalArgumentException("you passed a null parameter");
        }
        // The capacity is only a sizing hint, and the list grows as needed. The order of tuples in
        // the result follows the order of the add calls below.
        ArrayList<ItemInfoFactory.ItemInfo> tuples = new ArrayList<ItemInfoFactory.ItemInfo>(7);

        addName(record, tuples, res);
        addResolution(record, tuples, res);
        addSize(record, tuples, res);
        addCreationDate(record, tuples, res);
        // Geolocation comes from the caller's location string, not from the record.
        addGeolocation(record, tuples, res, location);
        addDeviceModel(record, tuples, res);
        addExported(record, tuples, res);
        addCopyrighted(record, tuples, res);

        return tuples;
    }

    /**
     * Builds all tuples describing a video. Each tuple has a key, a label and a value.
     * @param record The media item
     * @param res The message resolver
     * @return The tuples describing the media item
     */
    public static List<ItemInfoFactory.ItemInfo> buildVideoTuples(StorageRecord record, MessageResolver res) {
        if (record == null) {
            throw new IllegalArgumentException("you passed a null parameter");
        }
        // The video view shows duration instead of resolution, geolocation and device.
        ArrayList<ItemInfoFactory.ItemInfo> tuples = new ArrayList<ItemInfoFactory.ItemInfo>(6);

        addName(record, tuples, res);
        addDuration(record, tuples, res);
        addSize(record, tuples, res);
        addCreationDate(record, tuples, res);
        addExported(record, tuples, res);
        addCopyrighted(record, tuples, res);

        return tuples;
    }

    /**
     * Builds all tuples describing an image. Each tuple has a key, a label and a value.
     * @param record The media item
     * @param res The message resolver
     * @return The tuples describing the media item
     */
    public static List<ItemInfoFactory.ItemInfo> buildImageTuples(StorageRecord record, MessageResolver res) {
        if (record == null) {
            throw new IllegalArgumentException("you passed a null parameter");
        }
        ArrayList<ItemInfoFactory.ItemInfo> tuples = new ArrayList<ItemInfoFactory.ItemInfo>(5);

        addName(record, tuples, res);
        addSize(record, tuples, res);
        // The image view uses the modification date rather than the creation date.
        addModificationDate(record, tuples, res);
        addExported(record, tuples, res);
        addCopyrighted(record, tuples, res);

        return tuples;
    }

    private static void addCopyrighted(StorageRecord record, List<ItemInfoFactory.ItemInfo> tuples, MessageResolver res) {
        try {
            // The tuple is added only once the upload is done, and both its label and value are
            // fixed messages.
            if (MediaMetadataUtils.isUploadDone(record)) {
                tuples.add(new ItemInfoFactory.ItemInfo("upload_content_status", 
                        res.lookup("open_item_copyrighted_label"), res.lookup("open_item_copyrighted_value")));
            }
        } catch (Exception e) {
            AppLogger.error("TupleUtils", () -> "Failed to add copyrighted info", e);
        }
    }
    
    public static void addName(StorageRecord record, List<ItemInfoFactory.ItemInfo> tuples, MessageResolver res) {
        try {
            String name = record.getString(record.getFieldIndex("name"));
            if (name != null) {
                // The name tuple has a null label, unlike the other tuples.
                tuples.add(new ItemInfoFactory.ItemInfo("name", null, name));
            }
        } catch (Exception e) {
            AppLogger.error("TupleUtils", () -> "Failed to add filename info", e);
        }
    }

    public static Long getModificationDate(StorageRecord record) {
        return record.getLongOrNull(record.getFieldIndex("modification_date"));
    }

    public static void addModificationDate(StorageRecord record, List<ItemInfoFactory.ItemInfo> tuples, 
                                            MessageResolver res) {
        try {
            Long modificationDate = getModificationDate(record);
            // Any non-null date is shown, including 0, whereas addCreationDate requires a positive
            // value.
            if (modificationDate != null) {
                tuples.add(new ItemInfoFactory.ItemInfo("modification_date", res.lookup("open_item_date_modified"),
                        res.getFallbackForId(modificationDate)));
            }
        } catch (Exception e) {
            AppLogger.error("TupleUtils", () -> "Failed to add last modified info", e);
        }
    }

    public static void addSize(StorageRecord record, List<ItemInfoFactory.ItemInfo> tuples, MessageResolver res) {
        try {
            Long size = record.getLongOrNull(record.getFieldIndex("size"));
            // Zero and negative sizes are skipped, so an empty file shows no size line.
            if (size != null && size.compareTo(Long.valueOf(0)) > 0) {
                tuples.add(new ItemInfoFactory.ItemInfo("size", res.lookup("open_item_file_size"), 
                        ItemFormatter.formatSize(size, res)));
            }
        } catch (Exception e) {
            AppLogger.error("TupleUtils", () -> "Failed to add file size info", e);
        }
    }

    public static void addExported(StorageRecord record, List<ItemInfoFactory.ItemInfo> tuples,
            MessageResolver res) {
        try {
            String encodedExportedInfo = record.getString(record.getFieldIndex("exported"));
            if (encodedExportedInfo != null) {
                // Decoded entries are joined with commas and the trailing comma is cut, so [a, b]
                // gives "a,b," and then "a,b". An empty array gives an empty value, and the tuple
                // is still added.
                String[] exportInfo = ExportsInfoCodec.decodeExportsInfo(encodedExportedInfo);
                StringBuffer exportedValues = new StringBuffer();
                for (String value : exportInfo) {
                    exportedValues.append(value).append(",");
                }
                if (exportedValues.length() > 0) {
                    // remove last ','
                    exportedValues = new StringBuffer(exportedValues.substring(0,
                            exportedValues.length() - 1));
                }
                tuples.add(new ItemInfoFactory.ItemInfo("exported", res.lookup("open_item_shared"),
                        exportedValues.toString()));
            }
        } catch (Exception e) {
            AppLogger.error("TupleUtils", () -> "Failed to add exported info", e);
        }
    }

    public static void addOrigin(StorageRecord record, List<ItemInfoFactory.ItemInfo> tuples,
            MessageResolver res) {
        try {
            String origin = record.getString(record.getFieldIndex("origin"));
            if (origin != null) {
                // The value is the display name looked up under service_display_name with the
                // origin as the detail.
                tuples.add(new ItemInfoFactory.ItemInfo("origin", res.lookup("open_item_file_source"), res
                        .lookupWithDetail("service_display_name", origin)));
            }
        } catch (Exception e) {
            AppLogger.error("TupleUtils", () -> "Failed add origin info", e);
        }
    }

    public static void addResolution(StorageRecord record, List<ItemInfoFactory.ItemInfo> tuples,
            MessageResolver res) {
        try {
            Long width = record.getLongOrNull(record.getFieldIndex("exif_width"));
            Long height = record.getLongOrNull(record.getFieldIndex("exif_height"));
            // Both dimensions must be present and positive. The template has ${W} and ${H}
            // replaced, so a 4000 by 3000 image fills in "4000" and "3000".
            if (width != null && height != null && height > 0 && width > 0) {
                String key = "open_picture_actual_size_value";
                String sizeString = res.lookup(key);
                sizeString = StringUtils.replaceAllOccurrences(sizeString, "${W}", width.toString());
                sizeString = StringUtils.replaceAllOccurrences(sizeString, "${H}", height.toString());
                // The tuple is keyed as exif_width even though its value holds both dimensions.
                tuples.add(new ItemInfoFactory.ItemInfo("exif_width", res
                        .lookup("open_picture_actual_size"), sizeString));
            }
        } catch (Exception e) {
            AppLogger.error("TupleUtils", () -> "Failed to add resolution info", e);
        }
    }

    public static void addGeolocation(StorageRecord record, List<ItemInfoFactory.ItemInfo> tuples,
            MessageResolver res, String location) {
        try {
            // A blank or null location adds nothing.
            if (StringUtils.isNotBlank(location)) {
                tuples.add(new ItemInfoFactory.ItemInfo(Labels.Origin.GEOLOCALIZED.toString(), res
                        .lookup("open_picture_place_taken"), location));
            }
        } catch (Exception e) {
            AppLogger.error("TupleUtils", () -> "Failed to add geolocation info", e);
        }
    }

    public static void addCreationDate(StorageRecord record, List<ItemInfoFactory.ItemInfo> tuples,
            MessageResolver res) {
        try {
            Long dateTaken = record.getLongOrNull(record.getFieldIndex("creation_date"));
            // Zero or negative dates are treated as missing.
            if (dateTaken != null && dateTaken > 0) {
                tuples.add(new ItemInfoFactory.ItemInfo("creation_date", res.lookup("open_picture_date_taken"),
                        res.getFallbackForId(dateTaken)));
            }
        } catch (Exception e) {
            AppLogger.error("TupleUtils", () -> "Failed to add date taken info", e);
        }
    }

    public static void addDeviceModel(StorageRecord record, List<ItemInfoFactory.ItemInfo> tuples,
            MessageResolver res) {
        try {
            String model = record.getString(record.getFieldIndex("exif_device_model"));
            String make = record.getString(record.getFieldIndex("exif_device_maker"));
            // The make comes before the model, and trim removes the trailing space when only the
            // make is present: make M with a null model gives "M". When both are null the string
            // is empty and is skipped.
            StringBuilder sb = new StringBuilder();
            if (make != null) {
                sb.append(make).append(" ");
            }
            if (model != null) {
                sb.append(model);
            }
            String deviceString = sb.toString().trim();
            if (StringUtils.isNotBlank(deviceString)) {
                tuples.add(new ItemInfoFactory.ItemInfo("exif_device_model", res
                        .lookup("open_picture_device"), deviceString));
            }
        } catch (Exception e) {
            AppLogger.error("TupleUtils", () -> "Failed to add device info", e);
        }
    }

    public static void addDuration(StorageRecord record, List<ItemInfoFactory.ItemInfo> tuples, 
                                   MessageResolver res) {
        try {
            Long duration = record.getLongOrNull(record.getFieldIndex("duration"));
            // Any non-null duration is shown, including 0.
            if (duration != null) {
                tuples.add(new ItemInfoFactory.ItemInfo("duration", res.lookup("open_video_duration"), 
                        StringUtils.formatDuration(duration)));
            }
        } catch (Exception e) {
            AppLogger.error("TupleUtils", () -> "Failed to add duration info", e);
        }
    }

    public static boolean isDeleted(StorageRecord r) {
        if (r == null) {
            return false;
        }
        try {
            // Any non-zero value counts as deleted, while isDirty and isDirtyContent require
            // exactly 1. A value of 2 therefore counts as deleted but not as dirty.
            return r.getLong(r.getFieldIndex("deleted")) != 0;
        } catch (IllegalStateException | IllegalArgumentException e) {
            // Only these two exception types become false; any other exception propagates to the
            // caller.
            return false;
        }
    }
    
    public static boolean isDirty(StorageRecord r) {
        if (r == null) {
            return false;
        }
        try {
            return r.getLong(r.getFieldIndex("dirty")) == 1;
        } catch (IllegalStateException | IllegalArgumentException e) {
            return false;
        }
    }
    
    public static boolean isDirtyContent(StorageRecord r) {
        if (r == null) {
            return false;
        }
        try {
            return r.getLong(r.getFieldIndex("dirty_content")) == 1;
        } catch (IllegalStateException | IllegalArgumentException e) {
            return false;
        }
    }
}
