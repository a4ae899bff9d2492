/*
 * Hosts the shared-folders list in an activity whose toolbar up arrow acts as back, titled through
 * the localized text lookup, and identifies itself through ScreenContext as the folder links
 * screen.
 */
package com.gallavio.folders.ui

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.view.MenuItem

import androidx.appcompat.widget.Toolbar

import bd.com.robi.mydrive.R

import com.gallavio.androidsync.ViewIds
import com.gallavio.client.controller.Controller
import com.gallavio.client.ui.ScreenContext
import com.gallavio.ui.common.BaseActivity

/**
 * Screen listing the shared folders.
 */
class FolderLinksScreen : BaseActivity(), ScreenContext {

    companion object {
        /**
         * Builds an explicit intent for this screen with no extras.
         */
        fun createIntent(context: Context): Intent =
            Intent(context, FolderLinksScreen::class.java)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        setContentView(R.layout.act_folders_links)

        val toolbar = findViewById<Toolbar>(ViewIds.toolbar)
        setSupportActionBar(toolbar)
        // !! throws if no action bar exists; setSupportActionBar above installs one from the
        // toolbar.
        val actionBar = supportActionBar!!
        actionBar.setDisplayHomeAsUpEnabled(true)

        val controller = Controller.getInstance()
        val coreServices = controller.coreServices
        setTitle(coreServices.lookup("shared_folders_title"))
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        // The toolbar up arrow arrives as android.R.id.home and is handled like the back button.
        if (item.itemId == android.R.id.home) {
            onBackPressed()
            return true
        }
        return super.onOptionsItemSelected(item)
    }

    override fun getScreenId(): Controller.ScreenID = Controller.ScreenID.FOLDER_LINKS_SCREEN_ID

    /**
     * Returns this activity for ScreenContext callers.
     */
    override fun getActivity2(): Activity = this
}
