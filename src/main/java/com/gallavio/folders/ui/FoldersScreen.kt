/*
 * Hosts a folders fragment in an activity, adding it once from the folder id in the launching
 * intent and letting the fragment manager restore it after recreation. On each resume the activity
 * subscribes to the fragment's view-model states on the main thread and sets the window title from
 * the first entry of the current path. Back presses go to the fragment first and reach the
 * activity only when the fragment does not consume them.
 */
package com.gallavio.folders.ui

import android.os.Bundle
import bd.com.robi.mydrive.R
import com.gallavio.android.activities.BaseAndroidActivity
import com.gallavio.client.controller.Controller
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.Disposable

class FoldersScreen : BaseAndroidActivity() {

    companion object {
        const val EXTRA_FOLDER_ID = "EXTRA_FOLDER_ID"
    }

    private fun observeState(fragment: FoldersFragment): Disposable =
        fragment.viewModel.states.observeOn(AndroidSchedulers.mainThread()).subscribe(::render)

    private fun findFoldersFragment(): FoldersFragment? =
        (supportFragmentManager.findFragmentById(R.id.folders_fragment_container) as FoldersFragment?)

    override fun onBackPressed() {
        // Give a chance to the folder fragment to not back out just yet
        val fragment = findFoldersFragment()
        // A missing fragment counts as unhandled, so the activity's default back handling runs.
        val handledBack = fragment?.onBackPressed() ?: false
        if (!handledBack) {
            super.onBackPressed()
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.act_folders_screen)
        supportActionBar?.setDisplayHomeAsUpEnabled(true)

        // After recreation the fragment manager restores the existing fragment, and adding another
        // would put a second one in the container.
        if (savedInstanceState != null) {
            return
        }

        val fragmentTransaction = supportFragmentManager.beginTransaction()
        // The folder id is mandatory, so launching without it fails at once instead of showing an
        // empty screen.
        val folderId = intent?.extras?.getString(EXTRA_FOLDER_ID) ?:
                       throw UnsupportedOperationException("You are using FoldersScreen " +
                                                                   "without a root folder id. Bad developer! Bad developer!")
        fragmentTransaction.add(R.id.folders_fragment_container,
                                FoldersFragment.newInstance(folderId))
        fragmentTransaction.commit()
    }

    override fun onResume() {
        super.onResume()
        findFoldersFragment()?.let {
            disposables.add(observeState(it))
        }
    }

    fun render(modelState: ModelState) {
        // The first path entry is the root, so the title stays on the root folder's name while
        // browsing deeper, and an empty path sets a null title.
        val rootItem = modelState.currentPath.entries.firstOrNull()
        title = rootItem?.name
    }

    override fun getScreenId(): Controller.ScreenID = Controller.ScreenID.FOLDER_SCREEN_ID
}
