/*
 * Builds session cookies from a user account and writes them into the Android WebView cookie
 * store. setSidCookies stops early and returns false if the auth token or community URL is
 * missing. Otherwise it gathers cookies for the community URL, plus cookies for navigation menu
 * targets on the same domain, and passes them to setCookiesInWebView. That function sets each
 * distinct entry, flushes the store and reports whether every set succeeded.
 */
package com.obnerex.community.service

import android.webkit.CookieManager

import com.obnerex.community.app.GlobalServices
import com.obnerex.community.data.Logger
import com.obnerex.community.navigation.parsedNativeNavigationJson
import com.obnerex.community.uri.domain
import com.obnerex.community.uri.toURI

import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay

/**
 * Set up cookies for a session in the WebView so that it can access logged-in Salesforce
 * communities
 */
suspend fun setSidCookies(
  userAccount: ReducedUserAccount,
  logger: Logger = GlobalServices.logger,
  cookieManager: CookieManager = CookieManager.getInstance()
): Boolean {
  if (userAccount.authToken == null) {
    logger.i("Not setting sid cookies: auth token is null.")
    return false
  }
  if (userAccount.communityUrl == null) {
    logger.i("Not setting sid cookies: communityUrl is null.")
    return false
  }
  logger.i("About to set sid cookies.")

  val cookieList = mutableListOf<SetCookie>()
  // Community URL entries come first; entries that menu items repeat are dropped later by
  // distinct().
  cookieList.addAll(setSidCookiesForUri(userAccount, userAccount.communityUrl))
  cookieList.addAll(addCookiesForNaviItems(userAccount))

  // With a non-null token setSidCookiesForUri always returns at least one entry, so this only
  // returns when that no longer holds.
  if (cookieList.isEmpty()) {
    logger.i("Not setting sid cookies: there are no cookies to set.")
    return false
  }
  return setCookiesInWebView(cookieList, logger, cookieManager)
}

suspend fun setCookiesInWebView(
  cookieList: List<SetCookie>,
  logger: Logger = GlobalServices.logger,
  cookieManager: CookieManager,
  dispatcher: CoroutineDispatcher = Dispatchers.Main
): Boolean {
  // map is used rather than all, so every cookie is attempted and logged even after an earlier one
  // fails.
  val success =
    cookieList.distinct().map { cookie ->
      val success =
        cookieManager.awaitSetCookie(
          cookie.url,
          "${cookie.key}=${cookie.value}",
          dispatcher = dispatcher
        )
      logger.i(
        (if (success) {
            "Set"
          } else {
            "Failed to set"
          }) + " cookie " + cookie.key + " for " + cookie.url
      )
      success
    }

  // Flush runs whether or not every set succeeded. The result is true only when all sets returned
  // true, and it is also true for an empty list.
  success.all { it }.let { b ->
    cookieManager.flush()
    delay(20L)
    return b
  }
}

fun addCookiesForNaviItems(userAccount: ReducedUserAccount): MutableList<SetCookie> {
  val returnList = mutableListOf<SetCookie>()
  userAccount.communityUrl?.let { url ->
    parsedNativeNavigationJson?.let { navi ->
      navi.menuItems.forEach { menuItem ->
        val domain = menuItem.targetUrl.domain()
        if (domain != null) {
          try {
            // Only menu targets on the community's domain get cookies. A throw from toURI or
            // domain is caught below, and that item is skipped.
            if (domain == url.toURI().domain()) {
              returnList.addAll(setSidCookiesForUri(userAccount, menuItem.targetUrl.toString()))
            }
          } catch (ignored: Throwable) {
            GlobalServices.logger.i("Error adding a cookie")
          }
        }
      }
    }
  }
  return returnList
}

fun setSidCookiesForUri(userAccount: ReducedUserAccount, url: String): MutableList<SetCookie> {
  val cookieList = mutableListOf<SetCookie>()
  userAccount.authToken?.let { accessToken ->
    val sidCookieName = userAccount.additionalOauthValues["sidCookieName"] ?: "sid"
    // Each value is added for the given URL and, when host is non-null, for the host too. With a
    // host and all three optional values present, the list holds 8 entries.
    cookieList.add(SetCookie(url, sidCookieName, accessToken))
    userAccount.host?.let { instanceUrl ->
      cookieList.add(SetCookie(instanceUrl, sidCookieName, accessToken))
    }

    val clientSrc = userAccount.additionalOauthValues["cookie-clientSrc"]
    if (clientSrc != null) {
      cookieList.add(SetCookie(url, "clientSrc", clientSrc))
      userAccount.host?.let { instanceUrl ->
        cookieList.add(SetCookie(instanceUrl, "clientSrc", clientSrc))
      }
    }

    val sidClient = userAccount.additionalOauthValues["cookie-sid_Client"]
    if (sidClient != null) {
      cookieList.add(SetCookie(url, "sid_Client", sidClient))
      userAccount.host?.let { instanceUrl ->
        cookieList.add(SetCookie(instanceUrl, "sid_Client", sidClient))
      }
    }

    val hasSid = userAccount.additionalOauthValues["__Secure-has-sid"]
    if (hasSid != null) {
      cookieList.add(SetCookie(url, "__Secure-has-sid", hasSid))
      userAccount.host?.let { instanceUrl ->
        cookieList.add(SetCookie(instanceUrl, "__Secure-has-sid", hasSid))
      }
    }
  }
  return cookieList
}
