package com.gallavio.folders

import io.reactivex.Completable

/**
 * Queues downloads of the given files; forced marks the downloads as forced.
 */
interface FileDownloadHandler {
    fun downloadFiles(fileGuids: Set<String>, forced: Boolean): Completable
}
