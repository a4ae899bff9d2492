/*
 * Declares the Retrofit endpoints of the profile API. Each method maps to one HTTP call and
 * returns a Single, mostly of a BaseApiWrapper envelope that callers check and then unwrap.
 */
package com.gallavio.profile.sapi

import com.gallavio.profile.model.EmailRequestWrapper
import com.gallavio.profile.model.EmailWrapper
import com.gallavio.profile.model.GetChangesWrapper
import com.gallavio.profile.model.PropertiesRequestWrapper
import com.gallavio.profile.model.PropertiesWrapper
import com.gallavio.profile.model.UserProfileWrapper
import com.gallavio.sapi.BaseApiWrapper
import io.reactivex.Single
import retrofit2.http.Body
import retrofit2.http.GET
import retrofit2.http.POST
import retrofit2.http.Query

interface ProfileSapi {

    @GET("/sapi/profile?action=get")
    fun getUserProfile(): Single<BaseApiWrapper<UserProfileWrapper>>

    @POST("/sapi/profile/properties?action=get")
    fun getProperties(@Body body: BaseApiWrapper<PropertiesRequestWrapper>): Single<BaseApiWrapper<PropertiesWrapper>>

    /**
     * The token is sent in the query string, next to the action parameter already written into the
     * path.
     */
    @POST("/sapi/profile/email?action=confirm")
    fun confirmEmail(@Query("token") token: String): Single<BaseApiWrapper<EmailWrapper>>

    @POST("/sapi/profile/email?action=validate")
    fun sendValidationEmail(): Single<BaseApiWrapper<EmailWrapper>>

    @POST("/sapi/profile/email?action=save")
    fun saveEmail(@Body body: BaseApiWrapper<EmailRequestWrapper>): Single<BaseApiWrapper<EmailWrapper>>

    /**
     * Retrofit resolves paths without a leading slash against the base URL's own path, unlike the
     * absolute paths above. This call returns the raw body unparsed.
     */
    @POST("sapi/profile/terms?action=accept")
    fun acceptTermsAndConditions(): Single<okhttp3.ResponseBody>

    @GET("sapi/profile/changes?action=get")
    fun getChanges(
        @Query("from") from: Long,
        @Query("type") type: String,
        @Query("origin") origin: String
    ): Single<BaseApiWrapper<GetChangesWrapper>>
}
