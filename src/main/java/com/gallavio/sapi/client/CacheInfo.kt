/*
 * Pairs a cache directory File with a cache size held as a Long.
 */
package com.gallavio.sapi.client

import java.io.File

data class CacheInfo(val cacheDir: File, val cacheSize: Long)
