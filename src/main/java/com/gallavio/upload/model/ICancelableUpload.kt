package com.gallavio.upload.model

import io.reactivex.Observable

/**
 * Representation of a on-going upload with the ability to cancel
 */
interface ICancelableUpload {

    /**
     * @return observable with a stream of updates of the upload
     */
    fun startUpload(): Observable<UploadResult>

    /**
     * Cancel the ongoing upload is there is one
     */
    fun cancelUpload()
}
