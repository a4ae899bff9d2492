/*
 * Maps a screen name to a ScreenID plus a Bundle of arguments for that screen. The names folders,
 * albums and sharing all open the home screen and differ only in the widget ID stored under
 * EXTRA_WIDGET_ID. Two account names open the account settings screen with a different TABID. Any
 * unknown name yields UNDEFINED_SCREEN_ID.
 */
package com.gallavio.client.engine

import android.os.Bundle
import com.gallavio.client.controller.Controller.ScreenID
import com.gallavio.client.controller.MainScreenController
import com.gallavio.functional.ValueSupplier
import com.gallavio.util.Pair

class ScreenRouter {
    companion object {
        /**
         * JvmOverloads lets Java callers leave out the supplier and get the default one, which
         * makes a new Bundle on every call.
         */
        @JvmStatic
        @JvmOverloads
        fun resolve(screenName: String,
                    bundleSupplier: ValueSupplier<Bundle?> = DefaultBundleSupplier): Pair<ScreenID, Bundle?> {
            // The supplier may return null; each put is then skipped through ?., and the returned
            // Pair carries a null Bundle.
            val bundle: Bundle? = bundleSupplier.get()
            // Matching is exact and case-sensitive, so "Albums" falls to the else branch.
            val screenID: ScreenID = when (screenName) {
                "folders" -> {
                    bundle?.putSerializable(
                        "EXTRA_WIDGET_ID",
                        MainScreenController.WidgetId.FOLDERS_WIDGET
                    )
                    ScreenID.HOME_SCREEN_ID
                }

                "myconnections" -> ScreenID.MY_CONNECTIONS_SCREEN_ID
                "albums" -> {
                    bundle?.putSerializable(
                        "EXTRA_WIDGET_ID",
                        MainScreenController.WidgetId.ALBUM_WIDGET
                    )
                    ScreenID.HOME_SCREEN_ID
                }

                "sharing" -> {
                    bundle?.putSerializable(
                        "EXTRA_WIDGET_ID",
                        MainScreenController.WidgetId.SHARE_WIDGET
                    )
                    ScreenID.HOME_SCREEN_ID
                }

                "family" -> ScreenID.FAMILY_SCREEN
                "account-my-subscription" -> {
                    // account-my-subscription selects tab 1 and account-personal-info selects tab
                    // 0 of the same screen.
                    bundle?.putInt("TABID", 1)
                    ScreenID.ACCOUNT_SETTINGS_SCREEN_ID
                }

                "account-personal-info" -> {
                    bundle?.putInt("TABID", 0)
                    ScreenID.ACCOUNT_SETTINGS_SCREEN_ID
                }

                "tv-panel" -> ScreenID.TV_PANEL_SCREEN_ID
                "settings-upload" -> ScreenID.WATCHFOLDER_SELECTION_SCREEN_ID

                "plan-subscription" -> ScreenID.CHOOSE_SUBSCRIPTION_SCREEN_ID
                "freeup-space" -> ScreenID.EXPAND_PHONE_SCREEN_ID
                "backup-status" -> ScreenID.SECURE_STUFF_SCREEN_ID
                "promoted-plan" -> ScreenID.PROMOTED_PLAN_SCREEN_ID
                else -> ScreenID.UNDEFINED_SCREEN_ID
            }
            // The bundle is returned even for screens that add no extras, in which case it is
            // empty.
            return Pair(screenID, bundle)
        }
    }
}
