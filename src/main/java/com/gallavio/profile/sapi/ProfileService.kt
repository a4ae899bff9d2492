/*
 * Contract for reading profile data as RxJava Singles: either named properties or the whole user
 * profile.
 */
package com.gallavio.profile.sapi

import com.gallavio.profile.model.PropertiesWrapper
import com.gallavio.profile.model.UserProfile
import io.reactivex.Single

interface ProfileService {
    fun getProperties(properties: List<String>): Single<PropertiesWrapper>
    fun getUserProfile(): Single<UserProfile>
}
