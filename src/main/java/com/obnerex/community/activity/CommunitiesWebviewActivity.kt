/*
 * Builds the main screen in code: a RelativeLayout stacks the community web view under a full-size
 * error text for an unusable WebView, and the view model's LiveData decides which of the two is
 * visible. Without a session it hands off to the login screen and stops. Otherwise it sets the
 * session cookies before the first load, and the first finished page ends the start-up markers and
 * fetches the gater flags. Later site moves reload the view, the first launch deals with the
 * notification permission, and each resume may offer biometrics v2 enrollment.
 */
package com.obnerex.community.activity

import android.Manifest.permission.POST_NOTIFICATIONS
import android.content.Intent
import android.content.pm.PackageManager
import android.os.Build
import android.os.Bundle
import android.view.Gravity
import android.view.ViewGroup.LayoutParams.MATCH_PARENT
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.RelativeLayout
import android.widget.TextView
import android.widget.Toast
import androidx.activity.result.contract.ActivityResultContracts
import androidx.activity.viewModels
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.ContextCompat
import androidx.core.view.isVisible
import androidx.lifecycle.lifecycleScope
import com.obnerex.community.R
import com.obnerex.community.activity.model.Experience
import com.obnerex.community.activity.model.MainViewModel
import com.obnerex.community.activity.model.PermissionUiAction
import com.obnerex.community.app.GlobalServices
import com.obnerex.community.biometricsv2.CommunitiesBiometricsService
import com.obnerex.community.bridge.JavaScriptAPI
import com.obnerex.community.featureflags.GaterFlagsHandlerImpl
import com.obnerex.community.marker.GlobalMarker
import com.obnerex.community.proto.GlobalData.BiometricsV2EnrollmentStatus
import com.obnerex.community.sdk.CurrentCommunityUrlManager
import com.obnerex.community.service.AppServices
import com.obnerex.community.service.ReducedUserAccount
import com.obnerex.community.service.setSidCookies
import com.obnerex.community.webview.CommunityWebView
import com.obnerex.community.webview.WebkitManager
import java.lang.ref.WeakReference
import kotlinx.coroutines.launch

/**
 * The main screen: the community in a web view, for a signed-in user; others go to the login screen.
 */
class CommunitiesWebviewActivity : AppCompatActivity() {
    /**
     * Wraps one web view; onCreate puts exactly one of these into navigationPosition for each
     * creation of the activity.
     */
    class NavigationTab(val engine: CommunityWebView)

    /**
     * Made by MainViewModel.factory and kept across configuration changes, so the LiveData
     * observed below keeps its values when the activity is recreated.
     */
    internal val viewModel by viewModels<MainViewModel> { MainViewModel.factory }
    val navigationPosition = mutableListOf<NavigationTab>()
    /**
     * Null until onCreate gets past the signed-in check, so the enroll button's safe call does
     * nothing while it is unset.
     */
    private var biometricsService: CommunitiesBiometricsService? = null
    /**
     * Registered as a field initializer because registerForActivityResult must be called before
     * the activity is started; the callback only hands the granted or denied result to the view
     * model.
     */
    private val postNotificationsPermission = registerForActivityResult(ActivityResultContracts.RequestPermission()) { granted ->
        if (granted) viewModel.showPostNotificationsGrantedUi() else viewModel.showPostNotificationsDeniedUi()
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Reads the session once; null means nobody is signed in.
        val account = GlobalServices.userManager.sessionUpdates.value
        if (account == null) {
            startActivity(Intent(this, CommunitiesLoginActivity::class.java))
            // The return after finish() keeps the rest of onCreate, which needs the account, from
            // running.
            finish()
            return
        }
        val engine = CommunityWebView(this)
        navigationPosition.add(NavigationTab(engine))
        // Error text for an unusable WebView, the same size as the web view.
        val invalidWebkit = TextView(this).apply {
            setText(R.string.invalid_webkit_message)
            gravity = Gravity.CENTER
        }
        val root = RelativeLayout(this)
        root.addView(engine, MATCH_PARENT, MATCH_PARENT)
        // In a RelativeLayout later children draw on top, so the error text covers the web view
        // whenever both are visible.
        root.addView(invalidWebkit, MATCH_PARENT, MATCH_PARENT)
        setContentView(root)
        biometricsService = CommunitiesBiometricsService.getInstance(this)

        // Visibility follows the view model only, so changing what shows means changing its
        // LiveData, not these views.
        viewModel.shouldShowContent.observe(this) { engine.isVisible = it }
        viewModel.shouldShowInvalidWebKit.observe(this) { invalidWebkit.isVisible = it }
        // Records the invalid WebView in the view model before any page loads.
        if (GlobalServices.webkitManager.version is WebkitManager.Version.Invalid) {
            viewModel.invalidWebkitVersion.value = WebkitManager.Version.Invalid
            viewModel.experience.value = Experience.InvalidWebkitError
        }

        // Holds the activity weakly, so the handler does not keep a finished activity from being
        // collected.
        val gaterFlagsHandler = GaterFlagsHandlerImpl(
            JavaScriptAPI.GaterFlagsAPI.Params(GaterFlagsHandlerImpl.PLATFORM),
            GlobalServices.logger,
            WeakReference(this),
            GlobalServices.markerScope,
        )
        // Added before the loadUrl calls below, because a JavaScript interface only reaches pages
        // loaded after it is added.
        engine.addJavascriptInterface(JavaScriptAPI.GaterFlagsAPI.Answer(gaterFlagsHandler), JavaScriptAPI.GaterFlagsAPI.INTERFACE_NAME)
        engine.webViewClient = object : WebViewClient() {
            // Belongs to this client, so only the first finished page runs the block below; later
            // navigations and reloads skip it.
            private var hasFinishedFirstPage = false

            // The page's functions, such as getGaterFlags, exist once it has loaded.
            override fun onPageFinished(view: WebView, url: String?) {
                if (hasFinishedFirstPage) return
                hasFinishedFirstPage = true
                // Ends a start-up marker only if it was started, so a marker that never began is
                // not ended.
                listOf(GlobalMarker.NativeLoad, GlobalMarker.AppColdStart)
                    .filter { GlobalServices.markerScope.isStarted(it) }
                    .forEach { GlobalServices.markerScope.end(it) }
                viewModel.experience.value = Experience.HostedLogin
                // Runs in the activity's lifecycle scope, so the fetch is cancelled if the
                // activity is destroyed first.
                lifecycleScope.launch { gaterFlagsHandler.fetchGaterFlagsIfNeeded(null) }
            }
        }

        // Used only for the cookies.
        val communityUrl = CurrentCommunityUrlManager.getCurrentCommunityUrl().toString()
        lifecycleScope.launch {
            // Sets the cookies in the same coroutine and before loadUrl, so the first request
            // already carries the session.
            setSidCookies(ReducedUserAccount(account.authToken, communityUrl, account.instanceServer, account.additionalOauthValues))
            // Read again: the preload check may have moved the site meanwhile.
            engine.loadUrl(intent.getStringExtra(EXTRA_URL) ?: CurrentCommunityUrlManager.getCurrentCommunityUrl().toString())
        }
        // Each successful preload check fetches the publisher configuration again for the site
        // active at that moment.
        viewModel.isPreloadCheckSuccessful.observe(this) { success ->
            if (success) {
                lifecycleScope.launch {
                    viewModel.fetchPublisherConfig(AppServices.sites.active.value, shouldBlock = false)
                }
            }
        }
        // The check has just moved the active site.
        viewModel.isEnhancedDomainDetected.observe(this) { moved ->
            if (moved) engine.loadUrl(CurrentCommunityUrlManager.getCurrentCommunityUrl().toString())
        }

        viewModel.postNotificationsUiAction.observe(this, ::onPostNotificationsUiAction)
        // Only on the first launch. Below Android 13 (TIRAMISU) there is no permission to ask for,
        // so that case counts as already granted, as does a granted check. Otherwise the rationale
        // is shown when the system asks for one, and the system prompt is requested when it does
        // not.
        if (viewModel.isFirstLaunch(applicationContext)) {
            when {
                Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU ||
                    ContextCompat.checkSelfPermission(this, POST_NOTIFICATIONS) == PackageManager.PERMISSION_GRANTED ->
                    viewModel.alreadyGrantedPostNotifications()
                shouldShowRequestPermissionRationale(POST_NOTIFICATIONS) -> viewModel.showPostNotificationsRationale()
                else -> viewModel.requestPostNotifications()
            }
        }

        // A tap only sets the click event; the observer below takes it once with
        // getContentIfNotHandled and opens the menu, with onFabClicked(false) as the callback for
        // when the menu closes.
        if (viewModel.shouldShowFabButton) {
            addFab(root).setOnClickListener { viewModel.onFabClicked(true) }
        }
        viewModel.fabButtonClick.observe(this) { event ->
            if (event.getContentIfNotHandled() == true) showDevActionsMenu { viewModel.onFabClicked(false) }
        }
    }

    /**
     * Checks on every resume; the counter goes up before the dialog shows, so each showing is
     * counted even if the user leaves without answering.
     */
    override fun onResume() {
        super.onResume()
        lifecycleScope.launch {
            if (viewModel.shouldShowBiometricsV2EnrollmentDialog()) {
                viewModel.incrementBiometricsV2EnrollmentCounter()
                showBiometricsV2EnrollmentDialog()
            }
        }
    }

    /**
     * Enroll stores ENROLLED only when the device-owner check passes, and a failed check stores
     * nothing; Decline stores DECLINED at once.
     */
    private fun showBiometricsV2EnrollmentDialog() {
        AlertDialog.Builder(this)
            .setTitle(R.string.biometrics_v2_enrollment_title)
            .setMessage(R.string.biometrics_v2_enrollment_message)
            .setPositiveButton(R.string.biometrics_v2_enroll) { _, _ ->
                biometricsService?.checkUserIsDeviceOwner(cryptoObject = null) { isDeviceOwner, _ ->
                    if (isDeviceOwner) viewModel.persistBiometricsV2Enrollment(BiometricsV2EnrollmentStatus.ENROLLED)
                }
            }
            .setNegativeButton(R.string.biometrics_v2_decline) { _, _ ->
                viewModel.persistBiometricsV2Enrollment(BiometricsV2EnrollmentStatus.DECLINED)
            }
            .show()
    }

    /**
     * Both RequestPermission and the rationale's allow button launch the system prompt; granted
     * and denied get a short toast; AlreadyGranted needs nothing.
     */
    private fun onPostNotificationsUiAction(action: PermissionUiAction) {
        when (action) {
            PermissionUiAction.RequestPermission -> postNotificationsPermission.launch(POST_NOTIFICATIONS)
            PermissionUiAction.ShowRationale -> AlertDialog.Builder(this)
                .setMessage(R.string.post_notifications_rationale)
                .setPositiveButton(R.string.post_notifications_allow) { _, _ -> postNotificationsPermission.launch(POST_NOTIFICATIONS) }
                .show()
            PermissionUiAction.ShowGranted -> Toast.makeText(this, R.string.post_notifications_granted, Toast.LENGTH_SHORT).show()
            PermissionUiAction.ShowDenied -> Toast.makeText(this, R.string.post_notifications_denied, Toast.LENGTH_SHORT).show()
            PermissionUiAction.AlreadyGranted -> Unit
        }
    }

    companion object {
        /**
         * Intent extra that startMainActivity fills with a URL; when present, onCreate loads it
         * instead of the current community URL.
         */
        const val EXTRA_URL = "com.obnerex.community.url"
    }
}
