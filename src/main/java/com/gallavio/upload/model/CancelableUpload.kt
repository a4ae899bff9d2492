/*
 * Implements ICancelableUpload by handing each call to a function supplied by the caller.
 */
package com.gallavio.upload.model

import io.reactivex.Observable

/**
 * Default cancelable upload implementation
 */
data class CancelableUpload(private val uploader: () -> Observable<UploadResult>, private val cancelToken: () -> Unit) : ICancelableUpload {

    override fun cancelUpload() {
        cancelToken.invoke()
    }

    /**
     * Every call invokes the uploader again.
     */
    override fun startUpload(): Observable<UploadResult> = uploader.invoke()
}
