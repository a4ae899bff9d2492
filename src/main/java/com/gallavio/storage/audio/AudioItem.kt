package com.gallavio.storage.audio

import com.gallavio.client.source.StorageRecord
import com.gallavio.util.MediaStore2
import com.gallavio.util.StringUtils
import com.gallavio.util.setLong
import com.gallavio.util.setString

/**
 * Shared audio behaviour; implementers supply the file name and the lazily read metadata.
 */
interface AudioItem {

    val filename: String

    val musicMetadata: MediaStore2.MediaInfo2?

    fun defaultType(): String = "audio"

    fun applyAudioMetadata(tuple: StorageRecord, includeExtras: Boolean) {
        // With no metadata, nothing is written, not even a fallback title.
        musicMetadata?.let { musicMetadata ->
            if (StringUtils.isBlank(musicMetadata.name)) {
                // Without a title, fall back to the file name minus its extension
                val filename = StringUtils.removeExtension(this.filename)
                // For example "song.mp3" becomes "song".
                tuple.setString("trackTitle", filename)
            } else {
                val title = musicMetadata.name
                tuple.setString("trackTitle", title)
            }
            // Each optional field is written only when present, so an earlier value for that key
            // stays untouched. The media utils' getInfo fills them so: mimeType is the track number,
            // path the artist, albumName the album, fileId the genre and thumbnailPath the duration.
            musicMetadata.mimeType?.let {
                tuple.setString("trackNumber", it)
            }
            musicMetadata.path?.let {
                tuple.setString("trackArtist", it)
            }
            musicMetadata.albumName?.let {
                tuple.setString("trackAlbum", it)
            }
            musicMetadata.fileId?.let {
                tuple.setString("trackGenre", it)
            }
            musicMetadata.thumbnailPath?.let {
                // Throws if the value is not a valid number.
                tuple.setLong("trackDuration", it.toLong())
            }
        }
    }
}
