/*
 * Describes one upload event: a status, plus either a byte count while the upload is in progress
 * or the server response once it has completed.
 */
package com.gallavio.upload.model

import java.io.Serializable

/**
 * Wrapper for the results emitted by the upload process
 */
data class UploadResult(
        val currentUploadStatus: UploadStatus,
        val bytesWritten: Long?,
        val serverResponse: UploadResponse? = null
) : Serializable {

    companion object {

        /**
         * Marks the upload as completed, with neither a byte count nor a server response.
         */
        fun createEmptyResult() = UploadResult(UploadStatus.COMPLETED, null, null)

        /**
         * Progress events never carry a server response.
         */
        fun createProgressResult(bytesWritten: Long) = UploadResult(UploadStatus.IN_PROGRESS, bytesWritten)

        fun createCompletedResult(serverResponse: UploadResponse?) = UploadResult(UploadStatus.COMPLETED, null, serverResponse)
    }
}
