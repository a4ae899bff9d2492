/*
 * Builds the backup gallery from the device MediaStore. Image and video rows are read through the
 * content provider query and turned into MediaStoreItem values, then checked against the cloud
 * item set and sorted newest first. Buckets are derived from that sorted list. All three lazy
 * properties load once on first use and stay cached for the provider's lifetime, so later
 * MediaStore changes are not seen.
 */
package com.gallavio.manualbackup.gallery

import android.database.Cursor
import android.net.Uri
import android.provider.BaseColumns._ID
import android.provider.MediaStore
import android.provider.MediaStore.Images.ImageColumns.BUCKET_DISPLAY_NAME
import android.provider.MediaStore.Images.ImageColumns.BUCKET_ID
import com.gallavio.contentprovider.ContentProviderQuery
import com.gallavio.manualbackup.CloudItem
import com.gallavio.manualbackup.CloudItemSet
import com.gallavio.manualbackup.ItemHash
import com.gallavio.manualbackup.MediaStoreBucket
import com.gallavio.manualbackup.MediaStoreItem
import com.gallavio.manualbackup.MediaStoreSource

internal class GalleryMediaStoreProvider(
	private val contentProviderQuery: ContentProviderQuery,
	private val cloudItemsProvider: CloudItemSet
) : MediaStoreSource {

	private val mediaSources: Set<MediaSource> = setOf(ImagesSource(), VideoSource())
	/**
	 * Groups items by bucket id. Because the list is newest first, each bucket takes its name and
	 * thumbnail URI from its newest item. groupBy keeps first-appearance order, so buckets are
	 * ordered by their newest item. Example: items in bucket 7 dated 300, 200 and 100 give one
	 * bucket with the URI of the 300 item and count 3.
	 */
	private val allBuckets: List<MediaStoreBucket> by lazy {
		orderedItems.map {
			MediaStoreBucket(it.bucketId, it.bucketName ?: "", 0, Uri.withAppendedPath(it.baseUri, it.mediaId.toString()))
		}.groupBy {
			it.id
		}.values.map { it.first().copy(count = it.size) }
	}

	// Local items not already in the cloud, newest first.
	private val orderedItems: List<MediaStoreItem> by lazy {
		val items = mediaSources.flatMap { queryItems(it) }
		items
			.filterNot { cloudItems.contains<Any>(it) }
			.sortedWith(DateDescendingComparator())
	}
	private val cloudItems: Set<CloudItem> by lazy {
		cloudItemsProvider.get()
	}

	override fun getBuckets() = allBuckets

	override fun listItems(bucket: MediaStoreBucket) = orderedItems.filter { it.bucketId == bucket.id }

	/**
	 * Returns an empty set when the query yields no cursor; the HashSet drops equal items, and use
	 * closes the cursor.
	 */
	private fun queryItems(source: MediaSource): MutableSet<MediaStoreItem> {
		val cursor = contentProviderQuery.query(ContentProviderQuery.QueryInfo(source.uri, source.columns))
		return cursor?.use {
			HashSet<MediaStoreItem>().apply {
				if (cursor.moveToFirst()) {
					do {
						add(source.toItem(cursor))
					} while (cursor.moveToNext())
				}
			}
		} ?: HashSet()
	}

	private class DateDescendingComparator : Comparator<MediaStoreItem> {
		/**
		 * The arguments are swapped so larger dates sort first.
		 */
		override fun compare(first: MediaStoreItem, second: MediaStoreItem) = second.date.compareTo(first.date)
	}

	private abstract class MediaSource(val uri: Uri) {
		abstract val columns: List<String>
		abstract fun toItem(cursor: Cursor): MediaStoreItem
	}

	private class ImagesSource : MediaSource(MediaStore.Images.Media.EXTERNAL_CONTENT_URI) {
		override val columns: List<String>
			get() = listOf(
					_ID,
					BUCKET_ID,
					BUCKET_DISPLAY_NAME,
					MediaStore.Images.ImageColumns.DISPLAY_NAME,
					MediaStore.Images.ImageColumns.SIZE,
					MediaStore.Images.ImageColumns.DATE_MODIFIED,
					MediaStore.Images.Media.DATA
			)

		/**
		 * Indices follow the columns list: 0 id, 1 bucket id, 2 bucket name, 3 display name, 4
		 * size, 5 date modified, 6 data. The hash comes from display name and size.
		 */
		override fun toItem(cursor: Cursor): MediaStoreItem {
			return MediaStoreItem(
					baseUri = uri,
					mediaId = cursor.getLong(0),
					date = cursor.getLong(5),
					bucketId = cursor.getLong(1),
					bucketName = cursor.getString(2),
					path = cursor.getString(6),
					hash = ItemHash.create(cursor.getString(3), cursor.getLong(4))
			)
		}
	}

	private class VideoSource : MediaSource(MediaStore.Video.Media.EXTERNAL_CONTENT_URI) {
		override val columns: List<String>
			get() = listOf(
					_ID,
					BUCKET_ID,
					BUCKET_DISPLAY_NAME,
					MediaStore.Video.VideoColumns.DISPLAY_NAME,
					MediaStore.Video.VideoColumns.SIZE,
					MediaStore.Video.VideoColumns.DATE_MODIFIED,
					MediaStore.Video.VideoColumns.DATA,
					MediaStore.Video.VideoColumns.DURATION
			)

		/**
		 * Same index layout as images, plus duration at index 7; reordering the columns list would
		 * break these reads.
		 */
		override fun toItem(cursor: Cursor): MediaStoreItem {
			return MediaStoreItem(
					baseUri = uri,
					mediaId = cursor.getLong(0),
					date = cursor.getLong(5),
					duration = cursor.getLong(7),
					bucketId = cursor.getLong(1),
					bucketName = cursor.getString(2),
					path = cursor.getString(6),
					hash = ItemHash.create(cursor.getString(3), cursor.getLong(4))
			)
		}
	}
}
