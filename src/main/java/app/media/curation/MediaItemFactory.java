/*
 * Turns a local storage record or a remote JSON item into a MediaItem, or into an empty value when
 * the item cannot be shown. Both paths reject movies, pick a video or photo type from the raw
 * media type string and choose an asset URI. They then set the creation date and any positive
 * duration, and attach curation info parsed through CurationInfoJson when the record or its client
 * properties carry some. Local photos are served from whichever of the preview or the original
 * file exists, local videos from the original path, and remote items from URLs in the JSON.
 */
package app.media.curation;

import android.net.Uri;

import com.gallavio.client.controller.CurationInfoSource;
import com.gallavio.client.source.media.MediaMetadataUtils;
import com.gallavio.client.source.StorageRecord;
import com.gallavio.functional.OptionalValue;
import com.gallavio.org.json.me.JSONArray;
import com.gallavio.org.json.me.JSONObject;
import com.gallavio.upload.model.SupportedClientProperty;
import com.gallavio.util.AppLogger;
import com.gallavio.util.StringUtils;
import com.altarel.realtimes.MediaItem;
import com.altarel.realtimes.MediaType;

import java.io.File;
import java.util.Date;
import java.util.HashSet;
import java.util.Set;

public class MediaItemFactory {

    /**
     * These are lower-case file extensions whose records are skipped locally; names are
     * lower-cased before matching, so "clip.MOV" is skipped too.
     */
    private static final Set<String> UNSUPPORTED_EXTENSIONS = new HashSet<>();

    static  {
        UNSUPPORTED_EXTENSIONS.add("mov");
    }

    public static OptionalValue<MediaItem> createFromLocal(StorageRecord record) {
        if (!hasSupportedName(record)) {
            return OptionalValue.empty();
        } else if (MediaMetadataUtils.isMovie(record)) {
            return OptionalValue.empty();
        } else {
            String mediaType = MediaMetadataUtils.getRawMediaType(record);
            // A missing creation date becomes 0, which turns into the epoch date below rather than
            // leaving the date unset.
            Long creationDate = record.getLong(record.getFieldIndex("creation_date"), 0L);
            long duration = 0;
            MediaType type;
            String assetUri;

            if ("video".equals(mediaType)) {
                type = MediaType.VIDEO;
                duration = record.getLong(record.getFieldIndex("duration"), 0L);

                String localPath = MediaMetadataUtils.getItemPath(record);
                // For a video only the path string is checked; unlike photos, the file's existence
                // is not tested.
                if (!StringUtils.isNotBlank(localPath)) {
                    return OptionalValue.empty();
                }
                assetUri = toFileUri(localPath);
            } else {
                type = MediaType.PHOTO;
                String previewPath = MediaMetadataUtils.getPreviewPath(record);
                String itemPath = MediaMetadataUtils.getItemPath(record);
                // The preview is preferred when its file exists. A blank or deleted preview with
                // an existing original falls back to the original, and with neither file the
                // record is rejected.
                if (StringUtils.isNotBlank(previewPath) && fileExists(previewPath)){
                    assetUri = toFileUri(previewPath);
                } else if (StringUtils.isNotBlank(itemPath) && fileExists(itemPath)) {
                    assetUri = toFileUri(itemPath);
                } else {
                    return OptionalValue.empty();
                }
            }

            MediaItem item = new MediaItem(type, assetUri);
            item.setAssetUri(Uri.parse(assetUri));
            item.setCreationDate(new Date(creationDate));
            if (type.equals(MediaType.VIDEO) && duration > 0) {
                item.setDuration(duration);
            }

            // The raw media type string is passed on, and CurationInfoJson reads the photo layout
            // only for "picture"; curation text that fails to parse leaves the item without
            // curation info rather than rejecting the item.
            CurationInfoSource.CurationInfoUtil.readCurationInfo(record).ifPresent(curationJson -> {
                AppLogger.info("MediaItemFactory", () -> "Found local curation info: " + curationJson);
                CurationInfoJson.fromJsonString(curationJson, mediaType)
                        .ifPresent(curationInfo -> {
                            item.setCurationInfo(curationInfo);
                        });
            });

            return OptionalValue.of(item);
        }
    }

    private static boolean hasSupportedName(StorageRecord record) {
        String name = MediaMetadataUtils.getStringValue("name", record);
        name  = StringUtils.getFileExtension(name);
        // A name with no extension, or no name at all, is accepted.
        if (StringUtils.isNotBlank(name)) {
            return !UNSUPPORTED_EXTENSIONS.contains(name.toLowerCase());
        } else {
            return true;
        }
    }

    private static boolean fileExists(String path) {
        return new File(path).exists();
    }

    public static OptionalValue<MediaItem> createFromRemote(JSONObject item) {
        if (item == null) {
            return OptionalValue.empty();
        } else {
            String mediaType = item.optString("mediatype");
            if (mediaType == null) {
                return OptionalValue.empty();
            }

            long creationDate = item.optLong("creationdate", 0l);
            JSONArray thumbnails = item.optJSONArray("thumbnails");
            OptionalValue<String> thumbnailUrl;
            if (thumbnails != null && thumbnails.length() > 0) {
                // The first thumbnail becomes the item's thumbnail URI for both photos and videos.
                thumbnailUrl = OptionalValue.of(thumbnails.optJSONObject(0).optString("url"));
            } else {
                thumbnailUrl = OptionalValue.empty();
            }

            MediaType type;
            long duration = 0;
            String url;

            if ("video".equals(mediaType)) {
                type = MediaType.VIDEO;
                if (item.has("metadata")) {
                    JSONObject metadata = item.optJSONObject("metadata");
                    duration = metadata.optLong("duration", 0l);
                }
                // Videos prefer the playback URL and fall back to the plain url when it is blank.
                url = item.optString("playbackurl");
                if (!StringUtils.isNotBlank(url)) {
                    url = item.optString("url");
                }
            } else {
                type = MediaType.PHOTO;
                // Photos use the second thumbnail as the asset when there are at least two. A
                // two-entry array gives thumbnail 0 as the thumbnail URI and thumbnail 1 as the
                // asset; with fewer entries the full url is used.
                if (thumbnails != null && thumbnails.length() > 1) {
                    url = thumbnails.optJSONObject(1).optString("url");
                } else {
                    url = item.optString("url");
                }
            }

            if (StringUtils.isBlank(url)) {
                return OptionalValue.empty();
            }

            String curationJsonPayload = null;
            JSONArray clientProperties = item.optJSONArray("clientproperties");
            if (clientProperties != null) {
                // If the curation property appears more than once the last value wins; a true
                // movie flag rejects the item as soon as it is seen, whatever its position.
                for (int i=0; i<clientProperties.length(); i++) {
                    JSONObject prop = clientProperties.optJSONObject(i);
                    String key = prop.optString("name");

                    if (SupportedClientProperty.CURATION_INFO.getPropertyName().equals(key)) {
                        curationJsonPayload = prop.optString("value");
                    } else if (
                            SupportedClientProperty.IS_MOVIE.getPropertyName().equals(key) &&
                            prop.optBoolean("value")) {
                        return OptionalValue.empty();
                    }
                }
            }

            MediaItem mediaItem = new MediaItem(type, url);
            mediaItem.setAssetUri(Uri.parse(url));
            thumbnailUrl.ifPresent(u -> {
                mediaItem.setThumbnailUri(Uri.parse(u));
            });
            mediaItem.setCreationDate(new Date(creationDate));
            if (duration > 0) {
                mediaItem.setDuration(duration);
            }

            // The payload is still null here when no curation property was present; handling of
            // that case is left to decodeCurationInfo.
            CurationInfoSource.CurationInfoUtil.decodeCurationInfo(curationJsonPayload)
                    .ifPresent(curationInfoJson -> {
                        AppLogger.info("MediaItemFactory", () -> "Found remote curation info: " + curationInfoJson);
                        CurationInfoJson.fromJsonString(curationInfoJson, mediaType)
                                .ifPresent(curationInfo -> {
                                    mediaItem.setCurationInfo(curationInfo);
                                });
                    });

            return OptionalValue.of(mediaItem);
        }
    }

    private static String toFileUri(String path) {
        return "file://localhost" + path;
    }
}
