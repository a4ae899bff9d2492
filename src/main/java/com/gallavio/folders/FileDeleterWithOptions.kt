package com.gallavio.folders

import io.reactivex.Completable

/**
 * Like FileDeleter, with a flag choosing whether the media server is used.
 */
interface FileDeleterWithOptions {
    fun deleteFiles(fileGuids: Set<String>, useMediaServer: Boolean): Completable
}
