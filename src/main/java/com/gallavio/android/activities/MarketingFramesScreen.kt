/*
 * Hosts one marketing fragment and decides between letting it handle back presses and closing the
 * screen. A new fragment has prepare called before it is added. A fragment restored from saved
 * state is reused without prepare. Every close path logs the exit event through the fragment
 * before the default back behaviour runs.
 */
package com.gallavio.android.activities

import android.app.Activity
import android.os.Bundle
import bd.com.robi.mydrive.R
import com.gallavio.android.fragments.MarketingFramesFragment
import com.gallavio.client.controller.Controller
import com.gallavio.client.ui.ScreenContext
import com.gallavio.ui.common.BaseActivity

class MarketingFramesScreen : BaseActivity(), ScreenContext {

    private var fragment: BaseMarketingFragment? = null


    private fun createFragment(): BaseMarketingFragment {
        return MarketingFramesFragment()
    }

    /**
     * Logs the exit first, while the fragment reference is still set, then falls back to the
     * default back behaviour.
     */
    private fun close() {
        fragment?.logExit()
        super.onBackPressed()
    }


    override fun onBackPressed() {
        // The fragment may consume the back press; otherwise the screen is closed
        if (fragment?.onBackPressed() != true) {
            close()
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {

        super.onCreate(savedInstanceState)

        setContentView(R.layout.activity_marketing_frames)

        supportActionBar?.setDisplayHomeAsUpEnabled(true)

        val fm = supportFragmentManager
        // The transaction is opened before the lookup and committed even when nothing was added.
        val ft = fm.beginTransaction()

        fragment = fm.findFragmentById(R.id.marketing_frames_fragment_container) as? BaseMarketingFragment
        if (fragment == null) {
            fragment = createFragment()
            fragment?.apply {
                // Prepared before it is attached, and only for a freshly created fragment.
                prepare()
                ft.add(R.id.marketing_frames_fragment_container, this)
            }
        }

        ft.commit()

    }

    /**
     * Up skips the fragment's own back handling and closes at once.
     */
    override fun onSupportNavigateUp(): Boolean {
        close()
        return true
    }

    override fun getScreenId(): Controller.ScreenID {
        return Controller.ScreenID.MARKETING_FRAMES_SCREEN_ID
    }

    override fun getActivity2(): Activity {
        return this
    }

}
