/*
 * Enumerates predefined roles, pairing each constant with its UserRole value.
 */
package com.gallavio.profile.model

import java.io.Serializable

enum class KnownUserRole(val userRole: UserRole) : Serializable {
    NoQuota(UserRole("noquota"))
}
