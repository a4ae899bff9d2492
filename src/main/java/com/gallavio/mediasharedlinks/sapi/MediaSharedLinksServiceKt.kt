/*
 * Creates the shared-links service, whose implementation's constructor is module-internal.
 */
package com.gallavio.mediasharedlinks.sapi

import com.gallavio.sapi.client.ServiceFactory

fun createMediaSharedLinksService(authenticatedRestProvider: ServiceFactory): MediaSharedLinksService = MediaSharedLinksServiceImpl(authenticatedRestProvider)
