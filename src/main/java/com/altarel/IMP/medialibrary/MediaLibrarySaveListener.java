/*
 * Callback invoked after a media library save, with any error.
 */
package com.altarel.IMP.medialibrary;

public interface MediaLibrarySaveListener
{
    void mediaLibraryDidSave(MediaLibrary mediaLibrary, Exception error);
}
