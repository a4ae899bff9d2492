/*
 * A FolderEvent case with no payload; every use shares one object instance.
 */
package com.gallavio.folders

object BackPressed : FolderEvent()
