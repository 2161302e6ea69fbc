/*
 * Hosts the SDK's OAuth login web view for the current community and always applies the app's
 * login theme. On creation it binds the biometrics service into the web view bridge, ties action
 * bar visibility to the view model, and may check the login session or the biometrics device
 * owner. It shows a dev-actions floating button only when dev support is on. The inner helper's
 * web view client sends each non-empty URL to the login error tracker and the URL override
 * manager. A successful finish completes the login, starts the main activity and records markers,
 * and coroutines on MainScope are cancelled in onDestroy.
 */
package com.obnerex.community.activity

import android.content.Intent
import android.content.res.Resources
import android.graphics.Bitmap
import android.os.Bundle
import android.view.KeyEvent
import android.webkit.WebChromeClient
import android.webkit.WebResourceRequest
import android.webkit.WebView
import android.widget.RelativeLayout
import androidx.activity.viewModels
import androidx.annotation.VisibleForTesting
import com.google.android.material.floatingactionbutton.FloatingActionButton
import com.mobilecommunities.facade.extensions.isLWR
import com.obnerex.community.R
import com.obnerex.community.activity.login.LoginErrorManager
import com.obnerex.community.activity.login.ShowLoginActivityObserver
import com.obnerex.community.activity.model.LoginViewModel
import com.obnerex.community.app.GlobalServices
import com.obnerex.community.app.GlobalServices.facade
import com.obnerex.community.app.GlobalServices.globalLaunch
import com.obnerex.community.app.GlobalServices.lazyDevActionManager
import com.obnerex.community.app.GlobalServices.logger
import com.obnerex.community.app.GlobalServices.markerScope
import com.obnerex.community.app.GlobalServices.userManager
import com.obnerex.community.app.sendBroadcastWithPackage
import com.obnerex.community.biometricsv2.BiometricsV2DialogHandlerProvider
import com.obnerex.community.biometricsv2.CommunitiesBiometricsService
import com.obnerex.community.javascript.JavascriptEvaluator
import com.obnerex.community.marker.GlobalMarker
import com.obnerex.community.marker.MarkerScope
import com.obnerex.community.marker.setAttributes
import com.obnerex.community.msdk.activity.ViewModelLoginActivity
import com.obnerex.community.permissions.CameraPermission
import com.obnerex.community.sdk.CurrentCommunityUrlManager
import com.obnerex.community.update.DialogData
import com.obnerex.community.webview.CommunityAuthWebChromeClient
import com.obnerex.community.webview.FileChooserManager
import com.obnerex.community.webview.OverrideLoginUrlLoadingManager
import com.salesforce.androidsdk.accounts.UserAccount
import com.salesforce.androidsdk.auth.OAuth2
import com.salesforce.androidsdk.rest.ClientManager
import com.salesforce.androidsdk.ui.OAuthWebviewHelper
import com.salesforce.nimbus.bridge.webview.bridge
import java.io.File
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.MainScope
import kotlinx.coroutines.cancel
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import com.obnerex.community.l10n.R as L10nR
import com.salesforce.androidsdk.R as SdkR

class CommunitiesLoginActivity :
	ViewModelLoginActivity(GlobalServices.application),
	CoroutineScope by MainScope(),
	MarkerScope<GlobalMarker> by GlobalServices.markerScope {

	/**
	 * Built once at construction with the community URL current at that moment; it is reset on
	 * each loadingLoginPage and receives every URL the web view client sees.
	 */
	private val loginErrorManager = LoginErrorManager(url = CurrentCommunityUrlManager.getCurrentCommunityUrl())

	private val overrideLoginUrlLoadingManager by lazy { OverrideLoginUrlLoadingManager(this) }
	internal val customTabsManager by lazy { CustomTabsManager(this, logger, markerScope) }

	internal var webView: WebView? = null
	/**
	 * Assigned only in addFloatingButton when dev support is enabled, so reading it otherwise
	 * throws UninitializedPropertyAccessException.
	 */
	internal lateinit var fab: FloatingActionButton
	private var rootView: RelativeLayout? = null

	@VisibleForTesting
	internal val viewModel by viewModels<LoginViewModel> { viewModelFactory }
	internal val communitiesBiometricsService by lazy { CommunitiesBiometricsService.getInstance(this) }

	internal val biometricsV2DialogHandler by lazy { BiometricsV2DialogHandlerProvider.getInstance(this, communitiesBiometricsService) }

	/**
	 * Set only when the SDK asks for a helper through getOAuthWebviewHelper; until then the safe
	 * calls drop permission and activity results.
	 */
	private var communityOAuthWebviewHelper: CommunityOAuthWebviewHelper? = null

	init {
		// Runs on MainScope, so the collection of login errors lasts until cancel() in onDestroy;
		// each error is handed to errorCollector().
		launch {
			loginErrorManager.onError()
				.collect(errorCollector())
		}
	}

	@Deprecated("Deprecated in Java")
	override fun onCreate(savedInstanceState: Bundle?) {
		super.onCreate(savedInstanceState)

		// Must be looked up before addFloatingButton runs at the end of onCreate, because the fab
		// is added to this container.
		rootView = findViewById(SdkR.id.sf__auth_container_phone)

		webView = findViewById(SdkR.id.sf__oauth_webview)

		webView?.bridge {
			communitiesBiometricsService?.let { bind(it) }
			logger.i("Bind biometrics plugin successful")
		}

		viewModel.shouldShowLoginBar.observe(this) { shouldShowBar ->
			if (shouldShowBar) {
				provideActionBar()?.show()
			} else {
				provideActionBar()?.hide()
			}
		}

		// Checks the login session only during a cold start (the AppColdStart marker has started)
		// while no user is logged in.
		if (markerScope.isStarted(GlobalMarker.AppColdStart) && !userManager.isLoggedIn.value) {
			launch {
				checkLoginSession()
			}
		}

		launch {
			if (viewModel.isEnrolledInBiometricsV2()) {
				// The device owner check passes no crypto object; a failure shows the dialog only
				// when the service says so, and the failed count is reset first.
				communitiesBiometricsService?.checkUserIsDeviceOwner(cryptoObject = null) { isDeviceOwner, error ->
					if (!isDeviceOwner && communitiesBiometricsService?.shouldShowFailedDialog() == true) {
						communitiesBiometricsService?.resetFailedAttemptCount()
						val title = getString(L10nR.string.biometrics_v2_failed_auth_title)
						val body = getString(L10nR.string.biometrics_v2_failed_auth_description)
						val tryAgain = getString(L10nR.string.biometrics_v2_failed_auth_try_again)
						val cancel = getString(L10nR.string.biometrics_v2_cancel)
						// The passcode label is null when the service reports no fallback.
						val passcodeButtonLabel = if (communitiesBiometricsService?.useFallback() == true) {
							getString(L10nR.string.biometrics_v2_failed_auth_use_passcode)
						} else {
							null
						}
						val dialogData = DialogData(title, body, tryAgain, cancel, passcodeButtonLabel)
						biometricsV2DialogHandler.showBiometricsFailedDialog(dialogData)
					}
				}
			}
		}

		// A failure to add the fab is only logged, so login continues without the button.
		try {
			addFloatingButton()
		} catch (e: IllegalStateException) {
			logger.e("exception while adding fab button", e)
		} catch (e: Resources.NotFoundException) {
			logger.e("exception while adding fab button", e)
		}
	}

	override fun setContentView(layoutResID: Int) {
		// setTheme below ignores its argument, so this call and any theme set by the superclass
		// both end up as CommunityLoginActivity.
		setTheme(R.style.CommunityLoginActivity)
		super.setContentView(layoutResID)
	}

	override fun setTheme(resid: Int) {
		super.setTheme(R.style.CommunityLoginActivity)
	}

	override fun loadingLoginPage(loginUrl: String) {
		// Clears the error state before the new page starts, then records the
		// NativeLoginLoadingUrl marker in a coroutine and lets the superclass load the page.
		loginErrorManager.onReset()
		logger.i("The login page has started to load: $loginUrl")
		launch {
			mark(GlobalMarker.NativeLoginLoadingUrl, block = loadingLoginPageBlock(loginUrl))
		}
		super.loadingLoginPage(loginUrl)
	}

	/**
	 * Returns true only when dev support is enabled and the fab ended up a direct child of
	 * rootView; a null rootView gives -1 and so false.
	 */
	fun addFloatingButton(): Boolean {
		if (lazyDevActionManager.value.isDevSupportEnabled) {
			// adding fab button only when dev support is enabled.
			fab = addFab(rootView)
			registerOnTapListenerForFab(fab)

			return (rootView?.indexOfChild(fab) ?: -1) != -1
		}
		return false
	}

	fun registerOnTapListenerForFab(fab: FloatingActionButton) {
		val activity = this
		// A tap runs onFabTapped through globalLaunch, with the activity captured in a local
		// value.
		fab.setOnClickListener {
			globalLaunch {
				onFabTapped(activity, fab)
			}
		}
	}

	/**
	 * The callback passed to the menu shows the fab again.
	 */
	suspend fun showMenuOptions(fab: FloatingActionButton): Boolean = showDevActionsMenu { fab.show() }

	/**
	 * A null account is marked as an error with reason NoUserAccount. Otherwise runBlocking
	 * finishes the account setup on the calling thread before the main activity starts.
	 */
	override fun finish(userAccount: UserAccount?) {
		if (userAccount == null) {
			logger.e("OAuth failed because no user is logged in. The login activity will be finished.")
		} else {
			logger.i("OAuth succeeded and a user is logged in: ${userAccount.userId}. The login activity will be finished.")
		}

		val error = if (userAccount == null) {
			markError(GlobalMarker.NativeLoginAuthenticated, block = noUserAccountBlock)
			"NoUserAccount"
		} else {
			mark(GlobalMarker.NativeLoginAuthenticated, block = userAuthenticatedBlock(userAccount))
			runBlocking {
				completeUserAccountLogin(userAccount)
			}
			with(GlobalServices) { startMainActivity(true, null, true) }
			// Recorded so onDestroy does not start the main activity a second time.
			hasMainActivityStarted = true
			""
		}
		// The empty string from the success branch is what makes markLoginOAuth leave out
		// errorReason.
		markLoginOAuth(userAccount, facade.isLWR, GlobalServices.sdkManager().shouldUseWebServerAuthentication(), error)

		// Clears any previously counted failed biometrics attempts
		communitiesBiometricsService?.resetFailedAttemptCount()
		super.finish(userAccount)
	}

	private var hasMainActivityStarted = false

	/**
	 * Example: isLwr true, usesWebserver false, error "NoUserAccount" gives communityType CLWR,
	 * isUserLoggedIn false, errorReason NoUserAccount and oauthType UserAgentFlow. An empty error
	 * gives the same attributes without errorReason.
	 */
	private fun markLoginOAuth(userAccount: UserAccount?, isLwr: Boolean, usesWebserver: Boolean, error: String) {
		val lwrStr = if (isLwr) "CLWR" else "AURA"
		val oauthType = if (usesWebserver) WEBSERVER_FLOW else USERAGENT_FLOW
		if (error.length > 0) {
			mark(GlobalMarker.LoginOAuth, block = {
				setAttributes(
					"communityType" to lwrStr,
					"isUserLoggedIn" to (userAccount != null).toString(),
					"errorReason" to error,
					"oauthType" to oauthType
				)
			})
		} else {
			mark(GlobalMarker.LoginOAuth, block = {
				setAttributes(
					"communityType" to lwrStr,
					"isUserLoggedIn" to (userAccount != null).toString(),
					"oauthType" to oauthType
				)
			})
		}
	}

	/**
	 * While biometrics V2 is enabled every key, back included, is consumed and ignored. Otherwise
	 * back walks the web view history and other keys go to the superclass.
	 */
	override fun onKeyDown(keyCode: Int, event: KeyEvent): Boolean =
		if (ShowLoginActivityObserver.isBiometricsV2Enabled()) {
			true
		} else if (KeyEvent.KEYCODE_BACK == keyCode) {
			handleWebViewHistoryIfPresent()
			true
		} else {
			super.onKeyDown(keyCode, event)
		}

	/**
	 * Returns true after stepping back in history, and false when there is no web view or no
	 * history and the activity was finished instead.
	 */
	fun handleWebViewHistoryIfPresent() =
		webView?.let {
			if (it.canGoBack()) {
				it.goBack()
				true
			} else {
				finishActivity()
				false
			}
		} ?: run {
			finishActivity()
			false
		}

	private fun finishActivity() {
		logger.i("Backing out of the login activity. This will finish it.")
		finish()
	}

	override fun onDestroy() {
		// Cancelling first stops the error collection and other launched work before the activity
		// is torn down.
		cancel() // Cancels any outstanding coroutines

		// A login left without an account restarts the main activity only when the launching
		// intent asked for it.
		if (intent.getBooleanExtra(RESTART_REQUIRED_IF_CANCELED, false) && !hasMainActivityStarted) {
			with(GlobalServices) { startMainActivity(true, null, true) }
		}
		super.onDestroy()
	}

	override fun onRequestPermissionsResult(
		requestCode: Int,
		permissions: Array<out String>,
		grantResults: IntArray
	) {
		// Permission request made by the file chooser of the login web view
		if (requestCode == CameraPermission.REQUEST_CODE) {
			communityOAuthWebviewHelper?.handlePermissionsResult(requestCode, grantResults)
		} else {
			super.onRequestPermissionsResult(requestCode, permissions, grantResults)
		}
	}

	/**
	 * Cookie clearing is enabled as soon as the helper is built, and the helper is stored so
	 * permission and file results can reach it.
	 */
	override fun getOAuthWebviewHelper(
		callback: OAuthWebviewHelper.OAuthWebviewHelperEvents,
		loginOptions: ClientManager.LoginOptions,
		webView: WebView,
		savedInstanceState: Bundle?
	): OAuthWebviewHelper = CommunityOAuthWebviewHelper(callback, loginOptions, webView, savedInstanceState)
		.apply { allowClearCookies = true }
		.also { communityOAuthWebviewHelper = it }

	@Deprecated("Deprecated in Java")
	override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
		// Result of the file chooser opened from the login web view
		if (requestCode == FileChooserManager.REQUEST_CODE) {
			communityOAuthWebviewHelper?.onImageFileSelected(resultCode, data)
		} else {
			super.onActivityResult(requestCode, resultCode, data)
		}
	}

	inner class CommunityOAuthWebviewHelper(
		callback: OAuthWebviewHelper.OAuthWebviewHelperEvents,
		options: ClientManager.LoginOptions,
		webView: WebView,
		savedInstanceState: Bundle?
	) : OAuthWebviewHelper(this@CommunitiesLoginActivity, callback, options, webView, savedInstanceState) {

		/**
		 * While false, clearCookies does nothing.
		 */
		var allowClearCookies = false
		private var communityAuthWebChromeClient: CommunityAuthWebChromeClient? = null

		override fun clearCookies() {
			if (allowClearCookies) {
				super.clearCookies()
			}
		}

		/**
		 * The client is kept so permission and file chooser results can be forwarded to it later.
		 */
		override fun makeWebChromeClient(): WebChromeClient {
			val appName = getString(R.string.sanitized_app_name)
			val prominentDisclosureManager = GlobalServices.prominentDisclosureManager
			val fileChooserManager = createFileChooserManager(
				appName,
				CameraPermission(null),
				prominentDisclosureManager
			)
			val client = CommunityAuthWebChromeClient(fileChooserManager)
			communityAuthWebChromeClient = client
			return client
		}

		override fun makeWebViewClient(): AuthWebViewClient {
			return CommunityAuthWebViewClient()
		}

		/**
		 * After the superclass handles the token response, the alltabs broadcast is sent through
		 * sendBroadcastWithPackage.
		 */
		override fun onAuthFlowComplete(tr: OAuth2.TokenEndpointResponse?, nativeLogin: Boolean) {
			logger.i("The OAuth flow is complete. The user has either pressed the \"accept\" button or returned from browser authentication.")
			super.onAuthFlowComplete(tr, nativeLogin)

			sendBroadcastWithPackage( "com.obnerex.community.navigation.alltabs")
		}

		fun handlePermissionsResult(requestCode: Int, grantResults: IntArray) {
			communityAuthWebChromeClient?.handlePermissionsResult(requestCode, grantResults)
		}

		fun onImageFileSelected(resultCode: Int, intent: Intent?) {
			communityAuthWebChromeClient?.onImageFileSelected(resultCode, intent)
		}

		private inner class CommunityAuthWebViewClient : AuthWebViewClient() {
			@Suppress("DEPRECATION")
			override fun shouldOverrideUrlLoading(view: WebView, request: WebResourceRequest): Boolean {
				val url = request.url.toString()

				return if (url.isEmpty()) {
					super.shouldOverrideUrlLoading(view, request)
				} else {
					loginErrorManager.onLoadUrl(url)
					when (overrideLoginUrlLoadingManager.shouldOverrideUrlLoading(url)) {
						true -> true
						false -> super.shouldOverrideUrlLoading(view, request)
					}
				}
			}


			@Deprecated("Deprecated in Java")
			override fun shouldOverrideUrlLoading(view: WebView, url: String): Boolean {
				loginErrorManager.onLoadUrl(url)
				return when (overrideLoginUrlLoadingManager.shouldOverrideUrlLoading(url)) {
					true -> true
					false -> super.shouldOverrideUrlLoading(view, url)
				}
			}

			override fun onPageStarted(view: WebView?, url: String?, favicon: Bitmap?) {
				super.onPageStarted(view, url, favicon)
				// The nimbus script is injected on every page start while biometrics V2 is
				// enabled, so bridge plugins can run on the login page.
				if (view != null && ShowLoginActivityObserver.isBiometricsV2Enabled()) {
					injectNimbusScript(view)
				}
			}

			private fun injectNimbusScript(view: WebView) {
				// Reads nimbus.js through JavascriptEvaluator and evaluates it in the page; the
				// callback receives the evaluation result, and a null or empty result is logged as
				// an error.
				view.evaluateJavascript(
					JavascriptEvaluator.getJavascriptAsString(context = view.context, file = File("nimbus.js")),
					{ nimbusScriptSource ->
						if (nimbusScriptSource.isNullOrEmpty()) {
							logger.e("Error reading nimbus script, nimbus plugins will not work on login view: $nimbusScriptSource")
						} else {
							logger.i("Successfully read nimbus source")
						}
					}
				)
			}
		}
	}

	/**
	 * RESTART_REQUIRED_IF_CANCELED is the intent extra key read in onDestroy, and the two flow
	 * names are the oauthType values used by markLoginOAuth.
	 */
	companion object {
		const val RESTART_REQUIRED_IF_CANCELED = "com.obnerex.community.navigation.restartNecessary"
		const val USERAGENT_FLOW = "UserAgentFlow"
		const val WEBSERVER_FLOW = "WebServerFlow"
	}
}
