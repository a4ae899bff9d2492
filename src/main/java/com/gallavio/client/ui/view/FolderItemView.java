/*
 * Contract for a folder item view that holds a FolderInfo, reports clicks to a ClickAction and can
 * be enabled or disabled.
 */
package com.gallavio.client.ui.view;

import com.gallavio.client.source.FolderInfo;

public interface FolderItemView {

    FolderInfo getFolder();

    void setFolder(FolderInfo folderInfo);

    void setOnClickListener(ClickAction clickAction);

    void setViewEnabled(boolean enabled);
}
