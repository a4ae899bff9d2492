/*
 * Sealed root of all the event types, so a when expression over FolderEvent can be exhaustive
 * without an else branch.
 */
package com.gallavio.folders

sealed class FolderEvent
