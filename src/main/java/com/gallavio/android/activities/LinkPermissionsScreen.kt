package com.gallavio.android.activities

import android.os.Bundle
import bd.com.robi.mydrive.R
import com.gallavio.ui.common.BaseActivity

class LinkPermissionsScreen : BaseActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        setContentView(R.layout.link_permissions_activity)

        supportActionBar?.setDisplayHomeAsUpEnabled(true)

        val fm = supportFragmentManager.beginTransaction()

        // A folder id is required, and its absence fails immediately; the editing flag defaults to
        // false when no extras are present.
        val folderId = intent?.extras?.getString("folderid") ?: throw UnsupportedOperationException("You are using LinkPermissionsScreen without a folder id. That is not good.")
        val editing = intent?.extras?.getBoolean("editing") ?: false
        // The fragment keeps its folder id and editing flag only in its constructor, so one that
        // the fragment manager restores has lost them; it is replaced, not kept or doubled.
        fm.replace(R.id.container, LinkPermissionsFragment(editing, folderId))
        fm.commit()
    }

    /**
     * Up navigation behaves the same as the back button.
     */
    override fun onSupportNavigateUp(): Boolean {
        onBackPressed()
        return true
    }

    companion object
}
