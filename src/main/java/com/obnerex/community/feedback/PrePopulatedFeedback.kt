/*
 * Assembles a feedback message: a recipient, a timestamped subject, optional logs and a plain-text
 * body. The body combines the user's selected issues, free-form comment and contact consent with
 * user, device and build context. Guest users have no account, so their email, id and org read
 * "Guest". For logged-in users these values come from a UserAccount built from the user's stored
 * bundle. The subject is fixed when the object is created, while body() rebuilds its text on every
 * call.
 */
package com.obnerex.community.feedback

import android.content.Context
import android.os.Build
import com.bugsnag.android.Bugsnag
import com.obnerex.community.app.GlobalServices
import com.obnerex.community.feedbackui.model.Issue
import com.obnerex.community.model.User
import com.obnerex.community.utils.AppUtils
import com.salesforce.androidsdk.accounts.UserAccount
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

class PrePopulatedFeedback(
    private val context: Context,
    val to: String,
    private val user: User,
    private val issues: Set<Issue>,
    private val freeFormFeedback: String,
    private val hasOptedInToContact: Boolean,
    val logs: String?,
) {
    /**
     * The timestamp is taken once, at construction, as 14 digits running from year to seconds, so
     * repeated reads of subject stay the same.
     */
    val subject = "${getAppName()} Log Report ${
        SimpleDateFormat("yyyyMMddHHmmss").format(
            Date(),
        )
    }"

    /**
     * Every access builds a new UserAccount from the bundle; the same holds for orgId and
     * userEmail.
     */
    private val userId: String?
        get() = when (user) {
            is User.Guest -> null
            is User.LoggedIn -> UserAccount(user.bundle).userId
        }

    private val orgId: String?
        get() = when (user) {
            is User.Guest -> null
            is User.LoggedIn -> UserAccount(user.bundle).orgId
        }

    private val userEmail: String?
        get() = when (user) {
            is User.Guest -> null
            is User.LoggedIn -> UserAccount(user.bundle).email
        }

    /**
     * A labelRes of 0 means the label is not a resource, so the non-localized label is used
     * instead.
     */
    private fun getAppName(): String {
        val applicationInfo = context.applicationInfo
        return if (applicationInfo.labelRes == 0) applicationInfo.nonLocalizedLabel.toString() else context.getString(applicationInfo.labelRes)
    }

    fun body(): String {
        val commentText = freeFormFeedback
        // Each issue is rendered by bodyIssue and joined with commas inside brackets. Two issues
        // give "[x,y]", and an empty set gives "[]".
        val feedbackActions = issues.joinToString(",", "[", "]") { bodyIssue(it) }
        val contactForResearch = if (hasOptedInToContact) "true" else "false"
        val appName = getAppName()
        val email = userEmail ?: "Guest"
        val userId = userId ?: "Guest"
        val orgId = orgId ?: "Guest"
        // Here platform holds the manufacturer, which is printed on the Device line together with
        // the model.
        val platform = Build.MANUFACTURER ?: ""
        val build = Build.MODEL ?: "N/A"
        val osVersion = Build.VERSION.SDK_INT
        val deviceLang = Locale.getDefault().language
        // Reports the enum name of the current connection type.
        val network = GlobalServices.networkConnectivity.getConnection().name
        val bundleId = "com.obnerex.mycommunity.C00D000000000000000.A000000000000000000"
        // True only when last-run info exists and shows a crash; missing info counts as no crash.
        val crash = Bugsnag.getLastRunInfo()?.crashed == true
        // Uses the system's low-memory flag from the current memory info.
        val memoryWarning = AppUtils.getAvailableMemory(context).lowMemory
        val buildType = "release"
        val buildCommit = "1bce4b97f"
        // trimMargin removes the leading "|" margins. Lines starting with "//" are section headers
        // inside the message text.
        return """
            |//MOBILE PUBLISHER FEEDBACK CONTEXT
            |CommentText: $commentText
            |RelatedOptions: $feedbackActions
            |ContactForResearch: $contactForResearch
            |App_Name: $appName
            |
            |//User Context
            |Email: $email
            |UserID: $userId
            |OrgID: $orgId
            |
            |//Device Context
            |Platform: Android
            |Build: 14.000.1
            |Device: $platform $build
            |OS_Version: Android $osVersion
            |DeviceLanguage: $deviceLang
            |Network: $network
            |BundleID: $bundleId
            |Crash: ${if (crash) "Yes" else "No"}
            |MemoryWarning: ${if (memoryWarning) "Yes" else "No"}
            |BuildType: $buildType
            |BuildCommit: $buildCommit
            | 
            """.trimMargin()
    }
}
