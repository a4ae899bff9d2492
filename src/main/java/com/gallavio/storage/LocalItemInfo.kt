/*
 * Holds a matched device media item's content uri (with row id) and file path.
 */
package com.gallavio.storage

import android.net.Uri

data class LocalItemInfo(val uri: Uri, val path: String)
