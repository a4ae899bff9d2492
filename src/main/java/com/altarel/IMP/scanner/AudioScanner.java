/*
 * Turns each MediaStore audio row into a MediaItem and stores it in the folder's items, keyed by
 * its canonical path. The base scanner calls readColumns once per cursor, before processRow hands
 * importRow only rows whose files exist, are not empty and are not already loaded. The column
 * indices cached by readColumns are then read by importRow for every row. Each item is tagged with
 * the folder's single music group, which is created on first use.
 */
package com.altarel.IMP.scanner;

import android.database.Cursor;
import android.provider.MediaStore;

import com.altarel.IMP.device.GpidHelper;
import com.altarel.IMP.imagemanager.ImageManager;
import com.altarel.IMP.medialibrary.AlbumGroup;
import com.altarel.IMP.medialibrary.MediaItem;
import com.altarel.IMP.medialibrary.MediaItemGroup;
import com.altarel.util.URL;

import app.curation.MimeTypes;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Date;

/**
 * Scans the audio entries of the MediaStore and adds them as media items
 * to the media library.
 * <p>
 * Each imported item is tagged with the album <code>__MUSIC</code> of
 * its folder.
 * </p>
 */
final class AudioScanner extends CursorScanner
{
	private int titleColumn, isMusicColumn, isPodcastColumn;
	private int yearColumn, artistColumn, albumIdColumn, mimeTypeColumn;

	public AudioScanner(MediaScanner scanner) {
		super(scanner);
	}

	@Override
	protected void readColumns(Cursor cursor) {
		// Needed so the date-added and data columns that the base scan loop and processRow read
		// are cached too.
		super.readColumns(cursor);
		mimeTypeColumn = cursor.getColumnIndex(MediaStore.Audio.AudioColumns.MIME_TYPE);
		titleColumn = cursor.getColumnIndex(MediaStore.Audio.AudioColumns.TITLE);
		yearColumn = cursor.getColumnIndex(MediaStore.Audio.Media.YEAR);
		isMusicColumn = cursor.getColumnIndex(MediaStore.Audio.Media.IS_MUSIC);
		isPodcastColumn = cursor.getColumnIndex(MediaStore.Audio.Media.IS_PODCAST);
		artistColumn = cursor.getColumnIndex(MediaStore.Audio.Media.ARTIST);
		albumIdColumn = cursor.getColumnIndex(MediaStore.Audio.Media.ALBUM_ID);
	}

    @Override
	public int getMediaType() {
		// Selects the audio content URI in getContentUri.
		return 4;
	}

	@Override
	protected void importRow(Cursor cursor, MediaFolder folder,
            String rawPath, String canonizedPath, long fileSize, boolean change) throws IOException {
		int isMusic = getIntValue(cursor, isMusicColumn, 0);
		// A row flagged as both music and podcast gets 1, because the music test comes first; a
		// NULL flag counts as 0.
		int isPodcast = getIntValue(cursor, isPodcastColumn, 0);
		// 1 for music, 2 for podcasts, 0 otherwise
                int mediaType = (isMusic > 0) ?
                        1 :
                        (isPodcast > 0) ?
                        2 :
                        0;

		logDebug("scanMusic(" + canonizedPath + ")");

		URL contentUrl = URL.fromLocalPath(canonizedPath);
		// The URL's extension is stored as the file name and also feeds the gpid.
		String extension = contentUrl.getExtension();

		MediaItem item = new MediaItem();

		int year = getIntValue(cursor, yearColumn, -1);
		// The Date constructor counts years from 1900, so a year of 1999 becomes Date(99, 0, 1), 1
		// January 1999; a NULL year falls back to the file date.
		Date releaseDate = (year != -1) ? new Date(year - 1900, 0, 1) : parseDate(canonizedPath);
		Date fileDate = parseDate(canonizedPath);

		item.setDeviceID(folder.deviceID);
		int originFlags = folder.getFlagsForPath(canonizedPath, true);
		item.setLocalFileLocation(originFlags);
		// Origin flags are derived from the location flags, so this order must stay: a file in an
		// excluded directory, not hidden or realtime-named, gets location 8|4 = 12 and then origin
		// 16.
		originFlags = folder.getFlagsForType(canonizedPath, originFlags);
		item.setLocalFileOrigin(originFlags);
		item.setArtist(getStringValue(cursor, artistColumn, (String)null));
		item.setTitle(getStringValue(cursor, titleColumn, (String)null));
		item.setFileName(extension);
		item.setFileSize(fileSize);
		item.setPersistentID(normalizePath(canonizedPath));


		String gpid = GpidHelper.buildGpidFromLong(extension, fileSize);
		if (gpid != null) {
			item.setGlobalPersistentID(gpid);
		} else {
			// In scanRows this is logged and the row skipped; scanFile passes it on to its caller.
			throw new IOException("Could not generated gpid");
		}
		item.setAssetURL(contentUrl);

		long albumId = getLongValue(cursor, albumIdColumn, -1);
		// A NULL album ID leaves the item without artwork.
		URL artworkUrl = (albumId != -1)
				? ImageManager.getInstance().resolveMediaUrl(albumId, 0)
				: null;
		item.setArtworkURL(artworkUrl);

		item.setMediaType(mediaType);

		// A NULL, empty or "<unknown>" MIME type reaches getContainerType as "".
		item.setContainerFileType(MimeTypes.getContainerType(getStringValue(cursor, mimeTypeColumn, "")));

		item.setLibraryInsertionDate(fileDate);
		item.setLastModificationDate(fileDate);
		item.setReleaseDate(releaseDate);

		// Add the item to the music group.
		MediaItemGroup audioGroup = getMusicGroup(folder);
		if (null!=audioGroup) {
		    ArrayList<String> groupIds = new ArrayList<String>(1);
		    groupIds.add(audioGroup.getPersistentID());
		    item.setTagList(groupIds);
		}

		// Using the canonical path as the key matches the containsKey check in processRow, so
		// later rows for the same file are skipped.
		folder.items.put(canonizedPath, item);
	}

    /**
	 * Returns the music group of the folder, creating and inserting it
	 * if it does not exist yet.
	 *
	 * @param folder the folder to search
	 * @return the music group
	 */
    private MediaItemGroup getMusicGroup(MediaFolder folder) {

	final String groupName = "__MUSIC";
	// The group lives in folder.groups only until the folder's maps are replaced by reset, after
	// which it is built again with a fresh date.
	MediaItemGroup musicGroup = folder.groups.get(groupName);

	if (musicGroup == null) {
	    musicGroup = new AlbumGroup();
	    String groupId = "local://" + folder.deviceID + "/" + groupName;
	    Date date = new Date();
	    musicGroup.setPersistentID(groupId);
	    musicGroup.setTitle(groupName);

	    musicGroup.setDeviceID(folder.deviceID);
	    musicGroup.setLibraryInsertionDate(date);
	    musicGroup.setLastModificationDate(date);

	    folder.groups.put(groupName, musicGroup);
	}

	return musicGroup;
    }
}
