/*
 * Closed set of folder actions; its only case carries item ids.
 */
package app.folder.actions

sealed class FolderAction {

    data class AddToRootFolder(val itemIds : List<Long>) : FolderAction()

}
