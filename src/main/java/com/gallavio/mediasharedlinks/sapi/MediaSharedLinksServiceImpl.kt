/*
 * Calls the shared-links server endpoints and turns their replies into results a caller can use. A
 * listing reply is first checked for a server error and then turned into a list that keeps the
 * paging cursor. A delete reply's raw body is checked for an error and then dropped, so only
 * success or failure remains. The three steps are stateless singleton functions shared by every
 * call.
 */
package com.gallavio.mediasharedlinks.sapi

import com.gallavio.mediasharedlinks.model.MediaSharedLink
import com.gallavio.sapi.BaseApiWrapper
import com.gallavio.sapi.client.ServiceFactory
import com.gallavio.sapi.net.throwIfSAPIError
import com.gallavio.sapi.net.throwIfSapiError
import io.reactivex.Completable
import io.reactivex.Single
import io.reactivex.functions.Function
import okhttp3.ResponseBody

class MediaSharedLinksServiceImpl internal constructor(
        authenticatedRestProvider: ServiceFactory
) : MediaSharedLinksService {

    private var mediaSharedLinksSapi: MediaSharedLinksSapi =
            authenticatedRestProvider.createService(MediaSharedLinksSapi::class.java)

    /**
     * A server error thrown by the check fails the Single before the cursor list is built.
     */
    override fun getMediaSharedLinks(limit: Int, cursor: String?): Single<List<MediaSharedLink>> {
        return mediaSharedLinksSapi
                .getMediaLinks(limit, cursor)
                .map(GetLinksResponseChecker)
                .map(CursorListMapper)
    }

    /**
     * The ids are wrapped twice, in the request type and the shared envelope, before posting.
     */
    override fun deleteLinks(linkIds: List<Long>): Completable {
        return mediaSharedLinksSapi
                .deleteMediaLinks(BaseApiWrapper(DeleteMediaLinksRequest(linkIds)))
                .map(DeleteResponseChecker)
                .ignoreElement()
    }

    private object GetLinksResponseChecker : Function<BaseApiWrapper<MediaGetLinksResponse>, BaseApiWrapper<MediaGetLinksResponse>> {

        override fun apply(it: BaseApiWrapper<MediaGetLinksResponse>): BaseApiWrapper<MediaGetLinksResponse> {
            it.throwIfSAPIError()
            return it
        }
    }

    private object CursorListMapper : Function<BaseApiWrapper<MediaGetLinksResponse>, List<MediaSharedLink>> {

        override fun apply(it: BaseApiWrapper<MediaGetLinksResponse>): List<MediaSharedLink> {
            return it.data.createCursorList()
        }
    }

    private object DeleteResponseChecker: Function<ResponseBody, ResponseBody> {

        override fun apply(it: ResponseBody): ResponseBody {
            it.throwIfSapiError()
            return it
        }
    }

}
