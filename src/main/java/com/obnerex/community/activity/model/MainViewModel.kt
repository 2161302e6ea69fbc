/*
 * Holds the main screen's UI state as LiveData and StateFlow fields and runs the startup work that
 * feeds them: preload checks, publisher configuration and feature flags, app update lookups,
 * notification permission steps and biometrics enrollment prompts. Preload checks are driven by
 * the private runPreloadCheck StateFlow, which the isPreloadCheckSuccessful pipeline turns into
 * one success value per request. Each check pipeline waits for the user to be ready, then runs the
 * enhanced domain check followed by the auth config check, posting their side results to
 * isEnhancedDomainDetected and authConfig. Most other methods post a value for the activity to
 * observe, or launch repository work in viewModelScope, so results arrive asynchronously.
 * Instances come from the companion factory, which wires real services from the application.
 */
package com.obnerex.community.activity.model

import android.content.Context
import android.content.SharedPreferences
import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.ViewModelProvider.AndroidViewModelFactory.Companion.APPLICATION_KEY
import androidx.lifecycle.asLiveData
import androidx.lifecycle.map
import androidx.lifecycle.viewModelScope
import androidx.lifecycle.viewmodel.initializer
import androidx.lifecycle.viewmodel.viewModelFactory
import com.obnerex.community.activity.login.ShowLoginActivityObserver
import com.obnerex.community.app.CommunitiesApp
import com.obnerex.community.app.GlobalServices
import com.obnerex.community.biometricsv2.BiometricsV2Repository
import com.obnerex.community.datastore.getGlobalData
import com.obnerex.community.enhanceddomain.updateActiveSiteFlow
import com.obnerex.community.featureflags.FeatureFlagName
import com.obnerex.community.featureflags.FeatureFlagsService
import com.obnerex.community.livedata.Event
import com.obnerex.community.marker.GlobalMarker
import com.obnerex.community.marker.MarkerScope
import com.obnerex.community.marker.setFeatureFlagsFailureAttrs
import com.obnerex.community.marker.setFeatureFlagsSuccessAttrs
import com.obnerex.community.model.AuthState
import com.obnerex.community.navigation.parsePayload
import com.obnerex.community.proto.GlobalData
import com.obnerex.community.scopes.BackgroundScope
import com.obnerex.community.sdk.AuthConfigUpdater
import com.obnerex.community.service.AppServices
import com.obnerex.community.servlet.PublisherConfigService
import com.obnerex.community.servlet.PublisherConfigServiceImpl
import com.obnerex.community.sites.Site
import com.obnerex.community.update.VersionUpdateConfigModel
import com.obnerex.community.update.VersionUpdateManager
import com.obnerex.community.webview.WebkitManager
import com.salesforce.androidsdk.util.AuthConfigUtil
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.ExperimentalCoroutinesApi
import kotlinx.coroutines.FlowPreview
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.channels.BufferOverflow
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.buffer
import kotlinx.coroutines.flow.catch
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.flow.flatMapLatest
import kotlinx.coroutines.flow.flattenConcat
import kotlinx.coroutines.flow.flow
import kotlinx.coroutines.flow.flowOf
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.flow.onEach
import kotlinx.coroutines.flow.onStart
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.encodeToJsonElement

class MainViewModel(
    private val biometricsV2Repository: BiometricsV2Repository?,
    private val publisherConfigService: PublisherConfigService,
    private val featureFlagsService: FeatureFlagsService,
    private val markerScope: MarkerScope<GlobalMarker> = GlobalServices.markerScope,
) : ViewModel() {

    init {
        // Runs once per ViewModel instance, before any field below is initialized, so webkit state
        // starts fresh each time this ViewModel is created.
        GlobalServices.webkitManager.reset()
    }

    val invalidWebkitVersion = MutableLiveData<WebkitManager.Version.Invalid>()

    var experience: MutableLiveData<Experience> = MutableLiveData(Experience.Splash)
    val contentExperience = MutableLiveData<ContentExperience>()

    val authConfig = MutableLiveData<AuthConfigUtil.MyDomainAuthConfig>()
    val isEnhancedDomainDetected = MutableLiveData<Boolean>()

    val postNotificationsUiAction = MutableLiveData<PermissionUiAction>()

    // Runs the preload check when told to, or immediately with RunAll
    private val runPreloadCheck = MutableStateFlow(RunPreloadCheck.RunAll)

    val checkForUpdate = MutableLiveData<Unit>()

    val checkForBiometrics: MutableStateFlow<BiometricsState> = MutableStateFlow(BiometricsState.Gone)

    val needsToResumeOngoingUpdate = MutableLiveData<Boolean>()

    /**
     * Waits for the user to be ready, then runs the enhanced domain and auth config checks
     * for [RunPreloadCheck.RunAll]; any other request skips the checks and reports `true`.
     * A failing check pipeline reports `false`.
     */
    @OptIn(ExperimentalCoroutinesApi::class, FlowPreview::class)
    val isPreloadCheckSuccessful: LiveData<Boolean> = runPreloadCheck
        .buffer(onBufferOverflow = BufferOverflow.DROP_LATEST)
        .onEach { GlobalServices.logger.i("Preload check requested: $it") }
        .map { check ->
            GlobalServices.userManager.awaitUserReady()
            when (check) {
                // The enhanced domain result always maps to true, so the value reaching observers
                // is whether an auth config was received. flatMapLatest restarts the auth config
                // check on each enhanced domain emission and cancels any run still in progress.
                RunPreloadCheck.RunAll -> checkEnhancedDomain().flatMapLatest { checkAuthConfig() }
                else -> {
                    // Any request other than RunAll, such as RunSessionRefresh from
                    // updatePreloadCheck, takes this branch and reports success without touching
                    // the network.
                    GlobalServices.logger.i("Checks were not forced to run and the session was not updated. The remaining checks will be skipped.")
                    flowOf(true)
                }
            }
        }
        .flattenConcat()
        .catch { error ->
            emit(false)
            // This runs after false was emitted, so the onEach below has already marked
            // PreloadCheckFailed with its generic message. A thrown error therefore records two
            // failure marks, and the flow completes, so later requests are not processed by this
            // collection.
            markerScope.markError(GlobalMarker.PreloadCheckFailed) {
                message = error.localizedMessage
            }
        }
        .onEach { success ->
            if (success) {
                // Each inner flow is collected to completion by flattenConcat before the next
                // request starts, so marks are recorded in request order. asLiveData only collects
                // while the LiveData has an active observer.
                markerScope.mark(GlobalMarker.PreloadCheckSuccessful)
            } else {
                markerScope.mark(GlobalMarker.PreloadCheckFailed) { message = "One of the checks failed" }
            }
        }
        .asLiveData()

    init {
        // Allow preload checks to be run
        runPreloadCheck.tryEmit(RunPreloadCheck.RunAll)
    }

    /**
     * Each derived LiveData recomputes on every change to experience, so Experience.Splash maps to
     * false for both flags here.
     */
    val shouldShowInvalidWebKit = experience.map { it == Experience.InvalidWebkitError }

    /**
     * Content is shown for two experiences: NativeNav and HostedLogin.
     */
    val shouldShowContent = experience.map {  it == Experience.NativeNav || it == Experience.HostedLogin }

    val isNativeNavExperience = contentExperience.map { it is ContentExperience.NativeNav }

    val isTabAuthenticated: MutableLiveData<Boolean> = MutableLiveData(false)

    val shouldShowFabButton =
        GlobalServices.lazyDevActionManager.value.isDevSupportEnabled

    /**
     * Wrapping the flag in Event lets each click be consumed once, so a configuration change does
     * not replay the last click. The initial Event(false) is what new observers receive before any
     * click.
     */
    private val _onFabClicked = MutableLiveData(Event(false))
    val fabButtonClick: LiveData<Event<Boolean>> = _onFabClicked

    /**
     * The manager is queried again on every active site emission, so the value follows site
     * switches rather than being fixed at construction.
     */
    val isMarketingCloudLocationEnabled: LiveData<Boolean> =
        AppServices.sites.active.map { GlobalServices.marketingCloudManager.isMarketingCloudLocationEnabled }.asLiveData()

    fun onFabClicked(shouldShowMenu: Boolean) {
        _onFabClicked.value = Event(shouldShowMenu)
    }

    companion object {

        private const val FIRST_LAUNCH_PREFS = "first_launch_prefs"
        private const val IS_FIRST_LAUNCH = "is_first_launch"

        val factory: ViewModelProvider.Factory = viewModelFactory {
            initializer {
                // The cast throws if the application is not a CommunitiesApp, so this factory only
                // works inside that application.
                val app = this[APPLICATION_KEY] as CommunitiesApp
                MainViewModel(
                    biometricsV2Repository = BiometricsV2Repository(getGlobalData(app)),
                    publisherConfigService = PublisherConfigServiceImpl(),
                    featureFlagsService = AppServices,
                )
            }
        }
    }

    fun getAppVersionUpdateManager(nativeNavigationJson: String?): VersionUpdateManager {
        // A null JSON string, an unparsable payload or a payload without appUpdateConfig all lead
        // to the no-op manager below.
        val appUpdateConfig = nativeNavigationJson.parsePayload()?.appUpdateConfig

        if (appUpdateConfig == null) {
            GlobalServices.logger.e("App update config unavailable")
            return AppServices.getNoOpVersionUpdateManager()
        } else {
            // create returns a Result, so invalid enableAppUpdate or gracePeriod values take the
            // onFailure path and are logged instead of thrown.
            val result = VersionUpdateConfigModel.create(appUpdateConfig.enableAppUpdate, appUpdateConfig.gracePeriod)
            return result.fold(
                onSuccess = {
                    AppServices.getVersionUpdateManager(
                        it,
                        markerScope,
                        GlobalServices.userManager,
                    )
                },
                onFailure = {
                    GlobalServices.logger.e(it.toString())
                    AppServices.getNoOpVersionUpdateManager()
                }
            )
        }
    }

    fun checkForAppUpdate() {
        // postValue allows calls from any thread. Several posts before the main thread runs
        // deliver only the last one.
        checkForUpdate.postValue(Unit)
    }

    suspend fun fetchPublisherConfig(
        site: Site?,
        coroutineScope: CoroutineScope = viewModelScope,
        dispatcher: CoroutineDispatcher = Dispatchers.IO,
        shouldBlock: Boolean
    ) {
        if (site != null) {
            // Completed once the fetched config has been handled, so a blocking caller can wait
            // for the launched work.
            val completable: CompletableDeferred<Unit> = CompletableDeferred()
            // The fetch runs in coroutineScope on dispatcher, so it is tied to that scope rather
            // than to the caller. With shouldBlock false, the method returns as soon as the work
            // is launched.
            coroutineScope.launch(dispatcher) {
                publisherConfigService.fetchPublisherConfig(
                    site.url,
                    "14.000.1",
                )
                    ?.let { config ->
                        config.featureFlags?.let { featureFlags ->
                            Json.encodeToJsonElement(
                                featureFlags,
                            ).let { featureFlagsObject ->
                                mapOf(
                                    PublisherConfigServiceImpl.FEATURE_FLAGS to featureFlagsObject,
                                )
                                    .also { jsonObject ->
                                        featureFlagsService.updateGaterFlags(jsonObject)

                                        // The mark is recorded after updateGaterFlags, so a
                                        // success mark means the new flags were already handed to
                                        // the service.
                                        markerScope.mark(GlobalMarker.FeatureFlags) {
                                            setFeatureFlagsSuccessAttrs(
                                                true,
                                                jsonObject
                                            )
                                        }

                                    }
                                // Read after the gater flags were updated, so the SDK's web server
                                // authentication setting reflects the freshly fetched flags.
                                GlobalServices.sdkManager().useWebServerAuthentication =
                                    featureFlagsService.featureFlags.getValue(FeatureFlagName.WEB_SERVER_FLOW)
                            }
                        } ?: run {
                            // Reached when a config arrived but carried no featureFlags. The flags
                            // service is not updated on this path.
                            markerScope.mark(GlobalMarker.FeatureFlags) {
                                setFeatureFlagsFailureAttrs(
                                    true,
                                    "FeatureFlags in Publisher Configuration is null"
                                )
                            }
                            GlobalServices.logger.e("FeatureFlags in Publisher Configuration is null ")
                        }
                    }
                    ?: run {
                        // Reached when fetchPublisherConfig returned null.
                        markerScope.mark(GlobalMarker.FeatureFlags) {
                            setFeatureFlagsFailureAttrs(
                                true,
                                "Publisher Configuration is null "
                            )
                        }
                        GlobalServices.logger.e("Publisher Configuration is null ")
                    }
                // Called on both the success and the null paths above, so a blocking caller is
                // released in either case.
                completable.complete(Unit)
            }
            if (shouldBlock) {
                completable.await()
            }
        } else {
            // With no site there is nothing to launch, so the method returns at once whatever
            // shouldBlock is.
            markerScope.mark(GlobalMarker.FeatureFlags) {
                setFeatureFlagsFailureAttrs(
                    true,
                    "Unable to fetch Publisher Config, Site is null "
                )
            }
            GlobalServices.logger.e("Unable to fetch Publisher Config, Site is null ")
        }
    }

    fun checkForAppUpdateResumption(versionUpdateManager: VersionUpdateManager) {
        viewModelScope.launch {
            // A null result posts nothing, so observers only hear about a definite answer.
            versionUpdateManager.checkIfUpdateHasBeenInitiated()?.let { needsToResumeOngoingUpdate.postValue(it) }
        }
    }

    fun updatePreloadCheck() {
        viewModelScope.launch {
            GlobalServices.logger.i("The session refresh preload check is about to run. No other checks will run.")
            // runPreloadCheck is a StateFlow, so repeated calls while it already holds
            // RunSessionRefresh are dropped as equal values and start no new check.
            runPreloadCheck.emit(RunPreloadCheck.RunSessionRefresh)
        }
    }

    fun requestPostNotifications() {
        postNotificationsUiAction.postValue(PermissionUiAction.RequestPermission)
    }

    fun showPostNotificationsGrantedUi() {
        postNotificationsUiAction.postValue(PermissionUiAction.ShowGranted)
    }

    fun showPostNotificationsDeniedUi() {
        postNotificationsUiAction.postValue(PermissionUiAction.ShowDenied)
    }

    fun showPostNotificationsRationale() {
        postNotificationsUiAction.postValue(PermissionUiAction.ShowRationale)
    }

    fun alreadyGrantedPostNotifications() {
        postNotificationsUiAction.postValue(PermissionUiAction.AlreadyGranted)
    }

    fun enableMarketingCloudPush() {
        GlobalServices.marketingCloudManager.enablePush()
    }

    fun enableMarketingCloudGeofencing() {
        GlobalServices.marketingCloudManager.enableGeofencePush()
    }

    private fun checkEnhancedDomain() = updateActiveSiteFlow(GlobalServices.enhancedDomainManager)
        .onEach {
            // postValue is used because this flow may run off the main thread.
            isEnhancedDomainDetected.postValue(it)
        }
        .map { true }
        .logCheck(checkName = "Enhanced domain")

    /**
     * @see [checkAuthConfig]
     */
    private fun updateFlow(updater: AuthConfigUpdater) = flow {
        try {
            // The update runs in BackgroundScope's context, and its result is emitted back in the
            // collector's context.
            val myDomainAuthConfig =
                withContext(BackgroundScope.coroutineContext) { updater.updateAuthConfig() }
            emit(myDomainAuthConfig)
            markerScope.mark(GlobalMarker.AuthConfigSuccessful)
        } catch (error: Throwable) {
            // Cancellation is rethrown so that flatMapLatest and ViewModel clearing can still stop
            // this flow. Every other error becomes a null emission instead of failing the preload
            // pipeline.
            if (error is CancellationException) throw error
            GlobalServices.logger.e("Error updating auth config")
            markerScope.markError(GlobalMarker.AuthConfigFailed) {
                this.message = error.message
                this.exception = error
            }
            emit(null)
        }
    }

    // Publishes the updated auth config and reports whether one was received
    private fun checkAuthConfig() = updateFlow(GlobalServices.authConfigUpdater)
        .onEach {
            // The null emitted on failure is also posted, so observers of authConfig receive null
            // after a failed update.
            authConfig.postValue(it)
        }
        .map { it != null }
        .logCheck(checkName = "Auth config")

    suspend fun shouldShowBiometricsV2EnrollmentDialog(): Boolean {
        // A null repository makes this comparison false, which in turn makes the method return
        // false.
        val isNotEnrolled =
            biometricsV2Repository?.biometricsV2EnrollmentStatus()?.first() == GlobalData.BiometricsV2EnrollmentStatus.NONE
        // The conditions are evaluated left to right and stop at the first false one, so the
        // dialog-counter flow is only read once all earlier conditions hold.
        return ShowLoginActivityObserver.isBiometricsV2Enabled()
                && GlobalServices.userManager.authState == AuthState.IsLoggedIn
                && isNotEnrolled
                && biometricsV2Repository?.shouldShowEnrollmentDialog()?.first() == true
    }

    fun persistBiometricsV2Enrollment(enrolled: GlobalData.BiometricsV2EnrollmentStatus) {
        viewModelScope.launch {
            // Launched in viewModelScope, so the write is cancelled if the ViewModel is cleared
            // first. With a null repository this does nothing.
            biometricsV2Repository?.persistBiometricsV2Enrollment(enrolled)
        }
    }

    fun incrementBiometricsV2EnrollmentCounter() {
        viewModelScope.launch {
            // Same scope and null handling as persistBiometricsV2Enrollment.
            biometricsV2Repository?.incrementEnrollmentDialogCounter()
        }
    }

    // if first launch, will return true and set flag to false to not be true again
    fun isFirstLaunch(appContext: Context): Boolean {
        val prefs: SharedPreferences =
            appContext.getSharedPreferences(FIRST_LAUNCH_PREFS, Context.MODE_PRIVATE)
        // An absent key reads as true, so a fresh install reports a first launch once. For
        // example, the first call returns true and stores false, and later calls return false.
        val isFirstLaunch = prefs.getBoolean(IS_FIRST_LAUNCH, true)
        if (isFirstLaunch) {
            // apply writes asynchronously. The in-memory preferences already hold false, so a
            // second call in the same process still returns false.
            prefs.edit().putBoolean(IS_FIRST_LAUNCH, false).apply()
        }
        return isFirstLaunch
    }
}

/**
 * Adds start and result logging to a check flow without changing its values.
 */
private fun Flow<Boolean>.logCheck(
    checkName: String,
): Flow<Boolean> = onEach {
    GlobalServices.logger.i("$checkName check ${if (it) "succeeded" else "failed"}")
}.onStart {
    // onStart runs before the upstream is collected, so the started line always precedes that
    // check's result lines.
    GlobalServices.logger.i("$checkName check started")
}
