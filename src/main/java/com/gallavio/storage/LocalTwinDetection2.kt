package com.gallavio.storage

/**
 * Provide local item info if a twin is found on device storage.
 */
interface LocalTwinDetection2 {

    /**
     * Detect a twin by using info from given parameters.
     *
     * @param name Twin name
     * @param size Twin size
     * @param mediaType Twin media type
     * @return nullable item info
     */
    fun findTwin(name: String, size: Long, mediaType: String): LocalItemInfo?
}
