/*
 * Shows the device-backup selection fragment and asks for the storage permission group each time
 * onCreate runs, recreation included. Back presses go to the fragment and then to the default
 * handling. After any permission result, the storage group is checked again and a warning may be
 * shown. Both permission calls build a fresh requester with PermissionEventMapper attached.
 */
package com.gallavio.android.activities

import android.app.Activity
import android.os.Bundle
import bd.com.robi.mydrive.R
import com.gallavio.android.fragments.SelectDeviceBackupFragment
import com.gallavio.android.permissions.core.PermissionManager
import com.gallavio.client.controller.Controller
import com.gallavio.client.ui.ScreenContext
import com.gallavio.ui.common.BaseActivity

class SelectDeviceBackupScreen : BaseActivity(), ScreenContext {
    private var fragment: SelectDeviceBackupFragment? = null

    /**
     * The fragment is only notified. Its result is ignored, and super.onBackPressed always runs
     * afterwards.
     */
    override fun onBackPressed() {
        fragment?.onBackPressed()

        super.onBackPressed()
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        setContentView(R.layout.activity_select_device_backup)

        supportActionBar?.setDisplayHomeAsUpEnabled(true)

        val fm = supportFragmentManager
        val ft = fm.beginTransaction()
        // Reuses a fragment restored into the container, otherwise adds a new one in the same
        // transaction. The commit runs in both cases.
        fragment = fm.findFragmentById(R.id.select_device_backup_fragment_container) as? SelectDeviceBackupFragment
            ?: SelectDeviceBackupFragment().also {
                ft.add(R.id.select_device_backup_fragment_container, it)
            }

        ft.commit()

        // The Boolean result is discarded here.
        requestStoragePermission()
    }


    override fun onSupportNavigateUp(): Boolean {
        onBackPressed()

        return true
    }

    override fun getScreenId(): Controller.ScreenID {
        return Controller.ScreenID.SELECT_DEVICE_BACKUP_SCREEN_ID
    }

    override fun getActivity2(): Activity {
        return this
    }

    /**
     * Runs for every request code, not only the storage request. It re-checks the storage group
     * and warns when it is still missing.
     */
    override fun onRequestPermissionsResult(
        requestCode: Int,
        permissions: Array<out String>,
        grantResults: IntArray
    ) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)

        PermissionManager.PermissionRequester.create(this)
            .apply { withEvents(PermissionEventMapper()) }
            .checkAndWarn("android.permission-group.STORAGE")
    }

    /**
     * Returns whatever requestWithRationale reports for the storage group.
     */
    private fun requestStoragePermission(): Boolean {
        return PermissionManager.PermissionRequester.create(this)
            .apply { withEvents(PermissionEventMapper()) }
            .requestWithRationale("android.permission-group.STORAGE")
    }
}
