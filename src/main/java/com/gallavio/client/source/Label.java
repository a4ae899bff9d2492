/*
 * Label holds one label's identity, origin, sharing state, cover and item count, and turns them
 * into display strings. buildLabelItemAndShareString reads this label's rows from the item-label
 * table and looks up each item by guid in the caller's media table. It collects their creation
 * dates and caches either a date range or a single date, which getDateRepresentation then returns;
 * before that call the getter yields an empty string. getLabelItemsAndState combines the item
 * counter with private, owner, joined or shared text based on origin, setId and the owner
 * repository. Capability checks parse the origin string into Labels.Origin and treat an unknown
 * origin as unsupported.
 */
package com.gallavio.client.source;

import com.gallavio.client.controller.Controller;
import com.gallavio.client.source.media.MediaMetadataUtils;
import com.gallavio.client.storage.Table;
import com.gallavio.client.storage.RecordFilter;
import com.gallavio.client.storage.RecordCursor;
import com.gallavio.client.source.StorageRecord;
import com.gallavio.dal.LocalCoverRepository;
import com.gallavio.dal.LabelUsersRepository;
import com.gallavio.label.model.Cover;
import com.gallavio.util.StringUtils;
import com.gallavio.util.AppLogger;

import app.db.SourceContext;
import app.messages.MessageResolver;
import app.core.common.labels.LabelOwner;

import java.io.IOException;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.joda.time.DateTime;

/**
 * A label grouping items. The set ID is -1 when the label has not been
 * shared.
 */
public class Label implements Serializable {

    private static final long serialVersionUID = 2865761305301366115L;
    
    private static final String TAG_LOG = "Label";

    private boolean isCollaborative;
    
    protected long id;

    protected String guid;

    protected String name;

    /**
     * A value of -1 means the label was never shared, and haveBeenShared tests exactly that value.
     */
    protected long setId;

    /**
     * Stored as a string and compared with the toString form of Labels.Origin constants.
     */
    protected String origin;

    private Cover cover;

    private String labelType;

    protected int itemsCount;

    /**
     * Null until buildLabelItemAndShareString succeeds; the getter maps null to "".
     */
    private String dateRepresentation;

    /**
     * Enum of capabilities which define the allowed functionality of a given
     * type of label.
     *
     */
    public enum Capability implements Serializable {
        /**
         * Each Labels.Origin lists its allowed capabilities, and isSupported checks membership in
         * that list.
         */
        ADD_ITEMS_TO_LABEL, REMOVE_ITEMS_FROM_LABEL, DELETE_LABEL
    }

    public enum SupportedSource implements Serializable {
        /**
         * Each constant passes its numeric source ID to the constructor, which stores it in the
         * public sourceID field.
         */
        GALLERY(2048), 
        FILES(256), 
        MUSIC(512);

        public int sourceID;

        SupportedSource(int value) {
            sourceID = value;
        }

    }
    
    /**
     * Leaves every field at its default, so setId is 0 rather than -1 and haveBeenShared returns
     * true until setSetId is called.
     */
    protected Label() {
        super();
    }

    /**
     * @deprecated use the constructor with {@link Cover} parameter.
     */
    @Deprecated
    public Label(long id, String guid, String name, Long setId, String origin, long coverItemId, String labelType) {
        // Delegates with an item count of 0 and a non-collaborative flag.
        this(id, guid, name, setId, origin, coverItemId, labelType, 0, false);
    }

    /**
     * @deprecated use the constructor with {@link Cover} parameter.
     */
    @Deprecated
    public Label(long id, String guid, String name, Long setId, String origin, long coverItemId, String labelType,
            int itemNumber, boolean isCollaborative) {
        // Passes a null cover to the main constructor, then replaces it with a new Cover holding
        // coverItemId, so cover is never null after this constructor.
        this(id, guid, name, setId, origin, null, labelType, itemNumber, isCollaborative);

        this.cover = new Cover();
        this.cover.setCoverItemId(coverItemId);
    }

    public Label(long id, String guid, String name, Long setId, String origin, Cover cover, String labelType,
            int itemNumber, boolean isCollaborative) {
        this.id = id;
        this.guid = guid;
        this.name = name;
        // A null setId becomes -1, which marks the label as unshared.
        this.setId = (setId != null) ? setId : -1;
        this.origin = origin;
        this.cover = cover;
        this.labelType = labelType;
        this.itemsCount = itemNumber;
        this.isCollaborative = isCollaborative;
    }

    public Label(long labelId, String labelName, String type) {
        // The null sixth argument cannot bind to the primitive coverItemId parameter, so this call
        // resolves to the Cover constructor and leaves cover null.
        this(labelId, null, labelName, (long) -1L, null, null, type, 0, false);
    }

    public Label(long labelId, String labelName) {
        this(labelId, null, labelName, (long) -1L, null, null, null, 0, false);
    }

    /**
     * Builds the date range representation from the oldest to the latest
     * creation date.
     */
    private String getFormatedDateRepresentation(DateTime latestCreationDate,
            DateTime oldestCreationDate, MessageResolver res) {
        // The resolver takes the oldest millis first and the latest second, the reverse of this
        // method's parameter order.
        return res.getDefaultMessageForIdRange(oldestCreationDate.getMillis(), latestCreationDate.getMillis());
    }

    /**
     * Replaces the cached date representation with one derived from the creation dates of the
     * label's items that still exist in sourceContext's table.
     */
    public void buildLabelItemAndShareString(SourceContext sourceContext) {
        Table itemLabelsTable = Controller.getInstance().getLabels().getItemLabelsTable();
        final RecordFilter filter = itemLabelsTable.createQueryFilter();
        filter.addClause(itemLabelsTable.getColumnIndex("label_id"), true, 0, Long.valueOf(getId()));

        List<DateTime> allCreationDate = new ArrayList<DateTime>();
        RecordCursor labelsRecordCursor = null;
        try {
            // The table is opened before the query and closed only on the success path, while the
            // cursor is closed in finally on every path.
            itemLabelsTable.open();
            labelsRecordCursor = itemLabelsTable.query(filter);
            while (labelsRecordCursor.hasMoreElements()) {
                StorageRecord storageRecord = labelsRecordCursor.nextElement();
                String labelItemGuid = storageRecord.getStringField(itemLabelsTable
                        .getColumnIndex("item_guid"));

                // Rows with no item guid are logged and skipped instead of failing the whole
                // build.
                if (labelItemGuid == null) {
                    AppLogger.error(TAG_LOG, () -> "Item guid from labels_membership is null! label_id: " + getId());
                    continue;
                }

                StorageRecord item =
                        MediaMetadataUtils.findItemByGuid(labelItemGuid, sourceContext.getTable());
                if (item == null) {
                    // the item is not in the media table
                    continue;
                }

                long itemCreationDate = item.getLongField(item
                        .getFieldIndex("creation_date"));
                allCreationDate.add(new DateTime(itemCreationDate));
            }

            // Stays empty when no item date was found, so the cached value becomes "".
            String dateRepresentation = "";
            if (allCreationDate.size() > 0) {
                // Ascending sort puts the oldest date first and the latest last; for example,
                // millis 300, 100, 300 become 100, 300, 300, so oldest is 100 and latest is 300.
                Collections.sort(allCreationDate);
                DateTime latestCreationDate = allCreationDate.get(allCreationDate.size() - 1);
                DateTime oldestCreationDate = allCreationDate.get(0);

                final MessageResolver itemCoreResolver = Controller.getInstance().getCoreServices();

                // A range is built only when at least two dates differ; a single item, or several
                // items with the same date, gets the single-date message.
                if (allCreationDate.size() > 1 && !latestCreationDate.equals(oldestCreationDate)) {
                    dateRepresentation =
                            getFormatedDateRepresentation(latestCreationDate, oldestCreationDate, itemCoreResolver);
                } else {
                    // a single date
                    dateRepresentation =
                            itemCoreResolver.getMessageOrDefaultForId(latestCreationDate.getMillis());
                }
            }
            // Reached only if no IOException occurred; otherwise the previous cached value stays
            // in place.
            this.dateRepresentation = dateRepresentation;
            itemLabelsTable.close();
        } catch (IOException e) {
            // IOException is printed and not rethrown, so callers cannot tell that the build
            // failed.
            e.printStackTrace();
        } finally {
            if (labelsRecordCursor != null) {
                labelsRecordCursor.close();
            }
        }
    }
    
    public Cover getCover() {
        return cover;
    }

    public long getCoverId() {
        // Returns 0 when there is no cover, the same value as an unset cover id.
        return cover != null ? cover.getCoverItemId() : 0;
    }

    /**
     * Uses the in-memory cover id when it is nonzero, otherwise reloads the cover from
     * LocalCoverRepository by label id; returns null when no positive id is found or the item is
     * missing from itemSource's table.
     */
    public StorageRecord getCoverItemTuple(BaseSyncSource itemSource) {
        Long coverId = (long) 0;
        if (getCover() != null && getCover().getCoverItemId() != 0) {
            coverId = getCover().getCoverItemId();
        } else { // refresh the cover from the repository
            Cover cover = LocalCoverRepository.getInstance().getCover(this.getId());
            if (cover != null) {
                coverId = cover.getCoverItemId();
            }
        }

        StorageRecord item = null;
        if (coverId > 0) {
            item = MediaMetadataUtils.findItem(coverId, itemSource.getDataTable());
        }
        return item;
    }

    public String getDateRepresentation() {
        return dateRepresentation == null ? "" : dateRepresentation;
    }

    public String getGuid() {
        return guid;
    }

    public long getId() {
        return id;
    }

    public int getItemsCount() {
        return itemsCount;
    }

    /**
     * Checks run in a fixed order. An unshared default label gets the private text. Next, an owner
     * with a non-blank name gets owner info. If the owner lookup fails, the error is logged and
     * the shared-origin, shared-setId and plain-counter fallbacks follow.
     */
    public String getLabelItemsAndState(MessageResolver messages) {

        if (!haveBeenShared() && Labels.Origin.DEFAULT.toString().equals(origin)) { // default private label
            return messages.getMessageForVariant("labels_view_counter", itemsCount) +
                    " " + messages.getMessageWithDetail("labels_view_private", labelType);
        }

        try {
            LabelOwner labelOwner = LabelUsersRepository.getInstance().getItem(id);
            if (labelOwner != null && StringUtils.isNotBlank(labelOwner.toString())) {
                // the owner name is added to the string
                return messages.getMessageForVariant("labels_view_counter", itemsCount) +
                        " " + getOwnerInfoString(labelOwner);
            }

        } catch (IOException exception) {
            AppLogger.error(TAG_LOG,
                    () -> "Error getting the info of the label owner",
                    exception);
        }

        // if all else fails, return a default string
        if (Labels.Origin.SHARED.toString().equals(origin)) {
            return messages.getMessageForVariant("labels_view_counter", itemsCount) +
                    " " + messages.getMessageWithDetail("labels_view_joined", labelType);
        } else if (haveBeenShared()) {
            return messages.getMessageForVariant("labels_view_counter", itemsCount) +
                    " " + messages.getMessageWithDetail("labels_view_shared", labelType);
        } else {
            return messages.getMessageForVariant("labels_view_counter", itemsCount);
        }
    }

    public String getLabelType() {
        return labelType;
    }

    public String getName() {
        return name;
    }

    public String getOrigin() {
        return origin;
    }
    public String getOwnerInfoString(final LabelOwner labelOwner) {
        final String appUserId = Controller.getInstance().getConfiguration().getUserId();
        // Picks the message key by whether the owner's user id matches the configured app user.
        final String infoString = (labelOwner.getUserId().equals(appUserId)) ? "labels_view_owner_info_mine" : "labels_view_owner_info";

        String dynamicString = Controller.getInstance().getCoreServices().getMessageWithDetail(infoString, labelType);
        // Every ${USER} placeholder in the resolved message is replaced with the owner's toString.
        return StringUtils.replaceAllOccurrences(dynamicString, "${USER}", labelOwner.toString());
    }

    public long getSetId() {
        return setId;
    }

    public String getShortName() {
        String labelName = getName();
        // Geolocalized names keep only the text before the first comma, so "A, B" becomes "A"; a
        // name with no comma is returned whole.
        if (getOrigin() != null && getOrigin().equals(Labels.Origin.GEOLOCALIZED.toString())) {
            // keep only the part before the first comma
            labelName = getName().split(",")[0];
        }
        return labelName;
    }

    /**
     * True for any setId other than -1, including 0.
     */
    public boolean haveBeenShared() {
        return (setId != -1L);
    }

    public boolean isAddAndRemoveItemsSupported() {
        // Both capabilities must be present; having only one of them is not enough.
        return isSupported(Capability.ADD_ITEMS_TO_LABEL) &&
                isSupported(Capability.REMOVE_ITEMS_FROM_LABEL);
    }

    public boolean isCollaborative() {
        return isCollaborative;
    }
    
    public boolean isDefaultOrigin() {
        return Labels.isDefaultOrigin(origin);
    }

    public boolean isFace() {
        return Labels.isFaceOrigin(origin);
    }

    public boolean isHighlight() {
        return Labels.isAutomaticOrigin(origin);
    }

    public boolean isSupported(Capability capability) {
        try {
            // An origin that Labels.Origin cannot parse throws InvalidOriginException, which is
            // mapped to "not supported".
            return Labels.Origin.from(origin).getCapabilities().contains(capability);
        } catch (Labels.Origin.InvalidOriginException e) {
            return false;
        }
    }

    public void setCover(Cover cover) {
        this.cover = cover;
    }

    public void setCoverId(long coverId) {
        // Creates the Cover lazily so the id can be set on a label that was built without one.
        if (cover == null) {
            cover = new Cover();
        }
        cover.setCoverItemId(coverId);
    }


    public void setGuid(String guid) {
        this.guid = guid;
    }

    public void setId(long id) {
        this.id = id;
    }

    public void setIsCollaborative(boolean isCollaborative) {
        this.isCollaborative = isCollaborative;
    }

    public void setItemsCount(int itemsCount) {
        this.itemsCount = itemsCount;
    }

    public void setLabelType(String labelType) {
        this.labelType = labelType;
    }

    public void setName(String name) {
        this.name = name;
    }
    public void setOrigin(Labels.Origin origin) {
        // Stores the enum's string form, the same form the other origin checks compare against.
        this.origin = origin.toString();
    }

    public void setOrigin(String origin) {
        this.origin = origin;
    }

    public void setSetId(long setId) {
        this.setId = setId;
    }

    @Override
    public String toString() {
        return "Label [id=" + id + ", name=" + name + ", guid=" + guid + ", setId=" +
                setId + ", origin=" + origin + "]";
    }

}
