package com.altarel.IMP.realtimes;

import bd.com.robi.mydrive.R;
import com.altarel.IMP.configuration.AppConfigProvider;
import com.altarel.IMP.device.DeviceManager;
import com.altarel.IMP.medialibrary.MediaItem;
import com.altarel.IMP.medialibrary.MediaLibrary;
import com.altarel.IMP.medialibrary.MediaQuery;
import com.altarel.IMP.medialibrary.RealTimesGroup;
import com.altarel.IMP.ui.application.AppSession;
import com.altarel.util.RtLogger;
import com.altarel.util.URL;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class ThemeUtils
{
    /**
     * Resolves the global persistent id to a mediaItem
     *
     * @param gpid           -- Global persistent id of the object to be resolved.
     * @param audioAssetType -- audio asset type
     * @return -- Returns a MediaItem (can be null if object cannot be found).
     */
    public static MediaItem resolveMediaItem(String gpid, Theme.AudioAssetType audioAssetType)
    {
        // A null type is logged and treated as a featured track, which searches only the local
        // device.
        if (audioAssetType == null)
        {
            RtLogger.warn("RP-RealTimes", "Warning! Resolving media item from GPID without audio asset type");
            audioAssetType = Theme.AudioAssetType.ASSET_TYPE_FEATURED_TRACK;
        }

        MediaItem mediaItem;

        // Bundled and narration items are built without any query, so they come back even when no
        // such asset or file exists; the two query branches return null when nothing matches.
        switch (audioAssetType)
        {
            case ASSET_TYPE_BUNDLED_TRACK:
                mediaItem = createBundledTrackItem(gpid);
                break;
            case ASSET_TYPE_FEATURED_TRACK:
                mediaItem = findItemOnDevice(gpid);
                break;
            case ASSET_TYPE_NARRATION:
                mediaItem = createNarrationItem(gpid);
                break;
            case ASSET_TYPE_VIDEO:
            default:
                mediaItem = findItemByGlobalId(gpid);
                break;
        }

        RtLogger.debug("RP-RealTimes", "getMediaItem for GPID=" + gpid +  " audioAssetType=" + audioAssetType + " resolved to mediaItem ="+mediaItem);

        return mediaItem;
    }

    /**
     * Runs a blocking library query for the GPID restricted to the local device's key, so the
     * calling thread waits for the library; only the first match is used.
     */
    private static MediaItem findItemOnDevice(String gpid)
    {
        DeviceManager deviceMgr = DeviceManager.getInstance();

        // query for the audio file on the local device
        MediaQuery deviceQuery = MediaQuery.forGlobalAndDeviceId(gpid, deviceMgr.getLocalDevice().getKey());

        List results = MediaLibrary.getInstance().executeBlockingQuery(deviceQuery);

        if (results != null && results.size() > 0)
        {
            return (MediaItem) results.get(0);
        }
        return null;
    }

    private static File getNarrationFile(String gpid)
    {
        final File dir = AppConfigProvider.getAppConfig().getNarrationDirectory(true);
        final String fileName = gpid.replace("rtaudio://Narration/", "");
        return new File(dir, fileName);
    }

    /**
     * Like findItemOnDevice, but the query filters only by GPID; the first result is returned, or
     * null when there is none.
     */
    private static MediaItem findItemByGlobalId(String gpid)
    {
        // see if the data is on the library
        MediaQuery query = MediaQuery.forGlobalPersistentId(gpid);

        List results = MediaLibrary.getInstance().executeBlockingQuery(query);

        if (results != null && results.size() > 0)
        {
            return (MediaItem) results.get(0);
        }
        return null;
    }

    public static boolean narrationFileExists(String gpid)
    {
        File file = getNarrationFile(gpid);
        // Only the file is checked; no library entry is consulted.
        return file.exists();
    }

    public static boolean isNoAudio(String gpid)
    {
        // A compareTo result of zero means an exact string match; a null gpid makes compareTo
        // throw NullPointerException.
        return "asset://audio?p=no_audio.m4a".compareTo(gpid) == 0;
    }

    private static MediaItem createBundledTrackItem(String gpid)
    {
        MediaItem mediaItem = new MediaItem();
        mediaItem.setGlobalPersistentID(gpid);
        mediaItem.setAssetURL(new URL(gpid));
        // The three lists are read at the same index: titles from getDefaultAudioTitles, GPIDs from
        // getDefaultAudioGpids, artists from getDefaultAudioArtists. An unknown GPID keeps an item
        // with only the GPID and asset URL.
        List<String> titles = Theme.getDefaultAudioTitles();
        List<String> gipds = Theme.getDefaultAudioGpids();
        List<String> artist = Theme.getDefaultAudioArtists();
        // The loop bound comes from titles, so the GPID and artist lists must be at least as long
        // or get throws IndexOutOfBoundsException.
        int n = titles.size();
        for (int i = 0; i < n; i++)
        {
            String gpid2 = gipds.get(i);
            if (gpid.equals(gpid2))
            {
                String s = artist.get(i);
                mediaItem.setTitle(titles.get(i));
                mediaItem.setArtist(s);
                break;
            }
        }
        return mediaItem;
    }

    private static MediaItem createNarrationItem(String gpid)
    {
        MediaItem mediaItem = new MediaItem();
        mediaItem.setGlobalPersistentID(gpid);
        // The asset URL points at the narration file whether or not it exists yet;
        // narrationFileExists checks that separately.
        mediaItem.setAssetURL(new URL(getNarrationFile(gpid)));
        mediaItem.setTitle(AppSession.getInstance().getResources().getString(R.string.narration));
        return mediaItem;
    }

    private static String toSafeFileName(String string)
    {
        // For example, "a:b/c" becomes "a_b_c", so a persistent ID cannot add a directory level or
        // a colon to the narration file name.
        return string.replace(':', '_').replace('/', '_');
    }

    public static MediaItem getNarrationItem(RealTimesGroup group)
    {
        if (group == null)
        {
            return null;
        }

        // Returns null for a null group or a theme without a narration GPID; otherwise resolution
        // always yields a built narration item, never null.
        String narrationGpid = group.getTheme().getVoiceNarrationGpid();

        MediaItem mediaItem = null;
        if (narrationGpid != null)
        {
            mediaItem = ThemeUtils.resolveMediaItem(narrationGpid, Theme.AudioAssetType.ASSET_TYPE_NARRATION);
        }
        return mediaItem;
    }

    public static MediaItem getVideoAudioItem(RealTimesGroup group)
    {
        if (group == null)
        {
            return null;
        }

        String audioFromVideoGpid = group.getTheme().getAudioFromVideoGpid();
        MediaItem mediaItem = null;
        if (audioFromVideoGpid != null)
        {
            URL url = new URL(audioFromVideoGpid);
            String scheme = url.getScheme();
            // For "ext" URLs the item is taken from the group's own items, matched by video type
            // and GPID; other schemes go through the library lookup used for videos.
            if (scheme.equals("ext"))
            {
                List<MediaItem> items = group.getItems();
                for (MediaItem item : items)
                {
                    if (item.isVideo() && item.getGlobalPersistentID().equals(audioFromVideoGpid))
                    {
                        mediaItem = item;
                        break;
                    }
                }
            } else
            {
                mediaItem = ThemeUtils.resolveMediaItem(audioFromVideoGpid, Theme.AudioAssetType.ASSET_TYPE_VIDEO);
            }
        }
        return mediaItem;
    }

    public static MediaItem createNarrationForGroup(RealTimesGroup group)
    {
        File dir = AppConfigProvider.getAppConfig().getNarrationDirectory(true);

        String fileName;
        // Event mode names the file by the group's start time in milliseconds, so the same group
        // always gets the same file name; album mode adds the current time, so each call names a
        // new file.
        if (AppConfigProvider.getAppConfig().isEventMode()) {
            fileName = "event_" + group.getStartDate().getTime() + ".vnr";
        } else {
            // For example, persistent ID "a:b" at time 1700 gives "album_a_b_1700.vnr".
            fileName = "album_" + toSafeFileName(group.getPersistentID()) + "_" + System.currentTimeMillis()
                    + ".vnr";
        }

        // Only the item is built here; no file is created.
        MediaItem result = new MediaItem();
        // This prefix is what getNarrationFile strips, so the GPID maps back to the same file in
        // the same directory.
        result.setGlobalPersistentID("rtaudio://Narration/" + fileName);
        result.setAssetURL(new URL(new File(dir, fileName)));
        result.setTitle(AppSession.getInstance().getResources().getString(R.string.narration));
        return result;
    }

    public static MediaItem getSelectedNarrationItem()
    {
        // Each call builds a fresh item through createNarrationForGroup, so outside event mode two
        // calls give different file names.
        RealTimesGroup selectedGroup = AppConfigProvider.getAppConfig().getSelectedGroup();
        return createNarrationForGroup(selectedGroup);
    }

    public static void deleteNarration(String gpid)
    {
        File file = getNarrationFile(gpid);
        // A missing file is not treated as an error, and the result of delete is not checked.
        file.delete();
    }

    public static List<MediaItem> getFeaturedItems()
    {
        List<String> titles = Theme.getDefaultAudioTitles();
        List<String> gipds = Theme.getDefaultAudioGpids();
        List<String> artist = Theme.getDefaultAudioArtists();
        List<Integer> artworks = Theme.getDefaultAudioArtworkIds();

        int n = titles.size();

        // Only the GPID list length is checked; the artist and artwork lists are read at the same
        // indices and must hold at least n entries.
        if (n != gipds.size())
        {
            throw new RuntimeException("getFeaturedItems: corrupted featured audio tracks!");
        }

        List<MediaItem> result = new ArrayList<>();

        for (int i = 0; i < n; i++)
        {
            final String gpid = gipds.get(i);
            final String s = artist.get(i);
            final URL artworkUrl = URL.fromResourceId(artworks.get(i));

            // Unlike bundled track items, featured items get no asset URL, only GPID, metadata and
            // artwork.
            MediaItem mediaItem = new MediaItem();
            mediaItem.setMediaType(1);
            mediaItem.setGlobalPersistentID(gpid);
            mediaItem.setTitle(titles.get(i));
            mediaItem.setArtist(s);
            mediaItem.setArtworkURL(artworkUrl);
            result.add(mediaItem);
        }
        return result;
    }

    /**
     * Bundled tracks are packaged assets, addressed as "asset://audio?p=...".
     */
    public static boolean isBundledTrack(String gpid)
    {
        // A null GPID counts as not bundled instead of throwing.
        return gpid != null && gpid.startsWith("asset://audio");
    }

    /**
     * The default track used in place of a bundled one: the cloud track of
     * {@link TrackMetadata#createDefault()}.
     */
    public static MediaItem getDefaultTrack()
    {
        return fromLibraryEntry(TrackMetadata.createDefault());
    }

    private static MediaItem fromLibraryEntry(TrackMetadata track)
    {
        MediaItem mediaItem = new MediaItem();

        mediaItem.setPersistentID(track.getTrackId());
        mediaItem.setGlobalPersistentID(track.getTrackUri());
        mediaItem.setMediaType(1);
        mediaItem.setDeviceID(track.getProvider());
        mediaItem.setArtworkURL(new URL(track.getArtworkUrl()));
        mediaItem.setAssetURL(new URL(track.getDownloadUrl()));
        mediaItem.setTitle(track.getTitle());
        mediaItem.setArtist(track.getArtistName());
        // The track's genre is stored through setArtistId, and the device ID comes from the
        // track's provider.
        mediaItem.setArtistId(track.getGenre());

        String filename = track.getFileName();

        // A null file name leaves the item's own default file name untouched.
        if (filename != null)
        {
            mediaItem.setFileName(filename);
        }

        return mediaItem;
    }
}
