/*
 * Watches a path for entry deletions and calls a listener when the deleted name matches the given
 * file name, ignoring case.
 */
package com.gallavio.android;

import android.os.FileObserver;

import com.gallavio.util.StringUtils;

public class FileNameWatcher extends FileObserver {

    private final String fileName;

    private Listener listener;

    public FileNameWatcher(String file, String fileName) {
        super(file, FileObserver.DELETE);
        this.fileName = fileName;
    }

    public void setListener(Listener listener) {
        this.listener = listener;
    }

    @Override
    public void onEvent(int e, String file) {
        if (StringUtils.isBlank(file)) {
            return;
        }
        // The mask check tolerates extra bits in e, so DELETE combined with other flags still
        // matches.
        if(fileName.equalsIgnoreCase(file) && ((e & FileObserver.DELETE) == FileObserver.DELETE)) {
            // Copied to a local so a concurrent setListener cannot null it between the check and
            // the call.
            Listener listener = this.listener;
            if (listener != null) {
                listener.onChanged();
            }
        }
    }

    public interface Listener {
        void onChanged();
    }
}
