/*
 * Uploads media items and queries the server about them through a Retrofit-style UploadSapi
 * service in three ways. getItemSize validates name and mime, posts the item's metadata and
 * returns the server's numeric id. getRemoteSize sends a Content-Range query and turns either a
 * status 308 Range header or a successful response into a byte count. startUpload builds a
 * cancelable stream that skips to a resume offset, sends the rest of the stream with progress
 * events, and runs the call synchronously inside a Flowable. Cancellation works through a flag and
 * a call reference that are shared between the upload lambda and the cancel lambda.
 */
package com.gallavio.upload.sapi

import com.gallavio.media.model.File
import com.gallavio.media.model.Item
import com.gallavio.media.model.Picture
import com.gallavio.media.model.Track
import com.gallavio.media.model.Video
import com.gallavio.sapi.BaseApiWrapper
import com.gallavio.sapi.SAPIException
import com.gallavio.sapi.client.ServiceFactory
import com.gallavio.sapi.exceptions.HttpErrorException
import com.gallavio.sapi.net.Iso8601Formatter
import com.gallavio.sapi.net.ProgressRequestBody
import com.gallavio.sapi.net.RequestBodies
import com.gallavio.sapi.net.ResettableFileInputStream
import com.gallavio.upload.model.CancelableUpload
import com.gallavio.upload.model.ClientProperty
import com.gallavio.upload.model.ICancelableUpload
import com.gallavio.upload.model.RemoteBinaryLengthError
import com.gallavio.upload.model.UploadCanceledException
import com.gallavio.upload.model.UploadResponse
import com.gallavio.upload.model.UploadResult
import com.gallavio.upload.model.UploadSaveMetadataRequest
import com.gallavio.upload.model.UploadSaveMetadataResponse

import io.reactivex.BackpressureStrategy
import io.reactivex.Flowable
import io.reactivex.FlowableEmitter
import io.reactivex.Single
import io.reactivex.SingleSource

import java.io.EOFException
import java.io.FileInputStream
import java.io.InputStream

import okhttp3.MediaType
import okhttp3.RequestBody

import retrofit2.Call
import retrofit2.HttpException
import retrofit2.Response

/**
 * The lazy uploadSapi uses the factory's default service, while uploads get a fresh service bound
 * to the URL that uploadUrlRepository supplies.
 */
class UploadClient(private val authenticatedRestProvider: ServiceFactory,
                   private val uploadUrlRepository: StringProvider) : ItemUploader {

    /**
     * Stateless helpers for getRemoteSize, which asks how many bytes of an item the server already
     * holds.
     */
    private class RemoteBinaryLengthHelper {
        companion object {
            fun getRangeQueryHeaders(item: Item): Map<String, String> {
                return mapOf(
                        X_GALLAVIO_ID_HEADER to item.guid.toString(),
                        CONTENT_RANGE_HEADER to "bytes */${item.size}")
            }

            /**
             * The checks run inside fromCallable, so a zero guid or size reaches the subscriber as
             * an error instead of being thrown at call time.
             */
            fun validateItem(item: Item): Single<Item> {
                return Single.fromCallable {
                    if (item.guid == 0.toLong()) {
                        throw IllegalArgumentException("Item guid is mandatory")
                    }
                    if (item.size == 0.toLong()) {
                        throw IllegalArgumentException("Item size is mandatory")
                    }
                    item
                }
            }

            /**
             * Only an HttpErrorException with code 308 becomes a length; every other error,
             * including other HTTP codes, is passed on unchanged as an error.
             */
            fun getLengthFromError(error: Throwable): SingleSource<Long> {
                when (error) {
                    is HttpErrorException -> {
                        val code = error.code
                        if (code == 308) {
                            // The header value is cast to a list and only its first entry is
                            // parsed; a missing header gives null, which parseRangeEnd turns into
                            // 0.
                            val ranges: List<String>? = error.headers["Range"] as List<String>?
                            return Single.just(parseRangeEnd(ranges?.firstOrNull()))
                        }
                    }
                }
                return Single.error(error)
            }

            /**
             * Status 308 reports progress through its Range header, a success is read by
             * readLengthFromHeaders, and any other status throws HttpException, which then reaches
             * getLengthFromError in getRemoteSize.
             */
            fun getRemoteBinaryLength(serverResponse: Response<RemoteBinaryLengthError>, item: Item): Long {
                when {
                    serverResponse.code() == 308 -> {
                        // A 308 response without a Range header means no bytes are counted, so the
                        // result is 0.
                        val headerValue = serverResponse.headers()["Range"] ?: return 0
                        return parseRangeEnd(headerValue)
                    }
                    serverResponse.isSuccessful -> {
                        return readLengthFromHeaders(serverResponse, item)
                    }
                    else -> {
                        throw HttpException(serverResponse)
                    }
                }
            }

            private fun readLengthFromHeaders(response: Response<RemoteBinaryLengthError>, item: Item): Long {
                // A Content-Length of exactly "0" is taken as the whole item being present, so the
                // item's own size is returned.
                return if (response.headers()["Content-Length"] == "0") {
                    item.size
                } else {
                    // An error object in the body is rethrown as SAPIException; without one the
                    // result falls through to 0.
                    response.body()?.let { serverResponse ->
                        serverResponse.error?.let { throw SAPIException(it) }
                    }
                    0
                }
            }

            // Returns the offset following the last byte in the range, or 0 if it cannot be parsed
            private fun parseRangeEnd(rangeHeader: String?): Long {
                if (rangeHeader == null) {
                    return 0;
                }
                // Example: for "bytes=0-999" the dash is at index 7, the text after it is "999",
                // and the result is 999 + 1 = 1000, the next byte to send.
                val rangeSeparatorIndex = rangeHeader.indexOf("-")
                if (rangeSeparatorIndex == -1) {
                    return 0
                }
                val substring = rangeHeader.substring(rangeSeparatorIndex + 1)
                val rangeEnd = try {
                    // Trimming allows spaces after the dash; any text that does not parse as a
                    // number, such as an empty string, gives 0 through the catch.
                    substring.trim().toLong() + 1
                } catch (e: Exception) {
                    0
                }
                return rangeEnd
            }
        }
    }

    /**
     * Helpers for getItemSize, which posts an item's metadata and reads back the id the server
     * assigns.
     */
    private class SaveMetadataHelper {
        companion object {
            /**
             * A response that carries an error becomes a SAPIException, which fails the Single.
             */
            fun checkSaveMetadataResponse(saveMetadataResponse: UploadSaveMetadataResponse): UploadSaveMetadataResponse {
                saveMetadataResponse.error?.let { throw SAPIException(it) }
                return saveMetadataResponse
            }

            /**
             * Name and mime are the only fields checked here; an empty string fails the same way
             * as null.
             */
            fun validateItem(item: Item): Single<Item> {
                return Single.fromCallable {
                    if (item.name.isNullOrEmpty()) {
                        throw IllegalArgumentException("Item name cannot be null or empty")
                    }
                    if (item.mime.isNullOrEmpty()) {
                        throw IllegalArgumentException("Mime type cannot be null or empty")
                    }
                    item
                }
            }

            /**
             * Both dates are turned into ISO 8601 text from millisecond values before they go into
             * the request.
             */
            fun createSaveMetadataRequest(item: Item): BaseApiWrapper<UploadSaveMetadataRequest> {
                val name = item.name
                val creationDate = Iso8601Formatter.formatMillis(item.creationdate)
                val modificationDate = Iso8601Formatter.formatMillis(item.modificationdate)
                val mime = item.mime
                val size = item.size
                // A null client property list is sent as an empty list.
                val clientProperties = item.clientProperties ?: emptyList()
                val folderId = item.folderId
                val favorite = item.isFavorite
                // The GUID is passed only when it is set, otherwise null is sent
                val guid = if (item.guid > -1) item.guid else null

                // The arguments are positional and must keep the constructor's parameter order.
                val request = UploadSaveMetadataRequest(
                        name,
                        creationDate,
                        modificationDate,
                        mime,
                        size,
                        clientProperties,
                        folderId,
                        favorite,
                        guid)
                return BaseApiWrapper(request)
            }
        }
    }

    /**
     * Helpers used inside startUpload's Flowable, where every exception they throw is caught and
     * sent to the emitter.
     */
    private class UploadHelper {
        companion object {
            /**
             * Unlike the other validateItem helpers, this one throws directly; it runs inside the
             * try block of startUpload.
             */
            fun validateItem(item: Item) {
                if (item.mime.isNullOrEmpty()) {
                    throw IllegalArgumentException("Mime type cannot be null or empty")
                }
                if (item.size == 0.toLong()) {
                    throw IllegalArgumentException("Size cannot be 0")
                }
                if (item.guid == 0.toLong()) {
                    throw IllegalArgumentException("Item guid is mandatory")
                }
            }

            /**
             * A stream that already supports mark is used as it is; a FileInputStream, which does
             * not, is wrapped in ResettableFileInputStream; any other stream is rejected.
             */
            fun markableStream(inputStream: InputStream): InputStream {
                when {
                    inputStream.markSupported() -> {
                        return inputStream
                    }
                    inputStream is FileInputStream -> {
                        return ResettableFileInputStream(inputStream)
                    }
                    else -> throw Exception("InputStream must be markable or a FileInputStream")
                }
            }

            /**
             * For a successful response the body's error field is checked; for any other status an
             * HttpException is thrown.
             */
            fun checkResponse(response: Response<UploadResponse>) {
                if (response.isSuccessful) {
                    checkError(response.body()!!)
                } else {
                    throw HttpException(response)
                }
            }

            private fun checkError(response: UploadResponse): UploadResponse {
                return response.apply { error?.let { throw SAPIException(it) } }
            }

            /**
             * Each progress value from ProgressRequestBody is sent to the emitter as a progress
             * result; fromByte is passed in with the body.
             */
            fun createCountingRequestBody(requestBody: RequestBody, emitter: FlowableEmitter<UploadResult>, fromByte: Long): RequestBody =
                    ProgressRequestBody(requestBody, fromByte) { progress ->
                        emitter.onNext(UploadResult.createProgressResult(progress))
                    }

            fun createRequestBody(contentType: String, inputStream: InputStream, length: Long): RequestBody =
                    RequestBodies.create(MediaType.get(contentType), inputStream, length)

            /**
             * Size and id headers are always present, and the range and thumbnail headers are
             * added only when they apply.
             */
            fun getUploadHeaders(item: Item, fromByte: Long): MutableMap<String, String> {
                val headers = mutableMapOf<String, String>()

                headers[X_GALLAVIO_FILE_SIZE_HEADER] = item.size.toString()
                headers[X_GALLAVIO_ID_HEADER] = item.guid.toString()

                // Example: size 1000 and fromByte 400 give "bytes 400-999/1000"; when fromByte is
                // 0 there is no range header, so the whole file is sent.
                if (fromByte > 0) {
                    headers[CONTENT_RANGE_HEADER] = "bytes $fromByte-${item.size - 1}/${item.size}"
                }

                // Only items whose isMovie is true get the thumbnail offset header, with the fixed
                // value from the companion.
                if (item.isMovie) {
                    headers.put(THUMBNAIL_OFFSET_HEADER, THUMBNAIL_OFFSET_VALUE)
                }

                return headers
            }
        }
    }

    /**
     * The service is created on first use and then reused for all later size and metadata queries.
     */
    private val uploadSapiLazy = lazy { authenticatedRestProvider.createService(UploadSapi::class.java) }

    private val uploadSapi
        get() = uploadSapiLazy.value

    /**
     * A new service is built for each upload from the URL the repository provides. The lazy
     * uploadSapi is used only by the size and metadata queries.
     */
    private fun getUploadSapiSingle(): Single<UploadSapi> {
        // The URL is looked up each time this Single is subscribed, so every upload attempt builds
        // its service from the current URL.
        return uploadUrlRepository.getUploadUrl()
                .map { authenticatedRestProvider.createService(UploadSapi::class.java, it) }
    }

    /**
     * The returned Long is the metadata response's id, converted with toLong.
     */
    override fun getItemSize(item: Item): Single<Long> {
        return SaveMetadataHelper.validateItem(item)
                .map { SaveMetadataHelper.createSaveMetadataRequest(it) }
                .flatMap { saveMetadataRequest ->
                    uploadSapi.saveMetadata(
                            item.mediatype.value,
                            saveMetadataRequest)
                }
                .map { SaveMetadataHelper.checkSaveMetadataResponse(it) }
                .map { it.id.toLong() }
    }

    /**
     * The item is validated first, then the range query is sent; a 308 that surfaces as an error
     * is recovered by getLengthFromError.
     */
    override fun getRemoteSize(item: Item): Single<Long> {
        return RemoteBinaryLengthHelper.validateItem(item)
                .map { RemoteBinaryLengthHelper.getRangeQueryHeaders(it) }
                .flatMap {uploadSapi.getRemoteBinaryLength(item.mediatype.value, it) }
                .map { RemoteBinaryLengthHelper.getRemoteBinaryLength(it, item) }
                .onErrorResumeNext {
                    RemoteBinaryLengthHelper.getLengthFromError(it)
                }
    }

    /**
     * fromByte is the first byte still to send, and 0 means a full upload.
     */
    override fun startUpload(item: Item, inputStream: InputStream, acceptAsyncUpload: Boolean, fromByte: Long): ICancelableUpload {
        // These locals are captured by both lambdas, which lets the cancel lambda reach the call
        // that the upload lambda creates.
        var isCanceled = false
        var uploadCall: Call<UploadResponse>? = null
        return CancelableUpload({
            getUploadSapiSingle()
                .toFlowable()
                .flatMap { uploadSapi ->
                    Flowable.create<UploadResult>({ emitter ->
                        if (isCanceled) {
                            // A cancel that arrives before the Flowable body runs ends the upload
                            // here, before any stream work; tryOnError does not deliver to a
                            // stream that is already disposed.
                            emitter.tryOnError(UploadCanceledException("Upload cancelled"))
                            return@create
                        }
                        try {
                            val uploadStream = UploadHelper.markableStream(inputStream)
                            UploadHelper.validateItem(item)
                            val uploadSize = if (fromByte > 0) {
                                // The skip moves the stream to the first byte still to be sent.
                                // It repeats until fromByte bytes have been passed over.
                                var skipped = 0L
                                while (skipped < fromByte) {
                                    // skip may move fewer bytes than asked, or none at all. When
                                    // it moves none, reading one byte tells apart a stall, which
                                    // counts that byte, from the end of the stream, which throws
                                    // EOFException.
                                    val n = uploadStream.skip(fromByte - skipped)
                                    if (n > 0) {
                                        skipped += n
                                    } else if (uploadStream.read() != -1) {
                                        skipped++
                                    } else {
                                        throw EOFException("Stream ended before resume offset")
                                    }
                                }
                                // Example: a 1000-byte item resumed at 400 sends a body of 600
                                // bytes.
                                item.size - fromByte
                            } else {
                                item.size
                            }
                            // The mark is set after the skip, so any later reset goes back to the
                            // resume offset and not to the start of the stream; the largest limit
                            // keeps the mark valid across the whole body.
                            uploadStream.mark(Integer.MAX_VALUE)
                            val requestBody = UploadHelper.createRequestBody(item.mime, uploadStream, uploadSize)
                            // This wrapped body is what goes on the wire, so progress events come
                            // from the actual write.
                            val countingRequestBody = UploadHelper.createCountingRequestBody(requestBody, emitter, fromByte)

                            val headers = UploadHelper.getUploadHeaders(item, fromByte)

                            // The call is stored before it executes, so a cancel during execute()
                            // can reach it through the shared variable.
                            uploadCall = uploadSapi.upload(
                                    item.mediatype.value,
                                    countingRequestBody, acceptAsyncUpload, headers)

                            // execute() blocks the subscribing thread until the server answers or
                            // the call is cancelled.
                            val uploadResponse = uploadCall?.execute()
                            uploadResponse?.let {
                                UploadHelper.checkResponse(it)
                                // The completed result is the last onNext before completion; under
                                // the LATEST strategy, a slow consumer can lose earlier progress
                                // items but still gets this one.
                                emitter.onNext(UploadResult.createCompletedResult(it.body()!!))
                                emitter.onComplete()
                            }

                        } catch (ex: Exception) {
                            // A cancelled call makes execute() throw; report it as an
                            // UploadCanceledException instead of the original exception
                            uploadCall?.let {
                                // If the call was never created, for example because validation or
                                // skipping failed, the original exception is reported.
                                if (it.isCanceled) {
                                    emitter.tryOnError(UploadCanceledException("Upload cancelled"))
                                } else {
                                    emitter.tryOnError(ex)
                                }
                            } ?: emitter.tryOnError(ex)
                        }
                    },
                            BackpressureStrategy.LATEST)
                }.toObservable()
        },
        {
            // The call is cancelled before the flag is set; a cancel that comes before the call
            // exists only sets the flag, which the Flowable checks when it starts.
            uploadCall?.cancel()
            isCanceled = true
        })
    }

    /**
     * Header names and values shared by the helpers above.
     */
    companion object {
        private const val X_GALLAVIO_FILE_SIZE_HEADER = "x-gallavio-file-size"
        private const val X_GALLAVIO_ID_HEADER = "x-gallavio-id"
        private const val CONTENT_RANGE_HEADER = "Content-Range"
        private const val THUMBNAIL_OFFSET_HEADER = "x-gallavio-thumbnailoffset"
        private const val THUMBNAIL_OFFSET_VALUE = "1"

        /**
         * Builds an unsaved item for the upload methods; guid is not set here.
         */
        fun createItem(type: Item.MediaType, name: String, creationDate: Long, modificationDate: Long, mime: String, size: Long, folderId: Long, isFavorite: Boolean, clientProperties: List<ClientProperty>, localUri: String?): Item {
            // Each MediaType value maps to its own Item subclass, and Music maps to Track.
            val item = when (type) {
                Item.MediaType.Picture -> Picture()
                Item.MediaType.Video -> Video()
                Item.MediaType.File -> File()
                Item.MediaType.Music -> Track()
            }
            item.apply {
                this.name = name
                this.creationdate = creationDate
                this.modificationdate = modificationDate
                this.mime = mime
                this.size = size
                this.folderId = folderId
                this.setIsFavorite(isFavorite)
                this.clientProperties = clientProperties
                this.localUri = localUri
            }
            return item
        }
    }
}
