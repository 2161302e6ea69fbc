/*
 * Adds a floating developer button to an activity and, on a tap, lists the developer actions in a
 * bottom drawer. A tap hides the button while a menu is open. When the activity reports that no
 * menu opened, the button comes back at once. Otherwise the menu's dismissal is expected to bring
 * it back.
 */
package com.obnerex.community.activity

import android.view.LayoutInflater
import android.view.ViewGroup
import android.widget.RelativeLayout
import androidx.appcompat.app.AppCompatActivity
import com.google.android.material.floatingactionbutton.FloatingActionButton
import com.obnerex.community.R
import com.obnerex.community.activity.ui.bottomdrawer.BottomDrawerMenuFragment
import com.obnerex.community.activity.ui.bottomdrawer.ListedMenuItems
import com.obnerex.community.app.GlobalServices.lazyDevActionManager
import com.obnerex.community.sdk.toMenuItemsWithIcons
import com.salesforce.androidsdk.app.SalesforceSDKManager
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/** Hides the button while the developer menu shows; the menu's dismissal shows it again. */
suspend fun onFabTapped(activity: CommunitiesLoginActivity, fab: FloatingActionButton) = withContext(Dispatchers.Main) {
    // This runs on the main dispatcher because the view may only be changed on the main thread.
    fab.hide()
    // When false comes back, no menu was opened, so no dismissal will show the button again and it
    // is shown here.
    if (!activity.showMenuOptions(fab)) fab.show()
}

/** Adds the developer button at the bottom right of [root]. */
fun AppCompatActivity.addFab(root: RelativeLayout?): FloatingActionButton {
    val fabParams = RelativeLayout.LayoutParams(
        ViewGroup.LayoutParams.WRAP_CONTENT,
        ViewGroup.LayoutParams.WRAP_CONTENT
    )
    fabParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM)
    fabParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT)
    // The arguments are left, top, right and bottom: the right margin uses the native-nav-disabled
    // dimension and the bottom uses the enabled one.
    fabParams.setMargins(
        0,
        0,
        resources.getDimension(R.dimen.fab_bottom_margin_nativeNav_disabled).toInt(),
        resources.getDimension(R.dimen.fab_bottom_margin_nativeNav_enabled).toInt()
    )
    // It is inflated without a parent, so the layout params set below are the only ones the button
    // gets.
    val fabLayout = LayoutInflater.from(this)
        .inflate(R.layout.fab_button, null)
    val fab: FloatingActionButton = fabLayout.findViewById(R.id.community_fab)
    fab.layoutParams = fabParams
    // With a null root the button is still returned but is attached to no view.
    root?.addView(fab)
    return fab
}

/** Shows the developer actions; [onDismiss] runs when their menu closes. False when there are none. */
fun AppCompatActivity.showDevActionsMenu(onDismiss: () -> Unit): Boolean =
    with(lazyDevActionManager.value) {
        val devActions = getDevActions(
            this@showDevActionsMenu,
            LinkedHashMap<String, SalesforceSDKManager.DevActionHandler>()
        )

        val devActionsMenu = devActions.toMenuItemsWithIcons(this@showDevActionsMenu)

        // An empty action list opens no drawer, so [onDismiss] never runs in this case.
        if (devActionsMenu.isEmpty()) {
            return false
        }

        BottomDrawerMenuFragment
            .getInstance(ListedMenuItems(devActionsMenu), onDismiss)
            .show(supportFragmentManager, BottomDrawerMenuFragment::class.simpleName)
        return true
    }
