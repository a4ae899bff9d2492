/*
 * Chains a repository refresh with asset preloading, so the loader receives packages before any
 * subscriber does.
 */
package app.photoeditor

import com.gallavio.photoeditorpackage.model.CustomPhotoEditorPackages
import io.reactivex.Maybe

class PackageUpdater(
    private val repository: PhotoEditorPackageRepository,
    private val assetLoader: AssetLoader,
) {
    fun updateAndPreload(): Maybe<CustomPhotoEditorPackages> =
        repository.updateFromRemote()
            .doOnSuccess { packages -> assetLoader.preloadAssets(packages) }
}
