/*
 * Maps an audio storage record to its file path in the media store by searching the audio content
 * URIs for an entry with the same size and a matching display name.
 */
package com.gallavio.android.media.audio;

import android.content.Context;
import android.net.Uri;
import android.provider.MediaStore;

import com.gallavio.android.media.MediaTypeResolver;
import com.gallavio.android.media2.MediaStoreUris;
import com.gallavio.client.controller.Controller;
import com.gallavio.client.source.StorageRecord;

public class AudioFileResolver extends MediaTypeResolver {

    public AudioFileResolver(Controller controller, Context context) {
        super(controller, context);
    }

    @Override
    protected Uri[] getContentUris() {
        return MediaStoreUris. getAudioUris();
    }

    @Override
    public String extractKey(StorageRecord storageRecord) {
        /*
        * Looks up the actual file path of the record, matching the
        * file size and the display name without its extension.
        * */

        final String uriStrColumnName = MediaStore.Audio.AudioColumns.DATA;

        final String selectionClause = MediaStore.Audio.AudioColumns.SIZE + " == ? AND " +
                MediaStore.Audio.AudioColumns.DISPLAY_NAME + " LIKE ?";

        // Everything from the last dot on is dropped and a % wildcard is appended. So
        // "song.v2.mp3" becomes "song.v2%" and matches any display name starting with "song.v2"; a
        // name without a dot keeps its full text.
        String songName = storageRecord.getString(storageRecord.getFieldIndex("name"));
        if (songName.contains(".")) {
            songName = songName.substring(0, songName.lastIndexOf("."));
        }
        songName = songName + "%";

        final long songSize = storageRecord.getLong(storageRecord.getFieldIndex("size"));
        final String[] selectionArgs = new String[] {
                String.valueOf(songSize),
                songName
        };

        // Returns the DATA value of the first match, or null when no audio URI yields a row.
        return queryColumn(new String[]{uriStrColumnName}, selectionClause, selectionArgs, uriStrColumnName);
    }

}
