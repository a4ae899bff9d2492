package com.gallavio.upload.model

import java.io.Serializable

/**
 * Status of items pending upload
 */
enum class UploadStatus : Serializable {
    /**
     * Set while the item's upload has not yet finished.
     */
    IN_PROGRESS,
    COMPLETED
}
