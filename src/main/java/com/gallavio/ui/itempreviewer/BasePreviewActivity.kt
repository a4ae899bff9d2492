package com.gallavio.ui.itempreviewer

import android.content.Context
import android.content.res.Configuration
import android.os.Bundle
import androidx.appcompat.widget.ActionMenuView
import androidx.fragment.app.Fragment
import bd.com.robi.mydrive.R
import com.gallavio.android.activities.ScreenBaseActivity
import com.gallavio.client.ui.Screen

/**
 * Base of the full-screen previews: the layout of the subclass, the Up button in the action bar,
 * and a bottom toolbar that the subclass fills in [setupBottomToolbar] once its preview fragment
 * is in place.
 */
abstract class BasePreviewActivity : ScreenBaseActivity(), Screen {

    /**
     * The fragment that shows the previewed item; it gets the configuration changes when it is a
     * [PreviewMenuHost].
     */
    abstract val previewFragment: Fragment?

    protected abstract val layoutResId: Int

    /**
     * The bottom toolbar of the layout (R.id.bottomtoolbar), set by [setupBottomToolbar].
     */
    protected var bottomToolbar: ActionMenuView? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(layoutResId)
        supportActionBar?.setDisplayHomeAsUpEnabled(true)
    }

    /**
     * The subclass has added its preview fragment in onCreate by now, so the toolbar can take the
     * fragment's items.
     */
    override fun onPostCreate(savedInstanceState: Bundle?) {
        super.onPostCreate(savedInstanceState)
        setupBottomToolbar()
    }

    /**
     * Starts the bottom toolbar empty; subclasses add their items after calling this.
     */
    protected open fun setupBottomToolbar() {
        bottomToolbar = findViewById(R.id.bottomtoolbar)
        bottomToolbar?.menu?.clear()
    }

    override fun onConfigurationChanged(newConfig: Configuration) {
        super.onConfigurationChanged(newConfig)
        (previewFragment as? PreviewMenuHost)?.onConfigChanged()
    }

    override fun getContext(): Context = this

    /**
     * A preview fragment whose menus and tooltips follow the preview screen.
     */
    interface PreviewMenuHost {
        /**
         * The configuration changed: open menus are closed.
         */
        fun onConfigChanged()

        fun showShareTooltip()

        fun hideShareTooltip()

        /**
         * True while the screen must lay its menus out again.
         */
        fun needsRelayout(): Boolean
    }
}
