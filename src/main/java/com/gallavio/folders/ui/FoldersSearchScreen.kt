/*
 * Hosts the search fragment directly in the content root, passing the folder id from the launching
 * intent as the fragment's argument. A new fragment is added only on first creation, and after
 * recreation the fragment manager restores it. The toolbar's Up button goes through normal back
 * handling, and the activity returns itself as its screen-context activity.
 */
package com.gallavio.folders.ui

import android.os.Bundle
import android.view.MenuItem
import android.app.Activity
import com.gallavio.client.controller.Controller
import com.gallavio.client.ui.ScreenContext
import com.gallavio.ui.common.BaseActivity

class FoldersSearchScreen : BaseActivity(), ScreenContext {

    companion object {
        const val EXTRA_FOLDER_ID = "EXTRA_FOLDER_ID"
    }

    override fun getActivity2(): Activity? {
        return this
    }
    /**
     * A missing id throws IllegalArgumentException, so the screen cannot start without one.
     */
    private fun getFolderId() = intent?.extras?.getString(EXTRA_FOLDER_ID) ?:
                                    throw IllegalArgumentException("FolderSearchScreen is missing mandatory parameter: EXTRA_FOLDER_ID")

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        if (savedInstanceState != null) {
            return
        }

        val folderId = getFolderId()
        val searchFragment = FoldersSearchFragment()
        val args = Bundle().apply {
            putString(EXTRA_FOLDER_ID, folderId)
        }

        searchFragment.arguments = args
        val fragmentTransaction = supportFragmentManager.beginTransaction()
        // The activity inflates no layout of its own; the fragment fills the content root and sets
        // up its own toolbar.
        fragmentTransaction.add(android.R.id.content, searchFragment)
        fragmentTransaction.commit()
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

    override fun getScreenId() = Controller.ScreenID.FOLDERS_SEARCH_SCREEN
}
