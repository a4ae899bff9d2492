/*
 * Wraps the profile REST service: each call maps the raw response through a checker that throws on
 * a server error, so RxJava turns that into onError.
 */
package app.profile

import com.gallavio.profile.model.UserProfileWrapper
import com.gallavio.profile.sapi.ProfileSapi
import com.gallavio.sapi.BaseApiWrapper
import com.gallavio.sapi.SAPIException
import com.gallavio.sapi.client.ServiceFactory
import com.gallavio.sapi.net.throwIfSAPIError
import com.gallavio.sapi.net.throwIfSapiError
import io.reactivex.Completable
import io.reactivex.Single
import io.reactivex.functions.Function
import okhttp3.ResponseBody
import java.io.IOException

class ProfileServiceImpl(restProvider: ServiceFactory) : ProfileService {
    private val profileSapi = restProvider.createService(ProfileSapi::class.java)

    /**
     * Only success or failure survives; the checked body is dropped.
     */
    override fun acceptTermsAndConditions(): Completable =
        profileSapi.acceptTermsAndConditions()
            .map(CheckResponseFunction)
            .ignoreElement()

    override fun hasAcceptedTerms(): Single<Boolean> =
        profileSapi.getUserProfile().map(AcceptedTermsFunction)

    /**
     * Returns the body unchanged after the check; a thrown SAPIException or IOException ends the
     * stream with that error.
     */
    private object CheckResponseFunction : Function<ResponseBody, ResponseBody> {
        @Throws(SAPIException::class, IOException::class)
        override fun apply(response: ResponseBody) = response.also {
            response.throwIfSapiError()
        }
    }

    /**
     * After the error check, reads the acceptance flag from the nested user data.
     */
    private object AcceptedTermsFunction : Function<BaseApiWrapper<UserProfileWrapper>, Boolean> {
        @Throws(SAPIException::class)
        override fun apply(response: BaseApiWrapper<UserProfileWrapper>) = response.also {
            response.throwIfSAPIError()
        }.data.user.generic.acceptedtermsandconditions
    }
}
