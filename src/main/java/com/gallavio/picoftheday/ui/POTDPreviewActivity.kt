/*
 * Hosts LocalPOTDPreviewFragment in the preview layout and routes both toolbar and bottom-menu
 * clicks to it. On a recreated activity, onCreate reuses the fragment found by its tag; otherwise
 * it adds a new one. It then listens on the main thread for feature-usage ids. Ids 2 and 3 set
 * needsRefresh, which onResume consumes through hideSystemUi to show the rating prompt once.
 */
package com.gallavio.picoftheday.ui

import android.os.Bundle
import android.view.MenuItem
import bd.com.robi.mydrive.R
import com.gallavio.android.RatingPrompter
import com.gallavio.client.controller.Controller
import com.gallavio.picoftheday.FeatureUsageObserver
import com.gallavio.ui.itempreviewer.BasePreviewActivity
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.schedulers.Schedulers
import java.lang.ref.WeakReference

class POTDPreviewActivity : BasePreviewActivity() {

    /**
     * Set in onCreate to the tagged fragment or a new one; it is null only before that.
     */
    override var previewFragment: LocalPOTDPreviewFragment? = null

    /**
     * Set by feature ids 2 and 3 and cleared once the deferred rating prompt has run.
     */
    private var needsRefresh = false

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // The also block assigns the lookup result before the null check, so a fragment restored
        // by the framework is kept and not added a second time.
        if (supportFragmentManager
                        .findFragmentByTag(LOCAL_POTD_FRAGMENT_TAG)
                        .also { previewFragment = it as LocalPOTDPreviewFragment? } == null) {
            previewFragment = LocalPOTDPreviewFragment()
            supportFragmentManager
                    .beginTransaction()
                    .add(R.id.preview_fragment_container, previewFragment!!, LOCAL_POTD_FRAGMENT_TAG)
                    .commit()
        }

        // The observable is subscribed on io, while handleFeatureUsage runs on the main thread,
        // where RatingPrompter is created.
        lifecycleSubscriptions.add(
                FeatureUsageObserver.observable
                        .getObservable()
                        .subscribeOn(Schedulers.io())
                        .observeOn(AndroidSchedulers.mainThread())
                        .subscribe { featureUsedId -> handleFeatureUsage(featureUsedId) }
        )
    }

    // 1 prompts for a rating right away, 2 and 3 defer the prompt to the next resume
    private fun handleFeatureUsage(featureUsedId: Int) {
        when (featureUsedId) {
            2 -> needsRefresh = true
            3 -> needsRefresh = true
            1 -> RatingPrompter(this).checkRatingPrompt()
        }
    }

    /**
     * Shows the deferred rating prompt only if needsRefresh is set, then clears the flag so later
     * resumes do nothing until a new feature id arrives.
     */
    private fun hideSystemUi() {
        if (needsRefresh) {
            RatingPrompter(this).checkRatingPrompt()
            needsRefresh = false
        }
    }

    override fun setupBottomToolbar() {
        super.setupBottomToolbar()

        // Assumes the base class has already created bottomToolbar; the fragment adds its
        // bottom-menu items before listeners are attached to every item in the menu.
        val menu = bottomToolbar!!.menu
        previewFragment?.inflateBottomMenu(menu, menuInflater)

        // The weak reference keeps the listener from holding the fragment; once the fragment is
        // collected, clicks return false.
        val fragmentWeakReference = WeakReference<LocalPOTDPreviewFragment?>(previewFragment)
        val menuItemClickListener = BottomMenuClickListener(fragmentWeakReference)
        (0 until menu.size())
                .map { menu.getItem(it) }
                .forEach { it.setOnMenuItemClickListener(menuItemClickListener) }
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        val fragment = previewFragment
        // The fragment handles items first; only items it returns false for reach the home
        // handling and super.
        return if (fragment != null && fragment.onOptionsItemSelected(item)) {
            true
        } else when (item.itemId) {
            android.R.id.home -> {
                onBackPressed()
                true
            }
            else -> super.onOptionsItemSelected(item)
        }
    }

    override fun onResume() {
        super.onResume()
        hideSystemUi()
    }

    override val layoutResId: Int
        get() = R.layout.act_preview_pic_of_the_day

    override fun getScreenId(): Controller.ScreenID {
        return Controller.ScreenID.POTD_PREVIEW_SCREEN_ID
    }

    private class BottomMenuClickListener(private val fragmentWeakReference: WeakReference<LocalPOTDPreviewFragment?>) : MenuItem.OnMenuItemClickListener {
        override fun onMenuItemClick(item: MenuItem): Boolean {
            return fragmentWeakReference.get()?.onOptionsItemSelected(item) ?: false
        }

    }

    companion object {
        private const val LOCAL_POTD_FRAGMENT_TAG = "LOCAL_POTD_FRAGMENT_TAG"
    }
}
