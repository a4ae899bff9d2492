/*
 * Hosts the shared-links list layout in an activity with an up arrow in the action bar. Other code
 * launches it through createIntent, and pressing the up arrow behaves like the back button.
 */
package com.gallavio.mediasharedlinks.ui

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.view.MenuItem
import bd.com.robi.mydrive.R
import com.gallavio.ui.common.BaseActivity

class MediaSharedLinksScreen : BaseActivity() {

    companion object {
        fun createIntent(context: Context): Intent {
            return Intent(context, MediaSharedLinksScreen::class.java)
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        setContentView(R.layout.act_media_shared_links)

        supportActionBar?.setDisplayHomeAsUpEnabled(true)
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {

        return when (item.itemId) {
            // Handling home as back returns to whichever screen is below in the back stack rather
            // than to a declared parent.
            android.R.id.home -> {
                onBackPressed()
                true
            }
            else -> super.onOptionsItemSelected(item)
        }
    }

}
