package com.obnerex.community.ailtn

import com.obnerex.community.app.GlobalServices
import com.obnerex.community.app.UpgradeManager
import com.obnerex.community.model.AuthState
import com.obnerex.community.scopes.BackgroundScope
import com.obnerex.community.service.PlayPubServices
import com.obnerex.community.service.UserManager
import com.obnerex.community.sites.CommunityType
import kotlinx.coroutines.flow.launchIn
import kotlinx.coroutines.flow.onEach

/** The attributes every marker event of a user carries. */
data class EventAttributes(
    val isUserLoggedIn: Boolean,
    val communityType: CommunityType?,
    val errorMessage: String? = null,
)

fun buildEventAttr(userManager: UserManager) = EventAttributes(
    isUserLoggedIn = userManager.authState == AuthState.IsLoggedIn,
    communityType = PlayPubServices.sites.cachedSite?.communityType,
)

fun buildErrorEvent(userManager: UserManager, message: String?) =
    buildEventAttr(userManager).copy(errorMessage = message)

/** Logs the network details now and at every change of the online state, for the whole process. */
fun NetworkConnectivity.logForever() = isOnline().onEach { writeLog() }.launchIn(BackgroundScope)

/** Logs the versions of an upgrade. */
fun UpgradeManager.logForever() = upgradeSharedFlow
    .onEach { (oldVersion, newVersion) -> GlobalServices.logger.i("App version code $oldVersion, running $newVersion") }
    .launchIn(BackgroundScope)
