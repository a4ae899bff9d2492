/*
 * Field-less singleton TransferViewIntent, compared only by identity when handled.
 */
package com.gallavio.transfer

object ForcePlayIntent : TransferViewIntent
