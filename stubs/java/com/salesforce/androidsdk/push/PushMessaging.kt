/* Stand-in for the sign-in library's push registration: keeps each account's registration state on
 * the device; no push server is contacted. */
package com.salesforce.androidsdk.push

import android.content.Context
import com.salesforce.androidsdk.accounts.UserAccount

object PushMessaging {
    private fun prefs(context: Context) = context.getSharedPreferences("push_registration", Context.MODE_PRIVATE)

    @JvmStatic fun register(context: Context, account: UserAccount) =
        prefs(context).edit().putBoolean(account.userId, true).apply()

    @JvmStatic fun unregister(context: Context, account: UserAccount, isLogout: Boolean) =
        prefs(context).edit().putBoolean(account.userId, false).apply()

    @JvmStatic fun clearRegistrationInfo(context: Context, account: UserAccount) =
        prefs(context).edit().remove(account.userId).apply()
}
