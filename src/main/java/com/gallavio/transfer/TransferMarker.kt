/*
 * Empty marker interface declaring no members; only its type has meaning.
 */
package com.gallavio.transfer

interface TransferMarker
