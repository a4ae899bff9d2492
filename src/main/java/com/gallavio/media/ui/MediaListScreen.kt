/*
 * Hosts MediaListFragment in an activity, reading the loader info and optional screen options from
 * the intent extras. It also defines the extra keys shared with the fragment and the serializable
 * options type. newIntent builds the intent that onCreate expects.
 */
package com.gallavio.media.ui

import android.annotation.SuppressLint
import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.view.MenuItem
import bd.com.robi.mydrive.R
import com.gallavio.media.loader.ItemsLoaderInfo
import com.gallavio.ui.common.BaseActivity
import java.io.Serializable

/**
 * The same keys name the activity's intent extras and the fragment's arguments, so both sides must
 * read and write these constants.
 */
internal const val ITEMS_LOADER_EXTRA = "items_loader_extra"
internal const val SCREEN_OPTIONS_EXTRA = "screen_options_extra"

/**
 * Media List Screen.
 *
 *
 */
class MediaListScreen : BaseActivity() {

    @SuppressLint("CommitTransaction")
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_media_list)

        // Looking up by tag keeps a restored fragment from being added a second time after
        // recreation.
        val fragment = supportFragmentManager.findFragmentByTag("MediaListFragment")
        if (fragment == null) {
            // Loader info is required, while missing options fall back to the default with an
            // empty title.
            if (!intent.hasExtra(ITEMS_LOADER_EXTRA)) {
                throw RuntimeException("ItemsLoaderInfo must be present in the Intent extra")
            }
            val itemsLoaderInfo = intent.getSerializableExtra(ITEMS_LOADER_EXTRA) as ItemsLoaderInfo

            val screenOptions = if (!intent.hasExtra(SCREEN_OPTIONS_EXTRA)) {
                MediaListScreenOptions.createDefault()
            } else {
                intent.getSerializableExtra(SCREEN_OPTIONS_EXTRA) as MediaListScreenOptions
            }

            // The tag used here must match the tag used in the lookup above.
            val fragmentTransaction = supportFragmentManager.beginTransaction()
                .add(
                    R.id.media_list_fragment_container,
                    MediaListFragment.newInstance(screenOptions, itemsLoaderInfo),
                    "MediaListFragment"
                )
            fragmentTransaction.commit()
        }
        supportActionBar?.setDisplayHomeAsUpEnabled(true)
    }

    override fun onOptionsItemSelected(item: MenuItem) = when (item.itemId) {
        // The up arrow behaves like back; returning true marks the item as handled.
        android.R.id.home -> {
            onBackPressed()
            true
        }

        else -> super.onOptionsItemSelected(item)
    }

    /**
     * The private constructor forces creation through createDefault or create, and Serializable
     * lets the options travel in Intent extras and Bundles.
     */
    data class MediaListScreenOptions private constructor(
        val title: String
    ): Serializable {

        companion object {
            fun createDefault() = MediaListScreenOptions("")
            fun create(title: String) = MediaListScreenOptions(title)
        }
    }

    companion object IntentBuilder {
        /**
         * @param context the context
         * @return an intent to start the [MediaListScreen]
         */
        fun newIntent(
            context: Context,
            screenOptions: MediaListScreenOptions,
            itemsLoaderInfo: ItemsLoaderInfo
        ): Intent {

            // Puts both extras that onCreate reads; without the loader info extra, onCreate
            // throws.
            return Intent(context, MediaListScreen::class.java)
                .putExtra(ITEMS_LOADER_EXTRA, itemsLoaderInfo)
                .putExtra(SCREEN_OPTIONS_EXTRA, screenOptions)
        }
    }
}
