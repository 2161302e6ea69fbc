/*
 * Shows a debug screen in a plain text view, one item per line: app name and version, current
 * community URL, login server, and auth state.
 */
package com.obnerex.community.sdk

import android.os.Bundle
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import com.obnerex.community.app.GlobalServices

/** Shows developers what the app runs with. */
class CommunityDevInfoActivity : AppCompatActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Flag 0 asks for no extra package details; only versionName and longVersionCode are read.
        val info = packageManager.getPackageInfo(packageName, 0)
        setContentView(TextView(this).apply {
            text = listOf(
                "App: ${GlobalServices.facade.appName} ${info.versionName} (${info.longVersionCode})",
                "Community: ${CurrentCommunityUrlManager.getCurrentCommunityUrl()}",
                "Login server: ${GlobalServices.sdkManager().loginServer}",
                "User: ${GlobalServices.userManager.authState}",
            ).joinToString("\n")
        })
    }
}
