/*
 * Warms Glide's file cache with the image URLs referenced by active photo editor packages.
 * preloadAssets walks each active package and sends its frames and stickers to separate helpers.
 * Those helpers pass each cover and asset URL to preloadUrl, which submits a background download.
 */
package app.preload

import android.content.Context
import com.bumptech.glide.Glide
import com.bumptech.glide.request.FutureTarget
import com.gallavio.photoeditorpackage.model.CustomFrame
import com.gallavio.photoeditorpackage.model.CustomPhotoEditorPackages
import com.gallavio.photoeditorpackage.model.CustomSticker
import app.photoeditor.AssetLoader
import java.io.File

class AssetPreloader(private val context: Context) : AssetLoader {

    override fun preloadAssets(packages: CustomPhotoEditorPackages) {
        // A null package list does nothing, and inactive packages are skipped entirely.
        packages.packages
            ?.filter { it.isActive }
            ?.forEach { customPackage ->
                customPackage.frames.forEach { preloadFrame(it) }
                customPackage.stickers.forEach { preloadSticker(it) }
            }
    }

    private fun preloadFrame(frame: CustomFrame) {
        preloadUrl(frame.cover)
        // Start and end URLs are optional and requested only when present. The mid URL is
        // requested for every asset.
        frame.assets.forEach { asset ->
            asset.startURL?.let { preloadUrl(it) }
            preloadUrl(asset.midURL)
            asset.endURL?.let { preloadUrl(it) }
        }
    }

    private fun preloadSticker(sticker: CustomSticker) {
        preloadUrl(sticker.cover)
        // Each sticker contributes its cover plus one URL per asset.
        sticker.assets.forEach { preloadUrl(it.url) }
    }

    /** Downloads [url] into Glide's cache in the background. */
    private fun preloadUrl(url: String): FutureTarget<File> =
        Glide.with(context)
            .asFile()
            .load(url)
            .submit()
}
