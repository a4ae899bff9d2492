/*
 * Holds a fixed array of external-storage permission names that other code can use when checking
 * or requesting permissions.
 */
package com.altarel.IMP.ui.application;

import android.Manifest;

public final class MinimumPermissionsValidationActivity
{
    // Constants
    public static final String[] S_PERMISSIONS = { Manifest.permission.WRITE_EXTERNAL_STORAGE,
                                                   Manifest.permission.READ_EXTERNAL_STORAGE,
                                                   Manifest.permission.WRITE_EXTERNAL_STORAGE };
}
