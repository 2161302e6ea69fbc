/*
 * Adds a developer-info action to the sign-in library's dev action handlers, and turns such
 * handlers into menu items with icons.
 */
package com.obnerex.community.sdk

import android.app.Activity
import android.app.Application
import android.content.Context
import android.content.Intent
import android.content.pm.ApplicationInfo
import androidx.core.content.ContextCompat
import com.obnerex.community.activity.ui.bottomdrawer.MenuItemWithIcon
import com.salesforce.androidsdk.app.SalesforceSDKManager

/** The developer actions of a debuggable build. */
class DevActionManager(private val application: Application) {
    /**
     * True only when the installed app carries the debuggable flag.
     */
    val isDevSupportEnabled get() = application.applicationInfo.flags and ApplicationInfo.FLAG_DEBUGGABLE != 0

    /**
     * Changes and returns the map passed in; a handler already stored under the same title is
     * replaced.
     */
    fun getDevActions(
        activity: Activity,
        handlers: LinkedHashMap<String, SalesforceSDKManager.DevActionHandler>
    ): Map<String, SalesforceSDKManager.DevActionHandler> = handlers.apply {
        put(SHOW_DEV_INFO, SalesforceSDKManager.DevActionHandler {
            activity.startActivity(Intent(activity, CommunityDevInfoActivity::class.java))
        })
    }

    companion object {
        const val SHOW_DEV_INFO = "Show dev info"
    }
}

/**
 * Every item gets the same platform info icon, and selecting an item calls its handler's
 * onSelected.
 */
fun Map<String, SalesforceSDKManager.DevActionHandler>.toMenuItemsWithIcons(context: Context) = map { (title, handler) ->
    MenuItemWithIcon(title, ContextCompat.getDrawable(context, android.R.drawable.ic_menu_info_details), handler::onSelected)
}
