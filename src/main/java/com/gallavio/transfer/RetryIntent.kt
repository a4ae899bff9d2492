/*
 * Field-less singleton TransferViewIntent recognized purely by its type.
 */
package com.gallavio.transfer

object RetryIntent : TransferViewIntent
