/*
 * Holds no data; getInstance hands out one shared instance.
 */
package app.importer

class ImportViewState {

    companion object {
        private val instance = ImportViewState()

        fun getInstance(): ImportViewState {
            return instance
        }
    }

}
