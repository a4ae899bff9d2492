/*
 * Callback for a completed query, receiving the library, typed results and exception.
 */
package com.altarel.IMP.medialibrary;

import java.util.List;

public interface MediaLibraryFetchListener<T extends MediaEntity2>
{
    void onQueryComplete(MediaLibrary library, MediaQuery query, List<T> results, Exception exception);
}
