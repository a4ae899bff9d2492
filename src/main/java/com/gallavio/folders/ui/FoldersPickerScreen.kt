/*
 * Hosts the folder picker fragment in an activity configured by a serialized
 * FolderPickerConfiguration extra, which supplies message keys for the title and the confirm
 * button. Confirming returns the fragment's current path under RESULT_PATH with RESULT_OK and
 * finishes. Back and the toolbar's up button first let the fragment move up one folder and leave
 * only when it cannot.
 */
package com.gallavio.folders.ui

import android.app.Activity.RESULT_OK
import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.view.MenuItem
import android.widget.Button
import bd.com.robi.mydrive.R
import com.gallavio.androidsync.ViewIds
import com.gallavio.client.controller.Controller
import com.gallavio.client.ui.ScreenContext
import com.gallavio.folders.FolderPath
import com.gallavio.ui.common.BaseActivity
import java.io.Serializable

class FoldersPickerScreen : BaseActivity(), ScreenContext {

    override fun getScreenId(): Controller.ScreenID? {
        return Controller.ScreenID.FOLDERS_PICKER
    }

    override fun getActivity2(): Activity {
        return this
    }

    data class FolderPickerConfiguration(
        val titleKey: String,
        val mainActionKey: String
    ) : Serializable

    /**
     * Read from the intent on every access. It throws IllegalStateException when the extra is
     * missing and ClassCastException when it has another type.
     */
    private val configuration: FolderPickerConfiguration
        get() = (intent?.extras?.getSerializable("EXTRA_CONFIGURATION")
            ?: error("No EXTRA_CONFIGURATION provided to FolderPicker.")) as FolderPickerConfiguration

    /**
     * Looked up on each access; the cast throws if the layout holds no FoldersPickerFragment under
     * that id.
     */
    val pickerFragment: FoldersPickerFragment
        get() = supportFragmentManager.findFragmentById(ViewIds.folders_picker_fragment) as FoldersPickerFragment

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        setContentView(R.layout.act_folders_picker)
        setSupportActionBar(findViewById(ViewIds.toolbar))
        supportActionBar?.setDisplayHomeAsUpEnabled(true)
        supportActionBar?.setDisplayShowHomeEnabled(true)

        // Read once during creation, so a missing configuration fails here before any view text is
        // set.
        val pickerConfiguration = configuration

        val coreMessageResolver = Controller.getInstance().coreServices

        title = coreMessageResolver.lookup(pickerConfiguration.titleKey)

        with(findViewById<Button>(ViewIds.folders_picker_add_button)) {
            text = coreMessageResolver.lookup(pickerConfiguration.mainActionKey)
            setOnClickListener {
                confirmSelection()
            }
        }
    }

    private fun confirmSelection() {
        // Does nothing while the fragment has no state, because the path is null then.
        pickerFragment.getCurrentPath()?.let(this::returnResult)
    }

    override fun onBackPressed() {
        if (pickerFragment.onBackPressed()) {
            return
        }
        super.onBackPressed();
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        return when (item.itemId) {
            android.R.id.home -> {
                // Mirrors onBackPressed, but leaves by calling finish directly instead of the
                // default back handling.
                if (!pickerFragment.onBackPressed()) {
                    finish()
                }
                true
            }

            else -> super.onOptionsItemSelected(item)
        }
    }

    private fun returnResult(folderPath: FolderPath) {
        val intent = Intent()
        // The caller reads the chosen folder back under the key RESULT_PATH.
        intent.putExtra("RESULT_PATH", folderPath)
        setResult(RESULT_OK, intent)
        finish()
    }

    companion object
}
