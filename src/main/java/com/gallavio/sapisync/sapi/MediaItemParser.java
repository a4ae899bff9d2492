/*
 * Turns one server JSON media item into a LabelItem wrapped in a Maybe, returning an empty Maybe
 * for null input. It maps the media type to a view type. It picks a small and a big thumbnail from
 * the first two entries of the thumbnails array and derives a scale from the small one's width and
 * height. Fields such as mediatype, userid, creationdate and modificationdate are read with
 * getters that throw JSONException when missing.
 */
package com.gallavio.sapisync.sapi;

import com.gallavio.client.collection.JsonItemKey;
import com.gallavio.client.collection.ViewTypes;
import com.gallavio.client.source.ScaleInfo;
import com.gallavio.org.json.me.JSONArray;
import com.gallavio.org.json.me.JSONException;
import com.gallavio.org.json.me.JSONObject;

import app.shared.core.labels.LabelItem;

import io.reactivex.Maybe;

import org.joda.time.DateTime;

public class MediaItemParser {

    /**
     * Falls back to ScaleInfo.defaultScale when either w or h is missing or zero.
     */
    private double thumbnailArea(JSONObject item) {
        int width = item.optInt("w", 0);
        int height = item.optInt("h", 0);
        return computeArea(width, height);
    }

    private int thumbnailSize(JSONObject item) {
        // A missing size counts as 0; a non-numeric size makes Integer.parseInt throw
        // NumberFormatException, which escapes parseMediaItem.
        String s = item.optString("size", "0");
        return Integer.parseInt(s);
    }

    public Maybe<LabelItem> parseMediaItem(JSONObject item) throws JSONException {
        if (item == null) {
            return Maybe.empty();
        }

        String mediaType = item.getString("mediatype");
        ViewTypes.ViewType type = ViewTypes.getViewType(mediaType);

        String smallThumbnail = null;
        String bigThumbnail = null;
        // Stays -1 when the item has no thumbnails key or the array is empty.
        double scale = -1;
        if(item.has("thumbnails")) {
            JSONArray thumbs = item.getJSONArray("thumbnails");
            if (thumbs != null && thumbs.length() > 0) {
                JSONObject thumb = thumbs.getJSONObject(0);
                // Only the first two entries are compared and any further ones are ignored. With
                // sizes 100 and 400 in either order, the 100 entry becomes small and supplies the
                // scale. Equal sizes keep the first entry as small.
                if (thumbs.length() > 1) {
                    JSONObject thumb1 = thumbs.getJSONObject(1);
                    if (thumbnailSize(thumb) <= thumbnailSize(thumb1)) {
                        smallThumbnail = thumb.getString("url");
                        bigThumbnail = thumb1.getString("url");
                        scale = thumbnailArea(thumb);
                    } else {
                        smallThumbnail = thumb1.getString("url");
                        bigThumbnail = thumb.getString("url");
                        scale = thumbnailArea(thumb1);
                    }
                } else {
                    // With a single thumbnail the big URL stays null.
                    smallThumbnail = thumb.getString("url");
                    scale = thumbnailArea(thumb);
                }
            }
        }

        String userId = item.getString("userid");

        String caption = item.optString("name");
        JSONObject socialOrigin = item.optJSONObject("origin");
        // Taken from the origin object's name field, or null when there is no origin object or it
        // has no name.
        String originUrl = socialOrigin != null ? socialOrigin.optString("name", null) : null;

        LabelItem labelItem = new LabelItem(scale, new JsonItemKey(item), smallThumbnail, bigThumbnail, type, userId, caption);
        // The id is parsed from its string form, so a non-numeric id makes Long.valueOf throw
        // NumberFormatException; both dates are read as epoch milliseconds by Joda's
        // DateTime(long).
        labelItem.setId(Long.valueOf(item.optString("id")));
        labelItem.setCreationDate(new DateTime(item.getLong("creationdate")));
        labelItem.setModificationDate(new DateTime(item.getLong("modificationdate")));
        labelItem.setOrigin(originUrl);

        return Maybe.just(labelItem);
    }

    private static double computeArea(int width, int height) {
        if(width != 0 && height != 0) {
            return ScaleInfo.computeScale(width, height);
        } else {
            return ScaleInfo.defaultScale();
        }
    }
}
