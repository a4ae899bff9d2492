/*
 * Supplies FolderItemView instances to code that needs a folder view.
 */
package com.gallavio.client.ui.view;

public interface FolderViewProvider {

    FolderItemView getFolderView();
}
