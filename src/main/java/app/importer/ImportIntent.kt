/*
 * Declares the single import intent, which carries a list of URIs.
 */
package app.importer

import android.net.Uri

sealed class ImportIntent {

    data class Import(val uris: List<Uri>) : ImportIntent()

}
