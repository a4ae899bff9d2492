/*
 * Picks a random picture stored on the device and reads its id, display name and date added from
 * the media content provider. getImages finds picture records in the gallery source's table and
 * keeps those that MediaMetadataUtils treats as local files. While none are found, it queries
 * again with growing delays. It then picks one record at random and turns it into a
 * ContentProviderImage through a cursor query whose form depends on the Android version.
 */
package com.gallavio.picoftheday

import android.database.Cursor
import android.net.Uri
import android.os.Build
import android.provider.MediaStore
import com.gallavio.android.ContentResolverHelper
import com.gallavio.client.controller.Controller
import com.gallavio.client.source.media.MediaMetadataUtils
import com.gallavio.client.source.StorageRecord
import io.reactivex.Flowable
import io.reactivex.Maybe
import io.reactivex.Single
import java.util.concurrent.TimeUnit

internal class LocalPictureSource(private val resolverHelper: ContentResolverHelper): LocalImageSource {

    /**
     * Completes without a value if every query attempt finds no local picture.
     */
    override fun getImages(): Maybe<PicOfTheDayBitmapLoader.ContentProviderImage> {
        return retrieveLocalPictures()
                .map { it.random() }
                .map { readPictureInfo(it) }
    }

    /**
     * The first query runs at once, and repeatWhen pairs each completion with 1 to 4, so the
     * retries wait 1, 2, 3 and 4 seconds: at most five queries over about ten seconds.
     * firstElement takes the first non-empty list, which also stops the repeating.
     */
    private fun retrieveLocalPictures(): Maybe<List<StorageRecord>> {
        // query again up to 4 times, waiting one second longer each time, until a local picture is found
        return Single.fromCallable { filterPictures() }
                .repeatWhen { completions ->
                    completions.zipWith(Flowable.range(1, 4)) { _, i -> i }
                            .flatMap { Flowable.timer(it.toLong(), TimeUnit.SECONDS) }
                }
                .filter { it.isNotEmpty() }
                .firstElement()
    }

    private fun filterPictures() : List<StorageRecord> {
        return findPictureMetadata()
                .filter { MediaMetadataUtils.isLocalFile(it) }
    }

    private fun findPictureMetadata(): List<StorageRecord> {
        val controller = Controller.getInstance()
        // 2048 is the id of the gallery source
        val galleryPlugin = controller.contentStore.getSyncSourceById(2048)
        // Selects the items whose media_type is picture from the gallery source's table.
        return MediaMetadataUtils.findAllItems("media_type", "picture", galleryPlugin.getTable());
    }

    private fun queryPictureCursor(record: StorageRecord): Cursor? {
        // From Android Q on, the record's item URI is queried directly; before that, the external
        // images collection is filtered on the DATA column, matched against the record's file
        // path.
        return if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            resolverHelper.query(Uri.parse(MediaMetadataUtils.getItemUri(record)),
                    arrayOf<String>(MediaStore.Images.ImageColumns._ID,
                            MediaStore.Images.ImageColumns.DATE_ADDED,
                            MediaStore.Images.ImageColumns.DISPLAY_NAME))
        } else {
            resolverHelper.getContentResolver().
            query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, arrayOf<String>(MediaStore.Images.ImageColumns._ID, MediaStore.Images.ImageColumns.DATE_ADDED, MediaStore.Images.ImageColumns.DISPLAY_NAME),
                    MediaStore.Images.ImageColumns.DATA + "=? ", arrayOf(MediaMetadataUtils.getItemPath(record)), null)
        }
    }

    private fun readPictureInfo(record: StorageRecord): PicOfTheDayBitmapLoader.ContentProviderImage? {
        // use closes the cursor on every path, and only the first row is read; a null cursor or an
        // empty result gives null.
        return queryPictureCursor(record)?.use { cursor ->
            if (cursor.moveToFirst()) {
                val id = cursor.getLong(cursor.getColumnIndex(MediaStore.Images.ImageColumns._ID))
                // DATE_ADDED holds seconds, so multiplying by 1000 gives milliseconds: 1600000000
                // becomes 1600000000000.
                val dateTakenInMillis = cursor.getLong(cursor.getColumnIndex(MediaStore.Images.ImageColumns.DATE_ADDED)) * 1000
                val displayName = cursor.getString(cursor.getColumnIndex(MediaStore.Images.ImageColumns.DISPLAY_NAME))
                return PicOfTheDayBitmapLoader.ContentProviderImage(id, displayName, dateTakenInMillis)
            }
            return null
        }
    }

}
