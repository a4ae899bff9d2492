/*
 * Hosts a single ManualBackupFragment in its container and passes system back, the Up arrow and
 * the home menu item on to that fragment. It reports its screen ID through ScreenContext.
 */
package com.gallavio.android.activities

import android.app.Activity
import android.os.Bundle
import android.view.MenuItem
import bd.com.robi.mydrive.R
import com.gallavio.android.fragments.ManualBackupFragment
import com.gallavio.client.controller.Controller
import com.gallavio.client.ui.ScreenContext
import com.gallavio.ui.common.BaseActivity

class ManualBackupActivity : BaseActivity(), ScreenContext {
    private var fragment: ManualBackupFragment? = null

    /**
     * Back is delegated wholly to the fragment, and super.onBackPressed is not called here, so
     * leaving the screen is up to the fragment. With no fragment the press does nothing.
     */
    override fun onBackPressed() {
        fragment?.onBackPressed()
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        setContentView(R.layout.act_manual_backup)

        supportActionBar?.setDisplayHomeAsUpEnabled(true)
        supportActionBar?.setHomeButtonEnabled(true)

        val fm = supportFragmentManager
        // A new fragment is added only when none was restored into the container, so the field
        // always points at the instance on screen.
        fragment = fm.findFragmentById(R.id.manual_backup_fragment_container) as? ManualBackupFragment
        if (fragment == null) {
            val ft = fm.beginTransaction()
            fragment = ManualBackupFragment()
            ft.add(R.id.manual_backup_fragment_container, fragment!!)
            ft.commit()
        }
    }

    /**
     * Up and the home item share one path with system back, so the fragment sees every exit
     * attempt.
     */
    override fun onSupportNavigateUp(): Boolean {
        onBackPressed()
        return true
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        return when (item.itemId) {
            android.R.id.home -> {
                onBackPressed()
                true
            }
            else -> super.onOptionsItemSelected(item)
        }
    }

    override fun getScreenId(): Controller.ScreenID = Controller.ScreenID.MANUAL_BACKUP_SCREEN_ID

    /**
     * ScreenContext hands out this activity as its platform Activity.
     */
    override fun getActivity2(): android.app.Activity = this

    companion object
}
