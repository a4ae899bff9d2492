/*
 * Callback that receives a file, its originating screen and a subscriptions flag.
 */
package com.gallavio.client.ui;

import java.io.File;

public interface FileActionListener {
    void onFileAction(File file, ScreenContext screenContext, boolean allowsToShowSubscriptions);
}
