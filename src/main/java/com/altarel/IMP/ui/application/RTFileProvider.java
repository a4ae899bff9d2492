package com.altarel.IMP.ui.application;

import androidx.core.content.FileProvider;

/**
 * The FileProvider of the package's ".RTFileProvider" authority, through which stories are shared;
 * one FileProvider class serves one authority, so the app's own authority has the library's class.
 */
public class RTFileProvider extends FileProvider {
}
