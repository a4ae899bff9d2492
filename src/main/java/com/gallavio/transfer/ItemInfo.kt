/*
 * Empty marker interface bounding the info types used by ItemMapper and TransferState.
 */
package com.gallavio.transfer

interface ItemInfo
