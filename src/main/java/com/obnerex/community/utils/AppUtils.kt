/*
 * Reads the signed-in flag from the shared user manager, and fills a MemoryInfo with the device's
 * current memory state.
 */
package com.obnerex.community.utils

import android.app.ActivityManager
import android.content.Context
import com.obnerex.community.app.GlobalServices

object AppUtils {
    fun isUserLoggedIn() = GlobalServices.userManager.isLoggedIn.value

    fun getAvailableMemory(context: Context): ActivityManager.MemoryInfo = ActivityManager.MemoryInfo().also {
        (context.getSystemService(Context.ACTIVITY_SERVICE) as ActivityManager).getMemoryInfo(it)
    }
}
