package com.gallavio.android.controller

import android.os.Build
import app.db.SourceContext
import com.gallavio.client.source.media.MediaMetadataUtils
import com.gallavio.storage.LocalItemHandler
import com.gallavio.util.DisposableUtils
import io.reactivex.Observable
import io.reactivex.disposables.Disposable

class SourceItemsLoader(private val refreshablePlugin: SourceContext, private val localItemHandler: LocalItemHandler)  {

    fun refreshItems(itemsIds: Collection<Long>, forced: Boolean): Disposable {
        val operationType = if (forced) {
            LocalItemHandler.OperationType.Forced
        } else {
            LocalItemHandler.OperationType.Manual
        }

        // From Android 10 the items are imported by content URI, before that by file path
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            return Observable.fromIterable(itemsIds)
                .flatMap() {
                    // Ids with no matching record are skipped instead of failing the whole import.
                    val item = MediaMetadataUtils.findItem(it, refreshablePlugin.dataTable)
                    if (item != null) {
                        Observable.just(item)
                    } else {
                        Observable.empty()
                    }
                }
                .flatMap(ItemUriExtractor.instance)
                .map(UriParser.instance)
                .toList()
                .flatMap { localItemHandler.importUris(it, operationType, LocalItemHandler.DefaultTransformer) }
                .subscribe(DisposableUtils.emptyConsumer(), DisposableUtils.LOG_ERROR)
        } else {
            return Observable.fromIterable(itemsIds)
                .flatMap() {
                    val item = MediaMetadataUtils.findItem(it, refreshablePlugin.dataTable)
                    if (item != null) {
                        Observable.just(item)
                    } else {
                        Observable.empty()
                    }
                }
                .flatMap(ItemPathExtractor.instance)   // To map items into their paths
                .map(PathToFileMapper.instance) // To map item path into file objects
                .toList()
                .flatMap { localItemHandler.importFiles(it, operationType, LocalItemHandler.DefaultTransformer) }
                .subscribe(DisposableUtils.emptyConsumer(), DisposableUtils.LOG_ERROR)
        }
    }
}
