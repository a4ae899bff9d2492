package app.navigation

import android.content.Intent
import com.gallavio.client.controller.Controller

/**
 * Navigation requests as data, one subclass per kind, so a handler can match them exhaustively
 * with `when`.
 */
sealed class NavAction {
    /** Shows the screen identified by [screenId], with optional [params]. */
    data class ShowScreen(
        val screenId: Controller.ScreenID,
        val params: Map<String, Any>? = null,
    ) : NavAction()

    /** Starts [intent] as an activity. */
    data class StartActivity(val intent: Intent) : NavAction()
}
