package app.shared.core.labels;

import com.gallavio.client.collection.ItemKey;
import com.gallavio.client.collection.JsonItemKey;
import com.gallavio.client.collection.ViewTypes;

import org.joda.time.DateTime;

/**
 * One item of a shared label as the server describes it: its key, thumbnails, view type, owner
 * and dates.
 */
public class LabelItem {

    private final double scale;
    private final JsonItemKey itemKey;
    private final String smallThumbnail;
    private final String bigThumbnail;
    private final ViewTypes.ViewType viewType;
    private final String userId;
    private final String caption;

    private long id;
    private DateTime creationDate;
    private DateTime modificationDate;
    private String origin;

    /**
     * @param scale the scale of the small thumbnail, -1 when there is no thumbnail
     * @param smallThumbnail URL of the smaller thumbnail, may be null
     * @param bigThumbnail URL of the bigger thumbnail, may be null
     */
    public LabelItem(double scale, JsonItemKey itemKey, String smallThumbnail, String bigThumbnail,
                     ViewTypes.ViewType viewType, String userId, String caption) {
        this.scale = scale;
        this.itemKey = itemKey;
        this.smallThumbnail = smallThumbnail;
        this.bigThumbnail = bigThumbnail;
        this.viewType = viewType;
        this.userId = userId;
        this.caption = caption;
    }

    public ItemKey getItemKey() {
        return itemKey;
    }

    /**
     * The scale of the item's thumbnail.
     */
    public double getValue() {
        return scale;
    }

    /**
     * The URL of the small thumbnail, the one shown first.
     */
    public String getLabel() {
        return smallThumbnail;
    }

    /**
     * The URL of the big thumbnail, used for previews and when the small one is rejected.
     */
    public String getMediaType() {
        return bigThumbnail;
    }

    /**
     * The URL of the item's social origin, null when it has none.
     */
    public String getUrl() {
        return origin;
    }

    public ViewTypes.ViewType getViewType() {
        return viewType;
    }

    /**
     * Gallery labels are ordered by creation date.
     */
    public DateTime getGallerySortKey() {
        return creationDate;
    }

    /**
     * Document labels are ordered by modification date.
     */
    public DateTime getDocsSortKey() {
        return modificationDate;
    }

    public void setId(long id) {
        this.id = id;
    }

    public void setCreationDate(DateTime creationDate) {
        this.creationDate = creationDate;
    }

    public void setModificationDate(DateTime modificationDate) {
        this.modificationDate = modificationDate;
    }

    public void setOrigin(String origin) {
        this.origin = origin;
    }
}
