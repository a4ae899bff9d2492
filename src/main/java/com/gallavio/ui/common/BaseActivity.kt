package com.gallavio.ui.common

import android.os.Bundle
import androidx.appcompat.app.AppCompatActivity
import com.gallavio.android.AppInitializer
import com.gallavio.android.activities.AndroidDisplayManager

/**
 * Base of the app's AppCompat screens: it tells the display manager while the screen is open and
 * while it is in the foreground, as the other screens of the app do.
 */
abstract class BaseActivity : AppCompatActivity() {

    /**
     * Null while the controller is not created yet.
     */
    private val displayManager: AndroidDisplayManager?
        get() = AppInitializer.getInstanceForContext(this).currentActivity

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        displayManager?.trackActivity(this)
    }

    override fun onResume() {
        super.onResume()
        displayManager?.registerActivity(this)
    }

    override fun onPause() {
        displayManager?.unregisterActivity(this)
        super.onPause()
    }

    override fun onDestroy() {
        displayManager?.untrackActivity(this)
        super.onDestroy()
    }
}
