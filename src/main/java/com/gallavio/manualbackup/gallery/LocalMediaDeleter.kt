/*
 * Passes a loaded list of MediaStore items to the local item handler as a manual operation,
 * blocking the calling thread until it completes.
 */
package com.gallavio.manualbackup.gallery

import android.os.Build
import com.gallavio.manualbackup.MediaStoreItem
import com.gallavio.manualbackup.MediaStoreItemCallback
import com.gallavio.storage.LocalItemHandler
import java.io.File

class LocalMediaDeleter(
	private val localItemHandler: LocalItemHandler
) : MediaStoreItemCallback {

	override fun onItemsLoaded(items: List<MediaStoreItem>) {
		// On Android 10 and above, items go by content URI; older versions use their file paths.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
			val urisToDelete = items.map(MediaStoreItem::uri)
			localItemHandler.importUris(urisToDelete, LocalItemHandler.OperationType.Manual).blockingGet()
		} else {
			val filesToDelete = items.map { File(it.path) }
			localItemHandler.importFiles(filesToDelete, LocalItemHandler.OperationType.Manual).blockingGet()
		}
	}
}
