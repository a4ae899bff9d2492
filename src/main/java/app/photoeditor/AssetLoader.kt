/*
 * Contract for preloading the assets of a set of photo editor packages.
 */
package app.photoeditor

import com.gallavio.photoeditorpackage.model.CustomPhotoEditorPackages

interface AssetLoader {
    fun preloadAssets(packages: CustomPhotoEditorPackages)
}
