/*
 * Describes what a transfer view shows. Idle is a single object with no content, and every other
 * state is an ItemState carrying texts and the current item's name, size, media type and thumbnail
 * path. The subclasses differ in kind and in whether they carry a subtitle. The ItemState base
 * gives all of them one value equality that includes the concrete class. Running extends that
 * equality with its progress, so a view can tell a new progress value from a repeated state.
 */
package com.gallavio.transfer

import com.gallavio.util.Progress

/**
 * What a transfer view shows for a TransferState: nothing while idle, otherwise a title, an
 * optional subtitle and details line, and the item being transferred. Only Running carries
 * progress.
 */
sealed class TransferViewState : TransferMarker {

    /**
     * A single object, so every idle state is the same instance and equal only to itself.
     */
    object Idle : TransferViewState()

    /**
     * A state about the current item. Two states are equal when they are of the same kind and
     * show the same texts and item.
     */
    abstract class ItemState(
        val title: String,
        val subtitle: String?,
        val details: String?,
        val fileName: String?,
        val fileSize: Long?,
        val mediaType: String?,
        val thumbnailPath: String?,
    ) : TransferViewState() {

        /**
         * The javaClass check keeps kinds apart: a Pending and a Validating built with the same
         * title, details and item are not equal, although every compared field matches.
         */
        override fun equals(other: Any?): Boolean =
            other is ItemState && other.javaClass == javaClass &&
                    other.title == title && other.subtitle == subtitle && other.details == details &&
                    other.fileName == fileName && other.fileSize == fileSize &&
                    other.mediaType == mediaType && other.thumbnailPath == thumbnailPath

        /**
         * Hashes the same values that equals compares, the class included, so equal states always
         * hash alike.
         */
        override fun hashCode(): Int =
            listOf(javaClass, title, subtitle, details, fileName, fileSize, mediaType, thumbnailPath).hashCode()

        /**
         * Prints only the title, details and file name, so states that differ in subtitle, size,
         * media type or thumbnail print the same.
         */
        override fun toString(): String = "${javaClass.simpleName}(title=$title, details=$details, fileName=$fileName)"
    }

    /**
     * Pending, Running and Validating always pass a null subtitle.
     */
    class Pending(mainMessage: String, details: String?, itemName: String?, itemSize: Long?, mediaType: String?, thumbnail: String?) :
        ItemState(mainMessage, null, details, itemName, itemSize, mediaType, thumbnail)

    /**
     * The only state with a progress value, which may be null.
     */
    class Running(mainMessage: String, details: String?, itemName: String?, itemSize: Long?, val progress: Progress?, mediaType: String?, thumbnail: String?) :
        ItemState(mainMessage, null, details, itemName, itemSize, mediaType, thumbnail) {

        /**
         * The cast cannot fail, because super.equals has already required other to be of this
         * exact class; two Running states that differ only in progress are unequal.
         */
        override fun equals(other: Any?): Boolean = super.equals(other) && (other as Running).progress == progress

        /**
         * Adds the progress to the base hash, with 0 for a null progress, so it stays consistent
         * with equals.
         */
        override fun hashCode(): Int = 31 * super.hashCode() + (progress?.hashCode() ?: 0)
    }

    class Validating(mainMessage: String, details: String?, itemName: String?, itemSize: Long?, mediaType: String?, thumbnail: String?) :
        ItemState(mainMessage, null, details, itemName, itemSize, mediaType, thumbnail)

    /**
     * Failed and the states after it take a non-null subMessage, which becomes the subtitle.
     */
    class Failed(mainMessage: String, subMessage: String, details: String?, itemName: String?, itemSize: Long?, mediaType: String?, thumbnail: String?) :
        ItemState(mainMessage, subMessage, details, itemName, itemSize, mediaType, thumbnail)

    class TermsAndConditionsNotAccepted(mainMessage: String, subMessage: String, details: String?, itemName: String?, itemSize: Long?, mediaType: String?, thumbnail: String?) :
        ItemState(mainMessage, subMessage, details, itemName, itemSize, mediaType, thumbnail)

    class MandatoryEmailNotSet(mainMessage: String, subMessage: String, details: String?, itemName: String?, itemSize: Long?, mediaType: String?, thumbnail: String?) :
        ItemState(mainMessage, subMessage, details, itemName, itemSize, mediaType, thumbnail)

    class NoConnection(mainMessage: String, subMessage: String, details: String?, itemName: String?, itemSize: Long?, mediaType: String?, thumbnail: String?) :
        ItemState(mainMessage, subMessage, details, itemName, itemSize, mediaType, thumbnail)

    class Roaming(mainMessage: String, subMessage: String, details: String?, itemName: String?, itemSize: Long?, mediaType: String?, thumbnail: String?) :
        ItemState(mainMessage, subMessage, details, itemName, itemSize, mediaType, thumbnail)

    class NeedWifi(mainMessage: String, subMessage: String, details: String?, itemName: String?, itemSize: Long?, mediaType: String?, thumbnail: String?) :
        ItemState(mainMessage, subMessage, details, itemName, itemSize, mediaType, thumbnail)

    class NeedStorage(mainMessage: String, subMessage: String, details: String?, itemName: String?, itemSize: Long?, mediaType: String?, thumbnail: String?) :
        ItemState(mainMessage, subMessage, details, itemName, itemSize, mediaType, thumbnail)

    class NeedStorageNoUpgrade(mainMessage: String, subMessage: String, details: String?, itemName: String?, itemSize: Long?, mediaType: String?, thumbnail: String?) :
        ItemState(mainMessage, subMessage, details, itemName, itemSize, mediaType, thumbnail)

    class Paused(mainMessage: String, subMessage: String, details: String?, itemName: String?, itemSize: Long?, mediaType: String?, thumbnail: String?) :
        ItemState(mainMessage, subMessage, details, itemName, itemSize, mediaType, thumbnail)

    class AutoPaused(mainMessage: String, subMessage: String, details: String?, itemName: String?, itemSize: Long?, mediaType: String?, thumbnail: String?) :
        ItemState(mainMessage, subMessage, details, itemName, itemSize, mediaType, thumbnail)
}
