/*
 * Extends the sign-in library's login screen with helpers that pass its outcomes to the app's
 * shared services. A LoginViewModel is built through viewModelFactory with the application given
 * to the constructor. After the login page finishes, checkLoginSession waits for the user manager
 * to load its stored account and moves on to the main screen when someone is signed in.
 * completeUserAccountLogin hands a new account to that same manager. The marker blocks add
 * attributes to events, and errorCollector logs and shows a toast for each reported error.
 */
package com.obnerex.community.msdk.activity

import android.app.Application
import android.widget.Toast
import androidx.appcompat.app.ActionBar
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.viewmodel.initializer
import androidx.lifecycle.viewmodel.viewModelFactory
import com.obnerex.community.activity.login.LoginError
import com.obnerex.community.activity.model.LoginViewModel
import com.obnerex.community.app.GlobalServices
import com.obnerex.community.marker.MarkerEventBuilder
import com.obnerex.community.marker.setAttributes
import com.obnerex.community.permissions.CameraPermission
import com.obnerex.community.prominentdisclosures.ProminentDisclosureManager
import com.obnerex.community.webview.FileChooserManager
import com.salesforce.androidsdk.accounts.UserAccount
import com.salesforce.androidsdk.ui.LoginActivity
import kotlinx.coroutines.flow.FlowCollector

/** The login screen of the sign-in library, with its state in a [LoginViewModel]. */
open class ViewModelLoginActivity(private val loginApplication: Application) : LoginActivity() {
    /**
     * Each ViewModel built through this factory gets the application passed to the constructor,
     * not the activity.
     */
    val viewModelFactory: ViewModelProvider.Factory = viewModelFactory {
        initializer { LoginViewModel(loginApplication) }
    }

    fun provideActionBar(): ActionBar? = supportActionBar

    /** A user whose session was restored goes on to the main screen. */
    suspend fun checkLoginSession() {
        // Waits until the stored account has been read, because isLoggedIn stays false until then
        // even for a stored account.
        GlobalServices.userManager.awaitUserReady()
        if (GlobalServices.userManager.isLoggedIn.value) {
            with(GlobalServices) { startMainActivity(true, null, true) }
            // Finishing removes the login screen from the back stack, so Back does not return to
            // it.
            finish()
        }
    }

    suspend fun completeUserAccountLogin(userAccount: UserAccount) = GlobalServices.userManager.login(userAccount)

    /** Tells the user of an error that the login page reported. */
    fun errorCollector() = FlowCollector<LoginError> { error ->
        GlobalServices.logger.e("Login error ${error.error} on ${error.communityUrl}: ${error.description}")
        // Shows the error code when the description is null.
        Toast.makeText(loginApplication, error.description ?: error.error, Toast.LENGTH_LONG).show()
    }

    fun loadingLoginPageBlock(loginUrl: String): MarkerEventBuilder.() -> Unit = { setAttributes("loginUrl" to loginUrl) }

    val noUserAccountBlock: MarkerEventBuilder.() -> Unit = { message = "No user account" }

    /**
     * A null org or user id is sent as an empty string.
     */
    fun userAuthenticatedBlock(userAccount: UserAccount): MarkerEventBuilder.() -> Unit = {
        setAttributes("orgId" to userAccount.orgId.orEmpty(), "userId" to userAccount.userId.orEmpty())
    }

    fun createFileChooserManager(
        appName: String,
        cameraPermission: CameraPermission,
        prominentDisclosureManager: ProminentDisclosureManager,
    ) = FileChooserManager(this, appName, cameraPermission, prominentDisclosureManager)
}
