package com.gallavio.storage

import android.net.Uri
import app.db.SourceContext
import app.media.MediaTypePluginRegistry
import com.gallavio.android.ContentResolverHelper
import com.gallavio.client.source.BaseSyncSource
import com.gallavio.storage.audio.AudioMetadataProvider
import com.gallavio.storage.audio.LocalFileAudioItem
import com.gallavio.storage.audio.LocalUriAudioItem
import com.gallavio.storage.audio.PlatformAudioMetadataProvider
import com.gallavio.storage.picture.ContentResolverExifProvider
import com.gallavio.storage.picture.ExifInterfaceProvider
import com.gallavio.storage.picture.LocalFilePictureItem
import com.gallavio.storage.picture.LocalUriPictureItem
import com.gallavio.storage.video.LocalFileVideoItem
import com.gallavio.storage.video.LocalUriVideoItem
import com.gallavio.storage.video.PlatformVideoDurationProvider
import com.gallavio.storage.video.VideoDurationProvider
import com.gallavio.util.StringUtils
import com.google.firebase.crashlytics.FirebaseCrashlytics
import io.reactivex.Single
import java.io.File

/**
 * Factory to create [LocalItem] from various sources.
 */
class LocalItemFactory(
    private val contentResolverHelper: ContentResolverHelper,
    private val exifInterfaceProvider: ExifInterfaceProvider,
    private val videoDurationProvider: VideoDurationProvider,
    private val musicMetadataProvider: AudioMetadataProvider,
    private val firebaseCrashlytics: FirebaseCrashlytics
) : LocalItemProvider {

    /**
     * Wires the default platform providers and the shared Crashlytics instance, so callers only
     * need a content resolver helper.
     */
    constructor(contentResolverHelper: ContentResolverHelper) : this(
        contentResolverHelper,
        ContentResolverExifProvider(contentResolverHelper),
        PlatformVideoDurationProvider(),
        PlatformAudioMetadataProvider(),
        FirebaseCrashlytics.getInstance()
    )

    /**
     * Create [LocalItem] from [Uri]
     *
     * @param uri
     * @param refreshablePlugin
     * @return item
     * @throws LocalItemNotSupportedException if the uri does not point to a supported item
     */
    override fun createLocalItem(uri: Uri, refreshablePlugin: SourceContext): Single<LocalItem> {
        // The display name is resolved inside the chain, so a failure from the resolver or an
        // unsupported type reaches the subscriber as an error instead of being thrown here.
        return Single.just(uri)
            .map { contentResolverHelper.getFileName(it) }
            .map { supportedMediaType(it, refreshablePlugin) }
            .map {
                // Any type string other than the three known ones still yields a plain uri item;
                // only an empty or null type is rejected.
                when (it) {
                    "video" -> LocalUriVideoItem(uri, contentResolverHelper, videoDurationProvider)
                    "audio" -> LocalUriAudioItem(uri, contentResolverHelper, musicMetadataProvider)
                    "picture" -> LocalUriPictureItem(uri, contentResolverHelper, exifInterfaceProvider)
                    else -> LocalUriItem(uri, contentResolverHelper)
                }
            }
    }

    /**
     * Create [LocalItem] from [File]
     *
     * @param file
     * @param refreshablePlugin
     * @return item
     * @throws LocalItemNotSupportedException if the file does not point to a supported item
     */
    override fun createLocalItem(file: File, refreshablePlugin: SourceContext): Single<LocalItem> {
        // Only the file name is used to pick the type; the file is not opened and need not exist
        // when the type is resolved.
        return Single.just(file.name)
            .map { supportedMediaType(it, refreshablePlugin) }
            .map {
                // Mirrors the uri branch: same type strings, with file-backed items that need no
                // content resolver.
                when (it) {
                    "video" -> LocalFileVideoItem(file, videoDurationProvider)
                    "audio" -> LocalFileAudioItem(file, musicMetadataProvider)
                    "picture" -> LocalFilePictureItem(file, exifInterfaceProvider)
                    else -> LocalFileItem(file)
                }
            }
    }

    /**
     * Retrieve media type from file name.
     *
     * @param name
     * @param refreshablePlugin
     * @return media type
     * @throws LocalItemNotSupportedException if media type not supported by refreshable plugin
     */
    private fun supportedMediaType(name: String, refreshablePlugin: SourceContext): String {
        // The type comes from the name together with the plugin's media types, so the same name can be
        // supported by one plugin and rejected by another.
        val mediaType = MediaTypePluginRegistry.findTypeForMimeType(
            name,
            (refreshablePlugin as BaseSyncSource).mediaTypes
        )
        // Null and empty both count as unsupported; the exception is recorded before it is thrown,
        // so each rejected item is reported even if the caller handles the error.
        if (StringUtils.isBlank(mediaType)) {
            val exception = LocalItemNotSupportedException()
            firebaseCrashlytics.recordException(exception)
            throw exception
        }
        return mediaType
    }
}
