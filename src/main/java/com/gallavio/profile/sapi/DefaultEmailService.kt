/*
 * Implements EmailService over a ProfileSapi made by the ServiceFactory. Each call sends one
 * request and runs a checker that passes the response wrapper on after throwIfSAPIError. It then
 * maps that wrapper to its Email payload. The e-mail list instead reuses the profile request, and
 * ends empty rather than with an error when the profile holds no list.
 */
package com.gallavio.profile.sapi

import com.gallavio.profile.model.Email
import com.gallavio.profile.model.EmailRequest
import com.gallavio.profile.model.EmailRequestWrapper
import com.gallavio.profile.model.UserProfileWrapper
import com.gallavio.sapi.BaseApiWrapper
import com.gallavio.sapi.client.ServiceFactory
import io.reactivex.Maybe
import io.reactivex.Single

class DefaultEmailService(restProvider: ServiceFactory) : EmailService {

    private val profileSapi = restProvider.createService(ProfileSapi::class.java)

    override fun confirmEmail(token: String) =
        profileSapi.confirmEmail(token)
            .map(ConfirmEmailChecker)
            .map(ConfirmEmailExtractor)

    override fun sendValidationEmail() =
        profileSapi.sendValidationEmail()
            .map(ValidationEmailChecker)
            .map(ValidationEmailExtractor)

    /**
     * flatMapMaybe turns the checked Single into a Maybe, so a null emails field completes without
     * a value.
     */
    override fun getEmails2(): Maybe<List<Email>> = profileSapi.getUserProfile()
        .map(UserProfileEmailChecker)
        .flatMapMaybe { it.extractUserEmails() }

    override fun saveEmail(address: String): Single<Email> =
        profileSapi.saveEmail(BaseApiWrapper(EmailRequestWrapper(EmailRequest(address))))
            .map(SaveEmailChecker)
            .map(SaveEmailExtractor)

    // Completes empty when the profile has no e-mail list
    private fun BaseApiWrapper<UserProfileWrapper>.extractUserEmails(): Maybe<List<Email>> =
        data.user.generic.emails?.let { Maybe.just(it) } ?: Maybe.empty()
}
