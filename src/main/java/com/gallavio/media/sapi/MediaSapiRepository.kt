/*
 * Implements MediaRepository on the Retrofit MediaSapi service. Reactive methods pass the
 * service's Single through a response check that calls throwIfSAPIError and then through an
 * extractor that takes the result out of the wrapper. getPicOfTheDay, importPicOfTheDay and
 * hasItems also subscribe on the io scheduler. getItemsForFolder and validateItems instead execute
 * a Call on the calling thread and turn failures into SAPIException.
 */
package com.gallavio.media.sapi

import com.gallavio.media.model.GetMediaWrapper
import com.gallavio.media.model.Item
import com.gallavio.media.model.ItemValidationStatus
import com.gallavio.media.model.ItemValidationStatusWrapper
import com.gallavio.media.model.MetadataRequest
import com.gallavio.sapi.BaseApiWrapper
import com.gallavio.sapi.SAPIException
import com.gallavio.sapi.client.ServiceFactory

import io.reactivex.Single
import io.reactivex.schedulers.Schedulers

import java.io.IOException

class MediaSapiRepository(authenticatedRestProvider: ServiceFactory) : MediaRepository {

    private val sapi: MediaSapi = authenticatedRestProvider.createService(MediaSapi::class.java)

    /**
     * Wraps each id in an ItemValidationStatus to build the validateItems request body; an empty
     * id list gives an empty list.
     */
    private fun List<Long>.toValidationStatuses(): List<ItemValidationStatus> {
        return mapTo(mutableListOf()) { ItemValidationStatus(it.toLong()) }
    }

    /**
     * Blocks the caller and asks only for name, size, etag, folderid and modificationdate. The
     * outer catch also catches the SAPIException thrown for a non-2xx reply and any null-body
     * error, and rethrows each one as a new SAPIException whose cause is the original exception.
     */
    override fun getItemsForFolder(folderId: Long?, limit: Long?, offset: Long?): GetMediaWrapper {
        try {
            val data = sapi.getItemsForFolder(
                BaseApiWrapper(
                    MetadataRequest(
                        null,
                        listOf(
                            "name",
                            "size",
                            "etag",
                            "folderid",
                            "modificationdate"
                        )
                    ),
                    null
                ),
                folderId,
                limit,
                offset
            ).execute()

            if (data.isSuccessful) {
                return data.body()!!.data
            }
            throw SAPIException("Data was empty", RuntimeException())
        } catch (e: Exception) {
            throw SAPIException(e.message, e)
        }
    }

    override fun getItemsSharedViaLink(setId: Long): Single<List<Item>> {

        // Unlike getPicOfTheDay it adds no subscribeOn, so its threading comes from the caller or
        // the service's call adapter; a reply with no sets yields an empty list.
        return sapi.getItemsSharedViaLink(setId)
            .map(SharedLinkResponseCheck)
            .map(SharedLinkItemsExtractor)
    }

    override fun getPicOfTheDay(): Single<List<Item>> {
        return sapi.getPicOfTheDay()
            .map(PicOfTheDayResponseCheck)
            .map(PicOfTheDayItemsExtractor)
            .subscribeOn(Schedulers.io())
    }

    override fun getTwins(size: Long, name: String, type: String): Single<List<Long>> {
        return sapi.getTwins(
            size = size,
            name = name,
            type = type
        )
            .map(TwinsResponseCheck)
            .map(TwinsIdsExtractor)
    }

    /**
     * Performs the same lookup as getTwins, but as a GET with query parameters and with its own
     * check and extractor pair.
     */
    override fun getTwinsCompat(size: Long, name: String, type: String): Single<List<Long>> {
        return sapi.getTwinsCompat(
            size = size,
            name = name,
            type = type
        )
            .map(TwinsCompatResponseCheck)
            .map(TwinsCompatIdsExtractor)
    }

    override fun importPicOfTheDay(): Single<List<Item>> {
        return sapi.importPicOfTheDay()
            .map(ImportPicOfTheDayResponseCheck)
            .map(ImportedItemsExtractor)
            .subscribeOn(Schedulers.io())
    }

    // Requests a single item to find out whether any media exists
    override fun hasItems(): Single<Boolean> {
        return sapi.getItems(
            limit = 1,
            body = BaseApiWrapper(
                MediaSapi.FieldRequest(fields = listOf("name"))
            )
        )
            .map(ItemsResponseCheck)
            .map(HasMediaMapper)
            .subscribeOn(Schedulers.io())
    }

    override fun validateItems(itemIds: List<Long>): List<ItemValidationStatus> {
        try {
            val response = sapi.getValidationStatus(
                BaseApiWrapper(
                    ItemValidationStatusWrapper(itemIds.toValidationStatuses()),
                    null
                )
            ).execute()

            // A 2xx reply whose error is null yields the statuses. An error in the body, or a
            // non-2xx status, becomes a SAPIException carrying a code and a message; for a non-2xx
            // status the code is the HTTP status as text, so 404 becomes "404".
            return if (response.isSuccessful) {
                val data = response.body()!!
                if (data.error == null) {
                    data.data.itemsStatus
                } else {
                    val error = data.error
                    throw SAPIException(
                        error.code,
                        error.message,
                    )
                }
            } else {
                throw SAPIException(
                    response.code().toString(),
                    response.errorBody()!!.string(),
                )
            }
        } catch (e: IOException) {
            throw SAPIException(e.message, e)
        }
    }
}
