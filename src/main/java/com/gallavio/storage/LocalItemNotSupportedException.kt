/*
 * An exception type that carries no message or cause.
 */
package com.gallavio.storage

class LocalItemNotSupportedException : Exception()
