/*
 * Gives callers outside this module a TrashRepository backed by the internal implementation.
 */
package com.gallavio.trash.sapi

import com.gallavio.sapi.client.ServiceFactory

fun createTrashRepository(authenticatedRestProvider: ServiceFactory): TrashRepository {
    return TrashRepositoryImpl(authenticatedRestProvider)
}
