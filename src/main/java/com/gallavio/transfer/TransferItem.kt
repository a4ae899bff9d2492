/*
 * Empty marker interface bounding the item types that transfer events carry.
 */
package com.gallavio.transfer

interface TransferItem
