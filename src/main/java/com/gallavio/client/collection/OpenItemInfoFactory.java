/*
 * Builds the list of labelled detail rows shown for an opened collection item, choosing a builder
 * from the item's media type string. Each builder's getSections assembles its rows through shared
 * add helpers in BaseOpenItemInfo. A helper adds a row only when the item has a usable value, so
 * the list can be empty. Row labels and formatted values come from the MessageResolver passed in
 * at creation.
 */
package com.gallavio.client.collection;

import app.messages.MessageResolver;
import com.gallavio.util.ItemFormatter;
import com.gallavio.util.StringUtils;

import java.util.ArrayList;
import java.util.List;

public class OpenItemInfoFactory {

    public static SectionedCollection create(CollectionItem item, MessageResolver messages) {
        // Media types other than the three listed fall back to the base builder, which shows only
        // the file size. A null media type throws NullPointerException, because a switch on a
        // String dereferences it.
        switch (item.getMediaType()) {
            case "picture":
                return new PictureOpenItemInfo(messages, item);
            case "video":
                return new VideoOpenItemInfo(messages, item);
            case "file":
                return new FileOpenItemInfo(messages, item);
            default:
                return new BaseOpenItemInfo(messages, item);
        }
    }

    private static class BaseOpenItemInfo implements SectionedCollection {

        protected final MessageResolver messages;
        protected final CollectionItem item;

        public BaseOpenItemInfo(MessageResolver messages, CollectionItem item) {
            this.messages = messages;
            this.item = item;
        }

        @Override
        public List<Section2> getSections() {
            ArrayList<Section2> sections = new ArrayList<Section2>();
            addFileSize(item, sections);
            return sections;
        }

        protected void addFileSize(CollectionItem item, List<Section2> sections) {
            long size = item.getSize();
            // A zero or negative size is treated as unknown and produces no row.
            if (size > 0) {
                sections.add(new Section2(
                        messages.lookup("open_item_file_size"),
                        ItemFormatter.formatSize(size, messages))
                );
            }
        }

        protected void addDateModified(CollectionItem item, List<Section2> sections) {
            long dateModified = item.getModificationDate();
            // A non-positive timestamp means there is no modification date, so no row is added.
            // The displayed text comes from getFallbackForId.
            if (dateModified > 0) {
                sections.add(new Section2(
                        messages.lookup("open_item_date_modified"),
                        messages.getFallbackForId(dateModified)
                ));
            }
        }

        @Override
        public String getTitle() {
            return this.item.getName();
        }

        protected void addDateTaken(CollectionItem item, List<Section2> sections) {
            long creationDate = item.getCreationDate();
            // The creation date is shown as the date taken. A zero or negative value leaves the
            // row out.
            if (creationDate > 0) {
                sections.add(new Section2(
                        messages.lookup("open_picture_date_taken"),
                        messages.getFallbackForId(creationDate)
                ));
            }
        }
    }

    private static class PictureOpenItemInfo extends BaseOpenItemInfo {

        public PictureOpenItemInfo(MessageResolver messages, CollectionItem item) {
            super(messages, item);
        }

        @Override
        public List<Section2> getSections() {
            ArrayList<Section2> sections = new ArrayList<Section2>();
            // Items that do not implement ExifInfo get an empty list, not even a file size row.
            // Otherwise the rows appear in the order size, dimensions, date taken, device.
            if (item instanceof ExifInfo) {
                ExifInfo exifInfo = ((ExifInfo) item);
                addFileSize(item, sections);
                addActualSize(exifInfo, sections);
                addDateTaken(item, sections);
                addDevice(exifInfo, sections);
            }

            return sections;
        }

        protected void addActualSize(ExifInfo exifInfo, List<Section2> sections) {
            String width = exifInfo.getWidth();
            String height = exifInfo.getHeight();
            // Both dimensions must be present. For example, width "4000" and height "3000" replace
            // every ${W} and ${H} in the looked-up template, while a missing height drops the
            // whole row.
            if (width != null && height != null) {
                String value = messages.lookup("open_picture_actual_size_value");
                value = StringUtils.replaceAllOccurrences(value, "${W}", width);
                value = StringUtils.replaceAllOccurrences(value, "${H}", height);
                sections.add(new Section2(messages.lookup("open_picture_actual_size"), value));
            }
        }

        protected void addDevice(ExifInfo item, List<Section2> sections) {
            String device = item.getDeviceModel();
            if (device != null) {
                sections.add(new Section2(
                        messages.lookup("open_picture_device"),
                        device)
                );
            }
        }

    }

    private static class VideoOpenItemInfo extends BaseOpenItemInfo {

        public VideoOpenItemInfo(MessageResolver messages, CollectionItem item) {
            super(messages, item);
        }

        @Override
        public List<Section2> getSections() {
            ArrayList<Section2> sections = new ArrayList<Section2>();
            // Only items that implement VideoInfo get rows: the file size, then the date taken
            // from the creation date.
            if (item instanceof VideoInfo) {
                addFileSize(item, sections);
                addDateTaken((VideoInfo) item, sections);
            }
            return sections;
        }
    }

    private static class FileOpenItemInfo extends BaseOpenItemInfo {

        public FileOpenItemInfo(MessageResolver messages, CollectionItem item) {
            super(messages, item);
        }

        @Override
        public List<Section2> getSections() {
            ArrayList<Section2> sections = new ArrayList<Section2>();
            // Only OtherItem instances get rows: the file size, then the modification date.
            if (item instanceof OtherItem) {
                addFileSize(item, sections);
                addDateModified((OtherItem) item, sections);
            }
            return sections;
        }

    }

}
