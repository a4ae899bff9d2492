package com.gallavio.upload.model

import java.io.IOException

/**
 * Exception for canceled uploads
 */
class UploadCanceledException(message: String) : IOException(message)
