package app.localmedia

import app.db.SourceContext
import com.gallavio.android.controller.AndroidFullSourceQueryResultProvider
import com.gallavio.client.controller.Controller
import com.gallavio.client.controller.Previewer
import com.gallavio.client.controller.PreviewerOption
import com.gallavio.client.controller.SingleItemQueryResultProvider
import com.gallavio.client.controller.ThumbnailsGridViewController
import com.gallavio.client.source.FolderSourceStore
import com.gallavio.client.source.media.MediaMetadataUtils
import com.gallavio.client.ui.LifecycleScreen
import com.gallavio.functional.ValueSupplier
import com.gallavio.media.model.Item
import com.gallavio.ui.common.ItemPlayer2
import com.gallavio.util.AppLogger

/** Plays local items. */
internal class LocalItemPlayer : ItemPlayer2 {

  override fun playItem(
    item: Item,
    previewerOption: PreviewerOption,
    fromFragment: LifecycleScreen,
  ) {
    super.playItem(item, previewerOption, fromFragment)
  }

  override fun playMedia(
    itemGuid: String,
    mediaType: String,
    previewerOption: PreviewerOption,
    fromFragment: LifecycleScreen,
  ) {
    // Any failure during lookup or preview is caught, logged and shown as a message, so it never
    // reaches the caller.
    try {
      playLocalItem(mediaType, itemGuid, previewerOption, fromFragment)
    } catch (e: Exception) {
      showPlaybackError(e)
    }
  }

  /** Displays preview of provided media item, identified by guid and media type. */
  private fun playLocalItem(
    mimeType: String,
    guid: String,
    previewerOptions: PreviewerOption,
    mediaScreen: LifecycleScreen,
  ) {
    // The local item id is looked up in the table of the plugin for this type.
    val type = toSourceType(mimeType)
    val controller: Controller = Controller.getInstance()
    val plugin: SourceContext = controller.contentStore.getPlugin(type)
    val itemId = MediaMetadataUtils.getIdByGuid(guid, plugin.table)

    // Pictures and videos open in the full source list, other types as a single item.
    val singleItemQueryResultProvider =
      when {
        // Source types 256 and 512 open as a single item; 2048, from picture or video, opens in
        // the full source list.
        type != 256 && type != 512 -> {
          AndroidFullSourceQueryResultProvider(
            type,
            false,
            ThumbnailsGridViewController.ViewOrder.BY_MODIFICATION_DATE,
          )
            .apply {
              setParentId(itemId)

              // The folder id is parsed to a Long and printed back, so a non-numeric id throws
              // NumberFormatException, which playMedia catches and reports.
              previewerOptions.parentFolderId?.let { folderId ->
                setSource(FolderSourceStore().getFolderByGuid(folderId.toLong().toString()))
              }
            }
        }
        else -> {
          // Types 256 and 512 land here, so audio and any unrecognised media type preview alone.
          SingleItemQueryResultProvider(itemId, type)
        }
      }

    val previewer = Previewer(plugin, Controller.getInstance())
    // The -1 start position is passed through unchanged to the previewer.
    previewer.openItemWithOption(
      singleItemQueryResultProvider,
      -1,
      mediaScreen,
      previewerOptions,
    )
  }

  /** Logs the error and shows a generic message. */
  private fun showPlaybackError(e: Exception) {
    // The message is built through a supplier, so the exception is formatted only when the logger
    // asks for the text.
    AppLogger.error("LocalItemPlayer", ErrorMessageSupplier(e))
    val taskStatus =
      Controller.getInstance()
        .coreServices
        .lookup("cannot_display_local_item")
    Controller.getInstance().uiState.showMessage(taskStatus)
  }

  /**
   * Maps media types (picture, video, audio) to internal source types and returns them so we can
   * query the local database.
   */
  private fun toSourceType(mimeType: String) =
    when (mimeType) {
      "picture" -> 2048
      "video" -> 2048
      "audio" -> 512
      else -> 256
    }

  private class ErrorMessageSupplier(private val exception: Exception) : ValueSupplier<String> {
    override fun get(): String {
      return "Error while displaying local item: $exception"
    }
  }
}
